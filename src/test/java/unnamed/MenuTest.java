/*
 * Checks the main menu list: moving the marker with the arrows and the 2 and 8 keys, opening the
 * options page with 5, and leaving it back to the main list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class MenuTest
{
	private static String[] page() throws Exception
	{
		// The current page is rowSpan labels of the shared labels array, starting at the index
		// held in boardMode.
		String[] labels = (String[]) Phone.get(App.menuScreen, "labels");
		int first = ((Byte) Phone.get(App.menuScreen, "boardMode")).intValue();
		String[] page = new String[((Byte) Phone.get(App.menuScreen, "rowSpan")).intValue()];
		System.arraycopy(labels, first, page, 0, page.length);

		return page;
	}

	private static int selection() throws Exception
	{
		return ((Byte) Phone.get(App.menuScreen, "selection")).intValue();
	}

	@Test
	public void mainMenuScrollsAndOpensTheOptionsPage() throws Exception
	{
		Phone.toMenu();
		assertEquals("New game,Continue,Pictures,Options,High score,Help,About,Exit", String.join(",", page()));
		int top = ((Integer) Phone.get(App.menuScreen, "targetFill")).intValue();

		// Eight presses in all, one more than needed to reach index 7.
		for (int i = 0; i < 4; i++)
		{
			Phone.press(Phone.DOWN, 8);
			Phone.press(AudioHelper.KEY_NUM8, 8);
		}

		// The marker stops at the last entry, and the list has scrolled up to show it.
		assertEquals(7, selection());
		assertTrue(((Integer) Phone.get(App.menuScreen, "targetFill")).intValue() < top);

		for (int i = 0; i < 2; i++)
		{
			Phone.press(Phone.UP, 8);
			Phone.press(AudioHelper.KEY_NUM2, 8);
		}

		// Four steps up from 7.
		assertEquals(3, selection());
		Phone.press(AudioHelper.KEY_NUM5, 2);
		assertEquals("Counter: ,Sound: ,Volume: ,Hints: ,Back", String.join(",", page()));

		Phone.press(Phone.RIGHT_SOFT, 2);
		assertEquals(8, page().length);
		// Back on the main list, the marker is still on Options.
		assertEquals(3, selection());
	}
}
