/*
 * Loads sprite sheets from PNG resources into arrays of ARGB ints and builds extra animation
 * frames from them for a MIDP Canvas. loadTiles runs numbered load steps. Every step opens one
 * image into the shared image field, copies rectangles out of it with getRGB into the public pixel
 * arrays, and then drops the image. maskTiles and copyTileVariant edit frameCache afterwards. The
 * first rebuilds rows of slot 0 from slot 1 and clears bits; the second copies a whole frame pair
 * and pastes strips from hudValues and shotTimers into it, so it needs step 6 to have run.
 * advanceFrame rotates frameOffset and points slots 18 and 19 at one of the pairs from 12 to 17.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * frameCache holds pictures as pairs of 64-by-32 slots. The even slot holds the upper half of a
 * 64-by-64 picture and the odd slot the lower half, and copyTileVariant numbers these pairs from
 * 1.
 */
public class GameCanvas extends Canvas implements Runnable {

   /**
    * advanceFrame cycles this through 2, 4, 0 and round again. Its values 0, 2 and 4 pick the
    * frame pair starting at slot 12, 14 or 16.
    */
   public byte frameOffset;
   
   public boolean active;
   public Player player;
   
   public int stateValues[] = new int[45];
   // Image currently being read
   public Image image;
   //A copy of Image stored as RGB.
   public int frameCache[][];
   /**
    * Four 32-by-32 blocks filled by load steps 1 and 2. loadTiles fills these arrays but never
    * creates them, so four rows of at least 1024 ints each must exist before those steps run.
    */
   public int buttonTiles[][];
   /**
    * Step 3 creates this with 30 rows and fills rows 0 to 25, and step 5 adds rows 26 to 29. In
    * each row the pixel at column c and row r sits at index r times the block width plus c.
    */
   public int objectFrames[][];
   /**
    * Step 3 creates this with 9 rows and reads rows 0 to 5, 7 and 8 straight from o.png. Row 6 is
    * filled by step 4 in column order.
    */
   public int attributeMap[][];
   /**
    * Created by step 4 with 7 rows of packed blocks whose sizes are given beside each allocation.
    */
   public int digitTiles[][];
   public short screenWidth = 128;
   
   // Fills map Image offset variables
   public int mainTiles[];
   public int portalIndex[];
   public int landTiles[];
   public int keyIndex[];
   public int rightEdge[];
   public int otherTiles[];
   public int ladderIndex[];
   /**
    * Four 52-by-4 strips from tS.png, created and filled by step 6.
    */
   public int bossFrames[][];
   /**
    * A 20-wide, 18-tall block. copyTileVariant pastes it once per copy.
    */
   public int shotTimers[];
   /**
    * A 10-wide, 18-tall block. copyTileVariant pastes it only when the repeat count is 1.
    */
   public int hudValues[];
   
   /**
    * Load steps are numbered 0 to 9, and any number outside that range matches no branch and does
    * nothing. frameCache and buttonTiles must exist beforehand, while every other pixel array is
    * created by one of the steps.
    */
   public void loadTiles(int firstStep, int endStep)
   {
       // Runs load steps firstStep to endStep-1 in ascending order. Step 3 creates objectFrames and
       // attributeMap, so steps 4 and 5 need it first. Steps 7 and 8 write the same frameCache
       // slots, and steps 0 and 9 both write slots 16 and 17, so the later step wins. frameCache
       // rows must already hold at least 2048 ints each.
       for(int step = firstStep; step < endStep;step++)
      {
          // Set to 0 in step 0 and used only there, so baseSlot+n is simply slot n.
          int baseSlot;
          
          // loading map hudTiles
         if(step == 0)
         {
            try
            {  // Create the image
               image = Image.createImage("/tW.png");
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
               
            // -----Normal Frame --------------------
         baseSlot = 0;
            // getRGB packs a 64-by-32 rectangle with scan length 64, so one slot row is 64 ints
            // and a slot needs 2048. The rectangle at y 0 becomes the upper half in slot 0, and
            // the one at y 32 the lower half in slot 1.
            image.getRGB(frameCache[baseSlot],0, 64, 0, 0, 64, 32);
            image.getRGB(frameCache[baseSlot+1],0, 64, 0, 32, 64, 32);
         
            // ---- Masking----------------------
         image.getRGB(frameCache[30],0, 64, 0, 64, 64, 32);
            image.getRGB(frameCache[30+1],0, 64, 0, 96, 64, 32);
            // Slots 16 and 17 get the same rectangles as 30 and 31 but as separate arrays, so
            // later edits to one pair do not reach the other.
            image.getRGB(frameCache[16],0, 64, 0, 64, 64, 32);
            image.getRGB(frameCache[16+1],0, 64, 0, 96, 64, 32);
         
            // ----- Jumping Normal Frame -------------
         image.getRGB(frameCache[baseSlot+2],0, 64, 64, 0, 64, 32);
            image.getRGB(frameCache[baseSlot+3],0, 64, 64, 32, 64, 32);
         
            // ----- Jumping Masking ------------------
         image.getRGB(frameCache[32],0, 64, 64, 64, 64, 32);
            image.getRGB(frameCache[33],0, 64, 64, 96, 64, 32);
            
            // ---- Climbing Normal -------------------
         image.getRGB(frameCache[baseSlot+4],0, 64, 128, 0, 64, 32);
            // The widest read starts at x 128 and the mask rows reach y 128, so tW.png must be at
            // least 192 by 128 pixels or getRGB throws IllegalArgumentException. frameCache needs
            // at least 34 rows because slot 33 is written.
            image.getRGB(frameCache[baseSlot+5],0, 64, 128, 32, 64, 32);
            // Clearing the shared field lets the decoded image be garbage collected before the
            // next step opens its own.
            image = null;
      }
      
      // loading boss buttons
      if(step==1)
      {
          try
          {  // Create the image
             image = Image.createImage("/tB.png");
          }
          
          catch (Exception exception)
          {
             exception.printStackTrace();
          }
          
          // Step 1 fills buttonTiles 1 and 2 from the left and right halves of tB.png. Step 2 uses
          // tB2.png with the halves swapped: the right half goes to 0 and the left half to 3.
          image.getRGB(buttonTiles[1], 0, 32, 0, 0, 32, 32);
          image.getRGB(buttonTiles[2], 0, 32, 32, 0, 32, 32);
          image = null;
      }
      
      // loading boss buttons
      
      if(step==2)
      {
          try
          {  // Create the image
             image = Image.createImage("/tB2.png");
          }
          
          catch (Exception exception)
          {
             exception.printStackTrace();
          }
          
          image.getRGB(buttonTiles[0], 0, 32, 32, 0, 32, 32);
          image.getRGB(buttonTiles[3], 0, 32, 0, 0, 32, 32);
          image = null;
      }
      
      // loading objects
      if(step==3)
      {
      
         // ---- Create arrays for containing the object frames ------
       objectFrames = new int[30][];
       // Only the product of each size matters, and it must equal the width times height passed to
       // getRGB below. For example, row 21 holds 9*24 = 216 ints and receives an 18-by-12 block.
       objectFrames[0] = new int[9*10];
       objectFrames[1] = new int[10*21];
       objectFrames[2] = new int[6*31];
       objectFrames[3] = new int[11*13];
       objectFrames[4] = new int[11*23];
       objectFrames[6] = new int[12*16];
       objectFrames[7] = new int[13*13];
       objectFrames[9] = new int[11*22];
       objectFrames[11] = new int[15*27];
       objectFrames[12] = new int[8*3];
       objectFrames[5] = new int[29*5];
       objectFrames[8] = new int[9*9];
       objectFrames[10] = new int[26*4];
       objectFrames[13] = new int[28*12];
       objectFrames[14] = new int[9*9];
       objectFrames[15] = new int[22*11];
       objectFrames[16] = new int[26*4];
       objectFrames[17] = new int[16*9];
       objectFrames[18] = new int[20*9];
       objectFrames[19] = new int[18*12];
       objectFrames[20] = new int[10*6];
       objectFrames[21] = new int[9*24];
       objectFrames[22] = new int[9*24];
       objectFrames[23] = new int[18*19];
       objectFrames[24] = new int[20*20];
       // Rows 26 to 29 stay null here until step 5 fills them.
       objectFrames[25] = new int[16*10];
       
       // --- Created for containing the different
       // --- color palettes of the object ------------------------------
       attributeMap = new int[9][];
       attributeMap[0] = new int[20*11];
       attributeMap[1] = new int[20*11];
       attributeMap[2] = new int[20*22];
       attributeMap[3] = new int[20*22];
       attributeMap[4] = new int[20*22];
       attributeMap[8] = new int[14*16];
       attributeMap[5] = new int[12*11];
       // Row 6 is allocated here but not read from the image in this step; step 4 writes it.
       attributeMap[6] = new int[7*30];
       attributeMap[7] = new int[18*10];
       
       try
         {  // Create the image
            image = Image.createImage("/o.png");
         }
        
         catch (Exception exception)
         {
            exception.printStackTrace();
         }
       // The scan length equals the block width in every call, so rows are packed with no gaps.
       // For row 1, which is 21 wide, the pixel at column 5, row 2 lands at index 2*21 + 5 = 47.
       image.getRGB(objectFrames[0], 0, 10, 0, 0, 10,9);
       image.getRGB(objectFrames[1], 0, 21, 10, 0, 21,10);
       image.getRGB(objectFrames[2], 0, 31, 0, 10, 31,6);
       image.getRGB(objectFrames[3], 0, 13, 0, 16, 13,11);
       image.getRGB(objectFrames[4], 0, 23, 13, 16, 23,11);
       
         image.getRGB(objectFrames[6], 0, 12, 31, 0, 12,16);
       image.getRGB(objectFrames[7], 0, 13, 43, 0, 13, 13);
       image.getRGB(objectFrames[9], 0, 22, 36, 16, 22, 11);
       image.getRGB(objectFrames[11], 0, 15, 58, 0, 15, 27);
       image.getRGB(objectFrames[12], 0, 8, 42, 13, 8, 3);
         image.getRGB(objectFrames[5], 0, 29, 0, 27, 29, 5);
       image.getRGB(objectFrames[8], 0, 9, 51, 37, 9, 9);
       image.getRGB(objectFrames[10], 0, 26, 38, 27, 26, 4);
       image.getRGB(objectFrames[13], 0, 12, 64, 27, 12, 28);
         image.getRGB(objectFrames[14], 0, 9, 0, 32, 9, 9);
       image.getRGB(objectFrames[15], 0, 22, 9, 32, 22, 11);
       image.getRGB(objectFrames[16], 0, 26, 0, 43, 26, 4);
         image.getRGB(objectFrames[17], 0, 16, 31, 31, 16, 9);
       image.getRGB(objectFrames[18], 0, 20, 31, 40, 20, 9);
       image.getRGB(objectFrames[20], 0, 10, 47, 31, 10, 6);
       image.getRGB(objectFrames[19], 0, 18, 0, 47, 18,12);
       image.getRGB(objectFrames[21], 0, 18, 18, 49, 18,12);
       image.getRGB(objectFrames[22], 0, 18, 36, 49, 18,12);
       image.getRGB(objectFrames[23], 0, 19, 0, 61, 19, 18);
       image.getRGB(objectFrames[24], 0, 20, 19, 61, 20, 20);
       image.getRGB(objectFrames[25], 0, 16, 39, 61, 16, 10);
       
       // ---------------------- images ---------------------------
       image.getRGB(attributeMap[0], 0, 20, 55, 55, 20, 11);
       image.getRGB(attributeMap[1], 0, 20, 55, 66, 20, 11);
       image.getRGB(attributeMap[2], 0, 20, 21, 92, 20, 22);
       image.getRGB(attributeMap[8], 0, 14, 76, 47, 14, 16);
       image.getRGB(attributeMap[5], 0, 12, 0, 81, 12, 11);
       image.getRGB(attributeMap[4], 0, 20, 42, 92, 20, 22);
       image.getRGB(attributeMap[3], 0, 20, 0, 92, 20, 22);
       image.getRGB(attributeMap[7], 0, 18, 23, 82, 18, 10);
       
       image = null;
      }
      
      // loading digit hudTiles
      if(step==4)
      {
          int stripPixels[];
          
          // ---- Create arrays for containing the digit frames ------
          digitTiles = new int[7][];
          digitTiles[0] = new int[297]; // 9 * 33
          digitTiles[1] = new int[56];  // 7 * 8
          digitTiles[2] = new int[56];  // 7 * 8
          digitTiles[3] = new int[56];  // 7 * 8
          digitTiles[4] = new int[12];  // 4 * 3
          digitTiles[5] = new int[12];  // 4 * 3
          digitTiles[6] = new int[210]; // 15 * 14
          
          try
          {  // Create the image
             // Step 3 cleared image, so step 4 decodes o.png again instead of reusing it.
             image = Image.createImage("/o.png");
          }
          
          catch (Exception exception)
          {
             exception.printStackTrace();
          }
          
          // --------------- 9*33 ------
          image.getRGB(digitTiles[0], 0, 9, 76, 11, 9,33);
          
          // --------------- 7*8 --------
          image.getRGB(digitTiles[1], 0, 7, 78, 3, 7,8);
          image.getRGB(digitTiles[2], 0, 7, 85, 0, 7,8);
          image.getRGB(digitTiles[3], 0, 7, 85, 8, 7,8);
          
          // ---------------  4*3 -----
          image.getRGB(digitTiles[4], 0, 4, 88, 16, 4,3);
          image.getRGB(digitTiles[5], 0, 4, 81, 0, 4,3);
          
          // -----------------------------------------------------------
          // hold all the colors of the frame from the image in parallel -----
          stripPixels = new int[210];
          // This 7-by-30 block starts at the same corner (78, 3) as digitTiles[1], so its first 56
          // ints equal that tile.
          image.getRGB(stripPixels, 0, 7, 78, 3, 7,30);
        
          // ----- Transposing the 7*30 block into column order ----
          short height = 30; short width = 7;
          int scan = 0;
        	    
          for (byte x = 0; x < width; x++)
         {
           for (byte y = 0; y < height; y++)
           {
              // Row-major source becomes column-major here, so column x fills indices x*30 to
              // x*30+29. For x 1 and y 2, source index 1 + 2*7 = 15 lands at 1*30 + 2 = 32. scan
              // is 0 and adds nothing.
              attributeMap[6][x*height+y] = stripPixels[(x+y*width)+scan];
           }
        }
        
        image.getRGB(digitTiles[6], 0, 15, 59, 78, 15,14);
        image = null;
      }
   
      // loading boss
      if(step == 5)
      {
          // Writes into objectFrames created by step 3, so running this step alone throws a
          // NullPointerException.
          try
          {
             image = Image.createImage("/oS2.png");
          }
          
          catch(Exception exception)
          {
              exception.printStackTrace();
          }
          
          // ---- Create arrays for containing the object frames ------
         
          objectFrames[26] = new int[16*5];
          // Every row here is 16 wide, matching the scan length used below. The rows are created
          // after the image is opened.
          objectFrames[27] = new int[16*3];
          objectFrames[28] = new int[16*3];
          objectFrames[29] = new int[16*20];
          
          // ------------------- Base --------------------
          image.getRGB(objectFrames[26], 0, 16, 16, 22, 16, 5);
          //------------------- Door closed ----------------------
          image.getRGB(objectFrames[27], 0, 16, 16, 27, 16, 3);
          // ------------------- Door opened ----------------------
          image.getRGB(objectFrames[28], 0, 16, 0, 22, 16, 3);
          // ------------------- wall lights and shade ------------
          image.getRGB(objectFrames[29], 0, 16, 16, 30, 16, 20);
          
          image = null;
      }
      
      // loading tile set
      
      if(step == 6)
      {
         // Create arrays for containing the object frames
         mainTiles = new int[2240];
         // Every run of step 6 makes new arrays, so references taken from these fields earlier
         // keep the old pixels.
         portalIndex = new int[153];
         landTiles = new int[640];
         keyIndex = new int[90];
         rightEdge = new int[384];
         otherTiles = new int[384];
         ladderIndex = new int[512];
         bossFrames = new int[4][];
         bossFrames[0] = new int [52*4] ; bossFrames[1] = new int [52*4] ;
         bossFrames[2] = new int [52*4] ; bossFrames[3] = new int[52*4] ;
         shotTimers = new int [20*18] ;
         hudValues = new int [10*18] ;
         
         
         try
         {
            // Create the image
            image = Image.createImage("/tS.png");
         }
         catch (Exception exception)
         {
            exception.printStackTrace();
         }
            // ------------------- left land --------------
         image.getRGB(mainTiles, 0, 56, 0, 0, 56, 40);
            // ------------------- circle-------------
         image.getRGB(portalIndex, 0, 9, 0, 40, 9, 17);
            // ------------------- right end land ---
         image.getRGB(landTiles, 0, 32, 9, 40, 32, 20);
            // ------------------ key ----------------
         image.getRGB(keyIndex, 0, 6, 12, 42, 6, 15);
            // ----------------- top right end land---
         image.getRGB(rightEdge, 0, 12, 82, 0, 12, 32);
            // ---------------- bottom left end land
         image.getRGB(otherTiles, 0, 12, 56, 32, 12, 32);
            // ----------------- ladders ----------------------
         image.getRGB(ladderIndex, 0, 64, 56, 24, 64, 8);
            // ----------------- boss down ---------------
         image.getRGB(bossFrames[0], 0, 52, 68, 32, 52, 4);
            // ----------------- boss up -----------------------
         image.getRGB(bossFrames[1], 0, 52, 68, 36, 52, 4);
            // ----------------- boss left ----------------------
         image.getRGB(bossFrames[2], 0, 52, 68, 40, 52, 4);
            // ------------------ boss right -----------------------
         image.getRGB(bossFrames[3], 0, 52, 68, 44, 52, 4);
            // ------------------ boss shot frames ----------------
         image.getRGB(shotTimers, 0, 20, 56, 0, 20, 18);
            // ------------------ Digit score board -----------------
         image.getRGB(hudValues, 0, 10, 41, 40, 10, 18);
         
         image = null;
      }
      
      // Steps 7 and 8 read the same rectangles from different images: x 64 goes into slots 8 and
      // 9, and x 0 goes into slots 6 and 7.
      if(step == 7)
     {
        try
        {
           image = Image.createImage("/tW2.png");
        }
        
        catch (Exception exception)
        {
          exception.printStackTrace();
      }
      
      // ----- Masking Button On frames --------------
      image.getRGB(frameCache[8],0, 64, 64, 0, 64, 32);
      image.getRGB(frameCache[8+1],0, 64, 64, 32, 64, 32);
      
      // ------- Masking Turning On Frames -----------------
      image.getRGB(frameCache[8-2],0, 64, 0, 0, 64, 32);
      image.getRGB(frameCache[8-2+1],0, 64, 0, 32, 64, 32);
      image = null;
      }
      
      if(step ==8)
      {
          try
          {
             image = Image.createImage("/tW3.png");
          }
          
          catch (Exception exception)
          {
            exception.printStackTrace();
        }
        
        // ------- Masking Turning On Frames -----------------
        image.getRGB(frameCache[8-2],0, 64, 0, 0, 64, 32);
        image.getRGB(frameCache[8-2+1],0, 64, 0, 32, 64, 32);
        
        // ----- Masking Button On frames --------------
        image.getRGB(frameCache[8],0, 64, 64, 0, 64, 32);
        image.getRGB(frameCache[8+1],0, 64, 64, 32, 64, 32);
        image = null;
      }
      
      if(step ==9)
      {
          try
          {
             image = Image.createImage("/tR.png");
          }
          
          catch (Exception exception)
          {
            exception.printStackTrace();
        }
        
        // ---- Masking Rising -------
        image.getRGB(frameCache[12],0, 64, 0, 0, 64, 32);
        // Slots 12 to 17 are the three pairs that advanceFrame rotates through.
        image.getRGB(frameCache[13],0, 64, 0, 32, 64, 32);
        
        // ---- Masking Rising -------------------
        image.getRGB(frameCache[14],0, 64, 64, 0, 64, 32);
        image.getRGB(frameCache[15],0, 64, 64, 32, 64, 32);
        
        // ----- Mask switch up
        image.getRGB(frameCache[16],0, 64, 128, 0, 64, 32);
        image.getRGB(frameCache[17],0, 64, 128, 32, 64, 32);
        image = null;
      }
   }
   }
   
   /**
    * Rebuilds rows 0 to 9 of slot 0 from rows 1 to 10 of slot 1, where one row is 64 ints. Slot 1
    * is only read and those rows of slot 0 are fully overwritten, so repeated calls do not stack.
    * A state outside 0 to 3 changes nothing.
    */
   public void maskTiles(int state)
   {
       switch(state)
      {
         case 0:
         {
            // counter+64 reads one row further down. Counter 0 reads index 64, the first pixel of
            // row 1, and counter 639 reads index 703, the last pixel of row 10.
            for(int counter=0;counter<640;counter++)
            {
               // ----- Copying masking frames and back -
               frameCache[0][counter] = frameCache[0+1][counter+64];
            }
            
            break;
         }
         
         case 1:
         {
            for(int counter=0;counter<640;counter++)
            {
               // ----- Copying masking frames and back -
               frameCache[0][counter] = frameCache[0+1][counter+64];
               // Cases 1 to 3 also clear the bits set in their constant. None of the three
               // constants has bits above 23, so the alpha byte is kept.
               frameCache[0][counter] = frameCache[0][counter] & ~0x8f8f;
            }
            
           break;
         }
         
         case 2:
         {
            for(int counter=0;counter<640;counter++)
            {
               // ----- Copying masking frames and back -
               frameCache[0][counter] = frameCache[0+1][counter+64];
               frameCache[0][counter] = frameCache[0][counter] & ~0xff6fff;
            }
            
            break;
         }
         
         case 3:
         {
            for(int counter=0;counter<640;counter++)
            {
               // ----- Copying masking frames and back -
               frameCache[0][counter] = frameCache[0+1][counter+64];
               frameCache[0][counter] = frameCache[0][counter] & ~0xcfcf00;
            }
        }
      }
    }
    
    /**
     * Copies frame "previous" into frame "next" and then draws overlays from hudValues and
     * shotTimers into the copy. Both numbers are 1-based, so frame 3 uses slots 4 and 5. layout
     * packs the overlay placement. For example, 0x2A5 gives shift = 4, mirror = 1, repeat = 1 and
     * offset = 10.
     */
    public void copyTileVariant(int next, int previous, int layout)
    {
        // Frame numbers start at 1, so next 1 gives slots 0 and 1. A next or previous of 0 would
        // index slot -2 and throw ArrayIndexOutOfBoundsException.
        int nF1 = (next - 1) * 2;
        // ----- Next frames initialized -------
        int nF2 = nF1 + 1;
        
        // ----- Previous frames initialized ---
        int pF1 = (previous - 1) * 2;
        int pF2 = pF1 + 1;
        
        // ----- temp color
        int tempColor = 0;
        
        // ---------- Extracting bits 8-12, doubled ---
        byte shift = (byte)((layout >>> 8) & 0x1f);
        // Doubling turns the 5-bit fields into even column positions from 0 to 62, which still fit
        // in a byte. The same holds for offset below.
        shift *= 2;
        
        // ---- Extracting bit 7: mirror flag
        byte mirror = (byte)((layout >>> 7) & 0x1);
        
        // --- Extracting bits 5-6: number of copies --
        byte repeat = (byte)((layout >>> 5) & 0x3);
        
        // ---- Extracting bits 0-4, doubled
        byte offset = (byte)(layout & 0x1f);
        offset *= 2;
        
        // ---- Copying the frames from one to another ---
        for (int counter = 0; counter < 2048; counter++)
      {
           // Copy the whole frames
           frameCache[nF1][counter] = frameCache[pF1][counter];
           // Both halves are copied in full, so the slots of previous must hold 2048 ints. When
           // next equals previous, this step leaves the frame as it was before the overlays.
           frameCache[nF2][counter] = frameCache[pF2][counter];
        }
         
        // --- Drawing the overlay parts into the copied frames --
        
        for (byte counter1 = 0; counter1 < repeat; counter1++)
      {
          // hudValues is pasted only when repeat is exactly 1, so only for copy 0. With repeat 0
          // the outer loop never runs and the frame is a plain copy.
          if (repeat == 1)
          {
              // Strip rows 0 to 3 go into rows 3 down to 0 of the lower slot nF2, so they land
              // upside down, starting at column shift.
              for (int counter2 = 0; counter2 < 4; counter2++)
            {
               
                for (int arrayIndex = 0; arrayIndex < 10; arrayIndex++)
               {
                   
                   // Only the copy whose index equals mirror is drawn unmirrored. Every other copy
                   // is flipped left to right.
                   if ((mirror - counter1) == 0)
                  {
                      // ---- Forward ------------------------------------
                     tempColor = hudValues[((3-counter2)*10)+arrayIndex];
                  }
                  
                  else
                  {
                      // ---- Backward -----------------------------------
                     tempColor =  hudValues[((3-counter2)*10)+(10-arrayIndex-1)];
                  }
                  
                  // The index is row*64 + column. With shift 4, strip row 3, column 0 lands at
                  // index 0*64 + 0 + 4 = 4 of nF2.
                  frameCache[nF2][(counter2*64)+arrayIndex+shift] = tempColor;
               }
            }
            
            for (int counter2 = 4; counter2 < 18; counter2++)
         {
             for (int arrayIndex = 0; arrayIndex < 10; arrayIndex++)
            {
                if ((mirror - counter1) == 0)
               {
                  // ---- Forward ------------------------------------
                 tempColor = hudValues[((counter2)*10)+arrayIndex];
              }
              
              else
              {
                  // ---- Backward -----------------------------------
                 tempColor =  hudValues[((counter2)*10)+(10-arrayIndex-1)];
                    
              }
              
              // counter2-18+14 equals counter2-4, so strip rows 4 to 17 fill rows 0 to 13 of the
              // upper slot nF1 in order. Strip row 4, column 0 lands at index shift.
              frameCache[nF1][((counter2-18+14)*64)+arrayIndex+shift] = tempColor;
           }
        }
    }
    // ------------- upper part -------------------------
    for (int counter2 = 0; counter2 < 4; counter2++)
   {
       
       // The same row split as the hudValues strip applies, but each copy sits 26 columns right of
       // the previous one. With offset 10 and repeat 2, copy 0 spans columns 10 to 29 and copy 1
       // spans columns 36 to 55.
       for (int arrayIndex = 0; arrayIndex < 20; arrayIndex++)
      {
        
        // With mirror 1 and repeat 3, copy 1 is drawn forward while copies 0 and 2 are flipped.
        if ((mirror - counter1) == 0)
        {
            // ---- Forward ------------------------------------
           tempColor = shotTimers[((3-counter2)*20)+arrayIndex];
        }
        
        else
          {
              // ---- Backward -----------------------------------
             tempColor =  shotTimers[((3-counter2)*20)+(20-arrayIndex-1)];
        }
        
        frameCache[nF2][(counter2*64)+arrayIndex+offset+(counter1*26)] = tempColor;
     }
  }
  
  for (int counter2 = 4; counter2 < 18; counter2++)
 {
     for (int arrayIndex = 0; arrayIndex < 20; arrayIndex++)
      {
        if ((mirror - counter1) == 0)
         {
            // ---- Forward ------------------------------------
           tempColor = shotTimers[(counter2*20)+arrayIndex];
        }
        
        else
          {
              
              // ---- Backward -----------------------------------
             tempColor =  shotTimers[(counter2*20)+(20-arrayIndex-1)];
        }
        
       // For copy 1 with offset 10, strip row 4, column 0 lands at index 0*64 + 10 + 26 = 36 of
       // nF1.
       frameCache[nF1][((counter2-18+14)*64)+arrayIndex+offset+(counter1*26)] = tempColor;
     }
  }
}
}
    
    /**
     * Starting from 0, successive calls give frameOffset 2, 4, 0, 2 and so on. Slots 18 and 19
     * therefore show pairs 14/15, then 16/17, then 12/13 in turn.
     */
    public void advanceFrame()
    {
        // ---- Add 2 to frameOffset ---
     frameOffset += 2;
     
     // frameOffset steps by 2, so the first value above 4 is 6, which resets to 0. A starting
     // value other than 0, 2 or 4 would pick different slots.
     if(frameOffset>4)
     {
         // ----- Resetting the frameOffset --------
        frameOffset = 0;
     }
     
     int f1, f2;
     
     // ----- Initialized two integers for convinence.
     f1 = 12+frameOffset;
     f2 = 12+1+frameOffset;
     
     // ----- Copying to next frames
     frameCache[18] = frameCache[f1];
     // These lines share arrays rather than copy pixels. Slots 18 and 19 become the same arrays as
     // f1 and f2, so a write through either index shows in both. For example, copyTileVariant with
     // next 10 writes straight into the chosen pair. Whatever 18 and 19 held before is no longer
     // reached through those slots.
     frameCache[18+1] = frameCache[f2];
	}
}
