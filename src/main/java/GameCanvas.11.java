/*
 * Renders a column-based pseudo-3D view, loads the level data it draws from, and stores settings
 * and music state. loadWallData fills cellBits and loadLevel fills the player start and the
 * object, matrix, cell and entry tables. renderWalls then projects the wall segments of each
 * listed door into the per-column depthBuffer, columnInfo and columnShade arrays, and rewrites
 * neighbouring cells in cellBits when a door's visible side changes. renderColumns turns those
 * three arrays into textured, shaded strips in frameBuffer. depthBuffer must already hold the
 * values walls are compared against before renderWalls runs, because a column is only overwritten
 * when the new depth is at least as large. Settings persist as one five-byte record, and a looping
 * MIDI player provides music.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by startMusic; it stays null when player creation fails.
     */
    public Player player;

    /**
     * Layout of record 1 in the settings store: [0] the level, [1..4] the four toggles. These
     * values are the defaults written on first run.
     */
    public byte[] settingsRecord = { 0, 0, 1, 1, 1 };

    /**
     * Toggles mirrored to bytes 1..4 of settingsRecord by syncSettings (true is stored as 1, false
     * as 0).
     */
    public boolean displayOption, musicEnabled, hintsEnabled, fourthOption;

    public int[] imgArrowDown = new int[45];

    public boolean running2;

    /**
     * Start direction and position, read from the level file only when loadLevel is called with
     * full set.
     */
    public int angleIndex;
    public int playerX;
    public int playerY;

    // screen column and depth written by projectPoint
    public int projectX;
    public int projectDepth;

    public byte currentLevel;

    /**
     * Column range drawn by renderColumns; each column becomes two pixels, so 64 columns fill a
     * 128-pixel row.
     */
    public byte clipMin = 0;
    public byte clipRight = 64;

    /**
     * One row per door. Fields 0..3 and 8..11 are segment endpoints, 4 holds the flag bits, 5
     * enables drawing, 12..13 give the cell, 15 packs neighbour bits, and 26..27 hold replacement
     * tile bits.
     */
    public int[][] doorData;
    public byte[] markerIds;
    public byte markerCount;

    public byte[][] levelObjects;
    /**
     * Indexed by a three-bit shade (0..7) and ANDed with every texel drawn in that column.
     */
    public int[] ditherMasks;

    /**
     * Per-column depth in 10-bit fixed point; renderColumns shifts it right by 10 to get the
     * column's half-height.
     */
    public int[] depthBuffer;
    /**
     * Per-column texture index in bits 0..5 and texture column in bits 6..11.
     */
    public int[] columnInfo;
    public byte[] columnShade;

    /**
     * 128 ints per row; renderColumns writes rows 0..79 when maxDistance is 40.
     */
    public int[] frameBuffer;
    /**
     * A texel is addressed as row << 6 | column, so each texture is 64 columns wide.
     */
    public int[][] textureAtlas;
    /**
     * 32x32 grid read by loadWallData; renderWalls reads shade bits 23..25 and 26..28 from it and
     * rewrites several other bit ranges.
     */
    public int[][] cellBits;

    public int[][] objects;
    public int[][] cellTable;
    public int[][] matrices;

    public short[][] entryTable;

    /**
     * maxDistance caps a column's half-height in rows, and distanceBias is added to every column's
     * depth before that cap.
     */
    public byte maxDistance = 40;
    public byte distanceBias = 2;
    public short screenWidth = 128;

    /**
     * When set, the fixed mask replaces the per-shade dither mask for every column.
     */
    public boolean nightVision;

    public boolean canReset;

    public int[][] cellRgb = new int[10][25];

    /**
     * renderWalls writes 3 into the cell of each listed door.
     */
    public byte[][] automap = new byte[32][32];

    /**
     * For each door listed in markerIds (1-based indices, markerCount of them), marks its cell as 3
     * in automap. If the door is drawable, it projects its wall segments and writes depth, colour
     * and tile into the per-column buffers for columns 0..63. cellX and cellY must be 1..30,
     * because neighbour cells on both sides are written.
     */
    private void renderWalls() {
        for (int i = 0; i < markerCount; i++) {
            // markerIds are 1-based, so id 1 selects doorData[0].
            int idx = markerIds[i] - 1;
            int flags = doorData[idx][4];

            int cellX = doorData[idx][12];
            int cellY = doorData[idx][13];

            if (automap[cellY][cellX] != 3)
                automap[cellY][cellX] = 3;

            // Doors with field 5 zero still mark automap but draw nothing.
            if (doorData[idx][5] == 0) continue;

            // Bit 30 chooses base 0 instead of 30 for the back face's textures; bit 31 does the
            // same for the front face.
            int backBase = 30, frontBase = 30;
            if ((flags >>> 30 & 1) != 0) backBase = 0;
            if ((flags >>> 31 & 1) != 0) frontBase = 0;

            // one segment, or two when bit 21 is set
            int segCount = 8 * (flags >> 21 & 1);
            // j takes 0, and also 8 when bit 21 is set, so endpoints are read from fields 0..3 and
            // then 8..11.
            for (int j = 0; j <= segCount; j += 8) {
                projectPoint(doorData[idx][j], doorData[idx][j + 1]);
                int x1 = projectX;
                int backRightX = projectX;
                int depth1 = projectDepth;

                projectPoint(doorData[idx][j + 2], doorData[idx][j + 3]);
                int x2 = projectX;
                int backLeftX = projectX;
                int depth2 = projectDepth;
                int backLeftDepth = projectDepth;

                flags |= 1 << 11;

                // back side visible: second point lies left of the first
                if (backLeftX < backRightX) {
                    int clipStart = 0;
                    // The low nibble picks a texture pair, so backBase 30 with nibble 3 gives 34;
                    // renderColumns draws 34 below the centre and 35 above it.
                    int baseIndex = backBase + 2 * ((flags & 0xF) - 1);
                    int spanWidth = backRightX - backLeftX;
                    // Depth slope in 10-bit fixed point. For example depth1=20, backLeftDepth=10,
                    // spanWidth=5 gives 2048, so the depth steps by 2.0 per column.
                    int depthStep = (depth1 - backLeftDepth << 10) / spanWidth;
                    flags |= 1 << 27;

                    // Bit 27 is set just above, so a value of 5 here means bit 29 is set and bit
                    // 28 clear, which the front branch leaves behind. The update below therefore
                    // runs when bits 28..29 are clear or show that the front was seen last, and it
                    // then sets bit 28, so it runs once per change of visible side.
                    if ((flags >> 28 & 3) != 0 && (flags >> 27 & 7) != 5) {
                    } else {
                        // Bits 25..26 choose which tile field and which group of field 15's bits
                        // to apply. Bit 8 blocks only case 1 here. Bit 24 picks left and right
                        // neighbours (0) or the rows above and below (1).
                        switch (flags >> 25 & 3) {
                            case 1:
                                if ((flags & 256) == 0) {
                                    int targetTile = doorData[idx][27];
                                    // Clears bits 0..6 and 13..22 of the door cell before ORing in
                                    // the tile from field 27.
                                    cellBits[cellY][cellX] = cellBits[cellY][cellX] & ~0x7fe07f | targetTile;
                                    if ((flags >> 24 & 1) == 0) {
                                        int prevCell = cellBits[cellY][cellX - 1];
                                        int val = doorData[idx][15];
                                        // Case 1 copies field 15 bits 21..23 into bits 13..15 of
                                        // the previous neighbour and bits 24..26 into bits 27..29
                                        // of the next one.
                                        cellBits[cellY][cellX - 1] = prevCell & ~0xe000 | (val >> 21 & 7) << 13;
                                        int nextCell = cellBits[cellY][cellX + 1];
                                        cellBits[cellY][cellX + 1] = nextCell & 0xc7ffffff | (val >> 24 & 7) << 27;
                                    } else {
                                        int prevCell = cellBits[cellY - 1][cellX];
                                        int val = doorData[idx][15];
                                        cellBits[cellY - 1][cellX] = prevCell & ~0x700000 | (val >> 21 & 7) << 20;
                                        int nextCell = cellBits[cellY + 1][cellX];
                                        // -113 is ~0x70, so only bits 4..6 of the cell below are
                                        // replaced.
                                        cellBits[cellY + 1][cellX] = nextCell & -113 | (val >> 24 & 7) << 4;
                                    }
                                }
                                break;
                            case 2:
                                int targetTile = doorData[idx][26];
                                cellBits[cellY][cellX] = cellBits[cellY][cellX] & ~0x7fe07f | targetTile;
                                if ((flags >> 24 & 1) == 0) {
                                    int prevCell = cellBits[cellY][cellX - 1];
                                    int val = doorData[idx][15];
                                    // Case 2 copies field 15 bits 15..17 and 18..20 instead, with
                                    // the tile taken from field 26.
                                    cellBits[cellY][cellX - 1] = prevCell & ~0xe000 | (val >> 15 & 7) << 13;
                                    int nextCell = cellBits[cellY][cellX + 1];
                                    cellBits[cellY][cellX + 1] = nextCell & 0xc7ffffff | (val >> 18 & 7) << 27;
                                } else {
                                    int prevCell = cellBits[cellY - 1][cellX];
                                    int val = doorData[idx][15];
                                    cellBits[cellY - 1][cellX] = prevCell & ~0x700000 | (val >> 15 & 7) << 20;
                                    int nextCell = cellBits[cellY + 1][cellX];
                                    cellBits[cellY + 1][cellX] = nextCell & -113 | (val >> 18 & 7) << 4;
                                }
                                break;
                        }
                        // -805306369 is ~0x30000000; it clears bits 28..29 and then sets bit 28.
                        flags = flags & -805306369 | 1 << 28;
                    }

                    byte shade = (byte) (cellBits[cellY][cellX] >> 23 & 7);
                    // The texture column still divides by the unclipped spanWidth, so a clipped
                    // wall keeps its texture mapping. For example backLeftX=-4 and backRightX=70
                    // give spanWidth 74; after the clamp visibleWidth is 68, and k runs 4..67,
                    // writing screen columns 0..63.
                    if (backLeftX < 0) clipStart = -backLeftX;
                    if (backRightX > 64) backRightX = 64;
                    int visibleWidth = backRightX - backLeftX;
                    for (int k = clipStart; k < visibleWidth; k++) {
                        int depth = k * depthStep + (backLeftDepth << 10);
                        int screenX = backLeftX + k;
                        // The larger depth value wins. Ties overwrite, so later doors win equal
                        // depths.
                        if (depthBuffer[screenX] <= depth) {
                            depthBuffer[screenX] = depth;
                            // Low 6 bits hold the texture index; bits 6-11 hold the texture
                            // column 0..63 across the wall. For example spanWidth=32, k=16 gives
                            // column 32.
                            columnInfo[screenX] = baseIndex | (k << 6) / spanWidth << 6;
                            columnShade[screenX] = shade;
                        }
                    }
                }

                // front side visible: second point lies right of the first
                if (x2 > x1) {
                    int clipStart = 0;
                    // The front face takes its texture nibble from bits 4..7 and its base from bit
                    // 31.
                    int baseIndex = frontBase + 2 * ((flags >> 4 & 0xF) - 1);
                    int spanWidth = x2 - x1;
                    int depthStep = (depth2 - depth1 << 10) / spanWidth;
                    // -134217729 is ~(1 << 27), so bit 27 is cleared and the check below treats 2
                    // as bit 28 set with bit 29 clear, which the back branch leaves behind.
                    flags &= -134217729;

                    if ((flags >> 28 & 3) != 0 && (flags >> 27 & 7) != 2) {
                    } else {
                        // This mirrors the back side's switch: here case 1 applies field 26 with
                        // bits 15..20, and case 2, blocked by bit 8, applies field 27 with bits
                        // 21..26.
                        switch (flags >> 25 & 3) {
                            case 1:
                                int cellValue = cellBits[cellY][cellX];
                                int targetTile = doorData[idx][26];
                                cellBits[cellY][cellX] = cellValue & ~0x7fe07f | targetTile;
                                if ((flags >> 24 & 1) == 0) {
                                    int prevCell = cellBits[cellY][cellX - 1];
                                    int val = doorData[idx][15];
                                    cellBits[cellY][cellX - 1] = prevCell & ~0xe000 | (val >> 15 & 7) << 13;
                                    int nextCell = cellBits[cellY][cellX + 1];
                                    cellBits[cellY][cellX + 1] = nextCell & 0xc7ffffff | (val >> 18 & 7) << 27;
                                } else {
                                    int prevCell = cellBits[cellY - 1][cellX];
                                    int val = doorData[idx][15];
                                    cellBits[cellY - 1][cellX] = prevCell & ~0x700000 | (val >> 15 & 7) << 20;
                                    int nextCell = cellBits[cellY + 1][cellX];
                                    cellBits[cellY + 1][cellX] = nextCell & -113 | (val >> 18 & 7) << 4;
                                }
                                break;
                            case 2:
                                if ((flags & 256) == 0) {
                                    int cellVal = cellBits[cellY][cellX];
                                    int val = doorData[idx][27];
                                    cellBits[cellY][cellX] = cellVal & ~0x7fe07f | val;
                                    if ((flags >> 24 & 1) == 0) {
                                        int prevCell = cellBits[cellY][cellX - 1];
                                        int value = doorData[idx][15];
                                        cellBits[cellY][cellX - 1] = prevCell & ~0xe000 | (value >> 21 & 7) << 13;
                                        int nextCell = cellBits[cellY][cellX + 1];
                                        cellBits[cellY][cellX + 1] = nextCell & 0xc7ffffff | (value >> 24 & 7) << 27;
                                    } else {
                                        int prevCell = cellBits[cellY - 1][cellX];
                                        int value = doorData[idx][15];
                                        cellBits[cellY - 1][cellX] = prevCell & ~0x700000 | (value >> 21 & 7) << 20;
                                        int nextCell = cellBits[cellY + 1][cellX];
                                        cellBits[cellY + 1][cellX] = nextCell & -113 | (value >> 24 & 7) << 4;
                                    }
                                }
                                break;
                        }
                        // Clears bits 28..29 and sets bit 29, recording that the front side was
                        // seen last.
                        flags = flags & -805306369 | 1 << 29;
                    }

                    // The back side takes its shade from cell bits 23-25; the front side takes it
                    // from bits 26-28.
                    byte shade = (byte) (cellBits[cellY][cellX] >> 26 & 7);
                    if (x1 < 0) clipStart = -x1;
                    if (x2 > 64) x2 = 64;
                    int visibleWidth = x2 - x1;
                    for (int k = clipStart; k < visibleWidth; k++) {
                        int depth = k * depthStep + (depth1 << 10);
                        int screenX = x1 + k;
                        if (depthBuffer[screenX] <= depth) {
                            depthBuffer[screenX] = depth;
                            columnInfo[screenX] = baseIndex | (k << 6) / spanWidth << 6;
                            columnShade[screenX] = shade;
                        }
                    }
                }
            }
            // The updated flags, including bits 11 and 27..29, are written back so the next call
            // can tell whether the visible side changed.
            doorData[idx][4] = flags;
        }
    }

    /**
     * Draws each column from clipMin to clipRight as a two-pixel-wide strip, mirrored up and
     * down from the middle rows of a 128-pixel-wide buffer.
     */
    private void renderColumns() {
        // The column range must stay within 0..63, because 2*i is ORed into the row offset and
        // must stay below 128.
        for (int i = clipMin; i < clipRight; i++) {
            int info = columnInfo[i];
            // Larger stored depth gives a taller column, capped at maxDistance rows on each side
            // of the centre.
            int depth = (depthBuffer[i] >>> 10) + distanceBias;
            int texColumn = info >>> 6 & 63;
            int lowerTexture = info & 63;
            int upperTexture = lowerTexture + 1;
            int lightMask = nightVision ? -1342112000 : ditherMasks[columnShade[i]];

            int height = depth > maxDistance ? maxDistance : depth;
            // the column grows from the centre rows up and down, two pixels wide
            int topIdx = i << 1 | 0x1380;
            int bottomIdx = topIdx + 128;
            // (height << 7) + 5120 is the start of row 40 + height. For example height 10 fills
            // rows 40..49 below the centre and rows 39..30 above it.
            int verticalLimit = (height << 7) + 5120;

            int z = 0;
            while (bottomIdx < verticalLimit) {
                // The texel row is 32*n/depth for step n. Because height never exceeds depth, n
                // stays below depth and the row stays within 0..31. For example depth 16 advances
                // two texel rows per screen row.
                int texelIndex = z / depth << 6 | texColumn;
                int lower = textureAtlas[lowerTexture][texelIndex] & lightMask;
                // bottomIdx is even, so the | 1 writes the second pixel of the two-pixel strip.
                frameBuffer[bottomIdx | 1] = lower;
                frameBuffer[bottomIdx] = lower;
                // The upper half uses the next texture (lowerTexture+1).
                int upper = textureAtlas[upperTexture][texelIndex] & lightMask;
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
     * cellBits, row by row.
     */
    private void loadWallData(int level) throws IOException {
        // The name has no package prefix, so level 2 reads "/hp2.l".
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                String.valueOf(String.valueOf(new StringBuffer().append("/hp").append(level).append(".l")))));
        // Skips a fixed 136-byte header; the grid then takes 4096 bytes (1024 ints).
        for (int i = 0; i < 136; i++) {
            dis.readByte();
        }
        cellBits = new int[32][32];
        for (int i = 0; i < cellBits.length; i++) {
            for (int j = 0; j < cellBits[i].length; j++) {
                cellBits[i][j] = dis.readInt();
            }
        }
        dis.close();
    }

    private void loadLevel(byte level, boolean full) throws IOException {
        // Levels are stored one-based: level 0 reads "/1.l".
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                String.valueOf(String.valueOf(new StringBuffer().append("/").append(level + 1).append(".l")))));
        for (int i = 0; i < 136; i++) {
            dis.readByte();
        }
        // The five start bytes are consumed either way, so the tables that follow stay aligned
        // whether or not the start position is kept.
        if (full) {
            angleIndex = dis.readByte();
            playerX = dis.readShort();
            playerY = dis.readShort();
        } else {
            dis.readByte();
            dis.readShort();
            dis.readShort();
        }

        // Each section starts with a signed count byte, so a section holds at most 127 entries.
        // Rows here have their own length byte, so objects can be jagged.
        objects = new int[dis.readByte()][];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new int[dis.readByte()];
            for (int j = 0; j < objects[i].length; j++) {
                objects[i][j] = dis.readInt();
            }
        }

        // Each level object is a fixed 14 bytes.
        levelObjects = new byte[dis.readByte()][14];
        for (int i = 0; i < levelObjects.length; i++) {
            for (int j = 0; j < 14; j++) {
                levelObjects[i][j] = dis.readByte();
            }
        }
        matrices = new int[dis.readByte()][9];
        for (int i = 0; i < matrices.length; i++) {
            // matrices[0] is only read inside the loop, so a count of zero leaves an empty array
            // without indexing it.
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
     * Save with forceSave stores only the level; save without it stores only the toggles.
     * Both write all five bytes to record 1. Load reads record 1, or on first run adds the
     * defaults as record 1. Errors are printed and leave the fields as they were.
     */
    public void syncSettings(boolean saveMode, boolean forceSave) {
        RecordStore rs = null;
        try {
            // Opens the store, creating it when absent, in private mode with no writes from other
            // suites.
            rs = RecordStore.openRecordStore("rl3da2", true, RecordStore.AUTHMODE_PRIVATE, false);
            if (saveMode) {
                if (forceSave) {
                    // settingsRecord still holds the toggles last loaded or saved, so they are
                    // written back unchanged.
                    settingsRecord[0] = currentLevel;
                } else {
                    settingsRecord[1] = (byte) (displayOption ? 1 : 0);
                    settingsRecord[2] = (byte) (musicEnabled ? 1 : 0);
                    settingsRecord[3] = (byte) (hintsEnabled ? 1 : 0);
                    settingsRecord[4] = (byte) (fourthOption ? 1 : 0);
                }
                rs.setRecord(1, settingsRecord, 0, 5);
            } else if (rs.getNumRecords() > 0) {
                // Replaces the array with the stored bytes; the level stays in settingsRecord[0],
                // and currentLevel is not set here.
                settingsRecord = rs.getRecord(1);
                displayOption = settingsRecord[1] != 0;
                musicEnabled = settingsRecord[2] != 0;
                hintsEnabled = settingsRecord[3] != 0;
                fourthOption = settingsRecord[4] != 0;
            } else {
                // In a new store the first record added gets ID 1, which is the ID that later
                // saves and loads use.
                rs.addRecord(settingsRecord, 0, 5);
                displayOption = settingsRecord[1] != 0;
                musicEnabled = settingsRecord[2] != 0;
                hintsEnabled = settingsRecord[3] != 0;
                fourthOption = settingsRecord[4] != 0;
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
        // Cleared first, so a failure in createPlayer leaves player null.
        this.player = null;
        try {
            this.player = Manager.createPlayer(
                    getClass().getResourceAsStream("hudba.mid"), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 makes the player repeat the tune indefinitely once started.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
