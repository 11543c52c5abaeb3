/*
 * Moves the menu selection down seven times and selects that entry. It then polls every 20 ms, up
 * to 100 times, until the emulator's current MIDlet is no longer App.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import app.App;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEntryEndsTheMidlet() throws Exception
	{
		Phone.toMenu();

		for (int i = 0; i < 7; i++)
		{
			Phone.press(Phone.DOWN, 8);
		}

		Phone.press(Phone.FIRE, 1);

		for (int i = 0; (i < 100) && (MIDletBridge.getCurrentMIDlet() instanceof App); i++)
		{
			Thread.sleep(20);
		}

		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof App);
	}
}
