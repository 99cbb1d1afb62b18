import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Use item (*), pickups and the level end on level 1 (1.l): switch (16,12) wired to the
 * switch-only door (14,11), health charger (11,15), pickups, key card (11,19) for the locked
 * door (19,16), exit trigger (23,16). Each test starts a new game from the menu; the walker is
 * held still by setting reactorOff (as after the reactor switch) so that it does not shoot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UseItemPickupExitTest extends Emulator {

    static final int STAR = 42, CLOSED = 0x40000000, NORTH = 0, EAST = 12, SOUTH = 24, WEST = 36;

    @BeforeClass
    public static void start() throws Exception {
        boot();
        press(SELECT);
        press(SELECT);
    }

    /** Starts the level chosen in the level menu. */
    static MainScreen startGame() throws Exception {
        final MainScreen s = screen();
        press(SOFT_LEFT);
        await("the game", new Condition() {
            public boolean holds() {
                return !s.menuShown && s.initialized;
            }
        });
        s.reactorOff = true;
        return s;
    }

    static MainScreen newGame() throws Exception {
        levelMenu();
        return startGame();
    }

    /** Setup: puts the player at (x, y) facing angle. */
    static void place(MainScreen s, int x, int y, int angle) throws Exception {
        s.playerY = y;
        s.playerX = x;
        s.angleIndex = angle;
        ticks(1);
        assertEquals(x, s.playerX);
        assertEquals(y, s.playerY);
    }

    /** One key press, then one tick for the game to act on it. */
    static void step(int key) throws Exception {
        press(key);
        ticks(1);
    }

    static void hold(int key, int ticks) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        ticks(ticks);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        drain();
    }

    static int type(MainScreen s, int obj) {
        return s.entityData[obj][0] & 0x3FF;
    }

    static byte[] storedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rl3da2", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Walks from 150 units west of the exit trigger into it and waits for the next level, until the
     * HUD is repainted after that tick (the record is written before).
     */
    static void finishLevel(final MainScreen s) throws Exception {
        final int level = s.currentLevel;
        int exit = 0;
        while (type(s, exit) != 20) {
            exit++;
        }
        place(s, s.entityData[exit][1] - 150, s.entityData[exit][2], EAST);
        step(UP);
        step(UP);
        await("level " + (level + 1) + " ends", new Condition() {
            public boolean holds() {
                return s.currentLevel == level + 1 && s.messageId == 5 && !s.hudPanelDirty;
            }
        });
    }

    @Test
    public void exitRaisesTheUnlockedLevelInTheRecordStore() throws Exception {
        final MainScreen s = newGame();
        byte[] record = storedRecord();
        assertEquals(0, record[0]);
        finishLevel(s);
        record[0] = 1;
        assertArrayEquals("byte 0 raised, the options kept", record, storedRecord());

        // the level menu now offers levels 1 and 2
        levelMenu();
        press(RIGHT);
        assertEquals(1, s.levelIndex);
        press(RIGHT);
        assertEquals(0, s.levelIndex);
        press(SOFT_RIGHT);
    }

    @Test
    public void useKeyOperatesTheSwitchDoorAndTheChargerRefillsHealth() throws Exception {
        final MainScreen s = newGame();

        // at the switch, facing its panel: * opens door 0, and the way north is free
        place(s, ctr(16), ctr(12), NORTH);
        assertEquals(CLOSED, s.cellBits[11][14] & CLOSED);
        step(STAR);
        await("door 0 opens", new Condition() {
            public boolean holds() {
                return (s.cellBits[11][14] & CLOSED) == 0;
            }
        });
        place(s, ctr(14), ctr(12), NORTH);
        for (int i = 0; i < 8 && s.playerY >> 8 != 10; i++) {
            step(UP);
        }
        assertEquals("walked through the door", 10, s.playerY >> 8);

        // at the charger, facing its panel: holding * refills health, 2 a tick from its charge
        place(s, ctr(11), ctr(15), WEST);
        s.health = 50;
        ticks(1);
        hold(STAR, 5);
        ticks(1);
        int refilled = s.health;
        assertTrue("health " + refilled, refilled > 50 && refilled <= 64);
        assertEquals(40 - (refilled - 50), s.entityData[9][7]);
        assertEquals("HUD health", refilled, s.lastHealth);
        ticks(3);
        assertEquals("released: no more refill", refilled, s.health);
    }

    @Test
    public void walkingOverPickupsCollectsThemAndChangesTheHud() throws Exception {
        final MainScreen s = newGame();
        s.health = 50;
        // objects 2..7: weapon 2, its ammo, health, armour, night vision, red key card; each is
        // walked over from 150 units north
        for (int obj = 2; obj <= 7; obj++) {
            place(s, s.entityData[obj][1], s.entityData[obj][2] - 150, SOUTH);
            step(UP);
            assertTrue("object " + obj + " still there after one step", type(s, obj) != 0);
            step(UP);
            final int o = obj;
            await("object " + obj + " collected", new Condition() {
                public boolean holds() {
                    return type(s, o) == 0;
                }
            });
            if (obj == 2) {
                await("weapon 2 raised", new Condition() {
                    public boolean holds() {
                        return s.currentWeapon == 2 && s.shownAmmo == 8;
                    }
                });
            }
        }
        ticks(2);
        assertEquals("ammo of weapon 2 (8 + 8), shown in the HUD", 16, s.shownAmmo);
        assertEquals(16, s.ammo2);
        assertEquals("health 50 + 15 in the HUD", 65, s.lastHealth);
        assertEquals("armour in the HUD", 15, s.lastArmor);
        assertTrue("night vision charged and on", s.nightVision && s.nightvisionCharge > 900);
        assertTrue("red card held", s.redCard);
        assertEquals("red card mark in the HUD", 0xBB0000, pixel(frame(), 8, 118));
    }

    @Test
    public void pickupsTriggerOnlyWithin80UnitsOnBothAxes() throws Exception {
        final MainScreen s = newGame();
        int x = s.entityData[5][1], y = s.entityData[5][2];
        assertEquals(11, type(s, 5));
        // one coordinate changes at a time, so the player never passes through the range
        place(s, x + 80, y + 79, NORTH);
        place(s, x + 80, y + 80, NORTH);
        place(s, x + 79, y + 80, NORTH);
        ticks(1);
        assertEquals("armour 80 units away on one axis is left", 11, type(s, 5));
        assertEquals(0, s.armor);
        place(s, x + 79, y + 79, NORTH);
        ticks(1);
        assertEquals("armour within 79 units on both axes is taken", 0, type(s, 5));
        assertEquals(15, s.armor);
    }

    @Test
    public void doorsOpenOnTouchUnlessSwitchOnlyOrLockedAndCloseWhenLeft() throws Exception {
        final MainScreen s = newGame();

        // the switch-only door ignores a touch, and the switch acts only when faced
        place(s, ctr(14), ctr(12), NORTH);
        step(UP);
        step(UP);
        place(s, ctr(16), ctr(12), SOUTH);
        step(STAR);
        ticks(5);
        assertEquals(CLOSED, s.cellBits[11][14] & CLOSED);

        // the locked door tells which card it needs and stays shut
        place(s, ctr(18), ctr(16), EAST);
        step(UP);
        step(UP);
        ticks(5);
        assertEquals("you need a red card", 1, s.messageId);
        assertEquals(CLOSED, s.cellBits[16][19] & CLOSED);
        assertEquals(18, s.playerX >> 8);

        // the red card unlocks it; then a touch opens it and the player walks through
        place(s, s.entityData[7][1] + 150, s.entityData[7][2], WEST);
        step(UP);
        step(UP);
        assertEquals(0, s.doorData[1][4] & 1 << 23);
        place(s, ctr(18), ctr(16), EAST);
        for (int i = 0; i < 12 && s.playerX >> 8 != 20; i++) {
            step(UP);
        }
        assertEquals("walked through the door", 20, s.playerX >> 8);
        assertEquals(0, s.cellBits[16][19] & CLOSED);
        step(UP);
        step(UP);

        // it closes about 80 ticks after the player left it
        ticks(40);
        assertEquals("still open after 40 ticks", 0, s.cellBits[16][19] & CLOSED);
        long end = System.currentTimeMillis() + 15000;
        while ((s.cellBits[16][19] & CLOSED) == 0) {
            assertTrue("door 1 closes", System.currentTimeMillis() < end);
            ticks(1);
        }
    }

    @Test
    public void levelCounterStartsAtTheChosenLevelAndTheRecordNeverDrops() throws Exception {
        // twice: New Game on the highest level offered (left from level 1 wraps to it), finish it
        for (int round = 0; round < 2; round++) {
            int top = storedRecord()[0];
            MainScreen s = levelMenu();
            press(LEFT);
            assertEquals(top, s.levelIndex);
            startGame();
            assertEquals(top, s.currentLevel);
            finishLevel(s);
            assertEquals(top + 1, storedRecord()[0]);
        }

        // level 1 again: finishing it leaves the higher record as it was
        int top = storedRecord()[0];
        MainScreen s = newGame();
        finishLevel(s);
        assertEquals(1, s.currentLevel);
        assertEquals(top, s.settingsRecord[0]);
        assertEquals(top, storedRecord()[0]);
    }
}
