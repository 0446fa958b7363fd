/*
 * Draws a short looping sequence from a frame counter that advances at most once per 50 ms while
 * the game is not paused. Frames 2 to 7 move a pointer between the origin point (shifted by the
 * camera and 16 pixels up) and the fixed screen point (26, 65), joining them with green lines.
 * Frames 8 to 13 show the score panel with the gold value.
 */
import javax.microedition.lcdui.Graphics;

public final class Indicator {

    protected int frame = 0;
    protected int originX;
    protected int originY;
    protected long lastFrameTime;

    protected final void draw(Graphics g, int gold, int cameraX, int cameraY) {
        // The counter runs from 0 to 13 and wraps to 0 after 13, so frames 0 and 1 draw nothing.
        if (System.currentTimeMillis() - lastFrameTime - 50L > 0L && !Game.paused) {
            frame += 1;
            if (frame - 13 > 0)
                frame = 0;
            lastFrameTime = System.currentTimeMillis();
        }
        g.setColor(0xff00);
        switch (frame) {
            default:
                if (frame - 8 >= 0 && frame - 13 <= 0) {

                    // The panel rises one pixel per frame: frame 8 gives y 64, and frame 13 gives
                    // y 59.
                    g.drawImage(Game.scoreBackground, 1, 65 - (frame - 7), 0);
                    StageScene.drawScore(g, Game.scoreDigits, gold, 14, 12, 65 - (frame - 7), 0);
                }
                break;
            case 2:
                g.drawImage(Game.pointerImages[0], originX - cameraX, originY - cameraY - 16, 3);
                break;
            case 3:
                g.drawImage(Game.pointerImages[1], originX - cameraX, originY - cameraY - 16, 3);
                break;
            case 4:
                // The points 1/6 and 1/3 of the way from (26, 65) toward the origin point are the
                // pointer's in-between positions.
                g.drawLine((26 + (originX - cameraX - 26) / 6), (65 + (originY - cameraY - 16 - 65) / 6), originX - cameraX, originY - cameraY - 16);
                g.drawImage(Game.pointerImages[0], (26 + (originX - cameraX - 26) / 6), (65 + (originY - cameraY - 16 - 65) / 6), 3);
                break;
            case 5:
                g.drawLine(26 + (originX - cameraX - 26) / 3, 65 + (originY - cameraY - 16 - 65) / 3, 26 + (originX - cameraX - 26) / 6, 65 + (originY - cameraY - 16 - 65) / 6);
                g.drawImage(Game.pointerImages[1], (26 + (originX - cameraX - 26) / 3), (65 + (originY - cameraY - 16 - 65) / 3), 3);
                break;
            case 6:
                g.drawLine(26, 65, 26 + (originX - cameraX - 26) / 3, 65 + (originY - cameraY - 16 - 65) / 3);
                g.drawImage(Game.pointerImages[0], 26, 65, 3);
                break;
            case 7:
                g.drawImage(Game.pointerImages[1], 26, 65, 3);
                break;
        }
    }

}
