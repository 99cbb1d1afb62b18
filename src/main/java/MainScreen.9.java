import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen extends FullCanvas implements Runnable
{

	public String[] menuLabels = {"New Game",
		                           "Help",
		                           "Options",
		                           "About",
		                           "Quit",
		                           "choose",
		                           "back",
		                           "level",
		                           "screen",
		                           "sound",
		                           "music",
		                           "vibration",
		                           "full",
		                           "small",
		                           "on",
		                           "off",
		                           "move",
		                           "turn",
		                           "strafe",
		                           "fire",
		                           "change weapon",
		                           "map",
		                           "nightvision",
		                           "use item",
		                           "(switch,live charger)"};

	public short[] pixelBuffer = new short[1760];
	public short viewSize = 128;

	// sprite sheet being unpacked
	public Image sheetImage;

	/**
	 * loadSprites never allocates textureAtlas or blockTiles. The caller must fill them
	 * beforehand: textureAtlas needs at least 34 entries of 512 shorts, blockTiles 3 entries of
	 * 1024.
	 */
	public short[][] textureAtlas;
	public short[][] blockTiles;
	public short[][] ceilingAtlas;
	public short[][] monsterSprites;
	public short[][] itemAtlas;

	public short[] hudSprites;
	public short[] edgeList;
	public short[] hudBars;
	public short[] drawOrder;
	public short[] cursorTiles;
	public short[] highlightTiles;
	public short[] borderTiles;
	public short[][] frameData;
	public short[] exitList;
	public short[] hudCursor;

	// unpacks the sprite sheets with indices l (inclusive) to u (exclusive) into RGB4444 pixel arrays
	public void loadSprites(int l, int u)
	{
		// Assets run in ascending order and later ones overwrite shared slots: asset 10 replaces
		// textureAtlas[16..17] from asset 1, and asset 9 replaces textureAtlas[6..9] from asset 8.
		// Indices outside 0..10 do nothing.
		for (int asset=l;asset<u;asset++)
		{
			if (asset == 0)
			{
				// createImage is static, so calling it through sheetImage works even while the
				// field is null. If loading fails, the exception is only printed and sheetImage
				// stays null, so the drawImage below throws.
				try {sheetImage=(sheetImage.createImage("/tW0.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				// The scratch image is the read window. Anchor 20 is TOP|LEFT, so the sheet's
				// top-left corner lands at the given offset.
				Image texture = Image.createImage(32,32);

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				// Each 32x32 tile is split into two 32x16 halves of 512 shorts. Scan length equals
				// width, so the rows are packed with no gaps.
				dG.getPixels(textureAtlas[0],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[1],0,32,0,16,32,16,4444);

				// Drawing at x -32 puts sheet columns 32..63 into the window, so the same reads
				// now pick up the next tile.
				apparatus.drawImage(sheetImage, 0-32, 0, 20);

				dG.getPixels(textureAtlas[2],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[3],0,32,0,16,32,16,4444);

				// Dropping the reference lets the sheet be collected before the next file loads.
				sheetImage = null;
			}

			if (asset == 1)
			{
				try {sheetImage=(sheetImage.createImage("/tW1.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				dG.getPixels(textureAtlas[30],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[31],0,32,0,16,32,16,4444);

				// The same first tile also goes into slots 16 and 17.
				dG.getPixels(textureAtlas[16],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[17],0,32,0,16,32,16,4444);

				apparatus.drawImage(sheetImage, 0-32, 0, 20);

				dG.getPixels(textureAtlas[32],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[33],0,32,0,16,32,16,4444);

				apparatus.drawImage(sheetImage, 0-64, 0, 20);

				dG.getPixels(textureAtlas[4],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[5],0,32,0,16,32,16,4444);

				sheetImage = null;
			}


			if (asset == 2)
			{
				try {sheetImage=(sheetImage.createImage("/tB.png"));}
				catch (Exception e)
				{e.printStackTrace();}
				Image texture = Image.createImage(64,32);

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				// Whole 32x32 tiles of 1024 shorts; the second tile starts at column 32.
				dG.getPixels(blockTiles[1],0,32,0,0,32,32,4444);
				dG.getPixels(blockTiles[2],0,32,32,0,32,32,4444);

				sheetImage = null;
			}


			if (asset == 3)
			{
				try {sheetImage=(sheetImage.createImage("/tB2.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				dG.getPixels(blockTiles[0],0,32,0,0,32,32,4444);

				sheetImage = null;
			}

			if (asset==4)
			{
				// Assets 5 and 6 write into arrays made here (monsterSprites[6],
				// ceilingAtlas[26..29]), so asset 4 must run first; running it again replaces both
				// arrays and drops what 5 and 6 loaded.
				ceilingAtlas = new short[30][];

				ceilingAtlas[0] = new short[10*9];
				ceilingAtlas[1] = new short[21*10];
				ceilingAtlas[2] = new short[31*6];
				ceilingAtlas[3] = new short[13*11];
				ceilingAtlas[4] = new short[23*11];
				ceilingAtlas[5] = new short[29*5];
				ceilingAtlas[6] = new short[12*16];
				ceilingAtlas[7] = new short[13*13];
				ceilingAtlas[8] = new short[9*9];
				ceilingAtlas[9] = new short[22*11];
				ceilingAtlas[10] = new short[26*4];
				ceilingAtlas[11] = new short[15*27];
				ceilingAtlas[12] = new short[8*3];
				ceilingAtlas[13] = new short[12*28];
				ceilingAtlas[14] = new short[9*9];
				ceilingAtlas[15] = new short[22*11];
				ceilingAtlas[16] = new short[26*4];
				ceilingAtlas[17] = new short[16*9];
				ceilingAtlas[18] = new short[20*9];
				ceilingAtlas[19] = new short[18*12];
				ceilingAtlas[20] = new short[10*6];
				ceilingAtlas[21] = new short[18*12];
				ceilingAtlas[22] = new short[18*12];
				ceilingAtlas[23] = new short[19*18];
				ceilingAtlas[24] = new short[20*20];
				ceilingAtlas[25] = new short[16*10];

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

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				dG.getPixels(ceilingAtlas[0],0,10,0,0,10,9,4444);
				dG.getPixels(ceilingAtlas[1],0,21,10,0,21,10,4444);
				dG.getPixels(ceilingAtlas[2],0,31,0,10,31,6,4444);
				dG.getPixels(ceilingAtlas[3],0,13,0,16,13,11,4444);
				dG.getPixels(ceilingAtlas[4],0,23,13,16,23,11,4444);

				dG.getPixels(ceilingAtlas[6],0,12,31,0,12,16,4444);
				dG.getPixels(ceilingAtlas[7],0,13,43,0,13,13,4444);

				dG.getPixels(ceilingAtlas[9],0,22,36,16,22,11,4444);
				dG.getPixels(ceilingAtlas[11],0,15,58,0,15,27,4444);
				dG.getPixels(ceilingAtlas[12],0,8,42,13,8,3,4444);

				// The window now starts at sheet row 26, so a read at y 1 is sheet row 27.
				apparatus.drawImage(sheetImage, 0, 0 - 26, 20);

				dG.getPixels(ceilingAtlas[5],0,29,0, 1,29,5,4444);
				dG.getPixels(ceilingAtlas[8],0,9,51, 11,9,9,4444);
				dG.getPixels(ceilingAtlas[10],0,26,38, 1,26,4,4444);
				dG.getPixels(ceilingAtlas[13],0,12,64, 1,12,28,4444);
				dG.getPixels(ceilingAtlas[14],0,9,0, 6,9,9,4444);
				dG.getPixels(ceilingAtlas[15],0,22,9, 6,22,11,4444);
				dG.getPixels(ceilingAtlas[16],0,26,0, 17,26,4,4444);
				dG.getPixels(ceilingAtlas[17],0,16,31, 5,16,9,4444);
				dG.getPixels(ceilingAtlas[18],0,20,31, 14,20,9,4444);
				dG.getPixels(ceilingAtlas[20],0,10,47, 5,10,6,4444);


				apparatus.drawImage(sheetImage, 0, 0 - 47, 20);

				dG.getPixels(ceilingAtlas[19],0,18,0,0,18,12,4444);
				dG.getPixels(ceilingAtlas[21],0,18,18,2,18,12,4444);
				dG.getPixels(ceilingAtlas[22],0,18,36,2,18,12,4444);
				dG.getPixels(ceilingAtlas[23],0,19,0,14,19,18,4444);
				dG.getPixels(ceilingAtlas[24],0,20,19,14, 20,20,4444);
				dG.getPixels(ceilingAtlas[25],0,16,39,14,16,10,4444);

				dG.getPixels(monsterSprites[0],0,20,55,8,20,11,4444);
				dG.getPixels(monsterSprites[1],0,20,55,19,20,11,4444);
				dG.getPixels(monsterSprites[2],0,10,39,24,10,11,4444);


				// The window now starts at sheet column 76, row 47.
				apparatus.drawImage(sheetImage, 0 - 76, 0 - 47, 20);

				dG.getPixels(monsterSprites[8],0,14,0,0,14,16,4444);


				apparatus.drawImage(sheetImage, 0, 0 - 77, 20);

				dG.getPixels(monsterSprites[5],0,12,0,4,12,11,4444);
				dG.getPixels(monsterSprites[4],0,10,12,4,10,11,4444);
				dG.getPixels(monsterSprites[3],0,10,49,4,10,11,4444);
				dG.getPixels(monsterSprites[7],0,18,23,5,18,10,4444);

				sheetImage = null;
			}

			if (asset==5)
			{
				itemAtlas = new short[7][];
				itemAtlas[0] = new short[9*33];
				itemAtlas[1] = new short[7*8];
				itemAtlas[2] = new short[7*8];
				itemAtlas[3] = new short[7*8];
				itemAtlas[4] = new short[4*3];
				itemAtlas[5] = new short[4*3];

				itemAtlas[6] = new short[15*14];


				try {sheetImage=(sheetImage.createImage("/o.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(20,45);

				Graphics apparatus = texture.getGraphics();

				// The window starts at sheet column 76.
				apparatus.drawImage(sheetImage, 0-76, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				dG.getPixels(itemAtlas[0],0,9,0,11,9,33,4444);
				dG.getPixels(itemAtlas[1],0,7,2,3,7,8,4444);
				dG.getPixels(itemAtlas[2],0,7,9,0,7,8,4444);
				dG.getPixels(itemAtlas[3],0,7,9,8,7,8,4444);
				dG.getPixels(itemAtlas[4],0,4,12,16,4,3,4444);
				dG.getPixels(itemAtlas[5],0,4,5,0,4,3,4444);

				short[] dBuffer = new short[210];

				// Same origin (2,3) and width as itemAtlas[1], but 30 rows tall, so the two share
				// their top 8 rows. In sheet coordinates this is column 78, row 3.
				dG.getPixels(dBuffer,0,7,2,3,7,30,4444);

				// store the 7x30 block transposed as 30x7
				for (byte y = 0;y < 7;y++) {
				// Transpose: the strip is read 7 wide and 30 tall, then stored 30 wide and 7 tall.
				// For example, destination (x=5, y=2) takes source row 5, column 2, which is
				// dBuffer[37]. Byte counters are enough because both limits are under 128.
				for (byte x = 0;x < 30;x++) {
					monsterSprites[6][y*30 +x] = dBuffer[x*7+y];}}


				apparatus.drawImage(sheetImage, 0-59, 0-78, 20);

				dG.getPixels(itemAtlas[6],0,15,0,0, 15,14,4444);


				sheetImage = null;
			}

			if (asset==6)
			{
				ceilingAtlas[26] = new short[5*16];
				ceilingAtlas[27] = new short[16*3];
				ceilingAtlas[28] = new short[16*3];
				ceilingAtlas[29] = new short[16*20];

				try {sheetImage=(sheetImage.createImage("/oS2.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,20+8);

				Graphics apparatus = texture.getGraphics();

				// The window starts at sheet row 22, so ceilingAtlas[29] at y 8 is sheet row 30.
				apparatus.drawImage(sheetImage, 0, 0-22, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				dG.getPixels(ceilingAtlas[26],0,16,16,0,16,5,4444);
				dG.getPixels(ceilingAtlas[27],0,16,16,5,16,3,4444);
				dG.getPixels(ceilingAtlas[28],0,16,0,0,16,3,4444);
				dG.getPixels(ceilingAtlas[29],0,16,16,8,16,20,4444);


				sheetImage = null;
			}

			if (asset == 7)
			{
				hudSprites=new short[28*20];
				edgeList=new short[4*8];
				hudBars=new short[16*10];

				drawOrder=new short[4*8];

				cursorTiles = new short[6*16];
				highlightTiles = new short[6*16];


				borderTiles = new short[32*4];

				frameData = new short[4][];
				frameData[0] = new short[26*2];
				frameData[1] = new short[26*2];
				frameData[2] = new short[26*2];
				frameData[3] = new short[26*2];

				exitList = new short[10*9];

				hudCursor = new short[5*9];

				try {sheetImage=(sheetImage.createImage("/tS.png"));}
				catch (Exception e)
				{e.printStackTrace();}
				Image openQuote = Image.createImage(64,32);



				Graphics closeQuote = openQuote.getGraphics();
				closeQuote.drawImage(sheetImage, 0,0,20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(closeQuote);

				dG.getPixels(hudSprites,0,28,0,0,28,20,4444);
				dG.getPixels(edgeList,0,4,0,20,4,8,4444);
				dG.getPixels(hudBars,0,16,4,20,16,10,4444);

				// This 4x8 block lies inside the hudBars region, so the two arrays share pixels.
				dG.getPixels(drawOrder,0,4,5,21,4,8,4444);

				dG.getPixels(cursorTiles,0,6,41,0, 6,16,4444);

				dG.getPixels(highlightTiles,0,6,28,16,6,16,4444);

				dG.getPixels(borderTiles,0,32,28,12,32,4,4444);

				// Four consecutive 2-row strips at rows 16, 18, 20 and 22.
				dG.getPixels(frameData[0],0,26,34,16, 26,2,4444);

				dG.getPixels(frameData[1],0,26,34,18, 26,2,4444);

				dG.getPixels(frameData[2],0,26,34,20, 26,2,4444);

				dG.getPixels(frameData[3],0,26,34,22, 26,2,4444);

				dG.getPixels(exitList,0,10,28,0, 10,9,4444);

				dG.getPixels(hudCursor,0,5,20,20, 5,9,4444);


				sheetImage = null;
			}

			if (asset == 8)
			{
				try {sheetImage=(sheetImage.createImage("/tW2.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(64,32);

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				// The right half goes to slots 8 and 9, the left half to 6 and 7.
				dG.getPixels(textureAtlas[8],0,32,32,0,32,16,4444);
				dG.getPixels(textureAtlas[9],0,32,32,16,32,16,4444);

				dG.getPixels(textureAtlas[6],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[7],0,32,0,16,32,16,4444);

				sheetImage = null;
			}

			if (asset == 9)
			{
				try {sheetImage=(sheetImage.createImage("/tW3.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics apparatus = texture.getGraphics();

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				apparatus.drawImage(sheetImage, 0, 0, 20);

				dG.getPixels(textureAtlas[6],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[7],0,32,0,16,32,16,4444);

				apparatus.drawImage(sheetImage, 0-32, 0, 20);

				dG.getPixels(textureAtlas[8],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[9],0,32,0,16,32,16,4444);


				sheetImage = null;
			}

			if (asset == 10)
			{
				try {sheetImage=(sheetImage.createImage("/tR.png"));}
				catch (Exception e)
				{e.printStackTrace();}

				Image texture = Image.createImage(32,32);

				Graphics apparatus = texture.getGraphics();

				apparatus.drawImage(sheetImage, 0, 0, 20);

				DirectGraphics dG = DirectUtils.getDirectGraphics(apparatus);

				dG.getPixels(textureAtlas[12],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[13],0,32,0,16,32,16,4444);

				apparatus.drawImage(sheetImage, 0-32, 0, 20);

				dG.getPixels(textureAtlas[14],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[15],0,32,0,16,32,16,4444);

				apparatus.drawImage(sheetImage, 0-64, 0, 20);

				dG.getPixels(textureAtlas[16],0,32,0,0,32,16,4444);
				dG.getPixels(textureAtlas[17],0,32,0,16,32,16,4444);


				sheetImage = null;
			}
		}
	}

	// copies part of textureAtlas[1] into textureAtlas[0], optionally masking the colour channels
	public void applyTileMask(int enScale) {
		// Only values 0..3 do anything. Each case copies 160 shorts (5 rows of 32) from row 1 of
		// textureAtlas[1], which is tile rows 17..21, into rows 0..4 of textureAtlas[0]. The rest
		// of textureAtlas[0] is left unchanged.
		switch (enScale) {

		case 0: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32]; }
			break;


		case 1: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32];
			// ARGB4444 mask: alpha is kept and green and blue are capped at 7. For example, 0xF8CA
			// becomes 0xF842. The cast is needed because & produces an int.
			textureAtlas[0][b] = (short)((textureAtlas[0][b]) & (0xff77) ); }

			break;


		case 2: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32];
			// Red and blue are cleared and green keeps bits 3 and 0, so 0xF8CA becomes 0xF080.
			textureAtlas[0][b] = (short)((textureAtlas[0][b]) & (0xf090) ); }

			break;


		case 3: for (int b = 0;b < 160;b++)
			{ textureAtlas[0][b] = textureAtlas[1][b + 32];
			// Blue is kept and red and green are capped at 3, so 0xF8CA becomes 0xF00A.
			textureAtlas[0][b] = (short)((textureAtlas[0][b]) & (0xf33f) ); }

			break;


		}
	}
}
