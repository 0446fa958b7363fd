package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * only the call SpriteFrame makes, handing out a DirectGraphics over MIDP 2.0 Graphics.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
