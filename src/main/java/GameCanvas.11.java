import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that renders walls column by column into a frame buffer, loads level files, keeps
 * settings in a record store and plays looping music.
 */
public class GameCanvas extends Canvas implements Runnable {

    public Player player;

    /**
     * Layout of record 1 in the settings store: [0] game state, [1..4] the four toggles. These
     * values are the defaults written on first run.
     */
    public byte[] cardStates = { 0, 0, 1, 1, 1 };

    public boolean hasKeycard, musicEnabled, hintsEnabled, fourthOption;

    public int[] imgArrowDown = new int[45];

    public boolean running2;

    public int angleIndex;
    public int playerX;
    public int playerY;

    // screen column and depth written by projectPoint
    public int projectedX;
    public int projectedY;

    public byte gameState;

    public byte baseSpeed = 0;
    public byte clipRight = 64;

    public int[][] entityTable;
    public byte[] fxState;
    public byte lastDir;

    public byte[][] levelObjects;
    public int[] dropX;

    public int[] depthBuffer;
    public int[] boardColors;
    public byte[] boardFlags;

    public int[] frameBuffer;
    public int[][] frameCache;
    public int[][] cellFlags;

    public int[][] objects;
    public int[][] cellTable;
    public int[][] matrices;

    public short[][] entryTable;

    public byte maxDistance = 40;
    public byte distanceBias = 2;
    public short screenWidth = 128;

    public boolean flatShading;

    public boolean canReset;

    public int[][] cellRgb = new int[10][25];

    public byte[][] tileMap = new byte[32][32];

    /**
     * For each entity listed in fxState (1-based indices, lastDir of them), marks its cell as 3 in
     * tileMap. If the entity is drawable, it projects its wall segments and writes depth, colour
     * and tile into the per-column buffers for columns 0..63. cellX and cellY must be 1..30,
     * because neighbour cells on both sides are written.
     */
    private void renderWalls() {
        for (int i = 0; i < lastDir; i++) {
            int idx = fxState[i] - 1;
            int flags = entityTable[idx][4];

            int cellX = entityTable[idx][12];
            int cellY = entityTable[idx][13];

            if (tileMap[cellY][cellX] != 3)
                tileMap[cellY][cellX] = 3;

            // Entities with field 5 zero still mark tileMap but draw nothing.
            if (entityTable[idx][5] == 0) continue;

            int topShade = 30, bottomShade = 30;
            if ((flags >>> 30 & 1) != 0) topShade = 0;
            if ((flags >>> 31 & 1) != 0) bottomShade = 0;

            // one segment, or two when bit 21 is set
            int segCount = 8 * (flags >> 21 & 1);
            // The second segment reads its endpoints from fields 8..11. Flag bit 21 must be 0 or 1
            // so that j only takes the values 0 and 8.
            for (int j = 0; j <= segCount; j += 8) {
                projectPoint(entityTable[idx][j], entityTable[idx][j + 1]);
                int x1 = projectedX;
                int y1 = projectedX;
                int y2 = projectedY;

                projectPoint(entityTable[idx][j + 2], entityTable[idx][j + 3]);
                int x2 = projectedX;
                int x3 = projectedX;
                int y4 = projectedY;
                int y5 = projectedY;

                flags |= 1 << 11;

                // back side visible: second point lies left of the first
                if (x3 < y1) {
                    int targetX = 0;
                    int colShade = topShade + 2 * ((flags & 0xF) - 1);
                    int deltaX = y1 - x3;
                    // Depth slope in 10-bit fixed point. For example y2=20, y5=10, deltaX=5 gives
                    // 2048, so the depth steps by 2.0 per column.
                    int deltaY = (y2 - y5 << 10) / deltaX;
                    flags |= 1 << 27;

                    // Bits 28/29 record which side was last seen (back/front). With bit 27 set,
                    // the value 5 means front was recorded last. So the cell rewrite runs only on
                    // the first sighting or when the visible side changes.
                    if ((flags >> 28 & 3) != 0 && (flags >> 27 & 7) != 5) {
                    } else {
                        switch (flags >> 25 & 3) {
                            case 1:
                                if ((flags & 256) == 0) {
                                    int targetTile = entityTable[idx][27];
                                    // Clears bits 0-6 and 13-22 of the cell before merging in the
                                    // new tile value. Bit 24 chooses whether the left/right or the
                                    // upper/lower neighbours get the three matching bits from
                                    // field 15.
                                    cellFlags[cellY][cellX] = cellFlags[cellY][cellX] & ~0x7fe07f | targetTile;
                                    if ((flags >> 24 & 1) == 0) {
                                        int cc = cellFlags[cellY][cellX - 1];
                                        int val = entityTable[idx][15];
                                        cellFlags[cellY][cellX - 1] = cc & ~0xe000 | (val >> 21 & 7) << 13;
                                        int ac = cellFlags[cellY][cellX + 1];
                                        cellFlags[cellY][cellX + 1] = ac & 0xc7ffffff | (val >> 24 & 7) << 27;
                                    } else {
                                        int cc = cellFlags[cellY - 1][cellX];
                                        int val = entityTable[idx][15];
                                        cellFlags[cellY - 1][cellX] = cc & ~0x700000 | (val >> 21 & 7) << 20;
                                        int ac = cellFlags[cellY + 1][cellX];
                                        cellFlags[cellY + 1][cellX] = ac & -113 | (val >> 24 & 7) << 4;
                                    }
                                }
                                break;
                            case 2:
                                int targetTile = entityTable[idx][26];
                                cellFlags[cellY][cellX] = cellFlags[cellY][cellX] & ~0x7fe07f | targetTile;
                                if ((flags >> 24 & 1) == 0) {
                                    int cc = cellFlags[cellY][cellX - 1];
                                    int val = entityTable[idx][15];
                                    cellFlags[cellY][cellX - 1] = cc & ~0xe000 | (val >> 15 & 7) << 13;
                                    int ac = cellFlags[cellY][cellX + 1];
                                    cellFlags[cellY][cellX + 1] = ac & 0xc7ffffff | (val >> 18 & 7) << 27;
                                } else {
                                    int cc = cellFlags[cellY - 1][cellX];
                                    int val = entityTable[idx][15];
                                    cellFlags[cellY - 1][cellX] = cc & ~0x700000 | (val >> 15 & 7) << 20;
                                    int ac = cellFlags[cellY + 1][cellX];
                                    cellFlags[cellY + 1][cellX] = ac & -113 | (val >> 18 & 7) << 4;
                                }
                                break;
                        }
                        // Clears both side bits and records back (bit 28). This keeps the next
                        // frame from rewriting the cells again.
                        flags = flags & -805306369 | 1 << 28;
                    }

                    byte tileIndex = (byte) (cellFlags[cellY][cellX] >> 23 & 7);
                    // Starts at the first on-screen column so screenX is never negative. The right
                    // end is clamped to 64 columns.
                    if (x3 < 0) targetX = -x3;
                    if (y1 > 64) y1 = 64;
                    int maxX = y1 - x3;
                    for (int k = targetX; k < maxX; k++) {
                        int targetY = k * deltaY + (y5 << 10);
                        int screenX = x3 + k;
                        // The larger depth value wins. Ties overwrite, so later entities win equal
                        // depths.
                        if (depthBuffer[screenX] <= targetY) {
                            depthBuffer[screenX] = targetY;
                            // Low 6 bits hold the shade; bits 6-11 hold the texture column 0..63
                            // across the wall. For example deltaX=32, k=16 gives column 32.
                            boardColors[screenX] = colShade | (k << 6) / deltaX << 6;
                            boardFlags[screenX] = tileIndex;
                        }
                    }
                }

                // front side visible: second point lies right of the first
                if (x2 > x1) {
                    int targetX = 0;
                    int colShade = bottomShade + 2 * ((flags >> 4 & 0xF) - 1);
                    int deltaX = x2 - x1;
                    int deltaY = (y4 - y2 << 10) / deltaX;
                    flags &= -134217729;

                    // Value 2 means back was recorded last (bit 28 only, bit 27 now cleared). The
                    // rewrite runs on the first sighting or a side change.
                    if ((flags >> 28 & 3) != 0 && (flags >> 27 & 7) != 2) {
                    } else {
                        switch (flags >> 25 & 3) {
                            case 1:
                                int cellValue = cellFlags[cellY][cellX];
                                int targetTile = entityTable[idx][26];
                                cellFlags[cellY][cellX] = cellValue & ~0x7fe07f | targetTile;
                                if ((flags >> 24 & 1) == 0) {
                                    int cc = cellFlags[cellY][cellX - 1];
                                    int val = entityTable[idx][15];
                                    cellFlags[cellY][cellX - 1] = cc & ~0xe000 | (val >> 15 & 7) << 13;
                                    int ac = cellFlags[cellY][cellX + 1];
                                    cellFlags[cellY][cellX + 1] = ac & 0xc7ffffff | (val >> 18 & 7) << 27;
                                } else {
                                    int cc = cellFlags[cellY - 1][cellX];
                                    int val = entityTable[idx][15];
                                    cellFlags[cellY - 1][cellX] = cc & ~0x700000 | (val >> 15 & 7) << 20;
                                    int ac = cellFlags[cellY + 1][cellX];
                                    cellFlags[cellY + 1][cellX] = ac & -113 | (val >> 18 & 7) << 4;
                                }
                                break;
                            case 2:
                                if ((flags & 256) == 0) {
                                    int cellVal = cellFlags[cellY][cellX];
                                    int val = entityTable[idx][27];
                                    cellFlags[cellY][cellX] = cellVal & ~0x7fe07f | val;
                                    if ((flags >> 24 & 1) == 0) {
                                        int cc = cellFlags[cellY][cellX - 1];
                                        int value = entityTable[idx][15];
                                        cellFlags[cellY][cellX - 1] = cc & ~0xe000 | (value >> 21 & 7) << 13;
                                        int ac = cellFlags[cellY][cellX + 1];
                                        cellFlags[cellY][cellX + 1] = ac & 0xc7ffffff | (value >> 24 & 7) << 27;
                                    } else {
                                        int cc = cellFlags[cellY - 1][cellX];
                                        int value = entityTable[idx][15];
                                        cellFlags[cellY - 1][cellX] = cc & ~0x700000 | (value >> 21 & 7) << 20;
                                        int ac = cellFlags[cellY + 1][cellX];
                                        cellFlags[cellY + 1][cellX] = ac & -113 | (value >> 24 & 7) << 4;
                                    }
                                }
                                break;
                        }
                        // Records front (bit 29) so the cell rewrite is not repeated while this
                        // side stays visible.
                        flags = flags & -805306369 | 1 << 29;
                    }

                    // The back side takes its tile from cell bits 23-25; the front side takes it
                    // from bits 26-28.
                    byte tileValue = (byte) (cellFlags[cellY][cellX] >> 26 & 7);
                    if (x1 < 0) targetX = -x1;
                    if (x2 > 64) x2 = 64;
                    int colLimit = x2 - x1;
                    for (int k = targetX; k < colLimit; k++) {
                        int targetY = k * deltaY + (y2 << 10);
                        int screenX = x1 + k;
                        if (depthBuffer[screenX] <= targetY) {
                            depthBuffer[screenX] = targetY;
                            boardColors[screenX] = colShade | (k << 6) / deltaX << 6;
                            boardFlags[screenX] = tileValue;
                        }
                    }
                }
            }
            // Stores the updated side bits; the cell rewrites above depend on them in the next
            // frame.
            entityTable[idx][4] = flags;
        }
    }

    /**
     * Draws each column from baseSpeed to clipRight as a two-pixel-wide strip, mirrored up and
     * down from the middle rows of a 128-pixel-wide buffer.
     */
    private void renderColumns() {
        for (int i = baseSpeed; i < clipRight; i++) {
            int color = boardColors[i];
            // The +distanceBias keeps the divisor below at least 2 for non-negative depths.
            int depth = (depthBuffer[i] >>> 10) + distanceBias;
            int baseX = color >>> 6 & 63;
            int offset = color & 63;
            int offset2 = offset + 1;
            int lightMask = flatShading ? -1342112000 : dropX[boardFlags[i]];

            // The cap keeps the strip within rows 0..79: at most 40 rows above and 40 below the
            // middle.
            int height = depth > maxDistance ? maxDistance : depth;
            // the column grows from the centre rows up and down, two pixels wide
            int topIdx = i << 1 | 0x1380;
            int bottomIdx = topIdx + 128;
            int verticalLimit = (height << 7) + 5120;

            int z = 0;
            while (bottomIdx < verticalLimit) {
                // Texture row is 32*n/depth, so depth 16 samples rows 0, 2, 4 and so on. A nearer
                // wall stretches the texture.
                int cacheIdx = z / depth << 6 | baseX;
                int lower = frameCache[offset][cacheIdx] & lightMask;
                frameBuffer[bottomIdx | 1] = lower;
                frameBuffer[bottomIdx] = lower;
                // The upper half uses the next shade table (offset+1).
                int upper = frameCache[offset2][cacheIdx] & lightMask;
                frameBuffer[topIdx | 1] = upper;
                frameBuffer[topIdx] = upper;
                bottomIdx += 128;
                topIdx -= 128;
                z += 32;
            }
        }
    }

    /**
     * Reads "/hp<level>.l". It skips the 136-byte header, then reads 32x32 big-endian ints into
     * cellFlags, row by row.
     */
    private void loadWallData(int level) throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                String.valueOf(String.valueOf(new StringBuffer().append("/hp").append(level).append(".l")))));
        for (int i = 0; i < 136; i++) {
            dis.readByte();
        }
        cellFlags = new int[32][32];
        for (int i = 0; i < cellFlags.length; i++) {
            for (int j = 0; j < cellFlags[i].length; j++) {
                cellFlags[i][j] = dis.readInt();
            }
        }
        dis.close();
    }

    /**
     * Reads "/<level+1>.l", so level 0 loads "/1.l". Sections must be read in this order. Each
     * count is a signed byte, so a count above 127 reads as negative and fails the allocation.
     */
    private void loadLevel(byte level, boolean full) throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                String.valueOf(String.valueOf(new StringBuffer().append("/").append(level + 1).append(".l")))));
        for (int i = 0; i < 136; i++) {
            dis.readByte();
        }
        if (full) {
            angleIndex = dis.readByte();
            playerX = dis.readShort();
            playerY = dis.readShort();
        } else {
            // Skips the start angle and position (1+2+2 bytes) so the rest stays aligned when they
            // are kept.
            dis.readByte();
            dis.readShort();
            dis.readShort();
        }

        objects = new int[dis.readByte()][];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new int[dis.readByte()];
            for (int j = 0; j < objects[i].length; j++) {
                objects[i][j] = dis.readInt();
            }
        }

        levelObjects = new byte[dis.readByte()][14];
        for (int i = 0; i < levelObjects.length; i++) {
            for (int j = 0; j < 14; j++) {
                levelObjects[i][j] = dis.readByte();
            }
        }
        matrices = new int[dis.readByte()][9];
        for (int i = 0; i < matrices.length; i++) {
            for (int j = 0; j < matrices[0].length; j++) {
                matrices[i][j] = dis.readInt();
            }
        }
        cellTable = new int[dis.readByte()][3];
        for (int i = 0; i < cellTable.length; i++) {
            for (int j = 0; j < cellTable[0].length; j++) {
                cellTable[i][j] = dis.readInt();
            }
        }
        entryTable = new short[dis.readByte()][3];
        for (int i = 0; i < entryTable.length; i++) {
            for (int j = 0; j < entryTable[i].length; j++) {
                entryTable[i][j] = dis.readShort();
            }
        }
        dis.close();
    }

    /**
     * Save with forceSave stores only the game state; save without it stores only the toggles.
     * Both write all five bytes to record 1. Load reads record 1, or on first run adds the
     * defaults as record 1. Errors are printed and leave the fields as they were.
     */
    public void syncSettings(boolean saveMode, boolean forceSave) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rl3da2", true, RecordStore.AUTHMODE_PRIVATE, false);
            if (saveMode) {
                if (forceSave) {
                    cardStates[0] = gameState;
                } else {
                    cardStates[1] = (byte) (hasKeycard ? 1 : 0);
                    cardStates[2] = (byte) (musicEnabled ? 1 : 0);
                    cardStates[3] = (byte) (hintsEnabled ? 1 : 0);
                    cardStates[4] = (byte) (fourthOption ? 1 : 0);
                }
                rs.setRecord(1, cardStates, 0, 5);
            } else if (rs.getNumRecords() > 0) {
                // Replaces the array itself, so its length is whatever was stored.
                cardStates = rs.getRecord(1);
                hasKeycard = cardStates[1] != 0;
                musicEnabled = cardStates[2] != 0;
                hintsEnabled = cardStates[3] != 0;
                fourthOption = cardStates[4] != 0;
            } else {
                rs.addRecord(cardStates, 0, 5);
                hasKeycard = cardStates[1] != 0;
                musicEnabled = cardStates[2] != 0;
                hintsEnabled = cardStates[3] != 0;
                fourthOption = cardStates[4] != 0;
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private void startMusic() {
        // Cleared first so a failed load leaves player null.
        this.player = null;
        try {
            this.player = Manager.createPlayer(
                    getClass().getResourceAsStream("hudba.mid"), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // -1 loops until stopped.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
