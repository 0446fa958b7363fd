/*
 * Runs a stage of play on its own canvas. A thread ticks the StageScene about every 40 ms and
 * repaints, while key events turn presses into hero states, attacks, potions and items. The
 * thread, the key handlers and paint all synchronize on this object, so stage loads, ticks, input
 * and drawing never interleave. Stages load through changeStage and loadStage, which also save
 * progress when a town (step 0) is reached, and the death dialog calls back into onEvent to
 * restart or leave.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, EventListener {

    public static int chapter;
    /**
     * Step 0 is the chapter's town: loading it saves progress, its right end opens the gate, and
     * the combat keys do nothing there.
     */
    public static int step;
    public static int stageNumber;
    public static boolean paused;
    public static boolean blink;
    /**
     * run flips blink whenever more than 150 ms have passed since this time.
     */
    public static long blinkTime;
    /**
     * The held direction key, which tick replays on every frame while the hero is in state 0 or 1;
     * zero means no key is held.
     */
    public static int heldKey;
    public static int portraitIndex;
    public static int lifePotionX;
    public static int ragePotionX;
    public static int rewardTier;
    public static int rewardTime;
    public static int sceneCounter;
    public static int fadeTimer;
    public static int fadeState;
    public static int groundY;
    public static int hudY;
    public static int pendingAnim;
    /**
     * tick clears bossActive and the scene's boss phase once 2000 ms have passed since this time.
     */
    public static long startTime;
    public static boolean fieldReady;
    public static boolean stageClear;
    /**
     * While this is false, paint and the key handlers do nothing and run calls loadStage.
     */
    public static boolean stageLoaded;
    public static boolean bossActive;
    public static boolean skipFlag;

    public static Image[] pointerImages;
    public static Image[] scoreDigits;
    public static Image scoreBackground;
    public static Image[] comboDigits;
    public static Image comboImage;
    public static Image[] damageDigits;
    public static Image critImage;
    public static Image[] hintLeft;
    public static Image[] hintRight;
    public static Image[] hintUp;
    public static Image[] hintDown;
    public static Image[] hintSpecial;

    // read by MessageDialog's other dialog types, which this game does not open
    public static int state;
    public static int turn;
    public static int speaker;
    public static Image[] icons;
    public static Image iconFrame;
    public static Image iconFrameActive;
    public static Image optionPanel;
    public static Image[] levelLabels;
    public static Image[] previewImages;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image[] optionLabels;
    public static Image statSlash;
    public static Image[] statDigits;
    public static Image statBarFrame;
    public static Image statBarFill;

    // the town gate's column (actor 7)
    private static final byte GATE_COLUMN = 50;

    public MessageDialog dialog;
    public int cursorX;
    public int cursorY;
    private StageScene scene;
    private boolean running;

    /**
     * rect is x, y, width, height on the sheet, as in Assets.sliceIndices.
     */
    public static Image sliceImage(int[] rect, Image sheet) {
        return Image.createImage(sheet, rect[0], rect[1], rect[2], rect[3], 0);
    }

    /**
     * Reads a signed count byte, then four shorts per rectangle; the count and the byte loop index
     * both cap the list at 127 entries.
     */
    public static int[][] readDialogData(DataInputStream stream) throws IOException {
        int[][] rects = new int[stream.readByte()][4];
        for (byte i = 0; i - rects.length < 0; i++) {
            for (byte j = 0; j - 4 < 0; j++) {
                rects[i][j] = stream.readShort();
            }
        }
        return rects;
    }

    /**
     * Uses the same layout with UTF strings: a count byte, then each string.
     */
    public static String[] readHelpData(DataInputStream stream) throws IOException {
        String[] texts = new String[stream.readByte()];
        for (byte i = 0; i - texts.length < 0; i++) {
            texts[i] = stream.readUTF();
        }
        return texts;
    }

    /**
     * Reads a count byte of pages, then each page as a string list in readHelpData's layout.
     */
    public static String[][] readStoryLines(DataInputStream stream) throws IOException {
        String[][] pages = new String[stream.readByte()][];
        for (byte i = 0; i - pages.length < 0; i++) {
            pages[i] = readHelpData(stream);
        }
        return pages;
    }

    public Game() {
        this.setFullScreenMode(true);
        MainCanvas.game = this;
        this.dialog = new MessageDialog();
        this.scene = new StageScene();
    }

    // loads the stage of Game.chapter and Game.step: now on the first load, else on the next tick
    public final void changeStage(boolean first) {
        // When first is false, nothing is loaded here; clearing the flag makes run call loadStage
        // on its next pass, and paint and keys stay idle until then.
        Game.stageLoaded = false;
        if (first) {
            this.scene.loadRoleImages();
            this.loadStage();
        }
    }

    private void loadStage() {
        SoundManager.stop(MainCanvas.music);
        // A key held across stages and the double-gold item both end with the old stage.
        Game.heldKey = 0;
        Assets.doubleGold = false;
        this.scene.loadRoleData();
        this.scene.loadTitleImages((byte) Game.chapter);
        this.scene.loadMap(Game.chapter, Game.step);
        this.scene.enterStage();
        this.scene.initStage();
        if (MainCanvas.musicOn) {
            SoundManager.play(MainCanvas.music);
        }
        // Reaching a town records progress as (page - 1) * 5 + chapter and saves. Here
        // pendingStage only rises: after chapter 3 on page 2 stores 8, chapter 1 on page 2
        // computes 6 and leaves 8.
        if (Game.step == 0) {
            int progress = (MainCanvas.currentPage - 1) * 5 + Game.chapter;
            if (progress - StageScene.pendingStage > 0) {
                StageScene.pendingStage = progress;
            }
            new SaveRecord().saveRecord();
        }
        // stageLoaded is set last, after all scene state is ready, because the key handlers and
        // paint start using the scene as soon as it is true.
        this.scene.transition = false;
        Game.stageLoaded = true;
    }

    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (this.running) {
            try {
                // Blink timing runs outside the lock.
                if (System.currentTimeMillis() - Game.blinkTime - 150 > 0) {
                    Game.blink = !Game.blink;
                    Game.blinkTime = System.currentTimeMillis();
                }
                synchronized (this) {
                    // running is checked again inside the lock because clearScene can stop the
                    // game between the two checks. Any exception from a tick is printed and the
                    // loop goes on.
                    if (this.running) {
                        if (!Game.stageLoaded) {
                            this.loadStage();
                        }
                        this.tick();
                    }
                }
                this.repaint();
                // Sleeping 40 ms after each frame gives at most 25 frames a second.
                Thread.sleep(40);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void tick() {
        // The two timed effects expire before the pause check, so they keep counting down while
        // the game is paused or a dialog is open.
        if (Game.bossActive && System.currentTimeMillis() - Game.startTime - 2000 > 0) {
            Game.bossActive = false;
            this.scene.bossPhase = false;
        }
        // useItem stamps msgTime, and the enemy freeze lasts 6000 ms from that stamp.
        if (this.scene.aiFrozen && System.currentTimeMillis() - this.scene.msgTime - 6000 > 0) {
            this.scene.aiFrozen = false;
        }
        if (Game.paused || this.dialog.isRunning()) {
            return;
        }
        Sprite hero = this.scene.hero;
        // A held direction is applied only in states 0 and 1, the same free states that keyPressed
        // checks, and it puts the hero in state 1.
        if (Game.heldKey != 0 && (hero.state == 0 || hero.state - 1 == 0)) {
            hero.state = 1;
            this.scene.applyAction(this.scene.heroIndex, Game.heldKey);
        }
        // Once the town gate opens, the scene only walks the hero to the exit, and the actors stop
        // updating.
        if (Game.step == 0 && this.scene.bossPhase) {
            this.scene.walkToExit(GATE_COLUMN, Game.chapter);
            return;
        }
        this.scene.updateActors();
        if (Game.step == 0) {
            this.scene.updateHitboxes();
        }
    }

    /**
     * Presses are ignored until a stage is loaded, and an open dialog takes every key. The left
     * soft key (-6) toggles pause, and other keys do nothing while paused. Codes 48 to 57 are the
     * digit keys '0' to '9', 42 is '*' and 35 is '#'.
     */
    protected final void keyPressed(int keyCode) {
        synchronized (this) {
            if (!Game.stageLoaded) {
                return;
            }
            if (this.dialog.isRunning()) {
                this.dialog.handleKey(keyCode);
                return;
            }
            if (keyCode - -6 == 0) {
                Game.paused = !Game.paused;
                return;
            }
            if (Game.paused) {
                return;
            }
            Sprite hero = this.scene.hero;
            boolean free = hero.state == 0 || hero.state - 1 == 0;
            switch (keyCode) {
                case -3:
                case 52:
                case -4:
                case 54:
                    // In town, a right press from a free hero at x 752 or beyond opens the gate
                    // and starts the walk to the exit; any other direction press is held for tick.
                    // A hero in mid-jump is not free, so the gate waits for it to land.
                    if (Game.step == 0 && free && (keyCode - 54 == 0 || keyCode - -4 == 0) && hero.posX - 752 >= 0) {
                        this.scene.openGate();
                        this.scene.walkToExit(GATE_COLUMN, Game.chapter);
                    } else {
                        Game.heldKey = keyCode;
                    }
                    break;
                case -1:
                case 50:
                    // If the scene is blocked, up gives state 11; otherwise a free hero, or one in
                    // state 5, goes to state 6.
                    if (this.scene.blocked) {
                        hero.state = 11;
                    } else if (free || hero.state - 5 == 0) {
                        hero.state = 6;
                    }
                    break;
                case -2:
                case 56:
                    // Down turns state 5 into 4; outside the town, a free hero goes to state 13
                    // instead.
                    if (hero.state - 5 == 0) {
                        hero.state = 4;
                    } else if (free && Game.step != 0) {
                        hero.state = 13;
                    }
                    break;
                case 55:
                    if (free && Game.step != 0) {
                        hero.state = 12;
                    }
                    break;
                case -5:
                case 53:
                    // Attacks can also start from state 2, but never in town.
                    if ((free || hero.state - 2 == 0) && Game.step != 0) {
                        this.scene.startAttack(this.scene.heroIndex, hero.mode);
                    }
                    break;
                case 49:
                    // The special needs half of the 250 rage, and the skill needs all of it.
                    if (free && Game.step != 0 && StageScene.rage - 125 >= 0) {
                        this.scene.startSpecial();
                    }
                    break;
                case 51:
                    if (free && Game.step != 0 && StageScene.rage - 250 >= 0) {
                        this.scene.startSkill();
                    }
                    break;
                case 42:
                    if (Assets.potionCounts[0] > 0) {
                        Assets.potionCounts[0]--;
                        // Heals half the maximum, capped at the maximum: with a maximum of 300 and
                        // life 200, min(300, 200 + 150) gives 300. Potions work in any hero state
                        // and in town.
                        StageScene.life = Math.min(Assets.bases[0], StageScene.life + (Assets.bases[0] >> 1));
                    }
                    break;
                case 35:
                    if (Assets.potionCounts[1] > 0) {
                        Assets.potionCounts[1]--;
                        StageScene.rage = 250;
                    }
                    break;
                case 48:
                    this.useItem(hero);
                    break;
                default:
                    break;
            }
        }
    }

    // the first item kind held: stealth, enemy freeze, double gold
    private void useItem(Sprite hero) {
        // Only the first kind with a count above zero is used, one per press; if none is held,
        // nothing happens. The msgTime stamp starts the 6000 ms freeze timer in tick, and the
        // effect appears at the hero from frame 37.
        for (byte i = 0; i - Assets.itemCounts.length < 0; i++) {
            if (Assets.itemCounts[i] > 0) {
                Assets.itemCounts[i]--;
                switch (i) {
                    case 0:
                        this.scene.stealth = true;
                        break;
                    case 1:
                        this.scene.aiFrozen = true;
                        break;
                    default:
                        Assets.doubleGold = true;
                        break;
                }
                this.scene.msgTime = System.currentTimeMillis();
                this.scene.effectX = hero.posX;
                this.scene.effectY = hero.posY;
                this.scene.effectFrame = 37;
                return;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (this) {
            // Only releasing the held key clears it, so letting go of some other key keeps the
            // walk going. A walking hero (state 1) returns to state 0.
            if (Game.stageLoaded && keyCode - Game.heldKey == 0) {
                Game.heldKey = 0;
                if (this.scene.hero.state - 1 == 0) {
                    this.scene.hero.state = 0;
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            if (!Game.stageLoaded) {
                return;
            }
            if (g.getFont() != Assets.font) {
                g.setFont(Assets.font);
            }
            // Each frame clears the 240 by 320 screen to black, then draws the scene, the HUD, the
            // pause label and the dialog in that order, so later layers sit on top.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            this.scene.paint(g);
            this.drawHud(g);
            if (Game.paused) {
                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
                MainCanvas.drawOutlinedText(g, 16777073, 12600624, "\u6682\u505c", 120, 160, 33);
            }
            if (this.dialog.isRunning()) {
                this.dialog.paint(g);
            }
        }
    }

    /**
     * Life is drawn against Assets.bases[0] and rage against 250. Gold and the two potion counts
     * use digit images, and the combo text is anchored top-right (24) at x 238. The boss bar shows
     * only on boss stages.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(MainCanvas.menuImages[Game.portraitIndex], 2, 2, 0);
        drawBar(g, MainCanvas.menuImages[1], StageScene.life, Assets.bases[0], 26, 4);
        drawBar(g, MainCanvas.menuImages[2], StageScene.rage, 250, 26, 12);
        StageScene.drawScore(g, Game.scoreDigits, StageScene.gold, 14, 12, 44, 0);
        StageScene.drawScore(g, Game.damageDigits, Assets.potionCounts[0], Game.lifePotionX, Assets.damageDigitWidth, 306, 0);
        StageScene.drawScore(g, Game.damageDigits, Assets.potionCounts[1], Game.ragePotionX, Assets.damageDigitWidth, 306, 0);
        MainCanvas.drawOutlinedText(g, 16777073, 12600624, StageScene.comboText.toString(), 238, 2, 24);
        if (this.scene.bossStage) {
            drawBar(g, MainCanvas.menuImages[15], this.scene.bossHp, this.scene.bossHpMax, 70, 30);
        }
    }

    private static void drawBar(Graphics g, Image bar, int value, int max, int x, int y) {
        // The bar image is cropped to value / max of its width, with value clamped to 0..max: a 60
        // px bar at rage 125 of 250 draws 30 px. max must not be zero, and a zero width draws
        // nothing.
        int width = bar.getWidth() * Math.max(0, Math.min(value, max)) / max;
        if (width > 0) {
            g.drawRegion(bar, 0, 0, width, bar.getHeight(), 0, x, y, 0);
        }
    }

    public final void refresh() {
        this.repaint();
    }

    public final void askToRestart() {
        // This canvas is the listener, so the answer comes back through onEvent.
        this.dialog.open("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u662f\u5426\u56de\u5230\u57ce\u9547\u91cd\u65b0\u6765\u8fc7\uff1f"
                .toCharArray(), "\u662f", "\u5426", (byte) 0, 0, this);
    }

    public final void onEvent(byte result) {
        // 100 restarts in the current chapter's town (step 0), 101 leaves through exitStage, and
        // any other code is ignored.
        if (result - 100 == 0) {
            Game.step = 0;
            this.scene.restartStage();
        } else if (result - 101 == 0) {
            this.scene.exitStage();
        }
    }

    public final void clearScene() {
        // The loop stops first, so no further tick or load runs against the released scene.
        this.running = false;
        this.scene.releaseStage();
        SoundManager.stop(MainCanvas.music);
        MainCanvas.music = null;
        this.dialog.release();
    }

    protected final void hideNotify() {
        // Losing the screen pauses and silences the game. showNotify clears the pause even if the
        // player set it, and restarts music only if music is on.
        Game.paused = true;
        SoundManager.stop(MainCanvas.music);
    }

    protected final void showNotify() {
        Game.paused = false;
        if (MainCanvas.musicOn) {
            SoundManager.play(MainCanvas.music);
        }
    }
}
