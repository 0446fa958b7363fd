/*
 * Holds one sprite frame of clipped parts cut from shared role images, plus two four-int
 * rectangles, and draws it plain, mirrored about x, or both. load or copyFrom must fill the
 * per-part arrays before drawing. drawAnimated wraps drawSprite with a timer that starts on the
 * first call, reports true once more than 6 ms have passed, then resets. getBounds and getHitBox
 * return the internal arrays, so a caller's changes alter this frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame
{


	private byte partCount;

	private byte[] imageIndices;

	

	private int[] offsetX;

	private int[] offsetY;

	private int[] anchorX;

	private int[] anchorY;

	private int[] frameWidth;

	private int[] frameHeight;

	

	private int[] bounds = new int[4];

	private int[] hitBox = new int[4];

	

	private DirectGraphics directGraphics;

	

	private long startTime;

	
	private boolean timing;

	// flipMode 0 draws normally, 1 mirrored, 2 both
	public final void drawSprite(Graphics graphics,
			int x,
			int y,
			int flipMode)
	{
		// Fetched from the Graphics on each call because the mirrored path needs the Nokia flip
		// support.
		this.directGraphics =
		DirectUtils.getDirectGraphics(graphics);

		for (byte part = 0; part - this.partCount < 0; part++)
		{
			if (flipMode == 0 || flipMode - 2 == 0)
			{
				graphics.setClip(x + this.offsetX[part],
						y + this.offsetY[part],
						this.frameWidth[part],
						this.frameHeight[part]);

				graphics.drawImage(Assets.roleImages[this.imageIndices[part]],
						x + this.offsetX[part] - this.anchorX[part],
						y + this.offsetY[part] - this.anchorY[part],
						0);
			}

			if (flipMode - 1 == 0 || flipMode - 2 == 0)
			{
				// The mirrored part occupies the span reflected about x: with x 200, offsetX 5 and
				// width 30, the clip runs from 165 to 195.
				graphics.setClip(x - (this.offsetX[part] +
						this.frameWidth[part]),
						y + this.offsetY[part],
						this.frameWidth[part],
						this.frameHeight[part]);

				// 8192 is DirectGraphics.FLIP_HORIZONTAL. Flipping moves the part's sheet column
				// from anchorX to imageWidth-anchorX-width. With an image 100 wide, anchorX 20 and
				// part width 30, the part starts at 50, so the image is drawn at 165-50=115.
				this.directGraphics.
				drawImage(Assets.roleImages[this.imageIndices[part]],
						x - (this.offsetX[part] + this.frameWidth[part]) - (Assets.roleImages[this.imageIndices[part]].
						getWidth() - this.anchorX[part] - this.frameWidth[part]),
						y + this.offsetY[part] - this.anchorY[part],
						0, 8192);
			}
		}
	}

	public final boolean drawAnimated(Graphics graphics, int x, int y, int flipMode)
	{
		if (!this.timing)
		{

			this.timing =
			true;

			this.startTime =
			System.currentTimeMillis();
		}

		this.drawSprite(graphics, x, y, flipMode);

		if (System.currentTimeMillis() - this.startTime - 6 > 0)
		{

			this.timing =
			false;

			return true;
		}

		return false;
	}

	public final void copyFrom(SpriteFrame other)
	{
		this.partCount =
		other.partCount;

		// Fresh arrays keep the copy from sharing per-part data with other, and bounds and hitBox
		// are copied into this frame's own arrays.
		this.imageIndices =
		new byte[this.partCount];

		this.offsetX =
		new int[this.partCount];

		this.offsetY =
		new int[this.partCount];

		this.anchorX =
		new int[this.partCount];

		this.anchorY =
		new int[this.partCount];

		this.frameWidth =
		new int[this.partCount];

		this.frameHeight =
		new int[this.partCount];

		for (byte index = 0; index - this.partCount < 0; index++)
		{
			this.imageIndices[index] = other.imageIndices[index];

			this.offsetX[index] = other.offsetX[index];

			this.offsetY[index] = other.offsetY[index];

			this.anchorX[index] = other.anchorX[index];

			this.anchorY[index] = other.anchorY[index];

			this.frameWidth[index] = other.frameWidth[index];

			this.frameHeight[index] = other.frameHeight[index];
		}

		for (byte index = 0; index - 4 < 0; index++)
		{
			this.bounds[index] = other.bounds[index];

			this.hitBox[index] = other.hitBox[index];
		}
	}

	/**
	 * Layout: a part-count byte and two skipped ints, then an image-index byte and six ints per
	 * part. Next comes a flag byte for bounds and another for hitBox, each followed by four ints
	 * when positive, and finally an ignored byte.
	 */
	public final void load(DataInputStream stream)
	{
		try
		{

			this.partCount =
			stream.readByte();

			stream.readInt();
			stream.readInt();

			this.imageIndices =
			new byte[this.partCount];

			this.offsetX =
			new int[this.partCount];

			this.offsetY =
			new int[this.partCount];

			this.anchorX =
			new int[this.partCount];

			this.anchorY =
			new int[this.partCount];

			this.frameWidth =
			new int[this.partCount];

			this.frameHeight =
			new int[this.partCount];

			int index =
			0;

			while (index - this.partCount < 0)
			{

				this.imageIndices[index] =
				stream.readByte();

				this.offsetX[index] =
				stream.readInt();

				this.offsetY[index] =
				stream.readInt();

				this.anchorX[index] =
				stream.readInt();

				this.anchorY[index] =
				stream.readInt();

				this.frameWidth[index] =
				stream.readInt();

				this.frameHeight[index] =
				stream.readInt();

				index++;
			}

			// A flag of zero or below skips the rectangle, so it keeps its earlier values, which
			// are zeros on a new frame.
			if (stream.readByte() > 0)
			{

				int boundsIndex =
				0;

				while (boundsIndex - 4 < 0)
				{

					this.bounds[boundsIndex] =
					stream.readInt();

					boundsIndex++;
				}
			}

			if (stream.readByte() > 0)
			{

				int hitBoxIndex =
				0;

				while (hitBoxIndex - 4 < 0)
				{

					this.hitBox[hitBoxIndex] =
					stream.readInt();

					hitBoxIndex++;
				}
			}

			stream.readByte();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final int[] getBounds()
	{
		return this.bounds;
	}

	public final int[] getHitBox()
	{
		return this.hitBox;
	}
}
