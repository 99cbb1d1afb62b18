/*
 * Runs a grid-based first-person game on a 128x128 canvas. A thread in run ticks about every 100
 * ms: it applies the key flags that keyPressed and keyReleased set, moves the player against the
 * 32x32 cellBits grid, advances doors and entities, and renders floor, walls and sprites into the
 * 128x80 frameBuffer. paint then blits that buffer under the compass, HUD, weapon and messages.
 * Level files fill cellBits, entityData, doorRecords, levelSectors, cellIndex and overlayTable,
 * and buildLevelData derives the per-door words in doorData from them. Textures are cut from PNG
 * sheets into 4444 ARGB short arrays, and helper methods rebuild a wall's tile pair only when that
 * cell's lookup key differs from the one last drawn. Within a tick renderScene must run first,
 * because processPending and renderDoors read the wall cells and markers it gathers, and
 * drawColumns reads what those two write.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that drives the intro, the menu pages and the in-game key state. Key codes
 * follow the Nokia FullCanvas values: -1 to -4 are up, down, left and right, -6 and -7 are the
 * left and right soft keys, and -10 is send. 42 is '*', 35 is '#', and 48 to 57 are the digits '0'
 * to '9'.
 *
 * It draws the 128x128 display: the intro, the menu pages and the in-game
 * view with its HUD. The screen is split into a top strip (y 0..21), an 80-pixel view (y 22..101)
 * and a 26-pixel HUD (y 102..127).
 */
public class MainScreen extends FullCanvas
  implements Runnable
{
  /**
   * Menu items 0..4 are also the menuLabels indexes drawn on the main page. MENU_HELP,
   * MENU_OPTIONS and MENU_ABOUT have the same values as MODE_HELP, MODE_OPTIONS and MODE_ABOUT, so
   * keyPressed can copy menuIndex straight into menuPage for those three items.
   */
  static final byte MENU_NEW_GAME = 0;

  static final byte MENU_HELP = 1;

  static final byte MENU_OPTIONS = 2;

  static final byte MENU_ABOUT = 3;

  static final byte MENU_QUIT = 4;

  /**
   * Option rows 0..3. keyPressed wraps optionIndex inside this range, and paint draws the row
   * whose value equals optionIndex in white and the others in grey.
   */
  static final byte OPT_SCREEN = 0;

  static final byte OPT_SOUND = 1;

  static final byte OPT_MUSIC = 2;

  static final byte OPT_VIBRATION = 3;

  /**
   * menuPage values, switched on by both keyPressed and paint. Three of them share their values
   * with the matching main-menu items. The two extra help pages use 5 and 7.
   */
  static final byte MODE_MAIN = 0;

  static final byte MODE_HELP = 1;

  static final byte MODE_OPTIONS = 2;

  static final byte MODE_ABOUT = 3;

  static final byte MODE_LEVEL_MENU = 4;

  static final byte MODE_HELP_PAGE2 = 5;

  static final byte MODE_HELP_PAGE3 = 7;

  /**
   * Indexes read elsewhere: 0..4 are the main menu, 7 is the level caption, 8..11 are the option
   * names, 12 and 13 are the screen values, 14 and 15 are on and off, 16..20 are the control names
   * on help page one and 21..24 those on help page two.
   */
  public String[] menuLabels = {
      "New Game", "Help", "Options", "About", "Quit",
      "choose", "back", "level", "screen",
      "sound", "music", "vibration",
      "full", "small", "on", "off",
      "move", "turn", "strafe", "fire",
      "change weapon", "map", "nightvision", "use item", "(switch,live charger)"
  };

  /**
   * The highlighted main-menu row, 0..4. Up and down wrap it around at both ends.
   */
  public byte menuIndex;

  public byte optionIndex;

  public byte menuPage;

  /**
   * On help page three, paint shows text lines helpPage * 5 to helpPage * 5 + 4. So helpPage
   * counts blocks of five lines, not single lines.
   */
  public byte helpPage;

  /**
   * Upper limit for helpPage. It starts at 20, and paint lowers it to the current helpPage once
   * the last line of the help text shows up on screen, so scrolling stops at that block.
   */
  public byte lastHelpPage = 20;

  /**
   * advanceAnimation steps this through 0, 2 and 4. That makes tiles 18 and 19 show the pairs
   * 12/13, 14/15 and 16/17 in turn.
   */
  public byte animPhase;

  //saved record: highest level reached, small view, sound, music, vibration
  public byte[] settingsRecord = {0, 0, 1, 1, 0};

  /**
   * Selects the centred message in paint. 1..3 are the card messages, 5 is the level-completed
   * message, 6 is the reactor message, 7 is game over and 8 is the fade to black that ends the
   * game. The night-vision pickup sets 4, which has no text case, so it only restarts the timer.
   */
  public byte messageId;

  public boolean vibrationOn;

  public boolean soundOn;

  public boolean musicOn;

  /**
   * While this is set, run calls advanceAnimation every tick. It is set when the level exit is
   * reached, and cleared by the reactor switch or by initGame after it reloads released textures.
   */
  public boolean finished;

  /**
   * Set by a type-14 entity whose value is 4 or more. Afterwards no walker or shooter moves,
   * hasLineOfSight returns false for every entity, and updateSprites holds both animation phases
   * at 0. initGame clears it.
   */
  public boolean reactorOff;

  /**
   * Set while message 8 fades the screen. The menu toggle that follows then clears initialized and
   * gives frameBuffer a fresh, empty array, so the finished game cannot be resumed.
   */
  public boolean gameOver;

  public boolean deathHandled;

  /**
   * Set at the end of initGame. The main menu offers the resume arrow and accepts the right soft
   * key only while this is true.
   */
  public boolean initialized;

  /**
   * Key 7 in game sets this together with a menu toggle, so the automap is drawn on the menu
   * layer. Any key pressed while it is shown closes the map and toggles back into the game.
   */
  public boolean mapOpen;

  /**
   * Set by style-5 sprite drawing when the wanted atlas differs from loadedSpriteFrame. The next
   * run tick reloads spriteFramePixels, and that sprite is skipped for the frame in which the
   * request was raised.
   */
  public boolean spriteFrameReload;

  /**
   * True from a key-0 weapon switch until paint finishes raising the new weapon. While it is set,
   * run does not auto-switch when the shown ammo reaches 0.
   */
  public boolean weaponChanging;

  /**
   * Set when the level exit nulls the level's texture slots. initGame sees it and allocates and
   * reloads those slots before a new game starts.
   */
  public boolean texturesReleased;

  /**
   * The 55x32 logo cut from the splash image. The intro rewrites the alpha nibble of its non-zero
   * pixels, and the reference is dropped when the intro ends.
   */
  public short[] logoPixels = new short[1760];

  /**
   * A 9x5 arrow with alpha. paint draws it with different manipulation values as soft-key and
   * scroll hints on every menu page.
   */
  public short[] arrowPixels = new short[45];

  // view settings, switched between the full and the small screen
  public byte clipMin = 0;

  /**
   * Walls are drawn into screen columns clipMin to clipMax - 1, and each column is two pixels
   * wide. So 64 columns cover the full 128-pixel view, and 8..55 cover the bordered one.
   */
  public byte clipMax = 64;

  /**
   * Caps the wall half-height in drawColumns. A value of 40 lets a wall reach from buffer row 0 to
   * row 79; the bordered value of 30 limits it to rows 10..69.
   */
  public byte fogDepth = 40;

  /**
   * Divisor from projected scale to pixel height in projectPoint and projectSprite. It is also the
   * number of sample steps renderScene backs off from the centre ray before sweeping the floor
   * columns.
   */
  public byte viewScale = 32;

  /**
   * Index of the bottom floor row renderScene fills. Floor rows run from this index down to
   * farDepth + 1, and the three indexes just above it cast the two edge rays.
   */
  public byte cameraHeight = 39;

  /**
   * Lower limit of the floor loop in renderScene. Rows at or below this index are never cast.
   */
  public byte farDepth = 4;

  /**
   * First column of the floor loop. It must be odd because each sample paints its own column and
   * the one before it. 17 in the bordered view skips the 16-pixel black side strips.
   */
  public byte firstColumn = 1;

  /**
   * Added to each column's depth in drawColumns before it becomes the wall half-height.
   */
  public byte heightBias = 2;

  /**
   * Left limit for sprite clipping in updateSprites, and the start column of the night-vision
   * scanlines.
   */
  public byte viewLeft = 0;

  /**
   * Sprite rows viewTop..viewBottom are the ones visible. Sprite rows sit 20 above buffer rows, so
   * 20..100 covers the full 80-row buffer.
   */
  public byte viewTop = 20;

  public byte viewBottom = 100;

  /**
   * Start offset and end row of the night-vision scanlines, which paint draws 6 rows apart.
   */
  public byte scanlineOffset = 0;

  public byte scanLimit = 80;

  /**
   * Right limit for floor casting, sprite culling and scanlines. pendingY and markerBuffer hold
   * viewWidth + 4 entries, so the edge-ray slots at viewWidth + 1 and viewWidth + 3 fit.
   */
  public short viewWidth = 128;

  /**
   * Unit by which projectSprite divides elevation and size. 4096 in the full view and 3072 in the
   * bordered one keep sprites in proportion to the smaller view.
   */
  public short fixedOne = 4096;

  /**
   * Numerator of the depth scale defaultRange / (floorScale + depth), used by both projection
   * methods.
   */
  public int defaultRange = 2097152;

  public int floorScale = 512;

  /**
   * Lateral divisor in projectPoint. projectSprite divides by half of it, because sprites are
   * placed in 128-pixel space rather than the 64 wall columns.
   */
  public int fogLimit = 32768;

  /**
   * 8x8 HUD digits cut from the splash image. They draw the health and ammo values.
   */
  public short[][] digitSprites = new short[10][64];

  /**
   * 5x5 digits used for the armor value.
   */
  public short[][] smallDigitSprites = new short[10][25];

  /**
   * Night-vision counter digits. Only pixels that carry the one key colour in smallDigitSprites
   * get a colour here; every other entry stays 0 and so draws transparent.
   */
  public short[][] counterDigits = new short[10][25];

  /**
   * One byte per cell for the map view. processPending sets seen wall cells to 2 and renderDoors
   * sets door cells to 3; paint fills 2 white and 3 grey.
   */
  public byte[][] automap = new byte[32][32];

  public byte[] messageSoundData = {
    2, 74, 58, 64, 4, 0, 21, 28,
    -60, 28, -71, 11, -100, -71, 11, -100,
    -71, 11, -100, -72, 0
  };

  /**
   * Beep played when a card message starts or when a switch is used without the needed card, if
   * sound is on.
   */
  public Sound messageSound = new Sound(messageSoundData, Sound.FORMAT_TONE);

  public byte[] weapon1SoundData = {
      0x02, 0x4A, 0x3A, 0x40,
      0x04, 0x00, 0x13, 0x1C, -0x3D, 0x17, 0x51, 0x5B,
      -0x60, -0x53, -0x37, -0x24, -0x73, -0x40, 0x00
  };

  public Sound weapon1Sound = new Sound(weapon1SoundData, Sound.FORMAT_TONE);

  public byte[] weapon3SoundData = {
      0x02, 0x4A, 0x3A, 0x40,
      0x04, 0x00, 0x13, 0x1C, -0x3E, 0x77, 0x2B, 0x72,
      0x17, 0x41, 0x1B, -0x64, -0x47, -0x56, 0x00, 0x00
  };

  public Sound weapon3Sound = new Sound(weapon3SoundData, Sound.FORMAT_TONE);

  public byte[] cardSoundData = {
      0x02, 0x4A, 0x3A, 0x40,
      0x04, 0x00, 0x1B, 0x1C, -0x3E, 0x37, 0x2B, 0x72,
      0x37, 0x2B, 0x72, 0x37, 0x21, 0x72,
      0x37, 0x21, 0x72, -0x49, 0x21, 0x73, 0x17, 0x00
  };

  public Sound cardSound = new Sound(cardSoundData, Sound.FORMAT_TONE);

  public byte[] pickupSoundData = {
      0x02, 0x4A, 0x3A, 0x40,
      0x04, 0x00, 0x11, 0x1C, -0x3C, 0x11, -0x47, 0x3B,
      -0x6B, -0x47, 0x6B, -0x68, -0x48, 0x00
  };

  public Sound pickupSound = new Sound(pickupSoundData, Sound.FORMAT_TONE);

  public byte[] weapon2SoundData = {
      0x02, 0x4A, 0x3A, 0x40,
      0x04, 0x00, 0x13, 0x1C, -0x3E, 0x37, 0x27, 0x74,
      0x1C, -0x47, 0x0B, -0x6D, -0x47, 0x1B, -0x80, 0x00
  };

  public Sound weapon2Sound = new Sound(weapon2SoundData, Sound.FORMAT_TONE);

  public byte[] introSoundData = {
    2, 74, 58, 64, 4, 0, 85, 28,
    -61, 76, 42, -61, 12, 52, -62, -84,
    56, -62, -84, 81, 22, 36, -85, 14,
    49, 68, 88, -110, -84, 81, 52, 32,
    -45, 18, 85, -120, 48, -61, 76, 73,
    86, 32, -29, 18, 85, -124, 88, 85,
    -124, -40, -125, -116, 73, 86, 32, -46,
    0, 0
  };

  /**
   * Played by paint at intro tick 125 when music is on. Toggling the music option in either
   * direction stops it.
   */
  public Sound introSound = new Sound(introSoundData, Sound.FORMAT_TONE);

  /**
   * The held flags follow a key while it is down. Each Pressed twin survives the release, so a tap
   * shorter than one tick still turns or moves the player once; run clears the Pressed flag when
   * it uses it.
   */
  public boolean rightHeld;

  public boolean leftHeld;

  public boolean upHeld;

  public boolean downHeld;

  public boolean strafeRightHeld;

  public boolean strafeLeftHeld;

  /**
   * One-shot flags set on key down and cleared by run when they are used. keyReleased does not
   * touch them.
   */
  public boolean rightPressed;

  public boolean leftPressed;

  public boolean upPressed;

  public boolean downPressed;

  public boolean strafeRightPressed;

  public boolean strafeLeftPressed;

  /**
   * When set, renderScene prints the marker buffer once and clears the flag again.
   */
  public boolean debugDump;

  /**
   * Cleared at the start of updateEntities and set by any enemy that is in its firing branch this
   * update.
   */
  public boolean enemyFiring;

  public boolean firePressed;

  /**
   * Set by run when a shot starts and cleared at the end of updateEntities, so enemies see it for
   * exactly one update. It turns walkers that face away around and sets every shooter's counter to
   * 2.
   */
  public boolean playerFired;

  /**
   * Set by paint on the first frame of a shot. The next updateSprites applies the hit to the
   * sprite across the crosshair and clears it again.
   */
  public boolean shotPending;

  /**
   * Drives the two-frame shot in paint, and also turns the view background dark grey while it
   * lasts.
   */
  public boolean shooting;

  /**
   * While true, paint lowers weaponOffset by 5 each frame until it reaches 0 and then clears both
   * this flag and weaponChanging.
   */
  public boolean weaponRaising;

  /**
   * Makes paint redraw the whole HUD strip and its panel image. That in turn marks the digits and
   * the cards dirty, so they are drawn again on top.
   */
  public boolean hudPanelDirty = true;

  /**
   * Held by '*'. The live charger drains only while this is set, whereas switches react to the
   * one-tick useActive.
   */
  public boolean useHeld;

  public boolean usePressed;

  /**
   * Lasts one tick. Switches consume it by clearing it, so a single use reaches at most one
   * switch.
   */
  public boolean useActive;

  /**
   * While true, nightvisionCharge falls by one each tick, and shading uses the fixed mask 0xB0F0
   * instead of cell light.
   */
  public boolean nightVision;

  public boolean nightVisionToggle;

  public boolean weaponReload;

  /**
   * Handled in paint: if the menu is shown it is hidden, otherwise it is shown. Setting this
   * therefore flips the layer at the next paint.
   */
  public boolean menuToggleRequested;

  /**
   * While true, run only animates the intro and skips game logic, and keyPressed drives the menus.
   */
  public boolean menuShown = true;

  /**
   * The first paint clears the whole 128x128 screen to black and then resets this flag.
   */
  public boolean clearScreen = true;

  public boolean hudDirty;

  public boolean keysDirty;

  /**
   * Set when the menu layer returns over a game view, so that the first menu paint clears the
   * screen once.
   */
  public boolean clearAfterMenu;

  /**
   * True from construction until a key is pressed at or after intro tick 124.
   */
  public boolean introFading;

  /**
   * A key pressed before this tick jumps introTicks straight to it; the next key then ends the
   * intro.
   */
  static final byte INTRO_MIN_FRAMES = 124;

  /**
   * Set when smallViewChosen differs from bordered. On the next game tick run flips bordered and
   * swaps in the matching set of view constants.
   */
  public boolean viewToggleRequested;

  public boolean bordered;

  /**
   * The screen option as shown in the menu. bordered is brought into line with it through
   * viewToggleRequested.
   */
  public boolean smallViewChosen;

  public boolean redCard;

  public boolean greenCard;

  public boolean blueCard;

  public boolean touchingDoor;

  /**
   * Refreshed from the Graphics at the start of every paint, because it wraps that call's
   * Graphics.
   */
  public DirectGraphics directGraphics;

  // sprite sheet being unpacked
  public Image sheetImage;

  /**
   * Loaded by loadResources from m.png and drawn at (6, 107) whenever the HUD panel is redrawn.
   */
  public Image hudPanelImage;

  /**
   * Scrolled horizontally by angleIndex inside a 29x5 clip window at the top of the screen.
   */
  public Image compassImage;

  /**
   * The splash picture. While it is non-null no game resources are loaded yet, so the level menu
   * loads them and sets this to null; paint also uses it in place of frameBuffer behind the menu.
   */
  public Image backgroundImage;

  public final byte horizonRows = 6;

  public final byte colCount = 1;

  public final byte lastLevelIndex = 7;

  /**
   * Three 12-entry cycles read by nextPatternValue. Rows 0 and 1 decide enemy hits, where 1 means
   * a hit: row 0 holds 4 hits in 12 entries and row 1 holds 8. Row 2 gives the night-vision
   * scanline offset, 0..5.
   */
  public final byte[][] patternTable = {
      { 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0 },
      { 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1 },
      { 3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2 }
  };

  public Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  /**
   * View angle as an index 0..47 into the trig tables, 48 steps per full turn.
   */
  public int angleIndex;

  /**
   * Position in 1/256 cell units. Shifting right by 8 gives the cell column and row used to index
   * cellBits.
   */
  public int playerX;

  public int playerY;

  public int lastAngle;

  public int lastX;

  public int lastY;

  /**
   * Scratch coordinates for the collision probes in run. Only their cells, after >> 8, are used.
   */
  public int probeX;

  public int probeY;

  public int probeX2;

  public int probeY2;

  //screen x of the last projected point
  public int projectX;

  //depth of the last projected point
  public int projectDepth;

  /**
   * Outputs of projectSprite, together with lateral, depth, height and depthFactor. updateSprites
   * copies them out right after each call.
   */
  public int scale;

  public int scanIndex;

  public int height;

  public int depthFactor;

  public int lateral;

  public int depth;

  public int tickStart;

  /**
   * Shared scratch variable: the direction being tried in the entity path search, and the sampled
   * cell word inside renderScene.
   */
  public int searchDir;

  /**
   * Counts intro ticks 0..127. In game, run reuses it to hold the index of the door the player
   * touches.
   */
  public int introTicks;

  /**
   * The four cells under the corners of the player's box, sampled after the move. They are read
   * only for the door-touch check.
   */
  public int cornerCellNW;

  public int cornerCellNE;

  public int cornerCellSE;

  public int cornerCellSW;

  /**
   * Number of consecutive ticks spent turning in one direction. It selects a one-step or two-step
   * turn, and turning the other way or stopping resets it.
   */
  public int rightTurnTicks;

  public int leftTurnTicks;

  /**
   * Bits 1, 2, 4 and 8 mark hits shown at the top, right, bottom and left of the view. paint
   * shakes the view towards them, draws red triangles, vibrates and then clears them.
   */
  public int hitDirections;

  /**
   * Cell bits that stop the player. run sets it each tick to walls (0x80), door-blocked cells
   * (0x40000000) and object-occupied cells (0x20000000).
   */
  public int blockMask;

  /**
   * The shade last applied to shadedWeapon. -1 forces paint to recompute it on the next frame.
   */
  public int weaponShade;

  /**
   * Both are set by updateEntities from the light level of the player's cell: darker cells give a
   * shorter sight range and a slower attack cycle.
   */
  public int attackCycle;

  public int sightRange;

  /**
   * Records which source started the running message: 5 for the night-vision pickup, 10 for a door
   * and 14 for a switch. A repeat from the same source while the message runs does not restart its
   * timer.
   */
  public byte messageSource;

  /**
   * 0-based level being played. Levels 0..5 are played in order, and completing level 5 shows the
   * end messages instead of loading another level.
   */
  public byte currentLevel;

  /**
   * Level chosen on the level menu, 0..settingsRecord[0]. initGame copies it to currentLevel.
   */
  public byte levelIndex;

  /**
   * Source pair numbers from the matched cellIndex entry. refreshCell passes them to drawLayer.
   */
  public byte leftPair;

  public byte rightPair;

  /**
   * Frame of doorStrips that is copied into texture 30. refreshCell copies it only when it differs
   * from drawnDoorStrip.
   */
  public byte doorStrip;

  public byte drawnDoorStrip;

  /**
   * Bits 8..11 of the matched cellIndex value, that is, the requested mask type.
   */
  public byte highNibble;

  /**
   * Mask type last applied to tile 0 by applyTileMask. An entry whose mask type is 8 keeps it
   * unchanged.
   */
  public byte doorType;

  /**
   * Set to 80 by a type-30 entity. run counts it down, loading tiles and scrolling tiles 10 and
   * 11, until it starts the level-end countdown.
   */
  public byte powerTimer;

  /**
   * Scroll position for buildScrollTiles. run steps it by 2 and wraps it from above 64 back to 2.
   */
  public byte scrollLevel;

  /**
   * Counts 35 frames down in paint. The text fades in while the value is above 28, stays white,
   * and fades out once it drops below 7.
   */
  public short messageTimer;

  /**
   * Set to 1000 by the night-vision pickup and lowered once per tick while night vision is on. The
   * HUD shows its digits.
   */
  public short nightvisionCharge;

  public final byte maxLevels = 95;

  /**
   * For each channel wallType - 10 (10..13), the entry key last matched and the one last drawn.
   * drawLayer runs only when the two differ.
   */
  public int[] channelEntryKeys = new int[4];

  public int[] drawnEntryKeys = new int[4];

  /**
   * For each panel channel 0 and 1, the entity and state last matched by refreshPanel and the ones
   * last drawn.
   */
  public byte[] channelEntities = new byte[2];

  public byte[] drawnEntities = new byte[2];

  public byte[] channelStates = new byte[2];

  public byte[] drawnStates = new byte[2];

  /**
   * For each panel channel, the frame and type key last matched and the one last drawn. A change
   * re-runs drawLayer.
   */
  public int[] channelPanelKeys = new int[2];

  public int[] drawnPanelKeys = new int[2];

  /**
   * For overlay types 7 and 8, the key last matched and the one last built into tiles.
   */
  public short[] channelOverlayKeys = new short[2];

  public short[] builtOverlayKeys = new short[2];

  /**
   * Number of compacted wall cells at the front of pendingY and pendingX after renderScene.
   */
  public byte wallCount;

  public byte markerCount;

  public byte animToggle;

  public byte frame;

  public byte altPhase;

  /**
   * Table lengths cached by buildLevelData. They are bytes, so each table must stay under 128
   * rows.
   */
  public byte doorCount;

  public byte entityCount;

  public byte entryCount;

  /**
   * Bit mask of owned weapons: 1, 2 and 4 for weapons 1 to 3. loadWeaponSprites sets the bit for
   * the weapon it loads.
   */
  public byte ownedWeapons;

  /**
   * Weapon waiting to be raised. While it is non-zero, paint lowers the current weapon and run
   * refuses to fire.
   */
  public byte nextWeapon;

  public byte currentWeapon;

  public byte loadedSpriteFrame;

  /**
   * Vertical offset of the weapon sprite. 36 is fully lowered and 0 is fully raised.
   */
  public byte weaponOffset;

  /**
   * Floor code whose tile was last built into blockTiles[0], so codes 8 and 10 rebuild the tile
   * only when the code changes.
   */
  public byte lastTexture;

  public byte overlayCount;

  public byte entryId;

  public byte lastEntryId;

  public byte shotFrame;

  /**
   * Ammo of the current weapon as last shown in the HUD. It is what the fire check and the
   * auto-switch in run test.
   */
  public byte shownAmmo;

  /**
   * Caps from pickups are 60, 32 and 24 for weapons 1 to 3. paint takes one round per shot.
   */
  public byte ammo1;

  public byte ammo2;

  public byte ammo3;

  /**
   * Counts 10 ticks down. When it reaches 0, run advances currentLevel and loads the next level.
   */
  public byte levelEndTimer;

  /**
   * lastHealth and lastArmor are the values last shown in the HUD; run sets hudDirty whenever they
   * change.
   */
  public int lastHealth;

  public int health;

  /**
   * Damage gathered during one tick's updateEntities. The next tick subtracts it from armor first
   * and the rest from health, then zeroes it.
   */
  public int damage;

  public int lastArmor;

  public int armor;

  /**
   * Position 0..11 in each patternTable row.
   */
  public byte[] patternCursors = new byte[3];

  /**
   * 28 ints per door, built by buildLevelData. 0..3 and 8..11 are segment end points, 4 the packed
   * flags, 5 travel, 6 a countdown, 7 the active flag, 12 and 13 the cell, 15 the packed block
   * origin, 16..24 nine per-cell values, 25 the coordinate across the axis, 26 and 27 stored cell
   * patterns.
   */
  public int[][] doorData = new int[11][28];

  /**
   * Texture slots that the level exit sets to null and that initGame gives fresh arrays.
   */
  public final byte[] clearIds = {0, 1, 2, 3, 6, 7, 20, 21, 24, 25, 26, 27};

  /**
   * 48-step table in which 1024 stands for 1.0. It starts at 0 and peaks at index 12, a quarter
   * turn in.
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
   * The same values as cosTable shifted a quarter turn ahead, so it starts at 1024.
   */
  public short[] sinTable = {
      1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134,
      0, -134, -265, -392, -512, -623, -724, -812, -887, -946, -989, -1015,
      -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392, -265, -134,
      0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015
  };

  /**
   * Shade masks for wall columns, indexed by the 3-bit material in columnShade and ANDed with each
   * 4444 pixel.
   */
  public short[] ditherMasks = {
      -4097, -8193, -12289, -20481, -28673, 28671, 20479, 16383
  };

  /**
   * Shade masks for floor, ceiling and sprites, indexed by the light bits 13..15 of a cell.
   */
  public short[] ditherMasksB = {
      -4097, -8193, -16385, -24577, 32767, 24575, 16383, 12287
  };

  /**
   * For each floor column, the row of the first wall cell hit, or -1 when none was hit.
   * renderScene then compacts the distinct cells to the front of the array.
   */
  public byte[] pendingY = new byte[132];

  public byte[] pendingX = new byte[132];

  /**
   * Wall depth for each of the 64 wall columns, in 10-bit fixed point. Larger values are nearer: a
   * wall replaces an entry with a smaller value, and a sprite draws where the entry is at or below
   * its own limit.
   */
  public int[] depthBuffer = new int[64];

  /**
   * For each wall column, the texture slot in bits 0..5 and the texture column in bits 6..11.
   */
  public short[] columnInfo = new short[64];

  /**
   * For each wall column, the material 0..7 that drawColumns uses to index ditherMasks.
   */
  public byte[] columnShade = new byte[64];

  /**
   * 1-based door numbers seen this frame, compacted by renderScene. Only the first markerCount
   * entries are valid.
   */
  public byte[] markerIds = new byte[11];

  /**
   * 128x80 pixels in 4444 format, 128 per row. Large loads and view switches null it and allocate
   * a new, cleared array.
   */
  public short[] frameBuffer;

  /**
   * loadAssets never allocates textureAtlas or blockTiles. The caller must fill them
   * beforehand: textureAtlas needs at least 34 entries of 512 shorts, blockTiles 3 entries of
   * 1024.
   */
  /**
   * Each tile holds 512 shorts, 16 rows of 32. Shading keeps the top nibble of each value and
   * scales the other three.
   */
  // grafiki
  public short[][] textureAtlas = new short[34][512];

  /**
   * Three 32x32 floor and ceiling tiles of 1024 entries each. The intro borrows entry 0 for its
   * banner.
   */
  public short[][] blockTiles = new short[3][1024];

  /**
   * Allocated by loadAssets(4), which also allocates monsterSprites. loadAssets(6) adds entries
   * 26..29.
   */
  public short[][] objectFrames;

  public short[][] monsterSprites;

  public short[] spriteFramePixels = new short[720];

  /**
   * Allocated and filled by loadAssets(5) from o.png.
   */
  public short[][] shooterParts;

  /**
   * All four weapon buffers are reallocated by loadWeaponSprites. shadedWeapon is a lit copy of
   * weaponSprite that paint recomputes.
   */
  public short[] weaponSprite;

  public short[] shadedWeapon;

  public short[] muzzleFlash;

  public short[] crosshair;

  /**
   * Overlay pieces from tS.png, allocated by loadAssets(7) and stamped onto tile pairs by
   * drawLayer and the gauge and lever helpers.
   */
  public short[] chargerOverlay;

  public short[] chargeGauge;

  public short[] switchOverlay;

  public short[] switchLever;

  public short[] upperSeam;

  public short[] lowerSeam;

  public short[] borderTiles;

  public short[][] doorStrips;

  public short[] wideOverlay;

  public short[] narrowOverlay;

  /**
   * Indexed [row][column]. Bits 13..15 hold the light level, 0x20000000 marks a cell taken by an
   * object, and 0x200 is the blast mark that costs hit points.
   */
  //32x32 grid cells of the level
  public int[][] cellBits;

  /**
   * One row per entity. Word 0 holds the type in bits 0..9, hit points in bits 10..19 and the hit
   * flash at bit 20; words 1 and 2 are the position; 3 is the elevation, or a cell key or entity
   * index for some types; 4 is the frame index into updateSprites' spec; 5 and 6 are lateral and
   * depth; 7..13 hold per-type state.
   */
  public int[][] entityData;

  /**
   * 14 bytes per door from the level file. 0 and 1 are the cell column and row, 2 the axis, 6 one
   * or two segments, 7 a half-cell offset, 10 and 11 the block origin; the remaining bytes are
   * packed into doorData[4].
   */
  public byte[][] doorRecords;

  /**
   * Nine ints per door, copied into doorData[16..24]. There must be a row for every door record.
   */
  public int[][] levelSectors;

  /**
   * Rows of three ints: two cell keys and a packed value, read by refreshCell.
   */
  public int[][] cellIndex;

  /**
   * Rows of three shorts: a cell key, a source pair and a layout word, read by refreshOverlay.
   */
  public short[][] overlayTable;

  /**
   * Reloads cellBits from the hp file for level group currentLevel / 4, so levels 0..3 read one
   * file and levels 4 and 5 the next. Any exception is dropped silently, so callers cannot tell
   * whether the grid was read.
   */
  public void refresh() {
        try {
          loadCellBits(currentLevel / 4);
        } catch (Exception e) {}
  }

  /**
   * Loads the level tables, then derives door geometry and flags into doorData. force goes to
   * loadLevel, so the stored start angle and position are applied only when force is true. It must
   * follow refresh, since it writes door marks into cellBits and reads cell words back.
   */
  private void buildLevelData(boolean force) {
    try {
      loadLevel(currentLevel, force);
    } catch (Exception exception) {}

    // The counts are bytes, so each table needs fewer than 128 rows. The length reads throw if
    // loadLevel failed before it assigned the tables.
    entityCount = (byte) entityData.length;

    doorCount = (byte) doorRecords.length;

    entryCount = (byte) cellIndex.length;

    overlayCount = (byte) overlayTable.length;

    if (currentLevel == 0) {}
    if (currentLevel == 1) {}
    if (currentLevel == 2) {}
    if (currentLevel == 3) {}
    if (currentLevel == 4) {}
    if (currentLevel == 5) {}

  // clear the wall markers left from the previous level
  for (byte i = 0; i < 32; i++)
    for (byte j = 0; j < 32; j++)
    if ((cellBits[i][j] & (1 << 8)) != 0)
    cellBits[i][j] &= ~(0x1f << 16 | 1 << 8);

  // mark each wall's cell with its index + 1
  for (byte k = 0; k < doorCount; k++)
    cellBits[doorRecords[k][1]][doorRecords[k][0]] |= (k + 1) << 16 | (1 << 8);


  // Every doorData slot is zeroed, including the slots of doors that the new level does not use,
  // before the used ones are filled.
  for (int wall=0;wall<doorData.length;wall++){
    for (int word=0;word<doorData[wall].length;word++){
    doorData[wall][word]=0;
    }
  }


  // doorData has 11 rows and levelSectors is read by the same index, so the level needs at most 11
  // door records, each with a sector row.
  for (byte k = 0; k < doorRecords.length; k++) {
    // Byte 6 chooses one segment (0) or two halves (1). Byte 2 chooses the axis: 0 spans the cell
    // in x along a fixed y, and 1 spans it in y along a fixed x.
    switch (doorRecords[k][6]) {
    case 0:
      switch (doorRecords[k][2]) {
      case 0:
        // Example: column 5, row 7 and offset byte 1 give a segment from x 1280 to 1536 at y 7 *
        // 256 + 128 = 1920.
        doorData[k][0] = doorRecords[k][0] * 256;
        doorData[k][2] = doorRecords[k][0] * 256 + 256;
        doorData[k][1] = doorData[k][3] = doorData[k][9] =
                doorData[k][25] =
                doorRecords[k][1] * 256 + 128 * doorRecords[k][7];
        break;
      case 1:
        doorData[k][1] = doorRecords[k][1] * 256 + 256;
        doorData[k][3] = doorRecords[k][1] * 256;
        doorData[k][0] = doorData[k][2] = doorData[k][8] =
                doorData[k][25] =
                doorRecords[k][0] * 256 + 128 * doorRecords[k][7];
        break;
      default:
        break;
      }
      break;
    case 1:

      switch (doorRecords[k][2]) {
      case 0:
        // Two halves: the first runs from the cell's low edge to its middle in words 0..3, and the
        // second from the middle to the high edge in words 8..11, both on the same line.
        doorData[k][0] = doorRecords[k][0] * 256;
        doorData[k][2] = doorData[k][8] = doorRecords[k][0] * 256 + 128;
        doorData[k][10] = doorRecords[k][0] * 256 + 256;
        doorData[k][1] = doorData[k][3] = doorData[k][9] =
                doorData[k][11] = doorData[k][25] =
                doorRecords[k][1] * 256 + 128 * doorRecords[k][7];
        break;

      case 1:
        doorData[k][1] = doorRecords[k][1] * 256 + 256;
        doorData[k][3] = doorData[k][9] = doorRecords[k][1] * 256 + 128;
        doorData[k][11] = doorRecords[k][1] * 256;
        doorData[k][0] = doorData[k][2] = doorData[k][8] =
                doorData[k][10] = doorData[k][25] =
                doorRecords[k][0] * 256 + 128 * doorRecords[k][7];
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    // pack the wall's attributes into one word
    doorData[k][0 + 4] |= doorRecords[k][3] | ( (doorRecords[k][0 + 4] << 4)
            | (doorRecords[k][2] << 9) | (1 - doorRecords[k][2]) << 10 |
            (doorRecords[k][0 + 8] << 14)
            | (doorRecords[k][5] >> 5 & 0x1f) << 16 | doorRecords[k][9] << 20 |
            (doorRecords[k][0 + 6] << 21) | ( (doorRecords[k][5] & 0x1f) << 23) |
            (doorRecords[k][2] << 24) | (doorRecords[k][12] << 25) |
            (doorRecords[k][13] << 30));

    // Bit 22 starts clear, so the first activation of the door runs the travel-down phase of
    // updateDoors.
    doorData[k][0 + 4] &= ~ (1 << 22);

    // Travel starts at 256, the idle end of the 0..256 range that updateDoors moves through in
    // steps of 20.
    doorData[k][0 + 5] = 1 << 8;

    // Number of updateDoors calls the door spends in its travel-down phase before bit 22 turns it
    // around. Both run and updateDoors reset it to 80.
    doorData[k][0 + 6] = 80;

    // Cell column and row of the door, read by updateDoors, renderDoors and the automap.
    doorData[k][0 + 12] = doorRecords[k][0];
    doorData[k][0 + 13] = doorRecords[k][1];


    // Bits 0..4 and 5..9 hold the top-left cell of the 3x3 block the door relights, and bits
    // 10..14 the doorData index of the door's own cell in that block, 16 + dx + 3 * dy. Example:
    // origin (4, 6) for a door at (5, 7) gives 16 + 1 + 3 = 20.
    doorData[k][0 + 15] = (doorRecords[k][0 + 10] |
            (doorRecords[k][11] <<
             5)) |
            (doorData[k][0 + 12] - doorRecords[k][10] +
             (doorData[k][0 + 13] - doorRecords[k][11]) * 3 +
             (1 <<
              4)) <<
            10;

    // Copies the nine per-cell values of the 3x3 block, row by row, into words 16..24.
    for (byte sector = 0; sector < 1 + 8; sector++)
      doorData[k][16 + sector] = levelSectors[k][sector];

    // The door's own per-cell value and its current cell word. Their differences become the light
    // pattern that renderDoors writes back into the cell.
    int sectorWord = doorData[k][(doorData[k][15] >> 10) & 0x1f];
    int cellWord = cellBits[doorData[k][13]][doorData[k][12]];

    // The per-cell value packs the same fields as the cell word but tighter: bits 0..6, 7..9,
    // 10..16, 17..19 and 20..22 correspond to cell bits 0..6, 13..15, 16..22, 23..25 and 26..28.
    int x1 = sectorWord & 0x7f; int y1 = sectorWord >> 10 & 0x7f;
    int e1 = sectorWord >> 7 & 7, e2 = sectorWord >> 17 & 7;
    int e3 = sectorWord >> 20 & 7;

    int dx = (cellWord & 0x7f) - x1; int dy = (cellWord >> 16 & 0x7f) - y1;
    int de1 = (cellWord >> 13 & 7) - e1, de2 = (cellWord >> 23 & 7) - e2;
    int de3 = (cellWord >> 26 & 7) - e3;

    // Each delta is masked to the width of its field, so a negative one does not spill into the
    // fields above it.
    doorData[k][26] = dx & 0x7f | (de1 & 7) << 13 | (dy & 0x7f) << 16;

    // Keeps bits 0-6 and 13-22 of cellWord.
    doorData[k][27] = cellWord & 0x7fe07f;

    // For an x-axis door the neighbours to relight are the cells to the left and right, whose
    // values sit one slot before and after in the block. For a y-axis door they are the cells
    // above and below, three slots away. So the door's cell must not lie on the block's edge along
    // that direction.
    if (doorRecords[k][0 + 2] == 0) {
      int prevSlot = doorData[k][((doorData[k][15] >> 10) & 0x1f) - 1];
      int nextSlot = doorData[k][((doorData[k][15] >> 10) & 0x1f) + 1];
      int prevCell = cellBits[doorData[k][13]][doorData[k][12] - 1];
      int nextCell = cellBits[doorData[k][13]][doorData[k][12] + 1];
      // Each difference is masked to three bits and then shifted into bits 15 and 18, so a
      // negative one does not spill into the others. The raw neighbour values go into bits 21 and
      // 24.
      doorData[k][15] |= ((prevCell >> 13 & 7) - (prevSlot >> 3 & 7) & 7) << 15
              | ((nextCell >> 27 & 7) - (nextSlot >> 9 & 7) & 7) << 18
              | (prevCell >> 13 & 7) << 21 | (nextCell >> 27 & 7) << 24;
    }

    else {
      int prevSlot = doorData[k][((doorData[k][15] >> 10) & 0x1f) - 3];
      int nextSlot = doorData[k][((doorData[k][15] >> 10) & 0x1f) + 3];
      int prevCell = cellBits[doorData[k][13] - 1][doorData[k][12]];
      int nextCell = cellBits[doorData[k][13] + 1][doorData[k][12]];
      doorData[k][15] |= ((prevCell >> 20 & 7) - (prevSlot >> 6 & 7) & 7) << 15
              | ((nextCell >> 4 & 7) - (nextSlot & 7) & 7) << 18
              | (prevCell >> 20 & 7) << 21 | (nextCell >> 4 & 7) << 24;
    }

  }
  // Zeroing the drawn keys makes refreshCell treat every non-zero entry key as changed, so the new
  // level's tile pairs get rebuilt.
  for (byte k = 0; k < 4; k++)
    drawnEntryKeys[k] = 0;

  }

  /**
   * Loads the tile sheets and HUD images, then starts a game. The level menu calls it the first
   * time, while the splash is still loaded. buildScrollTiles(0) runs after asset 9 has put tW3
   * into tiles 6..9, and asset 8 then loads tW2 into them again. An image that fails to load
   * throws to the caller.
   */
  private void loadResources() throws Exception {
    loadAssets(0, 1 + 8);
    loadAssets(1 + 8, 10);
    buildScrollTiles(0);
    loadAssets(0, 1 + 1);
    loadAssets(1 + 7, 1 + 8);
    hudPanelImage = Image.createImage("/m.png");
    compassImage = Image.createImage("/k.png");
    initGame();
  }

  /**
   * Resets player, weapon, ammo and cards for a new game at levelIndex and rebuilds the level.
   * frameBuffer is null while the loads run and gets a fresh array at the end, and initialized is
   * set last.
   */
  private void initGame() {
    // When texturesReleased, texture slots 12..19 and those listed in clearIds are replaced with blank
    // 512-entry arrays before their sprites are reloaded.
    if (texturesReleased) {
      // After the level exit these slots are null or hold stale data. Tiles 18 and 19 may also
      // share arrays with tiles 12..17 after advanceAnimation, so each slot gets its own blank
      // array before anything is written into it.
      for (byte idx = 12; idx < 20; idx++) {
        textureAtlas[idx] = new short[512];
      }
      for (byte idx = 0; idx < clearIds.length; idx++) {
        textureAtlas[clearIds[idx]] = new short[512];
      }

      blockTiles[0] = new short[1024];
      // Only assets 0, 3 and 8 are reloaded into the fresh arrays, for tiles 0..3, blockTiles[0]
      // and tiles 6..9.
      loadAssets(0, 1);
      loadAssets(3, 4);
      loadAssets(1 + 7, 1 + 8);
      finished = false;
      texturesReleased = false;
    }
    // -1 makes paint recompute shadedWeapon on the next game frame.
    weaponShade = -1;
    reactorOff = false;
    // renderScene returns at once while frameBuffer is null, so no view is drawn while the level
    // is being rebuilt.
    deathHandled = false; frameBuffer = null; ownedWeapons = 1;
    // Sets bit 1 in ownedWeapons, which was just reset to weapon 1 only.
    loadWeaponSprites(1);

    // currentLevel must be set before refresh and buildLevelData, since both read it to pick the
    // level data.
    currentLevel = levelIndex;
    messageTimer = 0; messageId = 0;

    // A new game starts with 99 health, no armor, cards or night vision, weapon 1 with 12 rounds,
    // and the weapon fully lowered at offset 36 and rising.
    health = 99; armor = 0; nightvisionCharge = 0;
    blueCard = false; greenCard = false; redCard=false; weaponRaising=true;
    weaponOffset = 36; currentWeapon = 1; ammo1 = 12; ammo2=0;
    ammo3 = 0;

    // Clearing drawnPanelKeys makes refreshPanel redraw both panel channels.
    for (byte idx = 0; idx < 1 + 1; idx++)
      drawnPanelKeys[idx] = 0;
    refresh();
    buildLevelData(true);
    automap = new byte[32][32];

    // 10240 shorts is the 128x80 view.
    frameBuffer = new short[10240];
    initialized = true;
  }

  /**
   * Starts the game loop in run on a new thread.
   */
  public void startThread() {
    if ( Thread.currentThread() != null) {
      (new Thread(this)).start();
    }
    else {
      Thread.currentThread().start();
    }
  }

    /**
     * Loads the saved options, cuts the splash image into the intro pieces, turns key colours
     * transparent and starts the loop thread. blockTiles[0] and textureAtlas[0] and [1] are
     * borrowed for intro pictures here; loadResources overwrites them with the real tiles later.
     */
    public MainScreen() {
        // Reads the saved record, or stores the defaults when none exists yet, before anything
        // reads the option flags.
        syncSettings(false, false);

        // Field initializers run before this body, so introSound has already been built from
        // introSoundData when these references are dropped. Nothing in this class reads the arrays
        // afterwards.
        introSoundData = null;

        // Each tone has already been built into its Sound object, so the data arrays of all five
        // can go too.
        weapon2SoundData = null;
        pickupSoundData = null;
        cardSoundData = null;
        weapon3SoundData = null;
        weapon1SoundData = null;

        try {
            // The splash is drawn 80 pixels up into a 135x48 image, so row 0 of the scratch image
            // is splash row 80.
            backgroundImage = Image.createImage("/splash.png");
            Image img = Image.createImage(135, 48);
            Graphics g = img.getGraphics();
            g.drawImage(backgroundImage, 0, -80, Graphics.LEFT | Graphics.TOP);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Rows 0..7 across 98 pixels become the intro banner in blockTiles[0], 98 * 8 = 784
            // entries.
            dg.getPixels(blockTiles[0], 0, 98, 0, 0, 98, 8, DirectGraphics.TYPE_USHORT_444_RGB);
            // The 21x8 and 15x13 pieces take 168 and 195 entries, both within the 200 that the
            // intro fade touches.
            dg.getPixels(textureAtlas[0], 0, 21, 0, 8, 21, 8, DirectGraphics.TYPE_USHORT_444_RGB);
            dg.getPixels(textureAtlas[1], 0, 15, 98, 0, 15, 13, DirectGraphics.TYPE_USHORT_444_RGB);
            // The arrow is read with alpha, so its key colour can be cleared to fully transparent
            // below.
            dg.getPixels(arrowPixels, 0, 9, 113, 0, 9, 5, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // Ten 8x8 digits sit side by side on row 16 and ten 5x5 digits on row 24, so digit i
            // starts at x = i * 8 or i * 5.
            for (int i = 0; i < 10; i++) {
                dg.getPixels(digitSprites[i], 0, 8, i * 8, 16, 8, 8, DirectGraphics.TYPE_USHORT_444_RGB);
            }
            for (int i = 0; i < 10; i++) {
                dg.getPixels(smallDigitSprites[i], 0, 5, i * 5, 24, 5, 5, DirectGraphics.TYPE_USHORT_444_RGB);
            }

            // Recoloured copy of the small digits
            for (int j = 0; j < 10; j++) {
                for (int i = 0; i < smallDigitSprites[j].length; i++) {
                    if (smallDigitSprites[j][i] == 2184) {
                        counterDigits[j][i] = -23822;
                    }
                }
            }
            // The 55x32 logo at (80, 16) gives 1760 entries, exactly the size of logoPixels.
            dg.getPixels(logoPixels, 0, 55, 80, 16, 55, 32, DirectGraphics.TYPE_USHORT_444_RGB);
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
        // 800 covers the 784 banner pixels of blockTiles[0].
        for (int i = 0; i < 800; i++) {
            if (blockTiles[0][i] == 3840) {
                blockTiles[0][i] = 0;
            }
        }
        // 200 covers the 168 and 195 pixels of the two intro pieces.
        for (int i = 0; i < 200; i++) {
            if (textureAtlas[0][i] == 3840) {
                textureAtlas[0][i] = 0;
            }
            if (textureAtlas[1][i] == 3840) {
                textureAtlas[1][i] = 0;
            }
        }
        // The intro starts at tick 0, and the level menu starts at level index 0, which it shows
        // as level 1.
        introFading = true;
        levelIndex = 0;
        // Seeds the tick clock, so the first pass of run sleeps out a normal tick.
        tickStart = (int) System.currentTimeMillis();

        startThread();
    }

    /**
     * Repaints when the canvas becomes visible again.
     */
    public void showNotify() {
        repaint();
    }

    /**
     * When the canvas is hidden, a menu toggle is queued and the main page selected. A running
     * game therefore comes back paused on the menu; if the menu was already shown, the toggle
     * hides it at the next paint.
     */
    public void hideNotify() {
        menuToggleRequested = true;
        menuPage = MODE_MAIN;
    }

    /**
     * Dispatches by layer. On the menu it advances the intro, closes the map or drives the page
     * chosen by menuPage, then repaints. In game it only raises flags, which run reads on its next
     * tick.
     */
    public void keyPressed(int keyCode) {

        if (menuShown) {

            // During the intro the first key jumps to tick 124 if earlier; a key from tick 124 on
            // ends the intro and drops the logo.
            if (introFading) {
                if (introTicks < INTRO_MIN_FRAMES) {
                    introTicks = INTRO_MIN_FRAMES;
                } else {
                    introFading = false;

                    // The logo is no longer drawn once the intro has ended.
                    logoPixels = null;

                    introTicks = 0;
                }
                repaint();
            } else if (mapOpen) {

                mapOpen = false;
                menuToggleRequested = true;
                repaint();
            } else {
                switch (menuPage) {
                    case MODE_MAIN:

                        switch (keyCode) {
                            case -7:

                                // The right soft key returns to a running game and queues any
                                // pending screen-size change on the way.
                                if (initialized) {
                                    viewToggleRequested = smallViewChosen != bordered;
                                    menuToggleRequested = true;
                                }

                                break;
                            case -6:
                            // The left soft key and key 5 choose the highlighted item.
                            case 53:

                                switch (menuIndex) {
                                    case MENU_NEW_GAME:
                                        menuPage = MODE_LEVEL_MENU;
                                        break;
                                    case MENU_HELP:
                                    case MENU_OPTIONS:
                                    case MENU_ABOUT:
                                        menuPage = menuIndex;
                                        break;
                                    case MENU_QUIT:
                                        MainMidlet.quit();
                                        break;
                                }
                                break;
                            // Up and 2 move the highlight up with wrap-around; down and 8 move it
                            // down.
                            case -1:
                            case 50:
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

                        // Help page one: down goes to page two, and the left soft key goes back to
                        // the main page.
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
                                // Leaving the options page writes the four option flags to the
                                // record store.
                                syncSettings(true, false);
                                break;
                            case -3:
                            case 52:
                                switch (optionIndex) {
                                    case OPT_SCREEN:
                                        // Only this left-key branch queues the view change at
                                        // once. The right-key branch flips smallViewChosen alone,
                                        // and its change is queued when the game is next entered
                                        // through the right soft key or the level menu.
                                        smallViewChosen = !smallViewChosen;

                                        viewToggleRequested = smallViewChosen != bordered;
                                        break;
                                    case OPT_SOUND:
                                        soundOn = !soundOn;
                                        break;
                                    case OPT_MUSIC:
                                        musicOn = !musicOn;
                                        // Toggling music in either direction stops the intro tune
                                        // at once.
                                        introSound.stop();
                                        break;
                                    case OPT_VIBRATION:
                                        vibrationOn = !vibrationOn;
                                        break;
                                }
                                break;
                            case -4:
                            case 54:
                                switch (optionIndex) {
                                    case OPT_SCREEN:
                                        smallViewChosen = !smallViewChosen;
                                        break;
                                    case OPT_SOUND:
                                        soundOn = !soundOn;
                                        break;
                                    case OPT_MUSIC:
                                        musicOn = !musicOn;

                                        introSound.stop();

                                        break;
                                    case OPT_VIBRATION:
                                        vibrationOn = !vibrationOn;
                                        break;
                                }
                                break;
                            case -1:
                            case 50:
                                // optionIndex wraps within OPT_SCREEN..OPT_VIBRATION (0..3).
                                optionIndex--;
                                if (optionIndex < OPT_SCREEN) {
                                    optionIndex = OPT_VIBRATION;
                                }
                                break;
                            case -2:
                            case 56:
                                optionIndex++;
                                if (optionIndex > OPT_VIBRATION) {
                                    optionIndex = OPT_SCREEN;
                                }
                                break;
                        }

                        break;
                    case MODE_ABOUT:

                        // Any key leaves the about page.
                        menuPage = MODE_MAIN;
                        break;
                    case MODE_LEVEL_MENU:
                        switch (keyCode) {
                            case -6:
                            case 53:
                            case -10:
                                // The first game loads all resources, which also runs initGame;
                                // later games only reset through initGame. Exceptions from the
                                // load are swallowed.
                                if (backgroundImage != null) {
                                    backgroundImage = null;
                                    try {
                                        loadResources();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    initGame();
                                }

                                // The chosen screen size and the layer change take effect on the
                                // next run tick and the next paint.
                                viewToggleRequested = smallViewChosen != bordered;

                                menuToggleRequested = true;

                                break;
                            case -4:
                            case 54:
                                // levelIndex wraps within 0..settingsRecord[0]. With settingsRecord[0] at
                                // 0, left and right both leave it at 0.
                                levelIndex = (levelIndex == settingsRecord[0] ? 0
                                        : (byte) (levelIndex + 1));
                                break;
                            case -3:
                            case 52:
                                // Left wraps from 0 up to the highest level reached; right wraps
                                // the other way.
                                levelIndex = (levelIndex == 0 ? settingsRecord[0]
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

                            // On this page, helpPage is a scroll position from 0 to lastHelpPage (20).
                            // The soft key resets it, so the page reopens at the top.
                            helpPage = 0;
                        } else if (keyCode == -1) {
                            helpPage--;

                            // Up at position 0 briefly makes helpPage -1. It is clamped back to 0 and
                            // returns to help page 2.
                            if (helpPage < 0) {
                                helpPage = 0;

                                menuPage = MODE_HELP_PAGE2;
                            }
                        } else if (keyCode == -2) {
                            if (helpPage < lastHelpPage) {
                                helpPage++;
                            }
                        }
                        break;
                }
                repaint();
            }
        } else {
            // In game, keys only set flags. keyReleased clears just rightHeld, leftHeld,
            // downHeld, upHeld, strafeLeftHeld, strafeRightHeld and useHeld. Every other
            // flag set here stays true after the key is let go.
            switch (keyCode) {
                // In game, 1 and 3 strafe, 2 or up and 8 or down move, 4 or left and 6 or right
                // turn, 5 fires, 7 opens the map, 0 switches weapon, '*' uses, and '#' toggles
                // night vision.
                case 49:
                    strafeLeftHeld = true;

                    strafeLeftPressed = true;
                    break;
                case -1:
                case 50:
                    upHeld = true;

                    upPressed = true;
                    break;
                case 51:
                    strafeRightHeld = true;
                    strafeRightPressed = true;
                    break;
                case -4:
                case 54:
                    rightHeld = true;

                    rightPressed = true;
                    break;
                case 53:
                    firePressed = true;
                    break;
                case -3:
                case 52:
                    leftHeld = leftPressed = true;
                    break;
                case 55:
                    mapOpen = true;
                    menuToggleRequested = true;
                    break;
                case -2:
                case 56:
                    downHeld = downPressed = true;
                    break;
                case 48:
                    // Key 0 queues the next owned weapon regardless of ammo. With only weapon 1
                    // owned it queues weapon 1 again, which lowers and raises it; weaponChanging
                    // holds off the auto-switch until the raise ends.
                    selectWeapon(currentWeapon, true);

                    weaponChanging = true;
                    break;
                case 42:
                    useHeld = true;

                    usePressed = true;
                    break;
                case 35:
                    nightVisionToggle = true;
                    break;
                // The left soft key returns to the main menu page without touching menuShown.
                case -6:
                    menuToggleRequested = true;
                    menuPage = MODE_MAIN;

                    break;
            }
        }
    }

    /**
     * Runs whatever menuShown is, so releasing a key during the menus still clears its held flag.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -4:
            case 54:
                rightHeld = false;
                break;
            case -3:
            case 52:

                leftHeld = false;

                break;
            case -2:
            case 56:

                downHeld = false;
                break;
            case -1:
            case 50:

                upHeld = false;
                break;
            case 49:
                strafeLeftHeld = false;
                break;
            case 51:

                strafeRightHeld = false;
                break;
            case 42:
                useHeld = false;
                break;
        }
    }

    /**
     * Each pass of the loop is one tick of about 100 ms, and the loop never exits. While
     * menuShown is set only the intro runs and game logic is skipped.
     */
    public void run() {
        // i serves as a loop index and also as the computed sleep time at the end of each pass.
        int i;
        int j;

        do {
            // On the menu layer run only animates the intro. Game state stays frozen until
            // menuShown is cleared.
            if (menuShown) {
                // handle intro screen
                if (introFading) {
                    // During the intro introTicks counts ticks and stops at 127. Ticks 112..127
                    // fade the first tile and textures in at levels 0..15. blockTiles[0] needs at
                    // least 800 entries, and textureAtlas[0] and [1] at least 200.
                    if (introTicks < 112) {
                        // fade in logo
                        if (introTicks > 10 && introTicks < 27) {
                            // Ticks 11..26 write alpha 0..15 into every non-zero logo pixel,
                            // fading it in.
                            i = logoPixels.length;
                            for (j = 0; j < i; j++)
                                if (logoPixels[j] != 0)
                                    logoPixels[j] = (short) (((introTicks - 11) << 12 | logoPixels[j] & 0xfff));
                        }
                        // fade out logo
                        if (introTicks > 60 && introTicks < 78) {
                            // Ticks 61..77 write (61 - tick) << 12. Tick 61 gives alpha 0, tick 62
                            // gives -1 << 12, whose low 16 bits carry alpha 15, and tick 77 gives
                            // -16 << 12, alpha 0 again. So the logo blinks out and then fades from
                            // 15 down to 0.
                            i = logoPixels.length;
                            for (j = 0; j < i; j++)
                                if (logoPixels[j] != 0)
                                    logoPixels[j] = (short) (((61 - introTicks) << 12 | logoPixels[j] & 0xfff));
                        }
                    } else if (introTicks < 128) {
                        // fade in the first tile image
                        for (j = 0; j < 800; j++) {
                            // Only non-zero pixels are touched, so the key colours cleared in the
                            // constructor stay transparent while the rest fades in.
                            if (blockTiles[0][j] != 0)
                                blockTiles[0][j] = (short) ((introTicks - 112) << 12 | blockTiles[0][j] & 0xfff);
                        }
                        // fade in the first two textures
                        for (j = 0; j < 200; j++) {
                            if (textureAtlas[0][j] != 0)
                                textureAtlas[0][j] = (short) ((introTicks - 112) << 12 | textureAtlas[0][j] & 0xfff);
                            if (textureAtlas[1][j] != 0)
                                textureAtlas[1][j] = (short) ((introTicks - 112) << 12 | textureAtlas[1][j] & 0xfff);
                        }

                    }

                    repaint();

                    // Stops at 127, the tick at which paint shows the prompt arrow.
                    if (introTicks < 127)
                        introTicks++;
                }
            } else {
                // A screen-size switch swaps the whole set of view constants as a unit. It then
                // gives frameBuffer a fresh array, which drops pixels drawn for the other layout.
                if (viewToggleRequested) {
                    bordered = !bordered;
                    if (bordered) {
                        // Bordered: 48 wall columns, 8..55, a floor sweep over columns 17..111,
                        // and sprite rows 30..90, which land on buffer rows 10..70.
                        clipMin = 8;
                        clipMax = 56;
                        fogDepth = 30;
                        defaultRange = 1179648;
                        floorScale = 384;
                        fogLimit = 24576;
                        viewScale = 24;
                        cameraHeight = 29;
                        farDepth = 3;
                        firstColumn = 17;
                        viewWidth = 112;
                        heightBias = 1;
                        fixedOne = 3072;
                        viewLeft = 16;
                        viewTop = 30;
                        viewBottom = 90;
                        scanlineOffset = 10;
                        scanLimit = 70;
                    } else {
                        clipMin = 0;
                        clipMax = 64;
                        fogDepth = 40;
                        defaultRange = 2097152;
                        floorScale = 512;
                        fogLimit = 32768;
                        viewScale = 32;
                        cameraHeight = 39;
                        farDepth = 4;
                        firstColumn = 1;
                        viewWidth = 128;
                        heightBias = 2;
                        fixedOne = 4096;
                        viewLeft = 0;
                        viewTop = 20;
                        viewBottom = 100;
                        scanlineOffset = 0;
                        scanLimit = 80;
                    }
                    viewToggleRequested = false;
                    frameBuffer = null;
                    frameBuffer = new short[10240];
                }
                // finished is set by the level exit, so tiles 18 and 19 cycle once per tick from
                // then on.
                if (finished)
                    advanceAnimation();
                // end-of-level sequence
                if (powerTimer > 0) {
                    // powerTimer starts at 80. At 65 tW3 goes into tiles 6..9; below 65 tiles 10
                    // and 11 are rebuilt at a moving scroll every tick; at 0 tiles 6..9 return to
                    // tW2 and the level-end countdown starts.
                    powerTimer--;
                    if (powerTimer == 65)
                        loadAssets(9, 10);

                    if (powerTimer < 65) {
                        buildScrollTiles(scrollLevel);
                        scrollLevel += 2;
                        if (scrollLevel > 64)
                            scrollLevel = 2;
                    }
                    if (powerTimer < 1) {
                        levelEndTimer = 10;
                        powerTimer = 0;
                        loadAssets(8, 9);
                    }
                }
                //level completed
                if (levelEndTimer > 0) {
                    // Ten ticks after the countdown starts, the next level loads over the running
                    // game, keeping the player's health, weapons and ammo.
                    levelEndTimer--;
                    if (levelEndTimer < 1) {
                        currentLevel++;
                        if (currentLevel < 6) {
                            messageTimer = 35;
                            hudPanelDirty = true;
                            blueCard = false;
                            greenCard = false;
                            redCard = false;
                            messageId = 5;
                            refresh();
                            buildLevelData(false);
                            automap = new byte[32][32];
                            // syncSettings runs only when the new level exceeds settingsRecord[0].
                            if (settingsRecord[0] < currentLevel)
                                syncSettings(true, true);
                        } else {
                            // After level index 5 run shows message 6. paint then chains message 6
                            // into 7 and 7 into 8, and the fade of message 8 sets gameOver and
                            // returns to the menu.
                            messageTimer = 35;
                            messageId = 6;
                            menuPage = MODE_ABOUT;
                        }
                    }
                }
                // drain armor first, the rest comes off health
                armor -= damage;
                // Example: armor 5 and damage 12 leave armor at -7, so health drops by 7 and armor
                // becomes 0.
                if (armor < 0) {
                    health += armor;
                    armor = 0;
                }
                // Armor and health end up in 0..99, the two digits the HUD can show.
                if (armor > 99)
                    armor = 99;

                if (health < 0)
                    health = 0;
                if (health > 99)
                    health = 99;
                if (armor != lastArmor) {
                    hudDirty = true;
                    lastArmor = armor;
                }
                if (health != lastHealth) {
                    hudDirty = true;
                    lastHealth = health;
                }
                // damage was gathered by updateEntities during the previous tick and starts again
                // from 0 here.
                damage = 0;

                // lastHealth already equals health here. All movement and action inputs are
                // dropped. deathHandled latches, so the death screen is set up only once.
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
                    if (!deathHandled) {
                        deathHandled = true;
                        messageId = 7;
                        menuPage = MODE_MAIN;
                        messageTimer = 35;
                    }
                }

                // The sheet for the new frame is loaded while frameBuffer is released. The new
                // buffer starts cleared, so this tick's view is drawn onto an empty buffer.
                if (spriteFrameReload) {
                    frameBuffer = null;
                    loadSpriteFrame(loadedSpriteFrame);
                    frameBuffer = new short[10240];
                    spriteFrameReload = false;
                }
                // clear occupied flags from current cells before new movement
                cellBits[playerY - 95 >> 8][playerX + 95 >> 8] = cellBits[playerY - 95 >> 8][playerX + 95 >> 8] & ~0x400000;
                cellBits[playerY + 95 >> 8][playerX + 95 >> 8] = cellBits[playerY + 95 >> 8][playerX + 95 >> 8] & ~0x400000;
                cellBits[playerY + 95 >> 8][playerX - 95 >> 8] = cellBits[playerY + 95 >> 8][playerX - 95 >> 8] & ~0x400000;
                cellBits[playerY - 95 >> 8][playerX - 95 >> 8] = cellBits[playerY - 95 >> 8][playerX - 95 >> 8] & ~0x400000;
                cellBits[playerY >> 8][playerX >> 8] = cellBits[playerY >> 8][playerX >> 8] & ~0x400000;
                // This snapshots the state before this tick's move: lastAngle gets angleIndex,
                // lastX the old x and lastY the old y. The collision code compares against
                // these and snaps to them.
                lastAngle = angleIndex;
                lastX = playerX;
                lastY = playerY;
                // The held flags rightHeld and leftHeld keep turning, while rightPressed and
                // leftPressed are one-shot and cleared here. The first three ticks of a turn step by
                // one of 48 angles, and later ticks step by two.
                if (rightHeld | rightPressed) {
                    // When both turn directions are held, right wins, because the left branch is
                    // an else.
                    rightPressed = false;
                    leftTurnTicks = 0;
                    rightTurnTicks++;
                    // Example: holding right for five ticks steps angleIndex by 1, 1, 1, 2 and 2.
                    if (rightTurnTicks < 4)
                        angleIndex++;
                    else
                        angleIndex += 2;
                    if (angleIndex > 47)
                        angleIndex = 0;
                } else if (leftHeld | leftPressed) {
                    rightTurnTicks = 0;
                    leftPressed = false;
                    leftTurnTicks++;
                    if (leftTurnTicks < 4)
                        angleIndex--;
                    else
                        angleIndex -= 2;
                    if (angleIndex < 0)
                        angleIndex = 47;
                } else {
                    rightTurnTicks = 0;
                    leftTurnTicks = 0;
                }

                // Moves are taken one per tick in the order forward, back, strafe left, strafe
                // right. Forward and back move sin/16 and cos/16, up to 64 units or a quarter
                // cell; strafing moves half as far.
                if (upHeld | upPressed) {
                    upPressed = false;
                    // Example: angleIndex 0 gives sinTable 1024 and cosTable 0, so forward changes
                    // y by -64 and x by 0.
                    playerY -= sinTable[angleIndex] >> 4;
                    playerX += cosTable[angleIndex] >> 4;
                } else if (downPressed | downHeld) {
                    downPressed = false;
                    playerY += sinTable[angleIndex] >> 4;
                    playerX -= cosTable[angleIndex] >> 4;
                } else if (strafeLeftHeld | strafeLeftPressed) {
                    strafeLeftPressed = false;
                    playerY -= cosTable[angleIndex] >> 5;
                    playerX -= sinTable[angleIndex] >> 5;
                } else if (strafeRightHeld | strafeRightPressed) {
                    strafeRightPressed = false;
                    playerY += cosTable[angleIndex] >> 5;
                    playerX += sinTable[angleIndex] >> 5;
                }

                // The corners are sampled after the move but before the push-back, and only the
                // door check below reads them.
                cornerCellNW = cellBits[playerY - 95 >> 8][playerX + 95 >> 8];
                cornerCellNE = cellBits[playerY + 95 >> 8][playerX + 95 >> 8];
                cornerCellSE = cellBits[playerY + 95 >> 8][playerX - 95 >> 8];
                cornerCellSW = cellBits[playerY - 95 >> 8][playerX - 95 >> 8];

                // Walls (bit 7), door-blocked cells (bit 30) and object-occupied cells (bit 29)
                // stop the player.
                blockMask = 1610612864;

                // -- block movement along x and y axes
                if (lastY >= playerY) {
                    // The player is a square of half-size 95. Each branch first tests the leading
                    // x edge over the old y extent and snaps x back, then tests the leading y edge
                    // at the corrected x and snaps y. Example moving left: from x 400 to 300 with
                    // the cell under 205 blocked, x returns to ((400 - 95) >> 8 << 8) + 95 = 351.
                    if (lastX >= playerX) {
                        // -- push back along x
                        probeX = playerX - 95;
                        probeY = lastY - 95;
                        probeY2 = lastY + 95;
                        if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                            playerX = (lastX - 95 >> 8 << 8) + 95;
                        // -- push back along y
                        probeX = playerX - 95;
                        probeX2 = playerX + 95;
                        probeY = playerY - 95;
                        if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY >> 8][probeX2 >> 8] & blockMask) != 0)
                            playerY = (lastY - 95 >> 8 << 8) + 95;
                    } else {
                        // -- push back along x
                        probeX = playerX + 95;
                        probeY = lastY - 95;
                        probeY2 = lastY + 95;
                        // Moving right snaps the box's right edge to the last unit of the old
                        // cell: from x 400, ((400 + 256 + 95) >> 8 << 8) - 96 = 416, and 416 + 95
                        // = 511.
                        if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                            playerX = (lastX + 256 + 95 >> 8 << 8) - 1 - 95;
                        // -- push back along y
                        probeX = playerX - 95;
                        probeX2 = playerX + 95;
                        probeY = playerY - 95;
                        if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY >> 8][probeX2 >> 8] & blockMask) != 0)
                            playerY = (lastY - 95 >> 8 << 8) + 95;
                    }
                } else if (lastX >= playerX) {
                    // -- push back along x
                    probeX = playerX - 95;
                    probeY = lastY + 95;
                    probeY2 = lastY - 95;
                    if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                        playerX = (lastX - 95 >> 8 << 8) + 95;
                    // -- push back along y
                    probeX = playerX - 95;
                    probeX2 = playerX + 95;
                    probeY = playerY + 95;
                    if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY >> 8][probeX2 >> 8] & blockMask) != 0)
                        playerY = (lastY + 256 + 95 >> 8 << 8) - 1 - 95;
                } else {
                    // -- push back along x
                    probeX = playerX + 95;
                    probeY = lastY + 95;
                    probeY2 = lastY - 95;
                    if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY2 >> 8][probeX >> 8] & blockMask) != 0)
                        playerX = (lastX + 256 + 95 >> 8 << 8) - 1 - 95;
                    // -- push back along y
                    probeX = playerX + 95;
                    probeX2 = playerX - 95;
                    probeY = playerY + 95;
                    if ((cellBits[probeY >> 8][probeX >> 8] & blockMask) != 0 || (cellBits[probeY >> 8][probeX2 >> 8] & blockMask) != 0)
                        playerY = (lastY + 256 + 95 >> 8 << 8) - 1 - 95;
                }
                // Cleared each tick and set again if any corner cell holds a door mark.
                touchingDoor = false;
                // a corner cell flagged 0x100 holds a door; bits 16..20 hold its index plus one
                if ((cornerCellNW & 0x100) > 0) {
                    // (c << 11) >>> 27 keeps bits 16..20. A cell of 0x00030100 yields 3, so
                    // door index 2. When several corners hold doors, the last one checked
                    // (SW) wins. introTicks is shared with the intro tick counter.
                    introTicks = (cornerCellNW << 11 >>> 27) - 1;
                    touchingDoor = true;
                }
                if ((cornerCellNE & 0x100) > 0) {
                    introTicks = (cornerCellNE << 11 >>> 27) - 1;
                    touchingDoor = true;
                }
                if ((cornerCellSE & 0x100) > 0) {
                    introTicks = (cornerCellSE << 11 >>> 27) - 1;
                    touchingDoor = true;
                }
                if ((cornerCellSW & 0x100) > 0) {
                    introTicks = (cornerCellSW << 11 >>> 27) - 1;
                    touchingDoor = true;
                }
                // activate the touched door unless flags 0x101000 are set
                if (touchingDoor && (doorData[introTicks][4] & 0x101000) == 0) {
                    doorData[introTicks][7] = 1;
                    doorData[introTicks][4] = doorData[introTicks][4] & ~0x400000;
                    doorData[introTicks][6] = 80;
                }
                // mark player's new cells as occupied
                cellBits[playerY - 95 >> 8][playerX + 95 >> 8] = cellBits[playerY - 95 >> 8][playerX + 95 >> 8] | 0x400000;
                cellBits[playerY + 95 >> 8][playerX + 95 >> 8] = cellBits[playerY + 95 >> 8][playerX + 95 >> 8] | 0x400000;
                cellBits[playerY + 95 >> 8][playerX - 95 >> 8] = cellBits[playerY + 95 >> 8][playerX - 95 >> 8] | 0x400000;
                cellBits[playerY - 95 >> 8][playerX - 95 >> 8] = cellBits[playerY - 95 >> 8][playerX - 95 >> 8] | 0x400000;
                cellBits[playerY >> 8][playerX >> 8] = cellBits[playerY >> 8][playerX >> 8] | 0x400000;

                // nightVisionToggle is one-shot and flips nightVision. Night vision ends once nightvisionCharge drops below
                // zero. Either change sets weaponReload, which reloads the weapon graphics for currentWeapon.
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
                // Reloading allocates a new muzzleFlash, so the night-vision tint must be applied
                // again here. weaponShade -1 makes paint retint shadedWeapon.
                if (weaponReload) {
                    frameBuffer = null;
                    loadWeaponSprites(currentWeapon);
                    frameBuffer = new short[10240];
                    if (nightVision)
                        for (i = 0; i < muzzleFlash.length; i++)
                            muzzleFlash[i] = (short) (muzzleFlash[i] & 0xb0f0);

                    weaponReload = false;
                    weaponShade = -1;
                }

                // Order matters here. renderScene fills floor and ceiling and gathers the visible
                // cells, depthBuffer is zeroed, processPending and renderDoors write wall depths
                // and texture columns, drawColumns draws the walls, and updateSprites later draws
                // sprites against that depthBuffer.
                renderScene();
                // Zero means nothing drawn yet, so the first wall with a positive depth wins each
                // column.
                for (i = 0; i < 64; i++)
                    depthBuffer[i] = 0;

                processPending();
                updateDoors();
                renderDoors();
                drawColumns();

                // currentWeapon 1..3 picks which counter shownAmmo mirrors, and hudDirty is set only
                // on a change.
                switch (currentWeapon) {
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
                    default:
                        break;
                }
                // selectWeapon runs on every tick while shownAmmo is 0 and weaponChanging is false.
                if (shownAmmo == 0 && !weaponChanging)
                    selectWeapon(currentWeapon, false);
                // firePressed is one-shot. It sets playerFired and shooting only when nextWeapon is 0 and
                // shownAmmo is positive.
                if (firePressed) {
                    if (nextWeapon == 0 && shownAmmo > 0) {
                        playerFired = true;
                        shooting = true;
                    }
                    firePressed = false;
                }
                // Clearing before setting keeps useActive true for exactly one tick after
                // usePressed, covering updateEntities and the rest of that tick.
                if (useActive)
                    useActive = false;
                if (usePressed) {
                    usePressed = false;
                    useActive = true;
                }
                // updateEntities sees this tick's position together with lastX and lastY.
                // updateSprites then projects and draws the sprites into frameBuffer before the
                // repaint.
                updateEntities();
                updateSprites();
                repaint();
                // serviceRepaints waits until paint has run, so paint's changes to the shot, the
                // weapon switch and the messages are in place before the next tick starts.
                serviceRepaints();
            }
            // tickStart holds the start time of the previous tick, so this sleeps out the rest of
            // a 100 ms tick. With the last tick at 1000 and now at 1030, i is 70. Both times are
            // cut to int the same way, so their difference survives wraparound. A tick longer than
            // 100 ms gets no sleep.
            i = tickStart + 100 - (int) System.currentTimeMillis();
            if (i > 0) {
                try {
                    Thread.sleep(i);
                } catch (InterruptedException ie) {
                }
            }
            tickStart = (int) System.currentTimeMillis();

        } while (true);
    }

  /**
   * Draws the current layer: the intro, a menu page over the dimmed game view or the splash, or
   * the game view with compass, HUD, hit marks, weapon and messages. paint also advances per-frame
   * state: the weapon switch, the shot, the message timer and the game-over fade.
   */
  public void paint(Graphics g)
  {
    // Fetched again on every call, because it wraps this call's Graphics.
    this.directGraphics = DirectUtils.getDirectGraphics(g);
    if (this.clearScreen)
    {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      this.clearScreen = false;
    }
    // The toggle is handled here rather than in run, so the layer changes in step with drawing.
    // Hiding the menu forces a full HUD redraw.
    if (this.menuToggleRequested)
    {
      if (this.menuShown)
      {
        this.menuShown = false;
        this.hudPanelDirty = true;
      }
      else
      {
        // A finished game is discarded here. With initialized false, the resume arrow and the
        // resume key are gone.
        if (this.gameOver)
        {
          this.initialized = false;
          this.gameOver = false;
          this.frameBuffer = null;
          this.frameBuffer = new short[10240];
        }
        this.menuShown = true;
        this.clearAfterMenu = true;
      }
      this.menuToggleRequested = false;
    }
    if (this.menuShown)
    {
      g.setFont(this.hudFont);
      if (this.introFading)
      {
        // introTicks drives the intro from 0 to 127. The background appears from 70, the first
        // picture changes at 90, the sound plays at 125 and the prompt arrow shows at 127.
        if (this.introTicks < 128)
        {
          if (this.introTicks > 69)
          {
            g.drawImage(this.backgroundImage, 0, 22, Graphics.LEFT | Graphics.TOP);
            if (this.introTicks < 86)
            {
              // Ticks 70..85 lay black over the splash with alpha (85 - tick) << 28, from 0xF0
              // down to 0, fading the picture in.
              this.directGraphics.setARGBColor(85 - this.introTicks << 28);
              g.fillRect(0, 0, 128, 128);
            }
          }
          // The logo shows until tick 89, and the banner and the two pieces from tick 90.
          if (this.introTicks < 90) {
            this.directGraphics.drawPixels(this.logoPixels, true, 0, 55, 36, 48, 55, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
          } else {
            this.directGraphics.drawPixels(this.blockTiles[0], true, 0, 98, 3, 79, 98, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
          }
          if (this.introTicks >= 90)
          {
            this.directGraphics.drawPixels(this.textureAtlas[0], true, 0, 21, 80, 70, 21, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            this.directGraphics.drawPixels(this.textureAtlas[1], true, 0, 15, 86, 88, 15, 13, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
          }
          g.setColor(0);
          // The HUD strip stays black during the intro.
          g.fillRect(0, 102, 128, 26);
          if ((this.introTicks == 125) && (this.musicOn)) {
            this.introSound.play(4);
          }
          if (this.introTicks == 127) {
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 3, 120, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
          }
        }
      }
      else
      {
        // With resources loaded, the menu sits over the last game view in frameBuffer; otherwise
        // it sits over the splash.
        if (this.backgroundImage == null)
        {
          if (this.clearAfterMenu)
          {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            this.clearAfterMenu = false;
          }
          g.fillRect(0, 22, 128, 80);
          g.setColor(0);
          
          // Redrawn on every menu paint, so the frozen game view stays behind the menu.
          this.directGraphics.drawPixels(this.frameBuffer, true, 0, 128, 0, 22, 128, 80, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        else
        {
          g.drawImage(this.backgroundImage, 0, 22, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.fillRect(0, 102, 128, 26);
        
        // 0x77000000 is black with alpha 0x77, laid over the whole screen to dim what lies behind
        // the menu.
        this.directGraphics.setARGBColor(1996488704);
        g.fillRect(0, 0, 128, 128);
        if (this.mapOpen)
        {
          // Map window of 16x12 cells around the player, clipped at the map edges
          int left = (this.playerX >>> 8) - 8;
          int top = (this.playerY >>> 8) - 6;
          int startCol = left < 0 ? 0 : left;
          int startRow = top < 0 ? 0 : top;
          int colOffset = left < 0 ? -left : 0;
          int rowOffset = top < 0 ? -top : 0;
          // Near the right or bottom edge the window is cut so that it ends at column or row 31.
          int colEnd = left > 15 ? 32 - left : 16;
          int rowEnd = top > 19 ? 32 - top : 12;
          for (int row = rowOffset; row < rowEnd; row++)
          {
            for (int col = colOffset; col < colEnd; col++)
            {
              switch (this.automap[startRow + row - rowOffset][startCol + col - colOffset])
              {
              case 2: 
                g.setColor(16777215);
                g.fillRect(col * 5 + 24, row * 5 + 32, 5, 5);
                break;
              case 3: 
                g.setColor(10066329);
                g.fillRect(col * 5 + 24, row * 5 + 32, 5, 5);
                break;
              default:
                break;
              }
            }
          }
          g.setColor(16711680);
          g.fillRect(64, 62, 5, 5);
        }
        else
        {
          // This arrow at (3, 120), drawn with manipulation 16384, appears on every menu page.
          this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 3, 120, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
          switch (this.menuPage)
          {
          case MODE_HELP: 
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 18, 29, 9, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 18, 35, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 17, 43, 9, 5, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 23, 43, 9, 5, 270, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 17, 56, 9, 5, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 23, 56, 9, 5, 270, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            // Rounded boxes hold the key digits; the control names are drawn right-aligned on the
            // same rows.
            g.setColor(8947848);
            for (int i = 0; i < 3; i++)
            {
              g.drawRoundRect(3, 29 + i * 13, 11, 11, 5, 5);
              
              g.drawRoundRect(31, 29 + i * 13, 11, 11, 5, 5);
            }
            for (int i = 0; i < 2; i++) {
              g.drawRoundRect(3, 68 + i * 13, 11, 11, 5, 5);
            }
            g.setColor(12303291);
            g.drawString("2       8", 6, 31, Graphics.LEFT | Graphics.TOP);
            
            g.drawString("4       6", 6, 44, Graphics.LEFT | Graphics.TOP);
            
            g.drawString("1       3", 6, 57, Graphics.LEFT | Graphics.TOP);
            
            g.drawString("5", 6, 70, Graphics.LEFT | Graphics.TOP);
            g.drawString("0", 6, 83, Graphics.LEFT | Graphics.TOP);
            
            g.setColor(16777215);
            for (int i = 0; i < 5; i++) {
              g.drawString(this.menuLabels[(i + 16)], 125, 31 + i * 13, Graphics.RIGHT | Graphics.TOP);
            }
            break;
          case MODE_LEVEL_MENU: 
            g.setColor(8947848);
            g.drawString(this.menuLabels[0], 64, 45, Graphics.HCENTER | Graphics.TOP);
            
            g.setColor(16777215);
            g.drawString(this.menuLabels[7], 64, 57, Graphics.HCENTER | Graphics.TOP);
            
            // levelIndex is shown 1-based.
            g.drawString(String.valueOf(new StringBuffer("").append(this.levelIndex + 1)), 64, 69, Graphics.HCENTER | Graphics.TOP);
            // The left and right arrows only show while settingsRecord[0] is positive.
            if (this.settingsRecord[0] > 0)
            {
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 58, 106, 9, 5, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
              
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 64, 106, 9, 5, 270, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 120, 115, 9, 5, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            break;
          case MODE_HELP_PAGE2: 
            g.setColor(8947848);
            for (int i = 0; i < 3; i++) {
              g.drawRoundRect(3, 29 + i * 13, 11, 11, 5, 5);
            }
            g.setColor(12303291);
            g.drawString("7", 6, 31, Graphics.LEFT | Graphics.TOP);
            
            g.drawString("#", 6, 44, Graphics.LEFT | Graphics.TOP);
            g.drawString("*", 6, 57, Graphics.LEFT | Graphics.TOP);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            g.setColor(16777215);
            for (int i = 0; i < 4; i++) {
              g.drawString(this.menuLabels[(i + 21)], 125, 31 + i * 13, Graphics.RIGHT | Graphics.TOP);
            }
            break;
          case MODE_MAIN: 
            for (int i = 0; i < 5; i++)
            {
              if (i == this.menuIndex) {
                g.setColor(16777215);
              } else {
                g.setColor(8947848);
              }
              g.drawString(this.menuLabels[i], 10, 33 + i * 12, Graphics.LEFT | Graphics.TOP);
            }
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // The resume arrow at the right soft key appears only once a game exists.
            if (this.initialized) {
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 120, 115, 9, 5, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            break;
          case MODE_OPTIONS: 
            if (this.optionIndex == 0) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[8], 10, 39, Graphics.LEFT | Graphics.TOP);
            
            // Shows "full" or "small" (labels 12/13) from smallViewChosen.
            g.drawString(this.menuLabels[(12 + (this.smallViewChosen ? 1 : 0))], 118, 39, Graphics.RIGHT | Graphics.TOP);
            if (this.optionIndex == 1) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[9], 10, 51, Graphics.LEFT | Graphics.TOP);
            
            // Labels 14 and 15 show on or off for sound, music and vibration.
            g.drawString(this.menuLabels[(14 + (this.soundOn ? 0 : 1))], 118, 51, Graphics.RIGHT | Graphics.TOP);
            if (this.optionIndex == 2) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[10], 10, 63, Graphics.LEFT | Graphics.TOP);
            
            g.drawString(this.menuLabels[(14 + (this.musicOn ? 0 : 1))], 118, 63, Graphics.RIGHT | Graphics.TOP);
            if (this.optionIndex == 3) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[11], 10, 75, Graphics.LEFT | Graphics.TOP);
            
            g.drawString(this.menuLabels[(14 + (this.vibrationOn ? 0 : 1))], 118, 75, Graphics.RIGHT | Graphics.TOP);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 52, 106, 9, 5, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 72, 106, 9, 5, 270, DirectGraphics.TYPE_USHORT_4444_ARGB);
            
            break;
          case MODE_ABOUT: 
            g.setColor(8947848);
            g.drawString("developed by", 64, 35, Graphics.HCENTER | Graphics.TOP);
            g.drawString("produced by", 64, 55, Graphics.HCENTER | Graphics.TOP);
            
            g.drawString("©2004", 62, 75, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16777215);
            g.drawString("Red Fox Games", 64, 45, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Blue Owl Media", 64, 65, Graphics.HCENTER | Graphics.TOP);
            break;
          case MODE_HELP_PAGE3: 
            // The text must end in two spaces, because the wrap loop reads the character after
            // each space, and that pair stops the last line.
            String helpText = "The goal of your mission is to find and turn off \"The controller\" main computer, which controlls all enemy robots.  Tip: To use a key card or to use first aid, stand in front of a first aid pack or door locker and press asterix (*).  ";
            
            g.setColor(16777215);
            
            // Word-wraps the text to 120 pixels and shows five lines per page
            int lineStart = 0;
            int lastSpace = 0;
            int lineIndex = 0;
            int shownLines = 0;
            boolean lastPage = false;
            for (int i = 0; i < helpText.length();)
            {
              // A line grows while its width stays under 120 pixels. A space followed by another
              // space ends the line early, which happens only at the end of the text.
              while ((i < helpText.length()) && (this.hudFont.substringWidth(helpText, lineStart, i - lineStart) < 120))
              {
                if (helpText.charAt(i) == ' ')
                {
                  lastSpace = i;
                  if (helpText.charAt(i + 1) == ' ')
                  {
                    i++;
                    break;
                  }
                }
                i++;
              }
              if ((lineIndex >= this.helpPage * 5) && (lineIndex < this.helpPage * 5 + 5))
              {
                // Each line is cut at the last space seen, so a word that pushed the width past
                // 120 pixels moves to the next line; lineStart resumes after that space.
                g.drawString(helpText.substring(lineStart, lastSpace), 6, 33 + shownLines * 12, Graphics.LEFT | Graphics.TOP);
                shownLines++;
                // A line that ends within two characters of the end of the text marks this block
                // as the last page.
                if (lastSpace > helpText.length() - 3) {
                  lastPage = true;
                }
              }
              lineStart = lastSpace + 1;
              
              i++;
              
              lineIndex++;
            }
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            if (lastPage) {
              // Clamps scrolling to the block that holds the last line and hides the down arrow.
              this.lastHelpPage = this.helpPage;
            } else {
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            break;
          default:
            break;
          }
        }
      }
    }
    else
    {
      // The compass strip is drawn twice, left-aligned and right-aligned at neighbouring x, so it
      // appears to wrap around in the 29-pixel window as angleIndex runs 0..47.
      g.setClip(50, 8, 29, 5);
      g.drawImage(this.compassImage, 86 - this.angleIndex, 8, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.compassImage, 85 - this.angleIndex, 8, Graphics.RIGHT | Graphics.TOP);
      g.setColor(16711680);
      g.drawLine(64, 8, 64, 13);
      // A full HUD redraw also marks the digits and cards, which are then drawn over the panel.
      if (this.hudPanelDirty)
      {
        g.setClip(0, 102, 128, 26);
        g.setColor(0);
        g.fillRect(0, 102, 128, 26);
        g.drawImage(this.hudPanelImage, 6, 107, Graphics.LEFT | Graphics.TOP);
        
        this.hudPanelDirty = false;
        this.hudDirty = true;
        this.keysDirty = true;
      }
      if (this.hudDirty)
      {
        this.hudDirty = false;
        g.setClip(0, 102, 128, 20);
        
        // Two-digit values are split into n % 10 and n / 10 % 10 by subtraction. Health and armor
        // are clamped to 0..99 by run, and ammo stays below 100.
        this.directGraphics.drawPixels(this.digitSprites[(this.lastHealth - this.lastHealth / 10 * 10)], false, 0, 8, 114, 107, 8, 8, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        
        this.directGraphics.drawPixels(this.digitSprites[(this.lastHealth / 10 - this.lastHealth / 100 * 10)], false, 0, 8, 105, 107, 8, 8, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        
        this.directGraphics.drawPixels(this.digitSprites[(this.shownAmmo - this.shownAmmo / 10 * 10)], false, 0, 8, 15, 107, 8, 8, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        
        this.directGraphics.drawPixels(this.digitSprites[(this.shownAmmo / 10 - this.shownAmmo / 100 * 10)], false, 0, 8, 6, 107, 8, 8, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        
        this.directGraphics.drawPixels(this.smallDigitSprites[(this.lastArmor - this.lastArmor / 10 * 10)], false, 0, 5, 117, 116, 5, 5, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        
        this.directGraphics.drawPixels(this.smallDigitSprites[(this.lastArmor / 10 - this.lastArmor / 100 * 10)], false, 0, 5, 111, 116, 5, 5, 0, DirectGraphics.TYPE_USHORT_444_RGB);
      }
      if (this.keysDirty)
      {
        g.setClip(5, 115, 20, 10);
        this.keysDirty = false;
        if (this.redCard)
        {
          g.setColor(12303291);
          g.drawRect(6, 116, 4, 5);
          g.setColor(12255232);
          g.fillRect(7, 117, 3, 4);
        }
        if (this.blueCard)
        {
          g.setColor(12303291);
          g.drawRect(12, 116, 4, 5);
          g.setColor(13260);
          g.fillRect(13, 117, 3, 4);
        }
        if (this.greenCard)
        {
          g.setColor(12303291);
          g.drawRect(18, 116, 4, 5);
          g.setColor(47957);
          g.fillRect(19, 117, 3, 4);
        }
      }
      // The view shakes towards the side the player was hit from
      int shakeX = 0;
      int shakeY = 0;
      if ((this.hitDirections & 0x1) > 0) {
        shakeY = 2;
      }
      if ((this.hitDirections & 0x2) > 0) {
        shakeX = 2;
      }
      if ((this.hitDirections & 0x4) > 0) {
        shakeY = -2;
      }
      if ((this.hitDirections & 0x8) > 0) {
        shakeX = -2;
      }
      
      g.setClip(0, 22, 128, 80);
      if (!this.nightVision)
      {
        // Without night vision, the view background is dark grey while shooting is set, otherwise
        // black.
        if (this.shooting) {
          g.setColor(4210752);
        } else {
          g.setColor(0);
        }
        g.fillRect(0, 20, 128, 85);
      }
      else
      {
        g.setColor(65280);
        // Scanlines are 6 rows apart, starting at an offset from pattern row 2, so they jitter
        // from frame to frame.
        for (int line = nextPatternValue(2) + this.scanlineOffset; line < this.scanLimit; line += 6) {
          g.drawLine(this.viewLeft, 22 + line, this.viewWidth - 1, 22 + line);
        }
      }
      // The black frame leaves the 96x60 centre, columns 16..111 and screen rows 32..91, for the
      // bordered view.
      if (this.bordered)
      {
        g.setColor(0);
        g.fillRect(0, 22, 16, 80);
        g.fillRect(112, 22, 16, 80);
        g.fillRect(16, 22, 96, 10);
        g.fillRect(16, 92, 96, 10);
      }
      // frameBuffer row 0 lands on screen row 22, shifted by the hit shake.
      this.directGraphics.drawPixels(this.frameBuffer, true, 0, 128, 0 + shakeX, 22 + shakeY, 128, 80, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      // The offset rises by 6 per frame while nextWeapon is set. Past 30 it hands nextWeapon over to
      // currentWeapon and starts falling by 5 per frame back to 0. Both steps run in the frame it
      // turns, so from 0 it goes 6, 12, ..., 36 then 31, 26, ..., 1, then clamps to 0.
      if (this.nextWeapon != 0)
      {
        this.weaponOffset += 6;
        if (this.weaponOffset > 30)
        {
          this.currentWeapon = this.nextWeapon;
          this.nextWeapon = 0;
          this.weaponRaising = true;
          this.weaponReload = true;
        }
      }
      if (this.weaponRaising)
      {
        this.weaponOffset -= 5;
        if (this.weaponOffset < 0)
        {
          this.weaponOffset = 0;
          this.weaponRaising = false;
          this.weaponChanging = false;
        }
      }
      if (this.hitDirections != 0)
      {
        // Vibration runs at frequency 50 for 50 ms on each frame that shows a hit.
        if (this.vibrationOn) {
          try
          {
            DeviceControl.startVibra(50, 50L);
          }
          catch (Exception ignored) {}
        }
        if ((this.hitDirections & 0x1) > 0) {
          this.directGraphics.fillTriangle(64, 30, 50, 40, 78, 40, 1358888960);
        }
        if ((this.hitDirections & 0x2) > 0) {
          this.directGraphics.fillTriangle(116, 70, 106, 56, 106, 84, 1358888960);
        }
        if ((this.hitDirections & 0x4) > 0) {
          this.directGraphics.fillTriangle(64, 90, 50, 80, 78, 80, 1358888960);
        }
        if ((this.hitDirections & 0x8) > 0) {
          this.directGraphics.fillTriangle(10, 70, 20, 56, 20, 84, 1358888960);
        }
        this.hitDirections = 0;
      }
      // On firing frames 5, 7 and 9 a thin translucent triangle runs from the enemy's muzzle
      // point: for a hit (word 9 positive) it ends below the screen near the weapon, for a miss at
      // a screen edge. Word 9 is then zeroed, so each roll is drawn once.
      for (byte index = 0; index < this.entityCount; index++)
      {
        byte type = (byte)(this.entityData[index][0] & 0x3FF);
        if ((type == 1) || (type == 16) || (type == 26))
        {
          if (this.entityData[index][7] != 0) {
            if (this.entityData[index][9] > 0) {
              switch (this.entityData[index][10] & 0x7F)
              {
              case 5: 
                this.directGraphics.fillTriangle(this.entityData[index][7], this.entityData[index][8], 40, 160, 46, 160, 1358954320);
                
                break;
              case 9: 
                this.directGraphics.fillTriangle(this.entityData[index][7], this.entityData[index][8], 63, 160, 69, 160, 1358954320);
                
                break;
              case 7: 
                this.directGraphics.fillTriangle(this.entityData[index][7], this.entityData[index][8], 80, 160, 86, 160, 1358954320);
                break;
              default:
                break;
              }
            } else {
              switch (this.entityData[index][10] & 0x7F)
              {
              case 5: 
                this.directGraphics.fillTriangle(this.entityData[index][7], this.entityData[index][8], 0, 80, 0, 86, 1358954320);
                
                break;
              case 9: 
                this.directGraphics.fillTriangle(this.entityData[index][7], this.entityData[index][8], 0, 90, 0, 96, 1358954320);
                
                break;
              case 7: 
                this.directGraphics.fillTriangle(this.entityData[index][7], this.entityData[index][8], 128, 86, 128, 92, 1358954320);
                
                break;
              default:
                break;
              }
            }
          }
          this.entityData[index][9] = 0;
        }
      }
      if (this.shooting)
      {
        // A shot lasts two frames. Frame one draws the sprite, takes one from the counter chosen
        // by currentWeapon and sets shotFrame to 2. Frame two raises it past 2, which resets it and
        // ends the shot.
        if (this.shotFrame == 0)
        {
          this.shotPending = true;
          // The muzzle flash is drawn 21x22 at x 82 and follows the weapon's current offset.
          this.directGraphics.drawPixels(this.muzzleFlash, true, 0, 21, 82, 69 + this.weaponOffset, 21, 22, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
          switch (this.currentWeapon)
          {
          case 1: 
            this.ammo1--;
            if (this.soundOn) {
              this.weapon1Sound.play(1);
            }
            break;
          case 2: 
            this.ammo2--;
            if (this.soundOn) {
              this.weapon2Sound.play(1);
            }
            break;
          case 3: 
            this.ammo3--;
            if (this.soundOn) {
              this.weapon3Sound.play(1);
            }
            break;
          default:
            break;
          }
        }
        this.shotFrame += 2;
        if (this.shotFrame > 2)
        {
          this.shotFrame = 0;
          this.shooting = false;
        }
      }
      // Bits 13..15 of the cell, doubled, give a shade of 0..14. The shaded weapon pixels are only
      // recomputed when the shade differs from the cached weaponShade.
      int shade = (this.cellBits[(this.playerY >> 8)][(this.playerX >> 8)] >> 13 & 0x7) << 1;
      if (this.weaponShade != shade)
      {
        if (this.nightVision)
        {
          // Only pixels with the top alpha bit set (negative values) are recoloured. The others
          // keep shadedWeapon's earlier value, which is 0 after a reload.
          for (int i = 0; i < this.weaponSprite.length; i++) {
            if (this.weaponSprite[i] < 0) {
              this.shadedWeapon[i] = ((short)(this.weaponSprite[i] & 0xB0F0));
            }
          }
        }
        else
        {
          // Darken each colour channel by the cell's shade level, keeping alpha
          for (int i = 0; i < this.weaponSprite.length; i++) {
            if (this.weaponSprite[i] < 0) {
              // Example: shade 4 scales each channel by 12/16, so a channel value of 15 becomes
              // 11; the alpha nibble is kept.
              this.shadedWeapon[i] = ((short)((this.weaponSprite[i] & 0xF) * (16 - shade) / 16
                + ((this.weaponSprite[i] & 0xF0) * (16 - shade) / 16 & 0xF0)
                + ((this.weaponSprite[i] & 0xF00) * (16 - shade) / 16 & 0xF00) + (this.weaponSprite[i] & 0xF000)));
            }
          }
        }
        this.weaponShade = shade;
      }
      // The crosshair is a 15x15 sprite at (56, 55), around the screen centre.
      this.directGraphics.drawPixels(this.crosshair, true, 0, 15, 56, 55, 15, 15, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      
      // shotFrame shifts this sprite by 2 pixels on the first frame of a shot.
      this.directGraphics.drawPixels(this.shadedWeapon, true, 0, 36, 92 + this.shotFrame, 77 + this.weaponOffset + this.shotFrame, 36, 25, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      if (this.nightVision)
      {
        // The corner brackets are drawn in the full view only.
        if (!this.bordered)
        {
          this.directGraphics.setARGBColor(1881210656);
          g.drawLine(100, 30, 119, 30);
          g.drawLine(100, 29, 120, 29);
          g.drawLine(119, 31, 119, 50);
          g.drawLine(120, 30, 120, 50);
          g.drawLine(100, 92, 119, 92);
          g.drawLine(100, 93, 120, 93);
          g.drawLine(119, 91, 119, 72);
          g.drawLine(120, 92, 120, 72);
          g.drawLine(8, 30, 26, 30);
          g.drawLine(7, 29, 26, 29);
          g.drawLine(8, 31, 8, 50);
          g.drawLine(7, 30, 7, 50);
          g.drawLine(8, 92, 26, 92);
          g.drawLine(7, 93, 26, 93);
          g.drawLine(8, 91, 8, 72);
          g.drawLine(7, 92, 7, 72);
          this.directGraphics.setARGBColor(-1608450272);
          
          // nightvisionCharge is shown as three digits. For example, 347 is drawn as 3, 4, 7. The ones
          // digit is skipped while bordered.
          this.directGraphics.drawPixels(this.counterDigits[(this.nightvisionCharge - this.nightvisionCharge / 10 * 10)], true, 0, 5, 112, 33, 5, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        this.directGraphics.setARGBColor(-1608450272);
        g.drawLine(94, 34, 97, 34);
        g.drawLine(94, 35, 98, 35);
        g.drawLine(94, 36, 97, 36);
        
        this.directGraphics.drawPixels(this.counterDigits[(this.nightvisionCharge / 10 - this.nightvisionCharge / 100 * 10)], true, 0, 5, 106, 33, 5, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        
        this.directGraphics.drawPixels(this.counterDigits[(this.nightvisionCharge / 100 - this.nightvisionCharge / 1000 * 10)], true, 0, 5, 100, 33, 5, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
      // Messages last 35 frames. The beep plays on the first of them for card messages 1..3.
      if (this.messageTimer > 0)
      {
        this.messageTimer--;
        if (this.messageTimer == 34) {
          if ((this.messageId > 0) && (this.messageId < 4) && 
            (this.soundOn)) {
            this.messageSound.play(1);
          }
        }
        if (this.messageTimer == 0)
        {
          if (this.messageId == 7)
          {
            this.messageId = 8;
            this.messageTimer = 35;
          }
          if (this.messageId == 6)
          {
            this.messageId = 7;
            this.messageTimer = 35;
          }
        }
        g.setFont(this.hudFont);
        // The text fades in over frames 34..29 and out over 6..0. The colour is 0x101010 times (44
        // - t) on the way in, giving 10..15 per channel, and times (t + 9) on the way out, giving
        // 15 down to 9.
        if (this.messageTimer > 28) {
          g.setColor(1052688 * (44 - this.messageTimer));
        } else if (this.messageTimer > 6) {
          g.setColor(16777215);
        } else {
          g.setColor(1052688 * (this.messageTimer + 9));
        }
        switch (this.messageId)
        {
        case 1: 
          g.drawString("you need a red card", 64, 60, Graphics.HCENTER | Graphics.TOP);
          
          break;
        case 2: 
          g.drawString("you need a green card", 64, 60, Graphics.HCENTER | Graphics.TOP);
          
          break;
        case 3: 
          g.drawString("you need a blue card", 64, 60, Graphics.HCENTER | Graphics.TOP);
          
          break;
        case 6: 
          g.drawString("reactor is deactive", 64, 60, Graphics.HCENTER | Graphics.TOP);
          
          break;
        case 5: 
          g.drawString(String.valueOf(new StringBuffer("level ").append(this.currentLevel).append(" is completed")), 64, 60, Graphics.HCENTER | Graphics.TOP);
          
          break;
        case 7: 
          g.drawString("game over", 64, 60, Graphics.HCENTER | Graphics.TOP);
          
          break;
        case 8: 
          // Message 8 fades the screen to black with alpha (35 - t) << 28. Once t drops below 21
          // the game ends and the menu toggle is queued.
          this.directGraphics.setARGBColor(35 - this.messageTimer << 28);
          g.fillRect(0, 0, 128, 128);
          if (this.messageTimer < 21)
          {
            this.gameOver = true;
            this.messageId = 0;
            this.menuToggleRequested = true;
          }
          break;
        default:
          break;
        }
      }
    }
  }

	/**
	 * Queues the next weapon after weapon in the order 1, 2, 3, 1. It skips weapons not owned and,
	 * unless ignoreAmmo is set, weapons without ammo. Weapon 1 is treated as owned. Example: from
	 * weapon 1, owning weapon 3 but not 2, the result is 3. paint swaps the queued weapon in.
	 */
	private void selectWeapon(int weapon, boolean ignoreAmmo) {
		// cases fall through to the next option when the current one is unavailable
		switch (weapon) {
		case 1:
			if ((ownedWeapons & 2) != 0 && (ignoreAmmo || ammo2 != 0)) {
				weaponRaising = false;
				nextWeapon = 2;
				break;
			}

		case 2:
			if ((ownedWeapons & 4) != 0 && (ignoreAmmo || ammo3 != 0)) {
				weaponRaising = false;
				nextWeapon = 3;
				break;
			}
		case 3:
			if (ignoreAmmo || ammo1 != 0) {
				weaponRaising = false;
				nextWeapon = 1;
			} else {
				// With weapon 1 out of ammo too, weapon 2 is tried once more. If that fails as
				// well, nextWeapon keeps its old value.
				if ((ownedWeapons & 2) != 0 && ammo2 != 0) {
					weaponRaising = false;
					nextWeapon = 2;
				}
			}
			break;

		case 0:
		default:
			break;
		}
	}

	/**
	 * The cursor advances before the read, so the first call on a row returns its entry 1.
	 */
	private byte nextPatternValue(int row) {
		patternCursors[row]++;

		// Cycles 0 to 11, so each patternTable row needs at least 12 entries.
		if (patternCursors[row] > 11)
			patternCursors[row] = 0;
		return patternTable[row][patternCursors[row]];
	}

	/**
	 * Projects a world point into wall-column space. projectX is the column in the 64-column
	 * space, centred on 32, and projectDepth is a scale that grows as the point gets nearer.
	 * Results go to fields, so each caller must copy them before the next call.
	 */
	public void projectPoint(int x, int y) {
		// projectDepth first holds the y offset, negated so that lower y, the forward direction at
		// angle 0, comes out positive.
		projectX = x - playerX;
		projectDepth = playerY - y;
		// Rotates the offset by the view angle into a sideways and a forward part. The tables are
		// scaled by 1024 and the shift takes off 256, so both parts come out 4 times the offset.
		int lateralPos = sinTable[angleIndex] * projectX
				- cosTable[angleIndex] * projectDepth >> 8;
		int depthPos = cosTable[angleIndex] * projectX
				+ sinTable[angleIndex] * projectDepth >> 8;
		// Depths below -128 would drive the divisor 512 + depthPos toward zero; 5461 equals 2097152 /
		// 384, the value at depthPos = -128.
		if (depthPos < -128)
			projectDepth = 5461;
		else
			projectDepth = defaultRange / (floorScale + depthPos);
		// Example: depthPos = 0 gives 2097152 / 512 = 4096, so projectX = 32 + lateralPos / 8 and the final scale is 4096
		// / 32 = 128.
		projectX = 32 + lateralPos * projectDepth / fogLimit;
		projectDepth /= viewScale;
	}

	/**
	 * Projects an entity into the 128-pixel sprite space. On success projectX is the centre
	 * column, height the bottom row, scale the on-screen height and projectDepth the top row, all
	 * in sprite rows, which sit 20 above buffer rows.
	 */
	public boolean projectSprite(int x, int y, int elevation, int size) {
		projectX = x - playerX;
		projectDepth = playerY - y;
		lateral = sinTable[angleIndex] * projectX
				- cosTable[angleIndex] * projectDepth >> 8;
		depth = cosTable[angleIndex] * projectX
				+ sinTable[angleIndex] * projectDepth >> 8;
		// Points too close or beyond 8192 are rejected. On false, projectX and projectDepth hold only
		// the relative offsets.
		if (depth < 128 || depth > 8192)
			return false;
		projectDepth = defaultRange / (floorScale + depth);
		projectX = 64 + lateral * projectDepth / (fogLimit >>> 1);
		// Example: depth 512 in the full view gives a factor of 2097152 / 1024 = 2048, so height
		// is 62 + 64 = 126 for a sprite on the floor, and size 200 gives scale 100 with its top at
		// row 26.
		if (elevation == 0)
			height = 62 + projectDepth / viewScale;
		else
			height = 62 + projectDepth / viewScale - ((elevation * projectDepth) / fixedOne);
		scale = (size * projectDepth) / fixedOne;
		// depthFactor keeps the unscaled depth factor because projectDepth is reused below as the top
		// edge, height - scale.
		depthFactor = projectDepth;
		projectDepth = height - scale;
		return true;
	}

	/**
	 * Walks the cell borders between player and entity along both axes and returns false if any
	 * cell touching the line has bit 7 or bit 30 set. While reactorOff is set, no entity sees the
	 * player.
	 */
	public boolean hasLineOfSight(byte entity) {
		if (reactorOff)
			return false;
		int targetX = entityData[entity][1];
		int targetY = entityData[entity][2];
		if (targetX != playerX) {
			// The slope is in 10-bit fixed point. At each vertical cell border between the two
			// points, the cells on both sides, x - 1 and x + 1, are tested at the line's y.
			int slope = ((targetY - playerY) << 10) / (targetX - playerX);
			int intercept = playerY - (slope * playerX >> 10);
			int startX;
			int endX;
			if (playerX > targetX) {
				// Borders are visited from the larger x downwards, starting at the border at or
				// below it, and stop before passing the smaller x.
				startX = ((playerX >> 8) << 8);
				endX = targetX;
			} else {
				startX = ((targetX >> 8) << 8);
				endX = playerX;
			}
			for (byte side = -1; side < 2; side += 2) {
				for (int lineX = startX; lineX > endX; lineX -= 256)
					if ((cellBits[((slope * lineX) >> 10) + intercept >> 8][lineX + side >> 8] & 0x40000080) != 0)
						return false;

			}

		}
		// The same walk over horizontal borders, with x and y swapped. It is skipped when both
		// share a y.
		if (targetY != playerY) {
			int slope = ((targetX - playerX) << 10) / (targetY - playerY);
			int intercept = playerX - (slope * playerY >> 10);
			int startY;
			int endY;
			if (playerY > targetY) {
				startY = ((playerY >> 8) << 8);
				endY = targetY;
			} else {
				startY = ((targetY >> 8) << 8);
				endY = playerY;
			}
			for (byte side = -1; side < 2; side += 2) {
				for (int lineY = startY; lineY > endY; lineY -= 256)
					if ((cellBits[(lineY + side) >> 8][((slope * lineY) >> 10) + intercept >> 8] & 0x40000080) != 0)
						return false;

			}

		}
		return true;
	}

	/**
	 * Runs one update of every entity by type. Walkers and shooters aim, fire and move; pickups
	 * apply when the player is within 80 units; switches and chargers react to use; dying and
	 * exploding entities step through their frames. Type and position are written back for each
	 * entity, and type 0 is skipped.
	 */
	public void updateEntities() {
		enemyFiring = false;

		// the light level of the player's cell sets how far and how often enemies attack
		switch (cellBits[playerY >> 8][playerX >> 8] >> 13 & 7) {
		// Light level 0 or 1 gives the longest range, 1700, and the shortest cycle, 20. Level 7
		// gives the shortest range, 300, and the longest cycle, 50.
		case 2:
			sightRange = 1400;
			attackCycle = 22;
			break;
		case 3:
			sightRange = 1400;
			attackCycle = 26;
			break;
		case 4:
			sightRange = 1000;
			attackCycle = 30;
			break;
		case 5:
			sightRange = 700;
			attackCycle = 36;
			break;
		case 6:
			sightRange = 400;
			attackCycle = 42;
			break;
		case 7:
			sightRange = 300;
			attackCycle = 50;
			break;
		default:
			sightRange = 1700;
			attackCycle = 20;
			break;
		}

		for (byte obj = 0; obj < entityCount; obj++) {
			int type = entityData[obj][0] & 0x3FF;

			if (type != 0) {
				int x = entityData[obj][1];
				int y = entityData[obj][2];
				int dx = playerX - x;
				int dy = playerY - y;
				int cellData = cellBits[y >> 8][x >> 8];

				boolean near = false;
				// Pickups need the player within 79 units of the entity on both axes.
				if (dx > -80 && dx < 80 && dy > -80 && dy < 80) {
					near = true;
				}

				switch (type) {
				case 1:
					// walking enemy
					if (type == 1) {
						// Words 12 and 13 hold the last place the walker saw the player, or 0 when
						// it has none.
						int targetX = entityData[obj][12];
						int targetY = entityData[obj][13];
						// Word 10 keeps the attack state in bits 0..6 and the burst choice in bits
						// 7..8. Word 11 keeps the facing 0..3 (up, right, down, left) plus flag
						// 0x10 for standing.
						int state = entityData[obj][10] & 0x7F;
						int burst = entityData[obj][10] >> 7 & 0x3;
						int facing = entityData[obj][11] & 0xF;
						// Word 6 is the forward depth updateSprites stored on the previous update.
						int distFromPlane = entityData[obj][6];
						int ahead = 0;
						int origx = x;
						int origy = y;
						int dirChoices = 0;

						if (hasLineOfSight(obj)) {
							// Facing 0 sees the player only when the player is above it; 1 only to
							// the right, 2 only below and 3 only to the left.
							if (facing == 0 && y > playerY || facing == 1 && x < playerX
									|| facing == 2 && y < playerY || facing == 3 && x > playerX) {
								if (dx > -sightRange && dx < sightRange && dy > -sightRange && dy < sightRange) {
									// While the player stays seen and in range, state counts
									// 1..attackCycle: 1 picks a burst, 2..9 run aim and fire
									// frames, and higher values are a pause during which the
									// walker may move.
									state++;
									if (state > attackCycle)
										state = 1;
									switch (state) {
									case 1:
										// The burst comes from the clock's low bits. 0 or 1 jump
										// from frame 5 to 9, one shot; 2 jumps from 7 to 9, two
										// shots; 3 fires at 5, 7 and 9.
										burst = (int) (System.currentTimeMillis() & 3);
										break;
									case 2:
									case 3:
										entityData[obj][4] = 12;
										break;
									case 4:
									case 6:
									case 8:
										entityData[obj][4] = 13;
										break;
									case 5:
									case 7:
									case 9:
										// A player standing still within depth 4000 is rolled
										// against pattern row 1, 8 hits in 12; otherwise against
										// row 0, 4 in 12.
										if (distFromPlane <= 4000 && playerX == lastX && playerY == lastY) {
											entityData[obj][9] = nextPatternValue(1);
										} else {
											entityData[obj][9] = nextPatternValue(0);
										}

										entityData[obj][4] = 14;
										if ((burst >>> 1 == 0) && (state == 5)) {
											state = 9;
											break;
										}
										if ((burst == 2) && (state == 7)) {
											state = 9;
										}
										break;
									default:
										break;
									}
									if (entityData[obj][9] == 1) {
										// Word 5 is the lateral offset. When the depth is larger
										// in size than the lateral offset, the mark goes to the
										// top or bottom of the view by the sign of the depth;
										// otherwise to the left or right by the sign of the
										// lateral offset.
										int side = entityData[obj][5];
										if (side < 0) {
											if (distFromPlane < 0) {
												if (distFromPlane < side)
													hitDirections |= 4;
												else
													hitDirections |= 8;
											} else if (distFromPlane > -side)
												hitDirections |= 1;
											else
												hitDirections |= 8;
										} else if (distFromPlane < 0) {
											if (distFromPlane < -side)
												hitDirections |= 4;
											else
												hitDirections |= 2;
										} else if (distFromPlane > side)
											hitDirections |= 1;
										else {
											hitDirections |= 2;
										}

										// Damage falls with depth: a walker deals 1 beyond 4000, 2
										// or 3 in the middle bands, and 4 at 2000 or less;
										// shooters deal one more in each band.
										if (distFromPlane > 4000) {
											damage++;
										} else if (distFromPlane > 3000) {
											damage += 2;
										} else if (distFromPlane > 2000) {
											damage += 3;
										} else {
											damage += 4;
										}
									}

									enemyFiring = true;
									// The walker remembers the player's position, which it chases
									// after losing sight of the player.
									targetX = playerX;
									targetY = playerY;
								} else {
									state = 0;
								}
							} else {
								state = 0;
								// playerFired turns an enemy that faces away around to face the
								// other way.
								if (playerFired) {
									facing += 2;
									if (facing > 3)
										facing -= 4;
								}
							}
						} else {
							state = 0;
						}

						// ahead is the cell in front of the walker, used to decide whether it must
						// turn.
						switch (facing) {
						case 0:
							ahead = cellBits[(y >> 8) - 1][x >> 8];
							break;
						case 1:
							ahead = cellBits[y >> 8][(x >> 8) + 1];
							break;
						case 2:
							ahead = cellBits[(y >> 8) + 1][x >> 8];
							break;
						case 3:
							ahead = cellBits[y >> 8][(x >> 8) - 1];
							break;
						default:
							break;
						}

						// Reaching the remembered cell makes the walker forget it.
						if ((targetX >> 8 == x >> 8) && (targetY >> 8 == y >> 8)) {
							targetX = 0;
							targetY = 0;
						}

						// pick a new direction only at the centre of a cell
						if ((x & 0xFF) == 128 && (y & 0xFF) == 128
								&& ((cellData & 0x800100) == 8388608 || (ahead & 0x60600080) != 0 || targetX != 0)) {
							// dirChoices holds the preferred direction in its low two bits and the
							// fallback in the next two. For example, 4 means try 0 (up) first,
							// then 1 (right).
							if (targetX != 0) {
								// Example: facing up with the target up and to the right, farther
								// up than across, gives 4, so up (0) is tried first and right (1)
								// second.
								switch (facing) {
								case 0:
									if (x < targetX) {
										if (y - targetY > targetX - x)
											dirChoices = 4;
										else
											dirChoices = 1;
									} else if (y - targetY > x - targetX)
										dirChoices = 12;
									else {
										dirChoices = 3;
									}

									break;
								case 1:
									if (y < targetY) {
										if (targetX - x > targetY - y)
											dirChoices = 9;
										else
											dirChoices = 6;
									} else if (targetX - x > y - targetY)
										dirChoices = 1;
									else {
										dirChoices = 4;
									}

									break;
								case 2:
									if (x < targetX) {
										if (targetY - y > targetX - x)
											dirChoices = 6;
										else
											dirChoices = 9;
									} else if (targetY - y > x - targetX)
										dirChoices = 14;
									else {
										dirChoices = 11;
									}

									break;
								case 3:
									if (y < targetY) {
										if (x - targetX > targetY - y)
											dirChoices = 11;
										else
											dirChoices = 14;
									} else if (x - targetX > y - targetY)
										dirChoices = 3;
									else {
										dirChoices = 12;
									}

									break;
								default:
									break;
								}

								searchDir = dirChoices & 0x3;
							} else {
								// Without a target the search starts at a direction taken from the
								// clock.
								searchDir = (int) (System.currentTimeMillis() & 3);
							}

							byte tries = 0;
							boolean foundDir = false;

							// Reversing into the opposite of facing is allowed only after four tries.
							// After nine tries the enemy keeps direction dirChoices & 3 with flag 0x10,
							// which matches no move case, so it stands this update.
							while (!foundDir) {
								switch (searchDir) {
								case 0:
									if (((cellBits[(y >> 8) - 1][x >> 8] & 0x60600080) == 0)
											&& ((facing != 2) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									} else if ((targetX != 0) && (tries < 2)) {
										searchDir = dirChoices >> 2;
									}
									tries++;
									break;
								case 1:
									if (((cellBits[y >> 8][(x >> 8) + 1] & 0x60600080) == 0)
											&& ((facing != 3) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									} else if ((targetX != 0) && (tries < 2)) {
										searchDir = dirChoices >> 2;
									}
									tries++;
									break;
								case 2:
									if (((cellBits[(y >> 8) + 1][x >> 8] & 0x60600080) == 0)
											&& ((facing != 0) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									} else if ((targetX != 0) && (tries < 2)) {
										searchDir = dirChoices >> 2;
									}
									tries++;
									break;
								case 3:
									if (((cellBits[y >> 8][(x >> 8) - 1] & 0x60600080) == 0)
											&& ((facing != 1) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									} else if ((targetX != 0) && (tries < 2)) {
										searchDir = dirChoices >> 2;
									}
									tries++;
									break;
								default:
									break;
								}

								if ((targetX == 0) || (tries > 2)) {
									searchDir++;
									if (searchDir > 3)
										searchDir = 0;
								}
								// no free way: stand still (bit 0x10)
								if (tries > 8) {
									facing = dirChoices & 0x3 | 0x10;
									foundDir = true;
								}
							}
						}

						// Moves only outside shot frames 1..9 and only while reactorOff is false.
						if (((state == 0) || (state > 9)) && !reactorOff) {
							switch (facing) {
							case 0:
								// Walkers move 32 units per update, so a cell takes 8 updates and
								// each centre at 128 is hit exactly.
								y -= 32;
								break;
							case 1:
								x += 32;
								break;
							case 2:
								y += 32;
								break;
							case 3:
								x -= 32;
								break;
							default:
								break;
							}
						}

						// A step into a new cell that is a wall, door-blocked, occupied by an
						// object or by the player is undone, and the walker turns around, keeping
						// its standing flag.
						if (((x >> 8 | y >> 8 << 5) != (origx >> 8 | origy >> 8 << 5))
								&& ((cellBits[y >> 8][x >> 8] & 0x60400080) != 0)) {
							x = origx;
							y = origy;

							int standFlag = facing & 0x10;

							facing = (facing & 0xF) + 2 | standFlag;

							if ((facing & 0xF) > 3)
								facing = (facing & 0xF) - 4 | standFlag;
						}

						// 0x20000000 marks a cell taken by an object
						cellBits[origy >> 8][origx >> 8] &= 0xDFFFFFFF;
						cellBits[y >> 8][x >> 8] |= 0x20000000;

						entityData[obj][11] = facing;
						entityData[obj][12] = targetX;
						entityData[obj][13] = targetY;
						entityData[obj][10] = entityData[obj][10] & ~0x1FF | state | burst << 7;

						// Bit 9 of the cell is the blast mark. Each update on it costs 100 of the
						// hit points in word 0 and sets the flash bit 20; at 0 or less the type
						// becomes 2, dying. Example: 150 drops to 50.
						if ((cellData & 0x200) != 0) {
							int hp = (entityData[obj][0] >>> 10 & 0x3FF) - 100;

							if (hp <= 0) {
								type = 2;
								break;
							}
							entityData[obj][0] = entityData[obj][0] & ~0xFFC00 | hp << 10 | 0x100000;
						}
					}
					break;
				case 2:
					// dying
					if (type == 2) {
						// A frame above 27 moves to 16 and hands over to type 17, or to type 21
						// for frames 34 and 35. A frame below 15 restarts at 15. Other frames
						// advance by one until 19, where the entity becomes type 3 and frees its
						// cell.
						int anim = entityData[obj][4];
						if (anim > 35) {
							anim = 15;
							type = 17;
						} else if (anim > 33) {
							anim = 15;
							type = 21;
						} else if (anim > 27) {
							anim = 15;
							type = 17;
						}

						if (anim < 15) {
							anim = 15;
						} else {
							anim++;
						}
						if (anim > 19) {
							anim = 19;
							type = 3;
							cellBits[y >> 8][x >> 8] = cellData & 0xDFFFFFFF;
						}

						entityData[obj][4] = anim;
					}
					break;
				case 4:
					if ((type == 4) && near) {
						// Without weapon 2 owned, touching this pickup queues it. With ammo2 below
						// 32 it also gives 8 rounds. The pickup stays only when the weapon is
						// owned and ammo2 is full.
						if ((ownedWeapons & 0x2) == 0) {
							type = 0;
							weaponRaising = false;
							nextWeapon = 2;
						}
						if (ammo2 < 32) {
							type = 0;
							ammo2 += 8;
							if (ammo2 > 32)
								ammo2 = 32;
							if (soundOn) {
								pickupSound.play(1);
							}
							// Selects the weapon automatically only while shownAmmo is negative.
							if ((shownAmmo < 0) && (currentWeapon != 2)) {
								weaponRaising = false;
								nextWeapon = 2;
							}
						}
					}
					break;
				case 5:
					// Refills the charge to 1000, switching night vision on through the toggle if
					// it is off. Below 900 charge is needed to take it.
					if ((type == 5) && near && (nightvisionCharge < 900)) {
						type = 0;
						if (!nightVision) {
							nightVisionToggle = true;
						}
						nightvisionCharge = 1000;
						if ((messageTimer == 0) || (messageSource != 5)) {
							messageTimer = 35;
							messageSource = 5;
						}
						messageId = 4;
						if (soundOn) {
							pickupSound.play(1);
						}
					}
					break;
				case 6:
					if ((type == 6) && near && (ammo1 < 60)) {
						type = 0;
						ammo1 += 12;
						if (ammo1 > 60)
							ammo1 = 60;
						if (soundOn) {
							pickupSound.play(1);
						}
						if ((shownAmmo < 0) && (currentWeapon != 1)) {
							weaponRaising = false;
							nextWeapon = 1;
						}
					}
					break;
				case 7:
					if ((type == 7) && near && (ammo2 < 32)) {
						type = 0;
						ammo2 += 8;
						if (ammo2 > 32)
							ammo2 = 32;
						if (soundOn) {
							pickupSound.play(1);
						}
						if ((shownAmmo < 0) && (currentWeapon != 2)) {
							weaponRaising = false;
							nextWeapon = 2;
						}
					}
					break;
				case 8:
					if ((type == 8) && near) {
						if ((ownedWeapons & 0x4) == 0) {
							type = 0;
							weaponRaising = false;
							nextWeapon = 3;
						}
						if (ammo3 < 24) {
							type = 0;
							ammo3 += 6;
							if (ammo3 > 24)
								ammo3 = 24;
							if (soundOn) {
								pickupSound.play(1);
							}
							if ((shownAmmo < 0) && (currentWeapon != 3)) {
								weaponRaising = false;
								nextWeapon = 3;
							}
						}
					}
					break;
				case 9:
					if ((type == 9) && near && (ammo3 < 24)) {
						type = 0;
						ammo3 += 6;
						if (ammo3 > 24)
							ammo3 = 24;
						if (soundOn) {
							pickupSound.play(1);
						}
						if ((shownAmmo < 0) && (currentWeapon != 3)) {
							weaponRaising = false;
							nextWeapon = 3;
						}
					}
					break;
				case 10:
					// Health may go past 99 here; run clamps it on the next tick.
					if ((type == 10) && near && (health < 99)) {
						type = 0;
						health += 15;
						if (soundOn) {
							pickupSound.play(1);
						}
					}
					break;
				case 11:
					if ((type == 11) && near && (armor < 99)) {
						type = 0;
						armor += 15;
						if (soundOn) {
							pickupSound.play(1);
						}
					}
					break;
				case 12:
					if ((type == 12) && near) {
						if (soundOn) {
							cardSound.play(1);
						}

						// Word 8 packs door numbers plus one, five bits each, and a 0 field ends
						// the list. Example: 0x43 holds fields 3 and 2, which unlock doors 2 and 1
						// by clearing bit 23.
						int links = entityData[obj][8];
						type = 0;

						// up to six linked doors, five bits each, get unlocked
						for (byte k = 0; k < 26; k += 5) {
							int id = (links >>> k & 0x1F) - 1;
							if (id == -1)
								break;
							doorData[id][4] &= ~0x800000;
						}

						// The card colour follows the entity's frame in word 4.
						switch (entityData[obj][4]) {
						case 23:
							redCard = true;
							keysDirty = true;
							break;
						case 24:
							greenCard = true;
							keysDirty = true;
							break;
						case 25:
							blueCard = true;
							keysDirty = true;
							break;
						default:
							break;
						}
					}
					break;
				case 14:
					// switch: values below 4 open a door, 1 to 3 name the key it needs
					if (entityData[obj][0] >>> 10 < 4) {
						// Word 8 is a countdown; when it reaches 0 while word 7 is 1, the door
						// runs again and word 7 is reset. -1 disables the countdown. Word 9 is the
						// door index.
						int timer = entityData[obj][8];
						int door = entityData[obj][9];

						if ((timer > 0) && (--timer == 0) && (entityData[obj][7] == 1)) {
							doorData[door][7] = 1;
							entityData[obj][7] = 0;
						}
						if ((dx > -180) && (dx < 180) && (dy > -180) && (dy < 180)) {
							int angleFrom = entityData[obj][5];
							int angleTo = entityData[obj][6];

							// The player must be within 179 units and face the switch: angleIndex
							// strictly between words 5 and 6, or, when word 5 is 40, above 40 or
							// below word 6, a range that wraps through 0.
							if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo)
									|| angleIndex > angleFrom && angleIndex < angleTo)
									&& useActive && (doorData[door][7] != 1)) {
								useActive = false;
								// An unlocked door (bit 23 clear) runs and the switch state in
								// word 7 flips. A locked door shows the card message named by the
								// switch value 1..3.
								if ((doorData[door][4] >> 23 & 1) == 0) {
									doorData[door][7] = 1;
									if (timer != -1) {
										timer = 80;
									}
									if (entityData[obj][7] == 0)
										entityData[obj][7] = 1;
									else
										entityData[obj][7] = 0;
								} else {
									if ((messageTimer == 0) || (messageSource != 14)) {
										messageTimer = 35;
										messageSource = 14;
									}
									switch (entityData[obj][0] >>> 10) {
									case 1:
										messageId = 1;
										if (soundOn) {
											messageSound.play(1);
										}
										break;
									case 2:
										messageId = 2;
										if (soundOn) {
											messageSound.play(1);
										}
										break;
									case 3:
										messageId = 3;
										if (soundOn) {
											messageSound.play(1);
										}
										break;
									default:
										break;
									}
								}
							}
						}

						entityData[obj][8] = timer;
						break;
					}
					// Values of 4 and above act once: field 7 stays 1, and reactorOff stops every
					// walker's movement.
					if ((dx > -180) && (dx < 180) && (dy > -180) && (dy < 180)) {
						int angleFrom = entityData[obj][5];
						int angleTo = entityData[obj][6];

						if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo)
								|| angleIndex > angleFrom && angleIndex < angleTo)
								&& useActive && (entityData[obj][7] == 0)) {
							useActive = false;
							finished = false;
							reactorOff = true;
							levelEndTimer = 10;
							entityData[obj][7] = 1;
						}
					}
					break;
				case 15:
					// live charger
					if ((type == 15) && (dx > -180) && (dx < 180)
							&& (dy > -180) && (dy < 180)) {
						int angleFrom = entityData[obj][5];
						int angleTo = entityData[obj][6];

						if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo)
								|| angleIndex > angleFrom && angleIndex < angleTo)
								&& useHeld && (health < 99)) {
							// Each held update moves 2 points from the charger's word 7 into
							// health. If the charger would drop below 0, it is emptied and the 2
							// points are taken back.
							entityData[obj][7] -= 2;
							health += 2;
							if (entityData[obj][7] < 0) {
								entityData[obj][7] = 0;
								health -= 2;
							}
						}
					}
					break;
				case 16:
				case 26: {
					// shooting enemies, 26 also walks
					if ((type != 16) && (type != 26))
						break;

					int counter = entityData[obj][10];
					int distFromPlane = entityData[obj][6];

					// A shot by the player wakes every shooter, not only those in sight.
					if (playerFired) {
						counter = 2;
					}

					if (hasLineOfSight(obj)) {
						// Until the player moves or turns, the counter stays 0 unless playerFired
						// forces it to 2. Once above 1 it runs 1..15 on its own.
						if (playerX == lastX && playerY == lastY && angleIndex == lastAngle && counter <= 1) {
							if (type == 16) {
								entityData[obj][4] = 28;
							} else {
								entityData[obj][4] = 36;
							}
							counter = 0;
						} else {
							if (++counter > 15)
								counter = 1;
							// Firing frames 5, 7 and 9 roll a hit from pattern row 1. Frames 4, 6
							// and 8 show the aim frame, and the rest the idle frame.
							switch (counter) {
							case 4:
							case 6:
							case 8:
								if (type == 16) {
									entityData[obj][4] = 30;
									break;
								}
								entityData[obj][4] = 38;
								break;
							case 5:
							case 7:
							case 9:
								entityData[obj][9] = nextPatternValue(1);
								if (type == 16) {
									entityData[obj][4] = 31;
									break;
								}
								entityData[obj][4] = 39;
								break;
							default:
								if (type == 16) {
									entityData[obj][4] = 29;
									break;
								}
								entityData[obj][4] = 37;
								break;
							}

							if (entityData[obj][9] == 1) {
								int side = entityData[obj][5];
								if (side < 0) {
									if (distFromPlane < 0) {
										if (distFromPlane < side)
											hitDirections |= 4;
										else
											hitDirections |= 8;
									} else if (distFromPlane > -side)
										hitDirections |= 1;
									else
										hitDirections |= 8;
								} else if (distFromPlane < 0) {
									if (distFromPlane < -side)
										hitDirections |= 4;
									else
										hitDirections |= 2;
								} else if (distFromPlane > side)
									hitDirections |= 1;
								else {
									hitDirections |= 2;
								}

								if (distFromPlane > 4000) {
									damage += 2;
								} else if (distFromPlane > 3000) {
									damage += 3;
								} else if (distFromPlane > 2000) {
									damage += 4;
								} else {
									damage += 5;
								}
							}
							enemyFiring = true;
						}
					} else {
						if (type == 16) {
							entityData[obj][4] = 28;
						} else {
							entityData[obj][4] = 36;
						}
						counter = 0;
					}

					// Shooters mark their cell as taken on every update, whether they move or not.
					cellBits[y >> 8][x >> 8] |= 0x20000000;

					entityData[obj][10] = counter;

					if (type == 26) {
						int facing = entityData[obj][11] & 0xF;
						int ahead = 0;
						int origx = x;
						int origy = y;
						int dirChoices = 0;

						switch (facing) {
						case 0:
							ahead = cellBits[(y >> 8) - 1][x >> 8];
							break;
						case 1:
							ahead = cellBits[y >> 8][(x >> 8) + 1];
							break;
						case 2:
							ahead = cellBits[(y >> 8) + 1][x >> 8];
							break;
						case 3:
							ahead = cellBits[y >> 8][(x >> 8) - 1];
							break;
						default:
							break;
						}

						// Type 26 wanders like a walker without a target, turning only at cell
						// centres.
						if ((x & 0xFF) == 128 && (y & 0xFF) == 128
								&& ((cellData & 0x800100) == 8388608 || (ahead & 0x60600080) != 0)) {
							searchDir = (int) (System.currentTimeMillis() & 3);
							byte tries = 0;
							boolean foundDir = false;

							while (!foundDir) {
								switch (searchDir) {
								case 0:
									if (((cellBits[(y >> 8) - 1][x >> 8] & 0x60600080) == 0)
											&& ((facing != 2) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									}
									tries++;
									break;
								case 1:
									if (((cellBits[y >> 8][(x >> 8) + 1] & 0x60600080) == 0)
											&& ((facing != 3) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									}
									tries++;
									break;
								case 2:
									if (((cellBits[(y >> 8) + 1][x >> 8] & 0x60600080) == 0)
											&& ((facing != 0) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									}
									tries++;
									break;
								case 3:
									if (((cellBits[y >> 8][(x >> 8) - 1] & 0x60600080) == 0)
											&& ((facing != 1) || (tries > 3))) {
										facing = searchDir;
										foundDir = true;
									}
									tries++;
									break;
								default:
									break;
								}

								if (tries > 2) {
									searchDir++;
									if (searchDir > 3)
										searchDir = 0;
								}
								if (tries > 8) {
									// dirChoices stays 0 for shooters, so a boxed-in shooter
									// stands with facing 0.
									facing = dirChoices & 0x3 | 0x10;
									foundDir = true;
								}
							}
						}

						// Shooters move only outside firing counters 1..9, as walkers do.
						if (((counter == 0) || (counter > 9)) && !reactorOff) {
							switch (facing) {
							case 0:
								y -= 32;
								break;
							case 1:
								x += 32;
								break;
							case 2:
								y += 32;
								break;
							case 3:
								x -= 32;
								break;
							default:
								break;
							}
						}

						if (((x >> 8 | y >> 8 << 5) != (origx >> 8 | origy >> 8 << 5))
								&& ((cellBits[y >> 8][x >> 8] & 0x60400080) != 0)) {
							x = origx;
							y = origy;

							int standFlag = facing & 0x10;

							facing = (facing & 0xF) + 2 | standFlag;

							if ((facing & 0xF) > 3) {
								facing = (facing & 0xF) - 4 | standFlag;
							}
						}

						cellBits[origy >> 8][origx >> 8] &= 0xDFFFFFFF;
						cellBits[y >> 8][x >> 8] |= 0x20000000;

						entityData[obj][11] = facing;
						entityData[obj][10] = entityData[obj][10] & ~0x1FF | counter;
					}

					if ((cellData & 0x200) != 0) {
						int hp = (entityData[obj][0] >>> 10 & 0x3FF) - 100;

						if (hp <= 0) {
							type = 2;
							break;
						}
						entityData[obj][0] = entityData[obj][0] & ~0xFFC00 | hp << 10 | 0x100000;
					}
					break;
				}
				case 17:
					if (type == 17) {
						int anim = entityData[obj][4];

						// Type 17 runs its frames up to 18, then becomes type 3 with frame 32 and
						// frees its cell.
						if (++anim > 18) {
							anim = 32;
							type = 3;
							cellBits[y >> 8][x >> 8] = cellData & 0xDFFFFFFF;
						}

						entityData[obj][4] = anim;
					}
					break;
				case 19:
					// Type 19 only takes blast damage, dying into type 2 like the others.
					if ((type == 19) && ((cellData & 0x200) != 0)) {
						int hp = (entityData[obj][0] >>> 10 & 0x3FF) - 100;

						if (hp <= 0) {
							type = 2;
							break;
						}
						entityData[obj][0] = entityData[obj][0] & ~0xFFC00 | hp << 10 | 0x100000;
					}
					break;
				case 20:
					if ((type == 20) && near) {
						type = 0;
						// Word 3 names another entity, whose word 8 is set to 1; the level then
						// ends in 10 ticks.
						entityData[entityData[obj][3]][8] = 1;
						levelEndTimer = 10;
					}
					break;
				case 21:
					// explosion: damages the surrounding 3x3 cells
					if (type == 21) {
						int anim = entityData[obj][4];

						if (++anim == 17) {
							for (byte m = -1; m < 2; m++) {
								for (byte n = -1; n < 2; n++) {
									if ((cellBits[(y >> 8) + m][(x >> 8) + n] & 0x80) == 0) {
										cellBits[(y >> 8) + m][(x >> 8) + n] |= 0x200;
									}

									if (((y >> 8) + m == playerY >> 8) && ((x >> 8) + n == playerX >> 8)) {
										damage += 20;
									}
								}
							}
						}
						if (anim == 18) {
							for (byte m = -1; m < 2; m++) {
								for (byte n = -1; n < 2; n++) {
									if ((cellBits[(y >> 8) + m][(x >> 8) + n] & 0x80) == 0) {
										cellBits[(y >> 8) + m][(x >> 8) + n] &= ~0x200;
									}
								}
							}
						}

						if (anim > 18) {
							type = 0;
							cellBits[y >> 8][x >> 8] = cellData & 0xBFFFFF80 | 0x8;
						}

						entityData[obj][4] = anim;
					}
					break;
				case 30:
					if ((type == 30) && near) {
						type = 0;
						powerTimer = 80;
						entityData[entityData[obj][3]][8] = 1;
					}
					break;
				case 35:
					// level exit
					if ((type == 35) && near) {
						texturesReleased = true;
						type = 0;
						// Releases this level's textures before loadAssets(10, 11).
						for (byte k = 0; k < clearIds.length; k++) {
							textureAtlas[clearIds[k]] = null;
						}
						blockTiles[0] = null;
						loadAssets(10, 11);
						finished = true;
						entityData[entityData[obj][3]][8] = 1;
					}
					break;
				default:
					break;
				}
				entityData[obj][0] = entityData[obj][0] & ~0x3FF | type;
				entityData[obj][1] = x;
				entityData[obj][2] = y;
			}
		}

		// playerFired lasts for a single update.
		playerFired = false;
	}

	public void updateSprites() {
		short[][] spec = { { 52, 17, 200, 0, 6 }, { 54, 17, 208, 0, 5 },
				{ 52, 17, 200, 0, 6 }, { 54, 17, 208, 0, 5 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 52, 10, 208, 0, 5 }, { 52, 10, 208, 1, 5 },
				{ 52, 10, 208, 1, 5 }, { 18, 9, 150, 2 }, { 20, 10, 208, 2 },
				{ 20, 10, 218, 3 }, { 20, 10, 225, 3 }, { 10, 8, 60, 4 },
				{ 15, 24, 60, 5 }, { 11, 10, 48, 6 }, { 11, 10, 48, 6 },
				{ 11, 5, 60, 6 }, { 11, 5, 60, 6 }, { 11, 5, 60, 6 },
				{ 22, 16, 50, 5 }, { 11, 6, 60, 6 }, { 44, 9, 150, 7, 3 },
				{ 44, 9, 150, 7, 3 }, { 44, 9, 150, 7, 3 },
				{ 44, 9, 150, 7, 3 }, { 7, 15, 40, 6 }, { 28, 8, 180, 0, 3 },
				{ 28, 8, 180, 0, 3 }, { 10, 9, 46, 6 }, { 44, 15, 150, 7, 4 },
				{ 44, 15, 150, 7, 4 }, { 44, 15, 150, 7, 4 },
				{ 44, 15, 150, 7, 4 }, { 15, 24, 60, 5 }, { 16, 7, 52, 6 } };
		int[][] data = {
				{ 172066848, 1311282701, 1263839242, 1081894848, 1295300236,
						1264369610, 1165254596 },
				{ 7538720, 1311282701, 1263839242, 1081894848, 1295058444,
						1312085709 },
				{ 172066848, 321426697, 374646209, 561803202, 338998599,
						375174592, 477386560 },
				{ 7538720, 321426697, 374646209, 561803202, 338756936,
						322229510 },
				{ 12953896, 1227134088, 1146666947, 1080577984, 1195226502,
						1176515461 },
				{ 436520, 1227134088, 1146666947, 1080577984, 1211221255 },
				{ 18203118, 1210356807, 1079555456, 1080577984, 1161647364,
						1161860420 },
				{ 442862, 1210356807, 1079555456, 1080577984, 1177666693 },
				{ 12953896, 1227134088, 1146666947, 1080577984, 339588421,
						354432397 },
				{ 436520, 1227134088, 1146666947, 1080577984, 322028807 },
				{ 18203118, 1210356807, 1079555456, 1080577984, 306009283,
						306222275 },
				{ 442862, 1210356807, 1079555456, 1080577984, 288474245 },
				{ 21417544, 203723587, 1079025600, 1095288000, 238093250,
						1143497603 },
				{ 88528456, 203723587, 1079025600, 1095288000, 238093250,
						1143497603 },
				{ 88529480, 203723587, 1079025600, 1095288000, 238093250,
						1143497603 },
				{ 1239 },
				{ 1304 },
				{ 1304 },
				{ 1304 },
				{ 1049 },
				{ 3074 },
				{ 1049856 },
				{ 1049857 },
				{ 15794818 },
				{ 1049219 },
				{ 15794820 },
				{ 2049 },
				{ 1049349 },
				{ 37, 832905316, 1040333057, 1205881888 },
				{ 33554468, 832905316, 1040333057, 1205881888 },
				{ 67108933, 832905316, 1040333057, 1205881888 },
				{ 67108965, 832905316, 1040333057, 1205881888 },
				{ 1050502 },
				{ 30586, 1077960640, 1077952448, 1078022080 },
				{ 30618, 1077960640, 1077952448, 1078022080 },
				{ 1049735 },
				{ 6488101, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 40042532, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 73596997, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 73597029, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 3075 }, { 1049480 } };
		int index;
		int type;
		boolean[] visible = new boolean[entityCount];
		int[] sortKey = new int[entityCount];
		int[] order = new int[entityCount];
		int[] centers = new int[entityCount];
		int[] tops = new int[entityCount];
		int[] bottoms = new int[entityCount];
		int[] depthFactors = new int[entityCount];
		int[] scales = new int[entityCount];
		int key;
		int rank;
		byte e;
		byte f;
		for (e = 0; e < entityCount; e++) {
			type = entityData[e][0] & 0x3FF;
			order[e] = -1;
			if (type != 0 && type != 14 && type != 15 && type != 20
					&& type != 30 && type != 35) {
				// projectSprite leaves its results in the fields lateral, projectX, projectDepth, height,
				// depthFactor, scale and depth, so they must be copied per entry right away,
				// before the next call overwrites them.
				visible[e] = projectSprite(entityData[e][1],
						entityData[e][2], entityData[e][3],
						spec[entityData[e][4]][2]);
				sortKey[e] = entityData[e][6] = depth;
				entityData[e][5] = lateral;
				centers[e] = projectX;
				tops[e] = projectDepth;
				bottoms[e] = height;
				depthFactors[e] = depthFactor;
				scales[e] = scale;
			}
		}
		// order the sprites by descending sort key
		for (e = 0; e < entityCount; e++) {
			type = entityData[e][0] & 0x3FF;
			if (type != 0 && type != 14 && type != 15 && type != 20
					&& type != 30 && type != 35) {
				key = sortKey[e];
				rank = 0;
				for (f = 0; f < entityCount; f++) {
					if (key < sortKey[f]
							|| (key == sortKey[f] && f <= e)) {
						rank++;
					}
				}
				order[rank - 1] = e;
			}
		}
		// animToggle flips every call, and altPhase flips every two calls as frame runs 0..3.
		// Pausing holds both at 0, which freezes animation.
		animToggle = (byte) (animToggle > 0 ? 0 : 1);
		frame++;
		if (frame > 3) {
			frame = 0;
		}

		altPhase = (byte) (frame > 1 ? 0 : 1);
		if (reactorOff) {
			animToggle = 0;
			altPhase = 0;
		}
		int nearest = -1;

		for (int slot = 0; slot < entityCount; slot++) {
			int sprite = order[slot];

			if (sprite > -1) {
				type = entityData[sprite][0] & 0x3FF;
				if (type != 0 && type != 14 && type != 15 && type != 20
						&& type != 30 && type != 35) {

					int spanLeft = -1;
					int spanRight = -1;
					if (visible[sprite] == true) {
						if (type == 1
								&& ((entityData[sprite][10] & 0x7F) == 0 || (entityData[sprite][10] & 0x7F) > 9)) {

							// pick the animation frame from the relative facing
							switch (angleIndex - entityData[sprite][11]
									* 12) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								entityData[sprite][4] = 10 + altPhase;
								break;
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case -31:
							case -32:
							case -33:
							case -34:
							case -35:
							case -36:
								entityData[sprite][4] = 0 + animToggle;
								break;
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case -24:
							case -25:
							case -26:
							case -27:
							case -28:
							case -29:
							case -30:
								entityData[sprite][4] = 4 + altPhase;
								break;
							case 25:
							case 26:
							case 27:
							case 28:
							case 29:
							case 30:
							case -18:
							case -19:
							case -20:
							case -21:
							case -22:
							case -23:
								entityData[sprite][4] = 8 + altPhase;
								break;
							case 31:
							case 32:
							case 33:
							case 34:
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
							case -7:
							case -8:
							case -9:
							case -10:
							case -11:
							case -12:
							case -13:
							case -14:
							case -15:
							case -16:
							case -17:
								entityData[sprite][4] = 2 + animToggle;
								break;
							case 42:
							case 43:
							case 44:
							case 45:
							case 46:
							case 47:
							case -1:
							case -2:
							case -3:
							case -4:
							case -5:
							case -6:
							case 0:
								entityData[sprite][4] = 6 + altPhase;
								break;
							}
							if ((entityData[sprite][11] & 0x10) > 0)
								entityData[sprite][4] = 12;
						}
						int cell = cellBits[entityData[sprite][2] >> 8][entityData[sprite][1] >> 8];

						// With nightVision on, both masks are 0xB0F0, which overrides cell shading.
						int shadeMask = nightVision ? 0xB0F0
								: ditherMasksB[(cell >> 13) & 7];
						int shadeMaskAlt = nightVision ? 0xB0F0 : -1;
						if ((entityData[sprite][0] & 0x100000) > 0) {
							shadeMask = 0xFFA3;
							entityData[sprite][0] &= ~0x100000;
						}
						int fillColor = 0xB050;
						if (!nightVision && type > 3) {
							fillColor = shadeMask & 0xF666;
						}
						int sc = scales[sprite];
						index = entityData[sprite][4];
						short style = spec[index][3];
						
						int step = (sc << 10) / spec[index][0];
						int halfWidth = (step * spec[index][1]) >>> 10;
						int left = centers[sprite] - halfWidth;
						int right = centers[sprite] + halfWidth;
						int top = tops[sprite];
						int bottom = bottoms[sprite];
						// The sprite is culled when it lies wholly left or right of the view, or
						// wholly below viewBottom or above viewTop. A culled sprite gets
						// entityData[7] reset to 0.
						if (!(right < 0 || left >= viewWidth || top > viewBottom
								|| bottom < viewTop)) {
							if (type == 1) {
								entityData[sprite][7] = centers[sprite]
										+ ((step * 3 + 2) >>> 10);
								entityData[sprite][8] = bottoms[sprite] / 20 + 60;
							}
							if (type == 16 || type == 26) {
								entityData[sprite][7] = centers[sprite];
								entityData[sprite][8] = bottoms[sprite] / 22 + 58;
							}
							// The depth test reads one depthBuffer entry per two screen columns (x
							// >> 1). For example, depthFactor 2048 with viewScale 32 gives a limit
							// of 64 << 10.
							int depthLimit = (depthFactors[sprite] / viewScale) << 10;
							// The clip values are in sprite-local pixels. The sprite is sc rows
							// tall and halfWidth*2 columns wide, and viewTop, viewBottom,
							// viewLeft and viewWidth are the view limits.
							int clipTop = top < viewTop ? viewTop - top : 0;
							int clipBottom = bottom > viewBottom ? sc
									- (bottom - viewBottom) : sc;
							int clipLeft = left < viewLeft ? viewLeft
									- left : 0;
							int clipRight = right > viewWidth ? (halfWidth << 1)
									- (right - viewWidth) : (halfWidth << 1);

							switch (style) {
							case 0:
								int count = spec[index][4];

								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX;
										if (spanLeft < 0)
											spanLeft = x;
										spanRight = x;
										patchX = (column << 10) / step;
										int offset = 0;
										int cursor = clipTop;
										for (byte part = 0; part < count; part++) {
											int layer = data[index][0] >>> part
													* 5 & 0x1F;
											int word = data[index][part + 1];
											int uStart = word & 0x3F;
											int uEnd = word >>> 6 & 0x3F;
											int rowSpan = word >>> 12 & 0x3F;
											int texStep = word >>> 18 & 0x3F;
											int texBase = word >>> 24 & 0x3F;
											int texDir = (word >>> 30 << 1) - 1;
											if (patchX > uStart
													&& patchX < uEnd) {
												for (int y = cursor; (y
														- offset << 10)
														/ step < rowSpan
														&& y < clipBottom; y++) {
													int texel = objectFrames[layer][texStep
															* ((y - offset << 10)
																	/ step)
															+ (patchX - texBase)
															* texDir];
													if (texel != -256) {
														frameBuffer[((top + y - 20) << 7)
																+ x] = (short) (texel & shadeMask);
													}
												}
											}
											offset += rowSpan * step >> 10;
											cursor = offset;
										}
									}
								}
								break;
							case 1:
								count = spec[index][4];
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX;
										if (spanLeft < 0)
											spanLeft = x;
										spanRight = x;
										patchX = (column << 10) / step;
										int cursor = 0;
										int start = clipTop;
										for (byte part = 0; part < count; part++) {
											int layer = data[index][0] >>> part * 5 & 0x1F;
											// The part whose number is in bits 25..29 is drawn
											// with shadeMaskAlt, so it skips the cell's dither
											// mask unless nightVision is on.
											int special = data[index][0] >>> 25 & 0x1F;
											int word = data[index][part + 1];
											int uStart = word & 0x3F;
											int uEnd = word >>> 6 & 0x3F;
											int rowSpan = word >>> 12 & 0x3F;
											int texStep = word >>> 18 & 0x3F;
											int texBase = word >>> 24 & 0x3F;
											int texDir = (word >>> 30 << 1) - 1;
											if (part != special) {
												if (patchX > uStart && patchX < uEnd) {
													for (int y = start; (y - cursor << 10) / step < rowSpan && y < clipBottom; y++) {
														int texel = objectFrames[layer][texStep * ((y - cursor << 10) / step) + (patchX - texBase) * texDir];
														if (texel != -256) {
															frameBuffer[((top
																	+ y - 20 << 7) + x)] = (short) (texel & shadeMask);
														}
													}
												}
											} else if (patchX > uStart
													&& patchX < uEnd) {
												int y = start;

												while ((y - cursor << 10) / step < rowSpan
														&& y < clipBottom) {
													int texel = objectFrames[layer][texStep
															* ((y - cursor << 10)
																	/ step)
															+ (patchX - texBase)
															* texDir];
													if (texel != -256) {
														frameBuffer[((top
																+ y - 20 << 7) + x)] = (short) (texel & shadeMaskAlt);
													}
													y++;
												}
											}
											cursor += rowSpan * step >> 10;
											start = cursor;
										}
									}
								}
								break;
							case 2:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										// Single-texture styles use bits 0..5 of the head word as
										// the atlas and bits 6..11 as the row stride. They do not
										// set spanLeft or spanRight, so they never become the nearest
										// target.
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int y = clipTop;
										while (y < clipBottom) {
											int texel = objectFrames[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (texel != -256) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (texel & shadeMaskAlt);
											}
											y++;
										}
									}
								}
								break;
							case 3:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int y = clipTop;
										while (y < clipBottom) {
											int texel = objectFrames[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (texel != -256) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) ((texel | frameBuffer[((top + y - 20 << 7) + x)]) & shadeMaskAlt);
											}
											y++;
										}
									}
								}
								break;
							case 4:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int y = clipTop;
										while (y < clipBottom) {
											int texel = objectFrames[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (texel != -256) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (texel & shadeMask);
											}
											y++;
										}
									}
								}
								break;
							case 5:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] < depthLimit) {
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										// the texture for this tile has to be loaded first
										if (loadedSpriteFrame != (byte) atlas) {
											loadedSpriteFrame = (byte) atlas;
											spriteFrameReload = true;
										} else {
											int patchX = (column << 10)
													/ step;
											int y = clipTop;
											while (y < clipBottom) {
												int texel = spriteFramePixels[texStep
														* ((y << 10) / step)
														+ patchX];
												if (texel != -256 && texel != -4081) {
													frameBuffer[((top + y - 20 << 7) + x)] = (short) (texel & shadeMask);
												} else if (texel == -4081) {
													frameBuffer[((top + y - 20 << 7) + x)] = (short) (fillColor & 0xBFFE);
												}
												y++;
											}
										}
									}
								}
								break;
							case 6:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int transparent = head >>> 12;
										int y = clipTop;
										while (y < clipBottom) {
											int texel = monsterSprites[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (texel != -transparent && texel != -4081) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (texel & shadeMask);
											} else if (texel == -4081) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (fillColor & 0xBFFE);
											}
											y++;
										}
									}
								}
								break;
							case 7:
								count = spec[index][4];

								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX;
										if (spanLeft < 0)
											spanLeft = x;
										spanRight = x;
										patchX = (column << 10) / step;
										int cursor = 0;
										int start = clipTop;
										if (patchX < 9 + (data[index][0] >>> 20 & 0x1F)) {
											for (byte part = 0; part < count; part++) {
												int layer = data[index][0] >>> part
														* 5 & 0x1F;
												int special = (data[index][0] >>> 25 & 0x1F) - 1;
												int word = data[index][part + 1];
												int uEnd = word & 0x1F;
												int rowSpan = word >>> 5 & 0x3F;
												int texStep = word >>> 11 & 0x1F;
												int texBase = word >>> 16 & 0x1F;
												if (part != special) {
													if (patchX > uEnd) {
														for (int y = start; (y
																- cursor << 10)
																/ step < rowSpan
																&& y < clipBottom; y++) {
															int texel = shooterParts[layer][texStep
																	* ((y - cursor << 10)
																			/ step)
																	+ patchX
																	- texBase];
															if (texel != -256) {
																frameBuffer[((top
																		+ y - 20 << 7) + x)] = (short) (texel & shadeMask);
															}
														}
													}
												} else if (patchX > uEnd) {
													int y = start;
													while ((y - cursor << 10)
															/ step < rowSpan
															&& y < clipBottom) {
														int texel = shooterParts[layer][texStep
																* ((y - cursor << 10)
																		/ step)
																+ patchX
																- texBase];
														if (texel != -256) {
															frameBuffer[((top
																	+ y - 20 << 7) + x)] = (short) (texel & shadeMaskAlt);
														}
														y++;
													}
												}
												cursor += rowSpan * step >> 10;
												start = cursor;
											}
										} else {
											for (byte part = 0; part < count; part++) {
												int layer = data[index][0] >>> part
														* 5 & 0x1F;
												int special = (data[index][0] >>> 25 & 0x1F) - 1;
												int word = data[index][part + 1];
												int uStart = word >>> 21 & 0x1F;
												int rowSpan = word >>> 5 & 0x3F;
												int texStep = word >>> 11 & 0x1F;
												int texBase = word >>> 26 & 0x1F;
												if (part != special) {
													if (patchX < uStart) {
														int y = start;

														while ((y - cursor << 10)
																/ step < rowSpan
																&& y < clipBottom) {
															int texel = shooterParts[layer][texStep
																	* ((y - cursor << 10)
																			/ step)
																	+ texBase
																	- patchX];
															if (texel != -256) {
																frameBuffer[((top
																		+ y - 20 << 7) + x)] = (short) (texel & shadeMask);
															}
															y++;
														}
													}
												} else if (patchX < uStart) {
													int y = start;
													while ((y - cursor << 10)
															/ step < rowSpan
															&& y < clipBottom) {
														int texel = shooterParts[layer][texStep
																* ((y - cursor << 10)
																		/ step)
																+ texBase
																- patchX];
														if (texel != -256) {
															frameBuffer[((top
																	+ y - 20 << 7) + x)] = (short) (texel & shadeMaskAlt);
														}
														y++;
													}
												}
												cursor += rowSpan * step >> 10;
												start = cursor;
											}
										}
									}
								}
							}
							if ((type == 1 || type == 16 || type == 26 || type == 19)
									&& shotPending) {
								if (spanLeft > 0) {
									switch (currentWeapon) {
									case 1:
										if (spanLeft < 63 && spanRight > 63)
											nearest = sprite;
										break;
									case 2:
										if (spanLeft < 68 && spanRight > 58)
											nearest = sprite;
										break;
									case 3:
										if (spanLeft < 70 && spanRight > 56)
											nearest = sprite;
										break;
									}
								}
							}
						} else
							entityData[sprite][7] = 0;
					} else
						entityData[sprite][7] = 0;
				}
			}
		}
		// shotPending is cleared on every call, so a shot is applied at most once.
		shotPending = false;
		// lower the counter packed in bits 10..19 of the chosen sprite
		if (nearest != -1) {
			// Bits 10..19 of word 0 hold a counter lowered by 25, 50 or 100 for currentWeapon 1..3, and
			// by 20 otherwise. For example, 60 with currentWeapon 2 leaves 10 and sets the flash flag.
			// A result of 0 or less replaces the whole word with 2.
			int hp = (entityData[nearest][0] >>> 10 & 0x3FF) - 20;
			switch (currentWeapon) {
			case 1:
				hp = (entityData[nearest][0] >>> 10 & 0x3FF) - 25;
				break;
			case 2:
				hp = (entityData[nearest][0] >>> 10 & 0x3FF) - 50;
				break;
			case 3:
				hp = (entityData[nearest][0] >>> 10 & 0x3FF) - 100;
				break;
			}
			if (hp <= 0) {
				entityData[nearest][0] = 2;

			} else {
				entityData[nearest][0] = (entityData[nearest][0] & ~0xFFC00)
						| (hp << 10) | 0x100000;
			}
		}
	}

    // Casts the view rays, fills floor and ceiling pixels, and collects the visible wall cells and markers.
    private void renderScene() {
        if (this.frameBuffer == null) {
            return;
        }
        int[] depthSteps;
        int[] stepWidths;
        if (bordered) {
            depthSteps = new int[]{0, 0, 63488, 47104, 37274, 30720, 26039, 22528, 19797, 17613, 15825, 14336, 13076, 11995,
                    11059, 10240, 9517, 8875, 8300, 7782, 7314, 6889, 6500, 6144, 5816, 5514, 5234, 4974, 4732, 4506,
                    3266, 2048, 1024};
            stepWidths = new int[]{0, 0, 43691, 32768, 26214, 21845, 18725, 16384, 14564, 13107, 11916, 10923, 10082, 9362, 8738,
                    8192, 7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461, 5243, 5041, 4855, 4681, 4520, 4369, 3542,
                    2731, 2048};
        } else {
            depthSteps = new int[]{0, 0, 85333, 63488, 50381, 41643, 35401, 30720, 27079, 24166, 21783, 19797, 18117, 16677,
                    15428, 14336, 13372, 12516, 11749, 11059, 10435, 9868, 9350, 8875, 8438, 8034, 7661, 7314, 6991,
                    6690, 6408, 6144, 5896, 5662, 5442, 5234, 5037, 4851, 4674, 4506, 3195, 2048, 1000};
            stepWidths = new int[]{0, 0, 43691, 32768, 26214, 21845, 18725, 16384, 14564, 13107, 11916, 10923, 10082, 9362, 8738,
                    8192, 7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461, 5243, 5041, 4855, 4681, 4520, 4369, 4228,
                    4096, 3972, 3855, 3745, 3641, 3542, 3449, 3361, 3277, 2621, 2048, 1524};
        }
        int cameraX0 = playerX << 10;
        int cameraY0 = playerY << 10;
        byte[] markerBuffer = new byte[this.viewWidth + 4];
        for (int scale = 0; scale < this.viewWidth + 4; scale++) {
            pendingY[scale] = -1;
            markerBuffer[scale] = -1;
        }
        // the two edge rays just beyond the view
        for (int scale = cameraHeight + 3; scale > cameraHeight; scale--) {
            int coordX0 = cameraX0 + (depthSteps[scale] * cosTable[angleIndex] >> 4);
            int coordY0 = cameraY0 - (depthSteps[scale] * sinTable[angleIndex] >> 4);
            int stepY = stepWidths[scale] * cosTable[angleIndex] * clipMax >> 9;
            int stepX = stepWidths[scale] * sinTable[angleIndex] * clipMax >> 9;
            int coordX = coordX0 + stepX;
            int coordY = coordY0 + stepY;
            if (pendingY[this.viewWidth + 1] == -1) {
                searchDir = cellBits[coordY >> 18][coordX >> 18];
                if ((searchDir & 0x80) > 0) {
                    pendingY[this.viewWidth + 1] = (byte) (coordY >> 18);
                    pendingX[this.viewWidth + 1] = (byte) (coordX >> 18);
                } else if ((searchDir & 0x100) > 0) {
                    markerBuffer[this.viewWidth + 1] = (byte) (searchDir << 11 >>> 27);
                }
            }
            coordX = coordX0 - stepX;
            coordY = coordY0 - stepY;
            if (pendingY[this.viewWidth + 3] == -1) {
                searchDir = cellBits[coordY >> 18][coordX >> 18];
                if ((searchDir & 0x80) > 0) {
                    pendingY[this.viewWidth + 3] = (byte) (coordY >> 18);
                    pendingX[this.viewWidth + 3] = (byte) (coordX >> 18);
                } else if ((searchDir & 0x100) > 0) {
                    markerBuffer[this.viewWidth + 3] = (byte) (searchDir << 11 >>> 27);
                }
            }
        }
        // floor and ceiling rows, far to near
        for (int scale = cameraHeight; scale > farDepth; scale--) {
            int coordX0 = cameraX0 + (depthSteps[scale] * cosTable[angleIndex] >> 4);
            int coordY0 = cameraY0 - (depthSteps[scale] * sinTable[angleIndex] >> 4);
            int stepY = stepWidths[scale] * cosTable[angleIndex] >> 9;
            int stepX = stepWidths[scale] * sinTable[angleIndex] >> 9;
            int coordX = coordX0 - stepX * viewScale;
            int coordY = coordY0 - stepY * viewScale;
            // Rows are 128 pixels wide. floorRow is row scale + 40 and ceilingRow is row 39 - scale, so the
            // floor and ceiling rows mirror about row 39.5; scale 39 gives ceiling row 0 and floor
            // row 79.
            int floorRow = (scale << 7) + 5120;
            int ceilingRow = 39 - scale << 7;
            int floorRowPrev = floorRow - 1;
            int ceilingRowPrev = ceilingRow - 1;
            // Only odd columns are sampled, and each sample paints column - 1 and column, so the
            // start must be odd. ceilingRow | column equals ceilingRow + column only while viewWidth is at most
            // 128.
            for (int column = this.firstColumn; column < this.viewWidth; column += 2) {
                coordX += stepX;
                coordY += stepY;
                if (pendingY[column] == -1) {
                    searchDir = cellBits[coordY >> 18][coordX >> 18];
                    int shade = nightVision ? 45296 : ditherMasksB[searchDir << 16 >>> 29];
                    switch (searchDir & 0x1ff) {
                        case 0: {
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 8: {
                            if ((searchDir & 0x1ff) != lastTexture) {
                                loadAssets(3, 4);
                                lastTexture = (byte) (searchDir & 0x1ff);
                            }
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[0][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 9: {
                            short ceiling = (short) (blockTiles[1][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 10: {
                            if ((searchDir & 0x1ff) != lastTexture) {
                                buildBlockTile(searchDir & 0x1ff);
                                lastTexture = (byte) (searchDir & 0x1ff);
                            }
                            short ceiling = (short) (blockTiles[0][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[0][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 125: {
                            short ceiling = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 126: {
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 127: {
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            break;
                        }
                        case 378: {
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            markerBuffer[column] = (byte) (searchDir << 11 >>> 27);
                            break;
                        }
                        case 379: {
                            short ceiling = (short) (blockTiles[1][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            markerBuffer[column] = (byte) (searchDir << 11 >>> 27);
                            break;
                        }
                        case 380: {
                            short ceiling = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            markerBuffer[column] = (byte) (searchDir << 11 >>> 27);
                            break;
                        }
                        case 381: {
                            short ceiling = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            markerBuffer[column] = (byte) (searchDir << 11 >>> 27);
                            break;
                        }
                        case 382: {
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            markerBuffer[column] = (byte) (searchDir << 11 >>> 27);
                            break;
                        }
                        case 383: {
                            short ceiling = (short) (0xf888 & shade);
                            frameBuffer[ceilingRowPrev + column] = ceiling;
                            frameBuffer[ceilingRow | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            frameBuffer[floorRowPrev + column] = floor;
                            frameBuffer[floorRow | column] = floor;
                            markerBuffer[column] = (byte) (searchDir << 11 >>> 27);
                            break;
                        }
                        default: // a wall: remember the cell hit by this column
                            pendingY[column] = (byte) (coordY >> 18);
                            pendingX[column] = (byte) (coordX >> 18);
                            break;
                    }
                }
            }
        }
        // compact the hit wall cells, dropping repeats
        wallCount = 0;
        scanIndex = 1;
        while (pendingY[scanIndex] < 0) {
            scanIndex += 2;
        }
        byte firstRow = pendingY[scanIndex];
        byte firstCol = pendingX[scanIndex];
        wallCount++;
        for (int i = scanIndex + 2; i < this.viewWidth + 4; i += 2) {
            if (pendingY[i] != -1 && (pendingY[i] != pendingY[i - 2] || pendingX[i] != pendingX[i - 2])) {
                pendingY[wallCount] = pendingY[i];
                pendingX[wallCount] = pendingX[i];
                wallCount++;
            }
        }
        pendingY[0] = firstRow;
        pendingX[0] = firstCol;
        // compact the seen markers, dropping repeats
        markerCount = 0;
        scanIndex = 0;
        while (scanIndex < this.viewWidth + 4 && markerBuffer[scanIndex] < 0) {
            scanIndex++;
        }
        if (scanIndex < this.viewWidth + 4) {
            markerIds[markerCount] = markerBuffer[scanIndex];
            markerCount++;
            for (int i = scanIndex + 2; i < this.viewWidth + 4; i += 2) {
                if (markerBuffer[i] != -1 && markerBuffer[i] != markerBuffer[i - 2]) {
                    markerIds[markerCount] = markerBuffer[i];
                    markerCount++;
                }
            }
        }
        if (debugDump) {
            System.out.println("-----------------------------------------");
            for (int i = 0; i < markerBuffer.length; i++) {
                System.out.println(i + " x=" + markerBuffer[i] + " nD=" + markerCount);
            }
            debugDump = false;
        }
    }

	// unpacks the sprite sheets with indices firstAsset (inclusive) to endAsset (exclusive) into RGB4444 pixel arrays
	public void loadAssets(int firstAsset, int endAsset)
	{
		for (int asset=firstAsset;asset<endAsset;asset++)
		{
			if (asset == 0)
			{
				try {sheetImage=(sheetImage.createImage("/tW0.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(textureAtlas[0],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[1],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0-32, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[2],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[3],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				sheetImage = null;
			}

			if (asset == 1)
			{
				try {sheetImage=(sheetImage.createImage("/tW1.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(textureAtlas[30],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[31],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(textureAtlas[16],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[17],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0-32, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[32],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[33],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0-64, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[4],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[5],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				sheetImage = null;
			}


			if (asset == 2)
			{
				try {sheetImage=(sheetImage.createImage("/tB.png"));}
				catch (Exception e)
				{e.printStackTrace();}
				Image texture = Image.createImage(64,32);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(blockTiles[1],0,32,0,0,32,32,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(blockTiles[2],0,32,32,0,32,32,DirectGraphics.TYPE_USHORT_4444_ARGB);

				sheetImage = null;
			}


			if (asset == 3)
			{
				try {sheetImage=(sheetImage.createImage("/tB2.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(blockTiles[0],0,32,0,0,32,32,DirectGraphics.TYPE_USHORT_4444_ARGB);

				sheetImage = null;
			}

			if (asset==4)
			{
				// Assets 5 and 6 write into arrays made here (monsterSprites[6],
				// objectFrames[26..29]), so asset 4 must run first; running it again replaces both
				// arrays and drops what 5 and 6 loaded.
				objectFrames = new short[30][];

				objectFrames[0] = new short[10*9];
				objectFrames[1] = new short[21*10];
				objectFrames[2] = new short[31*6];
				objectFrames[3] = new short[13*11];
				objectFrames[4] = new short[23*11];
				objectFrames[5] = new short[29*5];
				objectFrames[6] = new short[12*16];
				objectFrames[7] = new short[13*13];
				objectFrames[8] = new short[9*9];
				objectFrames[9] = new short[22*11];
				objectFrames[10] = new short[26*4];
				objectFrames[11] = new short[15*27];
				objectFrames[12] = new short[8*3];
				objectFrames[13] = new short[12*28];
				objectFrames[14] = new short[9*9];
				objectFrames[15] = new short[22*11];
				objectFrames[16] = new short[26*4];
				objectFrames[17] = new short[16*9];
				objectFrames[18] = new short[20*9];
				objectFrames[19] = new short[18*12];
				objectFrames[20] = new short[10*6];
				objectFrames[21] = new short[18*12];
				objectFrames[22] = new short[18*12];
				objectFrames[23] = new short[19*18];
				objectFrames[24] = new short[20*20];
				objectFrames[25] = new short[16*10];

				monsterSprites = new short[9][];

				monsterSprites[0] = new short[20*11];
				monsterSprites[1] = new short[20*11];
				monsterSprites[2] = new short[10*11];
				monsterSprites[3] = new short[10*11];
				monsterSprites[4] = new short[10*11];
				monsterSprites[5] = new short[12*11];
				monsterSprites[6] = new short[7*30];
				monsterSprites[7] = new short[18*10];
				monsterSprites[8] = new short[14*16];


				try {sheetImage=(sheetImage.createImage("/o.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(76,35);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(objectFrames[0],0,10,0,0,10,9,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[1],0,21,10,0,21,10,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[2],0,31,0,10,31,6,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[3],0,13,0,16,13,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[4],0,23,13,16,23,11,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(objectFrames[6],0,12,31,0,12,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[7],0,13,43,0,13,13,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(objectFrames[9],0,22,36,16,22,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[11],0,15,58,0,15,27,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[12],0,8,42,13,8,3,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0, 0 - 26, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(objectFrames[5],0,29,0, 1,29,5,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[8],0,9,51, 11,9,9,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[10],0,26,38, 1,26,4,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[13],0,12,64, 1,12,28,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[14],0,9,0, 6,9,9,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[15],0,22,9, 6,22,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[16],0,26,0, 17,26,4,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[17],0,16,31, 5,16,9,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[18],0,20,31, 14,20,9,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[20],0,10,47, 5,10,6,DirectGraphics.TYPE_USHORT_4444_ARGB);


				graphics.drawImage(sheetImage, 0, 0 - 47, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(objectFrames[19],0,18,0,0,18,12,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[21],0,18,18,2,18,12,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[22],0,18,36,2,18,12,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[23],0,19,0,14,19,18,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[24],0,20,19,14, 20,20,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[25],0,16,39,14,16,10,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(monsterSprites[0],0,20,55,8,20,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(monsterSprites[1],0,20,55,19,20,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(monsterSprites[2],0,10,39,24,10,11,DirectGraphics.TYPE_USHORT_4444_ARGB);


				graphics.drawImage(sheetImage, 0 - 76, 0 - 47, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(monsterSprites[8],0,14,0,0,14,16,DirectGraphics.TYPE_USHORT_4444_ARGB);


				graphics.drawImage(sheetImage, 0, 0 - 77, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(monsterSprites[5],0,12,0,4,12,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(monsterSprites[4],0,10,12,4,10,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(monsterSprites[3],0,10,49,4,10,11,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(monsterSprites[7],0,18,23,5,18,10,DirectGraphics.TYPE_USHORT_4444_ARGB);

				sheetImage = null;
			}

			if (asset==5)
			{
				shooterParts = new short[7][];
				shooterParts[0] = new short[9*33];
				shooterParts[1] = new short[7*8];
				shooterParts[2] = new short[7*8];
				shooterParts[3] = new short[7*8];
				shooterParts[4] = new short[4*3];
				shooterParts[5] = new short[4*3];

				shooterParts[6] = new short[15*14];


				try {sheetImage=(sheetImage.createImage("/o.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(20,45);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0-76, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(shooterParts[0],0,9,0,11,9,33,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(shooterParts[1],0,7,2,3,7,8,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(shooterParts[2],0,7,9,0,7,8,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(shooterParts[3],0,7,9,8,7,8,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(shooterParts[4],0,4,12,16,4,3,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(shooterParts[5],0,4,5,0,4,3,DirectGraphics.TYPE_USHORT_4444_ARGB);

				short[] strip = new short[210];

				// Same origin (2,3) and width as shooterParts[1], but 30 rows tall, so the two share
				// their top 8 rows. In sheet coordinates this is column 78, row 3.
				dG.getPixels(strip,0,7,2,3,7,30,DirectGraphics.TYPE_USHORT_4444_ARGB);

				// store the 7x30 block transposed as 30x7
				for (byte y = 0;y < 7;y++) {
				// Transpose: the strip is read 7 wide and 30 tall, then stored 30 wide and 7 tall.
				// For example, destination (x=5, y=2) takes source row 5, column 2, which is
				// strip[37]. Byte counters are enough because both limits are under 128.
				for (byte x = 0;x < 30;x++) {
					monsterSprites[6][y*30 +x] = strip[x*7+y];}}


				graphics.drawImage(sheetImage, 0-59, 0-78, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(shooterParts[6],0,15,0,0, 15,14,DirectGraphics.TYPE_USHORT_4444_ARGB);


				sheetImage = null;
			}

			if (asset==6)
			{
				objectFrames[26] = new short[5*16];
				objectFrames[27] = new short[16*3];
				objectFrames[28] = new short[16*3];
				objectFrames[29] = new short[16*20];

				try {sheetImage=(sheetImage.createImage("/oS2.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,20+8);

				Graphics graphics = texture.getGraphics();

				// The window starts at sheet row 22, so objectFrames[29] at y 8 is sheet row 30.
				graphics.drawImage(sheetImage, 0, 0-22, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(objectFrames[26],0,16,16,0,16,5,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[27],0,16,16,5,16,3,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[28],0,16,0,0,16,3,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(objectFrames[29],0,16,16,8,16,20,DirectGraphics.TYPE_USHORT_4444_ARGB);


				sheetImage = null;
			}

			if (asset == 7)
			{
				chargerOverlay=new short[28*20];
				chargeGauge=new short[4*8];
				switchOverlay=new short[16*10];

				switchLever=new short[4*8];

				upperSeam = new short[6*16];
				lowerSeam = new short[6*16];


				borderTiles = new short[32*4];

				doorStrips = new short[4][];
				doorStrips[0] = new short[26*2];
				doorStrips[1] = new short[26*2];
				doorStrips[2] = new short[26*2];
				doorStrips[3] = new short[26*2];

				wideOverlay = new short[10*9];

				narrowOverlay = new short[5*9];

				try {sheetImage=(sheetImage.createImage("/tS.png"));}
				catch (Exception e)
				{e.printStackTrace();}
				Image texture = Image.createImage(64,32);



				Graphics graphics = texture.getGraphics();
				graphics.drawImage(sheetImage, 0,0,Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(chargerOverlay,0,28,0,0,28,20,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(chargeGauge,0,4,0,20,4,8,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(switchOverlay,0,16,4,20,16,10,DirectGraphics.TYPE_USHORT_4444_ARGB);

				// This 4x8 block lies inside the switchOverlay region, so the two arrays share pixels.
				dG.getPixels(switchLever,0,4,5,21,4,8,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(upperSeam,0,6,41,0, 6,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(lowerSeam,0,6,28,16,6,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(borderTiles,0,32,28,12,32,4,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(doorStrips[0],0,26,34,16, 26,2,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(doorStrips[1],0,26,34,18, 26,2,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(doorStrips[2],0,26,34,20, 26,2,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(doorStrips[3],0,26,34,22, 26,2,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(wideOverlay,0,10,28,0, 10,9,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(narrowOverlay,0,5,20,20, 5,9,DirectGraphics.TYPE_USHORT_4444_ARGB);


				sheetImage = null;
			}

			if (asset == 8)
			{
				try {sheetImage=(sheetImage.createImage("/tW2.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(64,32);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(textureAtlas[8],0,32,32,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[9],0,32,32,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				dG.getPixels(textureAtlas[6],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[7],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				sheetImage = null;
			}

			if (asset == 9)
			{
				try {sheetImage=(sheetImage.createImage("/tW3.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics graphics = texture.getGraphics();

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[6],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[7],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0-32, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[8],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[9],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);


				sheetImage = null;
			}

			if (asset == 10)
			{
				try {sheetImage=(sheetImage.createImage("/tR.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics graphics = texture.getGraphics();

				graphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				DirectGraphics dG = DirectUtils.getDirectGraphics(graphics);

				dG.getPixels(textureAtlas[12],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[13],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0-32, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[14],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[15],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);

				graphics.drawImage(sheetImage, 0-64, 0, Graphics.LEFT | Graphics.TOP);

				dG.getPixels(textureAtlas[16],0,32,0,0,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dG.getPixels(textureAtlas[17],0,32,0,16,32,16,DirectGraphics.TYPE_USHORT_4444_ARGB);


				sheetImage = null;
			}
		}
	}

	// copies part of textureAtlas[1] into textureAtlas[0], optionally masking the colour channels
	public void applyTileMask(int maskType) {
		switch (maskType) {

		case 0: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32]; }
			break;


		case 1: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32];
			textureAtlas[0][b] = (short)((textureAtlas[0][b]) & (0xff77) ); }

			break;


		case 2: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32];
			textureAtlas[0][b] = (short)((textureAtlas[0][b]) & (0xf090) ); }

			break;


		case 3: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32];
			textureAtlas[0][b] = (short)((textureAtlas[0][b]) & (0xf33f) ); }

			break;


		}
	}

    public void buildBlockTile (int surface) {
        switch (surface) {

            case 10 :

                for (int y = 0; y < 32; y++)
                {
                    for (int x = 0; x < 32; x++)
                    {
                        // Only surface 10 does anything. It builds a 32x32 block whose top half is
                        // tile 17 with rows reversed and whose bottom half is tile 16 as is, so
                        // blockTiles[0] needs 1024 entries.
                        if (y < 16) blockTiles[0][32 * y + x] = textureAtlas[17][32 * (15 - y) + x];
                        else 		blockTiles[0][32 * y + x] = textureAtlas[16][32 * (y - 16) + x];

                    }
                } break;

        }
    }

    public void buildTileRow(int targetPair, int sourcePair, int overlayBits) {

        int targetTile = (targetPair - 1) * 2;
        int targetTile2 = (targetPair - 1) * 2 + 1;
        int sourceTile = (sourcePair - 1) * 2;
        int sourceTile2 = (sourcePair - 1) * 2 + 1;

        // overlayBits packs four fields: bits 8-12 are shift, bit 7 is mirror, bits 5-6 are repeat and bits
        // 0-4 are offset. For example, overlayBits = 421 gives shift 1, mirror 1, repeat 1 and offset 5.
        byte shift = (byte)((overlayBits >>> 8) & 0x1f);
        byte mirror = (byte)((overlayBits >>> 7) & 0x01);
        byte repeat = (byte)((overlayBits >>> 5) & 0x03);
        byte offset = 0;

        offset = (byte)(overlayBits & 0x1f);

        // Both tiles of the source pair are copied first so the overlays start from a fresh copy.
        // Pair numbers are 1-based, so targetPair = 1 targets tiles 0 and 1. If targetPair equals sourcePair, the copy
        // changes nothing and overlays pile up.
        for (int q = 0; q < 512; q ++)
        {
            textureAtlas[targetTile][q] = textureAtlas[sourceTile][q];
            textureAtlas[targetTile2][q] = textureAtlas[sourceTile2][q];
        }

        for (byte p = 0; p < repeat; p++)
        {

            if (repeat == 1)
            {

                // The 5-wide narrowOverlay piece is drawn only when repeat is 1. With repeat 0 nothing
                // is overlaid, and the pair stays a plain copy of the source pair.
                for (int q = 0; q < 2; q++)
                {
                    for (int w = 0; w < 5; w++)
                    {
                        short pixel = 0;

                        if (mirror - p == 0) pixel = narrowOverlay[(1 - q) * 5 + w];
                        else pixel = narrowOverlay[(1 - q) * 5 + (4 - w)];

                        textureAtlas[targetTile2][q * 32 + w + shift] = pixel;
                    }
                }

                for (int q = 2; q < 9; q++)
                {
                    for (int w = 0; w < 5; w++)
                    {
                        short pixel = 0;

                        if (mirror - p == 0) pixel = narrowOverlay[q * 5 + w];
                        else pixel = narrowOverlay[q * 5 + (4 - w)];

                        textureAtlas[targetTile][(q - 9 + 7) * 32 + w + shift] = pixel;
                    }
                }

            }

            for (int q = 0; q < 2; q++)
            {
                for (int w = 0; w < 10; w++)
                {
                    short pixel = 0;

                    if (mirror - p == 0) pixel = wideOverlay[(1 - q) * 10 + w];
                    else pixel = wideOverlay[(1 - q) * 10 + (9 - w)];

                    textureAtlas[targetTile2][q * 32 + w + offset + p * 13] = pixel;
                }
            }

            for (int q = 2; q < 9; q++)
            {
                for (int w = 0; w < 10; w++)
                {
                    short pixel = 0;

                    if (mirror - p == 0) pixel = wideOverlay[q * 10 + w];
                    else pixel = wideOverlay[q * 10 + (9 - w)];

                    textureAtlas[targetTile][(q - 9 + 7) * 32 + w + offset + p * 13] = pixel;
                }
            }
        }
    }

    /**
     * Advances the animation frame shown in tiles 18 and 19
     */
    public void advanceAnimation () {
        animPhase += 2;
        if (animPhase > 4) animPhase = 0;
        int base = 12;
        int frame1 = base + animPhase;
        int frame2 = base + animPhase + 1;

        textureAtlas[18] = textureAtlas[frame1];
        textureAtlas[19] = textureAtlas[frame2];

    }

    public void buildScrollTiles(int level) {
        int col1 = 6 + level / 16;
        int col2 = 5 + level / 16;
        int col3 = 4 + level / 16;

        if (col1 > 7) col1 -= 4;
        if (col2 > 7) col2 -= 4;
        if (col3 > 7) col3 -= 4;

        int shadeDarkest = 6;
        int shadeDark = 9;
        int shadeMid = 13;
        int shadeLight = 15;
        int id = 10;

        for (byte t = 0; t < 16; t++) {

            for (byte r = 0; r < 32; r++) {
                if (t < level - level / 16 * 16) {
                    textureAtlas[id + 1][(15 - t) * 32 + r] = textureAtlas[col1][(16 - (level - level / 16 * 16) + t) * 32 + r];
                    textureAtlas[id][t * 32 + r] = textureAtlas[col2][(16 - (level - level / 16 * 16) + t) * 32 + r];
                }
                else {
                    textureAtlas[id + 1][(15 - t) * 32 + r] = textureAtlas[col2][(t - (level - level / 16 * 16)) * 32 + r];
                    textureAtlas[id][t * 32 + r] = textureAtlas[col3][(t - (level - level / 16 * 16)) * 32 + r];
                }
            }
        }

        // masks 8 and 9 either shade the pixel of tile 10/11 or replace it
        for (int w = 0; w < 2; w++)
        {
            id += w;

            for (int q = 0; q < 512; q++) {
                short col = textureAtlas[8 + w][q];

                switch (col) {
                    case -4096:
                        break;
                    case -4081:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeDark / 16)
                            + (((textureAtlas[id][q] & 240) * shadeDark / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeDark / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;
                    case -3856:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeMid / 16)
                            + (((textureAtlas[id][q] & 240) * shadeMid / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeMid / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;
                    case -241:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeDarkest / 16)
                            + (((textureAtlas[id][q] & 240) * shadeDarkest / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeDarkest / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;
                    case -16:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeLight / 16)
                            + (((textureAtlas[id][q] & 240) * shadeLight / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeLight / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;

                    default:
                        textureAtlas[id][q] = col;
                }
            }
        }

    }

    /**
     * wallType, source1 and source2 are 1-based pair numbers, pair n being tiles 2n-2 and 2n-1. Cases 14 and
     * 15 copy pair source1 into target and target2 and read no other pair.
     */
    public void drawLayer(int wallType, int source1, int source2, int orientation, int sequence) {
        // builds a tile pair from source tiles and overlays sprites on it

        int typeSlot = (wallType - 1) * 2;
        int typeSlot2 = (wallType - 1) * 2 + 1;
        int source1Slot = (source1 - 1) * 2;
        int source1Slot2 = (source1 - 1) * 2 + 1;
        int source2Slot = (source2 - 1) * 2;
        int source2Slot2 = (source2 - 1) * 2 + 1;
        int target = 26 + 2 * sequence;
        int target2 = target + 1;

        int param = 0;

        int shadeDarkest = 6;
        int shadeDark = 9;
        int shadeMid = 13;
        int shadeLight = 15;

        // Only the low 10 bits choose the case. The bits above are read only by case 14, which
        // writes to target and target2, so typeSlot and typeSlot2 matter only in cases 10-13, where wallType must
        // stay below 1024.
        switch (wallType & 0x03ff) {

            case 10:
            case 11:
            case 12:
            case 13:

                int floorPointer = 17;
                int floorRestrictor1 = 0;
                int floorRestrictor2 = 0;

                // combine two source tiles, split at column floorPointer

                switch (orientation) {
                    case 1:
                        floorPointer = 6;
                        floorRestrictor1 = 0;
                        floorRestrictor2 = 10;
                        break;
                    case 2:
                        floorPointer = 26;
                        floorRestrictor1 = 10;
                        floorRestrictor2 = 0;
                        break;
                }

                for (int i = 0; i < 16; i++)
                {
                    for (int j1 = 0; j1 < 32; j1++) {

                        if (j1 < floorPointer) {
                            textureAtlas[typeSlot][i * 32 + j1] = textureAtlas[source1Slot][i * 32 + j1];
                            textureAtlas[typeSlot2][i * 32 + j1] = textureAtlas[source1Slot2][i * 32 + j1];
                        } else {
                            textureAtlas[typeSlot][i * 32 + j1] = textureAtlas[source2Slot][i * 32 + j1];
                            textureAtlas[typeSlot2][i * 32 + j1] = textureAtlas[source2Slot2][i * 32 + j1];
                        }
                    }
                }

                for (int j1 = 0; j1 < 16; j1++)
                {
                    for (int j2 = 0 + floorRestrictor2; j2 < 32 - floorRestrictor1 ; j2++) {

                        int i = j1 * 32 + j2 + floorRestrictor1 - floorRestrictor2;

                                if (orientation == 0) {
                                    if (j1 > 11) {
                                        short tile = borderTiles[(j1 - 12) * 32 + j2];
                                        textureAtlas[typeSlot][i] = tile;
                                    } else {
                                        if (j1 > 10) {
                                            textureAtlas[typeSlot][i] = (short)(((textureAtlas[typeSlot][i] & 15) * shadeDark / 16)
                                                + (((textureAtlas[typeSlot][i] & 240) * shadeDark / 16) & 240)
                                                + (((textureAtlas[typeSlot][i] & 3840) * shadeDark / 16) & 3840)
                                                + (textureAtlas[typeSlot][i] & 61440));
                                        } else if (j1 > 9) {
                                            textureAtlas[typeSlot][i] = (short)(((textureAtlas[typeSlot][i] & 15) * shadeMid / 16)
                                                + (((textureAtlas[typeSlot][i] & 240) * shadeMid / 16) & 240)
                                                + (((textureAtlas[typeSlot][i] & 3840) * shadeMid / 16) & 3840)
                                                + (textureAtlas[typeSlot][i] & 61440));
                                        }

                                        // Columns 13-18 take lowerSeam, 6 per row, columns 12
                                        // and 19 are shaded dark and columns 11 and 20 mid. Other
                                        // orientations read up to 96 highlight entries.
                                        if (j2 > 12 && j2 < 19) {
                                            short tile = lowerSeam[j1 * 6 + j2 - 13];
                                            textureAtlas[typeSlot][i] = tile;
                                        }

                                        else if (j2 > 11 && j2 < 20) {
                                            textureAtlas[typeSlot][i] = (short)(((textureAtlas[typeSlot][i] & 15) * shadeDark / 16)
                                                + (((textureAtlas[typeSlot][i] & 240) * shadeDark / 16) & 240)
                                                + (((textureAtlas[typeSlot][i] & 3840) * shadeDark / 16) & 3840)
                                                + (textureAtlas[typeSlot][i] & 61440));
                                        }

                                        else if (j2 > 10 && j2 < 21) {
                                            textureAtlas[typeSlot][i] = (short)(((textureAtlas[typeSlot][i] & 15) * shadeMid / 16)
                                                + (((textureAtlas[typeSlot][i] & 240) * shadeMid / 16) & 240)
                                                + (((textureAtlas[typeSlot][i] & 3840) * shadeMid / 16) & 3840)
                                                + (textureAtlas[typeSlot][i] & 61440));
                                        }
                                    }
                                }

                                else {
                                    if (j2 > 12 && j2 < 19) {
                                        short tile = lowerSeam[j1 * 6 + j2 - 13];
                                        textureAtlas[typeSlot][i] = tile;
                                    }

                                    else if (j2 > 11 && j2 < 20) {
                                        textureAtlas[typeSlot][i] = (short)(((textureAtlas[typeSlot][i] & 15) * shadeDark / 16)
                                            + (((textureAtlas[typeSlot][i] & 240) * shadeDark / 16) & 240)
                                            + (((textureAtlas[typeSlot][i] & 3840) * shadeDark / 16) & 3840)
                                            + (textureAtlas[typeSlot][i] & 61440));
                                    }

                                    else if (j2 > 10 && j2 < 21) {
                                        textureAtlas[typeSlot][i] = (short)(((textureAtlas[typeSlot][i] & 15) * shadeMid / 16)
                                            + (((textureAtlas[typeSlot][i] & 240) * shadeMid / 16) & 240)
                                            + (((textureAtlas[typeSlot][i] & 3840) * shadeMid / 16) & 3840)
                                            + (textureAtlas[typeSlot][i] & 61440));
                                    }
                                }

                    }
                }

                // The second tile gets the same band from upperSeam across all 16 rows, with no
                // border or row shading.
                for (int j1 = 0; j1 < 16; j1++)
                {
                    for (int j2 = 0 + floorRestrictor2; j2 < 32 - floorRestrictor1; j2++) {

                        int i = j1 * 32 + j2 + floorRestrictor1 - floorRestrictor2;

                        if (j2 > 12 && j2 < 19) {
                            short tile = upperSeam[j1 * 6 + j2 - 13];
                            textureAtlas[typeSlot2][i] = tile;
                        }

                        else if (j2 > 11 && j2 < 20) {
                            textureAtlas[typeSlot2][i] = (short)(((textureAtlas[typeSlot2][i] & 15) * shadeDark / 16)
                            + (((textureAtlas[typeSlot2][i] & 240) * shadeDark / 16) & 240)
                            + (((textureAtlas[typeSlot2][i] & 3840) * shadeDark / 16) & 3840)
                            + (textureAtlas[typeSlot2][i] & 61440));
                        }

                        else if (j2 > 10 && j2 < 21) {
                            textureAtlas[typeSlot2][i] = (short)(((textureAtlas[typeSlot2][i] & 15) * shadeMid / 16)
                            + (((textureAtlas[typeSlot2][i] & 240) * shadeMid / 16) & 240)
                            + (((textureAtlas[typeSlot2][i] & 3840) * shadeMid / 16) & 3840)
                            + (textureAtlas[typeSlot2][i] & 61440));
                        }
                    }
                }

                break;

            case 15:

                int monsterWindow = 10;

                for (int q = 0; q < 512; q++)
                {
                    textureAtlas[target][q] = textureAtlas[source1Slot][q];
                    textureAtlas[target2][q] = textureAtlas[source1Slot2][q];
                }

                // overlay the sprite onto both halves, shading the marked pixels

                for (int j1 = monsterWindow; j1 < 20; j1++)
                {
                    for (int j2 = 0; j2 < 28; j2++) {
                        short tile = chargerOverlay[j1 * 28 + j2];
                        // Sprite rows 10-19 go to target rows 0-9 in order, shifted one column
                        // right. chargerOverlay is read as 28 wide and 20 rows.
                        int pos = (j1 - monsterWindow) * 32 + j2 + 1;
                        switch (tile) {
                            case -16:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeLight / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeLight / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeLight / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -241:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -4096:
                                break;
                            default:
                                textureAtlas[target][pos] = tile;

                        }
                    }
                }

                for (int j1 = 0; j1 < monsterWindow; j1++)
                {
                    for (int j2 = 0; j2 < 28; j2++) {
                        short tile = chargerOverlay[(monsterWindow - 1 - j1) * 28 + j2];
                        int pos = j1 * 32 + j2 + 1;
                        switch (tile) {
                            case -16:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeLight / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeLight / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeLight / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -241:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -4096:
                                break;
                            default:
                                textureAtlas[target2][pos] = tile;

                        }
                    }
                }

                break;

            case 14:

                int statWindow = 8;
                int barWidth = 0;

                for (int q = 0; q < 512; q++)
                {
                    textureAtlas[target][q] = textureAtlas[source1Slot][q];
                    textureAtlas[target2][q] = textureAtlas[source1Slot2][q];
                }

                // wider overlay when an extra sprite is drawn below

                if ((wallType >>> 10) != 0 && (wallType >>> 10) != 4) barWidth = 16;
                else barWidth = 6;

                for (int j1 = statWindow; j1 < 10; j1++)
                {
                    for (int j2 = 0; j2 < barWidth; j2++) {
                        short tile = switchOverlay[(9 - j1) * 16 + j2];
                        int pos = (j1 - statWindow) * 32 + j2 + 6;
                        switch (tile) {
                            case -241:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            default:
                                textureAtlas[target2][pos] = tile;

                        }
                    }
                }

                for (int j1 = 0; j1 < statWindow; j1++)
                {
                    for (int j2 = 0; j2 < barWidth; j2++) {
                        short tile = switchOverlay[(9 - statWindow + 1 + j1) * 16 + j2];
                        int pos = j1 * 32 + j2 + 6;
                        switch (tile) {
                            case -241:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            default:
                                textureAtlas[target][pos] = tile;

                        }
                    }
                }

                // The sprite is drawn last, so it covers the bars in columns 12-19. (wallType >>> 10) +
                // 1 picks the sprite set: wallType = 2062, that is 2 << 10 | 14, uses monsterSprites[3]
                // and 16-wide bars. Values 0 and 4 draw no sprite and keep 6-wide bars.
                if ((wallType >>> 10) != 0 && (wallType >>> 10) != 4) {

                    for (int j1 = 0; j1 < 6; j1++) {

                        for (int j2 = 0; j2 < 8; j2++) {
                            short tile = monsterSprites[(wallType >>> 10) + 1][(8 - j2) * 10 + j1 + 3];
                            textureAtlas[target][j1 * 32 + j2 + 12] = tile;
                        }
                    }
                }

                break;
        }

    }

	/**
	 * Copies 8 - face rows of 4 pixels from chargeGauge into columns 14 to 17 of the texture after 26
	 * + 2 * column, going up from its row 5. Rows past the sixth go into rows 0 and up of texture
	 * 26 + 2 * column. Face 0 puts 6 rows in the second texture and 2 in the first, and face 2 or
	 * more fits in the second alone.
	 */
	public void drawChargeGauge(int face, int column)
	{
		int firstTexture = 26 + 2 * column;
		int secondTexture = firstTexture + 1;
		if(8 - face < 7)
		{
			for(int l = 0; l < 8 - face; l++)
			{
				for(int i1 = 0; i1 < 4; i1++)
					textureAtlas[secondTexture][(5 - l) * 32 + i1 + 14] = chargeGauge[l * 4 + i1];

			}

		} else
		{
			for(int i1 = 0; i1 < 6; i1++)
			{
				for(int j1 = 0; j1 < 4; j1++)
					textureAtlas[secondTexture][(5 - i1) * 32 + j1 + 14] = chargeGauge[i1 * 4 + j1];

			}

			for(int k1 = 6; k1 < 8 - face; k1++)
			{
				for(int l1 = 0; l1 < 4; l1++)
					textureAtlas[firstTexture][(k1 - 6) * 32 + l1 + 14] = chargeGauge[k1 * 4 + l1];

			}

		}
	}

	/**
	 * Fills columns 7 to 10 from switchLever. Rows 0 to 6 of the first texture get source rows 1 to
	 * 7 in mode 0, or rows 6 down to 0 otherwise. Row 0 of the second texture gets source row 0 or
	 * 7.
	 */
	public void drawSwitchLever(int mode, int column)
	{
		int firstTexture = 26 + 2 * column;
		int secondTexture = firstTexture + 1;
		if(mode == 0)
		{
			for(int l = 1; l < 8; l++)
			{
				for(int i1 = 0; i1 < 4; i1++)
					textureAtlas[firstTexture][(l - 1) * 32 + i1 + 7] = switchLever[l * 4 + i1];

			}
			for(int j1 = 0; j1 < 1; j1++)
			{
				for(int k1 = 0; k1 < 4; k1++)
					textureAtlas[secondTexture][(0 - j1) * 32 + k1 + 7] = switchLever[j1 * 4 + k1];

			}

		} else
		{
			for(int l1 = 1; l1 < 8; l1++)
			{
				for(int i2 = 0; i2 < 4; i2++)
					textureAtlas[firstTexture][(l1 - 1) * 32 + i2 + 7] = switchLever[(7 - l1) * 4 + i2];

			}
			for(int j2 = 0; j2 < 1; j2++)
			{
				for(int k2 = 0; k2 < 4; k2++)
					textureAtlas[secondTexture][(0 - j2) * 32 + k2 + 7] = switchLever[(7 - j2) * 4 + k2];

			}

		}
	}

	/**
	 * The 72x25 sheet for weapons 1 to 3 is split by x. weaponSprite is 36x25 = 900 pixels at x 0,
	 * crosshair is 15x15 = 225 at x 36, and muzzleFlash is 21x22 = 462 at x 51, which ends at
	 * 72. All four buffers are reallocated on every call, so any other weapon value leaves them all
	 * zero.
	 */
	public void loadWeaponSprites(int weapon)
	{
		weaponSprite = new short[900];
		shadedWeapon = new short[900];
		muzzleFlash = new short[462];
		crosshair = new short[225];
		if(weapon == 1)
		{
			try
			{
				sheetImage = Image.createImage("/z1.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// If the PNG fails to load, sheetImage is null here and drawImage throws.
			Graphics g1 = Image.createImage(72, 25).getGraphics();
			g1.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			sheetImage = null;
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			dg.getPixels(weaponSprite, 0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
			dg.getPixels(crosshair, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
			for(int i = 0; i < weaponSprite.length; i++)
				if(weaponSprite[i] == -256)
					weaponSprite[i] = 0;

			// Weapon 1 skips the -4081 crosshair remap that weapons 2 and 3 apply.
			for(int j = 0; j < crosshair.length; j++)
			{
				if(crosshair[j] == -256)
					crosshair[j] = 0;
				if(crosshair[j] == -4096)
					crosshair[j] = -24336;
			}

			dg.getPixels(muzzleFlash, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);
			for(int j1 = 0; j1 < muzzleFlash.length; j1++)
			{
				if(muzzleFlash[j1] == -256)
					muzzleFlash[j1] = 0;
				if(muzzleFlash[j1] == -241)
					muzzleFlash[j1] = 12130;
				if(muzzleFlash[j1] == -16)
					muzzleFlash[j1] = 28514;
				if(muzzleFlash[j1] == -3856)
					muzzleFlash[j1] = -24686;
				if(muzzleFlash[j1] == -4081)
					muzzleFlash[j1] = -16400;
			}

			// Each weapon sets its own ownedWeapons bit (1, 2 or 4), and bits set by earlier loads
			// are never cleared here.
			ownedWeapons = (byte)(ownedWeapons & -2);
			ownedWeapons |= 1;
		}
		if(weapon == 2)
		{
			try
			{
				sheetImage = Image.createImage("/z2.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(72, 25).getGraphics();
			g1.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			dg.getPixels(weaponSprite, 0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
			dg.getPixels(crosshair, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
			dg.getPixels(muzzleFlash, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);
			sheetImage = null;
			for(int i = 0; i < weaponSprite.length; i++)
				if(weaponSprite[i] == -256)
					weaponSprite[i] = 0;

			for(int j = 0; j < crosshair.length; j++)
			{
				if(crosshair[j] == -256)
					crosshair[j] = 0;
				if(crosshair[j] == -4096)
					crosshair[j] = -24336;
				if(crosshair[j] == -4081)
					crosshair[j] = 12287;
			}

			for(int i1 = 0; i1 < muzzleFlash.length; i1++)
			{
				if(muzzleFlash[i1] == -256)
					muzzleFlash[i1] = 0;
				if(muzzleFlash[i1] == -241)
					muzzleFlash[i1] = 12130;
				if(muzzleFlash[i1] == -16)
					muzzleFlash[i1] = 28514;
				if(muzzleFlash[i1] == -3856)
					muzzleFlash[i1] = -24686;
				if(muzzleFlash[i1] == -4081)
					muzzleFlash[i1] = -16400;
			}

			ownedWeapons = (byte)(ownedWeapons & -3);
			ownedWeapons |= 2;
		}
		if(weapon == 3)
		{
			try
			{
				sheetImage = Image.createImage("/z3.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(72, 25).getGraphics();
			g1.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			dg.getPixels(weaponSprite, 0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
			dg.getPixels(crosshair, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
			dg.getPixels(muzzleFlash, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);
			sheetImage = null;
			for(int i = 0; i < weaponSprite.length; i++)
				if(weaponSprite[i] == -256)
					weaponSprite[i] = 0;

			for(int j = 0; j < crosshair.length; j++)
			{
				if(crosshair[j] == -256)
					crosshair[j] = 0;
				if(crosshair[j] == -4096)
					crosshair[j] = -24336;
				if(crosshair[j] == -4081)
					crosshair[j] = 12287;
			}

			for(int i1 = 0; i1 < muzzleFlash.length; i1++)
			{
				if(muzzleFlash[i1] == -256)
					muzzleFlash[i1] = 0;
				if(muzzleFlash[i1] == -241)
					muzzleFlash[i1] = 12130;
				if(muzzleFlash[i1] == -16)
					muzzleFlash[i1] = 28514;
				if(muzzleFlash[i1] == -3856)
					muzzleFlash[i1] = -24686;
				if(muzzleFlash[i1] == -4081)
					muzzleFlash[i1] = -16400;
			}

			ownedWeapons = (byte)(ownedWeapons & -5);
			ownedWeapons |= 4;
		}
	}

	/**
	 * spriteFramePixels is not allocated here, so it must hold 704 entries for frame 1 and 720 for
	 * frames 2 and 3. Frame 3 reads the 15 rows of oS1.png below those of frame 2, and other
	 * values do nothing.
	 */
	public void loadSpriteFrame(int frame)
	{
		if(frame == 1)
		{
			try
			{
				sheetImage = Image.createImage("/oS2.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(32, 22).getGraphics();
			g1.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			sheetImage = null;
			dg.getPixels(spriteFramePixels, 0, 32, 0, 0, 32, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		if(frame == 2)
		{
			try
			{
				sheetImage = Image.createImage("/oS1.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(48, 15).getGraphics();
			g1.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			sheetImage = null;
			dg.getPixels(spriteFramePixels, 0, 48, 0, 0, 48, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		if(frame == 3)
		{
			try
			{
				sheetImage = Image.createImage("/oS1.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(48, 15).getGraphics();
			g1.drawImage(sheetImage, 0, -15, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			sheetImage = null;
			dg.getPixels(spriteFramePixels, 0, 48, 0, 0, 48, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * For each of the wallCount pending cells, pendingY is the row and pendingX the column,
	 * matching cellBits[row][column]. The shift pairs pick the same fields renderFace reads for
	 * sides 1 to 4. An angleIndex outside 0 to 47 draws nothing.
	 */
	private void processPending()
	{
		for(byte j = 0; j < wallCount; j++)
		{
			automap[pendingY[j]][pendingX[j]] = 2;
			// only the faces turned towards the current view angle are drawn
			switch(angleIndex)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 45:
			case 46:
			case 47:
				if(cellBits[pendingY[j]][pendingX[j]] << 12 >>> 28 != 0)
					renderFace(3, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 5 >>> 28 != 0)
					renderFace(4, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 19 >>> 28 != 0)
					renderFace(2, pendingX[j], pendingY[j]);
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if(cellBits[pendingY[j]][pendingX[j]] << 12 >>> 28 != 0)
					renderFace(3, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 5 >>> 28 != 0)
					renderFace(4, pendingX[j], pendingY[j]);
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				if(cellBits[pendingY[j]][pendingX[j]] << 5 >>> 28 != 0)
					renderFace(4, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 28 >>> 28 != 0)
					renderFace(1, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 12 >>> 28 != 0)
					renderFace(3, pendingX[j], pendingY[j]);
				break;

			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				if(cellBits[pendingY[j]][pendingX[j]] << 5 >>> 28 != 0)
					renderFace(4, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 28 >>> 28 != 0)
					renderFace(1, pendingX[j], pendingY[j]);
				break;

			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				if(cellBits[pendingY[j]][pendingX[j]] << 28 >>> 28 != 0)
					renderFace(1, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 19 >>> 28 != 0)
					renderFace(2, pendingX[j], pendingY[j]);
				break;

			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				if(cellBits[pendingY[j]][pendingX[j]] << 28 >>> 28 != 0)
					renderFace(1, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 19 >>> 28 != 0)
					renderFace(2, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 5 >>> 28 != 0)
					renderFace(4, pendingX[j], pendingY[j]);
				break;

			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				if(cellBits[pendingY[j]][pendingX[j]] << 19 >>> 28 != 0)
					renderFace(2, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 12 >>> 28 != 0)
					renderFace(3, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 28 >>> 28 != 0)
					renderFace(1, pendingX[j], pendingY[j]);
				break;

			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				if(cellBits[pendingY[j]][pendingX[j]] << 19 >>> 28 != 0)
					renderFace(2, pendingX[j], pendingY[j]);
				if(cellBits[pendingY[j]][pendingX[j]] << 12 >>> 28 != 0)
					renderFace(3, pendingX[j], pendingY[j]);
				break;
			}
		}

	}

	private void renderFace(int side, int column, int row)
	{
		int typeShift = 0;
		int x1Offset = 0;
		int y1Offset = 0;
		int x2Offset = 0;
		int y2Offset = 0;
		int x3Offset = 0;
		int y3Offset = 0;
		int materialShift = 0;
		int w2Base = 0;
		int w2Step = 0;
		int w3Base = 0;
		// per side: bit position of its wall type in the cell, its corner offsets and texture column start/direction
		switch(side)
		{
		case 1:
			typeShift = 28;
			x1Offset = 0;
			y1Offset = 0;
			x2Offset = 256;
			y2Offset = 0;
			x3Offset = 128;
			y3Offset = 0;
			materialShift = 25;
			w2Base = 0;
			w2Step = 1;
			w3Base = 16;
			break;

		case 2:
			typeShift = 19;
			x1Offset = 256;
			y1Offset = 0;
			x2Offset = 256;
			y2Offset = 256;
			x3Offset = 256;
			y3Offset = 128;
			materialShift = 16;
			w2Base = 0;
			w2Step = 1;
			w3Base = 16;
			break;

		case 3:
			typeShift = 12;
			x1Offset = 256;
			y1Offset = 256;
			x2Offset = 0;
			y2Offset = 256;
			x3Offset = 128;
			y3Offset = 256;
			materialShift = 9;
			w2Base = 31;
			w2Step = -1;
			w3Base = 15;
			break;

		case 4:
			typeShift = 5;
			x1Offset = 0;
			y1Offset = 256;
			x2Offset = 0;
			y2Offset = 0;
			x3Offset = 0;
			y3Offset = 128;
			materialShift = 2;
			w2Base = 31;
			w2Step = -1;
			w3Base = 15;
			break;
		}
		// Each side keeps a 4-bit wall type in cellBits. Side 1 uses bits 0-3, side 2 bits 9-12,
		// side 3 bits 16-19 and side 4 bits 23-26, and 0 means no wall. The 3-bit material read
		// through materialShift sits just above each type.
		int wallType = cellBits[row][column] << typeShift >>> 28;
		int middleX = 0;
		boolean split = false;
		switch(wallType)
		{
		case 7:
		case 8:
			refreshOverlay(wallType, column, row);
			break;

		case 10:
		case 11:
		case 12:
		case 13:
			refreshCell(wallType, column, row);
			split = true;
			break;

		case 14:
		case 15:
			refreshPanel(wallType - 14, column, row);
			break;
		}
		// The texture slot is (type - 1) * 2, so type 14 gives 26 and type 15 gives 28, the same
		// textures drawChargeGauge and drawSwitchLever fill for slots 0 and 1. The slot stays below
		// 64, which leaves bits 6 and up of columnInfo for the texture column.
		int slot = (wallType - 1) * 2;
		projectPoint((column << 8) + x1Offset, (row << 8) + y1Offset);
		int x1 = projectX;
		int y1 = projectDepth;
		projectPoint((column << 8) + x2Offset, (row << 8) + y2Offset);
		int x2 = projectX;
		int y2 = projectDepth;
		if(split)
		{
			projectPoint((column << 8) + x3Offset, (row << 8) + y3Offset);
			middleX = projectX;
		}
		if(x2 >= x1)
			return;
		int w1 = 0;
		int w2 = x1 - x2;
		int w3 = 0;
		int w4 = 0;
		// This is the slope of the projected depth across the face, times 1024, so each column gets 1024 * y2
		// + w * xStep. The larger value wins the depthBuffer test.
		int xStep = 1024 * (y1 - y2) / w2;
		if(split)
		{
			w3 = x1 - middleX;
			w4 = middleX - x2;
		}
		byte material = (byte)(cellBits[row][column] << materialShift >>> 29);
		// Only screen columns clipMin to clipMax - 1 are written, so depthBuffer, columnInfo and
		// columnShade need at least clipMax entries.
		if(x2 < clipMin)
			w1 = clipMin - x2;
		if(x1 > clipMax)
			x1 = clipMax;
		int visibleEnd = x1 - x2;
		if(split)
		{
			for(int w = w1; w < visibleEnd; w++)
			{
				int columnDepth = w * xStep + 1024 * y2;
				if(depthBuffer[x2 + w] < columnDepth)
				{
					depthBuffer[x2 + w] = columnDepth;
					if(w < w4)
						columnInfo[x2 + w] = (short)(slot | 64 * (w2Base + w2Step * (w << 4) / w4));
					else
						columnInfo[x2 + w] = (short)(slot | 64 * (w3Base + w2Step * (w - w4 << 4) / w3));
					columnShade[x2 + w] = material;
				}
			}

		} else
		{
			for(int w = w1; w < visibleEnd; w++)
			{
				int columnDepth = w * xStep + 1024 * y2;
				if(depthBuffer[x2 + w] < columnDepth)
				{
					depthBuffer[x2 + w] = columnDepth;
					columnInfo[x2 + w] = (short)(slot | 64 * ((w << 5) / w2));
					columnShade[x2 + w] = material;
				}
			}

		}
	}

	/**
	 * Only the first entity whose field 3 equals column | row << 5 is mirrored into slot channel.
	 * drawLayer runs only when its offsets differ from drawnPanelKeys. The patch is redrawn only
	 * when the entity index or state differs from drawnEntities and drawnStates. With no match
	 * nothing changes.
	 */
	private void refreshPanel(int channel, int column, int row)
	{
		int baseType = 0;
		int entityType = 0;
		boolean found = false;
		for(byte entity = 0; entity < entityCount; entity++)
			if(entityData[entity][3] == (column | row << 5))
			{
				entityType = entityData[entity][0];
				baseType = entityType & 0x3ff;
				channelPanelKeys[channel] = entityData[entity][4] | entityType << 4;
				if(baseType == 15)
					channelStates[channel] = (byte)((8 * (entityData[entity][7] + 9)) / 80);
				if(baseType == 14)
					channelStates[channel] = (byte)entityData[entity][7];
				channelEntities[channel] = entity;
				found = true;
				break;
			}

		if(found && channelPanelKeys[channel] != drawnPanelKeys[channel])
		{
			drawLayer(entityType, channelPanelKeys[channel] & 0xf, 0, 0, channel);
			drawnPanelKeys[channel] = channelPanelKeys[channel];
		}
		if(found && (channelEntities[channel] != drawnEntities[channel] || channelStates[channel] != drawnStates[channel]))
		{
			if(baseType == 15)
				drawChargeGauge(channelStates[channel], channel);
			if(baseType == 14)
				drawSwitchLever(channelStates[channel], channel);
			drawnEntities[channel] = channelEntities[channel];
			drawnStates[channel] = channelStates[channel];
		}
	}

	/**
	 * wallType is 7 or 8 and uses channel slot wallType - 7. The key is column | row << 5 | wallType << 10, so
	 * coordinates must stay below 32. The row is rebuilt only when the first matching entry
	 * differs from the last one built.
	 */
	private void refreshOverlay(int wallType, int column, int row)
	{
		int key = column | row << 5 | wallType << 10;
		boolean changed = false;
		byte sourcePair = 0;
		short layout = 0;
		for(byte i = 0; i < overlayCount; i++)
			if(overlayTable[i][0] == key)
			{
				channelOverlayKeys[wallType - 7] = overlayTable[i][0];
				if(channelOverlayKeys[wallType - 7] != builtOverlayKeys[wallType - 7])
					changed = true;
				sourcePair = (byte)overlayTable[i][1];
				layout = overlayTable[i][2];
				break;
			}

		if(changed)
		{
			buildTileRow(wallType, sourcePair, layout);
			builtOverlayKeys[wallType - 7] = channelOverlayKeys[wallType - 7];
		}
	}

    /**
     * Finds the entry for this cell and updates the frame, door type and textures from it. The
     * layer is redrawn only when the entry or its door type differs from what was last drawn. wallType
     * must be at least 10, since wallType - 10 indexes the channel arrays. If no entry matches, nothing
     * is drawn and the texture fields keep their earlier values.
     */
    private void refreshCell(int wallType, int col, int row) {
        // col and row take five bits each and must stay below 32, or they spill into the next
        // field. For example, col 3, row 2, wallType 10 gives 3 | 64 | 10240 = 10307.
        int key = col | row << 5 | wallType << 10; // lookup key for the cell table
        int drawDirection = 0;
        int fillSprite = 0;
        int val = 0;
        int redraw = 0;
        byte tileDoor = 0;
        byte i;

        for (i = 0; i < entryCount; i++) { // look for an entry matching the key
            if (cellIndex[i][0] == key || cellIndex[i][1] == key) {
                val = cellIndex[i][2];
                leftPair = (byte) (val & 15);
                rightPair = (byte) ((val >>> 4) & 15);
                highNibble = (byte) ((val >>> 8) & 15);
                if (leftPair == 1 || rightPair == 1) { // door tiles carry the current door type
                    tileDoor = doorType;
                }
                channelEntryKeys[wallType - 10] = cellIndex[i][0] | (tileDoor << 15);
                if (channelEntryKeys[wallType - 10] != drawnEntryKeys[wallType - 10]) { // changed since the last draw
                    redraw = 1;
                }
                entryId = (byte) cellIndex[i][0];
                fillSprite = ((val >> 15) & 1);
                drawDirection = ((val >>> 12) & 3);
                break;
            }
        }
        if (fillSprite == 1) {
            // lastEntryId holds the last entry id, so the channel reset runs once per new entry rather
            // than on every call.
            if (entryId != lastEntryId) { // entered a new entry
                doorStrip = (byte) ((val >>> 8) & 7);
                for (byte j = 0; j < 2; j++) { // reset both channels
                    drawnPanelKeys[j] = 0;
                    drawnEntities[j] = -1;
                    builtOverlayKeys[j] = 0;
                }
                lastEntryId = entryId;
            }
        }

        if (doorStrip != drawnDoorStrip) { // frame changed: copy its two rows into layer 30 at 3,3
            for (int rows = 0; rows < (2); rows++) {
                for (int cols = 0; cols < (26); cols++) {
                    // doorStrips rows are 26 wide, two rows per frame. In the 32-wide layer they
                    // land at indexes 99-124 and 131-156.
                    textureAtlas[30][(rows + 3) * 32 + cols + 3] = (doorStrips[doorStrip][(rows * 26) + (cols)]);
                }
            }
            drawnDoorStrip = doorStrip;
        }
        if (fillSprite == 1) {
            if (highNibble != doorType) {
                if (highNibble != 8) { // 8 keeps the current type
                    applyTileMask(highNibble);
                } else {
                    highNibble = doorType;
                }
                doorType = highNibble;
            }
        }
        if (redraw != 0) {
            drawLayer(wallType, leftPair, rightPair, drawDirection, 0);
            drawnEntryKeys[wallType - 10] = channelEntryKeys[wallType - 10];
        }
    }

    private void updateDoors() {
        int fpState = 0;
        int fpCol = 0;
        int fpRow = 0;
        for (byte door = 0; door < doorCount; door++) {
            int crossOffset = 0; // offset across the movement axis
            int step = 0; // movement along the axis
            int spare = 0;
            int val = 0;
            val = doorData[door][4]; // attribute flags
            fpState = doorData[door][7];
            fpCol = doorData[door][12];
            fpRow = doorData[door][13];
            if (fpState == 1) { // object active
                int fpFrame = ((val << 2) >>> 28);
                if (((val >> 23) & 1) == 0) {
                    // Bits 14-15 give the offset across the axis, added to doorData[door][25]: 2
                    // gives +40, 3 gives -40, anything else gives 0.
                    if (((val >> 14) & 3) == 2) {
                        crossOffset = 40;
                    }
                    if (((val >> 14) & 3) == 3) {
                        crossOffset = -40;
                    }
                    int travel = doorData[door][5]; // movement offset
                    if (((val >> 22) & 1) == 0) {
                        val = val | 256;
                        doorData[door][6]--;
                        if (travel > 0) {
                            travel = travel - 20;
                            step = 20;
                            // travel moves by 20 per call, so starting from 256 this pass runs once, on
                            // the fourth step.
                            if (travel == 176) {
                                cellBits[fpRow][fpCol] = cellBits[fpRow][fpCol] & 0xbfffffff; // clear blocked bit
                                val = val & 0xcfffffff;
                                byte dataIndex = 16; // per-cell values start at index 16
                                for (byte dRow = 0; dRow < 3; dRow++) {
                                    for (byte dCol = 0; dCol < 3; dCol++) {
                                        // The origin in doorData[door][15] has the column in bits
                                        // 0-4 and the row in bits 5-9, so 67 covers columns 3-5
                                        // and rows 2-4. The nine cell values are read row by row
                                        // from indexes 16-24.
                                        int cellCol = ((doorData[door][15] & 31) + (dCol));
                                        int cellRow = ((doorData[door][15] >> 5 & 31) + (dRow));
                                        int cellValue = cellBits[cellRow][cellCol];
                                        int power = doorData[door][dataIndex];
                                        if ((cellBits[cellRow][cellCol] & 0x80000080) == 128) {
                                            int shade4 = (power & 7);
                                            int shade13 = ((power >> 3) & 7);
                                            int shade20 = ((power >> 6) & 7);
                                            int shade27 = ((power >> 9) & 7);
                                            shade4 = (cellValue >> 4 & 7) - shade4;
                                            shade13 = (cellValue >> 13 & 7) - shade13;
                                            shade20 = (cellValue >> 20 & 7) - shade20;
                                            shade27 = (cellValue >> 27 & 7) - shade27;
                                            if (shade4 < 0) {
                                                shade4 = 0;
                                            }
                                            if (shade13 < 0) {
                                                shade13 = 0;
                                            }
                                            if (shade20 < 0) {
                                                shade20 = 0;
                                            }
                                            if (shade27 < 0) {
                                                shade27 = 0;
                                            }

                                            cellBits[cellRow][cellCol] = cellValue & 0xc78f1f8f | (shade4 << 4 | shade13 << 13 | shade20 << 20 | shade27 << 27);
                                        } else {
                                            int powerLow = (power & 127);
                                            int powerHigh = (power >> 10 & 127);
                                            int powerShade13 = (power >> 7 & 7);
                                            int powerShade23 = (power >> 17 & 7);
                                            int powerShade26 = (power >> 20 & 7);
                                            int cellLow = (cellValue & 127) - powerLow;
                                            int cellHigh = (cellValue >> 16 & 127) - powerHigh;
                                            int cellShade13 = (cellValue >> 13 & 7) - powerShade13;
                                            int cellShade23 = (cellValue >> 23 & 7) - powerShade23;
                                            int cellShade26 = (cellValue >> 26 & 7) - powerShade26;
                                            if (cellLow < (cellValue & 127) / 9 * 9) { // clamp to low
                                                cellLow = (cellValue & 127) / 9 * 9;
                                            }
                                            if (cellHigh < (cellValue >> 16 & 127) / 9 * 9) { // clamp to low
                                                cellHigh = (cellValue >> 16 & 127) / 9 * 9;
                                            }
                                            if (cellShade13 < 0) { // low clamp
                                                cellShade13 = 0;
                                            }
                                            if (cellShade23 < 0) { // low clamp
                                                cellShade23 = 0;
                                            }
                                            if (cellShade26 < 0) { // low clamp
                                                cellShade26 = 0;
                                            }

                                            int dVal = (cellLow | cellShade13 << 13 | cellHigh << 16 | cellShade23 << 23 | cellShade26 << 26);
                                            if ((cellBits[cellRow][cellCol] & 256) != 0) {
                                                cellBits[cellRow][cellCol] = cellValue & 0xe0001f80 | dVal;
                                            } else {
                                                cellBits[cellRow][cellCol] = cellValue & ~0x7fe07f | dVal;
                                            }
                                        }
                                        dataIndex++;
                                    }
                                }
                            }
                        } else {
                            cellBits[fpRow][fpCol] = cellBits[fpRow][fpCol] & 0xbfffffff; // clear blocked bit
                            travel = 0;
                            step = 0;
                            if (((val >> 20) & 1) == 1) { // run once: deactivate
                                doorData[door][7] = 0;
                                val = val | 0x400000;
                            }
                        }
                        // doorData[door][6] drops by one each call in this branch, and once it
                        // reaches 0, bit 22 sends the next call to the other branch.
                        if (doorData[door][6] <= 0) {
                            val = val | 0x400000;
                        }
                    } else if (travel < 256) {
                        // Moves only while bits 22 and 29 of the cell are both clear; otherwise travel
                        // and the coordinates stay as they are this call.
                        if ((cellBits[fpRow][fpCol] & 0x20400000) == 0) {
                            cellBits[fpRow][fpCol] = cellBits[fpRow][fpCol] | 0x40000000; // set blocked bit
                            travel = travel + 20;
                            step = -20;

                            // Counting up from 0, travel reaches 140 on the seventh step, and the same
                            // per-cell values are added here once, clamped upward.
                            if (travel == 140) {
                                val = (val & 0xcfffffff) | 0x1000;
                                byte dataIndex = 16; // per-cell values start at index 16
                                for (byte dRow = 0; dRow < 3; dRow++) {
                                    for (byte dCol = 0; dCol < 3; dCol++) {
                                        int cellCol = ((doorData[door][15] & 31) + (dCol));
                                        int cellRow = ((doorData[door][15] >> 5 & 31) + (dRow));
                                        int cellValue = cellBits[cellRow][cellCol];
                                        int power = doorData[door][dataIndex];
                                        if ((cellBits[cellRow][cellCol] & 0x80000080) == 128) {
                                            int shade4 = (power & 7);
                                            int shade13 = ((power >> 3) & 7);
                                            int shade20 = ((power >> 6) & 7);
                                            int shade27 = ((power >> 9) & 7);
                                            shade4 = (cellValue >> 4 & 7) + shade4;
                                            shade13 = (cellValue >> 13 & 7) + shade13;
                                            shade20 = (cellValue >> 20 & 7) + shade20;
                                            shade27 = (cellValue >> 27 & 7) + shade27;
                                            if (shade4 > 7) {
                                                shade4 = 7;
                                            }
                                            if (shade13 > 7) {
                                                shade13 = 7;
                                            }
                                            if (shade20 > 7) {
                                                shade20 = 7;
                                            }
                                            if (shade27 > 7) {
                                                shade27 = 7;
                                            }
                                            cellBits[cellRow][cellCol] = cellValue & 0xc78f1f8f | (shade4 << 4 | shade13 << 13 | shade20 << 20 | shade27 << 27);
                                        } else {
                                            int powerLow = (power & 127);
                                            int powerHigh = (power >> 10 & 127);
                                            int powerShade13 = (power >> 7 & 7);
                                            int powerShade23 = (power >> 17 & 7);
                                            int powerShade26 = (power >> 20 & 7);
                                            int cellLow = (cellValue & 127) + powerLow;
                                            int cellHigh = (cellValue >> 16 & 127) + powerHigh;
                                            int cellShade13 = (cellValue >> 13 & 7) + powerShade13;
                                            int cellShade23 = (cellValue >> 23 & 7) + powerShade23;
                                            int cellShade26 = (cellValue >> 26 & 7) + powerShade26;
                                            if (cellLow > (cellValue & 127) / 9 * 9 + 8) { // set clamp
                                                cellLow = (cellValue & 127) / 9 * 9 + 8;
                                            }
                                            if (cellHigh > (cellValue >> 16 & 127) / 9 * 9 + 8) { // set clamp
                                                cellHigh = (cellValue >> 16 & 127) / 9 * 9 + 8;
                                            }
                                            if (cellShade13 > 7) { // hi clamp
                                                cellShade13 = 7;
                                            }
                                            if (cellShade23 > 7) { // hi clamp
                                                cellShade23 = 7;
                                            }
                                            if (cellShade26 > 7) { // hi clamp
                                                cellShade26 = 7;
                                            }
                                            int dVal = (cellLow | cellShade13 << 13 | cellHigh << 16 | cellShade23 << 23 | cellShade26 << 26);
                                            if ((cellBits[cellRow][cellCol] & 256) != 0) {
                                                cellBits[cellRow][cellCol] = cellValue & 0xe0001f80 | dVal;
                                            } else {
                                                cellBits[cellRow][cellCol] = cellValue & ~0x7fe07f | dVal;
                                            }
                                        }
                                        dataIndex++;
                                    }
                                }
                            }
                        }
                    } else {
                        // movement finished: reset
                        travel = 256;
                        step = 0;
                        doorData[door][7] = 0;
                        doorData[door][6] = 80;
                        val = val & ~0x400000 & ~0x100 & ~0x1000;
                        crossOffset = 0;
                    }
                    doorData[door][5] = travel; // store movement offset
                    switch (val >> 21 & 1) {
                        case 0:
                            switch (val >> 24 & 1) { // axis of movement
                                case 0:
                                    doorData[door][0] = doorData[door][0] + step;
                                    doorData[door][2] = doorData[door][2] + step;
                                    doorData[door][1] = doorData[door][3] = doorData[door][25] + crossOffset;
                                    break;
                                case 1:
                                    doorData[door][1] = doorData[door][1] + step;
                                    doorData[door][3] = doorData[door][3] + step;
                                    doorData[door][0] = doorData[door][2] = doorData[door][25] + crossOffset;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1: // two halves moving apart
                            switch (((val >> 24) & 1)) {
                                case 0:
                                    doorData[door][0] = doorData[door][0] - (step >> 1);
                                    doorData[door][2] = doorData[door][2] - (step >> 1);
                                    doorData[door][8] = doorData[door][8] + (step >> 1);
                                    doorData[door][10] = doorData[door][10] + (step >> 1);
                                    doorData[door][9] = doorData[door][11] = doorData[door][3] = doorData[door][1] = doorData[door][25] + crossOffset;
                                    break;
                                case 1:
                                    doorData[door][1] = doorData[door][1] + (step >> 1);
                                    doorData[door][3] = doorData[door][3] + (step >> 1);
                                    doorData[door][9] = doorData[door][9] - (step >> 1);
                                    doorData[door][11] = doorData[door][11] - (step >> 1);
                                    doorData[door][8] = doorData[door][10] = doorData[door][2] = doorData[door][0] = doorData[door][25] + crossOffset;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (((val >> 16) & 3) != 0) {
                    if (messageTimer == 0 || messageSource != 10) {
                        messageTimer = 35;
                        messageSource = 10;
                    }
                    // messageId takes the value of bits 16-17, from 1 to 3.
                    switch (val >> 16 & 3) {
                        case 1:
                            messageId = 1;
                            break;
                        case 2:
                            messageId = 2;
                            break;
                        case 3:
                            messageId = 3;
                            break;
                        default:
                            break;
                    }
                    doorData[door][7] = 0;
                }
            }
            doorData[door][4] = val;
        }
    }

    private void renderDoors() {
        int doorId,doorFlags,doorCol,doorRow,startSlotOffset,endSlotOffset,x1,z1,x2,z2,rightX,width,textureSlot,depthStep,step,count,x,zDepth,screenX;
        byte materialIndex;
        for(int i=0;i<markerCount;i++) {

            // Entries in markerIds are 1-based ids; only the first markerCount entries are drawn.
            doorId=markerIds[i]-1; //index of the door in doorData
            doorFlags=doorData[doorId][4];
            doorCol=doorData[doorId][12];
            doorRow=doorData[doorId][13];

            if (automap[doorRow][doorCol]!=3) {
                automap[doorRow][doorCol]=3;
            }

            if (doorData[doorId][5]!=0) {
                startSlotOffset=32-2;
                endSlotOffset=32-2;

                if ((doorFlags>>>30&1)!=0) {
                    startSlotOffset=0;
                }

                if ((doorFlags>>>31&1)!=0) {
                    endSlotOffset=0;
                }

                //a second segment follows 8 entries later when bit 21 is set
                for (int z=0;z<=(doorData[doorId][4]>>21&1)*8;z+=8) {

                    projectPoint(doorData[doorId][z],doorData[doorId][z+1]);
                    x1=projectX;
                    z1=projectDepth;
                    projectPoint(doorData[doorId][z+2],doorData[doorId][z+3]);
                    x2=projectX;
                    z2=projectDepth;
                    doorFlags|=2048;

                    if (x2<x1) {
                        step=0;
                        width=x1-x2;
                        // The low nibble must be at least 1 or the index goes negative. Example:
                        // nibble 3 with startSlotOffset 30 gives 34.
                        textureSlot=((doorFlags&15)-1)*2+startSlotOffset;
                        // Depth is interpolated across the span in 10-bit fixed point. Example:
                        // z2=10, z1=20 and width 5 give depthStep 2048, so at x=2 zDepth is 14336,
                        // which is 14 after >>>10.
                        depthStep=((z1-z2)<<10)/width;
                        doorFlags|=1<<27;

                        if (((doorFlags>>28)&3)==0 || ((doorFlags>>27)&7)==5) {
                            switch((doorFlags>>25)&3) {
                            case 1:
                                if ((doorFlags&(1<<8))==0) {
                                    // The mask clears bits 0-6 and 13-22 of the cell before the
                                    // stored pattern is merged. Neighbour writes index doorCol±1 and
                                    // doorRow±1, so the cell must lie between 1 and 30 on both axes.
                                    cellBits[doorRow][doorCol]=cellBits[doorRow][doorCol]&~0x7fe07f|doorData[doorId][27];
                                    if ((doorFlags>>24&1)==0) { //neighbours in the same row
                                        cellBits[doorRow][doorCol-1]=cellBits[doorRow][doorCol-1]&~(7<<13)|((doorData[doorId][15]>>21)&7)<<13;
                                        cellBits[doorRow][doorCol+1]=cellBits[doorRow][doorCol+1]&~(7<<27)|((doorData[doorId][15]>>24)&7)<<27;
                                    } else { //neighbours in the same column
                                        cellBits[doorRow-1][doorCol]=cellBits[doorRow-1][doorCol]&~(7<<20)|((doorData[doorId][15]>>21)&7)<<20;
                                        cellBits[doorRow+1][doorCol]=cellBits[doorRow+1][doorCol]&~(7<<4)|((doorData[doorId][15]>>24)&7)<<4;
                                    }
                                }
                                break;
                            case 2:
                                cellBits[doorRow][doorCol]=cellBits[doorRow][doorCol]&~0x7fe07f|doorData[doorId][26];
                                if ((doorFlags>>24&1)==0) { //neighbours in the same row
                                    cellBits[doorRow][doorCol-1]=cellBits[doorRow][doorCol-1]&~(7<<13)|((doorData[doorId][15]>>15)&7)<<13;
                                    cellBits[doorRow][doorCol+1]=cellBits[doorRow][doorCol+1]&~(7<<27)|((doorData[doorId][15]>>18)&7)<<27;
                                } else { //neighbours in the same column
                                    cellBits[doorRow-1][doorCol]=cellBits[doorRow-1][doorCol]&~(7<<20)|((doorData[doorId][15]>>15)&7)<<20;
                                    cellBits[doorRow+1][doorCol]=cellBits[doorRow+1][doorCol]&~(7<<4)|((doorData[doorId][15]>>18)&7)<<4;
                                }
                                break;
                            default:
                                break;
                            }
                            doorFlags=(doorFlags&~(3<<28))|(1<<28);
                        }

                        materialIndex=(byte)((cellBits[doorRow][doorCol]>>23)&7);

                        if (x2<0) {
                            step=-x2;
                        }

                        rightX=x1;
                        if (rightX>64) rightX=64;
                        count=rightX-x2;
                        //keep the nearest depth, texture column and material per screen column
                        for(x=step;x<count;x++) {
                            zDepth=x*depthStep+(z2<<10);
                            screenX=x2+x;
                            if (depthBuffer[screenX]<=zDepth) {
                                depthBuffer[screenX]=zDepth;

                                columnInfo[screenX]=(short)(textureSlot|((x<<5)/width)<<6);
                                columnShade[screenX]=materialIndex;
                            }
                        }
                    }

                    if (x2>x1) {
                        step=0;
                        width=x2-x1;
                        textureSlot=((doorFlags>>4&15)-1)*2+endSlotOffset;
                        depthStep=((z2-z1)<<10)/width;
                        doorFlags&=~(1<<27);

                        if (((doorFlags>>28)&3)==0 || ((doorFlags>>27)&7)==2) {
                            switch((doorFlags>>25)&3) {
                            case 1:
                                cellBits[doorRow][doorCol]=cellBits[doorRow][doorCol]&~0x7fe07f|doorData[doorId][26];
                                if ((doorFlags>>24&1)==0) { //neighbours in the same row
                                    cellBits[doorRow][doorCol-1]=cellBits[doorRow][doorCol-1]&~(7<<13)|((doorData[doorId][15]>>15)&7)<<13;
                                    cellBits[doorRow][doorCol+1]=cellBits[doorRow][doorCol+1]&~(7<<27)|((doorData[doorId][15]>>18)&7)<<27;
                                } else { //neighbours in the same column
                                    cellBits[doorRow-1][doorCol]=cellBits[doorRow-1][doorCol]&~(7<<20)|((doorData[doorId][15]>>15)&7)<<20;
                                    cellBits[doorRow+1][doorCol]=cellBits[doorRow+1][doorCol]&~(7<<4)|((doorData[doorId][15]>>18)&7)<<4;
                                }
                                break;
                            case 2:
                                if ((doorFlags&(1<<8))==0) {
                                    cellBits[doorRow][doorCol]=cellBits[doorRow][doorCol]&~0x7fe07f|doorData[doorId][27];
                                    if ((doorFlags>>24&1)==0) { //neighbours in the same row
                                        cellBits[doorRow][doorCol-1]=cellBits[doorRow][doorCol-1]&~(7<<13)|((doorData[doorId][15]>>21)&7)<<13;
                                        cellBits[doorRow][doorCol+1]=cellBits[doorRow][doorCol+1]&~(7<<27)|((doorData[doorId][15]>>24)&7)<<27;
                                    } else { //neighbours in the same column
                                        cellBits[doorRow-1][doorCol]=cellBits[doorRow-1][doorCol]&~(7<<20)|((doorData[doorId][15]>>21)&7)<<20;
                                        cellBits[doorRow+1][doorCol]=cellBits[doorRow+1][doorCol]&~(7<<4)|((doorData[doorId][15]>>24)&7)<<4;
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                            doorFlags=(doorFlags&~(3<<28))|(2<<28);
                        }

                        materialIndex=(byte)((cellBits[doorRow][doorCol]>>26)&7);

                        if (x1<0) {
                            step=-x1;
                        }

                        rightX=x2;
                        if (rightX>64) rightX=64;
                        count=rightX-x1;
                        for(x=step;x<count;x++) {
                            zDepth=x*depthStep+(z1<<10);
                            screenX=x1+x;
                            if (depthBuffer[screenX]<=zDepth) {
                                depthBuffer[screenX]=zDepth;

                                columnInfo[screenX]=(short)(textureSlot|((x<<5)/width)<<6);
                                columnShade[screenX]=materialIndex;
                            }
                        }
                    }
                }
            }
            // The updated side and flag bits are written back once per door, after both
            // segments.
            doorData[doorId][4]=doorFlags;
        }
    }

    private void drawColumns() {
        short column,pixel;
        int screenColumn,screenPosTop,screenPosBottom,shadeRemap,texelColumn,textureRow,texelIndex,zDepth,clippedDepth,endPos,dirStep;
        for(screenColumn=clipMin;screenColumn<clipMax;screenColumn++) {
            column=columnInfo[screenColumn];
            zDepth=(depthBuffer[screenColumn]>>>10)+heightBias;
            texelColumn=column>>>6&63;
            textureRow=column&63;

            if (nightVision) {
                shadeRemap=0xB0F0;
            } else {
                shadeRemap=ditherMasks[columnShade[screenColumn]];
            }

            clippedDepth=zDepth>fogDepth?fogDepth:zDepth;

            //two pixels per column, drawn outwards from the middle rows
            screenPosTop=(screenColumn<<1)|0x1380;
            screenPosBottom=screenPosTop+128;
            endPos=(clippedDepth<<7)+5120;

            dirStep=0;

            while(screenPosBottom<endPos) {
                texelIndex=(dirStep/zDepth)<<5|texelColumn;

                // renderDoors always stores an even index, so rows textureRow and textureRow+1
                // hold the bottom and top halves. Its texel column is below 32, so it fits under
                // the <<5.
                pixel=(short)(textureAtlas[textureRow][texelIndex]&shadeRemap);
                frameBuffer[screenPosBottom|1]=pixel;
                frameBuffer[screenPosBottom]=pixel;

                pixel=(short)(textureAtlas[textureRow+1][texelIndex]&shadeRemap);
                frameBuffer[screenPosTop|1]=pixel;
                frameBuffer[screenPosTop]=pixel;

                screenPosBottom+=128;
                screenPosTop-=128;
                dirStep+=16;
            }
        }
    }

    private void loadCellBits(int level) throws IOException {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/hp"+level+".l"));

        for(int a=0;a<(4*4)+120;a++) {
            ds.readByte();
        }

        cellBits=new int[32][32];
        for(int row=0;row<cellBits.length;row++) {
            for(int col=0;col<cellBits[row].length;col++) {
                cellBits[row][col]=ds.readInt();
            }
        }

        ds.close();
    }

    private void loadLevel(byte level,boolean firstTime) throws IOException {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/"+(level+1)+".l"));

        for(int a=0;a<(4*4)+120;a++) {
            ds.readByte();
        }

        if (firstTime) {
            angleIndex=ds.readByte();
            playerX=ds.readShort();
            playerY=ds.readShort();
        } else {
            ds.readByte();
            ds.readShort();
            ds.readShort();
        }

        entityData=new int[ds.readByte()][];

        for(int row=0;row<entityData.length;row++) {
            entityData[row]=new int[ds.readByte()];
            for(int col=0;col<entityData[row].length;col++) {
                entityData[row][col]=ds.readInt();
            }
        }

        doorRecords=new byte[ds.readByte()][14];
        for(int z=0;z<doorRecords.length;z++) {
            for(int a=0;a<14;a++) {
                doorRecords[z][a]=ds.readByte();
            }
        }

        levelSectors=new int[ds.readByte()][9];
        for(int z=0;z<levelSectors.length;z++) {
            for(int a=0;a<levelSectors[0].length;a++) {
                levelSectors[z][a]=ds.readInt();
            }
        }

        cellIndex=new int[ds.readByte()][3];
        for(int z=0;z<cellIndex.length;z++) {
            for(int a=0;a<cellIndex[0].length;a++) {
                cellIndex[z][a]=ds.readInt();
            }
        }

        overlayTable=new short[ds.readByte()][3];
        for(int i=0;i<overlayTable.length;i++) {
            for(int a=0;a<overlayTable[i].length;a++) {
                overlayTable[i][a]=ds.readShort();
            }
        }

        ds.close();
    }

    public void syncSettings(boolean doWrite,boolean gameOverWrite) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("rl3da2", true);
            if (doWrite) {
                if (gameOverWrite) {
                    settingsRecord[0] = currentLevel;
                } else {
                    settingsRecord[1] = (byte)(smallViewChosen?1:0);
                    settingsRecord[2] = (byte)(soundOn?1:0);
                    settingsRecord[3] = (byte)(musicOn?1:0);
                    settingsRecord[4] = (byte)(vibrationOn?1:0);
                }

                recordStore.setRecord(1, settingsRecord, 0, 5);
            } else {
                if (recordStore.getNumRecords() > 0) {
                    settingsRecord = recordStore.getRecord(1);
                } else {
                    recordStore.addRecord(settingsRecord, 0, 5);
                }
                smallViewChosen = (settingsRecord[1]!=0);
                soundOn = (settingsRecord[2]!=0);
                musicOn = (settingsRecord[3]!=0);
                vibrationOn = (settingsRecord[4]!=0);
            }

        } catch (Exception e) {
            System.out.println(e);
        }  finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }
}
