package unnamed;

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
