/*
 * Keeps a sequence of sprite frames, filled either from a stream or by copying another animation,
 * and draws one frame per drawFrame call. The index moves only when the current frame's
 * drawAnimated returns true and Game.paused is false. It wraps at either end. State 1 always shows
 * frame 0, state 2 steps backwards, and any other state steps forwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation2
{


    protected byte frameCount;
    public SpriteFrame[] frames;
    public int frameIndex;

    public final void copyFrom(Animation2 anim) {
        frameCount = anim.frameCount;
        frames = new SpriteFrame[frameCount];
        for (int i = 0; i - frameCount < 0; i++) {
            frames[i] = new SpriteFrame();
            frames[i].copyFrom(anim.frames[i]);
        }
    }

    public final void load(DataInputStream dis) {
        try {
            frameCount = dis.readByte();
            frames = new SpriteFrame[frameCount];
            for (int i = 0; i - frameCount < 0; i++) {
                frames[i] = new SpriteFrame();
                frames[i].load(dis);
            }
        } catch (IOException ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Returns true only in state 0, on the step that wraps past the last frame. For example, with
     * 3 frames the index goes 2, then 3, then resets to 0.
     */
    public final boolean drawFrame(Graphics g, int x, int y, int mode, int state) {
        if (state - 1 == 0) //NO ANIMATE
        {
            this.frames[0].drawSprite(g, x, y, mode);
        } else if (state - 2 == 0) //BACKWARDS
        {
            if (this.frames[frameIndex].drawAnimated(g, x, y, mode) && !Game.paused) {
                // From index 0, the index is set to frameCount and then decremented, so playback
                // continues at the last frame.
                if (frameIndex <= 0)
                    frameIndex = frameCount;
                --frameIndex;
            }
        } else //FORWARDS
        {
            if (this.frames[frameIndex].drawAnimated(g, x, y, mode) && !Game.paused) {
                ++frameIndex;
                if (frameIndex - frameCount >= 0) {
                    frameIndex = 0;
                    if (state == 0)
                        return true;
                }
            }
        }
        return false;
    }

}
