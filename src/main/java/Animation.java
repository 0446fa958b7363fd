/*
 * Plays a sequence of AnimLayer frames read from one stream, moving to the next frame whenever the
 * current one reports its time is up, and looping back to the first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation
{

	private byte frameCount;

	

	private AnimLayer[] frames;

	

	private int frameIndex = 0;

	public final void load(DataInputStream stream)
	{
		try
		{
			stream.readInt();
			stream.readInt();
			stream.readByte();

			this.frameCount =
			stream.readByte();

			byte extraCount =
			stream.readByte();

			this.frames =
			new AnimLayer[this.frameCount];

			// Each layer reads its records straight after the previous one, so this order must
			// match the stream.
			for (int index = 0; index - this.frames.length < 0; index++)
			{
				this.frames[index] = new AnimLayer();

				this.frames[index].load(stream);
			}

			// Trailing records are skipped
			for (int index = 0; index - extraCount < 0; index++)
			{
				stream.readInt();
				stream.readInt();
				stream.readInt();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final void draw(Graphics graphics, int x, int y)
	{
		if (this.frames[this.frameIndex].draw(graphics, x, y))
		{

			this.frameIndex++;

			// Wraps once frameIndex reaches frameCount: with 3 frames, index 2 becomes 3, 3-3+1 is
			// 1, so it resets to 0.
			if (this.frameIndex - this.frameCount + 1 > 0)
			{
				this.frameIndex = 0;
			}
		}
	}

	public final byte getCurrentType()
	{
		return this.frames[this.frameIndex].getType();
	}
}
