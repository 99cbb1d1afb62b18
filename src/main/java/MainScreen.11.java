import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen extends FullCanvas implements Runnable
{

	public String menuLabels[] = {
		"New Game", "Help", "Options", "About", "Quit", "choose", "back",
		"level", "screen", "sound", "music", "vibration", "full", "small",
		"on", "off", "move", "turn", "strafe", "fire", "change weapon",
		"map", "nightvision", "use item", "(switch,live charger)"
	};
	public boolean initialized;
	public boolean dirty;
	public short[] logoPixels = new short[1760];
	public byte clipMin = 0;
	public byte clipMax = 64;
	public short viewWidth = 128;
	/**
	 * The 32x32 size lets a cell pack as column | row << 5.
	 */
	public byte tileMap[][] = new byte[32][32];
	public byte introScript[] = {
		2, 74, 58, 64, 4, 0, 19, 28, -62, 119,
		43, 114, 23, 65, 27, -100, -71, -86, 0, 0
	};
	public Image contentImage;
	public int angleIndex;
	public int centerX;
	public int lastTime;
	public byte channelFlagsA[];
	public byte channelFlagsB[];
	public byte channelStates[];
	public byte channelModes[];
	public int channelOffsets[];
	public int channelLengths[];
	public byte channelAttrA[];
	public byte channelAttrB[];
	public byte bulletCount;
	public byte enemyCount;
	public byte cameraMode;
	public byte itemCount;
	public byte pendingX[];
	public byte colIndex[];
	public int depthBuffer[];
	public short columnInfo[];
	public byte columnMaterial[];
	public short textureAtlas[][];
	public short floorTexture2[];
	public short baseLight[];
	public short floorPixels[];
	public short doorPixels[];
	public short ceilingPixels[];
	public short edgeList[];
	public short drawOrder[];
	public int cellBits[][];
	public int enemyData[][];
	public short itemTable[][];

	/**
	 * Copies 8 - face rows of 4 pixels from edgeList into columns 14 to 17 of the texture after 26
	 * + 2 * column, going up from its row 5. Rows past the sixth go into rows 0 and up of texture
	 * 26 + 2 * column. Face 0 puts 6 rows in the second texture and 2 in the first, and face 2 or
	 * more fits in the second alone.
	 */
	public void drawWallFace(int face, int column)
	{
		int j = 26 + 2 * column;
		int k = j + 1;
		if(8 - face < 7)
		{
			for(int l = 0; l < 8 - face; l++)
			{
				for(int i1 = 0; i1 < 4; i1++)
					textureAtlas[k][(5 - l) * 32 + i1 + 14] = edgeList[l * 4 + i1];

			}

		} else
		{
			for(int i1 = 0; i1 < 6; i1++)
			{
				for(int j1 = 0; j1 < 4; j1++)
					textureAtlas[k][(5 - i1) * 32 + j1 + 14] = edgeList[i1 * 4 + j1];

			}

			for(int k1 = 6; k1 < 8 - face; k1++)
			{
				for(int l1 = 0; l1 < 4; l1++)
					textureAtlas[j][(k1 - 6) * 32 + l1 + 14] = edgeList[k1 * 4 + l1];

			}

		}
	}

	/**
	 * Fills columns 7 to 10 from drawOrder. Rows 0 to 6 of the first texture get source rows 1 to
	 * 7 in mode 0, or rows 6 down to 0 otherwise. Row 0 of the second texture gets source row 0 or
	 * 7.
	 */
	public void drawWallSlices(int mode, int column)
	{
		int j = 26 + 2 * column;
		int k = j + 1;
		if(mode == 0)
		{
			for(int l = 1; l < 8; l++)
			{
				for(int i1 = 0; i1 < 4; i1++)
					textureAtlas[j][(l - 1) * 32 + i1 + 7] = drawOrder[l * 4 + i1];

			}
			for(int j1 = 0; j1 < 1; j1++)
			{
				for(int k1 = 0; k1 < 4; k1++)
					textureAtlas[k][(0 - j1) * 32 + k1 + 7] = drawOrder[j1 * 4 + k1];

			}

		} else
		{
			for(int l1 = 1; l1 < 8; l1++)
			{
				for(int i2 = 0; i2 < 4; i2++)
					textureAtlas[j][(l1 - 1) * 32 + i2 + 7] = drawOrder[(7 - l1) * 4 + i2];

			}
			for(int j2 = 0; j2 < 1; j2++)
			{
				for(int k2 = 0; k2 < 4; k2++)
					textureAtlas[k][(0 - j2) * 32 + k2 + 7] = drawOrder[(7 - j2) * 4 + k2];

			}

		}
	}

	/**
	 * The 72x25 sheet for worlds 1 to 3 is split by x. baseLight is 36x25 = 900 pixels at x 0,
	 * ceilingPixels is 15x15 = 225 at x 36, and doorPixels is 21x22 = 462 at x 51, which ends at
	 * 72. All four buffers are reallocated on every call, so any other world value leaves them all
	 * zero.
	 */
	public void loadWallTextures(int world)
	{
		baseLight = new short[900];
		floorPixels = new short[900];
		doorPixels = new short[462];
		ceilingPixels = new short[225];
		if(world == 1)
		{
			try
			{
				contentImage = Image.createImage("/z1.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// If the PNG fails to load, contentImage is null here and drawImage throws.
			Graphics g1 = Image.createImage(72, 25).getGraphics();
			g1.drawImage(contentImage, 0, 0, 20);
			contentImage = null;
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			dg.getPixels(baseLight, 0, 36, 0, 0, 36, 25, 4444);
			dg.getPixels(ceilingPixels, 0, 15, 36, 0, 15, 15, 4444);
			for(int i = 0; i < baseLight.length; i++)
				if(baseLight[i] == -256)
					baseLight[i] = 0;

			// World 1 skips the -4081 ceiling remap that worlds 2 and 3 apply.
			for(int j = 0; j < ceilingPixels.length; j++)
			{
				if(ceilingPixels[j] == -256)
					ceilingPixels[j] = 0;
				if(ceilingPixels[j] == -4096)
					ceilingPixels[j] = -24336;
			}

			dg.getPixels(doorPixels, 0, 21, 51, 0, 21, 22, 4444);
			for(int j1 = 0; j1 < doorPixels.length; j1++)
			{
				if(doorPixels[j1] == -256)
					doorPixels[j1] = 0;
				if(doorPixels[j1] == -241)
					doorPixels[j1] = 12130;
				if(doorPixels[j1] == -16)
					doorPixels[j1] = 28514;
				if(doorPixels[j1] == -3856)
					doorPixels[j1] = -24686;
				if(doorPixels[j1] == -4081)
					doorPixels[j1] = -16400;
			}

			// Each world sets its own cameraMode bit (1, 2 or 4), and bits set by earlier loads
			// are never cleared here.
			cameraMode = (byte)(cameraMode & -2);
			cameraMode |= 1;
		}
		if(world == 2)
		{
			try
			{
				contentImage = Image.createImage("/z2.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(72, 25).getGraphics();
			g1.drawImage(contentImage, 0, 0, 20);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			dg.getPixels(baseLight, 0, 36, 0, 0, 36, 25, 4444);
			dg.getPixels(ceilingPixels, 0, 15, 36, 0, 15, 15, 4444);
			dg.getPixels(doorPixels, 0, 21, 51, 0, 21, 22, 4444);
			contentImage = null;
			for(int i = 0; i < baseLight.length; i++)
				if(baseLight[i] == -256)
					baseLight[i] = 0;

			for(int j = 0; j < ceilingPixels.length; j++)
			{
				if(ceilingPixels[j] == -256)
					ceilingPixels[j] = 0;
				if(ceilingPixels[j] == -4096)
					ceilingPixels[j] = -24336;
				if(ceilingPixels[j] == -4081)
					ceilingPixels[j] = 12287;
			}

			for(int i1 = 0; i1 < doorPixels.length; i1++)
			{
				if(doorPixels[i1] == -256)
					doorPixels[i1] = 0;
				if(doorPixels[i1] == -241)
					doorPixels[i1] = 12130;
				if(doorPixels[i1] == -16)
					doorPixels[i1] = 28514;
				if(doorPixels[i1] == -3856)
					doorPixels[i1] = -24686;
				if(doorPixels[i1] == -4081)
					doorPixels[i1] = -16400;
			}

			cameraMode = (byte)(cameraMode & -3);
			cameraMode |= 2;
		}
		if(world == 3)
		{
			try
			{
				contentImage = Image.createImage("/z3.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(72, 25).getGraphics();
			g1.drawImage(contentImage, 0, 0, 20);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			dg.getPixels(baseLight, 0, 36, 0, 0, 36, 25, 4444);
			dg.getPixels(ceilingPixels, 0, 15, 36, 0, 15, 15, 4444);
			dg.getPixels(doorPixels, 0, 21, 51, 0, 21, 22, 4444);
			contentImage = null;
			for(int i = 0; i < baseLight.length; i++)
				if(baseLight[i] == -256)
					baseLight[i] = 0;

			for(int j = 0; j < ceilingPixels.length; j++)
			{
				if(ceilingPixels[j] == -256)
					ceilingPixels[j] = 0;
				if(ceilingPixels[j] == -4096)
					ceilingPixels[j] = -24336;
				if(ceilingPixels[j] == -4081)
					ceilingPixels[j] = 12287;
			}

			for(int i1 = 0; i1 < doorPixels.length; i1++)
			{
				if(doorPixels[i1] == -256)
					doorPixels[i1] = 0;
				if(doorPixels[i1] == -241)
					doorPixels[i1] = 12130;
				if(doorPixels[i1] == -16)
					doorPixels[i1] = 28514;
				if(doorPixels[i1] == -3856)
					doorPixels[i1] = -24686;
				if(doorPixels[i1] == -4081)
					doorPixels[i1] = -16400;
			}

			cameraMode = (byte)(cameraMode & -5);
			cameraMode |= 4;
		}
	}

	/**
	 * floorTexture2 is not allocated here, so it must hold 704 entries for frame 1 and 720 for
	 * frames 2 and 3. Frame 3 reads the 15 rows of oS1.png below those of frame 2, and other
	 * values do nothing.
	 */
	public void loadSpriteFrame(int frame)
	{
		if(frame == 1)
		{
			try
			{
				contentImage = Image.createImage("/oS2.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(32, 22).getGraphics();
			g1.drawImage(contentImage, 0, 0, 20);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			contentImage = null;
			dg.getPixels(floorTexture2, 0, 32, 0, 0, 32, 22, 4444);
		}
		if(frame == 2)
		{
			try
			{
				contentImage = Image.createImage("/oS1.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(48, 15).getGraphics();
			g1.drawImage(contentImage, 0, 0, 20);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			contentImage = null;
			dg.getPixels(floorTexture2, 0, 48, 0, 0, 48, 15, 4444);
		}
		if(frame == 3)
		{
			try
			{
				contentImage = Image.createImage("/oS1.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Graphics g1 = Image.createImage(48, 15).getGraphics();
			g1.drawImage(contentImage, 0, -15, 20);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
			contentImage = null;
			dg.getPixels(floorTexture2, 0, 48, 0, 0, 48, 15, 4444);
		}
	}

	/**
	 * For each of the bulletCount pending cells, pendingX is the row and colIndex the column,
	 * matching cellBits[row][column]. The shift pairs pick the same fields renderFace reads for
	 * sides 1 to 4. An angleIndex outside 0 to 47 draws nothing.
	 */
	private void processPending()
	{
		for(byte j = 0; j < bulletCount; j++)
		{
			tileMap[pendingX[j]][colIndex[j]] = 2;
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
				if(cellBits[pendingX[j]][colIndex[j]] << 12 >>> 28 != 0)
					renderFace(3, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 5 >>> 28 != 0)
					renderFace(4, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 19 >>> 28 != 0)
					renderFace(2, colIndex[j], pendingX[j]);
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if(cellBits[pendingX[j]][colIndex[j]] << 12 >>> 28 != 0)
					renderFace(3, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 5 >>> 28 != 0)
					renderFace(4, colIndex[j], pendingX[j]);
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				if(cellBits[pendingX[j]][colIndex[j]] << 5 >>> 28 != 0)
					renderFace(4, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 28 >>> 28 != 0)
					renderFace(1, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 12 >>> 28 != 0)
					renderFace(3, colIndex[j], pendingX[j]);
				break;

			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				if(cellBits[pendingX[j]][colIndex[j]] << 5 >>> 28 != 0)
					renderFace(4, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 28 >>> 28 != 0)
					renderFace(1, colIndex[j], pendingX[j]);
				break;

			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				if(cellBits[pendingX[j]][colIndex[j]] << 28 >>> 28 != 0)
					renderFace(1, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 19 >>> 28 != 0)
					renderFace(2, colIndex[j], pendingX[j]);
				break;

			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				if(cellBits[pendingX[j]][colIndex[j]] << 28 >>> 28 != 0)
					renderFace(1, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 19 >>> 28 != 0)
					renderFace(2, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 5 >>> 28 != 0)
					renderFace(4, colIndex[j], pendingX[j]);
				break;

			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				if(cellBits[pendingX[j]][colIndex[j]] << 19 >>> 28 != 0)
					renderFace(2, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 12 >>> 28 != 0)
					renderFace(3, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 28 >>> 28 != 0)
					renderFace(1, colIndex[j], pendingX[j]);
				break;

			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				if(cellBits[pendingX[j]][colIndex[j]] << 19 >>> 28 != 0)
					renderFace(2, colIndex[j], pendingX[j]);
				if(cellBits[pendingX[j]][colIndex[j]] << 12 >>> 28 != 0)
					renderFace(3, colIndex[j], pendingX[j]);
				break;
			}
		}

	}

	private void renderFace(int kind, int column, int row)
	{
		int kindOffset = 0;
		int x1Offset = 0;
		int y1Offset = 0;
		int x2Offset = 0;
		int y2Offset = 0;
		int x3Offset = 0;
		int y3Offset = 0;
		int byteOffset = 0;
		int w2Base = 0;
		int w2Step = 0;
		int w3Base = 0;
		// per side: bit position of its wall type in the cell, its corner offsets and texture column start/direction
		switch(kind)
		{
		case 1:
			kindOffset = 28;
			x1Offset = 0;
			y1Offset = 0;
			x2Offset = 256;
			y2Offset = 0;
			x3Offset = 128;
			y3Offset = 0;
			byteOffset = 25;
			w2Base = 0;
			w2Step = 1;
			w3Base = 16;
			break;

		case 2:
			kindOffset = 19;
			x1Offset = 256;
			y1Offset = 0;
			x2Offset = 256;
			y2Offset = 256;
			x3Offset = 256;
			y3Offset = 128;
			byteOffset = 16;
			w2Base = 0;
			w2Step = 1;
			w3Base = 16;
			break;

		case 3:
			kindOffset = 12;
			x1Offset = 256;
			y1Offset = 256;
			x2Offset = 0;
			y2Offset = 256;
			x3Offset = 128;
			y3Offset = 256;
			byteOffset = 9;
			w2Base = 31;
			w2Step = -1;
			w3Base = 15;
			break;

		case 4:
			kindOffset = 5;
			x1Offset = 0;
			y1Offset = 256;
			x2Offset = 0;
			y2Offset = 0;
			x3Offset = 0;
			y3Offset = 128;
			byteOffset = 2;
			w2Base = 31;
			w2Step = -1;
			w3Base = 15;
			break;
		}
		// Each side keeps a 4-bit wall type in cellBits. Side 1 uses bits 0-3, side 2 bits 9-12,
		// side 3 bits 16-19 and side 4 bits 23-26, and 0 means no wall. The 3-bit material read
		// through byteOffset sits just above each type.
		int k = cellBits[row][column] << kindOffset >>> 28;
		int m = 0;
		boolean flag = false;
		switch(k)
		{
		case 7:
		case 8:
			loadItem(k, column, row);
			break;

		case 10:
		case 11:
		case 12:
		case 13:
			refreshCell(k, column, row);
			flag = true;
			break;

		case 14:
		case 15:
			loadEntry(k - 14, column, row);
			break;
		}
		// The texture slot is (type - 1) * 2, so type 14 gives 26 and type 15 gives 28, the same
		// textures drawWallFace and drawWallSlices fill for slots 0 and 1. The slot stays below
		// 64, which leaves bits 6 and up of columnInfo for the texture column.
		int l = (k - 1) * 2;
		projectPoint((column << 8) + x1Offset, (row << 8) + y1Offset);
		int x1 = centerX;
		int y1 = lastTime;
		projectPoint((column << 8) + x2Offset, (row << 8) + y2Offset);
		int x2 = centerX;
		int y2 = lastTime;
		// Types 10 to 13 are split at the projected middle of the side, and each half gets 16
		// texture columns. They count up from 0 and 16 for sides 1 and 2, and down from 31 and 15
		// for sides 3 and 4.
		if(flag)
		{
			projectPoint((column << 8) + x3Offset, (row << 8) + y3Offset);
			m = centerX;
		}
		// Faces whose first corner projects at or right of the second face away and are skipped.
		// This also keeps w2 above zero for the divisions below.
		if(x2 >= x1)
			return;
		int w1 = 0;
		// w2 is taken before x1 is clamped, so texture columns stay tied to the full face width.
		// With x2 = 10 and x1 = 42, w2 is 32 and w = 16 still maps to column 16 even when clipMax
		// cuts the face.
		int w2 = x1 - x2;
		int w3 = 0;
		int w4 = 0;
		// This is the slope of lastTime across the face, times 1024, so each column gets 1024 * y2
		// + w * xStep. The larger value wins the depthBuffer test.
		int xStep = 1024 * (y1 - y2) / w2;
		if(flag)
		{
			w3 = x1 - m;
			w4 = m - x2;
		}
		byte byte1 = (byte)(cellBits[row][column] << byteOffset >>> 29);
		// Only screen columns clipMin to clipMax - 1 are written, so depthBuffer, columnInfo and
		// columnMaterial need at least clipMax entries.
		if(x2 < clipMin)
			w1 = clipMin - x2;
		if(x1 > clipMax)
			x1 = clipMax;
		int visibleEnd = x1 - x2;
		if(flag)
		{
			for(int w5 = w1; w5 < visibleEnd; w5++)
			{
				int k1 = w5 * xStep + 1024 * y2;
				if(depthBuffer[x2 + w5] < k1)
				{
					depthBuffer[x2 + w5] = k1;
					if(w5 < w4)
						columnInfo[x2 + w5] = (short)(l | 64 * (w2Base + w2Step * (w5 << 4) / w4));
					else
						columnInfo[x2 + w5] = (short)(l | 64 * (w3Base + w2Step * (w5 - w4 << 4) / w3));
					columnMaterial[x2 + w5] = byte1;
				}
			}

		} else
		{
			for(int w6 = w1; w6 < visibleEnd; w6++)
			{
				int l1 = w6 * xStep + 1024 * y2;
				if(depthBuffer[x2 + w6] < l1)
				{
					depthBuffer[x2 + w6] = l1;
					columnInfo[x2 + w6] = (short)(l | 64 * ((w6 << 5) / w2));
					columnMaterial[x2 + w6] = byte1;
				}
			}

		}
	}

	/**
	 * Only the first entity whose field 3 equals column | row << 5 is mirrored into slot room.
	 * drawLayer runs only when its offsets differ from channelLengths. The patch is redrawn only
	 * when the entity index or state differs from channelFlagsB and channelModes. With no match
	 * nothing changes.
	 */
	private void loadEntry(int room, int column, int row)
	{
		int j = 0;
		int k = 0;
		boolean flag = false;
		for(byte byte0 = 0; byte0 < enemyCount; byte0++)
			if(enemyData[byte0][3] == (column | row << 5))
			{
				k = enemyData[byte0][0];
				j = k & 0x3ff;
				channelOffsets[room] = enemyData[byte0][4] | k << 4;
				if(j == 15)
					channelStates[room] = (byte)((8 * (enemyData[byte0][7] + 9)) / 80);
				if(j == 14)
					channelStates[room] = (byte)enemyData[byte0][7];
				channelFlagsA[room] = byte0;
				flag = true;
				break;
			}

		if(flag && channelOffsets[room] != channelLengths[room])
		{
			drawLayer(k, channelOffsets[room] & 0xf, 0, 0, room);
			channelLengths[room] = channelOffsets[room];
		}
		if(flag && (channelFlagsA[room] != channelFlagsB[room] || channelStates[room] != channelModes[room]))
		{
			if(j == 15)
				drawWallFace(channelStates[room], room);
			if(j == 14)
				drawWallSlices(channelStates[room], room);
			channelFlagsB[room] = channelFlagsA[room];
			channelModes[room] = channelStates[room];
		}
	}

	/**
	 * map is 7 or 8 and uses channel slot map - 7. The key is column | row << 5 | map << 10, so
	 * coordinates must stay below 32. The row is rebuilt only when the first matching entry
	 * differs from the last one built.
	 */
	private void loadItem(int map, int column, int row)
	{
		int l = column | row << 5 | map << 10;
		boolean flag = false;
		byte byte0 = 0;
		short word0 = 0;
		for(byte byte1 = 0; byte1 < itemCount; byte1++)
			if(itemTable[byte1][0] == l)
			{
				channelAttrA[map - 7] = (byte)itemTable[byte1][0];
				if(channelAttrA[map - 7] != channelAttrB[map - 7])
					flag = true;
				byte0 = (byte)itemTable[byte1][1];
				word0 = itemTable[byte1][2];
				break;
			}

		if(flag)
		{
			buildTileRow(map, byte0, word0);
			channelAttrB[map - 7] = channelAttrA[map - 7];
		}
	}

}
