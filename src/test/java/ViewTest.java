/*
 * Checks the map screen and the small-view option on level 1 by reading pixels of the painted
 * frame, with the game booted once and the walker held still. assertMap matches each cell of the
 * 16x12 window around the player against its automap value. assertSmallFrame checks the black
 * border outside the 96x60 view.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The map on key 7 and the small screen option, on level 1 (see MovementTest for its layout). */
public class ViewTest extends Emulator {

    static MainScreen s;

    @BeforeClass
    public static void startLevel1() throws Exception {
        boot();
        press(SELECT);
        press(SELECT);
        s = newGame();
        s.reactorOff = true; // setup: the walker stands still and holds fire
        ticks(2);
    }

    /** Checks the map: the player's red mark in the middle, each seen cell of the 16x12 window. */
    static void assertMap() throws InterruptedException {
        ticks(1);
        int[] f = frame();
        assertEquals(0xFF0000, pixel(f, 66, 64));
        int walls = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 16; col++) {
                // The window is centred on the player's cell, so window row 6, column 8 is the
                // player's own cell. With 256 units per cell, a player in map row 18 reads automap
                // rows 12 to 23.
                int seen = s.automap[(s.playerY >> 8) - 6 + row][(s.playerX >> 8) - 8 + col];
                // Cells are 5 pixels apart starting at (26,34), and the top-left pixel of each is
                // sampled. The player's cell 6,8 lands on (66,64), where the red mark is checked.
                int px = pixel(f, col * 5 + 26, row * 5 + 34);
                String at = "cell " + row + "," + col;
                if (seen == 2) {
                    walls++;
                    assertEquals(at, 0xFFFFFF, px);
                } else if (seen == 3) {
                    assertEquals(at, 0x999999, px);
                } else if (row != 6 || col != 8) {
                    assertTrue(at, px != 0xFFFFFF && px != 0x999999 && px != 0xFF0000);
                }
            }
        }
        assertTrue("some walls are shown", walls > 4);
    }

    @Test
    public void mapOnSevenAndAnyKeyClosesIt() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        // Angle 12 faces east, so the held turn is released once the angle reaches 11 or more,
        // leaving the locked door ahead of the player.
        await("facing east", () -> s.angleIndex >= 11);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
        ticks(1);
        int y = s.playerY;
        press('7');
        await("map", () -> s.menuShown && s.mapOpen);
        assertMap();
        assertEquals("the red-card door, east of the player", 0x999999, pixel(frame(), 91, 59));
        press(DOWN);
        await("back in the game", () -> !s.menuShown && !s.mapOpen);
        ticks(2);
        // An unchanged playerY shows that the DOWN that closed the map was not also taken as a
        // step back.
        assertEquals("the closing key does not move", y, s.playerY);

        press('7');
        await("map", () -> s.menuShown && s.mapOpen);
        int ammo = s.ammo1;
        press('5');
        await("back in the game", () -> !s.menuShown && !s.mapOpen);
        ticks(3);
        assertEquals("the closing key does not fire", ammo, s.ammo1);
    }

    /** Small: outside the 96x60 frame at (16,32) the view is black, but for the weapon's corner. */
    static void assertSmallFrame(boolean small) throws InterruptedException {
        ticks(2);
        int[] f = frame();
        if (small) {
            for (int y = 22; y < 102; y++) {
                for (int x = 0; x < 128; x++) {
                    // The lower-right area from x 92 and y 77 down is excluded, since the weapon
                    // is drawn there over the border.
                    if ((x < 16 || x >= 112 || y < 32 || y >= 92) && (x < 92 || y < 77)) {
                        assertEquals("black at " + x + "," + y, 0, pixel(f, x, y));
                    }
                }
            }
        } else {
            assertNotEquals(0, pixel(f, 4, 62));
            assertNotEquals(0, pixel(f, 123, 62));
            assertNotEquals(0, pixel(f, 64, 26));
            assertNotEquals(0, pixel(f, 64, 97));
        }
        assertNotEquals(0, pixel(f, 20, 40));
        assertNotEquals(0, pixel(f, 108, 88));
    }

    @Test
    public void smallScreenOptionDrawsTheSmallerFrame() throws Exception {
        assertSmallFrame(false);
        for (boolean small : new boolean[] {true, false}) {
            press(SOFT_LEFT);   // menu
            await("menu", () -> s.menuShown);
            while (s.menuIndex != MainScreen.MENU_OPTIONS) {
                press(DOWN);
            }
            press(SOFT_LEFT);   // Options, row "screen"
            assertEquals(MainScreen.OPT_SCREEN, s.optionIndex);
            // LEFT flips the screen row from its current value, so the first round turns the small
            // view on and the second turns it off.
            press(LEFT);
            assertEquals(small, s.smallViewChosen);
            press(SOFT_LEFT);   // back: the option is saved
            // Byte 1 of the settings record holds the choice, 1 for small and 0 for full, and it
            // is written when the options page is left.
            assertEquals(small ? 1 : 0, s.settingsRecord[1]);
            press(SOFT_RIGHT);  // resume
            await("game", () -> !s.menuShown);
            assertSmallFrame(small);
            assertEquals(small, s.bordered);
        }
    }
}
