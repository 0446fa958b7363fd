/*
 * MIDlet entry point that shows a MainCanvas on the first start. When startApp is called again
 * after pauseApp, it resumes the existing canvas instead of building a new one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DragonCraft extends MIDlet {

    public static Display display;
    public static DragonCraft instance;

    protected final void startApp() {
        if (MainCanvas.instance != null) {
            MainCanvas.instance.resume();
            return;
        }
        DragonCraft.instance = this;
        DragonCraft.display = Display.getDisplay(this);
        MainCanvas canvas = new MainCanvas();
        DragonCraft.display.setCurrent(canvas);
        canvas.start();
    }

    protected final void pauseApp() {
        // Assumes startApp has already created the MainCanvas.
        MainCanvas.instance.pause();
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
