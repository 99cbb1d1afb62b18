import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas
     implements Runnable {

  public boolean nightVision;
  public boolean bordered;
  public boolean needsRedraw;
  public boolean debugDump;
  public byte clipRight = 64;
  public byte depthDivisor = 32;
  public byte cameraHeight = 39;
  public byte farDepth = 4;
  public byte firstColumn = 1;

  public byte markerCount;
  public byte []pendingY;
  public byte[] pendingX;
  public byte[] markerIds;

  public short screenWidth = 128;
  public short []sinTable;
  public short []cosTable;

  public int angleIndex;
  public int []shadeTable;
  public int []frameBuffer;
  public int [][]cellFlags;
  public int [][]blockTiles;

  public int playerX;
  public int playerY;

  public int cCel;
  public int scanIndex;

  public Player player;
  public byte wallCount;

  private void renderFrame() {
    if (frameBuffer == null)
      return;
    //Local variables
    //--------------------------------------------
    int[] depthSteps;
    int[] stepWidths;
    if (bordered) {
    depthSteps = new int[] {
      0, 0, 63488, 47104, 37274, 30720, 26039, 22528,
      19797, 17613, 15825, 14336, 13076, 11995, 11059, 10240,
      9517, 8875, 8300, 7782, 7314, 6889, 6500, 6144,
      5816, 5514, 5234, 4974, 4732, 4506, 3266, 2048,
      1024
    };
    stepWidths = new int[] {
      0, 0, 43691, 32768, 26214, 21845, 18725, 16384,
      14564, 13107, 11916, 10923, 10082, 9362, 8738, 8192,
      7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461,
      5243, 5041, 4855, 4681, 4520, 4369, 3542, 2731,
      2048
    };
    } else {
    depthSteps = new int[] {
      0, 0, 85333, 63488, 50381, 41643, 35401, 30720,
      27079, 24166, 21783, 19797, 18117, 16677, 15428, 14336,
      13372, 12516, 11749, 11059, 10435, 9868, 9350, 8875,
      8438, 8034, 7661, 7314, 6991, 6690, 6408, 6144,
      5896, 5662, 5442, 5234, 5037, 4851, 4674, 4506,
      3195, 2048, 1000
    };
    stepWidths = new int[] {
      0, 0, 43691, 32768, 26214, 21845, 18725, 16384,
      14564, 13107, 11916, 10923, 10082, 9362, 8738, 8192,
      7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461,
      5243, 5041, 4855, 4681, 4520, 4369, 4228, 4096,
      3972, 3855, 3745, 3641, 3542, 3449, 3361, 3277,
      2621, 2048, 1524
    };
    }
    int viewXb, viewYb;
    int ceilingRow, floorRow;
    int sx, sy, dX, dY;
    int y, x, i, shade;
    //-------------------------------------------
    viewXb = (playerX << 10);
    // Positions are scaled so that the cell index is value >> 18. For example, playerX = 300 gives
    // 307200, which is cell 1.
    viewYb = (playerY << 10);
    int viewXbi, viewYbi;
    byte []markerBuffer = new byte[screenWidth + 4];
    // pendingY, pendingX and markerBuffer need at least screenWidth + 4 slots. A -1 marks a column
    // with no hit yet.
    for (i = 0; i < (screenWidth + 4); i ++) {
      pendingY[i] = -1;
      markerBuffer[i] = -1;
    }
    int step1, step2;
    int dX2, dY2;
    // Rows beyond the drawn range: only the two edge slots record the first cell hit.
    for (y = cameraHeight + 3; y > cameraHeight; y--) {
      // depthSteps and stepWidths are indexed by y up to cameraHeight + 3 here. A larger y gives
      // a smaller offset from the player, so rows run outward and each slot keeps the closest hit.
      sx = viewXb + ((depthSteps[y]*sinTable[angleIndex]) >> 4);
      sy = viewYb - ((depthSteps[y]*cosTable[angleIndex]) >> 4);
      step1 = ((stepWidths[y]*sinTable[angleIndex]*clipRight) >> 9);
      step2 = ((stepWidths[y]*cosTable[angleIndex]*clipRight) >> 9);
      viewXbi = sx;
      viewYbi = sy;
      // The edge samples sit clipRight column steps either side of the centre line. With the
      // defaults that is twice the half-span of the main pass (depthDivisor steps).
      dX = sx + step2;
      dY = sy + step1;

      if (pendingY[screenWidth + 1] == -1) {

        // Cell indices are never bounds-checked, so every sample must land inside cellFlags.
        cCel = (cellFlags[(dY >> 18)] [(dX >> 18)]);
        if ((cCel & 128) > 0) {
          pendingY[screenWidth + 1] = (byte)(dY >> 18);
          pendingX[screenWidth + 1] = (byte) (dX >> 18);
        }else
        if ((cCel & 256) > 0) markerBuffer[screenWidth + 1] = (byte)((cCel << 11) >>> 27);
      }

      dX2 = viewXbi - step2;
      dY2 = viewYbi - step1;

      if (pendingY[screenWidth + 3] == -1) {
        cCel = (cellFlags[(dY2 >> 18)] [(dX2 >> 18)]);
        if ((cCel & 128) > 0) {
          pendingY[screenWidth + 3] = (byte)(dY2 >> 18);
          pendingX[screenWidth + 3] = (byte) (dX2 >> 18);
        }else
        if ((cCel & 256) > 0) markerBuffer[screenWidth + 3] = (byte)((cCel << 11) >>> 27);
      }
    }
    for (y = cameraHeight; y > farDepth; y--) {
      sx = viewXb +((depthSteps[y]*sinTable[angleIndex]) >> 4);
      sy = viewYb -((depthSteps[y]*cosTable[angleIndex]) >> 4);
      dX2 = ((stepWidths[y]*cosTable[angleIndex]) >> 9);
      dY2 = ((stepWidths[y]*sinTable[angleIndex]) >> 9);
      dX = sx - (dX2 * depthDivisor);
      dY = sy - (dY2 * depthDivisor);



      // floorRow is row y + 40 and ceilingRow is row 39 - y, mirror rows in an 80-row, 128-wide
      // buffer. The "|" acts as "+" only while x < 128 and cameraHeight <= 39.
      floorRow = (y << 7) + 5120;
      //Find the y-offset in the frame buffer.
      ceilingRow = ((39 - y) << 7);
      // Each sample fills two neighbouring pixels in two rows.
      sx = floorRow - 1;
      // Because x - 1 is written as well, firstColumn must be at least 1; at x = 0 this reaches
      // back a row, or to index -1 at y = 39.
      sy = ceilingRow - 1;
      for (x = firstColumn; x < screenWidth; x += 2) {
        dX += dX2;
        dY += dY2;

        if (pendingY[x] == -1) {
          cCel = cellFlags [(dY >> 18)][(dX >> 18)];

          // Bits 13-15 of the cell pick one of eight shades.
          shade = nightVision ? 0xB000FF00 : shadeTable[(cCel << 16) >>> 29];

          // The low nine bits select the pattern. Texture coordinates take bits 13-17 of dX and dY
          // (0..31) and index a 32 x 32 blockTiles row. Cases 126, 380 and 382 use dX as the row;
          // the rest use dY.
          switch ( (cCel & 0x1FF) ) {
            case 0: {
            	frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
            	frameBuffer[sx + x] = frameBuffer[floorRow | x] = 0xF0808070 & shade;
            	break;
            }  
            case 126 : { frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
                         frameBuffer[floorRow | x] = frameBuffer[sx + x] = blockTiles[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & shade;
                         break;}
                                             

            case 8: { frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
                      frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[0][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
                      
                      break;}
            
            case 9 : { frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = blockTiles[1][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
                       frameBuffer[sx + x] = frameBuffer[floorRow | x] = 0xF0808070 & shade;
                       break;}

            case 125 : { frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = blockTiles[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
                         frameBuffer[floorRow | x] = frameBuffer[sx + x] = blockTiles[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
                         break;}

            case 10 : { frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = blockTiles[3][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
                        frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[3][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
                        break;}

            case 127 : {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
              break;
            }

            // Cases 378-383 have bit 8 set, and they also store bits 16-20 of the cell as a
            // marker.
            case 378: {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = 0xF0808070 & shade;
              markerBuffer[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 379: {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = blockTiles[1][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = 0xF0808070 & shade;
              markerBuffer[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 380: {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = blockTiles[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & shade;
              markerBuffer[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 381: {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = blockTiles[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
              markerBuffer[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 382: {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & shade;
              markerBuffer[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 383: {
              frameBuffer[ceilingRow | x] = frameBuffer[sy + x] = 0xF0808080 & shade;
              frameBuffer[sx + x] = frameBuffer[floorRow | x] = blockTiles[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & shade;
              markerBuffer[x] = (byte)((cCel << 11) >>> 27);
              break;
            }
            // Any other value records the cell and stops sampling in this column.
            default : pendingY[x] = (byte)(dY >> 18);
                      pendingX[x] = (byte)(dX >> 18);
                      break;
          }
        }
      }
    }

    // Compact the recorded hits, dropping repeats of the same cell.
    wallCount = 0;
    scanIndex = 1;
    // Only odd slots are read. At least one must hold a non-negative row, or this scan runs off
    // the array.
    while (pendingY[scanIndex] < 0) {
      scanIndex += 2;
    }

    // Saved before the loop, because the writes start at index 1 and can overwrite this slot.
    byte firstRow = pendingY[scanIndex];
    byte firstCol = pendingX[scanIndex];

    ++ wallCount;

    // A hit is dropped only when it equals the slot two back. wallCount stays below i, so the
    // unread slots ahead stay intact. The list ends up in slots 0..wallCount-1.
    for ( i = scanIndex + 2; i < (screenWidth + 4); i += 2) {
      if (pendingY[i] != -1) {
        if ((pendingY[i] == pendingY[i - 2]) && (pendingX[i] == pendingX[i - 2]))
          continue;
        else {
          pendingY[wallCount] = pendingY[i];
          pendingX[wallCount] = pendingX[i];
          wallCount ++;
        }
      }
    }
    pendingY[0] = firstRow;
    pendingX[0] = firstCol;
    markerCount = 0;

    scanIndex = 0;
    while ((scanIndex < (screenWidth + 4)) && (markerBuffer[scanIndex] < 0)) scanIndex ++;
    // Walk the remaining markers, skipping -1's and repeats of the previous one.
    if (scanIndex < (screenWidth + 4)) {
      // The first marker can sit at any index; after it, only slots of the same parity are read.
      // The markers end up in markerIds[0..markerCount-1].
      markerIds[markerCount] = markerBuffer[scanIndex];
      ++ markerCount;
      for (i = scanIndex + 2; i < (screenWidth + 4); i += 2) {
        // The repeat test compares with the slot two back even when that slot is -1, so a value
        // that recurs after a gap is kept.
        if (markerBuffer[i] == -1)
          continue;
        else
          if (markerBuffer[i] == markerBuffer[i - 2])
            continue;
          else {
            markerIds[markerCount] = markerBuffer[i];
            markerCount++;
          }
      }
    }  
    if (debugDump) {
    System.out.println("-----------------------------------------");
    for (i = 0; i < markerBuffer.length; i ++) {
      System.out.println(""+i+" x="+markerBuffer[i]+" nD="+markerCount);
    }
     debugDump = false;
      }
  }
}
