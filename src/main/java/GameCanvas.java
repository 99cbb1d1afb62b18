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
    public boolean canReset;
    public boolean attacking;
    public boolean running2;
    public boolean actionPending;
    public boolean canAct;
    public boolean enemyAlive;
    public int[] frameBuffer2 = new int[1760];
    public int[] lineBuffer = new int[784];
    public int[] spanStart = new int[200];
    public int[] spanEnd = new int[200];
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
    public byte[][] tileMap = new byte[32][32];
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
    public boolean canJump;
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
    public boolean gameWon;
    public boolean hasBlueCard;
    public boolean confirmQuit;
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
    public int currentLevel;
    public int ammoCount;
    public int cycleLength;
    public byte animState;
    public byte gameState;
    public byte optionIndex;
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
    public byte cursorIndex;
    public byte blinkFrame;
    public byte bounceOffset;
    public byte animFrame2;
    public byte entryCount2;
    public byte animHalf;
    public byte bulletTimer3;
    public byte lastDir;
    public byte leftLimit;
    public byte charge;
    public byte blueKeys;
    public byte attrHigh;
    public int idleFrames;
    public int energy2;
    public int currentCell;
    public int lastCell;
    public int energy;
    public byte[] boardFlags;
    public int[][] entityTable;
    public final byte[] clearIndices2;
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
    public int[][] frameCache;
    public int[][] buttonTiles;
    public int[][] attributeMap;
    public int[][] collisionMap;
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
    public int[][] cellFlags;
    public int[][] objects;
    public byte[][] levelObjects;
    public int[][] matrices;
    public int[][] cellTable;
    public short[][] entryTable;

    public void prepareWalls() {
        // Integer division makes four consecutive states share one wall set, so states 4 to 7 all
        // load set 1. Any exception from loading is discarded.
        try{loadWallData(gameState/4);}catch(Exception e){}
    }
    private void buildLevel(boolean flag) {
        // Load errors are discarded, but the code below reads the lengths of objects,
        // levelObjects, cellTable and entryTable, so all four must be non-null after loadLevel.
        try{loadLevel(gameState, flag);}catch(Exception e){}
        

        // The counts are bytes, so they match the array lengths only up to 127 entries.
        objectCount = (byte)objects.length;
        portalCount = (byte)levelObjects.length;
        cellCount = (byte)cellTable.length;
        entryCount2 = (byte)entryTable.length;
        if (gameState == 0) {
        }
        if (gameState == 1) {
        }
        if (gameState == 2) {
        }
        if (gameState == 3) {
        }
        if (gameState == 4) {
        }
        if (gameState == 5) {
        }
        // smazat stare oznaceni objektu v mape
        for ( byte p = 0;  p < 32;  p++ ) {
            for ( byte i = 0;  i < 32;  i++ ) {
               // Only cells with marker bit 256 are touched. The mask drops that bit and the
               // object number in bits 16 to 20 and keeps every other flag.
               if ((cellFlags[p][i] & 256) != 0) {
                  cellFlags[p][i] = (cellFlags[p][i] & ~0x1f0100);
               }
            }
        }
        // oznacit bunky s objekty (index + 1 v bitech 16..20)
        for ( byte n = 0;  n < portalCount;  n++ ) {
           // Stores index + 1 so that 0 means no object, and five bits hold at most 31; object 4
           // writes 5 << 16. Bit 256 lets the next build find and clear this mark. Field 1 is the
           // row and field 0 the column, both 0 to 31.
           cellFlags[levelObjects[n][1]][levelObjects[n][0]] = (cellFlags[levelObjects[n][1]][levelObjects[n][0]] | ((n + 1) << 16) | 256);
        }
        // Entries are zeroed first because entry 4 is built with |= below, and values left from
        // the previous level would mix in.
        for (int g = 0;  g < entityTable.length;  g++) {
           for (int s = 0; s < entityTable[g].length; s++) {
              entityTable[g][s] = 0;
           }
        }
        for ( byte t = 0;  t < levelObjects.length;  t++) {
           switch (levelObjects[t][6]) {
           case 0:
              switch (levelObjects[t][2]) {
              case 0:
                    // Positions use 256 units per cell, and field 7 adds half a cell: row 3 with
                    // field 7 set to 1 gives 3 * 256 + 128 = 896. With field 2 equal to 0 the
                    // object spans its cell along x at one fixed y. With 1 it spans along y.
                    entityTable[t][0] = (levelObjects[t][0] * 256);
                    entityTable[t][2] = ((levelObjects[t][0] * 256) + 256);
                    entityTable[t][9] = (entityTable[t][3] = (entityTable[t][1] = (entityTable[t][25] = (levelObjects[t][1] * 256 + 128 * levelObjects[t][7]))));
                  break;
              case 1:
                    entityTable[t][1] = ((levelObjects[t][1] * 256) + 256);
                    entityTable[t][3] = (levelObjects[t][1] * 256);
                    entityTable[t][8] = (entityTable[t][2] = (entityTable[t][0] = (entityTable[t][25] = (levelObjects[t][0] * 256 + 128 * levelObjects[t][7]))));
                  break;
              default:
                  break;
              }
              break;
            case 1:
              switch (levelObjects[t][2]) {
              case 0:
                    // Type 1 also records the cell midpoint, cell * 256 + 128, in entries 2 and 8
                    // (3 and 9 along y), and the far edge in entry 10 (11 along y).
                    entityTable[t][0] = (levelObjects[t][0] * 256);
                    entityTable[t][2] = (entityTable[t][8] = (levelObjects[t][0] * 256 + 128));
                    entityTable[t][10] = ((levelObjects[t][0] * 256) + 256);
                    entityTable[t][11] = (entityTable[t][9] = (entityTable[t][3] = (entityTable[t][1] = (entityTable[t][25] = (levelObjects[t][1] * 256 + 128 * levelObjects[t][7])))));
                  break;
              case 1:
                    entityTable[t][1] = ((levelObjects[t][1] * 256) + 256);
                    entityTable[t][3] = (entityTable[t][9] = (levelObjects[t][1] * 256 + 128));
                    entityTable[t][11] = (levelObjects[t][1] * 256);
                    entityTable[t][10] = (entityTable[t][8] = (entityTable[t][2] = (entityTable[t][0] = (entityTable[t][25] = (levelObjects[t][0] * 256 + 128 * levelObjects[t][7])))));
                  break;
              default:
                  break;
              }
              break;
            default:
              break;
           }
           // zabalene atributy objektu do jednoho int
           entityTable[t][4] |= (levelObjects[t][3] | (levelObjects[t][4] << 4) | (levelObjects[t][2] << 9) | ((1 - levelObjects[t][2]) << 10) | (levelObjects[t][8] << 14) | ((levelObjects[t][5] >> 5 & 31) << 16) | (levelObjects[t][9] << 20) | (levelObjects[t][6] << 21) | ((levelObjects[t][5] & 31) << 23) | (levelObjects[t][2] << 24) | (levelObjects[t][12] << 25) | (levelObjects[t][13] << 30));
           // Bit 22 always starts cleared, whatever the packed fields put there.
           entityTable[t][4] &= ~4194304;
           entityTable[t][5] = 256;
           entityTable[t][6] = 80;
           entityTable[t][12] = ((int)levelObjects[t][0]);
           entityTable[t][13] = ((int)levelObjects[t][1]);
           // Bits 0 to 4 hold field 10 and bits 5 to 9 field 11. From bit 10 comes the slot of the
           // object's cell in the 3x3 block copied into entries 16 to 24: dx + 3 * dy + 16. An
           // object at column 5, row 7 with corner 4, 6 gives 1 + 3 + 16 = 20, the centre slot.
           // Offsets outside 0 to 2 point outside 16 to 24.
           entityTable[t][15] = (levelObjects[t][10] | (levelObjects[t][11] << 5) | (entityTable[t][12] - levelObjects[t][10] + (entityTable[t][13] - levelObjects[t][11]) * 3 + 16) << 10);
           for ( byte v = 0;  v < 9;  v++) {
              entityTable[t][16 + v] = matrices[t][v];
           }
           // This must follow the copy above, because k is read from the slot just filled. m
           // already carries the object marks written by the earlier loop.
           int k = entityTable[t][entityTable[t][15] >> 10 & 31];
           int m = cellFlags[entityTable[t][13]][entityTable[t][12]];
           int h = k & 127;
           int o = (k >> 10) & 127;
           int y = (k >> 7) & 7;
           int j = (k >> 17) & 7;
           int w = (k >> 20) & 7;
           int q = (m & 127) - h;
           int z = (m >> 16 & 127) - o;
           int u = (m >> 13 & 7) - y;
           int x = (m >> 23 & 7) - j;
           int r = (m >> 26 & 7) - w;
           // Stores how the cell differs from the block entry: the low seven bits from bit 0, the
           // 3-bit field at 13, and the 7-bit field at 16, each masked to its width.
           entityTable[t][26] = ((q & 127) | ((u & 7) << 13) | ((z & 127) << 16));
           // Keeps bits 0 to 6 and 13 to 22 of the cell flags and drops bits 7 to 12, marker bit
           // 256 among them.
           entityTable[t][27] = (m & 0x7fe07f);
           if (levelObjects[t][2] == 0) {
              // Along x the neighbouring slots are one step left and right, and the neighbouring
              // cells are the columns beside. The object must not be in column 0 or 31, or
              // cellFlags is indexed out of range.
              int p = entityTable[t][(entityTable[t][15] >> 10 & 31) - 1];
              int i = entityTable[t][(entityTable[t][15] >> 10 & 31) + 1];
              int n = cellFlags[entityTable[t][13]][entityTable[t][12] - 1];
              int s = cellFlags[entityTable[t][13]][entityTable[t][12] + 1];
              entityTable[t][15] |= (((n >> 13 & 7) - (p >> 3 & 7) & 7) << 15) | (((s >> 27 & 7) - (i >> 9 & 7) & 7) << 18) | ((n >> 13 & 7) << 21) | ((s >> 27 & 7) << 24);
           }else{
              // Along y the slots three apart are the block rows above and below. The object must
              // not be in row 0 or 31.
              int p = entityTable[t][(entityTable[t][15] >> 10 & 31) - 3];
              int i = entityTable[t][(entityTable[t][15] >> 10 & 31) + 3];
              int n = cellFlags[entityTable[t][13] - 1][entityTable[t][12]];
              int s = cellFlags[entityTable[t][13] + 1][entityTable[t][12]];
              entityTable[t][15] |= (((n >> 20 & 7) - (p >> 6 & 7) & 7) << 15) | (((s >> 4 & 7) - (i & 7) & 7) << 18) | ((n >> 20 & 7) << 21) | ((s >> 4 & 7) << 24);
           }
        }
        // bulletY needs at least four entries.
        for (byte g = 0 ;  g < 4 ;  g++) {
           bulletY[g] = 0;
        }
    }     

    private  void loadImages() throws Exception {
        loadTiles(0, 8); 
        loadTiles(8, 9);
        scroll(0);loadTiles(0, 1);
        loadTiles(7, 8);
        panelImage = Image.createImage("/m.png");
        iconSheet = Image.createImage("/k.png");
        // Runs only once the tiles and panel images above are loaded.
        resetGame();
    }
    private void resetGame() {
      // When canAct is set, cache slots 12 to 19 and every slot named in clearIndices2 get fresh
      // 2048-int arrays. canAct is then cleared, so this happens once per request.
      if (canAct) {
         for ( byte p = 12;  p < 20;  p++) {
            frameCache[p] = new int[2048];
         }
         for ( byte q = 0;  q < clearIndices2.length;  q++) {
            frameCache[clearIndices2[q]] = new int[2048];
         }
         buttonTiles[0] = new int[1024];
            loadTiles(0, 1);loadTiles(2, 3);loadTiles(7, 8);
         levelDone = false;
         canAct = false;
      }
      currentLevel = -1;
      ready = false;
      gameOverShown = false;
      // The old buffer is no longer held here while walls and objects are built. A new 10240-int
      // buffer follows the build.
      frameBuffer = null;
      abilityFlags = 1;
      loadTileImages(1);
      // The game restarts at the state held in optionIndex, which also picks the wall set through
      // prepareWalls.
      gameState = optionIndex;
      effectTimer = 0;
      soundCode = 0;
      this.energy2 = 99;
      energy = 0;
      confusionTimer = 0;
      confirmQuit = false;
      hasBlueCard = false;
      gameWon = false;
      canJump = true;
      bounceOffset = 36;
      cursorIndex = 1;
      leftLimit = 12;
      charge = 0;
      blueKeys = 0;
      for ( byte i = 0;  i < 2;  i++) {
         channelTimers[i] = 0;
      }
      // Walls load before buildLevel, both keyed by the gameState set above.
      prepareWalls();
      buildLevel(true);
      frameBuffer = new int[10240];
      tileMap = new byte[32][32];
      canReset = true;
   }

    public void startThread()
    {
       // Thread.currentThread() is never null in running Java code, so each call starts a new
       // thread running this object's run().
       if (Thread.currentThread() != null) new Thread(this).start();
       else Thread.currentThread().start();
    }
}
