/*
 * Opens each secondary page of the main menu (help, about, high score, pictures) by its entry
 * index, checks the screen state it sets and how its text or picture moves, and checks that it
 * returns to state 5, the main menu page. All tests share one emulator started at the menu, and
 * each test returns there for the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuPagesTest
{
	private static AudioHelper engine;

	@BeforeClass
	public static void start() throws Exception
	{
		engine = Phone.toMenu();
	}

	private static int state() throws Exception
	{
		return Phone.number(null, "screenState");
	}

	private static int offset() throws Exception
	{
		return Phone.number(App.menuScreen, "cursorCol");
	}

	@Test
	public void helpScrollsBetweenItsEndsAndSelectReturns() throws Exception
	{
		Phone.menu(5);
		assertEquals(7, state());
		// The text is taller than the page, so scrolling stops at this negative offset, where the
		// last line meets the bottom.
		int bottom = App.pageHeight - App.lineCount * App.smallFont.height;
		assertTrue(bottom < 0);

		Phone.press(Phone.UP, 20);
		assertEquals(0, offset());
		engine.keyPressed(Phone.DOWN);
		Phone.frames(20);
		// After 20 frames held, the text has moved more than 2.5 pixels a frame; 1000 more frames
		// reach the bottom limit and stay there.
		assertTrue(offset() < -50);
		Phone.frames(1000);
		assertEquals(bottom, offset());
		engine.keyReleased(Phone.DOWN);

		Phone.press(Phone.FIRE, 1);
		assertEquals(5, state());
	}

	@Test
	public void aboutRollsUpAndReturnsOnceItHasLeftOrOnAKey() throws Exception
	{
		Phone.menu(6);
		assertEquals(6, state());
		int start = offset();
		assertTrue(start > App.height - 5);
		Phone.frames(10);
		// The text rolls up one pixel a frame.
		assertEquals(start - 10, offset());
		Phone.frames(App.height + App.lineCount * App.smallFont.height);
		assertEquals(5, state());

		Phone.menu(6);
		Phone.press(Phone.RIGHT_SOFT, 1);
		assertEquals(5, state());
	}

	@Test
	public void highScorePageWaitsForAKey() throws Exception
	{
		App.highScore = 4321;
		Phone.menu(4);
		assertEquals(9, state());
		Phone.frames(30);
		assertEquals(9, state());
		Phone.press(Phone.LEFT_SOFT, 1);
		assertEquals(5, state());
	}

	@Test
	public void picturesWalkTheWorldsAndShowOnlyFinishedOnes() throws Exception
	{
		App.unlockedWorlds = 2;
		Phone.menu(2);
		assertEquals(10, state());
		assertNotNull(Phone.get(App.menuScreen, "titleImage"));
		Phone.press(Phone.RIGHT, 1);
		assertNotNull(Phone.get(App.menuScreen, "titleImage"));
		Phone.press(AudioHelper.KEY_NUM6, 1);
		assertNull(Phone.get(App.menuScreen, "titleImage"));
		assertEquals("Level 3", Phone.get(App.menuScreen, "leftLabel"));

		for (int i = 0; i < 7; i++)
		{
			Phone.press(Phone.RIGHT, 1);
		}

		// The walk stops at the last world, index 5, although two steps plus seven would make 9.
		assertEquals(5, Phone.number(App.menuScreen, "activeCell"));

		for (int i = 0; i < 7; i++)
		{
			Phone.press(AudioHelper.KEY_NUM4, 1);
		}

		assertEquals(0, Phone.number(App.menuScreen, "activeCell"));
		Phone.press(Phone.FIRE, 1);
		assertEquals(5, state());
	}
}
