/*
 * Runs both the menu screens and the tile game from one class: the instance built with the byte
 * constructor has gameMode -1 and takes every menu branch, and the other instance plays. In play,
 * select on a connected, unlocked group of at least stage same-coloured tiles removes it through
 * activateTile and scores it in scoreMove, and effect sprites fly to the fill bar; when they land
 * filledCount rises, and once it reaches targetFill the level is cleared and another share of the
 * world picture is uncovered by moveWalker. update drives the phase machine and input, while paint
 * draws and also runs the fall and column-shift steps of boardMode, so board changes need both to
 * be called each frame. The static world, levelNo, score, phase, restored and screenState are
 * shared by both instances, which lets the menu set up or resume a game before switching to
 * App.gameScreen. unload keeps the board arrays while restored is set, so a paused game can be
 * resumed.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields serve different roles in the two instances; where a name does not match its menu use, the
 * menu role is noted at the field.
 */
public final class GameScreen extends GameCanvasBase
{
	/**
	 * Game state: 0 waits for the first paint, 1 clears the hint, 2 loads the world picture, 3
	 * starts a level, 6 shows the level dialog, 7 waits on hints, 8 is play, 9 clears a level, 10
	 * finishes a world and 100 is game over.
	 */
	private static byte phase;
	/**
	 * Step within phases 9, 10 and 100; set to 0 whenever one of those phases is entered.
	 */
	private static byte subPhase;
	/**
	 * Set when a paused game is left for the menu: entered then keeps the current phase, load and
	 * unload keep the board arrays, and the menu's continue entry skips reloading saved values.
	 */
	private static boolean restored;
	public static int loadCount;
	public static int saveCount;

	// Board cells: low 3 bits hold the colour, bit 3 locks the cell, the high nibble is the tile type.
	// In the menu the same array maps menu entries to rows of the menu text.
	private byte[] cells;
	/**
	 * Scroll of the menu's tiled background; drawBackground lowers both by one per call.
	 */
	private static int scrollX = 0;
	private static int scrollY = 0;
	/**
	 * One 15-bit mask per board row marking cells of the measured group; it is both the visited
	 * set of the flood fill and the highlight paint draws.
	 */
	private short[] rowFlags;
	/**
	 * Eight 8-bit masks for the 8x8 grid of picture blocks; a set bit means the block is still
	 * covered.
	 */
	private short[] covered;
	/**
	 * In the menu instance, cursorCol is the y scroll of the help, about and ending texts.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * In the menu instance, the marker's index on the current page.
	 */
	private byte selection;
	/**
	 * Smallest group that can be removed, kept in 1..3 by activateTile. In the menu instance, the
	 * soft key bar height set by paint.
	 */
	private int stage;
	/**
	 * In the game instance, the size of the group under the cursor, -1 until it is measured again.
	 */
	private int cursorGroup;
	/**
	 * One sprite sheet per colour; a cell with colour c is drawn from entry c - 1.
	 */
	private Sprite[] tileSprites;
	/**
	 * Shared animation players advanced each update; entries 1..10 give the frame for the tile
	 * type in a cell's high nibble, and 11..14 the lock, frame overlay, cursor and bar marker.
	 */
	private static Sprite[] frames = new Sprite[] {
		new Sprite('\0'),
		new Sprite(0, 0, new byte[] { 1 }, 3, 0),
		new Sprite(0, 0, new byte[] { 0, 1, 2, 1 }, 3, 0),
		new Sprite(0, 0, new byte[] { 3 }, 3, 0),
		new Sprite(0, 0, new byte[] { 4 }, 3, 0),
		new Sprite(0, 0, new byte[] { 5 }, 3, 0),
		new Sprite(0, 0, new byte[] { 6 }, 3, 0),
		new Sprite(0, 0, new byte[] { 7 }, 3, 0),
		new Sprite(0, 0, new byte[] { 8 }, 3, 0),
		new Sprite(0, 0, new byte[] { 9 }, 3, 0),
		new Sprite(0, 0, new byte[] { 10, 11, 12, 13 }, 3, 0),
		new Sprite(0, 0, new byte[] { 4, 5 }, 15, 0),
		new Sprite(0, 0, new byte[] { 11, 12 }, 10, 0),
		new Sprite(0, 0, new byte[] { 41, 42, 43, 42 }, 2, 0),
		new Sprite(0, 0, new byte[] { 47, 48, 49, 50 }, 2, 0)};

	/**
	 * Sheet for the board's bar, lock, cursor, overlay and digit frames; also the draw sheet for
	 * pooled sprites.
	 */
	private Sprite background;
	/**
	 * Frame sequences picked by index in addSprite and spawnEffect; 3 and 4 are the fly and
	 * landing effects.
	 */
	private static byte[][] animations = new byte[][] { new byte[] { 0, 1, 2, 3 }, new byte[] { 14, 15, 16, 17 }, new byte[] { 19, 20, 21, 22, 22, 22, 22, 23, 24 }, new byte[] { 25, 26, 27 }, new byte[] { 28, 29, 30 }, new byte[] { 31, 32, 33, 32, 31 }, new byte[] { 44, 45, 46, 24 }, new byte[] { 51, 52, 53, 54, 55, 24 } };
	/**
	 * Pool of 32 one-shot effects drawn over cells.
	 */
	private Sprite[] cellSprites;
	/**
	 * Pool of 16 sprites that fly to the bar; each carries the fill amount in value until it
	 * lands.
	 */
	private Sprite[] effectSprites;
	private boolean paused;
	/**
	 * World 1..6; it also selects the number of colours and the picture.
	 */
	private static byte world;
	/**
	 * Level 1..5 within the world; each cleared level uncovers 13 picture blocks.
	 */
	private static byte levelNo;
	/**
	 * Set by updateEffects when the last flying effect ends, which tells update to check for a win
	 * or a lost board.
	 */
	private boolean boardDone;
	/**
	 * Number of tile colours for the world (4 to 6). In the menu instance, the row count of the
	 * page.
	 */
	private byte rowSpan;
	private static int score;
	/**
	 * Bar progress in cells, 0..225; the bar is 196 px wide, so 225 maps to the full width.
	 */
	private int filledCount;
	/**
	 * Fill needed to clear the level. In the menu instance, the y of the first list row, with
	 * MAX_VALUE asking paint to recompute the scroll limits.
	 */
	private int targetFill;
	/**
	 * Overlay pattern drawn every 32 px over uncovered blocks. In the menu instance, the logo
	 * image.
	 */
	private Image tiles;
	/**
	 * The world picture that uncovered blocks show. In the menu instance, the intro, ending or
	 * gallery image.
	 */
	private Image titleImage;
	/**
	 * 210x210 off-screen image of the board background and uncovered picture; created by paint if
	 * null. In the menu instance, a logo part drawn twice.
	 */
	private Image canvasBuffer;
	/**
	 * Index of the last started sample, -1 when none.
	 */
	private static int currentSound;
	private static Object[] sounds;
	private static String[] soundFiles = new String[] { "/pop.amr", "/plop.amr", "/boom.amr", "/stone.amr", "/rain.amr", "/color.amr" };
	/**
	 * Music to restart after an interruption. In the menu instance, the right soft key text.
	 */
	private String pendingMusic;
	/**
	 * 1 slides the labels in, 2 holds, 3 slides out; other values leave updateDialog idle.
	 */
	private byte dialogState;
	/**
	 * x of leftLabel; rightLabel is drawn mirrored at 210 - labelPosX, so the two meet in the
	 * middle.
	 */
	private int labelPosX;
	private int labelTarget;
	private String leftLabel;
	private String rightLabel;
	/**
	 * Frames to hold before sliding out; 0 holds until a key is pressed with autoAdvance.
	 */
	private int dialogTimer;
	/**
	 * Sequences for the hint character, chosen by id 0..4 in showHintAnimation.
	 */
	private static byte[][] hintAnimations = new byte[][] { new byte[] { 0, 1 }, new byte[] { 2, 3 }, new byte[] { 4, 5 }, new byte[] { 6, 7 }, new byte[] { 8 } };
	/**
	 * In the game instance the hint character's sheet; in the menu instance the sheet for the
	 * header, row markers, pointer and background tile.
	 */
	private Sprite santaSprite;
	/**
	 * 0 lets input run, 1 waits for removal effects, 2 lets tiles fall, 3 shifts columns left. In
	 * the menu instance, the page's first text row.
	 */
	private byte boardMode;
	/**
	 * Pixels of the current fall or shift step: 7, then 14, when cells are moved one place.
	 */
	private byte slideOffset;
	/**
	 * Columns still in use; it drops by one each time an empty column is shifted out.
	 */
	private byte columns;
	/**
	 * x of the board; it grows by 7 per removed column so the narrower board stays centred, e.g.
	 * 14 columns are 196 px wide and start at 7. In the menu instance, the target scroll.
	 */
	private int offsetX;
	/**
	 * Frames paint waits in boardMode 1 before tiles fall: the longest length times delay of the
	 * spawned cell animations. In the menu instance, the y of the second logo part.
	 */
	private int maxEffect;
	private boolean effectsActive;
	/**
	 * Counter of the flood fill in mode 1. In the menu instance, the pointer's target x.
	 */
	private int groupSize;
	/**
	 * Bytes used in queue, three per special tile.
	 */
	private byte queueSize;
	/**
	 * Triples of x, y and tile type gathered by floodFill in mode 2, run after the fill so their
	 * effects do not disturb it.
	 */
	private static byte[] queue = new byte[24];
	/**
	 * Four shorts per score label slot: x, y and the frames left to live.
	 */
	private short[] labelPos;
	/**
	 * Five floating score texts, null when a slot is free. In the menu instance, the rows of the
	 * menu text.
	 */
	private String[] labels;
	/**
	 * Index of a plain tile playing the idle animation, -1 when none. In the menu instance, the
	 * gallery world 0..5.
	 */
	private int activeCell;
	/**
	 * In play, frames left for the idle animation; in the menu instance, the current list scroll
	 * that approaches offsetX.
	 */
	private int scrollPos;
	/**
	 * In play, frames until the idle overlay returns to frame 34; in the menu instance, the
	 * pointer x, MAX_VALUE until the first paint places it.
	 */
	private int walkerTimer;
	/**
	 * In play, the frame of the idle overlay; in the menu instance, the help text's scroll speed,
	 * -5..5.
	 */
	private byte animFrame;
	private int walkerY;
	/**
	 * In play, frames without keys; in the menu instance, the y of the first logo part.
	 */
	private int idleTimer;
	/**
	 * Frames until the next step of a timed sequence; in the menu instance, the frames left while
	 * the logo rests.
	 */
	private int countdown;
	/**
	 * Row being cleared in phase 9, then walker steps left, then the reveal radius in phase 10; in
	 * the menu instance, the lower scroll limit of the list.
	 */
	private int rowProgress;

	// -1 for the menu instance, anything else for the game instance
	private int gameMode;
	/**
	 * Menu instance's copy of the music to restart after an interruption.
	 */
	private String musicTrack;

	/**
	 * Game instance; gameMode keeps its default 0. It resets the shared progress to world 1, level
	 * 1, score 0.
	 */
	public GameScreen()
	{
		this.pendingMusic = null;
		world = 1;
		levelNo = 1;
		score = 0;
		restored = false;
	}

	/**
	 * Samples play only in sound mode 2, where load created sounds. A different running sample is
	 * stopped first; currentSound -1 means none is running.
	 */
	private static void playSound(int id, int mode)
	{
		// With other sound modes samples are not created by load, so the call does nothing.
		if (App.soundMode == 2)
		{
			if ((currentSound != -1) && (currentSound != id))
			{
				AudioHelper.stopPlayer(sounds[currentSound]);
			}

			currentSound = id;
			AudioHelper.startPlayer(sounds[id], 1);
			AudioHelper.setVolume(sounds[id], App.volume);
		}
	}

	/**
	 * Places both labels off the left edge by the wider text, and sets labelTarget mirrored across
	 * the 210 px board so they leave by the right edge; e.g. a widest text of 60 starts at -60 and
	 * leaves at 270. The hold timer is zeroed, so the dialog waits for a key.
	 */
	private void showLabels(String text, String alt, int position)
	{
		this.leftLabel = text;
		int width = App.font.stringWidth(text);
		int altWidth;

		if (alt != null)
		{
			this.rightLabel = alt;
			altWidth = App.font.stringWidth(alt);
		}
		else
		{
			altWidth = 0;
		}

		this.labelPosX = -Math.max(width, altWidth);
		this.labelTarget = (210 - this.labelPosX);
		this.dialogTimer = 0;
		this.dialogState = 1;
	}

	/**
	 * Returns true while the dialog runs and false once the labels have left, after which both are
	 * null; further calls keep returning false. With autoAdvance false a held dialog with no timer
	 * never leaves, which phase 9 uses to keep its text up while it animates.
	 */
	private boolean updateDialog(boolean autoAdvance)
	{
		switch (this.dialogState)
		{
			case 1:
				// Polled each frame until labelPosX reaches the centre 105.
				this.labelPosX = App.approach(this.labelPosX, 105, 20);

				if (this.labelPosX == 105)
				{
					if (this.dialogTimer == 0)
					{
						// Keys are cleared on arrival so a press made while the text slid in
						// cannot dismiss it at once.
						AudioHelper.instance.keys = 0;
					}

					this.dialogState = 2;
				}

				break;

			case 2:
				if (this.dialogTimer == 0)
				{
					if ((autoAdvance) && (AudioHelper.instance.keys != 0))
					{
						this.dialogState = 3;
					}
				}
				else if (--this.dialogTimer == 0)
				{
					this.dialogState = 3;
				}

				break;

			case 3:
				this.labelPosX = App.approach(this.labelPosX, this.labelTarget, 20);

				if (this.labelPosX == this.labelTarget)
				{
					this.rightLabel = (this.leftLabel = null);

					return false;
				}

				break;
		}

		return true;
	}

	private void showHintAnimation(int id, int delay)
	{
		// The sequence restarts only for a new id or when the last one ended, so calling this each
		// frame does not restart it.
		if ((id != this.hintAnimation) || (this.hintSprite.sequence == null))
		{
			this.hintSprite.set(210, 210, hintAnimations[id], 3, 0);
			this.hintAnimation = id;
		}

		// 0 keeps the animation until it is cleared or replaced; otherwise update hides it after
		// this many frames.
		this.hintTimer = delay;
	}

	private void clearHintAnimation()
	{
		this.hintSprite.sequence = null;
		this.hintAnimation = -1;
		this.hintTimer = 0;
	}

	private Sprite hintSprite;
	private int hintAnimation;
	private int hintTimer;

	/**
	 * Applies a special tile's effect to the 3x3 cells around it, skipping cells off the board or
	 * beyond columns. The centre of a queued special is already 0 when this runs, so only
	 * neighbours change. A centre animation follows unless the mode set next to -1, and cells
	 * cleared here are sent to the bar as one flying effect.
	 */
	private void applyAround(int centerX, int centerY, int mode)
	{
		int next = 1;
		int revealed = 0;

		for (int y = centerY - 1; y <= centerY + 1; y++)
		{
			for (int x = centerX - 1; x <= centerX + 1; x++)
			{
				if ((x < 0) || (x >= this.columns) || (y < 0) || (y >= 15))
				{
					continue;
				}

				int offset = y * 15 + x;
				byte t = this.cells[offset];

				if (t != 0)
				{
					switch (mode)
					{
						// Recolours each tile, keeping its type and lock bit, with a fresh colour
						// from 1..rowSpan; no centre animation.
						case 96:
							if (t != 0)
							{
								this.cells[offset] = ((byte) ((this.cells[offset] & 0xF8) | App.randomRange(1, this.rowSpan)));
								addSprite(x, y, 5, 2);
							}

							next = -1;
							break;

						// Sets the lock bit, so floodFill no longer matches these tiles.
						case 80:
							if (t != 0)
							{
								this.cells[offset] |= 8;
							}

							next = 2;
							break;

						case 32:
							// Clearing the cell before the chained call stops two bombs from
							// triggering each other again; a chained bomb sends its own cleared
							// count.
							this.cells[offset] = 0;

							if ((t & ~0xF) == 32)
							{
								applyAround(x, y, 32);
							}
							else
							{
								addSprite(x, y, 0, 2);
							}

							revealed++;
							next = 1;
							break;

						default:
							addSprite(x, y, 0, 1);
							break;
					}
				}
			}
		}

		if (next != -1)
		{
			addSprite(centerX, centerY, next, 2);
		}

		if (revealed != 0)
		{
			spawnEffect(centerX, centerY, revealed);
		}
	}

	/**
	 * Fills every cell with a random colour from 1..fill and the plain type 16, unlocked, and
	 * restores the full 15-column board.
	 */
	private void resetBoard(int fill)
	{
		this.activeCell = -1;

		for (int i = this.cells.length - 1; i >= 0; i--)
		{
			this.cells[i] = ((byte) (App.randomRange(1, fill) | 0x10));
		}

		this.offsetX = 0;
		this.columns = 15;
		this.boardMode = 0;
	}

	/**
	 * Sends a sprite from the cell centre to the bar at y 221, aiming midway between the current
	 * fill and the new clamped fill. E.g. filledCount 100 and amount 10: (100 + 110) >> 1 = 105,
	 * 105 * 196 / 225 = 91, x = 99. A negative amount lowers the fill on arrival.
	 */
	private void spawnEffect(int cellX, int cellY, int amount)
	{
		int scale = App.clamp(this.filledCount + amount, 0, 225);
		int x = 8 + ((this.filledCount + scale >> 1) * 196) / 225;
		int slot;

		// When the pool is full, spawn gives -1 and this amount is never added.
		if ((slot = Sprite.spawn(this.effectSprites, -1, this.offsetX + cellX * 14 + 7, cellY * 14 + 7, animations[3], 2, 0)) != -1)
		{
			this.effectSprites[slot].moveTo(x, 221, 10);
			this.effectSprites[slot].value = ((byte) amount);
			this.effectsActive = true;
		}
	}

	/**
	 * Advances flying effects and adds each one's value to filledCount when it reaches its target,
	 * then clears value so it counts once. boardDone is set only when effects go from active to
	 * none.
	 */
	private void updateEffects()
	{
		boolean wasActive = this.effectsActive;
		Sprite.updateAll(this.effectSprites);
		this.effectsActive = false;

		for (int i = this.effectSprites.length - 1; i >= 0; i--)
		{
			Sprite s = this.effectSprites[i];

			if (s.sequence != null)
			{
				this.effectsActive = true;

				// Positions are kept in 8-bit fixed point, hence the >> 8 when the landing
				// animation starts in place.
				if ((s.value != 0) && (s.x == s.targetX) && (s.y == s.targetY))
				{
					this.filledCount = App.clamp(this.filledCount + s.value, 0, 225);
					// Bit 2 asks for the bar to be repainted.
					this.redrawFlags |= 2;
					s.set(s.x >> 8, s.y >> 8, animations[4], 2, -1);
					s.value = 0;
				}
			}
		}

		if ((wasActive) && (!this.effectsActive))
		{
			this.boardDone = true;
		}
	}

	/**
	 * Places an effect at a cell's centre, offsetX + x * 14 + 7, and raises maxEffect to its run
	 * time; e.g. animations[2] has 9 frames at delay 2, giving 18.
	 */
	private void addSprite(int cellX, int cellY, int anim, int delay)
	{
		Sprite.spawn(this.cellSprites, -1, this.offsetX + cellX * 14 + 7, cellY * 14 + 7, animations[anim], delay, -1);
		this.maxEffect = Math.max(this.maxEffect, animations[anim].length * delay);
	}

	/**
	 * Recursive four-way fill over cells whose low 4 bits equal type. type is a bare colour, so a
	 * locked cell, which has bit 3 set, never matches. Mode 1 marks rowFlags and counts, stopping
	 * at marked cells; mode 2 empties each cell, which also stops revisits. The loop handles the
	 * downward step itself instead of recursing, keeping the stack shallower.
	 */
	private void floodFill(byte type, int cellX, int cellY, int mode, int param)
	{
		while (true)
		{
			int offset = cellY * 15 + cellX;

			if ((this.cells[offset] & 0xF) != type)
			{
				return;
			}

			switch (mode)
			{
				case 1:
					if (isFlagged(this.rowFlags, cellX, cellY))
					{
						return;
					}

					this.rowFlags[cellY] |= 1 << cellX;
					this.groupSize += 1;
					break;

				case 2:
					// With the colour bits removed only the type is left, since the lock bit is
					// already known clear.
					byte kind = (byte) (this.cells[offset] & ~7);

					if (kind != 16)
					{
						// Special tiles are queued so activateTile runs their effects after the
						// whole group is gone.
						queue[this.queueSize++] = ((byte) cellX);
						queue[this.queueSize++] = ((byte) cellY);
						queue[this.queueSize++] = kind;
					}
					else
					{
						addSprite(cellX, cellY, 0, 1);
					}

					this.cells[offset] = 0;
					break;
			}

			if (cellX > 0)
			{
				floodFill(type, cellX - 1, cellY, mode, param);
			}

			// The right edge is checked against 14, not columns; cells beyond columns are empty
			// after a shift, so they stop the fill.
			if (cellX < 14)
			{
				floodFill(type, cellX + 1, cellY, mode, param);
			}

			if (cellY > 0)
			{
				floodFill(type, cellX, cellY - 1, mode, param);
			}

			if (cellY >= 14)
			{
				return;
			}

			cellY++;
		}
	}

	/**
	 * Mode 1 measures the group under the cell and returns its size. With param 0 it first clears
	 * rowFlags so only this group stays marked; with param 1 earlier marks stay, so
	 * hasGroup counts each group once. Mode 2 removes the group, runs the effects of its
	 * special tiles and starts the fall. It returns 0 because groupSize only grows in mode 1. An
	 * empty or locked cell returns 0.
	 */
	private int activateTile(int cellX, int cellY, int mode, int param)
	{
		// Reset each call, so the value returned reflects only this fill.
		this.groupSize = 0;

		byte cell = this.cells[(cellY * 15 + cellX)];
		byte colour = (byte) (cell & 0x7);
		boolean removing = false;

		switch (mode)
		{
			case 1:
				if (param == 0)
				{
					clearRows(this.rowFlags);
				}

				break;

			case 2:
				removing = true;
				// Minimum wait before the fall, raised by addSprite for longer animations.
				this.maxEffect = 4;
				break;
		}

		if ((colour != 0) && ((cell & 0x8) == 0))
		{
			this.queueSize = 0;

			floodFill(colour, cellX, cellY, mode, param);

			// Each queued special gets its effect and a removal animation.
			for (int i = 0; i < this.queueSize; i += 3)
			{
				byte qx = queue[i];
				byte qy = queue[i + 1];

				switch (queue[i + 2])
				{
					// Sends -5 to the bar, lowering the fill.
					case -128:
						spawnEffect(qx, qy, -5);
						break;

					case -112:
						// Refills empty top-row cells with plain tiles, each only when
						// App.random(rowSpan) returns 0.
						for (int j = 0; j < this.columns; j++)
						{
							if ((this.cells[j] != 0) || (App.random(this.rowSpan) != 0))
							{
								continue;
							}

							this.cells[j] = ((byte) (0x10 | App.randomRange(1, this.rowSpan)));
							Sprite.spawn(this.cellSprites, -1, this.offsetX + j * 14 + 7, 7, animations[3], 2, -1);
						}

						playSound(4, 1);
						break;

					case -96:
						score += 100;
						// Bit 1 asks for the score to be repainted.
						this.redrawFlags |= 1;
						break;

					case 32:
						applyAround(qx, qy, 32);
						playSound(2, 1);
						AudioHelper.instance.vibrate(100);
						break;

					case 48:
						// With the clamp below, stage can fall to 1 or rise to 3 for the next
						// move.
						this.stage -= 1;
						break;

					case 64:
						this.stage += 1;
						break;

					case 80:
						applyAround(qx, qy, 80);
						playSound(3, 1);
						break;

					case 96:
						applyAround(qx, qy, 96);
						playSound(5, 1);
						break;

					case 112:
						spawnEffect(qx, qy, 5);
						break;
				}

				addSprite(qx, qy, 4, 2);
			}

			// Keeps the group threshold in 1..3 whatever tiles were hit.
			this.stage = App.clamp(this.stage, 1, 3);

			if (removing)
			{
				// boardMode 1 makes paint count maxEffect down, then let tiles fall from a 7 px
				// first step.
				this.slideOffset = 7;
				this.boardMode = 1;
			}
		}

		return this.groupSize;
	}

	/**
	 * Measures groups row by row with param 1 so marks from earlier groups stay and each group is
	 * measured once; returns true at the first group of at least limit tiles. Empty and locked
	 * cells give 0.
	 */
	private boolean hasGroup(int limit)
	{
		clearRows(this.rowFlags);

		for (int i = 0; i < 15; i++)
		{
			for (int j = 0; j < 15; j++)
			{
				if ((this.cells[(i * 15 + j)] != 0) && (!isFlagged(this.rowFlags, j, i)) && (activateTile(j, i, 1, 1) >= limit))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Looks at the bottom row from the right; because tiles have fallen first, an empty bottom
	 * cell means the whole column is empty.
	 */
	private boolean hasEmptyColumn()
	{
		int i = 210 + (this.columns - 1);

		for (int j = this.columns; j != 0; j--)
		{
			if (this.cells[(i--)] == 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * -1 sets all 16 bits, so every block counts as covered.
	 */
	private static void fillOnes(short[] rows)
	{
		for (int i = rows.length - 1; i >= 0; i--)
		{
			rows[i] = -1;
		}
	}

	private static void clearRows(short[] rows)
	{
		for (int i = rows.length - 1; i >= 0; i--)
		{
			rows[i] = 0;
		}
	}

	private static boolean isFlagged(short[] rows, int x, int y)
	{
		return (rows[y] & 1 << x) != 0;
	}

	/**
	 * Walks slots 4..0 with j the slot's first index. A label is freed when its counter was 0
	 * before this tick, otherwise it rises 1 px, so a counter of 10 lives 11 ticks and rises 10
	 * px.
	 */
	private void tickLabels()
	{
		int i = 4;
		for (int j = 16; i >= 0; j -= 4)
		{
			if (this.labels[i] != null)
			{
				if (this.labelPos[(j + 2)]-- == 0)
				{
					this.labels[i] = null;
				}
				else
				{
					this.labelPos[(j + 1)]--;
				}
			}

			i--;
		}
	}

	private void clearLabels()
	{
		for (int i = 4; i >= 0; i--)
		{
			this.labels[i] = null;
		}
	}

	/**
	 * Block on the 8x8 picture grid that moveWalker uncovers next.
	 */
	private int walkerX;
	/**
	 * 0 right, 1 down, 2 left, 3 up; adding 1 turns clockwise.
	 */
	private int walkerDirection;

	/**
	 * Uncovers one 28 px block of the level picture on an 8x8 grid offset by -7 (8 * 28 = 224
	 * covers the 210 px board) and clears its bit in covered. It then steps along a clockwise
	 * spiral: when the next block is outside or already uncovered, it turns right and tries once
	 * more.
	 */
	private void moveWalker(boolean draw) {
		this.covered[this.walkerY] = ((short) (this.covered[this.walkerY] & ~(1 << this.walkerX)));

		int px = -7 + this.walkerX * 28;
		int py = -7 + this.walkerY * 28;
		Graphics g = this.canvasBuffer.getGraphics();
		g.setClip(px, py, 28, 28);
		g.drawImage(this.titleImage, 0, 0, 0);

		// Adding 7 and masking with 0xE0 rounds down to the 32 px grid of the overlay, so the
		// pattern lines up across blocks. E.g. walkerX 3: px 77, (84 & 0xE0) - 7 = 57, drawing at
		// 57 and 89 to cover 77..104.
		int tx = (px - -7 & 0xE0) - 7;
		int ty = (py - -7 & 0xE0) - 7;

		for (int y = ty; y < py + 28; y += 32)
		{
			for (int x = tx; x < px + 28; x += 32)
			{
				g.drawImage(this.tiles, x, y, 0);
			}
		}

		if (draw)
		{
			Sprite.spawn(this.cellSprites, -1, px + 14, py + 14, animations[6], 3, -1);
		}

		int nextX = 0;
		int nextY = 0;

		// Two tries: one straight on and one after a right turn.
		for (int i = 0; i < 2; i++)
		{
			nextX = this.walkerX;
			nextY = this.walkerY;

			switch (this.walkerDirection)
			{
				case 0:
					nextX++;
					break;

				case 1:
					nextY++;
					break;

				case 2:
					nextX--;
					break;

				case 3:
					nextY--;
					break;
			}

			if ((nextX < 0) || (nextX >= 8) || (nextY < 0) || (nextY >= 8) || (!isFlagged(this.covered, nextX, nextY)))
			{
				this.walkerDirection = ((this.walkerDirection + 1) & 0x3);
			}
			else
			{
				break;
			}
		}

		this.walkerX = nextX;
		this.walkerY = nextY;
	}

	private short redrawFlags;

	/**
	 * Adds 10 * (n - 1)^2 to the score, e.g. 2 tiles give 10 and 6 give 250, and sends n to the
	 * bar. The label takes the highest free slot, centred on the cursor cell and 14 px above it;
	 * when all five are busy no label shows.
	 */
	private void scoreMove(int tiles) {
		int delta = 10 * (tiles - 1) * (tiles - 1);
		score += delta;

		spawnEffect(this.cursorCol, this.cursorRow, tiles);

		String text = Integer.toString(delta);
		int slot = 4;

		while ((slot >= 0) && (this.labels[slot] != null))
		{
			slot--;
		}

		if (slot >= 0)
		{
			int ox = this.offsetX + this.cursorCol * 14 + 7 - (App.font.stringWidth(text) >> 1);
			int oy = -14 + (this.cursorRow * 14 + 7 - (App.font.height >> 1));

			this.labelPos[(slot << 2)] = ((short)ox);
			this.labelPos[((slot << 2) + 1)] = ((short)oy);
			this.labelPos[((slot << 2) + 2)] = 10;
			this.labels[slot] = text;
		}

		this.redrawFlags |= 3;

		// Only groups of 6 or more go on to the bonus below.
		if (tiles < 6)
		{
			return;
		}

		showHintAnimation(4, 48);

		// a big group turns one random plain tile into a special one
		int i = 0;
		while (i < 5)
		{
			int x = App.random(this.columns);
			int y = App.random(15);
			int offset = y * 15 + x;

			// & ~0xF drops colour and the lock bit, so only type 16 tiles qualify. A miss
			// still counts toward the 5 tries.
			if ((this.cells[offset] & ~0xF) != 16)
			{
				i++;
			}
			else
			{
				this.cells[offset] = ((byte) (this.cells[offset] & 0xF));
				int type;
				// On 1..100: 30% +100 points, 20% fill +5 or -5, 15% stage -1 or +1, 10% bomb, 10%
				// top-row refill, 10% recolour, 5% lock.
				if ((type = App.randomRange(1, 100)) <= 30)
				{
					type = -96;
				}
				else if (type <= 50)
				{
					type = App.random(2) == 0 ? 112 : -128;
				}
				else if (type <= 65)
				{
					type = App.random(2) == 0 ? 48 : 64;
				}
				else if (type <= 75)
				{
					type = 32;
				}
				else if (type <= 85)
				{
					type = -112;
				}
				else if (type <= 95)
				{
					type = 96;
				}
				else
				{
					type = 80;
				}

				this.cells[offset] |= type;
				addSprite(x, y, 3, 3);
				// The hint id is the type's high nibble, e.g. -96 gives 10 and 112 gives 7.
				App.showHint(type >> 4 & 0xF);
				break;
			}
		}

		// Explosion at the cursor, only for groups of 6 or more.
		addSprite(this.cursorCol, this.cursorRow, 7, 2);
	}

	/**
	 * Menu instance: gameMode -1 sends every call to the menu branches, and screenState 1 starts
	 * the logo sequence.
	 */
	public GameScreen(byte dummy)
	{
		this.gameMode = -1;
		this.selection = 0;
		this.musicTrack = null;
		screenState = 1;

		// MAX_VALUE tells paint to place the pointer at once rather than slide it in.
		this.walkerTimer = Integer.MAX_VALUE;

		this.cells = null;

		this.pendingMusic = null;
		this.rightLabel = null;
	}

	/**
	 * With shown false it pauses once per interruption, storing the current music (pendingMusic in
	 * the game instance, musicTrack in the menu instance) for processInput to restart after a
	 * select key. With shown true it only forces a background repaint.
	 */
	public final void visibilityChanged(boolean shown)
	{
		if (this.gameMode != -1)
		{
			if (shown)
			{
				App.backgroundPainted = false;
			}
			else if (!App.interrupted)
			{
				App.interrupted = true;
				this.pendingMusic = App.currentMusic;
				App.stopSound();
				AudioHelper.instance.paused = true;
			}
		}
		else
		{
			if (shown)
			{
				App.backgroundPainted = false;
			}
			else if (!App.interrupted)
			{
				App.interrupted = true;
				this.musicTrack = App.currentMusic;
				App.stopSound();
				AudioHelper.instance.paused = true;
			}
		}
	}

	/**
	 * The game instance restarts from phase 0 unless restored, in which case it keeps its phase.
	 * Music here is MIDI and plays only in sound mode 1. The menu instance starts the title music
	 * except on its first entry, where logo state 3 starts it.
	 */
	public final boolean entered()
	{
		if (this.gameMode != -1)
		{
			this.paused = false;

			if (!restored)
			{
				App.frameCount = 0;
				phase = 0;
			}
			else
			{
				restored = false;
			}

			if (App.soundMode == 1)
			{
				App.playMusic("/play.mid", -1);
			}

			App.backgroundPainted = false;
			this.redrawFlags = -1;

			return true;
		}

		App.frameCount = 0;
		this.titleImage = null;

		if (screenState != 1)
		{
			App.playMusic("/title.mid", -1);
		}

		if (screenState == 8)
		{
			// The ending starts at its first step each time it is entered.
			subScreen = 0;
		}

		App.backgroundPainted = false;

		return true;
	}

	/**
	 * Loads the menu sheet and text, then builds cells as a map from entry to text row. Entry 7
	 * gets -1 and its line is removed by shifting the later lines down one, so entries after 7 map
	 * to one row earlier, e.g. entry 10 to row 9.
	 */
	private void loadMenu()
	{
			System.gc();

			try
			{
				this.santaSprite = new Sprite((byte) 0).load("/menu.s");
				this.labels = App.loadText("/menu.txt", null, 0);

				if (this.cells == null)
				{
					// Allocated once; later loads keep the same map.
					this.cells = new byte[this.labels.length];
				}

				byte off = 0;

				for (int i = 0; i < this.cells.length; i++) {
				if (i == 7) {
					this.cells[i] = -1;

					System.arraycopy(this.labels, off + 1, this.labels, off, this.labels.length - off - 1);
				} else {
					this.cells[i] = (off++);
				}
			}

		}
		catch (IOException e)
		{
		}

		super.load();
	}

	/**
	 * The menu instance uses loadMenu. The game instance loads one sheet per colour from /p1.s to
	 * /p6.s, creates samples only in sound mode 2, and builds fresh board arrays unless restored,
	 * in which case the arrays kept by unload are reused.
	 */
	public final void load()
	{
		if (this.gameMode != -1)
		{
			System.gc();

			this.tileSprites = new Sprite[6];

			try
			{
				for (int i = 0; i < 6; i++)
				{
					this.tileSprites[i] = new Sprite((byte) 0).load(new StringBuffer().append("/p").append(i + 1).append(".s").toString());
				}

				this.santaSprite = new Sprite((byte) 0).load("/santa.s");
				this.background = new Sprite((byte) 0).load("/game.s");
				this.tiles = Image.createImage("/tr50.png");
			}
			catch (Exception e)
			{
			}

			if (App.soundMode == 2)
			{
				currentSound = -1;
				sounds = new Object[6];

				for (int i = 0; i < 6; i++)
				{
					sounds[i] = AudioHelper.instance.createPlayer(soundFiles[i], "audio/amr");
				}
			}

			if (!restored)
			{
				this.hintSprite = new Sprite('\0');
				this.cellSprites = Sprite.createPool(32);
				this.effectSprites = Sprite.createPool(16);

				this.cells = new byte[225];
				this.rowFlags = new short[15];
				this.covered = new short[8];

				this.labelPos = new short[20];
				this.labels = new String[5];
			}

			super.load();
		}
		else
		{
			loadMenu();
		}
	}

	/**
	 * Images, sheets and samples are dropped each time; the board, covered mask, labels and
	 * canvasBuffer are dropped only when not restored, which is what lets a paused game resume.
	 */
	public final void unload()
	{
		if (this.gameMode != -1)
		{
			for (int i = 0; i < 6; i++)
			{
				this.tileSprites[i].release();
				this.tileSprites[i] = null;
			}

			this.tileSprites = null;
			this.background.release();
			this.background = null;
			this.tiles = null;
			this.santaSprite.release();
			this.santaSprite = null;

			if (sounds != null)
			{
				for (int i = 0; i < 6; i++)
				{
					sounds[i] = null;
				}

				sounds = null;
			}

			if (!restored)
			{
				Sprite.releaseAll(this.cellSprites);
				this.cellSprites = null;

				Sprite.releaseAll(this.effectSprites);
				this.effectSprites = null;

				this.hintSprite = null;

				this.cells = null;
				this.rowFlags = null;
				this.covered = null;
				this.labelPos = null;

				for (int i = 4; i >= 0; i--)
				{
					this.labels[i] = null;
				}

				this.labels = null;
				this.canvasBuffer = null;
				this.titleImage = null;
			}

			System.gc();
			super.unload();
		}
		else
		{
			this.santaSprite.release();
			this.santaSprite = null;

			for (int i = this.labels.length - 1; i >= 0; i--)
			{
				this.labels[i] = null;
			}

			this.labels = null;

			System.gc();

			super.unload();
		}
	}

	private static byte screenState;
	private static byte subScreen;

	/**
	 * Checks in order: the interruption and suspension notices, then the pause overlay, then a
	 * pause request during play. Bit mask 0x1010 is select; in pause, 0x4000 resumes and 0x2000
	 * leaves for the menu.
	 */
	public final void processInput() {
		if (this.gameMode != -1)
		{
			short keys = AudioHelper.instance.keys;

			if ((App.interrupted) && ((keys & 0x1010) != 0))
			{
				if (this.pendingMusic != null)
				{
					if (App.soundMode == 1)
					{
						App.playMusic(this.pendingMusic, -1);
					}

					this.pendingMusic = null;
				}

				App.backgroundPainted = false;
				this.redrawFlags = -1;

				AudioHelper.instance.keys = 0;
				App.interrupted = false;
				AudioHelper.instance.paused = false;
			}
			else if ((App.suspended) && ((keys & 0x1010) != 0))
			{
				App.resume();
				App.backgroundPainted = false;
				this.redrawFlags = -1;

				AudioHelper.instance.keys = 0;
			}
			else if (this.paused)
			{
				if ((keys & 0x4000) != 0)
				{
					App.backgroundPainted = false;
					this.redrawFlags = -1;
					this.paused = false;
				}
				else if ((keys & 0x2000) != 0)
				{
					// restored keeps the board for the continue entry, on which the menu's marker
					// is placed.
					restored = true;
					App.menuScreen.showMenuPage(0, 8, 1);
					AudioHelper.instance.setScreen(App.menuScreen);
					this.paused = false;
				}

				AudioHelper.instance.keys = 0;
			}
			else if ((phase == 8) && ((keys & 0x4000) != 0))
			{
				this.paused = true;
				AudioHelper.instance.keys = 0;
			}
		}
		else
		{
			short keys = AudioHelper.instance.keys;

			if ((App.interrupted) && ((keys & 0x1010) != 0))
			{
				if (this.musicTrack != null)
				{
					if (App.soundMode == 1)
					{
						App.playMusic(this.musicTrack, -1);
					}

					this.musicTrack = null;
				}

				App.backgroundPainted = false;

				AudioHelper.instance.keys = 0;
				App.interrupted = false;
				AudioHelper.instance.paused = false;
			}
		}
	}

	/**
	 * Shows the menu page of entries first..last with the marker on entry selected. boardMode is
	 * the page's first row, rowSpan its row count and selection the index on the page. Rows are 35
	 * px apart. offsetX and scrollPos start equal, so the page opens without scrolling. targetFill =
	 * MAX_VALUE makes paint recompute the scroll limits.
	 */
	private void showMenuPage(int first, int last, int selected) {
		// E.g. page 0..8 with marker on 1: boardMode cells[0] = 0, rowSpan cells[8] - 0 + 1 = 8,
		// selection 1, offsetX = scrollPos = 35.
		this.boardMode = this.cells[first];
		this.rowSpan = ((byte) (this.cells[last] - this.cells[first] + 1));
		this.selection = ((byte) (this.cells[selected] - this.boardMode));
		this.targetFill = Integer.MAX_VALUE;
		this.offsetX = (this.scrollPos = this.selection * 35);
	}

	/**
	 * The game branch runs the phase machine; phases that break out of play also run the input
	 * block (only in phase 8) and the board animations. The menu branch steps screenState.
	 */
	public final void update()
	{
		if (this.gameMode != -1)
		{
			// Nothing advances while suspended or interrupted; processInput clears these.
			if ((App.suspended) || (App.interrupted))
			{
				return;
			}

			short keys = AudioHelper.instance.keys;

			// leaving "tick" skips the board animations, leaving "play" runs the board input first
			tick:
			{
				play:
				{
					switch (phase)
					{
						case 0:
							// paint moves phase 0 to 1 after creating canvasBuffer, which phase 2
							// draws into.
							return;

						case 1:
							clearHintAnimation();
							phase = 2;

							break tick;

						case 2:
							// Colours per world: 4 for worlds 1 to 3, 5 for 4 and 5, 6 for world
							// 6.
							switch (world)
							{
								case 1:
								case 2:
								case 3:
									this.rowSpan = 4;
									break;

								case 4:
								case 5:
									this.rowSpan = 5;
									break;

								case 6:
									this.rowSpan = 6;
									break;
							}

							clearRows(this.rowFlags);

							this.titleImage = null;

							System.gc();

							try
							{
								this.titleImage = Image.createImage(new StringBuffer().append("/t").append(world).append(".png").toString());
								Graphics g = this.canvasBuffer.getGraphics();
								// The block images repeat every five worlds: world 6 uses (6 - 1)
								// % 5 + 1 = 1.
								Image blocks = Image.createImage(new StringBuffer().append("/bl").append((world - 1) % 5 + 1).append(".png").toString());

								// Drawn from -7 so the grid lines up with the 28 px picture blocks
								// of moveWalker.
								for (int y = -7; y < 210; y += 28)
								{
									for (int x = -7; x < 210; x += 56)
									{
										g.drawImage(blocks, x, y, 0);
									}
								}
							}
							catch (IOException e)
							{
							}

							fillOnes(this.covered);

							this.walkerY = 0;
							this.walkerX = 0;
							this.walkerDirection = 0;

							// Replays 13 steps for each finished level without effects, e.g.
							// entering level 3 uncovers 26 blocks; five levels give 65 steps for
							// the 64 blocks.
							for (int i = 1; i < levelNo; i++)
							{
								for (int j = 0; j < 13; j++)
								{
									moveWalker(false);
								}
							}

							this.redrawFlags = -1;
							phase = 3;

							break tick;

						case 3:
						{
							// Progress is saved at the start of every level.
							if (score > App.highScore)
							{
								App.highScore = score;
							}

							App.savedWorld = world;
							App.savedLevel = levelNo;
							App.savedScore = score;
							App.savedCounter = App.counter;

							App.save();

							resetBoard(this.rowSpan);

							clearHintAnimation();
							clearLabels();
							this.cursorCol = 7;
							this.cursorRow = 7;
							this.stage = 2;
							this.cursorGroup = -1;
							this.filledCount = 0;
							// Percent of the board to fill, rising with the level index. E.g.
							// world 1 level 1: 40%, targetFill 90; world 6 level 5: index 29, 29 *
							// 4 / 3 = 38, 78%, targetFill 175.
							int j = 40 + ((world - 1) * 5 + (levelNo - 1)) * 4 / 3;
							this.targetFill = (j * 225 / 100);
							System.out.println(new StringBuffer().append("%=").append(j).append(" (").append(this.targetFill).append(")").toString());
							this.boardDone = false;
							this.effectsActive = false;

							// The second text reads world-level, e.g. "2-3".
							showLabels(App.texts[0], new StringBuffer().append(world).append("-").append(levelNo).toString(), 0);
							phase = 6;

							break tick;
						}

						case 6:
							if (!updateDialog(true))
							{
								clearHintAnimation();
								this.idleTimer = 0;
								phase = 7;
							}

							break tick;

						case 7:
							// Phase 7 returns early, skipping all animation, while any of these
							// calls returns true; play starts once all four return false.
							if ((App.showHint(11)) || (App.showHint(12)) || (App.showHint(13)) || (App.showHint(14)))
							{
								return;
							}

							phase = 8;

							break play;

						case 8:
						// Phase 100 also runs the board animations so running effects finish while
						// its dialog shows.
						case 100:
							break play;

						case 9:
							switch (subPhase)
							{
								case 0:
									// Clears the highlight so the rows below disappear without it.
									clearRows(this.rowFlags);

									this.cursorGroup = -1;
									this.activeCell = -1;

									showLabels(App.texts[1], App.texts[2], 0);

									this.rowProgress = 0;
									this.countdown = 0;

									showHintAnimation(0, 64);

									subPhase += 1;

									break;

								case 1:
									updateDialog(false);

									// One row per 3 frames from the top, with a pop sound each
									// row; after row 14 the walker gets 13 steps.
									if (this.countdown == 0)
									{
										if (this.rowProgress < 15)
										{
											int j = this.rowProgress * 15;

											for (int i = 0; i < 15; i++)
											{
												if (this.cells[j] != 0)
												{
													addSprite(i, this.rowProgress, 0, 1);
													this.cells[j] = 0;
												}

												j++;
											}

											playSound(0, 1);
											this.rowProgress += 1;
											this.countdown = 2;
										}
										else
										{
											this.rowProgress = 13;
											this.countdown = 0;
											subPhase += 1;
										}
									}
									else
									{
										this.countdown -= 1;
									}

									break;

								case 2:
									updateDialog(false);

									if (this.countdown == 0)
									{
										// One block per 4 frames; 13 steps uncover this level's
										// share of the picture.
										moveWalker(true);

										this.countdown = 3;
										this.rowProgress -= 1;
									}
									else
									{
										this.countdown -= 1;
									}

									if (this.rowProgress == 0)
									{
										subPhase += 1;
									}

									break;

								case 3:
									// Unlike the steps before, this call lets a key end the
									// dialog.
									if (!updateDialog(true))
									{
										clearHintAnimation();

										levelNo = ((byte) (levelNo + 1));

										// After level 5 the world is unlocked in the gallery and
										// phase 10 shows the whole picture.
										if (levelNo > 5)
										{
											App.unlockedWorlds = Math.max(App.unlockedWorlds, world);

											App.save();

											phase = 10;
											subPhase = 0;
										}
										else
										{
											phase = 3;
										}
									}

									break;
							}

							break play;

						case 10:
							switch (subPhase)
							{
								case 0:
									this.rowProgress = 0;

									showHintAnimation(1, 64);

									subPhase += 1;

									break;

								case 1:
								{
									this.rowProgress += 10;

									Graphics g = this.canvasBuffer.getGraphics();
									// A square clip grows 10 px per frame from the centre, so the
									// picture is whole after 11 frames, when the radius passes
									// 105.
									g.setClip(105 - this.rowProgress, 105 - this.rowProgress, this.rowProgress << 1, this.rowProgress << 1);
									g.drawImage(this.titleImage, 0, 0, 0);

									if (this.rowProgress > 105)
									{
										subPhase += 1;
									}

									break;
								}

								case 2:
									if ((keys & 0x1010) != 0)
									{
										world = ((byte) (world + 1));

										// After world 6 the saved progress returns to 1-1 with
										// score 0 and the ending screen of the menu is shown.
										if (world > 6)
										{
											if (score > App.highScore)
											{
												App.highScore = score;
											}

											App.savedWorld = (App.savedLevel = 1);
											App.savedScore = (App.savedCounter = 0);

											App.save();

											screenState = 8;

											AudioHelper.instance.setScreen(App.menuScreen);

											return;
										}

										levelNo = 1;
										phase = 2;
									}

									break;
							}

							break tick;

						default:
							break tick;
					}
				}

				// Input runs only in phase 8, unpaused and while the board is still.
				if ((!this.paused) && (phase == 8) && (this.boardMode == 0))
				{
					if (this.boardDone)
					{
						// The fill check comes first, so a move that reaches targetFill wins even
						// if no group is left.
						if (this.filledCount >= this.targetFill)
						{
							phase = 9;
							subPhase = 0;

							break tick;
						}

						// The game is lost when no group of at least stage tiles remains; the save
						// restarts this world at level 1 with score 0.
						if (!hasGroup(this.stage))
						{
							phase = 100;
							subPhase = 0;

							if (score > App.highScore)
							{
								App.highScore = score;
							}

							App.savedWorld = world;
							App.savedLevel = 1;
							App.savedScore = 0;
							App.savedCounter = 0;

							App.save();

							break tick;
						}

						// Forces the cursor group to be recomputed, which clears the rowFlags left
						// by hasGroup.
						this.cursorGroup = -1;
						this.boardDone = false;
					}

					// After 480 frames without keys the idle hint shows. showHintAnimation does
					// not restart it while it plays.
					if (keys != 0)
					{
						clearHintAnimation();
						this.idleTimer = 0;
					}
					else if (this.idleTimer > 480)
					{
						showHintAnimation(2, 0);
					}
					else
					{
						this.idleTimer += 1;
					}

					int prevX = this.cursorCol;
					int prevY = this.cursorRow;

					// "selection" is the key repeat delay of the board cursor
					if (this.selection == 0)
					{
						if ((keys & 0x101) != 0)
						{
							this.cursorRow -= 1;
						}
						else if ((keys & 0x202) != 0)
						{
							this.cursorRow += 1;
						}

						if ((keys & 0x404) != 0)
						{
							this.cursorCol -= 1;
						}
						else if ((keys & 0x808) != 0)
						{
							this.cursorCol += 1;
						}

						this.cursorCol = App.clamp(this.cursorCol, 0, this.columns - 1);
						this.cursorRow = App.clamp(this.cursorRow, 0, 14);

						if ((this.cursorCol != prevX) || (this.cursorRow != prevY))
						{
							// A step sets a one-frame delay, so the cursor moves at most every
							// other frame while a direction is held.
							this.selection = 1;
						}
					}
					else
					{
						this.selection -= 1;
					}

					// The group is measured again only after a move or an invalidation; param 0
					// clears old marks first.
					if ((this.cursorGroup == -1) || (this.cursorCol != prevX) || (this.cursorRow != prevY))
					{
						this.cursorGroup = activateTile(this.cursorCol, this.cursorRow, 1, 0);

						if (this.cursorGroup >= this.stage)
						{
							App.showHint(15);
						}
						else
						{
							// A group too small to remove is not highlighted.
							clearRows(this.rowFlags);
						}
					}

					if ((keys & 0x1010) != 0)
					{
						if (this.cursorGroup >= this.stage)
						{
							// Reset before removing so a stage tile in this group adjusts from 2,
							// giving 1 or 3 for the next move.
							this.stage = 2;
							// Sample 1 for groups of 6 or more, otherwise sample 0.
							playSound(this.cursorGroup >= 6 ? 1 : 0, 1);
							activateTile(this.cursorCol, this.cursorRow, 2, 0);
							// cursorGroup still holds the group size from mode 1. The mode 2 call
							// returns 0 and cannot be used for scoring.
							scoreMove(this.cursorGroup);
							this.cursorGroup = -1;
						}

						// Only the select bits are dropped, so one press removes
						// one group while direction bits stay.
						AudioHelper.instance.keys &= ~0x1010;
					}
				}

				Sprite.updateAll(this.cellSprites);
				updateEffects();
				tickLabels();

				// After the game-over dialog leaves, control goes to the menu.
				if (phase == 100)
				{
					switch (subPhase)
					{
						case 0:
							showLabels(App.texts[7], App.texts[8], 0);
							showHintAnimation(3, 0);
							subPhase += 1;
							break;

						case 1:
							if (!updateDialog(true))
							{
								AudioHelper.instance.setScreen(App.menuScreen);
								return;
							}

							break;
					}
				}
			}

			Sprite.updateAll(frames);

			if (this.hintSprite.sequence != null)
			{
				this.hintSprite.update();
			}

			// A hint with a timer vanishes when it reaches 0.
			if ((this.hintTimer != 0) && (--this.hintTimer == 0))
			{
				this.hintSprite.sequence = null;
			}

			App.frameCount += 1;
		}
		else
		{
			if (App.interrupted)
			{
				return;
			}

			short keys = AudioHelper.instance.keys;

			switch (screenState)
			{
				case 1:
					this.titleImage = null;
					try
					{
						this.tiles = Image.createImage("/m.png");
						this.canvasBuffer = Image.createImage("/p.png");
					}
					catch (Exception e)
					{
					}

					// In the menu instance, idleTimer and maxEffect are the y offsets of the two
					// logo parts, and hintTimer and labelTarget are their velocities. Starting at
					// -100 and -150, the parts land at different times.
					this.idleTimer = -100;
					this.hintTimer = 0;
					this.maxEffect = -150;
					this.labelTarget = 0;

					// Two seconds of frames once the logo rests; e.g. a frameDelay of 50 gives 40.
					this.countdown = 2 * (1000 / AudioHelper.instance.frameDelay);

					// The sound question of state 2 is skipped when sound is off.
					screenState = ((byte)(App.soundMode == 0 ? 3 : 2));

					break;

				case 2:
					if ((keys & 0x2000) != 0)
					{
						AudioHelper.instance.keys = 0;
						screenState = 3;
					}
					else if ((keys & 0x4000) != 0)
					{
						// Turns sound off and saves before going on.
						App.soundMode = 0;
						App.save();
						AudioHelper.instance.keys = 0;
						screenState = 3;
					}

					break;

				case 3:
					App.playMusic("/title.mid", -1);

					// two bouncing logo parts
					this.hintTimer += 1;
					if (this.hintTimer > 9)
					{
						this.hintTimer = 9;
					}
					this.idleTimer += this.hintTimer;
					if (this.idleTimer > 13)
					{
						this.idleTimer = 13;
						this.hintTimer = (-this.hintTimer * 3 / 4);
					}

					this.labelTarget += 1;
					if (this.labelTarget > 9)
					{
						this.labelTarget = 9;
					}
					this.maxEffect += this.labelTarget;
					if (this.maxEffect > 13)
					{
						this.maxEffect = 13;
						this.labelTarget = (-this.labelTarget * 3 / 4);
					}

					// The two-second wait runs only while both parts rest at 13.
					if ((this.idleTimer == 13) && (this.hintTimer == 0) && (this.maxEffect == 13) && (this.labelTarget == 0))
					{
						this.countdown -= 1;
					}

					// Any key skips the wait; the logo images are freed before the title state.
					if ((this.countdown == 0) || (AudioHelper.instance.keys != 0))
					{
						this.canvasBuffer = null;
						this.tiles = null;
						AudioHelper.instance.keys = 0;
						screenState = 4;
					}

					break;

				case 4:
					if ((keys & 0x3010) != 0)
					{
						AudioHelper.instance.keys = 0;
						this.titleImage = null;

						// A fresh save at 1-1 places the marker on the first entry, any other on
						// the second.
						if ((App.savedWorld == 1) && (App.savedLevel == 1))
						{
							showMenuPage(0, 8, 0);
						}
						else
						{
							showMenuPage(0, 8, 1);
						}

						screenState = 5;
					}

					break;

				case 5:
					this.scrollPos = App.approach(this.scrollPos, this.offsetX, 5);

					// Input is taken only after the scroll has reached its target.
					if (this.offsetX == this.scrollPos)
					{
						if ((keys & 0x101) != 0)
						{
							if (this.selection > 0)
							{
								this.selection -= 1;
								this.offsetX -= 35;
							}
						}
						else if (((keys & 0x202) != 0) && (this.selection < this.rowSpan - 1))
						{
							this.selection += 1;
							this.offsetX += 35;
						}

						// Text row of the marked entry, compared with cells[entry] to find which
						// entry it is.
						int targetMode = this.boardMode + this.selection;

						if ((keys & 0x3010) != 0)
						{
							if (targetMode == this.cells[0])
							{
								restored = false;
								world = (levelNo = 1);
								score = 0;
								// -1 turns the counter off.
								App.counter = App.counterEnabled ? 0 : -1;

								App.stopSound();

								AudioHelper.instance.setScreen(App.gameScreen);
							}
							else if (targetMode == this.cells[1])
							{
								// When restored, the shared values and the board are kept from the
								// paused game.
								if (!restored)
								{
									world = (byte) App.savedWorld;
									levelNo = (byte) App.savedLevel;
									score = App.savedScore;
									App.counter = App.counterEnabled ? App.savedCounter : -1;
								}

								App.stopSound();

								AudioHelper.instance.setScreen(App.gameScreen);
							}
							else if (targetMode == this.cells[2])
							{
								this.activeCell = 0;
								this.leftLabel = null;

								screenState = 10;
							}
							else if (targetMode == this.cells[3])
							{
								showMenuPage(10, 14, 10);
							}
							else if (targetMode == this.cells[14])
							{
								showMenuPage(0, 8, 3);
							}
							else if (targetMode == this.cells[11])
							{
								// Sound mode cycles 0, 1, 2 and back to 0.
								switch (App.soundMode)
								{
									case 0:
										App.soundMode += 1;
										break;

									case 1:
										App.soundMode += 1;
										break;

									case 2:
										App.soundMode = 0;
										break;
								}

								if (App.soundMode != 0)
								{
									App.playMusic("/title.mid", -1);
								}
								else
								{
									App.stopSound();
								}

								App.save();
							}
							else if (targetMode == this.cells[12])
							{
								// Volume cycles 10, 50, 100 and back to 10.
								switch (App.volume)
								{
									case 10:
										App.volume = 50;
										break;

									case 50:
										App.volume = 100;
										break;

									case 100:
										App.volume = 10;
										break;
								}

								if (App.musicPlayer != null)
								{
									AudioHelper.setVolume(App.musicPlayer, App.volume);
								}

								App.save();
							}
							else if (targetMode == this.cells[13])
							{
								App.hintsEnabled = (!App.hintsEnabled);

								App.save();
							}
							else if (targetMode == this.cells[10])
							{
								App.counterEnabled = (!App.counterEnabled);

								App.save();
							}
							else if (targetMode == this.cells[8])
							{
								App.stopSound();
								AudioHelper.instance.exit(true);
							}
							else if (targetMode == this.cells[5])
							{
								System.gc();
								App.prepareText(App.smallFont, App.loadText("/help.txt", App.smallFont, App.width - 5), App.width, App.height - this.stage);
								AudioHelper.instance.keys = 0;

								this.animFrame = 0;
								this.cursorCol = 0;
								screenState = 7;
							}
							else if (targetMode == this.cells[6])
							{
								System.gc();
								App.prepareText(App.smallFont, App.loadText("/about.txt", App.smallFont, App.width - 5), App.width, App.height - this.stage);
								AudioHelper.instance.keys = 0;
								this.cursorCol = App.height;

								screenState = 6;
							}
							else if (targetMode == this.cells[4])
							{
								System.gc();
								App.prepareText(App.font, new String[] { App.texts[11], Integer.toString(App.highScore) }, App.width, App.height);
								AudioHelper.instance.keys = 0;
								this.cursorCol = App.height;
								screenState = 9;
							}

							// Only the select and soft key bits are dropped.
							AudioHelper.instance.keys &= ~0x3010;
						}
						else if ((this.pendingMusic != null) && ((keys & 0x4000) != 0))
						{
							if (this.boardMode == this.cells[10])
							{
								showMenuPage(0, 8, 3);
							}

							AudioHelper.instance.keys &= ~0x4000;
						}
					}

					break;

				case 6:
				case 7:
					if ((keys & 0x7010) != 0)
					{
						AudioHelper.instance.keys = 0;
						App.releaseText();

						screenState = 5;
					}

					if (screenState == 7)
					{
						// Help text scroll speed moves by 1 per frame up to ±5 and decays toward 0
						// without a key; the offset stays between 0 and minus the text height
						// beyond the page.
						if (((keys & 0x202) != 0) && (this.animFrame > -5))
						{
							this.animFrame -= 1;
						}
						else if (((keys & 0x101) != 0) && (this.animFrame < 5))
						{
							this.animFrame += 1;
						}
						else
						{
							this.animFrame -= App.sign(this.animFrame);
						}

						this.cursorCol += this.animFrame;

						int max = App.lineCount * App.smallFont.height;

						this.cursorCol = App.clamp(this.cursorCol, max <= App.pageHeight ? 0 : -(max - App.pageHeight), 0);
					}
					else if (screenState == 6)
					{
						// The about text rolls up 1 px per frame from the bottom and returns to
						// the menu once it has gone.
						if (this.cursorCol > -App.lineCount * App.smallFont.height)
						{
							this.cursorCol -= 1;
						}
						else
						{
							screenState = 5;
						}
					}

					break;

				case 8:
					switch (subScreen)
					{
						case 0:
							if ((keys & 0x3010) != 0)
							{
								AudioHelper.instance.keys = 0;

								subScreen += 1;
							}

							break;

						case 1:
							if ((keys & 0x3010) != 0)
							{
								this.titleImage = null;

								AudioHelper.instance.keys = 0;
								screenState = 5;

								break;
							}

							// The ending text stops with its last 4 lines showing, while the
							// picture slides toward a y of 92 px below the page height.
							if (this.cursorCol > -(App.lineCount - 4) * App.smallFont.height)
							{
								this.cursorCol -= 1;
							}

							this.hintAnimation = App.approach(this.hintAnimation, App.height - this.stage + 92, 2);

							break;
					}

					break;

				case 9:
					if ((keys & 0x7010) != 0)
					{
						AudioHelper.instance.keys = 0;
						screenState = 5;
					}

					break;

				case 10:
					if ((keys & 0x404) != 0)
					{
						if (this.activeCell > 0)
						{
							this.activeCell -= 1;

							this.leftLabel = null;
							this.titleImage = null;
						}
					}
					else if (((keys & 0x808) != 0) && (this.activeCell < 5))
					{
						this.activeCell += 1;

						this.leftLabel = null;
						this.titleImage = null;
					}

					if ((keys & 0x7010) != 0)
					{
						this.leftLabel = null;
						this.titleImage = null;
						screenState = 5;
					}

					// Keys are cleared every frame in the gallery, so holding one moves once.
					AudioHelper.instance.keys = 0;
			}

			App.frameCount += 1;
		}
	}

	public final void paint(Graphics g)
	{
		if (this.gameMode != -1)
		{
			if (!App.backgroundPainted)
			{
				App.paintBackground();

				App.setArea(g, 1, 1);
				g.setColor(0);
				g.fillRect(0, 0, App.canvasWidth, App.canvasHeight);

				this.redrawFlags = -1;
			}

			// Created here so phase 2 of update can draw into it.
			if (this.canvasBuffer == null)
			{
				this.canvasBuffer = Image.createImage(210, 210);
			}

			App.setArea(g, 3, 2);

			switch (phase)
			{
				case 1:
					return;

				case 0:
					phase = 1;
					return;

				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 100:
					if ((this.redrawFlags & 0x4) != 0)
					{
						this.background.drawFrame(g, 7, 0, 0, 0);
						this.background.drawFrame(g, 8, 0, 0, 0);
						this.background.drawFrame(g, 9, 0, 0, 0);
						this.background.drawFrame(g, 10, 0, 0, 0);

						this.redrawFlags &= ~0x4;
					}

					this.background.drawFrame(g, 10, 0, 0, 0);
					// The bar is clipped to the fill's share of 196 px, e.g. filledCount 90 gives
					// 78 px.
					g.setClip(8, 218, this.filledCount * 196 / 225, 7);
					this.background.drawFrame(g, 18, 8, 218, 0);

					App.setArea(g, 3, 2);
					// Marker for targetFill, e.g. 90 puts it at 8 + 78 = 86.
					this.background.drawFrame(g, 13, 8 + this.targetFill * 196 / 225, 218, 0);
					this.background.drawFrame(g, frames[14].frame, 8 + this.targetFill * 196 / 225, 218, 0);

					App.setArea(g, 3, 3);
					g.drawImage(this.canvasBuffer, 0, 0, 0);

					int offset = this.offsetX;

					// The wait before the fall counts paint calls, not updates.
					if (this.boardMode == 1)
					{
						this.maxEffect -= 1;

						if (this.maxEffect == 0)
						{
							this.boardMode = 2;
						}
					}

					switch (this.boardMode)
					{
						case 0:
						case 1:
						{
							int y = 0;
							int index = 0;

							for (int row = 0; row < 15; row++)
							{
								short flags = this.rowFlags[row];
								int cx = offset;

								for (int col = 0; col < 15; col++)
								{
									byte item;

									if ((item = this.cells[index]) != 0)
									{
										// Tiles of the measured group jitter 1 px on odd frames;
										// locked tiles show the lock frame.
										if ((flags & 1 << col) != 0)
										{
											this.tileSprites[((item & 0x7) - 1)].drawFrame(g, frames[(item >> 4 & 0xF)].frame, cx - (App.frameCount & 0x1), y, 0);
										}
										else if ((item & 0x8) == 0)
										{
											this.tileSprites[((item & 0x7) - 1)].drawFrame(g, frames[(item >> 4 & 0xF)].frame, cx, y, 0);
										}
										else
										{
											this.background.drawFrame(g, frames[11].frame, cx, y, 0);
										}
									}

									index++;
									cx += 14;
								}

								y += 14;
							}

							if (this.activeCell != -1)
							{
								int tx = this.activeCell % 15;
								int ty = this.activeCell / 15;

								if (!isFlagged(this.rowFlags, tx, ty))
								{
									// The idle overlay plays frame 39 on about one paint in 30.
									this.background.drawFrame(g, App.random(30) == 0 ? 39 : this.animFrame, this.offsetX + tx * 14, ty * 14, 0);
								}
								else
								{
									this.background.drawFrame(g, App.random(30) == 0 ? 39 : this.animFrame, this.offsetX + tx * 14 - (App.frameCount & 0x1), ty * 14, 0);
								}
							}

							break;
						}

						// Walks each column bottom-up; above the first gap every tile is drawn
						// lowered by slideOffset, and at 14 it is moved down one cell in cells.
						// slideOffset then alternates 7 and 14, so a tile falls one cell every two
						// frames until nothing moves.
						case 2:
						{
							// tiles fall down into the emptied cells
							int x = offset;
							boolean moved = false;
							int index = 210;

							for (int col = 0; col < 15; col++)
							{
								int sy = 196;
								byte shift = 0;

								for (int row = 14; row >= 0; row--)
								{
									byte item;

									if ((item = this.cells[index]) != 0)
									{
										if ((row < 14) && (this.cells[(index + 15)] == 0))
										{
											shift = this.slideOffset;
										}

										if ((item & 0x8) == 0)
										{
											this.tileSprites[((item & 0x7) - 1)].drawFrame(g, frames[(item >> 4 & 0xF)].frame, x, sy + shift, 0);
										}
										else
										{
											this.background.drawFrame(g, frames[11].frame, x, sy + shift, 0);
										}

										if (shift == 14)
										{
											this.cells[(index + 15)] = item;
											this.cells[index] = 0;
										}
									}

									sy -= 14;
									index -= 15;
								}

								if (shift != 0)
								{
									moved = true;
								}

								// Walking up 15 rows leaves index 225 below this column's bottom
								// cell, so +226 lands on the next column's bottom: 210 becomes
								// -15, then 211.
								index += 226;
								x += 14;
							}

							// While suspended the board is drawn but no state changes.
							if (App.suspended)
							{
								break;
							}

							if (moved)
							{
								if (this.slideOffset != 14)
								{
									this.slideOffset = ((byte)(this.slideOffset + 7));

									if (this.slideOffset >= 14)
									{
										this.slideOffset = 14;
									}
								}
								else
								{
									this.slideOffset = 7;
								}
							}
							else if (this.hasEmptyColumn())
							{
								this.boardMode = 3;
							}
							else
							{
								this.boardMode = 0;
							}

							break;
						}

						case 3:
						{
							// columns shift left into an emptied column
							int sx = offset + (this.slideOffset >> 1);
							int index = 210;
							int shift = 0;

							for (int row = 0; row < 15; row++)
							{
								// The outer loop walks columns bottom-up from index 210; an empty
								// column makes every column to its right slide left, and at 14 px
								// they move one cell left in cells.
								boolean filled = true;
								int cy = 196;

								for (int col = 14; col >= 0; col--)
								{
									byte item;

									if ((item = this.cells[index]) != 0)
									{
										if ((item & 0x8) == 0)
										{
											this.tileSprites[((item & 0x7) - 1)].drawFrame(g, frames[(item >> 4 & 0xF)].frame, sx + shift, cy, 0);
										}
										else
										{
											this.background.drawFrame(g, frames[11].frame, sx + shift, cy, 0);
										}

										if (shift == -14)
										{
											this.cells[(index - 1)] = item;
											this.cells[index] = 0;
										}

										filled = false;
									}

									cy -= 14;
									index -= 15;
								}

								index += 226;
								sx += 14;

								if (filled)
								{
									shift = -this.slideOffset;
								}
							}

							if (App.suspended)
							{
								break;
							}

							if (this.slideOffset != 14)
							{
								this.slideOffset = ((byte)(this.slideOffset + 7));

								if (this.slideOffset >= 14)
								{
									this.slideOffset = 14;
								}
							}
							else
							{
								// One empty column is removed per pass; another pass follows while
								// empty columns remain.
								this.columns = ((byte)(this.columns - 1));
								this.offsetX += 7;

								if (this.hasEmptyColumn())
								{
									this.slideOffset = 7;
								}
								else
								{
									this.boardMode = 0;
								}
							}

							break;
						}
					}

					// One plain tile at a time plays an idle animation for 80..128 frames; when
					// none does, a random cell is tried each frame.
					if (phase == 8)
					{
						if (this.boardMode != 0)
						{
							this.activeCell = -1;
						}
						else if (this.activeCell != -1)
						{
							if (this.scrollPos-- != 0)
							{
								if (this.walkerTimer == 0)
								{
									// With no overlay frame running, 1 in 10 frames starts frame
									// 35..38 for 16..32 frames before returning to 34.
									if (App.random(10) == 0)
									{
										this.animFrame = ((byte)App.randomRange(35, 38));
										this.walkerTimer = App.randomRange(16, 32);
									}
								}
								else if (--this.walkerTimer == 0)
								{
									this.animFrame = 34;
								}
							}
							else
							{
								this.activeCell = -1;
							}
						}
						else
						{
							int x = App.random(this.columns);
							int y = App.random(15);

							if ((this.cells[(y * 15 + x)] & ~0xF) == 16)
							{
								this.activeCell = (y * 15 + x);
								this.scrollPos = App.randomRange(80, 128);
								this.animFrame = 34;
								this.walkerTimer = 0;
							}
						}
					}

					if ((phase == 8) && (this.boardMode == 0))
					{
						this.background.drawFrame(g, frames[13].frame, this.offsetX + this.cursorCol * 14, this.cursorRow * 14, 0);
					}

					Sprite.drawAll(g, this.cellSprites, this.background);

					byte slot = 4; for (int offset2 = 16; slot >= 0; offset2 -= 4)
					{
						if (this.labels[slot] != null)
						{
							App.font.drawString(g, this.labels[slot], this.labelPos[offset2], this.labelPos[(offset2 + 1)], 0);
						}

						slot--;
					}

					if (this.hintSprite.sequence != null)
					{
						// The hint sprite's position is fixed point, drawn from the hint
						// character's sheet.
						this.santaSprite.drawFrame(g, this.hintSprite.frame, this.hintSprite.x >> 8, this.hintSprite.y >> 8, 0);
					}

					if (this.leftLabel != null)
					{
						App.font.drawString(g, this.leftLabel, this.labelPosX, 105, 0x1 | (this.rightLabel != null ? 32 : 16));

						if (this.rightLabel != null)
						{
							App.font.drawString(g, this.rightLabel, 210 - this.labelPosX, 105, 0x1);
						}
					}

					// Blinks, visible 8 frames of every 16.
					if ((phase == 10) && (subPhase == 2) && ((App.frameCount & 0xF) > 7))
					{
						App.font.drawString(g, App.texts[3], 105, 105, 0x11);
					}

					App.setArea(g, 3, 2);

					this.background.drawFrame(g, frames[12].frame, 0, 0, 0);

					// The stage mark shows only when the threshold is not 2: frame 3 for 1, frame
					// 4 for 3.
					if (this.stage != 2)
					{
						this.tileSprites[3].drawFrame(g, this.stage == 1 ? 3 : 4, 49, -61, 0);
					}

					App.drawNumber(g, score, 6, 67, -62, this.background.parts[6].image);
					Sprite.drawAll(g, this.effectSprites, this.background);

					App.drawOverlay(g);

					break;
			}

			App.setArea(g, 2, 2);

			if ((this.paused) || (App.suspended) || (App.interrupted))
			{
				g.setColor(0);
				g.fillRect(0, App.height - App.smallFont.height - 2, App.width, App.smallFont.height + 2);

				if (this.paused)
				{
					App.smallFont.drawString(g, App.texts[4], 1, App.height - 1, 32);
					App.smallFont.drawString(g, App.texts[6], App.centerX, App.height - 1, 33);
					App.smallFont.drawString(g, App.texts[5], App.width - 1, App.height - 1, 34);
					// The pause bar replaces the single text shown when suspended or interrupted.
					return;
				}

				App.smallFont.drawString(g, App.texts[3], App.centerX, App.height - 1, 33);
			}
		}
		else
		{
			if (!App.backgroundPainted)
			{
				App.paintBackground();

				App.setArea(g, 1, 1);
				g.setColor(0);
				g.fillRect(0, 0, App.canvasWidth, App.canvasHeight);
			}

			App.setArea(g, 2, 2);

			int leftText = -1;
			int rightText = -1;

			switch (screenState)
			{
				case 5:
					leftText = 12;

					if (this.boardMode != this.cells[0])
					{
						rightText = 13;
					}

					break;

				case 2:
					leftText = 4;
					rightText = 5;

					break;

				case 6:
				case 7:
				case 9:
				case 10:
					leftText = 12;
					rightText = 13;

					break;

				case 8:
					leftText = 12;
			}

			// In the menu instance rightLabel and pendingMusic hold the left and right soft key texts.
			this.rightLabel = (leftText != -1 ? App.texts[leftText] : null);
			this.pendingMusic = (rightText != -1 ? App.texts[rightText] : null);
			// Soft key bar height, or 0 without labels; update uses the value from the last paint
			// for text page sizes.
			this.stage = (leftText != -1) || (rightText != -1) ? App.smallFont.height + 3 : 0;

			switch (screenState)
			{
				case 2:
					g.setColor(0);
					App.smallFont.drawString(g, App.texts[15], App.centerX, App.centerY, 1 | 0x10);

					break;

				case 3:
				{
					int tx = App.width - this.tiles.getWidth() >> 1;
					int ty = App.height - this.tiles.getHeight() >> 1;

					g.setColor(16737792);
					g.fillRect(0, 0, App.width, App.height);
					g.drawImage(this.tiles, tx, ty, 0);

					g.drawImage(this.canvasBuffer, tx + 103, ty + this.idleTimer, 0);
					g.drawImage(this.canvasBuffer, tx + 137, ty + this.maxEffect, 0);

					break;
				}

				case 4:
				{
					if (this.titleImage == null)
					{
						try
						{
							this.titleImage = Image.createImage("/intro.png");
						}
						catch (IOException e)
						{
						}

					}

					drawBackground(g);

					App.setArea(g, 2, 2);

					this.santaSprite.drawFrame(g, 0, App.centerX, -26, 0);

					int y = this.santaSprite.parts[0].image.getHeight() - 26;
					// The intro image sits bottom-aligned above the soft key bar and moves down by
					// its overlap with the header, e.g. a 300 px image with 246 px free below the
					// header moves down 54.
					int yp = Math.max(0, this.titleImage.getHeight() - (App.height - y));

					g.drawImage(this.titleImage, App.centerX, App.height - this.stage + yp, Graphics.HCENTER | Graphics.BOTTOM);

					if ((App.frameCount & 0xF) > 7)
					{
						App.font.drawString(g, App.texts[3], App.centerX, App.height, 0x21);
					}

					break;
				}

				case 5:
				case 9:
				{
					drawBackground(g);

					App.setArea(g, 2, 2);

					this.santaSprite.drawFrame(g, 0, App.centerX, -26, 0);

					if ((screenState == 4) && ((App.frameCount & 0xF) > 7))
					{
						App.font.drawString(g, App.texts[3], App.centerX, App.centerY, 0x11);
					}

					int top = this.santaSprite.parts[0].image.getHeight() - 26 + 5;

					if (screenState == 9)
					{
						int mid = top + (App.height - top >> 1);
						g.setColor(403712);
						g.fillRect(0, 0, App.width, App.height);

						this.santaSprite.drawFrame(g, 0, App.centerX, 0, 0);
						App.font.drawString(g, App.texts[11], App.centerX, mid, 0x21);
						App.font.drawString(g, Integer.toString(App.highScore), App.centerX, mid, 0x1);
					}
					else
					{
						// List area below the header minus the soft key bar.
						int h = App.height - top - (App.smallFont.height + 5);

						// scroll limits of the menu list
						if (this.targetFill == Integer.MAX_VALUE)
						{
							int rem;

							// A list that fits is centred and cannot scroll; otherwise it scrolls
							// between showing its last row and a first-row y of 17. E.g. h 200 and
							// 8 rows (280 px): limits -63 and 17.
							if ((rem = this.rowSpan * 35) < h)
							{
								this.cursorGroup = (this.rowProgress = (h - rem >> 1) + 17);
							}
							else
							{
								this.cursorGroup = (h - rem + 17);
								this.rowProgress = 17;
							}
						}

						// Keeps the marked row near the middle, within the limits; e.g. h 200 and
						// scroll 35 give 65, clamped to 17.
						this.targetFill = (h >> 1) - this.scrollPos;
						this.targetFill = App.clamp(this.targetFill, this.cursorGroup, this.rowProgress);

						g.translate(0, top);
						g.setClip(0, 0, App.width, h);

						int y = this.targetFill;
						int maxw = 0;

						for (int i = 0; i < this.rowSpan; i++)
						{
							int idx = this.boardMode + i;
							String s = this.labels[idx];

							// Setting entries get the text row of their current value appended.
							if (idx == this.cells[11])
							{
								switch (App.soundMode)
								{
									case 0:
										s = new StringBuffer().append(s).append(this.labels[this.cells[17]]).toString();
										break;

									case 1:
										s = new StringBuffer().append(s).append(this.labels[this.cells[19]]).toString();
										break;

									case 2:
										s = new StringBuffer().append(s).append(this.labels[this.cells[18]]).toString();
										break;
								}
							}
							else if (idx == this.cells[12])
							{
								switch (App.volume)
								{
									case 10:
										s = new StringBuffer().append(s).append(this.labels[this.cells[20]]).toString();
										break;

									case 50:
										s = new StringBuffer().append(s).append(this.labels[this.cells[21]]).toString();
										break;

									case 100:
										s = new StringBuffer().append(s).append(this.labels[this.cells[22]]).toString();
								}
							}
							else if (idx == this.cells[13])
							{
								s = new StringBuffer().append(s).append(App.hintsEnabled ? this.labels[this.cells[16]] : this.labels[this.cells[17]]).toString();
							}
							else
							{
								if (idx == this.cells[10])
								{
									s = new StringBuffer().append(s).append(App.counterEnabled ? this.labels[this.cells[16]] : this.labels[this.cells[17]]).toString();
								}
							}

							if (i == this.selection)
							{
								maxw = App.font.stringWidth(s);
							}

							// The selected marker shows only once scrolling has stopped.
							this.santaSprite.drawFrame(g, (i == this.selection) && (this.offsetX == this.scrollPos) ? 2 : 1, App.centerX, y, 0);

							App.font.drawString(g, s, App.centerX, y, 1 | 0x10);

							y += 35;
						}

						// The pointer aims 5 px left of the selected text and slides there at 5 px
						// per frame, jittering up to 3 px once it arrives.
						this.groupSize = ((App.width - maxw >> 1) - 5);

						if (this.walkerTimer == Integer.MAX_VALUE)
						{
							this.walkerTimer = this.groupSize;
						}

						this.walkerTimer = App.approach(this.walkerTimer, this.groupSize, 5);

						int walkerScreenX = this.walkerTimer;

						if (this.walkerTimer == this.groupSize)
						{
							walkerScreenX -= (App.frameCount & 0x3);
						}

						// Row y of the marked entry: first row y plus scrollPos, which equals
						// selection * 35 once scrolling stops.
						this.santaSprite.drawFrame(g, 3, walkerScreenX, this.targetFill + this.scrollPos, 0);

						g.translate(0, -top);
					}

					break;
				}

				case 6:
				case 7:
					App.drawTextPage(g, 0, 0, this.cursorCol, 403712);

					break;

				case 8:
					if (this.titleImage == null)
					{
						try
						{
							System.gc();

							this.titleImage = Image.createImage("/end.png");
							App.prepareText(App.smallFont, App.loadText("/end.txt", App.smallFont, App.width - 5), App.width, App.height - this.stage);
							AudioHelper.instance.keys = 0;

							this.cursorCol = App.height - this.stage;
							// In the menu instance hintAnimation is the y of the ending's picture.
							this.hintAnimation = App.height - this.stage;
						}
						catch (IOException e)
						{
						}

					}

					switch (subScreen)
					{
						case 0:
							g.setColor(403712);
							g.fillRect(0, 0, App.width, App.height - this.stage);

							if ((App.frameCount & 0xF) > 7)
							{
								App.font.drawString(g, App.texts[14], App.centerX, App.height - this.stage - this.titleImage.getHeight() >> 1, 0x11);
							}

							break;

						case 1:
							App.drawTextPage(g, 0, 0, this.cursorCol, 403712);
					}

					g.drawImage(this.titleImage, App.centerX, this.hintAnimation, Graphics.HCENTER | Graphics.BOTTOM);

					break;

				case 10:
				{
					int y = App.height - this.stage >> 1;

					if (this.leftLabel == null)
					{
						// Built once per world shown; left and right keys clear it so it is
						// rebuilt.
						this.leftLabel = new StringBuffer().append(App.texts[0]).append(" ").append(this.activeCell + 1).toString();
					}

					// Only unlocked worlds have a picture; locked ones alternate between their
					// name and a text row.
					if ((this.titleImage == null) && (this.activeCell < App.unlockedWorlds))
					{
						System.gc();
						this.titleImage = AudioHelper.loadImage(new StringBuffer().append("/t").append(this.activeCell + 1).toString());
					}

					g.setColor(0);
					g.fillRect(0, 0, App.width, App.height);

					if (this.titleImage != null)
					{
						g.drawImage(this.titleImage, App.centerX, y, Graphics.HCENTER | Graphics.VCENTER);
					}

					String s = null;
					if ((App.frameCount & 0xF) > 7)
					{
						s = this.leftLabel;
					}
					else if (this.titleImage == null)
					{
						s = App.texts[16];
					}

					if (s != null)
					{
						App.font.drawString(g, s, App.centerX, y, 0x11);
					}

					int mark = App.frameCount & 0x3;

					if (this.activeCell > 0)
					{
						App.smallFont.drawChar(g, '<', mark, y, 16);
					}

					if (this.activeCell < 5)
					{
						App.smallFont.drawChar(g, '>', App.width - mark - 1, y, 18);
					}

					break;
				}
			}

			if (App.interrupted)
			{
				App.setArea(g, 2, 2);
				g.setColor(0);
				g.fillRect(0, App.height - App.smallFont.height - 2, App.width, App.smallFont.height + 2);
				App.smallFont.drawString(g, App.texts[3], App.centerX, App.height - 1, 33);
			}
			else if ((this.rightLabel != null) || (this.pendingMusic != null))
			{
				App.setArea(g, 2, 2);
				g.setColor(15849473);
				g.fillRect(0, App.height - App.smallFont.height - 3, App.width, 1);
				g.setColor(7022080);
				g.fillRect(0, App.height - App.smallFont.height - 2, App.width, 1);
				g.setColor(403712);
				g.fillRect(0, App.height - App.smallFont.height - 1, App.width, App.smallFont.height + 1);

				if (this.rightLabel != null)
				{
					App.smallFont.drawString(g, this.rightLabel, 0, App.height - 1, 32);
				}

				if (this.pendingMusic != null)
				{
					App.smallFont.drawString(g, this.pendingMusic, App.width, App.height - 1, 34);
				}
			}
		}
	}

	private void drawBackground(Graphics gfx) {
		// Rounds the scroll down to the 64 px tile grid so the first tile starts at or left of 0;
		// e.g. scrollX -70: -70 / 64 = -1, lowered to -2, start x 70 - 128 = -58.
		int startX = scrollX / 64;

		if (scrollX < 0)
		{
			startX--;
		}

		int startY = scrollY / 64;

		if (scrollY < 0)
		{
			startY--;
		}

		int offsetX = -scrollX + (startX << 6);

		for (int y = -scrollY + (startY << 6); y < App.canvasHeight; y += 64)
		{
			for (int x = offsetX; x < App.canvasWidth; x += 64)
			{
				this.santaSprite.drawFrame(gfx, 4, x, y, 0);
			}
		}

		// Each call moves the pattern one pixel right and down.
		scrollX -= 1;
		scrollY -= 1;
	}

	public final void onPause()
	{
		// The game instance only stops its sound; the menu instance uses the base class handling.
		if (this.gameMode != -1)
		{
			App.stopSound();
		}
		else
		{
			super.onPause();
		}
	}
}
