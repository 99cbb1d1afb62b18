import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit on the main menu ends the MIDlet (the emulator drops its context) and leaves the JVM up. */
public class QuitTest extends Emulator {

    @Test
    public void quitEntryDestroysTheMidlet() throws Exception {
        final MainMidlet m = boot();
        press(SELECT);
        press(SELECT);
        press(UP);
        assertEquals(MainScreen.MENU_QUIT, screen().menuIndex);
        assertNotNull(MIDletBridge.getMIDletContext(m));
        // Not press(): once the MIDlet is gone, its display runs nothing more to drain.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SOFT_LEFT);
        await("the MIDlet is destroyed", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(m) == null;
            }
        });
    }
}
