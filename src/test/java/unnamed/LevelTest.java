/*
 * Drives one emulated game to the end of a level, the end of a world and the end of the last
 * world, reading private fields through Phone to check the board, the uncovered picture, the saved
 * progress and the screen that follows. All tests share the emulator and game started once, and
 * NAME_ASCENDING makes the level-done test run first, while the game is still at level 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
	private static GameScreen game;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMenu();
		game = Phone.play();
	}

	private static int subPhase() throws Exception
	{
		return Phone.number(null, "subPhase");
	}

	/**
	 * Finishes level 5 of a world: the picture is revealed, and the game waits for select.
	 */
	private static void finishWorld() throws Exception
	{
		Phone.finishLevel(game);

		// Waits up to 200 frames for sub-phase 3 before pressing fire; the loop ends early once
		// that sub-phase is reached and does not fail by itself if it never is, leaving that to
		// the phase check.
		for (int i = 0; (i < 200) && (subPhase() != 3); i++)
		{
			Phone.frames(1);
		}

		Phone.press(Phone.FIRE, 40);
		assertEquals(10, Phone.phase());
	}

	@Test
	public void levelDoneClearsTheRowsUncoversPartOfThePictureAndStartsAHarderLevel() throws Exception
	{
		// Level 1 targets 90 of the 225 cells, which is 40 % of the board.
		assertEquals(90, Phone.number(game, "targetFill"));
		Phone.finishLevel(game);

		for (int i = 0; (i < 200) && (subPhase() != 3); i++)
		{
			Phone.frames(1);
		}

		byte[] cells = (byte[]) Phone.get(game, "cells");

		// Every cell is 0 once the level-done clearing has run.
		for (int i = 0; i < 225; i++)
		{
			assertEquals(0, cells[i]);
		}

		short[] covered = (short[]) Phone.get(game, "covered");
		int uncovered = 0;

		// The picture's 64 squares are the low 8 bits of each of 8 shorts, and a set bit means the
		// square is still covered; XOR with 1 counts the clear squares, 13 after one level.
		for (int i = 0; i < 64; i++)
		{
			uncovered += (covered[i / 8] >> (i % 8) & 1) ^ 1;
		}

		assertEquals(13, uncovered);
		assertEquals("Level complete!", Phone.get(game, "leftLabel") + " " + Phone.get(game, "rightLabel"));

		// One press leads on to the next level, which is also saved.
		Phone.press(Phone.FIRE, 1);
		Phone.untilPhase(6, 40);
		assertEquals(2, Phone.number(null, "levelNo"));
		assertEquals(2, App.savedLevel);
		// 41 % of the board
		assertEquals(92, Phone.number(game, "targetFill"));
	}

	@Test
	public void worldDoneRevealsThePictureAndTheNextWorldHasFiveColours() throws Exception
	{
		Phone.play();
		Phone.set(null, "world", Byte.valueOf((byte) 3));
		Phone.set(null, "levelNo", Byte.valueOf((byte) 5));
		finishWorld();
		assertEquals(3, App.unlockedWorlds);
		assertEquals(2, subPhase());

		Phone.press(Phone.FIRE, 1);
		Phone.untilPhase(6, 20);
		assertEquals("4-1", Phone.get(game, "rightLabel"));
		assertEquals(5, Phone.number(game, "rowSpan"));
		byte[] cells = (byte[]) Phone.get(game, "cells");
		boolean fifth = false;

		for (int i = 0; i < 225; i++)
		{
			assertTrue((cells[i] & 7) <= 5);
			fifth |= (cells[i] & 7) == 5;
		}

		assertTrue(fifth);
		assertEquals(135, Phone.number(game, "targetFill"));
	}

	@Test
	public void worldSixDoneShowsTheEndingInTheMenu() throws Exception
	{
		Phone.play();
		Phone.set(null, "world", Byte.valueOf((byte) 6));
		Phone.set(null, "levelNo", Byte.valueOf((byte) 5));
		Phone.set(null, "score", Integer.valueOf(77777));
		finishWorld();
		Phone.press(Phone.FIRE, 2);

		assertEquals(App.menuScreen, AudioHelper.instance.screen);
		// This is 77777 plus the 10 points for the final pair.
		assertEquals(77787, App.highScore);
		assertEquals("1 1 0", App.savedWorld + " " + App.savedLevel + " " + App.savedScore);
		assertEquals((byte) 8, Phone.get(null, "screenState"));

		// The caption blinks until a key, then the text rolls up.
		Phone.frames(30);
		assertEquals((byte) 0, Phone.get(null, "subScreen"));
		Phone.press(Phone.FIRE, 1);
		int offset = Phone.number(App.menuScreen, "cursorCol");
		Phone.frames(30);
		assertEquals(offset - 30, Phone.number(App.menuScreen, "cursorCol"));

		Phone.press(Phone.FIRE, 1);
		assertEquals((byte) 5, Phone.get(null, "screenState"));
	}
}
