package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void newGameShowsTheBannerAndHintsThenABoardWithACursor() throws Exception
	{
		AudioHelper engine = Phone.toMenu();
		Phone.press(Phone.FIRE, 3);
		GameScreen game = App.gameScreen;
		assertEquals(game, engine.screen);

		Phone.untilPhase(6, 10);
		Phone.frames(15);
		assertEquals("Level 1-1", Phone.get(game, "leftLabel") + " " + Phone.get(game, "rightLabel"));
		Phone.frames(20);
		assertEquals(6, Phone.phase());

		// The hints before play, each until a key.
		Phone.press(Phone.FIRE, 20);
		assertEquals(7, Phone.phase());

		byte[] cells = (byte[]) Phone.get(game, "cells");

		for (int i = 0; i < 225; i++)
		{
			assertEquals(0x10, cells[i] & 0xF8);
			assertTrue((cells[i] & 7) >= 1 && (cells[i] & 7) <= 4);
		}

		for (int id = 11; id <= 14; id++)
		{
			assertEquals(id, App.hint);
			Phone.frames(5);
			assertEquals(id, App.hint);

			if (id == 14)
			{
				// Play starts with the cursor on a lone tile, so no hint waits for a key.
				Phone.plainBoard(game);
			}

			Phone.press(Phone.FIRE, 1);
		}

		assertEquals(8, Phone.phase());
		assertEquals(2, Phone.number(game, "stage"));

		// The cursor follows arrows and 2/4/6/8 and stops at the edge.
		Phone.press(Phone.RIGHT, 2);
		Phone.press(AudioHelper.KEY_NUM8, 2);
		assertEquals("8,8", Phone.get(game, "cursorCol") + "," + Phone.get(game, "cursorRow"));
		Phone.press(AudioHelper.KEY_NUM4, 2);
		Phone.press(Phone.UP, 2);

		for (int i = 0; i < 9; i++)
		{
			Phone.press(AudioHelper.KEY_NUM6, 2);
		}

		assertEquals("14,7", Phone.get(game, "cursorCol") + "," + Phone.get(game, "cursorRow"));

		// A group that reaches the minimum is marked to shake, and its hint shows.
		cells[7 * 15 + 14] = cells[8 * 15 + 14] = 0x15;
		Phone.set(game, "cursorGroup", Integer.valueOf(-1));
		Phone.frames(1);
		short[] rows = (short[]) Phone.get(game, "rowFlags");
		assertEquals(1 << 14, rows[7]);
		assertEquals(1 << 14, rows[8]);
		assertEquals(15, App.hint);
		Phone.press(Phone.LEFT, 2);
		assertEquals(0, App.hint);
		Phone.press(Phone.LEFT, 2);
		assertEquals(0, ((short[]) Phone.get(game, "rowFlags"))[7]);
	}
}
