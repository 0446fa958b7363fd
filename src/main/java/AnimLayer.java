/*
 * Loads one frame of clipped image parts from a binary stream and draws it, timing how long it has
 * been shown. load must run before draw, and both walk seven parallel per-part arrays. draw's
 * timer starts on its first call and resets once it fires.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimLayer
{

	private int[] xs;

	private int[] ys;

	private int[] imageIndices;

	

	private int[] anchorX;

	

	private int[] anchorY;

	

	private int[] widths;

	

	private int[] heights;

	

	private long startTime;

	

	private boolean timing;

	

	private byte count;

	

	private byte type;

	/**
	 * Layout: a part-count byte, three skipped ints and a byte, the type byte, four skipped ints,
	 * then seven ints per part. An IOException is printed and swallowed, which can leave later
	 * arrays partly filled.
	 */
	protected final void load(DataInputStream stream)
	{
		try
		{

			this.count =
			stream.readByte();

			stream.readInt();
			stream.readInt();
			stream.readInt();
			stream.readByte();

			this.type =
			stream.readByte();

			int skipped =
			0;

			while (skipped - 4 < 0)
			{
				stream.readInt();

				skipped++;
			}

			this.imageIndices =
			new int[this.count];

			this.xs =
			new int[this.count];

			this.ys =
			new int[this.count];

			this.anchorX =
			new int[this.count];

			this.anchorY =
			new int[this.count];

			this.widths =
			new int[this.count];

			this.heights =
			new int[this.count];

			int index =
			0;

			while (index - this.count < 0)
			{

				this.imageIndices[index] =
				stream.readInt();

				this.xs[index] =
				stream.readInt();

				this.ys[index] =
				stream.readInt();

				this.anchorX[index] =
				stream.readInt();

				this.anchorY[index] =
				stream.readInt();

				this.widths[index] =
				stream.readInt();

				this.heights[index] =
				stream.readInt();

				index++;
			}
		} catch (IOException e)
		{
			e.printStackTrace();

		}
	}

	protected final boolean draw(Graphics graphics, int x, int y)
	{
		if (!this.timing)
		{
			this.timing =
			true;

			this.startTime =
			System.currentTimeMillis();
		}

		int index =
		0;

		while (index - this.count < 0)
		{
			// Clip to the part's screen rectangle, then shift the sheet left by the anchor: with
			// xs 10 and anchorX 40, sheet column 40 lands at x+10. The last part's clip is still
			// set after the loop.
			graphics.setClip(x + this.xs[index],
					y + this.ys[index],
					this.widths[index],
					this.heights[index]);

			graphics.drawImage(Assets.titleImages[this.imageIndices[index]],
					x + this.xs[index] - this.anchorX[index],
					y + this.ys[index] - this.anchorY[index],
					0);

			index++;
		}

		if (System.currentTimeMillis() - this.startTime - 150 > 0)
		{

			this.timing =
			false;

			return true;
		}

		return false;
	}

	protected final byte getType()
	{
		return this.type;
	}
}
