import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the 128x128 display: the intro, the menu pages and the in-game
 * view with its HUD. The screen is split into a top strip (y 0..21), an 80-pixel view (y 22..101)
 * and a 26-pixel HUD (y 102..127).
 */
public class MainScreen
  extends FullCanvas
  implements Runnable
{
  /**
   * Pages address these by index: 0..4 are the main menu, 7..13 the option rows and their values,
   * 14/15 are on/off, 16..20 the control rows and 21..24 the item rows. Reordering entries breaks
   * those offsets.
   */
  public String[] menuLabels = { "New Game", "Help", "Options", "About", "Quit", "choose", "back", "level", "screen", "sound",
    "music", "vibration", "full", "small", "on", "off", "move", "turn", "strafe", "fire", "change weapon",
    "map", "nightvision", "use item", "(switch,live charger)" };
  public byte menuIndex;
  public byte optionIndex;
  public byte menuPage;
  public byte level;
  public byte maxLevel = 20;
  public byte[] dirOffsets = { 0, 0, 1, 1, 0 };
  public byte mapState;
  public boolean fullScreen2;
  public boolean soundOn;
  public boolean vibrationOn;
  public boolean gameOver;
  public boolean initialized;
  public boolean fullScreen;
  public boolean firing;
  public short[] logoPixels = new short[1760];
  public short[] arrowPixels = new short[45];
  public byte playerSide = 0;
  public byte keyState = 0;
  public byte scanLimit = 80;
  public short viewWidth = 128;
  public short[][] digitSprites = new short[10][64];
  public short[][] smallDigitSprites = new short[10][25];
  public short[][] counterDigits = new short[10][25];
  public byte[][] tileMap = new byte[32][32];
  public Sound messageSound = new Sound(shotSoundData, 1);
  public Sound hitSound = new Sound(hitSoundData, 1);
  public Sound blueKeySound = new Sound(blueKeySoundData, 1);
  public byte[] introScript = { 2, 74, 58, 64, 4, 0, 27, 28, -62, 55, 43, 114, 55, 43, 114, 55, 33, 114, 55, 33, 114, -73, 33,
    115, 23, 0 };
  public Sound greenKeySound = new Sound(this.greenKeySoundData, 1);
  public Sound introSound = new Sound(menuSoundData, 1);
  public boolean running;
  public boolean hit;
  public boolean firing2;
  public boolean flashing;
  public boolean levelReady = true;
  public boolean alarmed;
  public boolean gotHit;
  public boolean doorDrawn;
  public boolean hudVisible = true;
  public boolean clearScreen = true;
  public boolean hudDirty;
  public boolean keysDirty;
  public boolean fadeOut;
  public boolean introFading;
  public boolean bordered;
  public boolean aimLocked;
  public boolean dialogOpen;
  public boolean dying;
  public boolean endingShown;
  public DirectGraphics directGraphics;
  public Image menuBackground;
  public Image logoImage;
  public Image backgroundImage;
  public Font hudFont;
  public int angleIndex;
  public int playerX;
  public int playerY;
  public int armorValue2;
  public int doorTimer;
  public int fadeCounter;
  public byte completedLevel;
  public byte levelIndex;
  public short messageTimer;
  public short cooldown;
  public byte enemyCount;
  public byte keyCount;
  public byte lastTurn;
  public byte maxHealth;
  public byte playerLevel;
  public byte armorValue;
  public byte flashTimer;
  public byte armor;
  public byte blueKeys;
  public int lastHealth;
  public int lastEnergy;
  /**
   * One 4444 ARGB pixel per element, 128 wide by 80 high, so it must hold 128 * 80 = 10240
   * entries.
   */
  public short[] frameBuffer;
  public short[][] textureAtlas;
  public short[][] blockTiles;
  public short[] baseLight;
  public short[] floorPixels;
  public short[] doorPixels;
  public short[] ceilingPixels;
  public int[][] cellBits;
  public int[][] enemyData;
  
  /**
   * The order of the steps matters: layers drawn later cover earlier ones, and several flags are
   * consumed here, so each one acts on a single frame only.
   */
  public void paint(Graphics g)
  {
    // Fetched again on every paint because the Graphics passed in may differ between calls.
    this.directGraphics = DirectUtils.getDirectGraphics(g);
    if (this.clearScreen)
    {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      this.clearScreen = false;
    }
    // This flag toggles between menu and game. Going back to the menu after game over also drops
    // the old frame and allocates a blank 128 * 80 buffer.
    if (this.doorDrawn)
    {
      if (this.hudVisible)
      {
        this.hudVisible = false;
        this.levelReady = true;
      }
      else
      {
        if (this.gameOver)
        {
          this.initialized = false;
          this.gameOver = false;
          this.frameBuffer = null;
          this.frameBuffer = new short[10240];
        }
        this.hudVisible = true;
        this.fadeOut = true;
      }
      this.doorDrawn = false;
    }
    if (this.hudVisible)
    {
      g.setFont(this.hudFont);
      if (this.introFading)
      {
        // armorValue2 drives the intro from 0 to 127. The background appears from 70, the first
        // picture changes at 90, the sound plays at 125 and the prompt arrow shows at 127.
        if (this.armorValue2 < 128)
        {
          if (this.armorValue2 > 69)
          {
            g.drawImage(this.backgroundImage, 0, 22, 20);
            if (this.armorValue2 < 86)
            {
              // Subtraction binds tighter than the shift, so this is (85 - v) << 28. The alpha of
              // a black cover drops from 15 at v = 70 to 0 at v = 85.
              this.directGraphics.setARGBColor(85 - this.armorValue2 << 28);
              g.fillRect(0, 0, 128, 128);
            }
          }
          if (this.armorValue2 < 90) {
            this.directGraphics.drawPixels(this.logoPixels, true, 0, 55, 36, 48, 55, 32, 0, 4444);
          } else {
            this.directGraphics.drawPixels(this.blockTiles[0], true, 0, 98, 3, 79, 98, 8, 0, 4444);
          }
          if (this.armorValue2 >= 90)
          {
            this.directGraphics.drawPixels(this.textureAtlas[0], true, 0, 21, 80, 70, 21, 8, 0, 4444);
            this.directGraphics.drawPixels(this.textureAtlas[1], true, 0, 15, 86, 88, 15, 13, 0, 4444);
          }
          g.setColor(0);
          g.fillRect(0, 102, 128, 26);
          if ((this.armorValue2 == 125) && (this.vibrationOn)) {
            this.introSound.play(4);
          }
          if (this.armorValue2 == 127) {
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 3, 120, 9, 5, 16384, 4444);
          }
        }
      }
      else
      {
        // With no background image, the last game frame is shown behind the menu.
        if (this.backgroundImage == null)
        {
          if (this.fadeOut)
          {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            this.fadeOut = false;
          }
          g.fillRect(0, 22, 128, 80);
          g.setColor(0);
          
          this.directGraphics.drawPixels(this.frameBuffer, true, 0, 128, 0, 22, 128, 80, 0, 4444);
        }
        else
        {
          g.drawImage(this.backgroundImage, 0, 22, 20);
        }
        g.setColor(0);
        g.fillRect(0, 102, 128, 26);
        
        // This is black with alpha 0x77 over the whole screen, which dims whatever is behind the
        // menu text.
        this.directGraphics.setARGBColor(1996488704);
        g.fillRect(0, 0, 128, 128);
        if (this.fullScreen)
        {
          // Map window of 16x12 cells around the player, clipped at the map edges
          int left = (this.playerX >>> 8) - 8;
          // Positions are fixed point with 8 fractional bits, so the shift gives the cell index.
          int top = (this.playerY >>> 8) - 6;
          int startCol = left < 0 ? 0 : left;
          int startRow = top < 0 ? 0 : top;
          int colOffset = left < 0 ? -left : 0;
          int rowOffset = top < 0 ? -top : 0;
          // Near the right or bottom edge the window is shortened so the index never reaches past
          // the 32x32 map.
          int colEnd = left > 15 ? 31 - left : 16;
          int rowEnd = top > 19 ? 31 - top : 12;
          for (int row = rowOffset; row < rowEnd; row++)
          {
            for (int col = colOffset; col < colEnd; col++)
            {
              switch (this.tileMap[startRow + row - rowOffset][startCol + col - colOffset])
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
          // The player sits at window cell (8, 6): 24 + 8 * 5 = 64 and 32 + 6 * 5 = 62.
          g.fillRect(64, 62, 5, 5);
        }
        else
        {
          this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 3, 120, 9, 5, 16384, 4444);
          switch (this.menuPage)
          {
          case 1: 
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 18, 29, 9, 5, 0, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 18, 35, 9, 5, 16384, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 17, 43, 9, 5, 90, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 23, 43, 9, 5, 270, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 17, 56, 9, 5, 90, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 23, 56, 9, 5, 270, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, 4444);
            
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
            g.drawString("2       8", 6, 31, 20);
            
            g.drawString("4       6", 6, 44, 20);
            
            g.drawString("1       3", 6, 57, 20);
            
            g.drawString("5", 6, 70, 20);
            g.drawString("0", 6, 83, 20);
            
            g.setColor(16777215);
            for (int i = 0; i < 5; i++) {
              g.drawString(this.menuLabels[(i + 16)], 125, 31 + i * 13, 24);
            }
            break;
          case 4: 
            g.setColor(8947848);
            g.drawString(this.menuLabels[0], 64, 45, 17);
            
            g.setColor(16777215);
            g.drawString(this.menuLabels[7], 64, 57, 17);
            
            g.drawString(String.valueOf(new StringBuffer("").append(this.levelIndex + 1)), 64, 69, 17);
            // The left and right arrows only show while dirOffsets[0] is positive.
            if (this.dirOffsets[0] > 0)
            {
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 58, 106, 9, 5, 90, 4444);
              
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 64, 106, 9, 5, 270, 4444);
            }
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 120, 115, 9, 5, 90, 4444);
            
            break;
          case 5: 
            g.setColor(8947848);
            for (int i = 0; i < 3; i++) {
              g.drawRoundRect(3, 29 + i * 13, 11, 11, 5, 5);
            }
            g.setColor(12303291);
            g.drawString("7", 6, 31, 20);
            
            g.drawString("#", 6, 44, 20);
            g.drawString("*", 6, 57, 20);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, 4444);
            
            g.setColor(16777215);
            for (int i = 0; i < 4; i++) {
              g.drawString(this.menuLabels[(i + 21)], 125, 31 + i * 13, 24);
            }
            break;
          case 0: 
            for (int i = 0; i < 5; i++)
            {
              if (i == this.menuIndex) {
                g.setColor(16777215);
              } else {
                g.setColor(8947848);
              }
              g.drawString(this.menuLabels[i], 10, 33 + i * 12, 20);
            }
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, 4444);
            if (this.initialized) {
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 120, 115, 9, 5, 90, 4444);
            }
            break;
          case 2: 
            if (this.optionIndex == 0) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[8], 10, 39, 20);
            
            // Shows "full" or "small" (labels 12/13) from aimLocked.
            g.drawString(this.menuLabels[(12 + (this.aimLocked ? 1 : 0))], 118, 39, 24);
            if (this.optionIndex == 1) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[9], 10, 51, 20);
            
            // 14 + 0 selects "on" and 14 + 1 selects "off". The same pattern is used for the next
            // two rows.
            g.drawString(this.menuLabels[(14 + (this.soundOn ? 0 : 1))], 118, 51, 24);
            if (this.optionIndex == 2) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[10], 10, 63, 20);
            
            g.drawString(this.menuLabels[(14 + (this.vibrationOn ? 0 : 1))], 118, 63, 24);
            if (this.optionIndex == 3) {
              g.setColor(16777215);
            } else {
              g.setColor(8947848);
            }
            g.drawString(this.menuLabels[11], 10, 75, 20);
            
            g.drawString(this.menuLabels[(14 + (this.fullScreen2 ? 0 : 1))], 118, 75, 24);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 52, 106, 9, 5, 90, 4444);
            
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 72, 106, 9, 5, 270, 4444);
            
            break;
          case 3: 
            g.setColor(8947848);
            g.drawString("developed by", 64, 35, 17);
            g.drawString("produced by", 64, 55, 17);
            
            g.drawString("©2004", 62, 75, 17);
            g.setColor(16777215);
            g.drawString("Red Fox Games", 64, 45, 17);
            g.drawString("Blue Owl Media", 64, 65, 17);
            break;
          case 7: 
            String str = "The goal of your mission is to find and turn off \"The controller\" main computer, which controlls all enemy robots.  Tip: To use a key card or to use first aid, stand in front of a first aid pack or door locker and press asterix (*).  ";
            
            g.setColor(16777215);
            
            // Word-wraps the text to 120 pixels and shows five lines per page
            int lineStart = 0;
            int lastSpace = 0;
            int lineIndex = 0;
            int shownLines = 0;
            boolean lastPage = false;
            for (int i = 0; i < str.length();)
            {
              while ((i < str.length()) && (this.hudFont.substringWidth(str, lineStart, i - lineStart) < 120))
              {
                if (str.charAt(i) == ' ')
                {
                  lastSpace = i;
                  // A double space forces a line break. The text must end with two spaces: the
                  // break then happens one character before the end, so charAt(i + 1) stays in
                  // range and the last line is still emitted.
                  if (str.charAt(i + 1) == ' ')
                  {
                    i++;
                    break;
                  }
                }
                i++;
              }
              if ((lineIndex >= this.level * 5) && (lineIndex < this.level * 5 + 5))
              {
                g.drawString(str.substring(lineStart, lastSpace), 6, 33 + shownLines * 12, 20);
                shownLines++;
                // The line ends within the trailing spaces, so this page holds the end of the
                // text.
                if (lastSpace > str.length() - 3) {
                  lastPage = true;
                }
              }
              lineStart = lastSpace + 1;
              
              i++;
              
              lineIndex++;
            }
            this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 105, 9, 5, 0, 4444);
            if (lastPage) {
              // Caps paging at the current page and hides the "next" arrow.
              this.maxLevel = this.level;
            } else {
              this.directGraphics.drawPixels(this.arrowPixels, true, 0, 9, 60, 111, 9, 5, 16384, 4444);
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
      g.setClip(50, 8, 29, 5);
      // Two copies of the strip, one left-anchored and one right-anchored, meet at the clip. This
      // lets the strip wrap around as angleIndex moves. The red line marks the centre.
      g.drawImage(this.logoImage, 86 - this.angleIndex, 8, 20);
      g.drawImage(this.logoImage, 85 - this.angleIndex, 8, 24);
      g.setColor(16711680);
      g.drawLine(64, 8, 64, 13);
      if (this.levelReady)
      {
        // The HUD panel is repainted first and both dirty flags are raised so the digits and key
        // marks are drawn again on top of it.
        g.setClip(0, 102, 128, 26);
        g.setColor(0);
        g.fillRect(0, 102, 128, 26);
        g.drawImage(this.menuBackground, 6, 107, 20);
        
        this.levelReady = false;
        this.hudDirty = true;
        this.keysDirty = true;
      }
      if (this.hudDirty)
      {
        this.hudDirty = false;
        g.setClip(0, 102, 128, 20);
        
        // x - x / 10 * 10 is the ones digit and x / 10 - x / 100 * 10 the tens digit. For example,
        // 57 gives 7 and 5. Hundreds are not shown.
        this.directGraphics.drawPixels(this.digitSprites[(this.lastHealth - this.lastHealth / 10 * 10)], false, 0, 8, 114, 107, 8, 8, 0, 444);
        
        this.directGraphics.drawPixels(this.digitSprites[(this.lastHealth / 10 - this.lastHealth / 100 * 10)], false, 0, 8, 105, 107, 8, 8, 0, 444);
        
        this.directGraphics.drawPixels(this.digitSprites[(this.armorValue - this.armorValue / 10 * 10)], false, 0, 8, 15, 107, 8, 8, 0, 444);
        
        this.directGraphics.drawPixels(this.digitSprites[(this.armorValue / 10 - this.armorValue / 100 * 10)], false, 0, 8, 6, 107, 8, 8, 0, 444);
        
        this.directGraphics.drawPixels(this.smallDigitSprites[(this.lastEnergy - this.lastEnergy / 10 * 10)], false, 0, 5, 117, 116, 5, 5, 0, 444);
        
        this.directGraphics.drawPixels(this.smallDigitSprites[(this.lastEnergy / 10 - this.lastEnergy / 100 * 10)], false, 0, 5, 111, 116, 5, 5, 0, 444);
      }
      if (this.keysDirty)
      {
        g.setClip(5, 115, 20, 10);
        this.keysDirty = false;
        if (this.dialogOpen)
        {
          g.setColor(12303291);
          g.drawRect(6, 116, 4, 5);
          g.setColor(12255232);
          g.fillRect(7, 117, 3, 4);
        }
        if (this.endingShown)
        {
          g.setColor(12303291);
          g.drawRect(12, 116, 4, 5);
          g.setColor(13260);
          g.fillRect(13, 117, 3, 4);
        }
        if (this.dying)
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
      // Bits 1/2/4/8 shift the view down, right, up and left. When opposite bits are both set, the
      // later check wins.
      if ((this.doorTimer & 0x1) > 0) {
        shakeY = 2;
      }
      if ((this.doorTimer & 0x2) > 0) {
        shakeX = 2;
      }
      if ((this.doorTimer & 0x4) > 0) {
        shakeY = -2;
      }
      if ((this.doorTimer & 0x8) > 0) {
        shakeX = -2;
      }
      
      g.setClip(0, 22, 128, 80);
      if (!this.alarmed)
      {
        // When not alarmed, the view background is dark grey while firing2 is set, otherwise
        // black.
        if (this.firing2) {
          g.setColor(4210752);
        } else {
          g.setColor(0);
        }
        g.fillRect(0, 20, 128, 85);
      }
      else
      {
        g.setColor(65280);
        for (int line = nextFrame(2) + this.keyState; line < this.scanLimit; line += 6) {
          g.drawLine(this.playerSide, 22 + line, this.viewWidth - 1, 22 + line);
        }
      }
      if (this.bordered)
      {
        g.setColor(0);
        g.fillRect(0, 22, 16, 80);
        g.fillRect(112, 22, 16, 80);
        g.fillRect(16, 22, 96, 10);
        g.fillRect(16, 92, 96, 10);
      }
      this.directGraphics.drawPixels(this.frameBuffer, true, 0, 128, 0 + shakeX, 22 + shakeY, 128, 80, 0, 4444);
      // The offset rises by 6 per frame while keyCount is set. Past 30 it hands keyCount over to
      // lastTurn and starts falling by 5 per frame back to 0. Both steps run in the frame it
      // turns, so from 0 it goes 6, 12, ..., 36 then 31, 26, ..., 1, then clamps to 0.
      if (this.keyCount != 0)
      {
        this.maxHealth += 6;
        if (this.maxHealth > 30)
        {
          this.lastTurn = this.keyCount;
          this.keyCount = 0;
          this.flashing = true;
          this.gotHit = true;
        }
      }
      if (this.flashing)
      {
        this.maxHealth -= 5;
        if (this.maxHealth < 0)
        {
          this.maxHealth = 0;
          this.flashing = false;
          this.firing = false;
        }
      }
      if (this.doorTimer != 0)
      {
        // Exceptions from the vibra call are swallowed so they cannot abort the frame.
        if (this.fullScreen2) {
          try
          {
            DeviceControl.startVibra(50, 50L);
          }
          catch (Exception localException) {}
        }
        // Each set bit draws a translucent red triangle on the matching side. The bits are cleared
        // afterwards, so the marks last one frame.
        if ((this.doorTimer & 0x1) > 0) {
          this.directGraphics.fillTriangle(64, 30, 50, 40, 78, 40, 1358888960);
        }
        if ((this.doorTimer & 0x2) > 0) {
          this.directGraphics.fillTriangle(116, 70, 106, 56, 106, 84, 1358888960);
        }
        if ((this.doorTimer & 0x4) > 0) {
          this.directGraphics.fillTriangle(64, 90, 50, 80, 78, 80, 1358888960);
        }
        if ((this.doorTimer & 0x8) > 0) {
          this.directGraphics.fillTriangle(10, 70, 20, 56, 20, 84, 1358888960);
        }
        this.doorTimer = 0;
      }
      for (byte index = 0; index < this.enemyCount; index++)
      {
        // Only the low ten bits of slot 0 are compared, narrowed to a byte.
        byte b = (byte)(this.enemyData[index][0] & 0x3FF);
        if ((b == 1) || (b == 16) || (b == 26))
        {
          if (this.enemyData[index][7] != 0) {
            if (this.enemyData[index][9] > 0) {
              switch (this.enemyData[index][10] & 0x7F)
              {
              case 5: 
                this.directGraphics.fillTriangle(this.enemyData[index][7], this.enemyData[index][8], 40, 160, 46, 160, 1358954320);
                
                break;
              case 9: 
                this.directGraphics.fillTriangle(this.enemyData[index][7], this.enemyData[index][8], 63, 160, 69, 160, 1358954320);
                
                break;
              case 7: 
                this.directGraphics.fillTriangle(this.enemyData[index][7], this.enemyData[index][8], 80, 160, 86, 160, 1358954320);
                break;
              default:
                break;
              }
            } else {
              switch (this.enemyData[index][10] & 0x7F)
              {
              case 5: 
                this.directGraphics.fillTriangle(this.enemyData[index][7], this.enemyData[index][8], 0, 80, 0, 86, 1358954320);
                
                break;
              case 9: 
                this.directGraphics.fillTriangle(this.enemyData[index][7], this.enemyData[index][8], 0, 90, 0, 96, 1358954320);
                
                break;
              case 7: 
                this.directGraphics.fillTriangle(this.enemyData[index][7], this.enemyData[index][8], 128, 86, 128, 92, 1358954320);
                
                break;
              default:
                break;
              }
            }
          }
          // Slot 9 is cleared every frame, so the first triangle form only appears on frames where
          // slot 9 was set positive again.
          this.enemyData[index][9] = 0;
        }
      }
      if (this.firing2)
      {
        // A shot lasts two frames. Frame one draws the sprite, takes one from the counter chosen
        // by lastTurn and sets playerLevel to 2. Frame two raises it past 2, which resets it and
        // ends the shot.
        if (this.playerLevel == 0)
        {
          this.hit = true;
          this.directGraphics.drawPixels(this.doorPixels, true, 0, 21, 82, 69 + this.maxHealth, 21, 22, 0, 4444);
          switch (this.lastTurn)
          {
          case 1: 
            this.flashTimer--;
            if (this.soundOn) {
              this.hitSound.play(1);
            }
            break;
          case 2: 
            this.armor--;
            if (this.soundOn) {
              this.greenKeySound.play(1);
            }
            break;
          case 3: 
            this.blueKeys--;
            if (this.soundOn) {
              this.blueKeySound.play(1);
            }
            break;
          default:
            break;
          }
        }
        this.playerLevel += 2;
        if (this.playerLevel > 2)
        {
          this.playerLevel = 0;
          this.firing2 = false;
        }
      }
      // Bits 13..15 of the cell, doubled, give a shade of 0..14. The floor pixels are only
      // recomputed when the shade differs from the cached fadeCounter.
      int shade = (this.cellBits[(this.playerY >> 8)][(this.playerX >> 8)] >> 13 & 0x7) << 1;
      if (this.fadeCounter != shade)
      {
        if (this.alarmed)
        {
          for (int i = 0; i < this.baseLight.length; i++) {
            // Only pixels with the top alpha bit set are recoloured. With mask 0xB0F0, red and
            // blue are dropped and green is kept, and the pixel stays negative.
            if (this.baseLight[i] < 0) {
              this.floorPixels[i] = ((short)(this.baseLight[i] & 0xB0F0));
            }
          }
        }
        else
        {
          // Darken each colour channel by the cell's shade level, keeping alpha
          for (int i = 0; i < this.baseLight.length; i++) {
            if (this.baseLight[i] < 0) {
              // Each 4-bit channel is scaled by (16 - shade) / 16. For example, a channel of 12 at
              // shade 4 becomes 12 * 12 / 16 = 9.
              this.floorPixels[i] = ((short)((this.baseLight[i] & 0xF) * (16 - shade) / 16
                + ((this.baseLight[i] & 0xF0) * (16 - shade) / 16 & 0xF0)
                + ((this.baseLight[i] & 0xF00) * (16 - shade) / 16 & 0xF00) + (this.baseLight[i] & 0xF000)));
            }
          }
        }
        this.fadeCounter = shade;
      }
      this.directGraphics.drawPixels(this.ceilingPixels, true, 0, 15, 56, 55, 15, 15, 0, 4444);
      
      // playerLevel shifts this sprite by 2 pixels on the first frame of a shot.
      this.directGraphics.drawPixels(this.floorPixels, true, 0, 36, 92 + this.playerLevel, 77 + this.maxHealth + this.playerLevel, 36, 25, 0, 4444);
      if (this.alarmed)
      {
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
          
          // cooldown is shown as three digits. For example, 347 is drawn as 3, 4, 7. The ones
          // digit is skipped while bordered.
          this.directGraphics.drawPixels(this.counterDigits[(this.cooldown - this.cooldown / 10 * 10)], true, 0, 5, 112, 33, 5, 5, 0, 4444);
        }
        this.directGraphics.setARGBColor(-1608450272);
        g.drawLine(94, 34, 97, 34);
        g.drawLine(94, 35, 98, 35);
        g.drawLine(94, 36, 97, 36);
        
        this.directGraphics.drawPixels(this.counterDigits[(this.cooldown / 10 - this.cooldown / 100 * 10)], true, 0, 5, 106, 33, 5, 5, 0, 4444);
        
        this.directGraphics.drawPixels(this.counterDigits[(this.cooldown / 100 - this.cooldown / 1000 * 10)], true, 0, 5, 100, 33, 5, 5, 0, 4444);
      }
      if (this.messageTimer > 0)
      {
        this.messageTimer--;
        // Timers start at 35 and are decremented before use, so 34 is the first frame of a new
        // message.
        if (this.messageTimer == 34) {
          if ((this.mapState > 0) && (this.mapState < 4) && 
            (this.soundOn)) {
            this.messageSound.play(1);
          }
        }
        if (this.messageTimer == 0)
        {
          // 7 is checked before 6 so that one expiry advances only one step: 6 to 7, then 7 to 8
          // on the next expiry.
          if (this.mapState == 7)
          {
            this.mapState = 8;
            this.messageTimer = 35;
          }
          if (this.mapState == 6)
          {
            this.mapState = 7;
            this.messageTimer = 35;
          }
        }
        g.setFont(this.hudFont);
        // 1052688 is 0x101010 per step. The text brightens over frames 34..29, stays white, then
        // dims over the last six frames.
        if (this.messageTimer > 28) {
          g.setColor(1052688 * (44 - this.messageTimer));
        } else if (this.messageTimer > 6) {
          g.setColor(16777215);
        } else {
          g.setColor(1052688 * (this.messageTimer + 9));
        }
        switch (this.mapState)
        {
        case 1: 
          g.drawString("you need a red card", 64, 60, 17);
          
          break;
        case 2: 
          g.drawString("you need a green card", 64, 60, 17);
          
          break;
        case 3: 
          g.drawString("you need a blue card", 64, 60, 17);
          
          break;
        case 6: 
          g.drawString("reactor is deactive", 64, 60, 17);
          
          break;
        case 5: 
          g.drawString(String.valueOf(new StringBuffer("level ").append(this.completedLevel).append(" is completed")), 64, 60, 17);
          
          break;
        case 7: 
          g.drawString("game over", 64, 60, 17);
          
          break;
        case 8: 
          // The black cover grows from alpha 1 at 34. Below 21 it hands back to the menu with
          // gameOver set, so the next toggle frees the frame.
          this.directGraphics.setARGBColor(35 - this.messageTimer << 28);
          g.fillRect(0, 0, 128, 128);
          if (this.messageTimer < 21)
          {
            this.gameOver = true;
            this.mapState = 0;
            this.doorDrawn = true;
          }
          break;
        default:
          break;
        }
      }
    }
  }
}
