/*
 * Runs the game on its own thread: run() loops forever, and each pass either steps the intro fades
 * and a pending load (while menuShown is true) or plays one full frame, then busy-waits so passes
 * start about 100 ms apart. A play frame goes through these steps in order: view-mode switch,
 * level and countdown timers, damage and HUD change tracking, then turning, movement and collision
 * on the cellFlags grid. It then detects touched entities, handles night vision and calls the
 * render and update helpers. Last come the HUD ammo sync, the fire and use flags, and a
 * synchronous repaint. Every field is public shared state; the one-shot Pressed flags are cleared
 * here once consumed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Canvas that runs the whole game loop on its own thread. While menuShown is true it only steps
 * fades and loading. While it is false it steps one frame of play. Most fields are plain shared
 * state read by the painting and helper methods.
 */
public class GameCanvas extends Canvas implements Runnable {
    public Player player;

    /**
     * Written here only on death (0) and after the last level (3).
     */
    public byte screenState;

    /**
     * Element 0 is compared with currentLevel when a new level starts, and syncSettings(true,
     * true) runs when it is lower.
     */
    public byte[] settingsRecord = {0, 0, 1, 1, 1};

    /**
     * Always set together with messageTimer = 35: 5 for a new level, 6 after the last level, 7 on
     * death.
     */
    public byte messageId;

    /**
     * While true, advanceFrame() runs at the start of every play frame; nothing here clears it.
     */
    public boolean levelDone;

    /**
     * Guards the death branch so its message and screen state are set only once, although the
     * inputs are still cleared every frame.
     */
    public boolean gameOverShown;

    public boolean queued;

    /**
     * Request flag: the next play frame reloads the overlay image for loadedSpriteFrame,
     * reallocates frameBuffer and clears this.
     */
    public boolean spriteFrameReload;

    public boolean weaponChanging;

    public boolean canReset;

    /**
     * Serviced only while the menu shows and no fade runs: refreshView() is called once and the
     * flag is cleared.
     */
    public boolean loading;

    /**
     * ARGB pixels whose alpha is rewritten during intro ticks 11 to 26 and 71 to 86; pixels equal
     * to 0 are left alone.
     */
    public int[] logoPixels = new int[1760];

    /**
     * Faded in together with bannerRgb and effectColorsB during intro ticks 112 to 127.
     */
    public int[] glowPalette = new int[784];

    /**
     * The fade loop walks a fixed 200 entries, so this array and effectColorsB must hold at least
     * 200.
     */
    public int[] bannerRgb = new int[200];

    public int[] effectColorsB = new int[200];

    public int[] imgArrowDown = new int[45];

    /**
     * This field and the view fields down to scanLimit start at the unbordered values that run()
     * restores; the bordered branch replaces all of them together, so a new view field must be set
     * in both branches and given a matching initial value.
     */
    public byte clipMin = 0;

    public byte clipRight = 64;

    public byte maxDistance = 40;

    public byte depthDivisor = 32;

    public byte cameraHeight = 39;

    public byte farDepth = 4;

    public byte firstColumn = 1;

    public byte distanceBias = 2;

    public byte viewLeft = 0;

    public byte viewTop = 20;

    public byte clipBottom = 100;

    public byte scanlineOffset = 0;

    public byte scanLimit = 80;

    public short screenWidth = 128;

    public short scaleFactor = 4096;

    public int focalLength = 0x200000;

    public int depthOffset = 512;

    public int fadeLevel = 32768;

    public int[][] cellRgb = new int[10][25];

    /**
     * Replaced by a fresh all-zero 32 by 32 array each time a new level is built.
     */
    public byte[][] automap = new byte[32][32];

    /**
     * Held flags stay as set until the player dies, which clears them; a Held or Pressed flag with
     * the same direction produces the same move.
     */
    public boolean rightHeld;

    public boolean leftHeld;

    public boolean upHeld;

    public boolean downHeld;

    public boolean strafeRightHeld;

    public boolean strafeLeftHeld;

    /**
     * One-shot flags: each is cleared in the frame that acts on it, so one press gives one frame
     * of turning or movement.
     */
    public boolean rightPressed;

    public boolean leftPressed;

    public boolean upPressed;

    public boolean downPressed;

    public boolean strafeRightPressed;

    public boolean strafeLeftPressed;

    /**
     * Cleared every play frame whether or not a shot starts, so a press made while a weapon change
     * is pending is dropped.
     */
    public boolean firePressed;

    public boolean playerFired;

    public boolean shooting;

    /**
     * Starts true and is set again whenever a new level is built.
     */
    public boolean hudPanelDirty = true;

    public boolean usePressed;

    /**
     * True for exactly one frame after a use request, for whatever code reads it during
     * updateObjects().
     */
    public boolean useActive;

    public boolean nightVision;

    public boolean nightVisionToggle;

    public boolean weaponReload;

    /**
     * Starts true, so the thread runs the intro branch until something else clears this.
     */
    public boolean menuShown = true;

    /**
     * Set when armor, health or the displayed ammo changes; it is never cleared here.
     */
    public boolean hudDirty;

    /**
     * Only looked at while menuShown is true; it takes priority over loading.
     */
    public boolean introFading;

    /**
     * Consumed at the start of the next play frame, which flips bordered and swaps the whole set
     * of view parameters.
     */
    public boolean viewToggleRequested;

    public boolean bordered;

    /**
     * All three cards are cleared when the next level is built.
     */
    public boolean redCard;

    public boolean greenCard;

    public boolean blueCard;

    /**
     * Recomputed every frame from the four corner cells sampled right after the move.
     */
    public boolean touchingEntity;

    /**
     * Heading in 48 steps, 0 to 47, used to index sinTable and cosTable; at 0, moving forward
     * decreases playerY.
     */
    public int angleIndex;
    /**
     * Fixed-point map coordinates: value >> 8 is the cell index, and the player is a box reaching
     * 95 units to each side of this point.
     */
    public int playerX;
    public int playerY;
    /**
     * Position and angle before this frame's move; collision snaps back relative to lastX and
     * lastY.
     */
    public int lastAngle;
    public int lastX;
    public int lastY;
    /**
     * Scratch coordinates for the collision probes, rewritten before each test.
     */
    public int probeX;
    public int probeY;
    public int probeX2;
    public int probeY2;
    /**
     * Time in milliseconds, truncated to int, at which the current pass started; the limiter waits
     * until 100 ms after it.
     */
    public int tickStart;
    public int messageIndex;
    /**
     * Fade step counter during the intro; during play it is overwritten with the entityTable index
     * of the last touched entity.
     */
    public int introTicks;
    /**
     * Cells under the four box corners, sampled after the move but before collision pushes the
     * player back.
     */
    public int cornerCellNW;
    public int cornerCellNE;
    public int cornerCellSE;
    public int cornerCellSW;
    /**
     * Consecutive frames spent turning each way; from the fourth frame on, turning goes twice as
     * fast.
     */
    public int rightTurnTicks;
    public int leftTurnTicks;
    /**
     * 1610612864 is 0x60000080: a cell with bit 0x80, 0x20000000 or 0x40000000 set blocks
     * movement.
     */
    public int blockMask;
    public int weaponShade;

    public byte currentLevel;

    /**
     * Countdown that drives tile swaps and message scrolling, then starts levelEndTimer when it
     * reaches 0.
     */
    public byte bombTimer;

    public short messageTimer;

    /**
     * Counts down once per frame while night vision is on; going below 0 turns night vision off.
     */
    public short nightvisionCharge;

    /**
     * Firing is allowed only while this is 0.
     */
    public byte nextWeapon;

    public byte currentWeapon;

    public byte loadedSpriteFrame;

    /**
     * Copy of the current weapon's ammo counter, updated each frame so HUD changes can be
     * detected.
     */
    public byte shownAmmo;

    public byte ammo1;

    public byte ammo2;

    public byte ammo3;

    /**
     * Frames left before the level advances; it reaches 0 on the tenth frame counting the frame
     * that sets it.
     */
    public byte levelEndTimer;

    /**
     * Clamped health from the last frame; the death check uses this rather than health.
     */
    public int lastHealth;

    public int health;

    /**
     * Damage gathered for the current frame only; run() applies it to armor and health, then
     * resets it to 0.
     */
    public int damage;

    public int lastArmor;

    public int armor;

    /**
     * Rows indexed by entity; touching an entity reads column 4 as flag bits and writes columns 4,
     * 6 and 7.
     */
    public int[][] entityTable;

    /**
     * Indexed by angleIndex, so each table needs entries 0 to 47.
     */
    public short[] sinTable;
    public short[] cosTable;

    /**
     * Its first 64 entries are zeroed each frame between renderFrame() and renderCells().
     */
    public int[] depthBuffer;

    /**
     * Reallocated as 10240 zeroed ints (128 times 80, the unbordered screenWidth times scanLimit)
     * after each view toggle and each image reload; the reference is dropped before loading.
     */
    public int[] frameBuffer;

    /**
     * When night vision turns on, the reload masks these pixels down to green and part of the
     * alpha.
     */
    public int[] muzzleFlash;

    /**
     * Map grid indexed [y >> 8][x >> 8]; bit 0x400000 marks cells under the player, bit 0x100
     * marks a touchable entity, and bits 16 to 20 hold that entity's 1-based index.
     */
    public int[][] cellFlags;

	/**
	 * Never returns; each pass runs one menu step or one play frame, then the frame limiter.
	 */
	public void run( ) {
		while (true) {
            if (menuShown) {
                // introTicks is the fade step counter here; during play it also holds the index of
                // the entity last touched. Each band of values drives one fade. Pixels equal to 0
                // are skipped so fully transparent pixels stay transparent.
                if (introFading) {                          // handle fade in/out
                    // Ticks below 112 run the logo and frameBuffer fades; 112 to 127 run the
                    // palette fades; ticks 27 to 70 and 87 to 111 only repaint.
                    if (introTicks < 112) {
                        // Logo fade-in: tick 20 gives nibble 9, so alpha 0x90; tick 26 gives 0xF0,
                        // the highest level this reaches.
                        if (introTicks > 10 && introTicks < 27) {
                            for (int i = 0; i < logoPixels.length; i++) {
                                int pixel = logoPixels[i];
                                if (pixel != 0)
                                    logoPixels[i] = pixel & 0xFFFFFF | (introTicks - 11) << 28;
                            }

                        }
                        // Background fade runs on ticks 78 to 85 and touches every pixel: tick 85
                        // gives (7 << 1) * 17 = 238, alpha 0xEE.
                        if (introTicks > 77 && introTicks < 86) {
                            for (int i = 0; i < frameBuffer.length; i++)
                                frameBuffer[i] = frameBuffer[i] & 0xFFFFFF | (introTicks - 78 << 1) * 17 << 24;

                        }
                        // Logo fade-out counts down: tick 71 gives nibble 15 and tick 86 gives 0,
                        // fully transparent.
                        if (introTicks > 70 && introTicks < 87) {
                            for (int i = 0; i < logoPixels.length; i++) {
                                int pixel = logoPixels[i];
                                if (pixel != 0)
                                    logoPixels[i] = 86 - introTicks << 28 | 0xFFFFFF & pixel;
                            }

                        }
                    } else if (introTicks < 128) {
                        // At the held tick 127 the nibble is 15, so alpha 0xF0 is written again on
                        // every later pass.
                        for (int i = 0; i < glowPalette.length; i++) {
                            int pixel = glowPalette[i];
                            if (pixel != 0)
                                glowPalette[i] = pixel & 0xFFFFFF | (introTicks - 112) << 28;
                        }

                        for (int i = 0; i < 200; i++) {
                            int bannerPixel = bannerRgb[i];
                            if (bannerPixel != 0)
                                bannerRgb[i] = bannerPixel & 0xFFFFFF | (introTicks - 112) << 28;
                            int effectPixel = effectColorsB[i];
                            if (effectPixel != 0)
                                effectColorsB[i] = effectPixel & 0xFFFFFF | (introTicks - 112) << 28;
                        }

                    }
                    // The counter stops at 127, so the last fade state is held. Each step, the last
                    // one included, is painted synchronously so every alpha level reaches the screen.
                    if (introTicks < 127)
                        introTicks++;
                    this.repaint();
                    serviceRepaints();
                }
                else if (loading) {
                    // Runs once per request; while neither fade nor load is pending, the menu
                    // branch does nothing except wait out the limiter.
                    refreshView();
                    loading = false;
                }
            } else {
                // The toggle is applied before anything is rendered, so the whole frame uses one
                // consistent set of view values.
                if (viewToggleRequested) {
                    bordered = !bordered;
                    if (bordered) {
                        clipMin = 8;
                        clipRight = 56;
                        maxDistance = 30;
                        focalLength = 0x120000;
                        depthOffset = 384;
                        fadeLevel = 24576;
                        depthDivisor = 24;
                        cameraHeight = 29;
                        farDepth = 3;
                        firstColumn = 17;
                        screenWidth = 112;
                        distanceBias = 1;
                        scaleFactor = 3072;
                        viewLeft = 16;
                        viewTop = 30;
                        clipBottom = 90;
                        scanlineOffset = 10;
                        scanLimit = 70;
                    } else {
                        clipMin = 0;
                        clipRight = 64;
                        maxDistance = 40;
                        focalLength = 0x200000;
                        depthOffset = 512;
                        fadeLevel = 32768;
                        depthDivisor = 32;
                        cameraHeight = 39;
                        farDepth = 4;
                        firstColumn = 1;
                        screenWidth = 128;
                        distanceBias = 2;
                        scaleFactor = 4096;
                        viewLeft = 0;
                        viewTop = 20;
                        clipBottom = 100;
                        scanlineOffset = 0;
                        scanLimit = 80;
                    }
                    viewToggleRequested = false;
                    // The buffer is allocated anew so its size and contents start fresh under the
                    // new view settings.
                    frameBuffer = null;
                    frameBuffer = new int[10240];
                }

                if (levelDone) {
                    advanceFrame();
                }

                // Countdown sequence: tiles swap at 65, the message scrolls by 4 per frame below
                // 65 (wrapping from past 128 back to 4), and at 0 other tiles load and the 10-frame
                // levelEndTimer delay starts.
                if (bombTimer > 0) {
                    // The counter is decremented first, so the tile swap fires on the frame it
                    // moves from 66 to 65.
                    bombTimer--;
                    if (bombTimer == 65)
                        loadTiles(8, 9);
                    if (bombTimer < 65) {
                        scroll(messageIndex);
                        messageIndex += 4;
                        if (messageIndex > 128)
                            messageIndex = 4;
                    }
                    if (bombTimer < 1) {
                        // levelEndTimer is decremented in this same frame, leaving 9.
                        levelEndTimer = 10;
                        bombTimer = 0;
                        loadTiles(7, 8);
                    }
                }
                if (levelEndTimer > 0) {
                    levelEndTimer--;
                    if (levelEndTimer < 1) {
                        // When the delay ends the game moves to the next level. Levels below 6
                        // are built; level 6 and above switches to screen state 3.
                        currentLevel = (byte) (currentLevel + 1);
                        // Each new level resets the message, HUD panel and key cards, calls
                        // prepareWalls() before buildLevel(false), and gives a fresh automap.
                        if (currentLevel < 6) {
                            messageTimer = 35;
                            hudPanelDirty = true;
                            blueCard = false;
                            greenCard = false;
                            redCard = false;
                            messageId = 5;
                            prepareWalls();
                            buildLevel(false);
                            automap = new byte[32][32];
                            // settingsRecord[0] is only written through syncSettings, so it is
                            // called only when the player reaches a level beyond the stored one.
                            if (settingsRecord[0] < currentLevel) {
                                syncSettings(true, true);
                            }
                        } else {
                            messageTimer = 35;
                            messageId = 6;
                            screenState = 3;
                        }
                    }
                }

                // damage is this frame's damage; it is zeroed below so damage never carries
                // over between frames. Damage beyond armor spills into health. Example: armor
                // 5, damage 8 gives armor -3, so health drops by 3 and armor becomes 0.
                // Both values are then clamped to 0..99.
                armor -= damage;
                if (armor < 0) {
                    health += armor;
                    armor = 0;
                }

                if (armor > 99)
                    armor = 99;
                if (health < 0)
                    health = 0;
                if (health > 99)
                    health = 99;

                // Comparing with the last values marks the HUD dirty only on a real change, not
                // every frame.
                if (armor != lastArmor) {
                    hudDirty = true;
                    lastArmor = armor;
                }
                if (health != lastHealth) {
                    hudDirty = true;
                    lastHealth = health;
                }
                damage = 0;

                // With health gone, every input flag is cleared each frame so the player can no
                // longer move. The game-over sound and screen fire only once, guarded by
                // gameOverShown.
                if (lastHealth < 1) {
                    firePressed = false;
                    strafeRightPressed = false;
                    strafeRightHeld = false;
                    strafeLeftPressed = false;
                    strafeLeftHeld = false;
                    rightPressed = false;
                    rightHeld = false;
                    leftPressed = false;
                    leftHeld = false;
                    downPressed = false;
                    downHeld = false;
                    upPressed = false;
                    upHeld = false;
                    if (!gameOverShown) {
                        gameOverShown = true;
                        messageId = 7;
                        screenState = 0;
                        messageTimer = 35;
                    }
                }
                // Uses the same release, load and reallocate order as the view toggle and weapon
                // reload.
                if (spriteFrameReload) {
                    frameBuffer = null;
                    loadOverlayImage(loadedSpriteFrame);
                    frameBuffer = new int[10240];
                    spriteFrameReload = false;
                }
                // take the player off the map cells it covered last frame
                cellFlags[playerY - 95 >> 8][playerX + 95 >> 8] &= ~0x400000;
                cellFlags[playerY + 95 >> 8][playerX + 95 >> 8] &= ~0x400000;
                cellFlags[playerY + 95 >> 8][playerX - 95 >> 8] &= ~0x400000;
                cellFlags[playerY - 95 >> 8][playerX - 95 >> 8] &= ~0x400000;
                cellFlags[playerY >> 8][playerX >> 8] &= ~0x400000;

                // Saved before any input is applied; the collision code below snaps relative to
                // these values.
                lastAngle = angleIndex;
                lastX = playerX;
                lastY = playerY;

                // Right turning wins over left: while right is active, left input is ignored and
                // its run counter is reset.
                if (!rightHeld && !rightPressed) {
                    rightTurnTicks = 0;
                    if (!leftHeld && !leftPressed) {
                        leftTurnTicks = 0;
                    } else {
                        leftPressed = false;
                        leftTurnTicks++;
                        if (leftTurnTicks < 4)
                            angleIndex--;
                        else
                            angleIndex -= 2;
                        // The wrap resets to 47 rather than carrying the remainder: 1 minus 2
                        // gives -1 and 0 minus 2 gives -2, and both become 47.
                        if (angleIndex < 0)
                            angleIndex = 47;
                    }
                } else {
                    rightPressed = false;
                    leftTurnTicks = 0;
                    rightTurnTicks++;
                    if (rightTurnTicks < 4)
                        angleIndex++;
                    else
                        angleIndex += 2;
                    // Likewise 46 + 2 = 48 and 47 + 2 = 49 both become 0.
                    if (angleIndex > 47)
                        angleIndex = 0;
                }
                // Forward and back moves use >>4, while side steps use the perpendicular axis at
                // >>5, so moving forward or back covers twice the distance per frame.
                if (upHeld | upPressed) {
                    // Only one move per frame, checked in this order: forward, back, strafe left,
                    // strafe right.
                    upPressed = false;
                    playerY -= cosTable[angleIndex] >> 4;
                    playerX += sinTable[angleIndex] >> 4;
                } else if (!downHeld && !downPressed) {
                    if (!strafeLeftHeld && !strafeLeftPressed) {
                        if (strafeRightHeld || strafeRightPressed) {
                            strafeRightPressed = false;
                            playerY += sinTable[angleIndex] >> 5;
                            playerX += cosTable[angleIndex] >> 5;
                        }
                    } else {
                        strafeLeftPressed = false;
                        playerY -= sinTable[angleIndex] >> 5;
                        playerX -= cosTable[angleIndex] >> 5;
                    }
                } else {
                    downPressed = false;
                    playerY += cosTable[angleIndex] >> 4;
                    playerX -= sinTable[angleIndex] >> 4;
                }

                // Sampled before collision, so an entity in a cell that blocks the move still
                // counts as touched.
                cornerCellNW = cellFlags[playerY - 95 >> 8][playerX + 95 >> 8];
                cornerCellNE = cellFlags[playerY + 95 >> 8][playerX + 95 >> 8];
                cornerCellSE = cellFlags[playerY + 95 >> 8][playerX - 95 >> 8];
                cornerCellSW = cellFlags[playerY - 95 >> 8][playerX - 95 >> 8];
                // collision against blocking cells, pushing the player back to the cell edge
                blockMask = 1610612864;
                // Each branch fixes X first, testing the new leading edge over the old vertical
                // extent, then fixes Y using the corrected X, so a diagonal move into a wall keeps
                // sliding along it.
                if (lastY >= playerY) {
                    if (lastX >= playerX) {
                        // Moving left into a blocked cell puts the box's left edge on the cell
                        // boundary: lastX 360, playerX 340 gives (265 >> 8 << 8) + 95 = 351.
                        probeX = playerX - 95;
                        probeY = lastY - 95;
                        probeY2 = lastY + 95;
                        if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                            playerX = (lastX - 95 >> 8 << 8) + 95;
                        probeX = playerX - 95;
                        probeX2 = playerX + 95;
                        probeY = playerY - 95;
                        if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY >> 8][probeX2 >> 8] & blockMask) != 0) {
                            playerY = (lastY - 95 >> 8 << 8) + 95;
                        }
                    } else {
                        // Moving right puts the right edge on the last unit of the current cell:
                        // lastX 150 gives (501 >> 8 << 8) - 96 = 160, whose edge is 255.
                        probeX = playerX + 95;
                        probeY = lastY - 95;
                        probeY2 = lastY + 95;
                        if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                            playerX = (lastX + 256 + 95 >> 8 << 8) - 1 - 95;
                        probeX = playerX - 95;
                        probeX2 = playerX + 95;
                        probeY = playerY - 95;
                        if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY >> 8][probeX2 >> 8] & blockMask) != 0) {
                            playerY = (lastY - 95 >> 8 << 8) + 95;
                        }
                    }
                } else if (lastX >= playerX) {
                    // Same tests as above with the vertical probe order swapped; a downward block
                    // snaps Y the way a rightward block snaps X.
                    probeX = playerX - 95;
                    probeY = lastY + 95;
                    probeY2 = lastY - 95;
                    if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                        playerX = (lastX - 95 >> 8 << 8) + 95;
                    probeX = playerX - 95;
                    probeX2 = playerX + 95;
                    probeY = playerY + 95;
                    if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY >> 8][probeX2 >> 8] & blockMask) != 0) {
                        playerY = (lastY + 256 + 95 >> 8 << 8) - 1 - 95;
                    }
                } else {
                    probeX = playerX + 95;
                    probeY = lastY + 95;
                    probeY2 = lastY - 95;
                    if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                        playerX = (lastX + 256 + 95 >> 8 << 8) - 1 - 95;
                    probeX = playerX + 95;
                    probeX2 = playerX - 95;
                    probeY = playerY + 95;
                    if ((cellFlags[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellFlags[probeY >> 8][probeX2 >> 8] & blockMask) != 0) {
                        playerY = (lastY + 256 + 95 >> 8 << 8) - 1 - 95;
                    }
                }
                // (cell << 11) >>> 27 keeps bits 16 to 20; a stored value of 3 gives entity index
                // 2. When several corners match, the last test wins.
                touchingEntity = false;
                if ((cornerCellNW & 0x100) > 0) {
                    introTicks = (cornerCellNW << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                if ((cornerCellNE & 0x100) > 0) {
                    introTicks = (cornerCellNE << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                if ((cornerCellSE & 0x100) > 0) {
                    introTicks = (cornerCellSE << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                if ((cornerCellSW & 0x100) > 0) {
                    introTicks = (cornerCellSW << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                // Only entities whose column 4 has neither 0x100000 nor 0x1000 react: column 7
                // becomes 1, column 6 becomes 80 and bit 0x400000 is cleared.
                if (touchingEntity && (entityTable[introTicks][4] & 0x101000) == 0) {
                    entityTable[introTicks][7] = 1;
                    entityTable[introTicks][4] = entityTable[introTicks][4] & ~0x400000;
                    entityTable[introTicks][6] = 80;
                }
                // mark the map cells the player now covers
                cellFlags[playerY - 95 >> 8][playerX + 95 >> 8] = cellFlags[playerY - 95 >> 8][playerX + 95 >> 8] | 0x400000;
                cellFlags[playerY + 95 >> 8][playerX + 95 >> 8] = cellFlags[playerY + 95 >> 8][playerX + 95 >> 8] | 0x400000;
                cellFlags[playerY + 95 >> 8][playerX - 95 >> 8] = cellFlags[playerY + 95 >> 8][playerX - 95 >> 8] | 0x400000;
                cellFlags[playerY - 95 >> 8][playerX - 95 >> 8] = cellFlags[playerY - 95 >> 8][playerX - 95 >> 8] | 0x400000;
                cellFlags[playerY >> 8][playerX >> 8] = cellFlags[playerY >> 8][playerX >> 8] | 0x400000;
                // Each nightVisionToggle request toggles night vision. While it is on,
                // nightvisionCharge counts down, and once it goes below zero night vision switches
                // off. Either change triggers the reload below.
                if (nightVisionToggle) {
                    nightVisionToggle = false;
                    nightVision = !nightVision;
                    weaponReload = true;
                }
                if (nightVision) {
                    nightvisionCharge--;
                    if (nightvisionCharge < 0) {
                        nightVision = false;
                        weaponReload = true;
                    }
                }
                // A weapon change requested elsewhere and a night-vision change both end up in
                // this reload.
                if (weaponReload) {
                    frameBuffer = null;
                    loadTileImages(currentWeapon);
                    frameBuffer = new int[10240];
                    // The mask keeps the green channel and part of the alpha: 0xFF123456 becomes
                    // 0xB0003400.
                    if (nightVision)
                        for (int i = 0; i < muzzleFlash.length; i++)
                            muzzleFlash[i] = muzzleFlash[i] & 0xB000FF00;

                    weaponReload = false;
                    weaponShade = -1;
                }
                // renderFrame() runs before the depth clear, and renderCells(), updatePlatforms(),
                // renderWalls() and renderColumns() run after it in that order.
                renderFrame();
                for (int i = 0; i < 64; i++)
                    depthBuffer[i] = 0;

                renderCells();
                updatePlatforms();
                renderWalls();
                renderColumns();
                // currentWeapon 1..3 chooses which counter is mirrored into shownAmmo. Other values
                // leave shownAmmo unchanged.
                switch (currentWeapon) {
                    default:
                        break;

                    case 1:
                        if (shownAmmo != ammo1) {
                            shownAmmo = ammo1;
                            hudDirty = true;
                        }
                        break;

                    case 2:
                        if (shownAmmo != ammo2) {
                            shownAmmo = ammo2;
                            hudDirty = true;
                        }
                        break;

                    case 3:
                        if (shownAmmo != ammo3) {
                            shownAmmo = ammo3;
                            hudDirty = true;
                        }
                        break;
                }
                // Called on every frame in which the displayed ammo is 0 and weaponChanging is
                // false.
                if (shownAmmo == 0 && !weaponChanging)
                    selectWeapon(currentWeapon, false);
                // Needs a fire press, no pending weapon change and ammo left; playerFired and
                // shooting are not cleared here.
                if (firePressed && nextWeapon == 0 && shownAmmo > 0) {
                    playerFired = true;
                    shooting = true;
                }
                firePressed = false;
                // useActive is cleared before usePressed can set it, so it stays true for exactly
                // one frame after a use request.
                if (useActive)
                    useActive = false;
                if (usePressed) {
                    usePressed = false;
                    useActive = true;
                }
                // Objects and notes update after input and rendering, so they see this frame's
                // useActive and shooting flags.
                updateObjects();
                updateNotes();
                // serviceRepaints() blocks until paint finishes, so drawing never overlaps the
                // next frame's changes to shared state.
                this.repaint();
                serviceRepaints();
            }

            // frame limiter: wait until 100 ms after the previous frame
            int deadline = tickStart + 100;
            // Subtracting instead of comparing copes with wrap of the truncated clock. Example:
            // tickStart 1000 spins until the clock passes 1100; a frame slower than 100 ms does
            // not wait at all.
            for (Thread.yield(); deadline - (int) System.currentTimeMillis() >= 0;) {
                continue;
            }
            // The mark is taken after the wait, so the next frame's deadline counts from the true
            // start of that frame.
            tickStart = (int) System.currentTimeMillis();
        }
    }
}
