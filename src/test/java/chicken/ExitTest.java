/*
 * Checks that Exit ends the menu thread, drops the canvas timer and gives up the MIDlet.
 */
package chicken;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidletAndEndsItsTimers() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.command(Phone.canvas.EXIT_COMMAND);
        // Waits at most two seconds for the interrupted menu thread to end.
        Phone.menu.join(2000);
        assertFalse(Phone.menu.isAlive());
        assertNull(Phone.canvas.frameTimer);
        // the emulator's launcher takes the phone once the MIDlet is destroyed
        assertNotSame(Phone.chicken, MIDletBridge.getCurrentMIDlet());
    }
}
