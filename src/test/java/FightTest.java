import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Fire (5), change weapon (0), night vision (#) and death on level 1, which holds a walking
 * gunner (object 1) in its own room, weapon 2 (object 2) with its ammo (3) and night vision (6).
 * Each test starts a new game from the menu.
 */
public class FightTest extends Emulator {

    static final int FIRE = 53, CHANGE_WEAPON = 48, NIGHT_VISION = 35, STRAFE_LEFT = 49, STRAFE_RIGHT = 51;
    static final int WALKER = 1;

    /** Set when a painted frame shows a hit mark. */
    static volatile boolean markSeen;

    @BeforeClass
    public static void start() throws Exception {
        boot();
        press(SELECT);
        press(SELECT);
        // every painted frame is looked at for the hit marks, which last one frame
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                int[] f = new int[128 * 128];
                image.getRGB(f, 0, 128, 0, 0, 128, 128);
                markSeen |= hitMarked(f);
            }
        });
    }

    /** Presses up and waits until the player has stepped forward. */
    static void stepForward(final MainScreen s) throws Exception {
        final int x = s.playerX, y = s.playerY;
        press(UP);
        await("a step", new Condition() {
            public boolean holds() {
                return s.playerX != x || s.playerY != y;
            }
        });
    }

    static int hp(MainScreen s) {
        return s.entityData[WALKER][0] >>> 10 & 0x3FF;
    }

    static int state(MainScreen s) {
        return s.entityData[WALKER][10] & 0x7F;
    }

    /**
     * Waits until the walker stands to fire (its cycle at 1..3; shots follow at 5, 7, 9), then, as
     * setup, brings the player to at most 1.5 cells from it along the line between them (inside
     * the one room) and turns him to the nearest of the 48 angles that faces it.
     */
    static void faceStandingWalker(final MainScreen s) throws Exception {
        if (s.playerY < ctr(21)) {
            // setup: into the walker's room (columns 11-18, rows 21-24), where it can see him
            s.playerX = ctr(16);
            s.playerY = ctr(22);
        }
        await("the walker stands to fire", new Condition() {
            public boolean holds() {
                return state(s) > 0 && state(s) < 4;
            }
        });
        double dx = s.playerX - s.entityData[WALKER][1], dy = s.playerY - s.entityData[WALKER][2];
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d > 384) {
            s.playerX = s.entityData[WALKER][1] + (int) (dx * 384 / d);
            s.playerY = s.entityData[WALKER][2] + (int) (dy * 384 / d);
        }
        double a = Math.atan2(s.entityData[WALKER][1] - s.playerX, s.playerY - s.entityData[WALKER][2]);
        s.angleIndex = (int) ((Math.round(a * 24 / Math.PI) + 48) % 48);
    }

    /** Fires once and waits until the shot is over: the round is spent and the hit applied. */
    static void fire(final MainScreen s) throws Exception {
        final int rounds = s.shownAmmo;
        press(FIRE);
        await("shot " + rounds, new Condition() {
            public boolean holds() {
                return s.shownAmmo == rounds - 1 && !s.shooting && !s.shotPending;
            }
        });
    }

    /** One of the four translucent red marks that show from which side a hit came. */
    static boolean hitMarked(int[] f) {
        int[] marks = {pixel(f, 64, 36), pixel(f, 110, 70), pixel(f, 64, 84), pixel(f, 16, 70)};
        for (int p : marks) {
            if ((p >> 16 & 0xFF) > (p >> 8 & 0xFF) + 40) {
                return true;
            }
        }
        return false;
    }

    /** The weapon in hand, painted at the bottom right of the view, as 0xRRGGBB. */
    static int weaponPixel() throws Exception {
        return pixel(frame(), 112, 96);
    }

    static boolean green(int p) {
        return (p >> 8 & 0xFF) > (p >> 16 & 0xFF) + 64 && (p >> 8 & 0xFF) > (p & 0xFF) + 64;
    }

    /**
     * Lets the walker's shots of one cycle pass, holding a key if one is given; returns the rolls
     * taken on the {poor, good} pattern.
     */
    static int[] oneVolley(final MainScreen s, int holdKey) throws Exception {
        int poor = s.patternCursors[0], good = s.patternCursors[1];
        if (holdKey != 0) {
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(holdKey);
        }
        await("the walker's volley", new Condition() {
            public boolean holds() {
                return state(s) > 9 || state(s) == 0;
            }
        });
        if (holdKey != 0) {
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(holdKey);
        }
        ticks(1); // the damage of the last shot is taken on the next tick
        return new int[] {(s.patternCursors[0] - poor + 12) % 12, (s.patternCursors[1] - good + 12) % 12};
    }

    /** The hits among the last rolls taken on a pattern (row 0 poor, 1 good). */
    static int hits(MainScreen s, int row, int rolls) {
        int hits = 0;
        for (int i = 0; i < rolls; i++) {
            hits += s.patternTable[row][(s.patternCursors[row] - i + 12) % 12];
        }
        return hits;
    }

    /**
     * Stands the player still before the walker (setup, as in faceStandingWalker) for its volleys
     * until one hits; returns what that volley costs: 4 points a hit at this range.
     */
    static int volleysUntilHit(MainScreen s) throws Exception {
        for (int volley = 0; volley < 5; volley++) {
            faceStandingWalker(s);
            int[] rolls = oneVolley(s, 0);
            assertEquals("a still player is rolled on the good pattern", 0, rolls[0]);
            int hits = hits(s, 1, rolls[1]);
            if (hits > 0) {
                return 4 * hits;
            }
        }
        fail("no hit in 5 volleys");
        return 0;
    }

    static void waitForWeapon(final MainScreen s, final int weapon) throws Exception {
        await("weapon " + weapon + " up", new Condition() {
            public boolean holds() {
                return s.currentWeapon == weapon && s.nextWeapon == 0 && s.weaponOffset == 0 && !s.weaponChanging;
            }
        });
        ticks(1);
    }

    @Test
    public void fireHitsAndKillsTheGunnerWhoFiresBack() throws Exception {
        // options: vibration on
        final MainScreen s = screen();
        press(DOWN);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(MainScreen.MODE_OPTIONS, s.menuPage);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(LEFT);
        press(SOFT_LEFT);
        assertTrue("vibration option on", s.vibrationOn);

        newGame();
        assertEquals(100, hp(s));
        faceStandingWalker(s);
        fire(s);
        assertEquals(11, s.ammo1);
        assertEquals(75, hp(s));

        // the walker fires back: health drops and the side of the hit is marked on the view (the
        // paint step that marks it also asks for the vibration, as the option is on)
        markSeen = false;
        int cost = volleysUntilHit(s);
        assertEquals(99 - cost, s.health);
        assertTrue("a hit is marked", markSeen);

        for (int shot = 0; shot < 3; shot++) {
            faceStandingWalker(s);
            fire(s);
        }
        assertEquals(8, s.ammo1);
        assertEquals(0, hp(s));
        await("the walker dies and falls", new Condition() {
            public boolean holds() {
                return (s.entityData[WALKER][0] & 0x3FF) == 3;
            }
        });
    }

    /** Setup: puts the player one cell off an object, facing it; three steps reach it. */
    static void walkOnto(MainScreen s, int x, int y, int angle) throws Exception {
        s.playerX = x;
        s.playerY = y;
        s.angleIndex = angle;
        stepForward(s);
        stepForward(s);
        stepForward(s);
    }

    /** Setup: walks onto weapon 2 from one cell south and waits until it is up. */
    static void takeWeaponTwo(MainScreen s) throws Exception {
        walkOnto(s, ctr(12), ctr(14), 0);
        waitForWeapon(s, 2);
    }

    @Test
    public void zeroChangesWeaponAfterWeaponTwoIsPickedUp() throws Exception {
        final MainScreen s = newGame();
        int grey = weaponPixel();

        takeWeaponTwo(s);
        assertEquals("weapon 2 comes with 8 rounds, shown in the HUD", 8, s.shownAmmo);
        int blue = weaponPixel();
        assertTrue("weapon 2 is drawn: " + Integer.toHexString(blue), (blue & 0xFF) > (blue >> 16 & 0xFF) + 32);

        // its ammo lies one cell east
        s.angleIndex = 12;
        for (int i = 0; i < 4; i++) {
            stepForward(s);
        }
        await("ammo for weapon 2 is taken", new Condition() {
            public boolean holds() {
                return s.shownAmmo == 16;
            }
        });

        press(CHANGE_WEAPON);
        waitForWeapon(s, 1);
        assertEquals(12, s.shownAmmo);
        assertEquals(grey, weaponPixel());
        press(CHANGE_WEAPON);
        waitForWeapon(s, 2);
        assertEquals(16, s.shownAmmo);
        assertEquals(blue, weaponPixel());
    }

    @Test
    public void hashSwitchesNightVisionOnAndOffAfterItIsPickedUp() throws Exception {
        final MainScreen s = newGame();
        press(NIGHT_VISION);
        ticks(2);
        assertFalse("no night vision before it is picked up", s.nightVision);

        // setup: from one cell north of the night vision, facing south
        walkOnto(s, ctr(17), ctr(12), 24);
        await("night vision is taken and on", new Condition() {
            public boolean holds() {
                return s.nightVision && s.nightvisionCharge > 900;
            }
        });
        ticks(2);
        assertTrue("the weapon is tinted green", green(weaponPixel()));

        press(NIGHT_VISION);
        ticks(2);
        assertFalse(s.nightVision);
        int plain = weaponPixel();
        assertEquals("the weapon in plain colours: " + Integer.toHexString(plain), plain >> 8 & 0xFF, plain & 0xFF);

        press(NIGHT_VISION);
        ticks(2);
        assertTrue(s.nightVision);
        assertTrue(green(weaponPixel()));
    }

    @Test
    public void whenHealthRunsOutTheGameEndsAndTheMenuComesBack() throws Exception {
        final MainScreen s = newGame();
        s.health = 4; // setup: one close hit is enough
        volleysUntilHit(s);
        assertEquals(0, s.health);
        assertEquals("game over", 7, s.messageId);
        press(FIRE);
        ticks(2);
        assertEquals("no more shots", 12, s.ammo1);

        await("the menu is back", new Condition() {
            public boolean holds() {
                return s.menuShown;
            }
        });
        assertEquals(MainScreen.MODE_MAIN, s.menuPage);
        assertFalse("nothing to resume", s.initialized);
        int[] menu = frame();
        press(DOWN);
        assertEquals(MainScreen.MENU_HELP, s.menuIndex);
        assertFalse(java.util.Arrays.equals(menu, frame()));
    }

    @Test
    public void damageComesOffArmourFirstThenHealthWhichStopsAtZero() throws Exception {
        final MainScreen s = newGame();
        s.armor = 2; // setup: a little armour, half the health
        s.health = 50;
        int cost = volleysUntilHit(s);
        assertEquals("armour is used up first", 0, s.armor);
        assertEquals("the rest comes off health", 52 - cost, s.health);

        s.health = 2;
        volleysUntilHit(s);
        assertEquals(0, s.health);
        assertEquals(0, s.lastHealth);
    }

    @Test
    public void gunnersRollTheGoodPatternOnAStillPlayerAndThePoorOneOnAMovingOne() throws Exception {
        final MainScreen s = newGame();
        // still, 1.5 cells away: good pattern (8 of 12 hit), 4 points a hit
        faceStandingWalker(s);
        int health = s.health;
        int[] still = oneVolley(s, 0);
        assertEquals(0, still[0]);
        assertTrue(still[1] > 0);
        assertEquals(4 * hits(s, 1, still[1]), health - s.health);

        // strafing towards the middle of the room (15,22): poor pattern (4 of 12)
        faceStandingWalker(s);
        double a = s.angleIndex * Math.PI / 24;
        boolean left = -Math.cos(a) * (ctr(15) - s.playerX) - Math.sin(a) * (ctr(22) - s.playerY) > 0;
        health = s.health;
        int[] moving = oneVolley(s, left ? STRAFE_LEFT : STRAFE_RIGHT);
        assertEquals(0, moving[1]);
        assertTrue(moving[0] > 0);
        assertEquals(4 * hits(s, 0, moving[0]), health - s.health);
    }

    @Test
    public void aShotNeedsARoundAndTheWeaponUpAndAnEmptyWeaponGivesWayToOneWithAmmo() throws Exception {
        final MainScreen s = newGame();
        s.ammo1 = 1; // setup: the last round of weapon 1
        await("the HUD shows it", new Condition() {
            public boolean holds() {
                return s.shownAmmo == 1;
            }
        });
        fire(s);
        assertEquals(0, s.ammo1);
        press(FIRE);
        ticks(3);
        assertEquals("no shot without ammo", 0, s.ammo1);
        assertFalse(s.shooting);

        // weapon 2 (8 rounds) is picked up and selected
        takeWeaponTwo(s);

        // 0 brings up the empty weapon 1, which then gives way to weapon 2 again
        press(CHANGE_WEAPON);
        await("weapon 1 up", new Condition() {
            public boolean holds() {
                return s.currentWeapon == 1;
            }
        });
        waitForWeapon(s, 2);

        // no shot while the weapon is being changed; then a shot takes a round of weapon 2 only
        press(CHANGE_WEAPON);
        press(FIRE);
        ticks(2);
        assertFalse(s.shooting);
        assertEquals(8, s.ammo2);
        waitForWeapon(s, 2);
        fire(s);
        assertEquals(7, s.ammo2);
        assertEquals(0, s.ammo1);
    }
}
