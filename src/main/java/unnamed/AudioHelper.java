package unnamed;

import app.App;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The engine: the full-screen Canvas, the frame loop that runs the current screen, the keys and
 * the media players.
 */
public final class AudioHelper extends Canvas implements Runnable
{
	public static AudioHelper instance;

	/**
	 * Bits of the keys held now: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x100 key 2,
	 * 0x200 key 8, 0x400 key 4, 0x800 key 6, 0x1000 key 5, 0x2000 left soft key, 0x4000 right
	 * soft key. A press stays set for at least one frame; a bit cleared by the screen stays clear
	 * until the key is pressed again.
	 */
	public short keys;
	private short held;
	/**
	 * Milliseconds a frame: 50 gives 20 frames a second.
	 */
	public int frameDelay = 50;
	/**
	 * While set, the loop skips the screen's update.
	 */
	public boolean paused;
	public GameCanvasBase screen;
	private final App midlet;
	/**
	 * The thread that runs the frames; null once stopped.
	 */
	Thread thread;
	private Image buffer;

	public AudioHelper(App midlet)
	{
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		sizeChanged(getWidth(), getHeight());
	}

	protected void sizeChanged(int width, int height)
	{
		// Screens draw over what the last frame left, so frames are kept in a buffer of our own.
		this.buffer = Image.createImage(width, height);
		App.layout(width, height);
		App.backgroundPainted = false;
	}

	/**
	 * Unloads the current screen, loads the new one, tells it that it is entered and makes it
	 * current. The first call starts the frame loop.
	 */
	public void setScreen(GameCanvasBase screen)
	{
		if (this.screen != null)
		{
			this.screen.unload();
		}

		screen.load();
		screen.entered();
		this.screen = screen;

		if (this.thread == null)
		{
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public void stop()
	{
		this.thread = null;
	}

	public void run()
	{
		while (this.thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			frame();

			try
			{
				Thread.sleep(Math.max(1, this.frameDelay - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	void frame()
	{
		this.screen.processInput();

		if (!this.paused)
		{
			this.screen.update();
		}

		// After an exit in update there is no display left to paint to.
		if (this.thread == null)
		{
			return;
		}

		this.keys &= this.held;
		this.screen.paint(this.buffer.getGraphics());
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g)
	{
		g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify()
	{
		if (this.screen != null)
		{
			this.screen.visibilityChanged(false);
		}
	}

	protected void showNotify()
	{
		if (this.screen != null)
		{
			this.screen.visibilityChanged(true);
		}
	}

	protected void keyPressed(int keyCode)
	{
		// A key first closes a hint on screen, and does nothing else.
		if (App.hint != 0)
		{
			App.hint = 0;
			return;
		}

		short bit = keyBit(keyCode);
		this.keys |= bit;
		this.held |= bit;
	}

	protected void keyReleased(int keyCode)
	{
		this.held &= ~keyBit(keyCode);
	}

	short keyBit(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM2:
				return 0x100;
			case KEY_NUM8:
				return 0x200;
			case KEY_NUM4:
				return 0x400;
			case KEY_NUM6:
				return 0x800;
			case KEY_NUM5:
				return 0x1000;
			case -6:
				return 0x2000;
			case -7:
				return 0x4000;
		}

		switch (getGameAction(keyCode))
		{
			case UP:
				return 0x1;
			case DOWN:
				return 0x2;
			case LEFT:
				return 0x4;
			case RIGHT:
				return 0x8;
			case FIRE:
				return 0x10;
		}

		return 0;
	}

	public void exit(boolean unconditional)
	{
		this.midlet.destroyApp(unconditional);
		this.midlet.notifyDestroyed();
	}

	public void vibrate(int millis)
	{
		Display.getDisplay(this.midlet).vibrate(millis);
	}

	/**
	 * A realized player of the resource, or null where the platform can't make one.
	 */
	public Object createPlayer(String resource, String mimeType)
	{
		try
		{
			Player player = Manager.createPlayer(getClass().getResourceAsStream(resource), mimeType);
			player.realize();

			return player;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// The players below may be null, where none could be made, or may fail: both are ignored.

	public static void startPlayer(Object player, int loopCount)
	{
		try
		{
			Player p = (Player) player;
			p.stop();
			p.setLoopCount(loopCount);
			p.setMediaTime(0);
			p.start();
		}
		catch (Exception e)
		{
		}
	}

	public static void stopPlayer(Object player)
	{
		try
		{
			((Player) player).stop();
		}
		catch (Exception e)
		{
		}
	}

	public static void setVolume(Object player, int level)
	{
		try
		{
			((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(level);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The picture name + ".png", or null when it can't be loaded.
	 */
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
