/*
 * Plays the game screen that Phone starts, reading and writing its private fields and methods by
 * name. The board has 15 by 15 cells, indexed y * 15 + x. The tests read a cell's low three bits
 * as its colour, 0x10 in the high nibble as a plain tile, and bit 0x8 as a mark, like the one on
 * the 0x1D cell that stops a group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.Test;

public class GamePlayTest
{
	private static GameScreen game;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMenu();
		game = Phone.play();
	}

	private static byte[] board() throws Exception
	{
		// No level is done here.
		Phone.set(game, "targetFill", Integer.valueOf(1000));
		Phone.set(game, "filledCount", Integer.valueOf(10));
		Phone.set(game, "stage", Integer.valueOf(2));

		// The tests write into this array and find the game's changes in it, so it is the game's
		// own board.
		return Phone.plainBoard(game);
	}

	private static int score() throws Exception
	{
		return Phone.number(null, "score");
	}

	@Test
	public void removingAGroupScoresFillsAndDropsTheTilesAbove() throws Exception
	{
		byte[] cells = board();
		cells[7 * 15 + 7] = cells[7 * 15 + 8] = cells[7 * 15 + 9] = 0x15;
		byte[] before = cells.clone();
		int score = score();

		Phone.fireAt(game, 7, 7, 1);
		// Three tiles score 40. After 60 frames, each removed tile has added one to filledCount,
		// taking it from 10 to 13.
		assertEquals(score + 40, score());
		assertEquals(0, cells[7 * 15 + 8]);

		Phone.frames(60);
		assertEquals(13, Phone.number(game, "filledCount"));

		for (int x = 7; x <= 9; x++)
		{
			assertEquals(0, cells[x]);

			for (int y = 1; y <= 7; y++)
			{
				// Each of these columns lost its tile in row 7, so rows 1 to 7 hold what was one
				// row higher, and row 0 is empty.
				assertEquals(before[(y - 1) * 15 + x], cells[y * 15 + x]);
			}
		}

		// A lone tile stays.
		Phone.fireAt(game, 3, 3, 20);
		assertEquals(score + 40, score());
		assertEquals(before[3 * 15 + 3], cells[3 * 15 + 3]);
		assertEquals(8, Phone.phase());
	}

	@Test
	public void aGroupOfSixTurnsOnePlainTileSpecial() throws Exception
	{
		byte[] cells = board();

		for (int x = 0; x < 6; x++)
		{
			cells[10 * 15 + x] = 0x15;
		}

		Phone.fireAt(game, 0, 10, 1);
		int specials = 0;

		for (int i = 0; i < 225; i++)
		{
			// Empty cells are skipped, so this counts tiles whose high nibble is no longer plain;
			// the game must turn exactly one.
			if ((cells[i] != 0) && ((cells[i] & 0xF0) != 0x10))
			{
				specials++;
			}
		}

		assertEquals(1, specials);
		Phone.frames(60);
	}

	@Test
	public void lockedCellsStopAGroupAndNoGroupMeansStuck() throws Exception
	{
		byte[] cells = board();
		cells[13 * 15] = cells[13 * 15 + 1] = cells[13 * 15 + 3] = 0x15;
		cells[13 * 15 + 2] = 0x1D;

		// 0x1D is colour 5 with bit 8 set. The group from column 0 takes columns 0 and 1 and stops
		// at the marked cell, which starts no group itself.
		assertEquals(2, Phone.call(game, "activateTile", 0, 13, 1, 0));
		assertEquals(0, Phone.call(game, "activateTile", 2, 13, 1, 0));
		assertEquals(Boolean.TRUE, Phone.call(game, "hasGroup", 2));

		cells = board();
		cells[223] = 0x1E;
		assertEquals(Boolean.FALSE, Phone.call(game, "hasGroup", 2));
		assertEquals(Boolean.TRUE, Phone.call(game, "hasGroup", 1));
		Phone.plainBoard(game);
	}

	@Test
	public void anEmptiedColumnClosesFromTheRight() throws Exception
	{
		byte[] cells = board();

		for (int y = 0; y < 15; y++)
		{
			cells[y * 15 + 5] = 0x15;
		}

		byte[] before = cells.clone();
		Phone.fireAt(game, 5, 7, 100);

		assertEquals(14, Phone.number(game, "columns"));
		// 7 matches 14 columns of 14 pixels centred on the 210-pixel board: (210 - 196) / 2.
		assertEquals(7, Phone.number(game, "offsetX"));

		for (int y = 0; y < 15; y++)
		{
			// One tile may have turned special: colours are compared.
			assertEquals(before[y * 15 + 6] & 7, cells[y * 15 + 5] & 7);
			assertEquals(before[y * 15 + 14] & 7, cells[y * 15 + 13] & 7);
			assertEquals(0, cells[y * 15 + 14]);
		}
	}

	@Test
	public void specialTilesDoWhatTheirTypeSays() throws Exception
	{
		// The high nibbles 0x20 to 0xA0, written as signed bytes from 0x80 on.
		int[] types = { 32, 48, 64, 80, 96, 112, -128, -112, -96 };

		for (int t = 0; t < types.length; t++)
		{
			byte[] cells = board();
			cells[7 * 15 + 7] = 0x15;
			cells[7 * 15 + 8] = (byte) (types[t] | 5);
			// Marks the cell to the right of the special tile, so the 0x60 case can show that the
			// mark is kept only there.
			cells[7 * 15 + 9] |= 8;

			if (types[t] == -112)
			{
				for (int x = 0; x < 15; x++)
				{
					cells[x] = 0;
				}

				Phone.set(game, "rowSpan", Byte.valueOf((byte) 1));
			}

			int score = score();
			Phone.call(game, "activateTile", 7, 7, 2, 0);
			int stage = Phone.number(game, "stage");
			// Reset every round, because the 0x90 round sets it to 1.
			Phone.set(game, "rowSpan", Byte.valueOf((byte) 4));

			switch (types[t])
			{
				case 32:
					for (int i = 0; i < 9; i++)
					{
						assertEquals(0, cells[(6 + i / 3) * 15 + 7 + i % 3]);
					}

					break;

				case 48:
				case 64:
					assertEquals(types[t] == 48 ? 1 : 3, stage);
					break;

				case 80:
				case 96:
					for (int i = 0; i < 9; i++)
					{
						byte c = cells[(6 + i / 3) * 15 + 7 + i % 3];
						// Index 3 is (7, 7) and index 4 is the special cell (8, 7); both end up
						// empty. The rest of the 3 by 3 must be plain tiles of colours 1 to 4.
						assertTrue((i == 4) || (i == 3) ? c == 0 : ((c & 0xF0) == 0x10) && ((c & 7) >= 1) && ((c & 7) <= 4));
						assertEquals((c != 0) && ((types[t] == 80) || (i == 5)) ? 8 : 0, c & 8);
					}

					assertEquals(0, cells[7 * 15 + 8]);
					break;

				case -112:
					for (int x = 0; x < 15; x++)
					{
						assertEquals(0x11, cells[x]);
					}

					break;

				case -96:
					assertEquals(score + 100, score());
					break;
			}

			// Fill from the bar's tiles lands with their particles.
			Phone.frames(60);

			if ((types[t] == 112) || (types[t] == -128))
			{
				assertEquals(types[t] == 112 ? 15 : 5, Phone.number(game, "filledCount"));
			}
		}

		assertEquals(8, Phone.phase());
	}
}
