package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that AudioHelper runs: it loads the screen, calls entered() once it is entered, then
 * processInput(), update() and paint() each frame, and hands interruptions on as
 * visibilityChanged().
 */
public abstract class GameCanvasBase
{
	public void load()
	{
		// A key held on the screen before does not act on this one.
		AudioHelper.instance.keys = 0;
	}

	public void unload()
	{
		// The next screen paints its background anew.
		App.backgroundPainted = false;
	}

	public abstract void processInput();

	public abstract void update();

	public abstract void paint(Graphics g);

	/**
	 * false when the screen is hidden, true when it is shown again.
	 */
	public abstract void visibilityChanged(boolean shown);

	/**
	 * Called once the screen has been entered.
	 */
	public abstract boolean entered();

	/**
	 * The MIDlet was paused. A screen without a pause of its own takes it as an interruption and
	 * waits for select.
	 */
	public void onPause()
	{
		App.suspended = false;
		visibilityChanged(false);
	}
}
