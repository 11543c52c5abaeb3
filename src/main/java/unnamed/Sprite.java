package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation moving in 1/256 pixels, or a sheet of frames cut from part images. A sheet
 * file has one line a part ("/name.png") and one line a frame, "part x y w h dx dy": the
 * rectangle of the part drawn with its top-left corner at (dx, dy) from the point given. Lines
 * starting with # are comments.
 */
public final class Sprite
{
	public byte[] sequence;
	public int frame;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public byte value;
	public Sprite[] parts;
	public Image image;
	private short[] frames;
	private int index;
	private int delay;
	private int tick;
	private int loop;
	private int stepX;
	private int stepY;

	/**
	 * An idle sprite.
	 */
	public Sprite(char idle)
	{
	}

	/**
	 * A sheet, filled by load.
	 */
	public Sprite(byte sheet)
	{
	}

	public Sprite(int x, int y, byte[] sequence, int delay, int loop)
	{
		set(x, y, sequence, delay, loop);
	}

	public Sprite load(String name) throws IOException
	{
		String[] lines = App.loadText(name, null, 0);
		Sprite[] found = new Sprite[lines.length];
		int partCount = 0;
		this.frames = new short[lines.length * 7];
		int n = 0;

		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();

			if ((line.length() == 0) || (line.charAt(0) == '#'))
			{
				continue;
			}

			if (line.charAt(0) == '/')
			{
				found[partCount] = new Sprite('\0');
				found[partCount++].image = Image.createImage(line);
				continue;
			}

			for (int start = 0, k = 0; k < 7; k++)
			{
				int end = line.indexOf(' ', start);

				if (end < 0)
				{
					end = line.length();
				}

				this.frames[n++] = (short) Integer.parseInt(line.substring(start, end));
				start = end + 1;
			}
		}

		this.parts = new Sprite[partCount];
		System.arraycopy(found, 0, this.parts, 0, partCount);

		return this;
	}

	/**
	 * Shows each entry of sequence for delay frames. loop 0 repeats it; -1 plays it once and then
	 * sets sequence to null.
	 */
	public void set(int x, int y, byte[] sequence, int delay, int loop)
	{
		this.x = (this.targetX = x << 8);
		this.y = (this.targetY = y << 8);
		this.sequence = sequence;
		this.delay = delay;
		this.loop = loop;
		this.index = 0;
		this.tick = 0;
		this.frame = sequence[0];
	}

	public void update()
	{
		if (++this.tick >= this.delay)
		{
			this.tick = 0;

			if (++this.index == this.sequence.length)
			{
				if (this.loop == -1)
				{
					this.sequence = null;
					return;
				}

				this.index = 0;
			}

			this.frame = this.sequence[this.index];
		}

		this.x = App.approach(this.x, this.targetX, this.stepX);
		this.y = App.approach(this.y, this.targetY, this.stepY);
	}

	/**
	 * Glides in a straight line to (x, y) in pixels, at most speed pixels a frame on the longer
	 * axis, and arrives exactly.
	 */
	public void moveTo(int x, int y, int speed)
	{
		this.targetX = x << 8;
		this.targetY = y << 8;

		int dx = Math.abs(this.targetX - this.x);
		int dy = Math.abs(this.targetY - this.y);
		int steps = Math.max(1, (Math.max(dx, dy) + (speed << 8) - 1) / (speed << 8));

		this.stepX = (dx + steps - 1) / steps;
		this.stepY = (dy + steps - 1) / steps;
	}

	/**
	 * Draws frame number frame of this sheet at (x, y); flags is a Sprite transform of MIDP, 0 for
	 * none.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		int i = frame * 7;

		g.drawRegion(this.parts[this.frames[i]].image, this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], this.frames[i + 4], flags, x + this.frames[i + 5], y + this.frames[i + 6], Graphics.TOP | Graphics.LEFT);
	}

	public void release()
	{
		this.sequence = null;
		this.parts = null;
		this.frames = null;
		this.image = null;
	}

	public static Sprite[] createPool(int size)
	{
		Sprite[] pool = new Sprite[size];

		for (int i = 0; i < size; i++)
		{
			pool[i] = new Sprite('\0');
		}

		return pool;
	}

	/**
	 * Starts an animation in the given slot, or with slot -1 in the first idle one. Returns the
	 * slot, or -1 when none is idle.
	 */
	public static int spawn(Sprite[] pool, int slot, int x, int y, byte[] sequence, int delay, int loop)
	{
		for (int i = 0; (slot == -1) && (i < pool.length); i++)
		{
			if (pool[i].sequence == null)
			{
				slot = i;
			}
		}

		if (slot != -1)
		{
			pool[slot].set(x, y, sequence, delay, loop);
		}

		return slot;
	}

	public static void updateAll(Sprite[] pool)
	{
		for (int i = 0; i < pool.length; i++)
		{
			if (pool[i].sequence != null)
			{
				pool[i].update();
			}
		}
	}

	/**
	 * Draws each running sprite's frame from sheet at its pixel position.
	 */
	public static void drawAll(Graphics g, Sprite[] pool, Sprite sheet)
	{
		for (int i = 0; i < pool.length; i++)
		{
			if (pool[i].sequence != null)
			{
				sheet.drawFrame(g, pool[i].frame, pool[i].x >> 8, pool[i].y >> 8, 0);
			}
		}
	}

	public static void releaseAll(Sprite[] pool)
	{
		for (int i = 0; i < pool.length; i++)
		{
			pool[i].release();
		}
	}
}
