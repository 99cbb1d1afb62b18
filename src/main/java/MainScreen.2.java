import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives the intro, the menu pages and the in-game key state. Key codes
 * follow the Nokia FullCanvas values: -1 to -4 are up, down, left and right, -6 and -7 are the
 * left and right soft keys, and -10 is send. 42 is '*', 35 is '#', and 48 to 57 are the digits '0'
 * to '9'.
 */
public class MainScreen extends FullCanvas implements Runnable {

    static final byte MENU_NEW_GAME = 0;
    static final byte MENU_HELP = 1;
    static final byte MENU_OPTIONS = 2;
    static final byte MENU_ABOUT = 3;
    static final byte MENU_QUIT = 4;

    static final byte OPT_AIM_ASSIST = 0;
    static final byte OPT_SOUND = 1;
    static final byte OPT_VIBRATION = 2;
    static final byte OPT_FULL_HUD = 3;

    static final byte MODE_MAIN = 0;
    static final byte MODE_HELP = 1;
    static final byte MODE_OPTIONS = 2;
    static final byte MODE_ABOUT = 3;
    static final byte MODE_LEVEL_MENU = 4;
    static final byte MODE_HELP_PAGE2 = 5;
    static final byte MODE_HELP_PAGE3 = 7;

    public String[] menuLabels = {
        "New Game", "Help", "Options", "About", "Quit",
        "choose", "back", "level", "screen",
        "sound", "music", "vibration",
        "full", "small", "on", "off",
        "move", "turn", "strafe", "fire",
        "change weapon", "map", "nightvision", "use item", "(switch,live charger)"
    };

    public byte menuIndex;
    public byte optionIndex;
    public byte menuPage;
    public byte level;
    public byte maxLevel = 20;

    public byte[] dirOffsets = {0, 0, 1, 1, 0};

    public boolean fullScreen2;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean initialized;
    public boolean fullScreen;
    public boolean firing;

    public short[] logoPixels = new short[1760];
    public short[] arrowPixels = new short[45];

    public short viewWidth = 128;
    public short[][] digitSprites = new short[10][64];
    public short[][] smallDigitSprites = new short[10][25];
    public short[][] counterDigits = new short[10][25];

    public byte[] hitSoundData = {
        0x02, 0x4A, 0x3A, 0x40,
        0x04, 0x00, 0x13, 0x1C, -0x3D, 0x17, 0x51, 0x5B,
        -0x60, -0x53, -0x37, -0x24, -0x73, -0x40, 0x00
    };

    public byte[] introScript = {
        0x02, 0x4A, 0x3A, 0x40,
        0x04, 0x00, 0x13, 0x1C, -0x3E, 0x77, 0x2B, 0x72,
        0x17, 0x41, 0x1B, -0x64, -0x47, -0x56, 0x00, 0x00
    };

    public byte[] alarmSoundData = {
        0x02, 0x4A, 0x3A, 0x40,
        0x04, 0x00, 0x1B, 0x1C, -0x3E, 0x37, 0x2B, 0x72,
        0x37, 0x2B, 0x72, 0x37, 0x21, 0x72,
        0x37, 0x21, 0x72, -0x49, 0x21, 0x73, 0x17, 0x00
    };

    public byte[] doorSoundData = {
        0x02, 0x4A, 0x3A, 0x40,
        0x04, 0x00, 0x11, 0x1C, -0x3C, 0x11, -0x47, 0x3B,
        -0x6B, -0x47, 0x6B, -0x68, -0x48, 0x00
    };

    public byte[] vibrationSoundData = {
        0x02, 0x4A, 0x3A, 0x40,
        0x04, 0x00, 0x13, 0x1C, -0x3E, 0x37, 0x27, 0x74,
        0x1C, -0x47, 0x0B, -0x6D, -0x47, 0x1B, -0x80, 0x00
    };

    public Sound introSound = new Sound(menuSoundData, 1);

    public boolean rightHeld;
    public boolean doorOpen;

    public boolean blocked;
    public boolean turnRightHeld;
    public boolean moveForwardHeld;
    public boolean moveBackHeld;
    public boolean mapVisible;
    public boolean itemUsed;
    public boolean downPressed;
    public boolean strafeRightHeld;
    public boolean moveForwardQueued;
    public boolean changingWeapon;
    public boolean running;
    public boolean collecting;
    public boolean ammoEmpty;
    public boolean alerted;

    public boolean doorDrawn;
    public boolean hudVisible = true;

    public boolean introFading;

    static final byte INTRO_MIN_FRAMES = 124;
    public boolean difficultyToggleRequested;

    public boolean bordered;
    public boolean aimLocked;

    public Image backgroundImage;

    public final byte horizonRows = 6;

    public final byte colCount = 1;

    public final byte lastLevelIndex = 7;

    public final byte[][] animationFrames = {
        { 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0 },
        { 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1 },
        { 3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2 }
    };

    public Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public int ammoCount;
    public int armorValue2;

    public byte levelIndex;

    public final byte maxLevels = 95;

    public int[] channelCounters = new int[4];

    public int[] channelLevels = new int[4];

    public byte[] channelFlagsA = new byte[2];

    public byte[] channelFlagsB = new byte[2];

    public byte[] channelStates = new byte[2];

    public byte[] channelModes = new byte[2];

    public int[] channelOffsets = new int[2];

    public int[] channelLengths = new int[2];

    public byte[] channelAttrA = new byte[2];

    public byte[] channelAttrB = new byte[2];

    public byte lastTurn;

    public byte[] frameCounters = new byte[3];

    public int[][] monsterStats = new int[11][28];

    public final byte[] clearIds = {0, 1, 2, 3, 6, 7, 20, 21, 24, 25, 26, 27};

    /**
     * 48 steps per full turn (7.5 degrees each), fixed point with 1024 as 1.0. Index 0 is 0 and
     * index 12 is 1024. For example, index 4 (30 degrees) holds 512, which is 0.5.
     */
    public short[] cosTable = {
        0,    134,  265,  392,  512,  623,
        724,  812,  887,  946,  989, 1015,
        1024, 1015,  989,  946,  887,  812,
        724,  623,  512,  392,  265,  134,
        0,   -134, -265, -392, -512, -623,
       -724, -812, -887, -946, -989, -1015,
       -1024,-1015, -989, -946, -887, -812,
       -724, -623, -512, -392, -265, -134
    };

    /**
     * Same scale and step as cosTable, but shifted a quarter turn: index 0 is 1024 and index 12 is
     * 0.
     */
    public short[] sinTable = {
        1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134,
        0, -134, -265, -392, -512, -623, -724, -812, -887, -946, -989, -1015,
        -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392, -265, -134,
        0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015
    };

    public short[] ditherMasks = {
        -4097, -8193, -12289, -20481, -28673, 28671, 20479, 16383
    };

    public short[] ditherMasksB = {
        -4097, -8193, -16385, -24577, 32767, 24575, 16383, 12287
    };

    public byte[] pendingX = new byte[132];

    public byte[] colIndex = new byte[132];

    public int[] depthBuffer = new int[64];
    public short[] columnInfo = new short[64];
    public byte[] columnMaterial = new byte[64];
    public byte[] paletteData = new byte[11];
    public short[][] textureAtlas = new short[34][512];
    public short[][] blockTiles = new short[3][1024];
    public short[] floorTexture2 = new short[720];

    public MainScreen() {
        syncSettings(false, false);

        // Field initializers run before this body, so introSound has already been built from
        // menuSoundData when these references are dropped. Nothing in this class reads the arrays
        // afterwards.
        menuSoundData = null;

        vibrationSoundData = null;
        doorSoundData = null;
        alarmSoundData = null;
        introScript = null;
        hitSoundData = null;

        try {
            backgroundImage = Image.createImage("/splash.png");
            // Scratch strip 135x48. Drawing the splash at y = -80 makes strip row 0 equal splash
            // row 80. The 135 width comes from the logo's right edge, 80 + 55.
            Image img = Image.createImage(135, 48);
            Graphics g = img.getGraphics();
            g.drawImage(backgroundImage, 0, -80, Graphics.LEFT | Graphics.TOP);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Each getPixels uses a scan length equal to the sprite width, so every sprite is
            // packed row by row. For example, blockTiles[0] gets 98 * 8 = 784 pixels from strip
            // rows 0..7.
            dg.getPixels(blockTiles[0], 0, 98, 0, 0, 98, 8, DirectGraphics.TYPE_USHORT_444_RGB);
            dg.getPixels(textureAtlas[0], 0, 21, 0, 8, 21, 8, DirectGraphics.TYPE_USHORT_444_RGB);
            dg.getPixels(textureAtlas[1], 0, 15, 98, 0, 15, 13, DirectGraphics.TYPE_USHORT_444_RGB);
            // Only the arrow is read with an alpha channel. Its key colour is zeroed below so
            // those pixels come out fully transparent.
            dg.getPixels(arrowPixels, 0, 9, 113, 0, 9, 5, DirectGraphics.TYPE_USHORT_4444_ARGB);
            for (int i = 0; i < 10; i++) {
                // Digit i sits at x = i * 8 on row 16, so the ten 8x8 digits span x 0..79. The
                // logo starts at x 80, on the same rows.
                dg.getPixels(digitSprites[i], 0, 8, i * 8, 16, 8, 8, DirectGraphics.TYPE_USHORT_444_RGB);
            }
            for (int i = 0; i < 10; i++) {
                // Small digit i sits at x = i * 5 on row 24; digit 9 ends at x 49.
                dg.getPixels(smallDigitSprites[i], 0, 5, i * 5, 24, 5, 5, DirectGraphics.TYPE_USHORT_444_RGB);
            }

            // Recoloured copy of the small digits
            for (int j = 0; j < 10; j++) {
                for (int i = 0; i < smallDigitSprites[j].length; i++) {
                    // Only pixels matching this colour are written. Every other counterDigits
                    // pixel keeps its array default of 0.
                    if (smallDigitSprites[j][i] == 2184) {
                        counterDigits[j][i] = -23822;
                    }
                }
            }
            dg.getPixels(logoPixels, 0, 55, 80, 16, 55, 32, DirectGraphics.TYPE_USHORT_444_RGB);
            // The strip is needed only for extraction. backgroundImage is kept, because the level
            // menu tests it.
            img = null;
            g = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Key colours become transparent
        for (int i = 0; i < arrowPixels.length; i++) {
            if (arrowPixels[i] == -256) {
                arrowPixels[i] = 0;
            }
        }
        for (int i = 0; i < 800; i++) {
            if (blockTiles[0][i] == 3840) {
                blockTiles[0][i] = 0;
            }
        }
        for (int i = 0; i < 200; i++) {
            if (textureAtlas[0][i] == 3840) {
                textureAtlas[0][i] = 0;
            }
            if (textureAtlas[1][i] == 3840) {
                textureAtlas[1][i] = 0;
            }
        }
        introFading = true;
        levelIndex = 0;
        // Holds the low 32 bits of the clock at construction.
        ammoCount = (int) System.currentTimeMillis();

        start2();
    }

    public void showNotify() {
        repaint();
    }

    public void hideNotify() {
        // When the canvas loses the display, the menu falls back to the main page, so it reopens
        // there.
        doorDrawn = true;
        menuPage = MODE_MAIN;
    }

    public void keyPressed(int keyCode) {

        if (hudVisible) {

            // The first key during the intro only skips ahead to INTRO_MIN_FRAMES (124). A second
            // key then ends the intro. Below 124 frames, two presses are needed.
            if (introFading) {
                if (armorValue2 < INTRO_MIN_FRAMES) {
                    armorValue2 = INTRO_MIN_FRAMES;
                } else {
                    introFading = false;

                    // The logo is freed here, so nothing may draw logoPixels once introFading is
                    // false.
                    logoPixels = null;

                    armorValue2 = 0;
                }
                repaint();
            } else if (fullScreen) {

                // Any key dismisses the full-screen view that key '7' opens in game.
                fullScreen = false;
                doorDrawn = true;
                repaint();
            } else {
                switch (menuPage) {
                    case MODE_MAIN:

                        switch (keyCode) {
                            case -7:

                                if (initialized) {
                                    // The request is true exactly when the aim-assist option
                                    // differs from bordered. The options and level menus recompute
                                    // it the same way.
                                    difficultyToggleRequested = aimLocked != bordered;
                                    doorDrawn = true;
                                }

                                break;
                            case -6:
                            case 53:

                                switch (menuIndex) {
                                    case MENU_NEW_GAME:
                                        menuPage = MODE_LEVEL_MENU;
                                        break;
                                    case MENU_HELP:
                                    case MENU_OPTIONS:
                                    case MENU_ABOUT:
                                        // This works only because MENU_HELP, MENU_OPTIONS and
                                        // MENU_ABOUT (1, 2, 3) equal MODE_HELP, MODE_OPTIONS and
                                        // MODE_ABOUT. Renumbering either set breaks this jump.
                                        menuPage = menuIndex;
                                        break;
                                    case MENU_QUIT:
                                        MainMidlet.quit();
                                        break;
                                }
                                break;
                            case -1:
                            case 50:
                                // menuIndex wraps, so up from New Game selects Quit and down from
                                // Quit selects New Game.
                                menuIndex--;
                                if (menuIndex < MENU_NEW_GAME) {
                                    menuIndex = MENU_QUIT;
                                }
                                break;
                            case -2:
                            case 56:
                                menuIndex++;
                                if (menuIndex > MENU_QUIT) {
                                    menuIndex = MENU_NEW_GAME;
                                }
                                break;
                        }
                        break;
                    case MODE_HELP:

                        if (keyCode == -2) {
                            menuPage = MODE_HELP_PAGE2;
                        } else if (keyCode == -6) {
                            menuPage = MODE_MAIN;
                        }
                        break;
                    case MODE_OPTIONS:

                        switch (keyCode) {
                            case -6:
                            case 53:
                                menuPage = MODE_MAIN;
                                // Leaving the options page with select or '5' is the point where
                                // changed settings are passed to syncSettings.
                                syncSettings(true, false);
                                break;
                            case -3:
                            case 52:
                                // Left and right each flip the selected option, so both keys act
                                // as toggles.
                                switch (optionIndex) {
                                    case OPT_AIM_ASSIST:
                                        aimLocked = !aimLocked;

                                        difficultyToggleRequested = aimLocked != bordered;
                                        break;
                                    case OPT_SOUND:
                                        soundOn = !soundOn;
                                        break;
                                    case OPT_VIBRATION:
                                        vibrationOn = !vibrationOn;
                                        introSound.stop();
                                        break;
                                    case OPT_FULL_HUD:
                                        fullScreen2 = !fullScreen2;
                                        break;
                                }
                                break;
                            case -4:
                            case 54:
                                switch (optionIndex) {
                                    case OPT_AIM_ASSIST:
                                        aimLocked = !aimLocked;
                                        break;
                                    case OPT_SOUND:
                                        soundOn = !soundOn;
                                        break;
                                    case OPT_VIBRATION:
                                        vibrationOn = !vibrationOn;

                                        introSound.stop();

                                        break;
                                    case OPT_FULL_HUD:
                                        fullScreen2 = !fullScreen2;
                                        break;
                                }
                                break;
                            case -1:
                            case 50:
                                // optionIndex wraps within OPT_AIM_ASSIST..OPT_FULL_HUD (0..3).
                                optionIndex--;
                                if (optionIndex < OPT_AIM_ASSIST) {
                                    optionIndex = OPT_FULL_HUD;
                                }
                                break;
                            case -2:
                            case 56:
                                optionIndex++;
                                if (optionIndex > OPT_FULL_HUD) {
                                    optionIndex = OPT_AIM_ASSIST;
                                }
                                break;
                        }

                        break;
                    case MODE_ABOUT:

                        menuPage = MODE_MAIN;
                        break;
                    case MODE_LEVEL_MENU:
                        switch (keyCode) {
                            case -6:
                            case 53:
                            case -10:
                                // A non-null backgroundImage means the first game has not started
                                // yet. It is cleared before loadResources runs, so this branch
                                // runs at most once, even when loading throws and the exception is
                                // dropped. Every later start goes through initGame.
                                if (backgroundImage != null) {
                                    backgroundImage = null;
                                    try {
                                        loadResources();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    initGame();
                                }

                                difficultyToggleRequested = aimLocked != bordered;

                                doorDrawn = true;

                                break;
                            case -4:
                            case 54:
                                // levelIndex wraps within 0..dirOffsets[0]. With dirOffsets[0] at
                                // 0, left and right both leave it at 0.
                                levelIndex = (levelIndex == dirOffsets[0] ? (byte) 0
                                        : (byte) (levelIndex + 1));
                                break;
                            case -3:
                            case 52:
                                levelIndex = (levelIndex == 0 ? dirOffsets[0]
                                        : (byte) (levelIndex - 1));
                                break;
                            case -7:
                                menuPage = MODE_MAIN;
                                break;
                        }
                        break;
                    case MODE_HELP_PAGE2:
                        if (keyCode == -6) {
                            menuPage = MODE_MAIN;
                        } else if (keyCode == -1) {
                            menuPage = MODE_HELP;
                        } else if (keyCode == -2) {
                            menuPage = MODE_HELP_PAGE3;
                        }
                        break;

                    case MODE_HELP_PAGE3:

                        if (keyCode == -6) {
                            menuPage = MODE_MAIN;

                            // On this page, level is a scroll position from 0 to maxLevel (20).
                            // The soft key resets it, so the page reopens at the top.
                            level = 0;
                        } else if (keyCode == -1) {
                            level--;

                            // Up at position 0 briefly makes level -1. It is clamped back to 0 and
                            // returns to help page 2.
                            if (level < 0) {
                                level = 0;

                                menuPage = MODE_HELP_PAGE2;
                            }
                        } else if (keyCode == -2) {
                            if (level < maxLevel) {
                                level++;
                            }
                        }
                        break;
                }
                // Every menu key repaints, even when it matched no case.
                repaint();
            }
        } else {
            // In game, keys only set flags. keyReleased clears just rightHeld, doorOpen,
            // turnRightHeld, blocked, moveBackHeld, moveForwardHeld and collecting. Every other
            // flag set here stays true after the key is let go.
            switch (keyCode) {
                case 49:
                    moveBackHeld = true;

                    changingWeapon = true;
                    break;
                case -1:
                case 50:
                    blocked = true;

                    downPressed = true;
                    break;
                case 51:
                    moveForwardHeld = true;
                    moveForwardQueued = true;
                    break;
                case -4:
                case 54:
                    rightHeld = true;

                    mapVisible = true;
                    break;
                case 53:
                    running = true;
                    break;
                case -3:
                case 52:
                    doorOpen = itemUsed = true;
                    break;
                case 55:
                    fullScreen = true;
                    doorDrawn = true;
                    break;
                case -2:
                case 56:
                    turnRightHeld = strafeRightHeld = true;
                    break;
                case 48:
                    applyMoveState((int) lastTurn, true);

                    firing = true;
                    break;
                case 42:
                    collecting = true;

                    ammoEmpty = true;
                    break;
                case 35:
                    alerted = true;
                    break;
                // The left soft key returns to the main menu page without touching hudVisible.
                case -6:
                    doorDrawn = true;
                    menuPage = MODE_MAIN;

                    break;
            }
        }
    }

    /**
     * Runs whatever hudVisible is, so releasing a key during the menus still clears its held flag.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -4:
            case 54:
                rightHeld = false;
                break;
            case -3:
            case 52:

                doorOpen = false;

                break;
            case -2:
            case 56:

                turnRightHeld = false;
                break;
            case -1:
            case 50:

                blocked = false;
                break;
            case 49:
                moveBackHeld = false;
                break;
            case 51:

                moveForwardHeld = false;
                break;
            case 42:
                collecting = false;
                break;
        }
    }

}
