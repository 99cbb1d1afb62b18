import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MainScreen extends FullCanvas
  implements Runnable
{
  public String[] menuLabels = new String[]{"New Game", "Help", "Options", "About", "Quit", "choose", "back", "level", "screen", "sound", "music", "vibration", "full", "small", "on", "off", "move", "turn", "strafe", "fire", "change weapon", "map", "nightvision", "use item", "(switch,live charger)" };
  public byte menuIndex;

  public byte optionIndex;

  public byte menuPage;

  public byte level;

  public byte maxLevel = 20;

  public byte animPhase;

  public byte[] dirOffsets = new byte[] { 0, 0, 1, 1, 0 };

  public byte mapState;

  public boolean fullScreen2;

  public boolean soundOn;

  public boolean vibrationOn;

  public boolean finished;

  public boolean quitRequested;

  public boolean gameOver;

  public boolean levelLoaded;

  public boolean initialized;

  public boolean fullScreen;

  public boolean levelReload;

  public boolean firing;

  public boolean dirty;

  public short[] logoPixels = new short[1760];

  public short[] arrowPixels = new short[45];

  public byte clipMin = 0;

  public byte clipMax = 64;

  public byte fogDepth = 40;

  public byte viewScale = 32;

  public byte cameraHeight = 39;

  public byte farDepth = 4;

  public byte difficulty = 1;

  public byte heightBias = 2;

  public byte playerSide = 0;

  public byte fovDelta = 20;

  public byte ambientLight = 100;

  public byte keyState = 0;

  public byte scanLimit = 80;

  public short viewWidth = 128;

  public short fixedOne = 4096;

  public int defaultRange = 2097152;

  public int floorScale = 512;

  public int fogLimit = 32768;

  public short[][] digitSprites = new short[10][64];

  public short[][] smallDigitSprites = new short[10][25];

  public short[][] counterDigits = new short[10][25];

  public byte[][] tileMap = new byte[32][32];

  public byte[] shotSoundData = {
    2, 74, 58, 64, 4, 0, 21, 28,
    -60, 28, -71, 11, -100, -71, 11, -100,
    -71, 11, -100, -72, 0
  };

  public Sound messageSound = new Sound(shotSoundData, Sound.FORMAT_TONE);

  public byte[] hitSoundData = {
    2, 74, 58, 64, 4, 0, 19, 28,
    -61, 23, 81, 91, -96, -83, -55, -36,
    -115, -64, 0
  };

  public Sound hitSound = new Sound(hitSoundData, 1);

  public byte[] introScript = {
    2, 74, 58, 64, 4, 0, 19, 28,
    -62, 119, 43, 114, 23, 65, 27, -100,
    -71, -86, 0, 0
  };
  public Sound blueKeySound = new Sound(introScript, 1);

  public byte[] alarmSoundData = {
    2, 74, 58, 64, 4, 0, 27, 28,
    -62, 55, 43, 114, 55, 43, 114, 55,
    33, 114, 55, 33, 114, -73, 33, 115,
    23, 0
  };
  public Sound alarmSound = new Sound(alarmSoundData, 1);

  public byte[] doorSoundData = {
    2, 74, 58, 64, 4, 0, 17, 28,
    -60, 17, -71, 59, -107, -71, 107, -104,
    -72, 0
  };
  public Sound clickSound = new Sound(doorSoundData, 1);

  public byte[] packedDataE = {
    2, 74, 58, 64, 4, 0, 19, 28,
    -62, 55, 39, 116, 28, -71, 11, -109,
    -71, 27, -128, 0
  };
  public Sound greenKeySound = new Sound(packedDataE, 1);

  public byte[] menuSoundData = {
    2, 74, 58, 64, 4, 0, 85, 28,
    -61, 76, 42, -61, 12, 52, -62, -84,
    56, -62, -84, 81, 22, 36, -85, 14,
    49, 68, 88, -110, -84, 81, 52, 32,
    -45, 18, 85, -120, 48, -61, 76, 73,
    86, 32, -29, 18, 85, -124, 88, 85,
    -124, -40, -125, -116, 73, 86, 32, -46,
    0, 0
  };
  public Sound introSound = new Sound(menuSoundData, 1);

  public boolean rightHeld;

  public boolean doorOpen;

  public boolean blocked;

  public boolean turnLeftHeld;

  public boolean moveForwardHeld, moveBackHeld;

  public boolean mapVisible;

  public boolean bossAlive;

  public boolean downPressed, strafeRightHeld, moveForwardQueued;

  public boolean changingWeapon;

  public boolean debugDump;

  public boolean fired, running, fastFire;

  public boolean hit;

  public boolean firing2;

  public boolean hudVisible;

  public boolean levelReady = true;

  public boolean flashing;

  public boolean collecting;

  public boolean ammoEmpty;

  public boolean hintered;

  public boolean paused;

  public boolean leftPressed;

  public boolean upPressed;

  public boolean musicOn = true;

  public boolean redrawNeeded = true;

  public boolean firePressed;

  public boolean useItemPressed;

  public boolean nightVision;

  public boolean strafeLeftHeld;

  public boolean turnRightHeld;

  public boolean levelComplete;

  public boolean exitReached;

  public boolean dialogOpen;

  public boolean dying;

  public boolean endingShown;

  public boolean menuOpen;

  public DirectGraphics directGraphics;

  public Image sheetImage;

  public Image menuBackground;

  public Image logoImage;

  public Image backgroundImage;

  public final byte horizonRows;

  public final byte colCount;

  public final byte lastLevelIndex;

  public final byte[][] animationFrames;

  public Font hudFont;

  public int angleIndex;

  public int playerX;

  public int playerY;

  public int cameraX;

  public int cameraY;

  public int cameraAngle;

  public int probeYA, probeXA;

  public int moveSpeed;

  public int probeXB;

  public int centerX;

  public int lastTime;

  public int scale;

  public int animStep;

  public int height;

  public int killCount;

  public int angle;

  public int hitCount;

  public int ammoCount;

  public int healthValue;

  public int armorValue2;

  public int cornerCellNW, cornerCellNE, cornerCellSE, cornerCellSW;

  public int messageTimer2;

  public int fadeTimer;

  public int direction;

  public int blockMask;

  public int fadeCounter;

  public int doorTimer;

  public int frameLimit;

  public byte currentFrame;

  public byte completedLevel;

  public byte levelIndex;

  public byte ammoType;

  public byte highNibble;

  public byte doorType;

  public byte enemyType;

  public byte keyType;

  public byte floorTexture;

  public byte ceilingTexture;

  public byte skyTexture;

  public short messageTimer;

  public short cooldown;

  public final byte weaponSlots;

  public int[] channelCounters;

  public int[] channelLevels;

  public byte[] channelFlagsA;

  public byte[] channelFlagsB;

  public byte[] channelStates;

  public byte[] channelModes;

  public int[] channelLengths;

  public int[] channelOffsets;

  public byte[] channelAttrA;

  public byte[] channelAttrB;

  public byte bulletCount;

  public byte healthPack, armorPack, energyPack;

  public byte altPhase;

  public byte spriteCount;

  public byte enemyCount;

  public byte entryCount;

  public byte cameraMode;

  public byte currentTile;

  public byte lastTurn;

  public byte playerLevel;

  public byte maxHealth;

  public byte lastTexture;

  public byte itemCount;

  public byte currentId;

  public byte ammoMax2;

  public byte armorValue;

  public byte flashTimer;

  public byte keyCount;

  public byte armor;

  public byte blueKeys;

  public byte hintTimer;

  public int lastHealth, ammo, energyDrain, lastEnergy, energy;

  public byte[] frameCounters;

  public int[][] monsterStats;

  public final byte[] clearIds;

  public short[] currentHud;

  public short[] columnInfo;

  public short[] wallHeights;

  public short[] wallOffsets;

  public byte[] pendingX;

  public byte[] columnMaterial;

  public int[] depthBuffer;

  public short[] shadeTable;

  public byte[] paletteData;

  public byte[] colIndex;

  public short[] frameBuffer;

  public short[][] textureAtlas;

  public short[][] blockTiles;

  public short[][] ceilingAtlas;

  public short[][] monsterSprites;

  public short[] floorTexture2;

  public short[][] itemAtlas;

  public short[] baseLight;

  public short[] floorPixels;

  public short[] doorPixels;

  public short[] ceilingPixels;

  public short[] hudSprites;

  public short[] edgeList;

  public short[] hudBars;

  public short[] drawOrder;

  public short[] cursorTiles;

  public short[] highlightTiles;

  public short[] borderTiles;

  public short[][] frameData;

  public short[] particles;

  public short[] exitList;

  public int[][] cellBits;

  public int[][] enemyData;

  public byte[][] levelWalls;

  public int[][] levelSectors;

  public int[][] cellIndex;

  public short[][] itemTable;

  /**
   * Levels share cell data in groups of four, so levels 0 to 3 load set 0 and level 5 loads set 1.
   * Any exception is dropped, leaving cellBits as it was.
   */
  public void refresh() {
        try {
          loadCellBits(completedLevel / 4);
        } catch (Exception e) {}
  }

  /**
   * Exceptions from loadLevel are dropped, so the counts below come from whatever arrays are then
   * in place.
   */
  private void buildLevelData(boolean force) {
    try {
      loadLevel(completedLevel, force);
    } catch (Exception exception) {}

    // These counts are cast to byte, so each array must stay under 128 entries or the count wraps
    // negative.
    enemyCount = (byte) enemyData.length;

    spriteCount = (byte) levelWalls.length;

    entryCount = (byte) cellIndex.length;

    itemCount = (byte) itemTable.length;

    if (completedLevel == 0) {}
    if (completedLevel == 1) {}
    if (completedLevel == 2) {}
    if (completedLevel == 3) {}
    if (completedLevel == 4) {}
    if (completedLevel == 5) {}

  // clear the wall markers left from the previous level
  for (byte i = 0; i < 32; i++)
    for (byte j = 0; j < 32; j++)
    if ((cellBits[i][j] & (1 << 8)) != 0)
    cellBits[i][j] &= ~(0x1f << 16 | 1 << 8);

  // mark each wall's cell with its index + 1
  for (byte k = 0; k < spriteCount; k++)
    cellBits[levelWalls[k][1]][levelWalls[k][0]] |= (k + 1) << 16 | (1 << 8);


  // Every slot is zeroed first because words 4 and 15 are later built with |=, and a previous
  // level's bits would otherwise leak in.
  for (int o=0;o<monsterStats.length;o++){
    for (int p=0;p<monsterStats[o].length;p++){
    monsterStats[o][p]=0;
    }
  }


  // Positions are in 256 units per cell, and field 7 shifts the wall by half a cell. For a wall at
  // cell (3, 5), orientation 0, field 7 = 1: [0] = 768, [2] = 1024, and [1], [3], [9] and [25] all
  // get 1280 + 128 = 1408.
  for (byte k = 0; k < levelWalls.length; k++) {
    switch (levelWalls[k][6]) {
    case 0:
      switch (levelWalls[k][2]) {
      case 0:
        monsterStats[k][0] = levelWalls[k][0] * 256;
        monsterStats[k][2] = levelWalls[k][0] * 256 + 256;
        monsterStats[k][1] = monsterStats[k][3] = monsterStats[k][9] =
                monsterStats[k][25] =
                levelWalls[k][1] * 256 + 128 * levelWalls[k][7];
        break;
      case 1:
        monsterStats[k][1] = levelWalls[k][1] * 256 + 256;
        monsterStats[k][3] = levelWalls[k][1] * 256;
        monsterStats[k][0] = monsterStats[k][2] = monsterStats[k][8] =
                monsterStats[k][25] =
                levelWalls[k][0] * 256 + 128 * levelWalls[k][7];
        break;
      default:
        break;
      }
      break;
    // Type 1 adds a midpoint at +128, so the span has three points instead of two.
    case 1:

      switch (levelWalls[k][2]) {
      case 0:
        monsterStats[k][0] = levelWalls[k][0] * 256;
        monsterStats[k][2] = monsterStats[k][8] = levelWalls[k][0] * 256 + 128;
        monsterStats[k][10] = levelWalls[k][0] * 256 + 256;
        monsterStats[k][1] = monsterStats[k][3] = monsterStats[k][9] =
                monsterStats[k][11] = monsterStats[k][25] =
                levelWalls[k][1] * 256 + 128 * levelWalls[k][7];
        break;

      case 1:
        monsterStats[k][1] = levelWalls[k][1] * 256 + 256;
        monsterStats[k][3] = monsterStats[k][9] = levelWalls[k][1] * 256 + 128;
        monsterStats[k][11] = levelWalls[k][1] * 256;
        monsterStats[k][0] = monsterStats[k][2] = monsterStats[k][8] =
                monsterStats[k][10] = monsterStats[k][25] =
                levelWalls[k][0] * 256 + 128 * levelWalls[k][7];
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    // pack the wall's attributes into one word
    monsterStats[k][0 + 4] |= levelWalls[k][3] | ( (levelWalls[k][0 + 4] << 4)
            | (levelWalls[k][2] << 9) | (1 - levelWalls[k][2]) << 10 |
            (levelWalls[k][0 + 8] << 14)
            | (levelWalls[k][5] >> 5 & 0x1f) << 16 | levelWalls[k][9] << 20 |
            (levelWalls[k][0 + 6] << 21) | ( (levelWalls[k][5] & 0x1f) << 23) |
            (levelWalls[k][2] << 24) | (levelWalls[k][12] << 25) |
            (levelWalls[k][13] << 30));

    // Bit 22 always starts clear, whatever the packed fields above spilled into it.
    monsterStats[k][0 + 4] &= ~ (1 << 22);

    monsterStats[k][0 + 5] = 1 << 8;

    monsterStats[k][0 + 6] = 80;

    monsterStats[k][0 + 12] = levelWalls[k][0];
    monsterStats[k][0 + 13] = levelWalls[k][1];


    // Fields 10 and 11 are the top-left corner of the 3x3 sector window copied below. Bits 10 and
    // up hold the slot of the wall's own cell: (x - [10]) + (y - [11]) * 3 + 16. For x = 3, y = 5
    // and a corner at (2, 4), that gives 1 + 3 + 16 = 20, the centre slot. It must fall in 16..24,
    // and field 10 must stay under 32 so it does not overlap field 11.
    monsterStats[k][0 + 15] = (levelWalls[k][0 + 10] |
            (levelWalls[k][11] <<
             5)) |
            (monsterStats[k][0 + 12] - levelWalls[k][10] +
             (monsterStats[k][0 + 13] - levelWalls[k][11]) * 3 +
             (1 <<
              4)) <<
            10;

    // Slots 16..24 receive the nine sector words row by row, matching the 3 * dy layout above.
    for (byte i2 = 0; i2 < 1 + 8; i2++)
      monsterStats[k][16 + i2] = levelSectors[k][i2];

    // Reads the sector word at the wall's own slot, next to the cellBits word for the same cell,
    // so the deltas below compare the two.
    int cell = monsterStats[k][(monsterStats[k][15] >> 10) & 0x1f];
    int target = cellBits[monsterStats[k][13]][monsterStats[k][12]];

    int x1 = cell & 0x7f; int y1 = cell >> 10 & 0x7f;
    int e1 = cell >> 7 & 7, e2 = cell >> 17 & 7;
    int e3 = cell >> 20 & 7;

    int dx = (target & 0x7f) - x1; int dy = (target >> 16 & 0x7f) - y1;
    int de1 = (target >> 13 & 7) - e1, de2 = (target >> 23 & 7) - e2;
    int de3 = (target >> 26 & 7) - e3;

    // Deltas are stored unmasked, so their bit positions must match the layout read back
    // elsewhere.
    monsterStats[k][26] = dx | de1 << 13 | dy << 16;

    // Keeps bits 0-6 and 13-22 of the target cell word.
    monsterStats[k][27] = target & 0x7fe07f;

    // A horizontal wall compares with its left and right neighbours (slot ±1, column ±1).
    // Otherwise it compares with the rows above and below (slot ±3, row ±1). Either way the wall
    // must not sit on the window edge or the map border, or the indexing leaves the arrays.
    if (levelWalls[k][0 + 2] == 0) {
      int prevSlot = monsterStats[k][((monsterStats[k][15] >> 10) & 0x1f) - 1];
      int nextSlot = monsterStats[k][((monsterStats[k][15] >> 10) & 0x1f) + 1];
      int prevCell = cellBits[monsterStats[k][13]][monsterStats[k][12] - 1];
      int nextCell = cellBits[monsterStats[k][13]][monsterStats[k][12] + 1];
      // Subtraction binds tighter than <<, so each difference is computed first and then shifted
      // into bits 15 and 18. The raw neighbour values go into bits 21 and 24.
      monsterStats[k][15] |= (prevCell >> 13 & 7) - (prevSlot >> 3 & 7) << 15
              | (nextCell >> 27 & 7) - (nextSlot >> 9 & 7) << 18
              | (prevCell >> 13 & 7) << 21 | (nextCell >> 27 & 7) << 24;
    }

    else {
      int prevSlot = monsterStats[k][((monsterStats[k][15] >> 10) & 0x1f) - 3];
      int nextSlot = monsterStats[k][((monsterStats[k][15] >> 10) & 0x1f) + 3];
      int prevCell = cellBits[monsterStats[k][13] - 1][monsterStats[k][12]];
      int nextCell = cellBits[monsterStats[k][13] + 1][monsterStats[k][12]];
      monsterStats[k][15] |= (prevCell >> 20 & 7) - (prevSlot >> 6 & 7) << 15
              | (nextCell >> 4 & 7) - (nextSlot & 7) << 18
              | (prevCell >> 20 & 7) << 21 | (nextCell >> 4 & 7) << 24;
    }

  }
  // Resets the first four channel levels so no channel state carries over into the new level.
  for (byte k = 0; k < 4; k++)
    channelLevels[k] = 0;

  }

  /**
   * Sprites are loaded, brightness is applied, and then some ranges are loaded again. initGame
   * runs last so the images and sprites exist before the level is built.
   */
  private void loadResources() throws Exception {
    loadSprites(0, 1 + 8);
    loadSprites(1 + 8, 10);
    applyBrightness(0);
    loadSprites(0, 1 + 1);
    loadSprites(1 + 7, 1 + 8);
    menuBackground = Image.createImage("/m.png");
    logoImage = Image.createImage("/k.png");
    initGame();
  }

  private void initGame() {
    // When dirty, texture slots 12..19 and those listed in clearIds are replaced with blank
    // 512-entry arrays before their sprites are reloaded.
    if (dirty) {
      for (byte idx = 12; idx < 20; idx++) {
        textureAtlas[idx] = new short[512];
      }
      for (byte idx = 0; idx < clearIds.length; idx++) {
        textureAtlas[clearIds[idx]] = new short[512];
      }

      blockTiles[0] = new short[1024];
      loadSprites(0, 1);
      loadSprites(3, 4);
      loadSprites(1 + 7, 1 + 8);
      finished = false;
      dirty = false;
    }
    fadeCounter = -1;
    quitRequested = false;
    // frameBuffer stays null while the level is being rebuilt. It is allocated only after
    // buildLevelData.
    levelLoaded = false; frameBuffer = null; cameraMode = 1;
    loadWallTextures(1);

    // completedLevel must be set before refresh and buildLevelData, since both read it to pick the
    // level data.
    completedLevel = levelIndex;
    messageTimer = 0; mapState = 0;

    ammo = 99; energy = 0; cooldown = 0;
    endingShown = false; dying = false; dialogOpen=false; hudVisible=true;
    maxHealth = 36; lastTurn = 1; keyCount = 12; armor=0;
    blueKeys = 0;

    for (byte idx = 0; idx < 1 + 1; idx++)
      channelOffsets[idx] = 0;
    // refresh runs before buildLevelData because that method reads and rewrites cellBits.
    refresh();
    buildLevelData(true);
    tileMap = new byte[32][32];

    frameBuffer = new short[10240];
    // Set last, so initialized is true only after every step above has run.
    initialized = true;
  }

  /**
   * Starts a new thread that executes this canvas's run().
   */
  public void start2() {
    if ( Thread.currentThread() != null) {
      (new Thread(this)).start();
    }
    else {
      Thread.currentThread().start();
    }
  }

}
