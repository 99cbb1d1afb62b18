/*
 * Drives the game's screen and key input on a MIDP Canvas. The constructor builds fixed tables and
 * buffers, cuts the UI bitmaps out of one splash sheet, cleans their pixels, and only then starts
 * the thread. Key presses go through a menu state machine keyed by menuScreen while inMenu is
 * true; otherwise they set paired held and pressed flags for play, and keyReleased clears only the
 * held ones. Many handlers end in repaint() or set modeSwitchPending, which is the state the rest
 * of the canvas reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Stays null until startMusic() has been called; both music toggles and the options exit check
     * for null before touching it.
     */
    public Player player;
    /**
     * Main-menu cursor, kept in 0..4 by wrap-around in keyPressed; 4 is the exit entry.
     */
    public byte menuSelection;
    /**
     * Options cursor, kept in 0..2: 0 toggles displayOption, 1 toggles musicOn, 2 toggles
     * vibrationOn.
     */
    public byte optionSelection;
    /**
     * Menu state read by keyPressed: 0 main, 2 options, 4 level select, 3 left by any key, 1, 5
     * and 7 linked pages, and 6 entered after confirming a level, which has no key handling here.
     */
    public byte menuScreen;
    /**
     * Page index on screen 7, held between 0 and lastHelpPage by the up and down handlers.
     */
    public byte helpPage;
    public byte lastHelpPage = 20;
    /**
     * Only element 0 is read here; it is the highest selectedLevel that level selection will cycle
     * to.
     */
    public byte[] unlockedLevels = {0, 0, 1, 1, 1};
    public byte pendingSelection = -1;
    public boolean vibrationOn;
    public boolean musicOn;
    public boolean gameInProgress;
    public boolean overlayShown;
    public boolean weaponChanging;
    /**
     * Each pixel array is sized to exactly width times height of the region cut into it, e.g. 55 x
     * 32 = 1760 for the logo.
     */
    public int[] logoPixels = new int[1760];
    public int[] titlePixels = new int[784];
    public int[] labelPixels = new int[200];
    public int[] iconPixels = new int[200];
    public int[] arrowUpPixels = new int[45];
    public int[] arrowDownPixels = new int[45];
    public int[] arrowLeftPixels = new int[45];
    public int[] arrowRightPixels = new int[45];
    public byte stepSize = 1;
    public short depthScale = 128;
    public int[][] digitPixels = new int[10][64];
    public int[][] smallDigitPixels = new int[10][25];
    public int[][] smallDigitShadow = new int[10][25];
    /**
     * Held flags are set on press and cleared in keyReleased, so they show whether a key is still
     * down.
     */
    public boolean rightHeld;
    public boolean leftHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean key3Held;
    public boolean key1Held;
    /**
     * Pressed flags are set on press but never cleared in this class, so they mark that a press
     * happened.
     */
    public boolean rightPressed;
    public boolean leftPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean key3Pressed;
    public boolean key1Pressed;
    public boolean firePressed;
    public boolean starHeld;
    public boolean starPressed;
    public boolean hashPressed;
    /**
     * Set by enterGame, hideNotify, overlay dismissal, the main-menu back key, and the in-game
     * menu and overlay keys.
     */
    public boolean modeSwitchPending;
    public boolean inMenu = true;
    public boolean splashDone;
    public boolean showingSplash;
    /**
     * True when displayOption, the user's choice, differs from displayApplied.
     */
    public boolean displayChanged;
    public boolean displayApplied;
    public boolean displayOption;
    /**
     * Also acts as a first-entry flag: enterGame loads images only while this is non-null and then
     * clears it.
     */
    public Image splashImage;
    public final byte tileSize;
    public final byte noneIndex;
    public final byte rowHeight;
    public final byte[][] lookupTable;
    public Font font;
    /**
     * A key press while this is below 122 jumps it to 122; a press at 122 or more ends the splash.
     */
    public int splashProgress;
    public byte selectedLevel;
    public final byte upperBound;
    public int[] quadX;
    public int[] quadY;
    public byte[] pairFlags;
    public byte[] pairFrames;
    public byte[] pairDirections;
    public byte[] pairCounters;
    public int[] pairPositions;
    public int[] pairSpeeds;
    public byte[] pairTimers;
    public byte[] pairStates;
    public byte currentWeapon;
    public byte[] tripleValues;
    public int[][] grid;
    public final byte[] indexTable;
    public short[] sinTable;
    public short[] cosTable;
    public int[] fadeColors;
    public int[] glowColors;
    public byte[] columnData;
    public byte[] columnShades;
    public int[] pointX;
    public int[] pointY;
    public byte[] pointFlags;
    public byte[] rowFlags;
    public int[] backgroundPixels;
    public int[][] textureBuffers;
    public int[][] layerBuffers;
    public int[] lineBuffer;

    public GameCanvas() {
        tileSize = 16;
        noneIndex = -1;
        rowHeight = 14;
        // Three rows of twelve entries, the same length as indexTable.
        lookupTable = new byte[][]{{0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0}, {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1},
                {3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2}};
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        upperBound = 95;
        quadX = new int[4];
        quadY = new int[4];
        pairFlags = new byte[2];
        pairFrames = new byte[2];
        pairDirections = new byte[2];
        pairCounters = new byte[2];
        pairPositions = new int[2];
        pairSpeeds = new int[2];
        pairTimers = new byte[2];
        pairStates = new byte[2];
        tripleValues = new byte[3];
        grid = new int[11][28];
        indexTable = new byte[]{0, 1, 2, 3, 6, 7, 20, 21, 24, 25, 26, 27};
        // Fixed-point (x1024) sine and cosine tables, 48 steps per turn
        sinTable = new short[]{0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015, 1024, 1015, 989, 946, 887, 812,
                724, 623, 512, 392, 265, 134, 0, -134, -265, -392, -512, -623, -724, -812, -887, -946, -989, -1015,
                -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392, -265, -134};
        // The same wave as sinTable, shifted by 12 entries (a quarter turn): cosTable[0] equals
        // sinTable[12], both 1024, and index 4 gives 512 in sinTable, half of full scale.
        cosTable = new short[]{1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392, -512,
                -623, -724, -812, -887, -946, -989, -1015, -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392,
                -265, -134, 0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015};
        // Eight ARGB values each, stored as signed ints because the alpha byte sets the sign bit.
        fadeColors = new int[]{-520093697, -788529153, -1056964609, -1593835521, -2130706433, 1627389951, 1090519039,
                822083583};
        glowColors = new int[]{-520093697, -788529153, -1325400065, -1862270977, 1895825407, 1358954495, 822083583, 553648127};
        columnData = new byte[132];
        columnShades = new byte[132];
        pointX = new int[64];
        pointY = new int[64];
        pointFlags = new byte[64];
        rowFlags = new byte[11];
        // 128 x 80 pixels, filled from the top-left of the splash sheet.
        backgroundPixels = new int[10240];
        textureBuffers = new int[34][2048];
        layerBuffers = new int[4][1024];
        lineBuffer = new int[720];
        // Runs before any image work, so the settings are in place even if the splash sheet fails
        // to load.
        syncSettings(false, false);
        try {
            // Cut the UI graphics out of the splash sheet
            splashImage = Image.createImage("/splash.png");
            // getRGB arguments are array, offset, scanlength, x, y, width, height: here a 98 x 8
            // strip at (0, 80) fills all 784 entries.
            splashImage.getRGB(titlePixels, 0, 98, 0, 80, 98, 8);
            splashImage.getRGB(labelPixels, 0, 21, 0, 88, 21, 8);
            // 15 x 13 = 195 pixels, so the last five of the 200 entries keep their default 0; the
            // label likewise fills only 168.
            splashImage.getRGB(iconPixels, 0, 15, 98, 80, 15, 13);
            splashImage.getRGB(arrowUpPixels, 0, 9, 113, 80, 9, 5);
            splashImage.getRGB(arrowDownPixels, 0, 9, 113, 85, 9, 5);
            splashImage.getRGB(arrowLeftPixels, 0, 5, 122, 80, 5, 9);
            splashImage.getRGB(arrowRightPixels, 0, 5, 127, 80, 5, 9);
            splashImage.getRGB(backgroundPixels, 0, 128, 0, 0, 128, 80);
            for (int i = 0; i < 10; i++) {
                // Digit i sits at x = i * 8 on row 96, so digit 3 comes from x 24 to 31.
                splashImage.getRGB(digitPixels[i], 0, 8, i * 8, 96, 8, 8);
            }
            for (int i = 0; i < 10; i++) {
                // Small digits are 5 pixels wide on row 104, so digit 3 starts at x 15.
                splashImage.getRGB(smallDigitPixels[i], 0, 5, i * 5, 104, 5, 5);
            }
            // Build a translucent shadow for every non-black pixel of the small digits
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < smallDigitPixels[i].length; j++) {
                    // Pixels equal to opaque black keep the default 0 in the shadow array, so only
                    // the glyph's own shape gets a shadow.
                    if (smallDigitPixels[i][j] != -16777216) {
                        smallDigitShadow[i][j] = -1608450272;
                    }
                }
            }
            splashImage.getRGB(logoPixels, 0, 55, 80, 96, 55, 32);
        } catch (Exception e) {
            // If loading fails, any arrays not yet filled stay all zero, and the loops below still
            // run on them without error.
            e.printStackTrace();
        }
        // Opaque black in the arrows becomes fully transparent
        for (int i = 0; i < arrowUpPixels.length; i++) {
            if (arrowUpPixels[i] == -16777216) {
                arrowUpPixels[i] = 0;
            }
            if (arrowDownPixels[i] == -16777216) {
                arrowDownPixels[i] = 0;
            }
            if (arrowLeftPixels[i] == -16777216) {
                arrowLeftPixels[i] = 0;
            }
            if (arrowRightPixels[i] == -16777216) {
                arrowRightPixels[i] = 0;
            }
        }
        // Strip the alpha channel
        for (int i = 0; i < logoPixels.length; i++) {
            // Clearing the top byte sets alpha to zero but keeps the colour, e.g. 0xFF123456
            // becomes 0x00123456.
            logoPixels[i] = logoPixels[i] & 0xffffff;
        }
        for (int i = 0; i < titlePixels.length; i++) {
            titlePixels[i] = titlePixels[i] & 0xffffff;
        }
        // Bound 200 covers both arrays in full, including the zero tails that getRGB did not fill.
        for (int i = 0; i < 200; i++) {
            labelPixels[i] = labelPixels[i] & 0xffffff;
            iconPixels[i] = iconPixels[i] & 0xffffff;
        }
        showingSplash = true;
        selectedLevel = 0;
        // Called last, so every field above is already assigned when the thread begins.
        startThread();
    }

    /**
     * Chooses between first entry and re-entry by whether splashImage is still held; a loadImages
     * failure is silently ignored and flow goes on to the flag updates.
     */
    private void enterGame() {
        if (splashImage != null) {
            splashImage = null;
            try {
                loadImages();
            } catch (Exception e) {}
        } else {
            resetGame();
        }
        // Recomputes the pending display change so it reflects any option toggles made while in
        // the menu.
        displayChanged = displayOption != displayApplied;
        modeSwitchPending = true;
        repaint();
    }

    public void showNotify() {
        repaint();
    }

    /**
     * Losing visibility forces a mode switch and resets the menu to the main screen.
     */
    public void hideNotify() {
        modeSwitchPending = true;
        menuScreen = 0;
    }

    /**
     * Dispatch order matters: the splash screen takes any key first, then an open overlay, then
     * the menu screen; in play the key goes to the flag switch instead.
     */
    public void keyPressed(int keyCode) {
        if (inMenu) {
            if (showingSplash) {
                // Two presses are needed: the first skips to the end, e.g. 40 becomes 122, and the
                // second ends the splash and frees logoPixels, so later drawing must not read it
                // once showingSplash is false.
                if (splashProgress < 122) {
                    splashProgress = 122;
                } else {
                    splashDone = true;
                    showingSplash = false;
                    logoPixels = null;
                    splashProgress = 0;
                }
                repaint();
            } else if (overlayShown) {
                overlayShown = false;
                modeSwitchPending = true;
                repaint();
            } else {
                switch (menuScreen) {
                    case 0:
                        // Main menu
                        switch (keyCode) {
                            // The negative codes are device key codes handled the same way as
                            // the KEY_NUM codes beside them.
                            case -60:
                            case KEY_NUM8:
                                menuSelection++;
                                // Wraps downward: from 4 the next press gives 5, which resets to
                                // 0.
                                if (menuSelection > 4) {
                                    menuSelection = 0;
                                }
                                break;
                            case -59:
                            case KEY_NUM2:
                                menuSelection--;
                                if (menuSelection < 0) {
                                    menuSelection = 4;
                                }
                                break;
                            case -26:
                            case -10:
                            case -1:
                            case KEY_NUM5:
                                // Entry 0 opens level select (screen 4), entries 1 to 3 open the
                                // screen of the same number, and 4 calls GameMidlet.exit().
                                switch (menuSelection) {
                                    case 0:
                                        menuScreen = 4;
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        menuScreen = menuSelection;
                                        break;
                                    case 4:
                                        GameMidlet.exit();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                                // Acts only when a game is already running, to go back to it and
                                // apply any pending display change.
                                if (gameInProgress) {
                                    displayChanged = displayOption != displayApplied;
                                    modeSwitchPending = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Screen 1 reacts to two keys: down moves to screen 5, select returns to
                        // main; others fall through to a bare repaint.
                        if (keyCode != -60 && keyCode != KEY_NUM8) {
                            if (keyCode != -1 && keyCode != KEY_NUM5 && keyCode != -26 && keyCode != -10) {
                                break;
                            }
                            menuScreen = 0;
                            break;
                        }
                        menuScreen = 5;
                        break;
                    case 2:
                        // Options
                        switch (keyCode) {
                            case -62:
                            case KEY_NUM6:
                                // Right and left both toggle the selected option rather than step
                                // a value, so either key flips it.
                                switch (optionSelection) {
                                    case 0:
                                        displayOption = !displayOption;
                                        break;
                                    case 1:
                                        musicOn = !musicOn;
                                        // stop() moves a started player to PREFETCHED, so the
                                        // second check then deallocates it too; a player already
                                        // prefetched is only deallocated. Music restarts on
                                        // leaving the options screen, not here.
                                        try {
                                            if (player != null) {
                                                if (player.getState() == Player.STARTED) {
                                                    player.stop();
                                                }
                                                if (player.getState() == Player.PREFETCHED) {
                                                    player.deallocate();
                                                }
                                            }
                                        } catch (MediaException e) {
                                        }
                                        break;
                                    case 2:
                                        vibrationOn = !vibrationOn;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -61:
                            case KEY_NUM4:
                                switch (optionSelection) {
                                    case 0:
                                        displayOption = !displayOption;
                                        // This branch also refreshes displayChanged right away.
                                        displayChanged = displayOption != displayApplied;
                                        break;
                                    case 1:
                                        musicOn = !musicOn;
                                        try {
                                            if (player != null) {
                                                if (player.getState() == Player.STARTED) {
                                                    player.stop();
                                                }
                                                if (player.getState() == Player.PREFETCHED) {
                                                    player.deallocate();
                                                }
                                            }
                                        } catch (MediaException e) {
                                        }
                                        break;
                                    case 2:
                                        vibrationOn = !vibrationOn;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -60:
                            case KEY_NUM8:
                                optionSelection++;
                                // Wraps over the three options: 2 plus one gives 3, which resets
                                // to 0.
                                if (optionSelection > 2) {
                                    optionSelection = 0;
                                }
                                break;
                            case -59:
                            case KEY_NUM2:
                                optionSelection--;
                                if (optionSelection < 0) {
                                    optionSelection = 2;
                                }
                                break;
                            case -26:
                            case -10:
                            case -1:
                            case KEY_NUM5:
                                menuScreen = 0;
                                // Music is started on leaving options when it is on and the player
                                // is missing or neither started nor prefetched, e.g. after the
                                // toggle above deallocated it.
                                if (musicOn) {
                                    if (player != null) {
                                        if (player.getState() != Player.STARTED && player.getState() != Player.PREFETCHED) {
                                            startMusic();
                                        }
                                    } else {
                                        startMusic();
                                    }
                                }
                                // Settings are passed on each time the options screen is left,
                                // changed or not.
                                syncSettings(true, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // Any key leaves screen 3.
                        menuScreen = 0;
                        break;
                    case 4:
                        // Level selection
                        switch (keyCode) {
                            case -62:
                            case KEY_NUM6:
                                // Cycles through 0..unlockedLevels[0]: with a limit of 2, right
                                // gives 0, 1, 2, 0; with the initial limit 0 it stays at 0.
                                if (selectedLevel == unlockedLevels[0]) {
                                    selectedLevel = 0;
                                } else {
                                    selectedLevel++;
                                }
                                break;
                            case -61:
                            case KEY_NUM4:
                                // Left from 0 jumps to the limit, the reverse of the right-key
                                // cycle.
                                if (selectedLevel == 0) {
                                    selectedLevel = unlockedLevels[0];
                                } else {
                                    selectedLevel--;
                                }
                                break;
                            case -26:
                            case -10:
                            case -1:
                            case KEY_NUM5:
                                menuScreen = 6;
                                break;
                            case -4:
                                menuScreen = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // Screen 5 sits between 1 and 7: up goes back to 1, down goes on to 7,
                        // select returns to main.
                        if (keyCode != -59 && keyCode != KEY_NUM2) {
                            if (keyCode != -1 && keyCode != KEY_NUM5 && keyCode != -26 && keyCode != -10) {
                                if (keyCode != -60 && keyCode != KEY_NUM8) {
                                    break;
                                }
                                menuScreen = 7;
                                break;
                            }
                            menuScreen = 0;
                            break;
                        }
                        menuScreen = 1;
                        break;
                    case 7:
                        // Select leaves the pages and resets helpPage so the next visit starts
                        // from page 0.
                        if (keyCode != -1 && keyCode != KEY_NUM5 && keyCode != -26 && keyCode != -10) {
                            if (keyCode != -60 && keyCode != KEY_NUM8) {
                                if (keyCode != -59 && keyCode != KEY_NUM2) {
                                    break;
                                }
                                helpPage--;
                                // Up from page 0 goes back to screen 5 and keeps the page at 0.
                                if (helpPage < 0) {
                                    helpPage = 0;
                                    menuScreen = 5;
                                }
                                break;
                            }
                            // Down stops at lastHelpPage (20) instead of wrapping.
                            if (helpPage < lastHelpPage) {
                                helpPage++;
                            }
                            break;
                        }
                        helpPage = 0;
                        menuScreen = 0;
                        break;
                    default:
                        break;
                }
                // Every key on a menu screen ends in a repaint, even one that changed nothing.
                repaint();
            }
        } else {
            // In-game controls: "held" flags clear on release, "pressed" flags are consumed elsewhere
            switch (keyCode) {
                case -62:
                case KEY_NUM6:
                    rightHeld = true;
                    rightPressed = true;
                    break;
                case -61:
                case KEY_NUM4:
                    leftHeld = true;
                    leftPressed = true;
                    break;
                case -60:
                case KEY_NUM8:
                    downHeld = true;
                    downPressed = true;
                    break;
                case -59:
                case KEY_NUM2:
                    upHeld = true;
                    upPressed = true;
                    break;
                // Fire has no held flag and no release case, so only the press is recorded; -10,
                // which confirms in menus, does nothing in play.
                case -26:
                case KEY_NUM5:
                    firePressed = true;
                    break;
                case -1:
                    // Returns to the main menu; together with modeSwitchPending this is the
                    // in-game route back to the menus.
                    modeSwitchPending = true;
                    menuScreen = 0;
                    break;
                case KEY_POUND:
                    hashPressed = true;
                    break;
                case KEY_STAR:
                    starHeld = true;
                    starPressed = true;
                    break;
                case KEY_NUM0:
                    // Key 0 switches to the next weapon after the current one and flags the change.
                    selectWeapon(currentWeapon, true);
                    weaponChanging = true;
                    break;
                case KEY_NUM1:
                    key1Held = true;
                    key1Pressed = true;
                    break;
                case KEY_NUM3:
                    key3Held = true;
                    key3Pressed = true;
                    break;
                case KEY_NUM7:
                    // Raises the overlay that the next key press dismisses in the menu branch.
                    overlayShown = true;
                    modeSwitchPending = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs whether or not a menu is shown, and clears only the held flags; pressed flags, fire,
     * pound and key 0 are left untouched.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -62:
            case KEY_NUM6:
                rightHeld = false;
                break;
            case -61:
            case KEY_NUM4:
                leftHeld = false;
                break;
            case -60:
            case KEY_NUM8:
                downHeld = false;
                break;
            case -59:
            case KEY_NUM2:
                upHeld = false;
                break;
            case KEY_STAR:
                starHeld = false;
                break;
            case KEY_NUM1:
                key1Held = false;
                break;
            case KEY_NUM3:
                key3Held = false;
                break;
            default:
                break;
        }
    }
}
