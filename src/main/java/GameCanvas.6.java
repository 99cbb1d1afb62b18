import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas
     implements Runnable {

  public boolean flatShading;
  public boolean darkTheme;
  public boolean needsRedraw;
  public boolean debugDump;
  public byte clipRight = 64;
  public byte depthDivisor = 32;
  public byte gravityLimit = 39;
  public byte jumpStrength = 4;
  public byte difficulty = 1;

  public byte nDir;
  public byte []enemyStates;
  public byte[] colIndices;
  public byte[] fxState;

  public short screenWidth = 128;
  public short []sinTable;
  public short []cosTable;

  public int angleIndex;
  public int []shadeTable;
  public int []frameBuffer;
  public int [][]cellFlags;
  public int [][]PostPro;

  public int playerX;
  public int playerY;

  public int cCel;
  public int msgTim;

  public Player player;
  public byte ammoCap;

  private void renderFrame() {
    if (frameBuffer == null)
      return;
    //Local variables
    //--------------------------------------------
    int[] _ZFrame;
    int[] _ZLine;
    if (darkTheme) {
    _ZFrame = new int[] {
      0, 0, 63488, 47104, 37274, 30720, 26039, 22528,
      19797, 17613, 15825, 14336, 13076, 11995, 11059, 10240,
      9517, 8875, 8300, 7782, 7314, 6889, 6500, 6144,
      5816, 5514, 5234, 4974, 4732, 4506, 3266, 2048,
      1024
    };
    _ZLine = new int[] {
      0, 0, 43691, 32768, 26214, 21845, 18725, 16384,
      14564, 13107, 11916, 10923, 10082, 9362, 8738, 8192,
      7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461,
      5243, 5041, 4855, 4681, 4520, 4369, 3542, 2731,
      2048
    };
    } else {
    _ZFrame = new int[] {
      0, 0, 85333, 63488, 50381, 41643, 35401, 30720,
      27079, 24166, 21783, 19797, 18117, 16677, 15428, 14336,
      13372, 12516, 11749, 11059, 10435, 9868, 9350, 8875,
      8438, 8034, 7661, 7314, 6991, 6690, 6408, 6144,
      5896, 5662, 5442, 5234, 5037, 4851, 4674, 4506,
      3195, 2048, 1000
    };
    _ZLine = new int[] {
      0, 0, 43691, 32768, 26214, 21845, 18725, 16384,
      14564, 13107, 11916, 10923, 10082, 9362, 8738, 8192,
      7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461,
      5243, 5041, 4855, 4681, 4520, 4369, 4228, 4096,
      3972, 3855, 3745, 3641, 3542, 3449, 3361, 3277,
      2621, 2048, 1524
    };
    }
    int viewXb, viewYb;
    int drawScale, slope;
    int sx, sy, dX, dY;
    int y, x, i, t;
    //-------------------------------------------
    viewXb = (playerX << 10);
    // Positions are scaled so that the cell index is value >> 18. For example, playerX = 300 gives
    // 307200, which is cell 1.
    viewYb = (playerY << 10);
    int viewXbi, viewYbi;
    byte []xPos = new byte[screenWidth + 4];
    // enemyStates, colIndices and xPos need at least screenWidth + 4 slots. A -1 marks a column
    // with no hit yet.
    for (i = 0; i < (screenWidth + 4); i ++) {
      enemyStates[i] = -1;
      xPos[i] = -1;
    }
    int step1, step2;
    int dX2, dY2;
    // Rows beyond the drawn range: only the two edge slots record the first cell hit.
    for (y = gravityLimit + 3; y > gravityLimit; y--) {
      // Both z tables are indexed by y up to gravityLimit + 3 here. A larger y gives a smaller
      // offset from the player, so rows run outward and each slot keeps the closest hit.
      sx = viewXb + ((_ZFrame[y]*sinTable[angleIndex]) >> 4);
      sy = viewYb - ((_ZFrame[y]*cosTable[angleIndex]) >> 4);
      step1 = ((_ZLine[y]*sinTable[angleIndex]*clipRight) >> 9);
      step2 = ((_ZLine[y]*cosTable[angleIndex]*clipRight) >> 9);
      viewXbi = sx;
      viewYbi = sy;
      // The edge samples sit clipRight column steps either side of the centre line. With the
      // defaults that is twice the half-span of the main pass (depthDivisor steps).
      dX = sx + step2;
      dY = sy + step1;

      if (enemyStates[screenWidth + 1] == -1) {

        // Cell indices are never bounds-checked, so every sample must land inside cellFlags.
        cCel = (cellFlags[(dY >> 18)] [(dX >> 18)]);
        if ((cCel & 128) > 0) {
          enemyStates[screenWidth + 1] = (byte)(dY >> 18);
          colIndices[screenWidth + 1] = (byte) (dX >> 18);
        }else
        if ((cCel & 256) > 0) xPos[screenWidth + 1] = (byte)((cCel << 11) >>> 27);
      }

      dX2 = viewXbi - step2;
      dY2 = viewYbi - step1;

      if (enemyStates[screenWidth + 3] == -1) {
        cCel = (cellFlags[(dY2 >> 18)] [(dX2 >> 18)]);
        if ((cCel & 128) > 0) {
          enemyStates[screenWidth + 3] = (byte)(dY2 >> 18);
          colIndices[screenWidth + 3] = (byte) (dX2 >> 18);
        }else
        if ((cCel & 256) > 0) xPos[screenWidth + 3] = (byte)((cCel << 11) >>> 27);
      }
    }
    for (y = gravityLimit; y > jumpStrength; y--) {
      sx = viewXb +((_ZFrame[y]*sinTable[angleIndex]) >> 4);
      sy = viewYb -((_ZFrame[y]*cosTable[angleIndex]) >> 4);
      dX2 = ((_ZLine[y]*cosTable[angleIndex]) >> 9);
      dY2 = ((_ZLine[y]*sinTable[angleIndex]) >> 9);
      dX = sx - (dX2 * depthDivisor);
      dY = sy - (dY2 * depthDivisor);



      // slope is row y + 40 and drawScale is row 39 - y, mirror rows in an 80-row, 128-wide
      // buffer. The "|" acts as "+" only while x < 128 and gravityLimit <= 39.
      slope = (y << 7) + 5120;
      //Find the y-offset in the frame buffer.
      drawScale = ((39 - y) << 7);
      // Each sample fills two neighbouring pixels in two rows.
      sx = slope - 1;
      // Because x - 1 is written as well, difficulty must be at least 1; at x = 0 this reaches
      // back a row, or to index -1 at y = 39.
      sy = drawScale - 1;
      for (x = difficulty; x < screenWidth; x += 2) {
        dX += dX2;
        dY += dY2;

        if (enemyStates[x] == -1) {
          cCel = cellFlags [(dY >> 18)][(dX >> 18)];

          // Bits 13-15 of the cell pick one of eight shades.
          t = flatShading ? 0xB000FF00 : shadeTable[(cCel << 16) >>> 29];

          // The low nine bits select the pattern. Texture coordinates take bits 13-17 of dX and dY
          // (0..31) and index a 32 x 32 PostPro row. Cases 126, 380 and 382 use dX as the row; the
          // rest use dY.
          switch ( (cCel & 0x1FF) ) {
            case 0: {
            	frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
            	frameBuffer[sx + x] = frameBuffer[slope | x] = 0xF0808070 & t;
            	break;
            }  
            case 126 : { frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
                         frameBuffer[slope | x] = frameBuffer[sx + x] = PostPro[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & t;
                         break;}
                                             

            case 8: { frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
                      frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[0][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
                      
                      break;}
            
            case 9 : { frameBuffer[drawScale | x] = frameBuffer[sy + x] = PostPro[1][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
                       frameBuffer[sx + x] = frameBuffer[slope | x] = 0xF0808070 & t;
                       break;}

            case 125 : { frameBuffer[drawScale | x] = frameBuffer[sy + x] = PostPro[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
                         frameBuffer[slope | x] = frameBuffer[sx + x] = PostPro[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
                         break;}

            case 10 : { frameBuffer[drawScale | x] = frameBuffer[sy + x] = PostPro[3][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
                        frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[3][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
                        break;}

            case 127 : {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
              break;
            }

            // Cases 378-383 have bit 8 set, and they also store bits 16-20 of the cell as a
            // marker.
            case 378: {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = 0xF0808070 & t;
              xPos[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 379: {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = PostPro[1][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = 0xF0808070 & t;
              xPos[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 380: {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = PostPro[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & t;
              xPos[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 381: {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = PostPro[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
              xPos[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 382: {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[2][((dX << 14) >>> 27) << 5 | (dY << 14) >>> 27] & t;
              xPos[x] = (byte)((cCel << 11) >>> 27);
              break;
            }

            case 383: {
              frameBuffer[drawScale | x] = frameBuffer[sy + x] = 0xF0808080 & t;
              frameBuffer[sx + x] = frameBuffer[slope | x] = PostPro[2][((dY << 14) >>> 27) << 5 | (dX << 14) >>> 27] & t;
              xPos[x] = (byte)((cCel << 11) >>> 27);
              break;
            }
            // Any other value records the cell and stops sampling in this column.
            default : enemyStates[x] = (byte)(dY >> 18);
                      colIndices[x] = (byte)(dX >> 18);
                      break;
          }
        }
      }
    }

    // Compact the recorded hits, dropping repeats of the same cell.
    ammoCap = 0;
    msgTim = 1;
    // Only odd slots are read. At least one must hold a non-negative row, or this scan runs off
    // the array.
    while (enemyStates[msgTim] < 0) {
      msgTim += 2;
    }

    // Saved before the loop, because the writes start at index 1 and can overwrite this slot.
    byte oldWay = enemyStates[msgTim];
    byte oldPath = colIndices[msgTim];

    ++ ammoCap;

    // A hit is dropped only when it equals the slot two back. ammoCap stays below i, so the unread
    // slots ahead stay intact. The list ends up in slots 0..ammoCap-1.
    for ( i = ((msgTim + 2)); i < (screenWidth + 4); i += 2) {
      if (enemyStates[i] != -1) {
        if ((enemyStates[i] == enemyStates[i - 2]) && (colIndices[i] == colIndices[i - 2]))
          continue;
        else {
          enemyStates[ammoCap] = enemyStates[i];
          colIndices[ammoCap] = colIndices[i];
          ammoCap ++;
        }
      }
    }
    enemyStates[0] = oldWay;
    colIndices[0] = oldPath;
    nDir = 0;

    msgTim = 0;
    while ((msgTim < (screenWidth + 4)) && (xPos[msgTim] < 0)) msgTim ++;
    // Walk the remaining markers, skipping -1's and repeats of the previous one.
    if (msgTim < (screenWidth + 4)) {
      // The first marker can sit at any index; after it, only slots of the same parity are read.
      // The markers end up in fxState[0..nDir-1].
      fxState[nDir] = xPos[msgTim];
      ++ nDir;
      for (i = ((msgTim + 2)); i < (screenWidth + 4); i += 2) {
        // The repeat test compares with the slot two back even when that slot is -1, so a value
        // that recurs after a gap is kept.
        if (xPos[i] == -1)
          continue;
        else
          if (xPos[i] == xPos[i - 2])
            continue;
          else {
            fxState[nDir] = xPos[i];
            nDir++;
          }
      }
    }  
    if (debugDump) {
    System.out.println("-----------------------------------------");
    for (i = 0; i < xPos.length; i ++) {
      System.out.println(""+i+" x="+xPos[i]+" nD="+nDir);
    }
     debugDump = false;
      }
  }
}
