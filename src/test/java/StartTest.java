/*
 * Boots the MIDlet once for the class. It then checks that the intro counts ticks, that the first
 * SELECT only jumps introTicks ahead to about INTRO_MIN_FRAMES while the fade goes on, and that
 * the second SELECT opens the main menu, where DOWN and UP move the highlight and wrap around.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program starts: MainMidlet shows MainScreen, the intro runs, and keys lead to the menu. */
public class StartTest extends Emulator {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void introRunsAndTwoKeysOpenTheMainMenu() throws Exception {
        final MainScreen s = screen();
        assertNotNull(s);
        assertTrue(s.introFading);
        final int first = s.introTicks;
        await("intro ticks", new Condition() {
            public boolean holds() {
                return s.introTicks > first + 3;
            }
        });
        press(SELECT);
        assertTrue("first key only skips the intro ahead", s.introFading);
        // The delta of 3 allows for ticks that run between the key press and this read.
        assertEquals(MainScreen.INTRO_MIN_FRAMES, s.introTicks, 3);
        press(SELECT);
        assertFalse(s.introFading);
        assertTrue(s.menuShown);
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);

        int[] menu = frame();
        press(DOWN);
        assertEquals(MainScreen.MENU_HELP, s.menuIndex);
        int[] moved = frame();
        assertFalse("the highlight moves", java.util.Arrays.equals(menu, moved));
        press(UP);
        press(UP);
        assertEquals("up from New Game wraps to Quit", MainScreen.MENU_QUIT, s.menuIndex);
    }
}
