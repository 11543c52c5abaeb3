/*
 * Follows a first start from launch through the sound question, the logo and the title up to the
 * main menu. It then checks that answering no is saved and that texts are wrapped to a pixel
 * width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	private static AudioHelper engine;

	@BeforeClass
	public static void start() throws Exception
	{
		engine = Phone.start();
	}

	@Test
	public void startAsksForSoundThenShowsLogoTitleAndMenu() throws Exception
	{
		Phone.frames(2);
		assertEquals(App.menuScreen, engine.screen);
		assertEquals((byte) 2, Phone.get(null, "screenState"));

		// Yes sets sound mode 1 and goes on to state 3, with its offscreen buffer made.
		Phone.press(Phone.LEFT_SOFT, 1);
		assertEquals(1, App.soundMode);
		assertEquals((byte) 3, Phone.get(null, "screenState"));
		assertNotNull(Phone.get(App.menuScreen, "canvasBuffer"));

		// The parts land and rest two seconds, then the title waits for a key.
		Phone.frames(200);
		assertEquals((byte) 4, Phone.get(null, "screenState"));
		Phone.frames(20);
		assertEquals((byte) 4, Phone.get(null, "screenState"));

		Phone.press(Phone.FIRE, 1);
		assertEquals((byte) 5, Phone.get(null, "screenState"));
		assertEquals((byte) 0, Phone.get(App.menuScreen, "selection"));

		// "No" turns the sound off for good: the next start skips the question.
		engine.setScreen(new GameScreen((byte) 0));
		Phone.frames(2);
		Phone.press(Phone.RIGHT_SOFT, 1);
		assertEquals((byte) 3, Phone.get(null, "screenState"));
		App.soundMode = 1;
		// Load overwrites the 1 set just above with the saved 0.
		App.load();
		assertEquals(0, App.soundMode);
		engine.setScreen(new GameScreen((byte) 0));
		Phone.frames(2);
		assertEquals((byte) 3, Phone.get(null, "screenState"));
	}

	@Test
	public void textsAreWrappedToTheWidthAtSpaces()
	{
		String[] lines = App.loadText("/texts.txt", App.smallFont, 60);
		StringBuffer words = new StringBuffer();

		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], App.smallFont.stringWidth(lines[i]) <= 60);
			words.append(lines[i]).append(' ');
		}

		// Rejoining the lines with single spaces brings the sentence back, so the breaks fell only
		// at spaces.
		assertTrue(lines.length > 31);
		assertTrue(words.toString().indexOf("Each removed tile fills the bar below the board.") > 0);
		// A missing file gives an empty array, even with no font.
		assertEquals(0, App.loadText("/missing.txt", null, 0).length);
	}
}
