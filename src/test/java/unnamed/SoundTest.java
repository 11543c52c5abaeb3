/*
 * Checks the options page and the music and sounds it controls, then checks that interruptions
 * stop and restart the music, all in one emulator started at the menu. NAME_ASCENDING puts the
 * interruption test last, after the sound-mode test has set the mode back to 1 so that music
 * plays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
	private static AudioHelper engine;

	@BeforeClass
	public static void start() throws Exception
	{
		engine = Phone.toMenu();
	}

	private static String options()
	{
		// Puts sound mode, volume, hints and counter in one string for comparison.
		return App.soundMode + " " + App.volume + " " + App.hintsEnabled + " " + App.counterEnabled;
	}

	@Test
	public void optionsCycleActAtOnceAndAreKept() throws Exception
	{
		assertEquals("/title.mid", App.currentMusic);
		assertNotNull(App.musicPlayer);
		Phone.menu(3);

		// Counter, sound, volume and hints, each after the one before.
		String[] seen = new String[8];
		// A 1 marks where a DOWN moves to the next option before the press.
		int[] steps = { 0, 1, 0, 0, 1, 0, 0, 1 };

		for (int i = 0; i < 8; i++)
		{
			if (steps[i] == 1)
			{
				Phone.press(Phone.DOWN, 8);
			}

			Phone.press(Phone.FIRE, 1);
			seen[i] = options() + " " + App.currentMusic;
		}

		// Sound cycles through 1, 2, 0 and back to 1, and the music stops in modes 2 and 0; volume
		// cycles through 100, 10, 50 and back to 100.
		assertEquals("1 100 true true /title.mid", seen[0]);
		assertEquals("2 100 true true null", seen[1]);
		assertEquals("0 100 true true null", seen[2]);
		assertEquals("1 100 true true /title.mid", seen[3]);
		assertEquals("1 10 true true /title.mid", seen[4]);
		assertEquals("1 50 true true /title.mid", seen[5]);
		assertEquals("1 100 true true /title.mid", seen[6]);
		assertEquals("1 100 false true /title.mid", seen[7]);

		// Zeroing these and then loading proves that each press was saved at once.
		App.soundMode = App.volume = 0;
		App.load();
		assertEquals("1 100 false true", options());

		Phone.press(Phone.DOWN, 8);
		Phone.press(Phone.FIRE, 2);
		// Back on the main page of 8 entries, with Options still marked.
		assertEquals(3, Phone.number(App.menuScreen, "selection"));
		assertEquals(8, Phone.number(App.menuScreen, "rowSpan"));
	}

	@Test
	public void soundModesPickTheGamesMusicOrItsSamples() throws Exception
	{
		GameScreen game = Phone.play();
		assertEquals("/play.mid", App.currentMusic);
		Phone.press(Phone.RIGHT_SOFT, 1);
		Phone.press(Phone.LEFT_SOFT, 2);
		assertEquals("/title.mid", App.currentMusic);

		// MicroEmulator makes no AMR players: the samples are null and ignored.
		App.soundMode = 2;
		// Starts a new game from the menu; play() then skips its menu step because the game screen
		// is showing.
		Phone.menu(0);
		game = Phone.play();
		assertNull(App.currentMusic);
		assertEquals(6, ((Object[]) Phone.get(null, "sounds")).length);
		byte[] cells = Phone.plainBoard(game);
		cells[7 * 15 + 7] = cells[7 * 15 + 8] = 0x15;
		Phone.fireAt(game, 7, 7, 30);
		// The removed pair asks for sound 0, and the test expects index 7, the top cell of column
		// 7, to be empty after the removal.
		assertEquals(0, Phone.number(null, "currentSound"));
		assertEquals(0, cells[7]);
		// Back to music for the next test.
		App.soundMode = 1;
	}

	@Test
	public void thenInterruptionsStopTheMusicUntilSelect() throws Exception
	{
		GameScreen game = Phone.play();
		App.playMusic("/play.mid", -1);
		// Hiding the canvas counts as an interruption: the music stops and the arrow keys are
		// ignored until fire is pressed.
		engine.hideNotify();
		assertTrue(App.interrupted);
		assertNull(App.currentMusic);
		int column = Phone.number(game, "cursorCol");
		Phone.press(Phone.LEFT, 5);
		assertEquals(column, Phone.number(game, "cursorCol"));
		Phone.press(Phone.FIRE, 1);
		assertFalse(App.interrupted);
		assertEquals("/play.mid", App.currentMusic);

		// The MIDlet paused and started again: the game waits for select, then resumes.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(App.suspended);
		assertNull(App.currentMusic);
		MIDletBridge.getMIDletAccess().startApp();
		int phase = Phone.phase();
		// UP does not resume the game; the 5 key does, and the phase is kept.
		Phone.press(Phone.UP, 5);
		assertTrue(App.suspended);
		Phone.press(AudioHelper.KEY_NUM5, 1);
		assertFalse(App.suspended);
		assertEquals("/play.mid", App.currentMusic);
		assertEquals(phase, Phone.phase());

		// The menu takes a pause as an interruption.
		Phone.press(Phone.RIGHT_SOFT, 1);
		Phone.press(Phone.LEFT_SOFT, 2);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(App.interrupted);
		assertFalse(App.suspended);
		assertNull(App.currentMusic);
		Phone.press(Phone.FIRE, 1);
		assertFalse(App.interrupted);
		assertEquals("/title.mid", App.currentMusic);
	}
}
