import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts MainMidlet in MicroEmulator's Headless host (once per JVM; surefire gives
 * every test class its own), sends keys through the emulator's event queue and reads the frame
 * that the emulator last painted.
 */
public class Emulator {

    /** Phone key codes as the emulator sends them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MainMidlet boot() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        }
        drain();
        return (MainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static MainScreen screen() {
        return (MainScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Blocks until the emulator's event thread has handled everything queued so far. */
    static void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Presses and releases a key, then waits until the canvas has handled both. */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        drain();
    }

    /** Lets n ticks of the game loop (100 ms each) pass. */
    static void ticks(int n) throws InterruptedException {
        Thread.sleep(100L * n + 50);
        drain();
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition; fails if it never holds. */
    static void await(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The 128x128 frame the emulator painted last, as 0xRRGGBB per pixel. */
    static int[] frame() throws InterruptedException {
        final int[] px = new int[128 * 128];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                Image img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
                img.getRGB(px, 0, 128, 0, 0, 128, 128);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    static int pixel(int[] frame, int x, int y) {
        return frame[y * 128 + x];
    }

    /** The centre of a map cell, in the game's units (256 a cell). */
    static int ctr(int cell) {
        return cell * 256 + 128;
    }

    /** Back to the main menu if a game runs, then New Game: the level menu, on level 1. */
    static MainScreen levelMenu() throws Exception {
        final MainScreen s = screen();
        if (!s.menuShown) {
            press(SOFT_LEFT);
            await("the menu", new Condition() {
                public boolean holds() {
                    return s.menuShown;
                }
            });
        }
        if (s.menuPage != MainScreen.MODE_MAIN) {
            press(SOFT_RIGHT);
        }
        while (s.menuIndex != MainScreen.MENU_NEW_GAME) {
            press(UP);
        }
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_LEVEL_MENU, s.menuPage);
        while (s.levelIndex != 0) {
            press(RIGHT);
        }
        return s;
    }

    /** From the menu or a game: New Game on level 1; returns once the game runs, weapon up. */
    static MainScreen newGame() throws Exception {
        final MainScreen s = levelMenu();
        press(SOFT_LEFT);
        await("the game runs", new Condition() {
            public boolean holds() {
                return !s.menuShown && s.initialized && s.weaponOffset == 0;
            }
        });
        return s;
    }
}
