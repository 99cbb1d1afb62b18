/*
 * Runs a phone game on a MIDP Canvas and keeps nearly all of its game state in public fields that
 * its methods read and write directly. loadImages loads tile ranges and the two panel images, then
 * calls resetGame. resetGame restores health, armour, card flags and weapon, loads the wall set,
 * and then rebuilds the level through buildLevel. buildLevel takes the level arrays from
 * loadLevel, marks each object's cell in the cellFlags grid, and fills one doorData row per object
 * with fixed-point coordinates, packed attributes and a copied 3x3 block of values. startThread
 * runs the canvas as a Runnable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable
{
    public Player player; // prehravani audio
    public String[] menuTexts = {"Nov\u00e1 hra", "N\u00e1vod", "Mo\u017enosti", "Auto\u0159i", "Ukon\u010dit", "", "",
            "\u00farove\u0148", "obrazovka", "zvuk", "melodie", "vibrace", "normal", "mal\u00e1", "zap", "vyp", "pohyb",
            "oto\u010den\u00ed", "\u00fakrok", "v\u00fdst\u0159el", "v\u00fdm\u011bna zbran\u011b", "mapa",
            "no\u010dn\u00ed vid\u011bn\u00ed", "pou\u017eij", "(sp\u00edna\u010d,nab\u00fdt \u017eivot)"};
    public byte menuIndex;
    public byte cursor;
    public byte frameOffset;
    public byte optionCursor;
    public byte idleTimer = 20;
    public byte soundIndex;
    public byte[] cardStates = {0, 0, 1, 1, 1};
    public byte soundCode;
    public byte lastKey = -1;  //posledni stisknuta klavesa -1 zadna
    public boolean completionShown;
    public boolean hintsEnabled;
    public boolean musicPlaying;
    public boolean levelDone;
    public boolean ready;
    public boolean flashing;
    public boolean gameOverShown;
    public boolean initialized;
    public boolean attacking;
    public boolean running2;
    public boolean actionPending;
    public boolean texturesReleased;
    public boolean enemyAlive;
    public int[] frameBuffer2 = new int[1760];
    public int[] lineBuffer = new int[784];
    public int[] spanStart = new int[200];
    public int[] spanEnd = new int[200];
    /**
     * spriteX, spriteY, spriteDepth and spriteIndex all hold 45 entries, so an index that fits one
     * of them fits the other three.
     */
    public int[] spriteX = new int[45];
    public int[] spriteY = new int[45];
    public int[] spriteDepth = new int[45];
    public int[] spriteIndex = new int[45];
    public byte penalty = 0;
    public byte cellSize = 64;
    public byte tileCount = 40;
    public byte mapSize = 32;
    public byte lastTile = 39;
    public byte clearIndices = 4;
    public byte attrLow = 1;
    public byte playerLevelObject1 = 2;
    public byte bonusCount = 0;
    public byte boardWidth = 20;
    public byte bottomRow = 100;
    public byte entityCount = 0;
    public byte baseHeight = 80;
    public short halfCell = 128;
    public short fixedOne = 4096;
    public int farLimit = 2097152;
    public int depthOffset = 512;
    public int fadeLevel = 32768;
    public int[][] hudTiles = new int[10][64];
    public int[][] cellRgb = new int[10][25];
    public int[][] cellShade = new int[10][25];
    /**
     * resetGame replaces this with a fresh 32 by 32 array of zeros, so every new game starts with
     * a blank map.
     */
    public byte[][] automap = new byte[32][32];
    public boolean completionRequested;
    public boolean landedLastFrame;
    public boolean dialogOpen;
    public boolean hudDirty2;
    public boolean starHeld;
    public boolean flashPending;
    public boolean canAct2;
    public boolean flatShading;
    public boolean falling;
    public boolean crouched;
    public boolean running3;
    public boolean bossActive;
    public boolean bossDefeated;
    public boolean hudDirty;
    public boolean debugDump;
    public boolean debugVisible;
    public boolean darkTheme;
    public boolean keyPressed;
    public boolean weaponRaising;
    public boolean running = true;
    public boolean soundOn;
    public boolean melodyOn;
    public boolean vibrationOn;
    public boolean nightVision;
    public boolean mapShown;
    public boolean switchActive;
    public boolean weaponSwitched;
    public boolean musicEnabled = true;
    public boolean firstPaint = true;
    public boolean sidestep;
    public boolean firing;
    public boolean turning;
    public boolean moving;
    public boolean paused;
    public boolean messageShown;
    public boolean levelExit;
    public boolean redCard;
    public boolean greenCard;
    public boolean blueCard;
    public boolean gameFinished;
    public Image image;
    public Image panelImage;   // image spodního panelu
    public Image iconSheet;    // ikonky spodniho panelu
    public Image splashImage;
    public final byte emptyCell;
    public final byte cellStep;
    public final byte rowStep;
    public final byte[][] cycleTable;
    public Font font;
    public int playerX;
    public int playerY;
    public int frameTime;
    public int prevX2;
    public int prevX;
    public int playerX2;
    public int playerY2;
    public int playerVelX;
    public int playerVelY;
    public int kills;
    public int deaths;
    public int noteLane;
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int messageIndex;
    public int cellValue;
    public int prevHealth;
    public int bossHealth;
    public int bossX;
    public int exitFrame;
    public int facing;
    public int ladderCount;
    public int bulletCount;
    public int bombTimer;
    public int alertLevel;
    public int laneOffset;
    public int detectRange;
    public int ammo;
    public int ammoCap;
    public int bossX2;
    public int weaponShade;
    public int ammoCount;
    public int cycleLength;
    public byte animState;
    public byte currentLevel;
    public byte levelIndex;
    public byte pendingDamage;
    public byte attackTimer;
    public byte hurtTimer;
    public byte exitAnim;
    public byte dirY;
    public byte bulletTimer;
    public byte cardIndex;
    public short effectTimer;
    public short confusionTimer;
    public final byte angleStep;
    public int[] bulletX;
    public int[] bulletY;
    public byte[] bulletType;
    public byte[] dropTimers;
    public byte[] fxState;
    public byte[] enemyDirection;
    public int[] dropX;
    public int[] channelTimers;
    public byte[] enemyKind;
    public byte[] enemyStates;
    public byte bounceFrame;
    public byte blinkTimer;
    public byte ammoState;
    public byte doorCount;
    public byte doorIndex;
    public byte portalCount;
    public byte objectCount;
    public byte cellCount;
    public byte abilityFlags;
    public byte ammoBurst;
    public byte currentWeapon;
    public byte blinkFrame;
    public byte weaponOffset;
    public byte animFrame2;
    public byte entryCount2;
    public byte animHalf;
    public byte bulletTimer3;
    public byte lastDir;
    public byte ammo1;
    public byte ammo2;
    public byte ammo3;
    public byte attrHigh;
    public int idleFrames;
    public int health;
    public int currentCell;
    public int lastCell;
    public int armor;
    public byte[] boardFlags;
    /**
     * buildLevel fills one row per level object, so this needs at least levelObjects.length rows
     * of at least 28 entries each. Slots 0 to 3, 8 to 11 and 25 hold coordinates at 256 units per
     * cell. Slot 4 holds packed attributes, slots 12 and 13 the cell column and row, slot 15
     * packed offsets, slots 16 to 24 a copied 3x3 block, and slots 26 and 27 values taken from the
     * cell.
     */
    public int[][] doorData;
    public final byte[] clearIds;
    public short[] sinTable;
    public short[] cosTable;
    public int[] enemyTimers;
    public int[] itemTimers;
    public byte[] lastLevelValue;
    public byte[] levelValue;
    public int[] shotTimers;
    public int[] hudValues;
    public byte[] bossTimers;
    public byte[] colIndices;
    public int[] frameBuffer;
    /**
     * This must have room for index 19 and for every value in clearIds, because resetGame writes
     * those slots.
     */
    public int[][] frameCache;
    public int[][] buttonTiles;
    public int[][] attributeMap;
    public int[][] objectFrames;
    public int[] attributes;
    public int[][] bossFrames;
    public int[] attributeMapDark;
    public int[] attributeMapLight;
    public int[] iconPixels;
    public int[] shadeTable;
    public int[] boardColors;
    public int[] paletteBuffer;
    public int[] depthBuffer;
    public int[] ladderIndex;
    public int[] portalIndex;
    public int[] keyIndex;
    public int[] landTiles;
    public int[][] tileRows;
    public int[] rightEdge;
    public int[] otherTiles;
    /**
     * buildLevel indexes this as [row][column]. Bit 8 marks a cell that holds an object, and bits
     * 16 to 20 hold that object's index plus one.
     */
    public int[][] cellFlags;
    public int[][] objects;
    public byte[][] levelObjects;
    public int[][] matrices;
    public int[][] cellTable;
    public short[][] entryTable;

    public void prepareWalls() {
        // Integer division makes four consecutive levels share one wall set, so levels 4 to 7 all
        // load set 1. Any exception from loading is discarded.
        try{loadWallData(currentLevel/4);}catch(Exception e){}
    }
    /**
     * Rebuilds the per-level object data; the full flag is only passed on to loadLevel. It reads
     * levelObjects, matrices and cellFlags, rewrites the object marks in cellFlags and every
     * doorData row, and clears the first four bulletY entries.
     */
    private void buildLevel(boolean full) {
        // An exception from loading is swallowed, so the counts and loops below work on whatever
        // arrays the fields hold once loadLevel returns or throws.
        try{loadLevel(currentLevel, full);}catch(Exception e){}
        

        // Counts are stored as bytes, which hold at most 127, so a length of 128 would become
        // -128.
        objectCount = (byte)objects.length;
        portalCount = (byte)levelObjects.length;
        cellCount = (byte)cellTable.length;
        entryCount2 = (byte)entryTable.length;
        if (currentLevel == 0) {
        }
        if (currentLevel == 1) {
        }
        if (currentLevel == 2) {
        }
        if (currentLevel == 3) {
        }
        if (currentLevel == 4) {
        }
        if (currentLevel == 5) {
        }
        // smazat stare oznaceni objektu v mape
        for ( byte p = 0;  p < 32;  p++ ) {
            for ( byte i = 0;  i < 32;  i++ ) {
               // Bit 8 (256) flags a marked cell. The mask 0x1f0100 clears that bit together with
               // the index bits 16 to 20 and leaves every other bit of the cell unchanged.
               if ((cellFlags[p][i] & 256) != 0) {
                  cellFlags[p][i] = (cellFlags[p][i] & ~0x1f0100);
               }
            }
        }
        // oznacit bunky s objekty (index + 1 v bitech 16..20)
        for ( byte n = 0;  n < portalCount;  n++ ) {
           // Storing n + 1 keeps zero for unmarked cells. Object 2 at column 5, row 7 ORs 0x30000
           // | 0x100 into cellFlags[7][5]. Five bits hold values up to 31, so only objects 0 to 30
           // fit in the field.
           cellFlags[levelObjects[n][1]][levelObjects[n][0]] = (cellFlags[levelObjects[n][1]][levelObjects[n][0]] | ((n + 1) << 16) | 256);
        }
        // Every row is zeroed, including rows beyond the current object count, because slot 4 is
        // built with OR below and any slot not written must read as zero.
        for (int g = 0;  g < doorData.length;  g++) {
           for (int s = 0; s < doorData[g].length; s++) {
              doorData[g][s] = 0;
           }
        }
        for ( byte t = 0;  t < levelObjects.length;  t++) {
           switch (levelObjects[t][6]) {
           case 0:
              // Entry 2 picks the axis. Take an object at column 5, row 7 with entry 7 equal to 1:
              // slot 0 gets 1280, slot 2 gets 1536, and slots 1, 3, 9 and 25 all get 7*256 + 128 =
              // 1920.
              switch (levelObjects[t][2]) {
              case 0:
                    doorData[t][0] = (levelObjects[t][0] * 256);
                    doorData[t][2] = ((levelObjects[t][0] * 256) + 256);
                    doorData[t][9] = (doorData[t][3] = (doorData[t][1] = (doorData[t][25] = (levelObjects[t][1] * 256 + 128 * levelObjects[t][7]))));
                  break;
              case 1:
                    // Here the axes swap: slots 1 and 3 run from y*256+256 to y*256, and slots 0,
                    // 2, 8 and 25 share the column coordinate plus 128 times entry 7.
                    doorData[t][1] = ((levelObjects[t][1] * 256) + 256);
                    doorData[t][3] = (levelObjects[t][1] * 256);
                    doorData[t][8] = (doorData[t][2] = (doorData[t][0] = (doorData[t][25] = (levelObjects[t][0] * 256 + 128 * levelObjects[t][7]))));
                  break;
              default:
                  break;
              }
              break;
            case 1:
              // Kind 1 splits the span at its midpoint. Slots 0 and 2 cover the first half and
              // slots 8 and 10 the second, so column 5 gives 1280, 1408 and 1536.
              switch (levelObjects[t][2]) {
              case 0:
                    doorData[t][0] = (levelObjects[t][0] * 256);
                    doorData[t][2] = (doorData[t][8] = (levelObjects[t][0] * 256 + 128));
                    doorData[t][10] = ((levelObjects[t][0] * 256) + 256);
                    doorData[t][11] = (doorData[t][9] = (doorData[t][3] = (doorData[t][1] = (doorData[t][25] = (levelObjects[t][1] * 256 + 128 * levelObjects[t][7])))));
                  break;
              case 1:
                    doorData[t][1] = ((levelObjects[t][1] * 256) + 256);
                    doorData[t][3] = (doorData[t][9] = (levelObjects[t][1] * 256 + 128));
                    doorData[t][11] = (levelObjects[t][1] * 256);
                    doorData[t][10] = (doorData[t][8] = (doorData[t][2] = (doorData[t][0] = (doorData[t][25] = (levelObjects[t][0] * 256 + 128 * levelObjects[t][7])))));
                  break;
              default:
                  break;
              }
              break;
            default:
              break;
           }
           // zabalene atributy objektu do jednoho int
           doorData[t][4] |= (levelObjects[t][3] | (levelObjects[t][4] << 4) | (levelObjects[t][2] << 9) | ((1 - levelObjects[t][2]) << 10) | (levelObjects[t][8] << 14) | ((levelObjects[t][5] >> 5 & 31) << 16) | (levelObjects[t][9] << 20) | (levelObjects[t][6] << 21) | ((levelObjects[t][5] & 31) << 23) | (levelObjects[t][2] << 24) | (levelObjects[t][12] << 25) | (levelObjects[t][13] << 30));
           // Bit 22 (4194304) is cleared after packing, so it ends up zero even when a field
           // packed below it spills that far.
           doorData[t][4] &= ~4194304;
           doorData[t][5] = 256;
           doorData[t][6] = 80;
           doorData[t][12] = levelObjects[t][0];
           doorData[t][13] = levelObjects[t][1];
           // The low five bits hold entry 10 and the bits from 5 hold entry 11. From bit 10 the
           // value is the slot of the object's own cell in the 3x3 block: 16 + dx + 3*dy. With the
           // object at (5, 7) and the block corner at (4, 6), dx and dy are both 1, giving slot
           // 20. Offsets from 0 to 2 keep the slot within 16 to 24, the range filled row by row in
           // the loop below.
           doorData[t][15] = (levelObjects[t][10] | (levelObjects[t][11] << 5) | (doorData[t][12] - levelObjects[t][10] + (doorData[t][13] - levelObjects[t][11]) * 3 + 16) << 10);
           for ( byte v = 0;  v < 9;  v++) {
              doorData[t][16 + v] = matrices[t][v];
           }
           // This must follow the copy above, because ownSlot is read from the slot just filled.
           // ownCell already carries the object marks written by the earlier loop.
           int ownSlot = doorData[t][doorData[t][15] >> 10 & 31];
           int ownCell = cellFlags[doorData[t][13]][doorData[t][12]];
           // The block entry is split into fields at bits 0 to 6, 10 to 16, 7 to 9, 17 to 19 and
           // 20 to 22. The cell is split at bits 0 to 6, 16 to 22, 13 to 15, 23 to 25 and 26 to
           // 28, and each of q, z, u, x and r is the cell field minus the matching entry field.
           int h = ownSlot & 127;
           int o = (ownSlot >> 10) & 127;
           int y = (ownSlot >> 7) & 7;
           int j = (ownSlot >> 17) & 7;
           int w = (ownSlot >> 20) & 7;
           int q = (ownCell & 127) - h;
           int z = (ownCell >> 16 & 127) - o;
           int u = (ownCell >> 13 & 7) - y;
           int x = (ownCell >> 23 & 7) - j;
           int r = (ownCell >> 26 & 7) - w;
           // Stores how the cell differs from the block entry: the low seven bits from bit 0, the
           // 3-bit field at 13, and the 7-bit field at 16, each masked to its width.
           doorData[t][26] = ((q & 127) | ((u & 7) << 13) | ((z & 127) << 16));
           // The mask 0x7fe07f keeps bits 0 to 6 and 13 to 22 of the cell, the same fields whose
           // differences slot 26 records.
           doorData[t][27] = (ownCell & 0x7fe07f);
           // Entry 2 equal to 0 compares left and right neighbours: the slots one place before and
           // after in the block, and the cells one column to either side. An object in column 0
           // therefore reads index -1 and throws ArrayIndexOutOfBoundsException.
           if (levelObjects[t][2] == 0) {
              int prevSlot = doorData[t][(doorData[t][15] >> 10 & 31) - 1];
              int nextSlot = doorData[t][(doorData[t][15] >> 10 & 31) + 1];
              int prevCell = cellFlags[doorData[t][13]][doorData[t][12] - 1];
              int nextCell = cellFlags[doorData[t][13]][doorData[t][12] + 1];
              // Bits 15 to 17 take the 3-bit difference, wrapped to 0 to 7, of the left cell's
              // bits 13 to 15 and the left slot's bits 3 to 5; for example, 2 minus 5 gives (2 -
              // 5) & 7 = 5. Bits 18 to 20 do the same for the right cell's bits 27 to 29 and the
              // right slot's bits 9 to 11. Bits 21 to 26 keep the two raw cell fields.
              doorData[t][15] |= (((prevCell >> 13 & 7) - (prevSlot >> 3 & 7) & 7) << 15) | (((nextCell >> 27 & 7) - (nextSlot >> 9 & 7) & 7) << 18) | ((prevCell >> 13 & 7) << 21) | ((nextCell >> 27 & 7) << 24);
           }else{
              // Otherwise the upper and lower neighbours are used: the block entries three slots
              // away and the cells in the rows above and below, so an object in row 0 reads row -1
              // and throws.
              int prevSlot = doorData[t][(doorData[t][15] >> 10 & 31) - 3];
              int nextSlot = doorData[t][(doorData[t][15] >> 10 & 31) + 3];
              int prevCell = cellFlags[doorData[t][13] - 1][doorData[t][12]];
              int nextCell = cellFlags[doorData[t][13] + 1][doorData[t][12]];
              // The upper cell's bits 20 to 22 are compared with the upper slot's bits 6 to 8, and
              // the lower cell's bits 4 to 6 with the lower slot's bits 0 to 2, into the same bit
              // positions 15 to 26 of slot 15.
              doorData[t][15] |= (((prevCell >> 20 & 7) - (prevSlot >> 6 & 7) & 7) << 15) | (((nextCell >> 4 & 7) - (nextSlot & 7) & 7) << 18) | ((prevCell >> 20 & 7) << 21) | ((nextCell >> 4 & 7) << 24);
           }
        }
        // bulletY must hold at least four entries, and only these first four are reset on each
        // rebuild.
        for (byte g = 0 ;  g < 4 ;  g++) {
           bulletY[g] = 0;
        }
    }     

    /**
     * The tile ranges load in this order, with scroll(0) before the second load of range 0 to 1,
     * and the game is reset only after both panel images exist. createImage throws IOException
     * when a resource is not found; that exception leaves this method before resetGame runs.
     */
    private  void loadImages() throws Exception {
        loadTiles(0, 8); 
        loadTiles(8, 9);
        scroll(0);loadTiles(0, 1);
        loadTiles(7, 8);
        panelImage = Image.createImage("/m.png");
        iconSheet = Image.createImage("/k.png");
        resetGame();
    }
    private void resetGame() {
      // When texturesReleased is set, cache slots 12 to 19 and every slot named in clearIds get
      // fresh 2048-int arrays. texturesReleased is then cleared, so this happens once per request.
      if (texturesReleased) {
         for ( byte p = 12;  p < 20;  p++) {
            frameCache[p] = new int[2048];
         }
         for ( byte q = 0;  q < clearIds.length;  q++) {
            frameCache[clearIds[q]] = new int[2048];
         }
         // Only the first button tile gets a new 1024-int array, and then tile ranges 0 to 1, 2 to
         // 3 and 7 to 8 are reloaded.
         buttonTiles[0] = new int[1024];
            loadTiles(0, 1);loadTiles(2, 3);loadTiles(7, 8);
         levelDone = false;
         texturesReleased = false;
      }
      weaponShade = -1;
      ready = false;
      gameOverShown = false;
      // frameBuffer stays null while the level is rebuilt and gets a new 10240-int array only
      // after buildLevel returns.
      frameBuffer = null;
      abilityFlags = 1;
      loadTileImages(1);
      // The game restarts at the level held in levelIndex, which also picks the wall set through
      // prepareWalls.
      currentLevel = levelIndex;
      effectTimer = 0;
      soundCode = 0;
      // A new game starts at 99 health, no armour and no card flags, with weapon 1 raising from
      // offset 36, ammo1 at 12 and the other two ammo counts at zero.
      this.health = 99;
      armor = 0;
      confusionTimer = 0;
      blueCard = false;
      greenCard = false;
      redCard = false;
      weaponRaising = true;
      weaponOffset = 36;
      currentWeapon = 1;
      ammo1 = 12;
      ammo2 = 0;
      ammo3 = 0;
      // Only the first two channelTimers entries are cleared, so that array must hold at least
      // two.
      for ( byte i = 0;  i < 2;  i++) {
         channelTimers[i] = 0;
      }
      // Walls load before buildLevel, both keyed by the currentLevel set above.
      prepareWalls();
      buildLevel(true);
      frameBuffer = new int[10240];
      automap = new byte[32][32];
      // initialized is set last, after the level, the frame buffer and the map are in place.
      initialized = true;
   }

    /**
     * Starts this canvas's run method on a new thread.
     */
    public void startThread()
    {
       if (Thread.currentThread() != null) new Thread(this).start();
       else Thread.currentThread().start();
    }
}
