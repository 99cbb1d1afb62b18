/*
 * Drives the menu of the running emulator to start a chosen level and to leave and resume a game.
 * Both tests share the static screen and may find it in the menu or in a game, so each first
 * brings it to the state it needs. startLevel expects New Game highlighted on the main menu, and
 * awaitGame blocks until the menu has gone or come back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs that reach the game: the level menu starts the chosen level, and Resume. */
public class GameMenuTest extends Emulator {

    static MainScreen s;

    @BeforeClass
    public static void start() throws Exception {
        boot();
        s = screen();
        press(SELECT);
        press(SELECT);
    }

    static void awaitGame(final boolean shown) throws InterruptedException {
        await(shown ? "the game" : "the menu", new Condition() {
            public boolean holds() {
                // With shown true this waits for the menu to be hidden, so the game is showing;
                // with false it waits for the menu to return.
                return s.menuShown != shown;
            }
        });
        // Lets the key events and paints queued behind the switch finish, so the fields read next
        // are settled.
        drain();
    }

    /** New Game, then the level chosen with right presses, then the left soft key. */
    static void startLevel(int rights) throws InterruptedException {
        assertEquals(MainScreen.MENU_NEW_GAME, s.menuIndex);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_LEVEL_MENU, s.menuPage);
        for (int i = 0; i < rights; i++) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        awaitGame(true);
    }

    @Test
    public void levelMenuStartsTheChosenUnlockedLevel() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rl3da2", true);
        // Byte 0 of record 1 is the highest unlocked level, so 1 unlocks level 2; syncSettings
        // then reads the record into the screen.
        rs.setRecord(1, new byte[] {1, 0, 1, 1, 0}, 0, 5);
        rs.closeRecordStore();
        s.syncSettings(false, false);
        if (!s.menuShown) {
            press(SOFT_LEFT);
            awaitGame(false);
        }
        // One right press moves the level choice from 0 to 1, which is stored as currentLevel 1.
        startLevel(1);
        assertTrue(s.initialized);
        assertEquals("level 2 is played", 1, s.currentLevel);
    }

    @Test
    public void leftSoftKeyLeavesTheGameAndRightSoftKeyResumesIt() throws Exception {
        if (s.menuShown) {
            startLevel(0);
        }
        int level = s.currentLevel;
        press(RIGHT);
        ticks(3);
        press(SOFT_LEFT);
        awaitGame(false);
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
        int x = s.playerX, y = s.playerY, a = s.angleIndex;
        // In the menu, down only moves the highlight, so an unchanged playerY shows the game is
        // paused; up then moves the highlight back.
        press(DOWN);
        ticks(3);
        assertEquals("the game stands still behind the menu", y, s.playerY);
        press(UP);
        // The right soft key resumes the same level, position and angle.
        press(SOFT_RIGHT);
        awaitGame(true);
        assertEquals(level, s.currentLevel);
        assertEquals(x, s.playerX);
        assertEquals(y, s.playerY);
        assertEquals(a, s.angleIndex);
    }
}
