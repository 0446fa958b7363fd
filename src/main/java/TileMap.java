/*
 * Draws the part of a 16-pixel tile grid that falls inside a 240x320 screen, shifted by a camera
 * offset in pixels. Tile value n draws Assets.tileImages[n-1]; values of 0 or below, and missing
 * images, are skipped.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {

    private int width;
    private int height;
    private byte[][] tiles;

    public TileMap(int width, int height, byte[][] tiles) {
        this.width = width;
        this.height = height;
        this.tiles = tiles;
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        g.setClip(0, 0, 240, 320);
        // Adding 15 before the shift keeps a partly visible last row. For example, cameraY 100
        // gives min(height, 435) >> 4 = 27, so rows 6 to 26 are drawn when height is at least 435.
        int rowEnd = Math.min(this.height, cameraY + 320 + 15) >> 4;
        int colEnd = Math.min(this.width, cameraX + 240 + 15) >> 4;
        for (int row = Math.max(0, cameraY >> 4); row - rowEnd < 0; row++) {
            for (int col = Math.max(0, cameraX >> 4); col - colEnd < 0; col++) {
                byte tile = this.tiles[row][col];
                if (tile > 0 && Assets.tileImages[tile - 1] != null) {
                    g.drawImage(Assets.tileImages[tile - 1], (col << 4) - cameraX, (row << 4) - cameraY, 0);
                }
            }
        }
    }
}
