/*
 * A loading canvas whose run method switches screens by mode. It either returns to a fresh title
 * canvas, or sets the chapter and step, cuts the UI images and loads the first stage before play
 * begins. A new game resets stats and starts at chapter 1, step 1; continue starts in the town
 * (step 0) of Game.stageNumber.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene extends Canvas implements Runnable {

    // 0 continue, 1 new game, 2 back to the title
    private int mode;

    public Scene(int mode) {
        this.setFullScreenMode(true);
        this.mode = mode;
    }

    public final void run() {
        if (this.mode - 2 == 0) {
            MainCanvas.game = null;
            MainCanvas title = new MainCanvas();
            DragonCraft.display.setCurrent(title);
            title.start();
            return;
        }
        if (this.mode - 1 == 0) {
            StageScene.resetStats();
            StageScene.pendingStage = 0;
            MainCanvas.currentPage = 1;
            Game.chapter = 1;
            Game.step = 1;
        } else {
            // Continue enters the town of the saved chapter, not the step where play stopped.
            Game.chapter = Game.stageNumber;
            Game.step = 0;
        }
        this.loadImages();
        Game game = new Game();
        // changeStage(true) loads the stage before the canvas is shown, so the Game thread starts
        // with stageLoaded already true.
        game.changeStage(true);
        if (this.mode - 1 == 0) {
            // A new game starts at full life, which is whatever Assets.bases[0] holds at this
            // point.
            StageScene.life = Assets.bases[0];
        }
        DragonCraft.display.setCurrent(game);
        game.start();
    }

    private void loadImages() {
        Image sheet = MainCanvas.instance.loadImageAt("ui.bin", Assets.imageOffsets[3]);
        for (byte i = 0; i - MainCanvas.menuImages.length < 0; i++) {
            // Only empty slots are cut, so images left from an earlier session are reused; slot i
            // takes rectangle i of Assets.sliceIndices.
            if (MainCanvas.menuImages[i] == null) {
                MainCanvas.menuImages[i] = Game.sliceImage(Assets.sliceIndices[i], sheet);
            }
        }
        Game.pointerImages = cutStrip(5, 2);
        Game.scoreDigits = cutStrip(6, 10);
        Game.scoreBackground = cutStrip(7, 1)[0];
        Game.comboDigits = cutStrip(8, 10);
        Game.comboImage = cutStrip(9, 1)[0];
        Game.damageDigits = cutStrip(10, 10);
        Game.critImage = cutStrip(11, 1)[0];
        Game.hintLeft = cutStrip(12, 2);
        Game.hintRight = cutStrip(13, 2);
        Game.hintUp = cutStrip(14, 2);
        Game.hintDown = cutStrip(15, 2);
        Game.hintSpecial = cutStrip(16, 2);
    }

    // an image of ui.bin cut into count frames side by side
    private static Image[] cutStrip(int entry, int count) {
        Image strip = MainCanvas.instance.loadImageAt("ui.bin", Assets.imageOffsets[entry]);
        Image[] frames = new Image[count];
        // Integer division: a 105 px strip cut into 10 frames gives 10 px frames, and the last 5
        // px are dropped.
        int width = strip.getWidth() / count;
        for (byte i = 0; i - count < 0; i++) {
            frames[i] = Image.createImage(strip, i * width, 0, width, strip.getHeight(), 0);
        }
        return frames;
    }

    /**
     * Shows only a centred loading label while run works.
     */
    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Assets.font);
        MainCanvas.drawOutlinedText(g, 16777073, 12600624, "\u8f7d\u5165\u4e2d\u2026", 120, 160, 33);
    }
}
