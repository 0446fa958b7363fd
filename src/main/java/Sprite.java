/*
 * Holds a sprite's pixel position, movement speeds and other per-sprite values, plus an array of
 * Animation2 objects that load reads from a stream or copyFrom copies from another sprite. onKey
 * moves the position by a speed chosen by the code and keeps it strictly inside the map, whose
 * size is counted in 16-pixel tiles. setState picks the animation index, mode and animation state,
 * or freezes the sprite when the requested index is out of range. draw paints the active animation
 * at a position relative to an offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

    /**
     * Set by setState when it is given an animation index at or beyond the loaded count; while it
     * is set, onKey ignores every code.
     */
    private boolean frozen;
    protected byte state;

    protected byte walkSpeed;
    protected byte crawlSpeed;
    protected byte riseSpeed;
    protected byte fallSpeed;

    protected byte strikeEffectFrame;
    protected byte strikeEffectTick;
    protected byte damageStep;

    protected  byte strikeEffectLength;

    protected byte hitEffectTick;
    protected byte hitEffectFrame;

    protected byte floatFrame;

    protected int posX;
    protected int posY;
    private byte animIndex;
    protected int mode;
    private int animState;

    protected int hp;
    protected long hitEffectTime;
    protected int maxHp;

    protected int attack;
    protected int defense;
    protected int damage;

    protected long strikeEffectTime;
    protected boolean critical;
    protected boolean removed;

    protected Animation2[] animations;
    protected long animTime;
    protected long damageTime;
    protected int startX;
    protected int startY;
    protected byte animCount;

    /**
     * Default step sizes per onKey call: walk 5 px, crawl 3, rise 5 and fall 8.
     */
    public Sprite() {
        walkSpeed = 5;
        crawlSpeed = 3;
        riseSpeed = 5;
        fallSpeed = 8;
        floatFrame = 32;
        state = 0;
    }

    protected final void onKey(int keyCode) {
        if (frozen) {
            return;
        }
        switch (keyCode) {
            case -4:
            case 54:
            case 107:
                // Each bound check is strict: with mapWidth 10 (160 px), posX 155 and walkSpeed 5,
                // the test gives 155 - 160 + 5 = 0, so the sprite does not move.
                if ((posX - (StageScene.mapWidth << 4)) + walkSpeed < 0) {
                    posX += walkSpeed;
                    return;
                }
                break;
            case -3:
            case 52:
            case 106:
                if (posX - walkSpeed > 0) {
                    posX -= walkSpeed;
                    return;
                }
                break;
            // These combined codes move horizontally first (left in mode 0, otherwise right) and
            // then vertically. The vertical step is still tried when the horizontal one is
            // blocked; 104 moves down, while 100 and 105 move up.
            case 100:
            case 104:
            case 105:
                if (mode == 0 && posX - walkSpeed > 0) {
                    posX -= walkSpeed;
                } else if ((posX - (StageScene.mapWidth << 4)) + walkSpeed < 0) {
                    posX += walkSpeed;
                }
                if (keyCode - 104 == 0 && (posY - (StageScene.mapHeight << 4)) + fallSpeed < 0) {
                    posY += fallSpeed;
                    return;
                }
                if (keyCode - 104 != 0 && posY - riseSpeed > 0) {
                    posY -= riseSpeed;
                    return;
                }
                break;
            case 101:
            case 109:
                if ((posY - (StageScene.mapHeight << 4)) + fallSpeed < 0) {
                    posY += fallSpeed;
                    return;
                }
                break;
            case 102:
            case 112:
                if (posX - crawlSpeed > 0) {
                    posX -= crawlSpeed;
                    return;
                }
                break;
            case 103:
            case 113:
                if ((posX - (StageScene.mapWidth << 4)) + crawlSpeed < 0) {
                    posX += crawlSpeed;
                    return;
                }
                break;
            case 108:
                if (posY - riseSpeed > 0) {
                    posY -= riseSpeed;
                    return;
                }
                break;
            // Works like the combined codes above, but at crawl speed and with mode 1 choosing
            // left; 110 rises and 111 falls.
            case 110:
            case 111:
                if (mode - 1 == 0 && posX - crawlSpeed > 0) {
                    posX -= crawlSpeed;
                } else if ((posX - (StageScene.mapWidth << 4)) + crawlSpeed < 0) {
                    posX += crawlSpeed;
                }
                if (keyCode - 110 == 0 && posY - riseSpeed > 0) {
                    posY -= riseSpeed;
                    return;
                }
                if (keyCode - 110 != 0 && (posY - (StageScene.mapHeight << 4)) + fallSpeed < 0) {
                    posY += fallSpeed;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An argument of -1 leaves the matching value unchanged, and -1 passes the index check. The
     * state argument sets animIndex, not the state field.
     */
    protected final void setState(byte state, int mode, int animState) {
        if (state - animCount >= 0) {
            frozen = true;
            return;
        }
        frozen = false;
        if (state + 1 != 0)
            animIndex = state;
        if (mode + 1 != 0)
            this.mode = mode;
        if (animState + 1 != 0)
            this.animState = animState;
    }

    protected final void draw(Graphics g, int offX, int offY) {
        // The offset is subtracted to get screen coordinates. When drawFrame returns true,
        // animState becomes 1 and a state of 2 falls back to 0.
        if (animations[animIndex].drawFrame(g, posX - offX, posY - offY, mode, animState)) {
            animState = 1;
            if (state - 2 == 0)
                state = 0;
        }
    }

    /**
     * Both lookups read the frame selected by the active animation's frameIndex, so their results
     * change as that index changes.
     */
    protected final int[] getBounds() {
        Animation2 a = animations[animIndex];
        return a.frames[a.frameIndex].getBounds();
    }

    protected final int[] getHitBox() {
        Animation2 a = animations[animIndex];
        return a.frames[a.frameIndex].getHitBox();
    }

    protected final void load(DataInputStream dis) {
        try {
            // The stream is laid out as an int that is read and discarded, then a byte count, then
            // that many animations, each reading its own data in order.
            dis.readInt();
            animCount = dis.readByte();
            animations = new Animation2[animCount];
            for (byte i = 0; i - animCount < 0; i++) {
                animations[i] = new Animation2();
                animations[i].load(dis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each slot gets a new Animation2 filled by copyFrom, and the position comes from a tile cell:
     * row 2, column 3 gives posX 48 and posY 48, one tile below the row's top. animIndex, mode and
     * the speeds are not copied.
     */
    protected final void copyFrom(Sprite spr, byte row, byte column) {
        animCount = spr.animCount;
        animations = new Animation2[spr.animCount];
        for (byte t = 0; t - animCount < 0; t++) {
            animations[t] = new Animation2();
            animations[t].copyFrom(spr.animations[t]);
        }
        posX = column << 4;
        posY = (row << 4) + 16;
        // The start coordinates keep the spawn point apart from posX and posY, which onKey
        // changes.
        startX = posX;
        startY = posY;
    }
}
