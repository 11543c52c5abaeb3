/*
 * Checks the engine's key bits and how long they last, Sprite animation, gliding, pooling and
 * sheet loading, and the round trip of App's settings through the record store. One engine,
 * started by Phone before any test, serves them all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest
{
	private static AudioHelper engine;

	@BeforeClass
	public static void start() throws Exception
	{
		engine = Phone.start();
	}

	@Test
	public void keyCodesGiveTheirBitsAndAShortPressLastsOneFrame()
	{
		int[] codes = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, AudioHelper.KEY_NUM2, AudioHelper.KEY_NUM8, AudioHelper.KEY_NUM4, AudioHelper.KEY_NUM6, AudioHelper.KEY_NUM5, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, AudioHelper.KEY_NUM1 };
		// Key 1 has no case in keyBit's first switch, and the test expects it to give no bit.
		int[] bits = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0 };

		for (int i = 0; i < codes.length; i++)
		{
			assertEquals(bits[i], engine.keyBit(codes[i]));
		}

		engine.keyPressed(Phone.FIRE);
		engine.keyReleased(Phone.FIRE);
		assertEquals(0x10, engine.keys);
		// frame() keeps only the bits still held, so the fire key that was pressed and released is
		// gone after one frame.
		Phone.frames(1);
		assertEquals(0, engine.keys);

		// A held key stays set; one the screen has eaten stays clear until pressed again.
		engine.keyPressed(Phone.UP);
		Phone.frames(2);
		assertEquals(0x1, engine.keys);
		// Only keyPressed sets bits in keys, so frame() does not bring back a held bit once it has
		// been cleared.
		engine.keys = 0;
		Phone.frames(1);
		assertEquals(0, engine.keys);
		engine.keyReleased(Phone.UP);
	}

	@Test
	public void spritesPlayTheirSequencesAndGlideToTheirTarget() throws Exception
	{
		Sprite once = new Sprite(0, 0, new byte[] { 3, 4 }, 2, -1);
		// With delay 2, each entry shows for two updates. The fourth update passes the end, and
		// with loop -1 that clears sequence.
		int[] seen = new int[4];

		for (int i = 0; i < 4; i++)
		{
			seen[i] = once.frame;
			once.update();
		}

		assertEquals("[3, 3, 4, 4]", java.util.Arrays.toString(seen));
		assertNull(once.sequence);

		Sprite looping = new Sprite(0, 0, new byte[] { 3, 4 }, 1, 0);
		looping.update();
		looping.update();
		assertEquals(3, looping.frame);

		// Trace, in 1/256 pixels: dx 25600, dy 9472, steps (25600 + 2559) / 2560 = 10, stepX 2560,
		// stepY 948. After ten updates y would reach 9480, but approach stops it at 9472 as x
		// lands.
		looping.moveTo(100, 37, 10);

		for (int i = 0; (i < 10) && (looping.x != looping.targetX); i++)
		{
			looping.update();
		}

		assertEquals(100 << 8, looping.x);
		assertEquals(37 << 8, looping.y);

		Sprite[] pool = Sprite.createPool(2);
		assertEquals(0, Sprite.spawn(pool, -1, 0, 0, new byte[] { 1 }, 1, -1));
		assertEquals(1, Sprite.spawn(pool, -1, 0, 0, new byte[] { 1 }, 1, -1));
		// Spawned sequences stay set until they have played out, and none is updated here, so both
		// slots are still busy.
		assertEquals(-1, Sprite.spawn(pool, -1, 0, 0, new byte[] { 1 }, 1, -1));

		Sprite sheet = new Sprite((byte) 0).load("/menu.s");
		assertEquals(5, sheet.parts.length);
		assertEquals(76, sheet.parts[0].image.getHeight());
	}

	@Test
	public void saveIsReadBackAtStart()
	{
		App.soundMode = 2;
		App.volume = 50;
		App.hintsEnabled = false;
		App.counterEnabled = true;
		App.highScore = 1234;
		App.savedWorld = 3;
		App.savedLevel = 4;
		App.savedScore = 560;
		App.savedCounter = 78;
		App.unlockedWorlds = 2;
		App.save();

		// Each field is set away from its saved value, so the asserts can pass only if load reads
		// it back.
		App.soundMode = App.volume = App.highScore = App.savedWorld = App.savedLevel = App.savedScore = App.savedCounter = App.unlockedWorlds = 0;
		App.hintsEnabled = true;
		App.counterEnabled = false;
		App.load();

		assertEquals("2 50 1234 3 4 560 78 2", App.soundMode + " " + App.volume + " " + App.highScore + " " + App.savedWorld + " " + App.savedLevel + " " + App.savedScore + " " + App.savedCounter + " " + App.unlockedWorlds);
		assertFalse(App.hintsEnabled);
		assertTrue(App.counterEnabled);
	}
}
