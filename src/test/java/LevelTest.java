import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New Game loads level 1 from 1.l and hp0.l; each exit trigger loads the next level with the
 * player's position kept; after level 6 the ending runs and the menu comes back with all levels
 * unlocked.
 */
public class LevelTest extends Emulator {

    static final int LEFT_KEY = -3;

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    static int[] types(MainScreen s) {
        int[] t = new int[s.entityData.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = s.entityData[i][0] & 0x3FF;
        }
        return t;
    }

    /** Puts the player 40 units east of the level's exit trigger and waits for the level to end. */
    static void reachExit(final MainScreen s) throws Exception {
        final int level = s.currentLevel;
        int exit = -1;
        for (int i = 0; i < s.entityData.length; i++) {
            if ((s.entityData[i][0] & 0x3FF) == 20) {
                exit = i;
            }
        }
        assertTrue("level " + (level + 1) + " has an exit trigger", exit >= 0);
        s.playerY = s.entityData[exit][2];
        s.playerX = s.entityData[exit][1] + 40;
        await("level " + (level + 1) + " ends", new Condition() {
            public boolean holds() {
                return s.currentLevel == level + 1;
            }
        });
        ticks(1); // the next level loads in the same tick, after the counter rises
    }

    @Test
    public void newGamePlaysFromLevelOneThroughTheEndingBackToTheMenu() throws Exception {
        press(SELECT);
        press(SELECT);
        final MainScreen s = newGame();

        // level 1: start of 1.l, its ten objects and two doors on the map of hp0.l
        assertEquals(0, s.currentLevel);
        assertEquals(ctr(14), s.playerX);
        assertEquals(ctr(17), s.playerY);
        assertEquals(0, s.angleIndex);
        assertArrayEquals(new int[] {20, 1, 4, 7, 10, 11, 5, 12, 14, 15}, types(s));
        assertEquals(100, s.entityData[1][0] >>> 10 & 0x3FF);
        assertEquals(2, s.doorRecords.length);
        assertEquals("door 0 cell: closed, floor code 122 with marker 1", 0x4001017A, s.cellBits[11][14]);
        assertEquals("door 1 cell: closed, locked by the card", 0x4002017A, s.cellBits[16][19]);
        assertEquals(1 << 23, s.doorData[1][4] & 1 << 23);
        assertEquals(0x80, s.cellBits[0][0]);

        // each exit loads the next level and keeps the player where the exit was reached
        for (int level = 1; level < 6; level++) {
            reachExit(s);
            final int x = s.playerX, y = s.playerY;
            assertEquals(5, s.messageId);
            assertArrayEquals("objects of " + (level + 1) + ".l", new int[] {1, 20}, types(s));
            assertEquals(level < 4 ? 2 : 0, s.doorRecords.length);
            assertEquals("level reached is stored", level, s.settingsRecord[0]);
            ticks(3);
            assertEquals(level, s.currentLevel);
            assertEquals(x, s.playerX);
            assertEquals(y, s.playerY);
        }

        // the last exit starts the ending: "reactor is deactive", "game over", then the menu
        reachExit(s);
        assertEquals(6, s.messageId);
        await("game over message", new Condition() {
            public boolean holds() {
                return s.messageId == 7;
            }
        });
        await("back in the menu", new Condition() {
            public boolean holds() {
                return s.menuShown;
            }
        });
        press(SELECT);
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_LEVEL_MENU, s.menuPage);
        press(LEFT_KEY);
        assertEquals("the level menu offers all six levels", 5, s.levelIndex);
    }
}
