package unnamed;

import app.App;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a display, then lets a test run its frames and press
 * its keys.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static AudioHelper start() throws InterruptedException
	{
		AudioHelper.instance = null;
		Headless.main(new String[] { "--appclassloader", "system", "app.App" });

		while ((AudioHelper.instance == null) || (AudioHelper.instance.screen == null))
		{
			Thread.sleep(10);
		}

		// The test's thread runs the frames from here on; the engine's loop ends.
		AudioHelper.instance.thread = Thread.currentThread();
		Thread.sleep(200);

		return AudioHelper.instance;
	}

	/**
	 * Starts and walks as a user would: yes to sound, the logo, the title, the main menu.
	 */
	public static AudioHelper toMenu() throws Exception
	{
		AudioHelper engine = start();
		frames(2);
		press(LEFT_SOFT, 200);
		press(FIRE, 10);

		return engine;
	}

	public static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			AudioHelper.instance.frame();
		}
	}

	/**
	 * A short press, down and up before the next frame, then that many frames.
	 */
	public static void press(int keyCode, int framesAfter)
	{
		AudioHelper.instance.keyPressed(keyCode);
		AudioHelper.instance.keyReleased(keyCode);
		frames(framesAfter);
	}

	/**
	 * Runs frames until the game reaches phase, at most max of them.
	 */
	public static void untilPhase(int phase, int max) throws Exception
	{
		for (int i = 0; (i < max) && (((Byte) get(null, "phase")).intValue() != phase); i++)
		{
			frames(1);
		}
	}

	/**
	 * Picks entry i of the main menu page.
	 */
	public static void menu(int entry)
	{
		for (int i = 0; i < 8; i++)
		{
			press(UP, 8);
		}

		for (int i = 0; i < entry; i++)
		{
			press(DOWN, 8);
		}

		press(FIRE, 3);
	}

	/**
	 * From the main menu or the game, plays a level: without hints, a new game when in the menu,
	 * past the banner.
	 */
	public static GameScreen play() throws Exception
	{
		App.hintsEnabled = false;

		if (AudioHelper.instance.screen != App.gameScreen)
		{
			menu(0);
		}

		if (phase() != 8)
		{
			untilPhase(6, 10);
			frames(15);
			press(FIRE, 1);
			untilPhase(8, 40);
		}

		for (int i = 0; (i < 100) && (number(App.gameScreen, "boardMode") != 0); i++)
		{
			frames(1);
		}

		return App.gameScreen;
	}

	public static int phase() throws Exception
	{
		return ((Byte) get(null, "phase")).intValue();
	}

	public static int number(Object owner, String name) throws Exception
	{
		return ((Number) get(owner, name)).intValue();
	}

	/**
	 * Removes the pair at (7, 7) and (8, 7) of colour 5 from a plain board, with the fill one
	 * short of the target, so the level is done.
	 */
	public static void finishLevel(GameScreen game) throws Exception
	{
		byte[] cells = plainBoard(game);
		cells[7 * 15 + 7] = cells[7 * 15 + 8] = 0x15;
		set(game, "filledCount", Integer.valueOf(number(game, "targetFill") - 1));
		fireAt(game, 7, 7, 1);
		untilPhase(9, 60);
	}

	/**
	 * Puts the cursor on (x, y) and presses fire.
	 */
	public static void fireAt(GameScreen game, int x, int y, int framesAfter) throws Exception
	{
		set(game, "cursorCol", Integer.valueOf(x));
		set(game, "cursorRow", Integer.valueOf(y));
		set(game, "cursorGroup", Integer.valueOf(-1));
		frames(1);
		press(FIRE, framesAfter);
	}

	/**
	 * A board without groups, colour 1 + (x + 2y) % 4 in plain tiles, but for a spare pair of
	 * colour 6 at the bottom right, so play goes on.
	 */
	public static byte[] plainBoard(GameScreen game) throws Exception
	{
		byte[] cells = (byte[]) get(game, "cells");

		for (int i = 0; i < 225; i++)
		{
			cells[i] = (byte) (0x10 | (1 + (i % 15 + 2 * (i / 15)) % 4));
		}

		cells[223] = cells[224] = 0x16;

		set(game, "columns", Byte.valueOf((byte) 15));
		set(game, "offsetX", Integer.valueOf(0));
		set(game, "cursorGroup", Integer.valueOf(-1));

		return cells;
	}

	public static Object call(Object owner, String name, Object... args) throws Exception
	{
		for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);

				return m.invoke(owner, args);
			}
		}

		throw new NoSuchMethodException(name);
	}

	/**
	 * A field of GameScreen; owner null for a static one.
	 */
	public static Object get(Object owner, String name) throws Exception
	{
		return field(name).get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception
	{
		field(name).set(owner, value);
	}

	private static Field field(String name) throws Exception
	{
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);

		return f;
	}
}
