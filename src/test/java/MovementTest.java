import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Moving, turning and strafing on level 1 (a room of rows 12..19 and columns 11..18, the player
 * placed at column 14, row 18 facing north, a switch-only door in the north wall at column 14, a card-locked
 * door in the east wall at row 16, and a closed room of rows 7..10 and columns 12..16 behind the
 * switch door), and the collision rules they rest on. Positions are 256 units per cell and the
 * player is 95 units from its centre to each side.
 */
public class MovementTest extends Emulator {

    static final int START_X = 14 * 256 + 128, START_Y = 18 * 256 + 128;
    static MainScreen s;

    @BeforeClass
    public static void startLevel1() throws Exception {
        boot();
        press(SELECT);
        press(SELECT);
        s = newGame();
        // Setup: with the reactor flag set the walker stands still and holds fire.
        s.reactorOff = true;
    }

    /** Setup only: places the player while the menu is shown, so no game tick runs meanwhile. */
    static void place(int x, int y, int angle) throws Exception {
        press(SOFT_LEFT);
        await("menu", () -> s.menuShown);
        ticks(1);
        s.playerX = x;
        s.playerY = y;
        s.angleIndex = angle;
        press(SOFT_RIGHT);
        await("game", () -> !s.menuShown);
        ticks(1);
    }

    /** Holds a key until the condition holds, goes on pushing for three ticks, then lets go. */
    static void push(int key, String what, Condition reached) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            await(what, reached);
            ticks(3);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            drain();
        }
    }

    /** Presses a key and waits until the tick has used it and painted. */
    static void step(int key, String what, Condition done) throws Exception {
        press(key);
        await(what, done);
        ticks(1);
    }

    static int[] view() throws InterruptedException {
        return Arrays.copyOfRange(frame(), 22 * 128, 102 * 128);
    }

    static boolean closed(int row, int col) {
        return (s.cellBits[row][col] & 0x40000000) != 0;
    }

    @Test
    public void moveAndTurnWithDigitsAndArrows() throws Exception {
        place(START_X, START_Y, 0);
        int[] v = view();
        step(UP, "a step forward", () -> s.playerY == START_Y - 64);
        assertEquals(START_X, s.playerX);
        assertFalse("the view redraws", Arrays.equals(v, v = view()));
        step(DOWN, "a step back", () -> s.playerY == START_Y);
        step('2', "2 steps forward", () -> s.playerY == START_Y - 64);
        step('8', "8 steps back", () -> s.playerY == START_Y);
        assertEquals(START_X, s.playerX);

        step(RIGHT, "right turns clockwise", () -> s.angleIndex == 1);
        assertFalse("the view redraws", Arrays.equals(v, v = view()));
        step('6', "6 turns clockwise", () -> s.angleIndex == 2);
        step(LEFT, "left turns back", () -> s.angleIndex == 1);
        step('4', "4 turns back", () -> s.angleIndex == 0);
        assertEquals(START_Y, s.playerY);

        push(DOWN, "the south wall (row 20) stops the player", () -> s.playerY == 20 * 256 - 1 - 95);
        assertEquals(20 * 256 - 1 - 95, s.playerY);
        place(START_X, 13 * 256 + 128, 0);
        push('2', "the closed door at row 11 stops the player", () -> s.playerY == 12 * 256 + 95);
        assertEquals(12 * 256 + 95, s.playerY);
        assertEquals(START_X, s.playerX);
        assertTrue(closed(11, 14));
    }

    @Test
    public void aHeldTurnStepsOncePerTickOf100Ms() throws Exception {
        place(START_X, START_Y, 0);
        // A held turn moves the angle on every tick, by 1 for three ticks and by 2 after that.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        long start = System.currentTimeMillis(), elapsed;
        int last = s.angleIndex, steps = 0;
        do {
            Thread.sleep(5);
            int a = s.angleIndex;
            steps += (a - last + 48) % 48;
            last = a;
        } while ((elapsed = System.currentTimeMillis() - start) < 1500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
        drain();
        assertTrue(steps + " steps in " + elapsed + " ms", steps > 0 && steps <= 2 * (elapsed / 100 + 1));
    }

    @Test
    public void strafeSidewaysWithTheSameCollision() throws Exception {
        place(START_X, START_Y, 0);
        int[] v = view();
        step('1', "1 strafes left (west)", () -> s.playerX == START_X - 32);
        assertEquals(START_Y, s.playerY);
        assertFalse("the view redraws", Arrays.equals(v, view()));
        step('3', "3 strafes right (east)", () -> s.playerX == START_X);
        assertEquals(START_Y, s.playerY);
        assertEquals(0, s.angleIndex);

        place(12 * 256 + 128, START_Y, 0);
        push('1', "the west wall (column 10) stops the player", () -> s.playerX == 11 * 256 + 95);
        assertEquals(11 * 256 + 95, s.playerX);
        place(18 * 256, START_Y, 0);
        push('3', "the east wall (column 19) stops the player", () -> s.playerX == 19 * 256 - 1 - 95);
        assertEquals(19 * 256 - 1 - 95, s.playerX);
        assertEquals(START_Y, s.playerY);

        place(START_X, START_Y, 12); // facing east, left is north
        step('1', "1 strafes north", () -> s.playerY == START_Y - 32);
        assertEquals(START_X, s.playerX);
    }

    @Test
    public void wallsStopAndSlideTheMoveInEveryDirection() throws Exception {
        // From the middle of the closed north room into each corner: the first wall reached stops
        // one axis, the move slides along it, and the second wall stops the other.
        int[][] corners = {
            {42, 12 * 256 + 95, 7 * 256 + 95},          // north-west
            {6, 17 * 256 - 1 - 95, 7 * 256 + 95},       // north-east
            {30, 12 * 256 + 95, 11 * 256 - 1 - 95},     // south-west
            {18, 17 * 256 - 1 - 95, 11 * 256 - 1 - 95}, // south-east
        };
        for (final int[] c : corners) {
            place(14 * 256 + 128, 9 * 256, c[0]);
            push(UP, "corner at angle " + c[0], () -> s.playerX == c[1] && s.playerY == c[2]);
            assertEquals("x at angle " + c[0], c[1], s.playerX);
            assertEquals("y at angle " + c[0], c[2], s.playerY);
        }
    }

    @Test
    public void closedDoorsBlock() throws Exception {
        // The switch-only door (11,14) from the north room: touching it does not open it.
        place(14 * 256 + 128, 9 * 256 + 128, 24);
        push(UP, "stopped at the switch door", () -> s.playerY == 11 * 256 - 1 - 95);
        assertEquals(11 * 256 - 1 - 95, s.playerY);
        assertTrue(closed(11, 14));

        // The red-card door (16,19) from the room: it stays closed and asks for the card.
        place(16 * 256 + 128, 16 * 256 + 128, 12);
        push(UP, "stopped at the locked door", () -> s.playerX == 19 * 256 - 1 - 95);
        ticks(10);
        assertEquals(19 * 256 - 1 - 95, s.playerX);
        assertTrue(closed(16, 19));
        assertEquals("you need a red card", 1, s.messageId);
    }
}
