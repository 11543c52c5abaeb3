package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AudioHelper;
import unnamed.GameScreen;

/**
 * The MIDlet, and the state, layout, texts, sound and hints its screens share.
 */
public final class App extends MIDlet
{
	public static GameScreen menuScreen;
	public static GameScreen gameScreen;

	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	public static int canvasWidth;
	public static int canvasHeight;
	private static int boardX;
	private static int boardY;
	public static boolean backgroundPainted;

	public static TextFont font;
	public static TextFont smallFont;
	public static String[] texts;

	private static TextFont textFont;
	private static String[] textLines;
	private static int textWidth;
	public static int lineCount;
	public static int pageHeight;

	public static int frameCount;
	public static boolean interrupted;
	public static boolean suspended;
	private static String resumeMusic;

	// Settings and progress, kept by save().
	public static int soundMode = 1;
	public static int volume = 100;
	public static boolean hintsEnabled = true;
	public static boolean counterEnabled;
	public static int highScore;
	public static int savedWorld = 1;
	public static int savedLevel = 1;
	public static int savedScore;
	public static int savedCounter;
	public static int unlockedWorlds;
	/**
	 * Frames played in this game, or -1 when the counter is off.
	 */
	public static int counter = -1;

	public static String currentMusic;
	public static Object musicPlayer;

	/**
	 * The hint on screen, 0 for none; a key press closes it.
	 */
	public static int hint;
	private static int hintsShown;
	private static String[] hintLines;

	private static final Random generator = new Random();
	private static final String STORE = "settings";
	private boolean started;

	protected void startApp()
	{
		if (!this.started)
		{
			this.started = true;
			load();

			font = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			smallFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			texts = loadText("/texts.txt", null, 0);

			new AudioHelper(this);
			menuScreen = new GameScreen((byte) 0);
			gameScreen = new GameScreen();
			AudioHelper.instance.setScreen(menuScreen);
		}

		// Shown again only where it isn't: setting it anew would hide and show it, an interruption.
		Display display = Display.getDisplay(this);

		if (display.getCurrent() != AudioHelper.instance)
		{
			display.setCurrent(AudioHelper.instance);
		}
	}

	/**
	 * Stops the sound; the screen waits for select, and resume() brings the music back.
	 */
	protected void pauseApp()
	{
		resumeMusic = currentMusic;
		suspended = true;
		AudioHelper.instance.screen.onPause();
	}

	public static void resume()
	{
		suspended = false;

		if (resumeMusic != null)
		{
			playMusic(resumeMusic, -1);
		}

		resumeMusic = null;
	}

	public void destroyApp(boolean unconditional)
	{
		stopSound();
		AudioHelper.instance.stop();
	}

	/**
	 * Reads the settings and progress that save() kept; without a record the defaults stay.
	 */
	public static void load()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();

			soundMode = in.readInt();
			volume = in.readInt();
			hintsEnabled = in.readBoolean();
			counterEnabled = in.readBoolean();
			highScore = in.readInt();
			savedWorld = in.readInt();
			savedLevel = in.readInt();
			savedScore = in.readInt();
			savedCounter = in.readInt();
			unlockedWorlds = in.readInt();
		}
		catch (Exception e)
		{
		}
	}

	public static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(soundMode);
			out.writeInt(volume);
			out.writeBoolean(hintsEnabled);
			out.writeBoolean(counterEnabled);
			out.writeInt(highScore);
			out.writeInt(savedWorld);
			out.writeInt(savedLevel);
			out.writeInt(savedScore);
			out.writeInt(savedCounter);
			out.writeInt(unlockedWorlds);

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);

			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The screen is the whole canvas. The 210x210 board, with its HUD from y -62 to y 226, is
	 * centred on it above the soft-key bar.
	 */
	public static void layout(int canvasWidth, int canvasHeight)
	{
		App.canvasWidth = (width = canvasWidth);
		App.canvasHeight = (height = canvasHeight);
		centerX = width >> 1;
		centerY = height >> 1;
		boardX = (width - 210) >> 1;
		boardY = 62 + ((height - smallFont.height - 2 - 288) >> 1);
	}

	/**
	 * Origin and clip: 1 the whole canvas, 2 the screen, 3 the board.
	 */
	public static void setArea(Graphics g, int origin, int clip)
	{
		int x = origin == 3 ? boardX : 0;
		int y = origin == 3 ? boardY : 0;
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());

		if (clip == 3)
		{
			g.setClip(boardX - x, boardY - y, 210, 210);
		}
		else
		{
			g.setClip(-x, -y, canvasWidth, canvasHeight);
		}
	}

	/**
	 * The screen clears the canvas now; until backgroundPainted is cleared again it paints over
	 * what the last frame left.
	 */
	public static void paintBackground()
	{
		backgroundPainted = true;
	}

	/**
	 * The lines of a UTF-8 text resource, none where it can't be read; with a font, each is
	 * wrapped to width.
	 */
	public static String[] loadText(String path, TextFont font, int width)
	{
		String text = "";

		try
		{
			InputStream in = App.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			for (int c; (c = in.read()) != -1;)
			{
				bytes.write(c);
			}

			in.close();
			text = new String(bytes.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			// A resource that is missing or can't be read has no lines.
		}

		Vector lines = new Vector();

		for (int start = 0; start < text.length();)
		{
			int end = text.indexOf('\n', start);

			if (end < 0)
			{
				end = text.length();
			}

			String line = text.substring(start, (end > start) && (text.charAt(end - 1) == '\r') ? end - 1 : end);

			if (font == null)
			{
				lines.addElement(line);
			}
			else
			{
				wrap(font, line, width, lines);
			}

			start = end + 1;
		}

		return toArray(lines);
	}

	private static void wrap(TextFont font, String line, int width, Vector lines)
	{
		while (font.stringWidth(line) > width)
		{
			int cut = line.length();

			// At the last space that fits, or inside a word too wide for a line of its own.
			while ((cut > 1) && (font.stringWidth(line.substring(0, cut)) > width))
			{
				int space = line.lastIndexOf(' ', cut - 1);
				cut = space > 0 ? space : cut - 1;
			}

			lines.addElement(line.substring(0, cut));
			line = line.substring(cut).trim();
		}

		lines.addElement(line);
	}

	private static String[] toArray(Vector lines)
	{
		String[] array = new String[lines.size()];
		lines.copyInto(array);

		return array;
	}

	/**
	 * Sets the lines that drawTextPage shows, centred in width, on pages pageHeight high.
	 */
	public static void prepareText(TextFont font, String[] lines, int width, int pageHeight)
	{
		textFont = font;
		textLines = lines;
		textWidth = width;
		lineCount = lines.length;
		App.pageHeight = pageHeight;
	}

	/**
	 * Fills the page with background and draws the lines, the first offset pixels below y.
	 */
	public static void drawTextPage(Graphics g, int x, int y, int offset, int background)
	{
		g.setColor(background);
		g.fillRect(x, y, textWidth, pageHeight);
		g.setClip(x, y, textWidth, pageHeight);

		for (int i = 0; i < lineCount; i++)
		{
			textFont.drawString(g, textLines[i], x + (textWidth >> 1), y + offset + i * textFont.height, 1);
		}
	}

	public static void releaseText()
	{
		textLines = null;
		lineCount = 0;
	}

	/**
	 * 0..n-1.
	 */
	public static int random(int n)
	{
		return generator.nextInt(n);
	}

	/**
	 * a..b.
	 */
	public static int randomRange(int a, int b)
	{
		return a + random(b - a + 1);
	}

	public static int clamp(int value, int low, int high)
	{
		return Math.max(low, Math.min(value, high));
	}

	/**
	 * Moves value toward target by at most step.
	 */
	public static int approach(int value, int target, int step)
	{
		return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
	}

	public static int sign(int value)
	{
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	/**
	 * Plays music in sound mode 1 only, and stops it in the others. A track already playing is
	 * left alone.
	 */
	public static void playMusic(String resource, int loopCount)
	{
		if (soundMode != 1)
		{
			stopSound();
			return;
		}

		if (resource.equals(currentMusic))
		{
			return;
		}

		stopSound();
		musicPlayer = AudioHelper.instance.createPlayer(resource, "audio/midi");
		AudioHelper.startPlayer(musicPlayer, loopCount);
		AudioHelper.setVolume(musicPlayer, volume);
		currentMusic = resource;
	}

	public static void stopSound()
	{
		try
		{
			((Player) musicPlayer).close();
		}
		catch (Exception e)
		{
		}

		musicPlayer = null;
		currentMusic = null;
	}

	/**
	 * Shows hint id (its text is texts[15 + id]) once, while hints are on and no other is shown.
	 * True while it is on screen.
	 */
	public static boolean showHint(int id)
	{
		if ((hint == 0) && (hintsEnabled) && ((hintsShown & (1 << id)) == 0))
		{
			hintsShown |= 1 << id;
			hint = id;

			Vector lines = new Vector();
			wrap(smallFont, texts[15 + id], 196, lines);
			hintLines = toArray(lines);
		}

		return hint == id;
	}

	/**
	 * Draws the play counter in the HUD and the hint on the board; area 3 is set.
	 */
	public static void drawOverlay(Graphics g)
	{
		if (counter != -1)
		{
			if ((!interrupted) && (!suspended))
			{
				counter += 1;
			}

			smallFont.drawString(g, Integer.toString(counter * AudioHelper.instance.frameDelay / 1000), 206, -60, 2);
		}

		if (hint != 0)
		{
			g.setColor(0x202060);
			g.fillRect(4, 4, 202, hintLines.length * smallFont.height + 4);

			for (int i = 0; i < hintLines.length; i++)
			{
				smallFont.drawString(g, hintLines[i], 105, 6 + i * smallFont.height, 1);
			}
		}
	}

	/**
	 * Draws value in digits places, zero-padded, from a strip of the ten digits side by side.
	 */
	public static void drawNumber(Graphics g, int value, int digits, int x, int y, Image digitStrip)
	{
		int w = digitStrip.getWidth() / 10;

		for (int i = digits - 1; i >= 0; i--)
		{
			g.drawRegion(digitStrip, value % 10 * w, 0, w, digitStrip.getHeight(), 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
			value /= 10;
		}
	}

	/**
	 * A font in a colour of its own; height is the line height. Anchors: horizontal 0 left,
	 * 1 centre, 2 right; vertical 0 top, 0x10 middle, 0x20 bottom.
	 */
	public static final class TextFont
	{
		public final int height;
		private final Font font;

		TextFont(Font font)
		{
			this.font = font;
			this.height = font.getHeight();
		}

		public int stringWidth(String s)
		{
			return this.font.stringWidth(s);
		}

		public void drawString(Graphics g, String s, int x, int y, int anchor)
		{
			g.setFont(this.font);
			g.setColor(0xFFFFFF);
			g.drawString(s, x - ((anchor & 3) * stringWidth(s) >> 1), y - ((anchor >> 4 & 3) * this.height >> 1), Graphics.TOP | Graphics.LEFT);
		}

		public void drawChar(Graphics g, char c, int x, int y, int anchor)
		{
			drawString(g, String.valueOf(c), x, y, anchor);
		}
	}
}
