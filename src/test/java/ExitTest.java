/*
 * Checks the exit path from a fresh, save-free title screen: the right soft key, key -1, then key
 * 5 must leave the emulator's current MIDlet different from the DragonCraft instance within five
 * seconds.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.freshTitle();
        Phone.press(-7);
        Phone.press(-1);
        Phone.press(53);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return MIDletBridge.getCurrentMIDlet() != DragonCraft.instance;
            }
        }, 5000);
        assertNotSame(DragonCraft.instance, MIDletBridge.getCurrentMIDlet());
    }
}
