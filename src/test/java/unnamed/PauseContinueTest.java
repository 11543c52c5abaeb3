/*
 * Checks saving and continuing a game, the play-time counter, game over and the pause dialog, all
 * in one emulator started at the menu. NAME_ASCENDING runs the continue test before the counter
 * test, so the counter test starts from the loaded level 2-3 and expects level 4 to be saved once
 * that level is finished.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseContinueTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMenu();
	}

	@Test
	public void continueAfterARestartStartsTheSavedLevel() throws Exception
	{
		App.counterEnabled = true;
		App.savedWorld = 2;
		App.savedLevel = 3;
		App.savedScore = 500;
		App.savedCounter = 40;
		// Writes the values, clears them in memory and reads them back, so the game below gets
		// them only through load.
		App.save();
		App.savedWorld = App.savedLevel = 1;
		App.savedScore = App.savedCounter = 0;
		App.load();

		Phone.menu(1);
		Phone.untilPhase(6, 20);
		GameScreen game = App.gameScreen;
		assertEquals("2-3", Phone.get(game, "rightLabel"));
		assertEquals(500, Phone.number(null, "score"));
		// A few frames pass before the banner ends, so the counter is a little past 40.
		assertTrue((App.counter >= 40) && (App.counter < 45));
		// 49 % of the board
		assertEquals(110, Phone.number(game, "targetFill"));
	}

	@Test
	public void counterGoesOnAcrossLevelsAndIsOffWhenDisabled() throws Exception
	{
		GameScreen game = Phone.play();
		int count = App.counter;
		Phone.frames(20);
		assertEquals(count + 20, App.counter);

		Phone.finishLevel(game);
		Phone.frames(150);
		Phone.press(Phone.FIRE, 1);
		Phone.untilPhase(6, 40);
		assertEquals(4, App.savedLevel);
		// The counter kept running during the level-done frames before the save.
		assertTrue(App.savedCounter > count + 20);
		assertTrue(App.counter >= App.savedCounter);

		App.counterEnabled = false;
		Phone.play();
		Phone.press(Phone.RIGHT_SOFT, 1);
		Phone.press(Phone.LEFT_SOFT, 2);
		Phone.play();
		Phone.frames(5);
		// A new game with the counter disabled keeps it at -1.
		assertEquals(-1, App.counter);
	}

	@Test
	public void gameOverWhenNoGroupIsLeftKeepsTheHighScoreAndRestartsTheWorld() throws Exception
	{
		GameScreen game = Phone.play();
		// Cells 223 and 224 lose the spare pair to colours 2 and 3, and cells 0 and 1 become a
		// colour 5 pair, the only group; removing it leaves none.
		byte[] cells = Phone.plainBoard(game);
		cells[223] = 0x12;
		cells[224] = 0x13;
		cells[0] = cells[1] = 0x15;
		Phone.set(null, "score", Integer.valueOf(5000));
		Phone.fireAt(game, 0, 0, 60);

		assertEquals(100, Phone.phase());
		assertEquals(5010, App.highScore);
		// The saved game restarts the current world at level 1 with score 0.
		assertEquals(Phone.number(null, "world") + " 1 0", App.savedWorld + " " + App.savedLevel + " " + App.savedScore);
		assertEquals("Game over", Phone.get(game, "leftLabel") + " " + Phone.get(game, "rightLabel"));

		Phone.press(Phone.FIRE, 20);
		assertEquals(App.menuScreen, AudioHelper.instance.screen);
	}

	@Test
	public void pauseAsksThenResumesOrKeepsTheGameForContinue() throws Exception
	{
		GameScreen game = Phone.play();
		byte[] cells = (byte[]) Phone.get(game, "cells");
		// This is a copy, since the cells array itself stays live in the game.
		byte[] before = cells.clone();
		int column = Phone.number(game, "cursorCol");

		Phone.press(Phone.RIGHT_SOFT, 1);
		assertEquals(Boolean.TRUE, Phone.get(game, "paused"));
		Phone.press(Phone.RIGHT, 2);
		assertEquals(column, Phone.number(game, "cursorCol"));
		Phone.press(Phone.RIGHT_SOFT, 1);
		assertEquals(Boolean.FALSE, Phone.get(game, "paused"));

		Phone.press(Phone.RIGHT_SOFT, 1);
		Phone.press(Phone.LEFT_SOFT, 2);
		assertEquals(App.menuScreen, AudioHelper.instance.screen);
		assertEquals(1, Phone.number(App.menuScreen, "selection"));

		Phone.press(Phone.FIRE, 2);
		assertEquals(game, AudioHelper.instance.screen);
		assertEquals(8, Phone.phase());
		assertArrayEquals(before, (byte[]) Phone.get(game, "cells"));
	}
}
