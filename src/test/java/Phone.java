/*
 * Runs the game inside the test JVM and gives tests a small driving API. start launches the
 * emulator once on a daemon thread and blocks until the title canvas is shown. freshTitle, newGame
 * and enter build on it to put the game into a known screen and stage. press, hold and release
 * send key codes to whichever canvas is current. waitFor polls a Check, and field reads private
 * fields by reflection. Game statics persist between tests because every test shares one emulator.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Runs the DragonCraft MIDlet in-process under MicroEmulator's Headless and drives it with key codes.
public final class Phone {

    /**
     * Set under the class lock before the thread starts, so later or concurrent calls never launch
     * a second emulator in this JVM.
     */
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            // Headless.main does not return while the MIDlet runs, so it gets its own daemon
            // thread and the JVM can still exit after the tests. The system class loader makes the
            // MIDlet use the same classes, and so the same statics, that the tests read. The
            // 240x320 size matches the image pixel() paints into.
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                            "--resizableDevice", "240", "320", "DragonCraft"});
                }
            });
            host.setDaemon(true);
            host.start();
            // Ready only once MainCanvas exists and is the displayed screen, so no key reaches an
            // earlier screen.
            waitFor(new Check() {
                public boolean done() {
                    return MainCanvas.instance != null && DragonCraft.display != null
                            && DragonCraft.display.getCurrent() == MainCanvas.instance;
                }
            }, 20000);
        }
    }

    // a new title screen with no save, reached as after a death and 否
    public static void freshTitle() throws Exception {
        start();
        // A running Scene is waited out until Game appears. A Game has its stage exited while its
        // monitor is held; any other screen runs Scene(2) directly. Both paths end in a newly
        // built MainCanvas.
        if (screen() instanceof Scene) {
            waitForScreen(Game.class);
        }
        final MainCanvas old = MainCanvas.instance;
        if (screen() instanceof Game) {
            Game game = (Game) screen();
            synchronized (game) {
                ((StageScene) field(game, "scene")).exitStage();
            }
        } else {
            new Scene(2).run();
        }
        // Comparing against the saved instance proves a new title canvas was built, not that the
        // old one is still showing.
        waitFor(new Check() {
            public boolean done() {
                return MainCanvas.instance != old && DragonCraft.display.getCurrent() == MainCanvas.instance;
            }
        }, 20000);
        // deleteRecordStore throws when the store does not exist yet, as on the first run, so the
        // exception is ignored.
        try {
            RecordStore.deleteRecordStore("dcRms_sms_sms_2");
        } catch (Exception e) {
        }
        // Clearing pendingStage and rerunning checkSaveRecord makes the title re-read the now
        // empty save state.
        StageScene.pendingStage = 0;
        MainCanvas.instance.checkSaveRecord();
    }

    // a new game from the title: no music, the story skipped, the tutorial loaded
    public static Game newGame() throws Exception {
        // The right soft key answers no to music, key 5 takes the selected menu item, and the
        // right soft key again skips the story.
        freshTitle();
        press(-7);
        press(53);
        press(-7);
        waitForScreen(Game.class);
        return (Game) screen();
    }

    public static StageScene stage() throws Exception {
        return (StageScene) field(screen(), "scene");
    }

    // loads a stage the way StageScene's exits do
    public static StageScene enter(int chapter, int step) throws Exception {
        Game game = (Game) screen();
        // Sets the statics and calls changeStage under Game's monitor, the same lock freshTitle
        // takes for exitStage. It then polls stageLoaded for up to 20 s.
        synchronized (game) {
            Game.chapter = chapter;
            Game.step = step;
            game.changeStage(false);
        }
        waitFor(new Check() {
            public boolean done() {
                return Game.stageLoaded;
            }
        }, 20000);
        return stage();
    }

    public static Canvas screen() {
        return (Canvas) DragonCraft.display.getCurrent();
    }

    /**
     * A Game receives a press and then a release, so no key stays held. A MainCanvas receives only
     * keyPressed, and any other screen ignores the key.
     */
    public static void press(int key) {
        Canvas canvas = screen();
        if (canvas instanceof MainCanvas) {
            ((MainCanvas) canvas).keyPressed(key);
        } else if (canvas instanceof Game) {
            ((Game) canvas).keyPressed(key);
            ((Game) canvas).keyReleased(key);
        }
    }

    /**
     * hold and release cast to Game, so they work only during a stage and throw ClassCastException
     * elsewhere.
     */
    public static void hold(int key) {
        ((Game) screen()).keyPressed(key);
    }

    public static void release(int key) {
        ((Game) screen()).keyReleased(key);
    }

    // paints the current screen into an image and returns the colour of one pixel
    public static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        Canvas canvas = screen();
        if (canvas instanceof MainCanvas) {
            ((MainCanvas) canvas).paint(g);
        } else if (canvas instanceof Game) {
            ((Game) canvas).paint(g);
        }
        int[] rgb = new int[1];
        // The alpha byte is masked off so tests compare plain 0xRRGGBB values.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses; an
        // unknown name throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void waitForScreen(final Class type) {
        waitFor(new Check() {
            public boolean done() {
                return type.isInstance(DragonCraft.display.getCurrent());
            }
        }, 20000);
    }

    public interface Check {
        boolean done();
    }

    public static void waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The check runs before any timing, so a condition that is already true returns at once.
        // Comparing the difference with zero raises AssertionError, a JUnit failure, once the
        // deadline passes; 5000 ms at 20 ms sleeps gives about 250 polls.
        while (!check.done()) {
            if (System.currentTimeMillis() - end > 0) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            // An interrupt is swallowed and only ends the sleep early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
