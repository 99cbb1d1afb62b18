/*
 * Checks each menu page against the shared emulator and the record store "rl3da2", reading both
 * the fields of MainScreen and the painted frame. onMainMenu resets the page, the highlight, the
 * option row and the level choice before every test, then repaints and drains so that frame()
 * shows the reset page. white counts pure white pixels, which is how highlighted text is drawn, in
 * a band of rows. Record 1 holds five bytes: the highest unlocked level, then small screen, sound,
 * music and vibration.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu pages: main menu, level menu, help, options (kept in the record store) and about. */
public class MenuTest extends Emulator {

    static MainScreen s;

    @BeforeClass
    public static void start() throws Exception {
        boot();
        s = screen();
        press(SELECT);
        press(SELECT);
        // The two selects have taken the intro past its fade.
        assertFalse(s.introFading);
    }

    /** Setup only: every test starts on the main menu with New Game and the first row chosen. */
    @Before
    public void onMainMenu() throws Exception {
        s.menuPage = MainScreen.MODE_MAIN;
        s.menuIndex = MainScreen.MENU_NEW_GAME;
        s.optionIndex = MainScreen.OPT_SCREEN;
        s.levelIndex = 0;
        s.repaint();
        // The fields above are set directly, so the repaint must be handled before a test compares
        // frames.
        drain();
    }

    /** White (highlighted text) pixels in rows y0..y1 of the last painted frame. */
    static int white(int y0, int y1) throws InterruptedException {
        int[] f = frame();
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = 0; x < 128; x++) {
                // frame() has already masked off alpha, so only exact 0xFFFFFF counts.
                n += pixel(f, x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    static byte[] record() throws Exception {
        // Opened without create, so the store must already exist.
        RecordStore rs = RecordStore.openRecordStore("rl3da2", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    static void writeRecord(byte[] r) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rl3da2", true);
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
    }

    @Test
    public void mainMenuKeys8And5OpenTheHighlightedEntry() throws Exception {
        // The digit keys send their character codes: 8 moves down and 5 opens the highlighted
        // entry.
        press('8');
        assertEquals(MainScreen.MENU_HELP, s.menuIndex);
        press('5');
        assertEquals(MainScreen.MODE_HELP, s.menuPage);
    }

    @Test
    public void highlightWrapsBothWaysOnMainMenuAndOptions() throws Exception {
        // Key 2 moves up, so from New Game, the first entry, it wraps to Quit, the last.
        press('2');
        assertEquals(MainScreen.MENU_QUIT, s.menuIndex);
        press('8');
        assertEquals("down from Quit wraps to New Game", MainScreen.MENU_NEW_GAME, s.menuIndex);

        // Two steps down from New Game pass Help and reach Options.
        press('8');
        press('8');
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_OPTIONS, s.menuPage);
        // Rows 39 to 49 hold the first option row, so their white count drops when the highlight
        // moves away.
        int topRow = white(39, 49);
        press(UP);
        assertEquals("up from screen wraps to vibration", MainScreen.OPT_VIBRATION, s.optionIndex);
        assertTrue("the highlight leaves the top row", white(39, 49) < topRow);
        press(DOWN);
        assertEquals(MainScreen.OPT_SCREEN, s.optionIndex);
        assertEquals(topRow, white(39, 49));
        press(SOFT_LEFT);
    }

    @Test
    public void newGameOpensTheLevelMenuAndRightSoftKeyGoesBack() throws Exception {
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_LEVEL_MENU, s.menuPage);
        assertTrue("New Game / level / N are drawn", white(45, 80) > 0);
        // With byte 0 at 0 only one level is unlocked, so right and left both leave the choice on
        // 0.
        s.settingsRecord[0] = 0;
        press(RIGHT);
        press(LEFT);
        assertEquals("only level 1 is unlocked", 0, s.levelIndex);
        press(SOFT_RIGHT);
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
    }

    @Test
    public void levelChoiceWrapsWithinTheUnlockedLevels() throws Exception {
        byte[] saved = record();
        // Unlocks three levels in memory only: syncSettings reads this record, and the saved
        // record is written back at once. The final syncSettings reloads it. Trace: 0, key 6 gives
        // 1, right gives 2, right wraps to 0, key 4 wraps to 2, and left gives 1.
        writeRecord(new byte[] {2, saved[1], saved[2], saved[3], saved[4]});
        s.syncSettings(false, false);
        writeRecord(saved);
        press(SOFT_LEFT);
        int[] one = frame();
        press('6');
        press(RIGHT);
        assertEquals(2, s.levelIndex);
        assertFalse("the number shown changes", java.util.Arrays.equals(one, frame()));
        press(RIGHT);
        assertEquals("right past the highest unlocked level wraps to level 1", 0, s.levelIndex);
        press('4');
        assertEquals("left from level 1 wraps to the highest unlocked", 2, s.levelIndex);
        press(LEFT);
        assertEquals(1, s.levelIndex);
        s.syncSettings(false, false);
    }

    @Test
    public void helpPagesThenMissionTextAndBack() throws Exception {
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_HELP, s.menuPage);
        int[] controls = frame();
        // Down moves from the controls page to the items page, then to the mission text. There it
        // scrolls helpPage instead.
        press(DOWN);
        assertEquals(MainScreen.MODE_HELP_PAGE2, s.menuPage);
        int[] items = frame();
        assertFalse(java.util.Arrays.equals(controls, items));
        press(DOWN);
        assertEquals(MainScreen.MODE_HELP_PAGE3, s.menuPage);
        assertEquals(0, s.helpPage);
        assertTrue("mission text is drawn", white(33, 95) > 0);
        press(DOWN);
        assertEquals(1, s.helpPage);
        // The first up scrolls helpPage from 1 to 0; the second, at the top, returns to page 2.
        press(UP);
        press(UP);
        assertEquals("up above the top returns to page 2", MainScreen.MODE_HELP_PAGE2, s.menuPage);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
    }

    @Test
    public void helpScrollStopsAtTheLastPageAndAtTheTop() throws Exception {
        press(DOWN);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        // Up on page 3 with helpPage at 0 goes back to page 2 without scrolling.
        press(UP);
        assertEquals("up at the top never leaves level below 0", 0, s.helpPage);
        assertEquals(MainScreen.MODE_HELP_PAGE2, s.menuPage);
        press(DOWN);
        // 25 presses are more than the text has pages, so the scroll must stop at lastHelpPage.
        for (int i = 0; i < 25; i++) {
            press(DOWN);
        }
        assertTrue("the scroll stops at the text's last page", s.helpPage > 0 && s.helpPage < 20);
        assertEquals(s.lastHelpPage, s.helpPage);
        assertTrue("the last page still shows text", white(33, 95) > 0);
        press(SOFT_LEFT);
        assertEquals("leaving resets the scroll", 0, s.helpPage);
    }

    @Test
    public void optionsFlipAndAreWrittenAndReadBack() throws Exception {
        boolean small = s.smallViewChosen, sound = s.soundOn, music = s.musicOn, vibra = s.vibrationOn;
        byte unlocked = record()[0];
        press(DOWN);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_OPTIONS, s.menuPage);
        // Rows are screen, sound, music and vibration. Right, left, 6 and 4 each flip the option
        // on their row.
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        press(DOWN);
        press('6');
        press(DOWN);
        press('4');
        assertEquals(!small, s.smallViewChosen);
        assertEquals(!sound, s.soundOn);
        assertEquals(!music, s.musicOn);
        assertEquals(!vibra, s.vibrationOn);
        // Key 5 leaves the options and writes them to the record: 1 when on, 0 when off.
        press('5');
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
        byte[] r = record();
        assertEquals("byte 0 keeps the unlocked level", unlocked, r[0]);
        assertEquals(small ? 0 : 1, r[1]);
        assertEquals(sound ? 0 : 1, r[2]);
        assertEquals(music ? 0 : 1, r[3]);
        assertEquals(vibra ? 0 : 1, r[4]);

        // A new screen reads its options from the record in its constructor.
        MainScreen again = new MainScreen();
        assertEquals(!small, again.smallViewChosen);
        assertEquals(!sound, again.soundOn);
        assertEquals(!music, again.musicOn);
        assertEquals(!vibra, again.vibrationOn);
    }

    @Test
    public void recordLayoutAndDefaultsForAMissingStore() throws Exception {
        byte[] saved = record();
        RecordStore.deleteRecordStore("rl3da2");
        // With the store deleted, the constructor creates it with the default record.
        MainScreen fresh = new MainScreen();
        assertArrayEquals("defaults: level 0, full screen, sound on, music on, vibration off",
                new byte[] {0, 0, 1, 1, 0}, record());
        assertFalse(fresh.smallViewChosen);
        assertTrue(fresh.soundOn);
        assertTrue(fresh.musicOn);
        assertFalse(fresh.vibrationOn);

        writeRecord(new byte[] {3, 1, 0, 1, 0});
        fresh.syncSettings(false, false);
        assertEquals("byte 0 is the highest unlocked level", 3, fresh.settingsRecord[0]);
        assertTrue("byte 1 is the small screen", fresh.smallViewChosen);
        assertFalse("byte 2 is sound", fresh.soundOn);
        assertTrue("byte 3 is music", fresh.musicOn);
        assertFalse("byte 4 is vibration", fresh.vibrationOn);
        fresh.currentLevel = 4;
        // With currentLevel 4, this call writes 4 into byte 0 and leaves bytes 1 to 4 as read.
        fresh.syncSettings(true, true);
        assertArrayEquals("finishing a level writes byte 0 only", new byte[] {4, 1, 0, 1, 0}, record());
        writeRecord(saved);
    }

    @Test
    public void aboutShowsCreditsAndAnyKeyReturns() throws Exception {
        // Up from New Game wraps to Quit, and up again reaches the entry above it, About.
        press(UP);
        press(UP);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_ABOUT, s.menuPage);
        assertTrue("credits are drawn", white(45, 75) > 0);
        press('9');
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
    }
}
