package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's DirectGraphics: only drawImage with a manipulation,
 * where FLIP_HORIZONTAL (8192) mirrors left-right, done with MIDP 2.0 drawRegion.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = Sprite.TRANS_MIRROR;
        }
        this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
