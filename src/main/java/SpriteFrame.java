import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame
{


	private byte pointCount;

	private byte[] imageIndices;

	

	private int[] offsetX;

	private int[] offsetY;

	private int[] anchorX;

	private int[] anchorY;

	private int[] frameWidth;

	private int[] frameHeight;

	

	private int[] extraXs = new int[4];

	private int[] extraYs = new int[4];

	

	private DirectGraphics directGraphics;

	

	private long startTime;

	
	private boolean timing;

	// flipMode 0 draws normally, 1 mirrored, 2 both
	public final void drawSprite(Graphics graphics,
			int x,
			int y,
			int flipMode)
	{
		this.directGraphics =
		DirectUtils.getDirectGraphics(graphics);

		for (byte part = 0; part - this.pointCount < 0; part++)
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
				graphics.setClip(x - (this.offsetX[part] +
						this.frameWidth[part]),
						y + this.offsetY[part],
						this.frameWidth[part],
						this.frameHeight[part]);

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
		this.pointCount =
		other.pointCount;

		this.imageIndices =
		new byte[this.pointCount];

		this.offsetX =
		new int[this.pointCount];

		this.offsetY =
		new int[this.pointCount];

		this.anchorX =
		new int[this.pointCount];

		this.anchorY =
		new int[this.pointCount];

		this.frameWidth =
		new int[this.pointCount];

		this.frameHeight =
		new int[this.pointCount];

		for (byte index = 0; index - this.pointCount < 0; index++)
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
			this.extraXs[index] = other.extraXs[index];

			this.extraYs[index] = other.extraYs[index];
		}
	}

	public final void load(DataInputStream stream)
	{
		try
		{

			this.pointCount =
			stream.readByte();

			stream.readInt();
			stream.readInt();

			this.imageIndices =
			new byte[this.pointCount];

			this.offsetX =
			new int[this.pointCount];

			this.offsetY =
			new int[this.pointCount];

			this.anchorX =
			new int[this.pointCount];

			this.anchorY =
			new int[this.pointCount];

			this.frameWidth =
			new int[this.pointCount];

			this.frameHeight =
			new int[this.pointCount];

			int index =
			0;

			while (index - this.pointCount < 0)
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

			if (stream.readByte() > 0)
			{

				int xIndex =
				0;

				while (xIndex - 4 < 0)
				{

					this.extraXs[xIndex] =
					stream.readInt();

					xIndex++;
				}
			}

			if (stream.readByte() > 0)
			{

				int yIndex =
				0;

				while (yIndex - 4 < 0)
				{

					this.extraYs[yIndex] =
					stream.readInt();

					yIndex++;
				}
			}

			stream.readByte();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final int[] getExtraXs()
	{
		return this.extraXs;
	}

	public final int[] getExtraYs()
	{
		return this.extraYs;
	}
}
