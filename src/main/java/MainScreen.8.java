import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {
    public String[] menuLabels = {"New Game", "Help", "Options", "About", "Quit", "choose", "back", "level", "screen", "sound",
            "music", "vibration", "full", "small", "on", "off", "move", "turn", "strafe", "fire", "change weapon",
            "map", "nightvision", "use item", "(switch,live charger)"};
    public boolean running;
    public byte clipMax = 64;
    public byte viewScale = 32;
    public byte cameraHeight = 39;
    public byte farDepth = 4;
    public byte difficulty = 1;
    public short viewWidth = 128;
    public int defaultRange = 2097152;
    public boolean debugDump;
    public boolean alarmed;
    public boolean nightVision;
    public boolean bordered;
    public int angleIndex;
    public int playerX;
    public int playerY;
    public int scanIndex;
    public int cellValue;
    public byte wallCount;
    public byte markerCount;
    public byte lastTexture;
    public short[] cosTable;
    public short[] sinTable;
    public short[] ditherMasksB;
    public byte[] pendingY;
    public byte[] pendingX;
    public byte[] markerIds;
    public short[] framePixels;
    public short[][] blockTiles;
    public int[][] cellBits;

    // Casts the view rays, fills floor and ceiling pixels, and collects the visible wall cells and markers.
    private void renderScene() {
        if (this.framePixels == null) {
            return;
        }
        int[] depthSteps;
        int[] stepWidths;
        if (bordered) {
            // Both tables are indexed by scale, from farDepth + 1 up to cameraHeight + 3.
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
        // Shifting by 10 here and reading cells with >> 18 makes one cell 256 player units; for
        // example, player x 640 falls in cell 2.
        int cameraX0 = playerX << 10;
        int cameraY0 = playerY << 10;
        // Slots run from 0 to viewWidth + 3. Odd slots 1..viewWidth - 1 are columns, the last two
        // odd slots are the edge rays, and even slots stay -1 until compaction; pendingY and
        // pendingX need this length too.
        byte[] markerBuffer = new byte[this.viewWidth + 4];
        for (int scale = 0; scale < this.viewWidth + 4; scale++) {
            pendingY[scale] = -1;
            markerBuffer[scale] = -1;
        }
        // the two edge rays just beyond the view
        for (int scale = cameraHeight + 3; scale > cameraHeight; scale--) {
            int coordX0 = cameraX0 + (depthSteps[scale] * cosTable[angleIndex] >> 4);
            int coordY0 = cameraY0 - (depthSteps[scale] * sinTable[angleIndex] >> 4);
            int xoffs = stepWidths[scale] * cosTable[angleIndex] * clipMax >> 9;
            int yoffs = stepWidths[scale] * sinTable[angleIndex] * clipMax >> 9;
            int coordX = coordX0 + yoffs;
            int coordY = coordY0 + xoffs;
            if (pendingY[this.viewWidth + 1] == -1) {
                // Coordinates are not clamped, so each ray must meet a wall while still inside
                // cellBits.
                cellValue = cellBits[coordY >> 18][coordX >> 18];
                if ((cellValue & 0x80) > 0) {
                    pendingY[this.viewWidth + 1] = (byte) (coordY >> 18);
                    pendingX[this.viewWidth + 1] = (byte) (coordX >> 18);
                } else if ((cellValue & 0x100) > 0) {
                    markerBuffer[this.viewWidth + 1] = (byte) (cellValue << 11 >>> 27);
                }
            }
            coordX = coordX0 - yoffs;
            coordY = coordY0 - xoffs;
            if (pendingY[this.viewWidth + 3] == -1) {
                cellValue = cellBits[coordY >> 18][coordX >> 18];
                if ((cellValue & 0x80) > 0) {
                    pendingY[this.viewWidth + 3] = (byte) (coordY >> 18);
                    pendingX[this.viewWidth + 3] = (byte) (coordX >> 18);
                } else if ((cellValue & 0x100) > 0) {
                    markerBuffer[this.viewWidth + 3] = (byte) (cellValue << 11 >>> 27);
                }
            }
        }
        // floor and ceiling rows, far to near
        for (int scale = cameraHeight; scale > farDepth; scale--) {
            int coordX0 = cameraX0 + (depthSteps[scale] * cosTable[angleIndex] >> 4);
            int coordY0 = cameraY0 - (depthSteps[scale] * sinTable[angleIndex] >> 4);
            int xoffs = stepWidths[scale] * cosTable[angleIndex] >> 9;
            int yoffs = stepWidths[scale] * sinTable[angleIndex] >> 9;
            int coordX = coordX0 - yoffs * viewScale;
            int coordY = coordY0 - xoffs * viewScale;
            // Rows are 128 pixels wide. sL is row scale + 40 and sR is row 39 - scale, so the
            // floor and ceiling rows mirror about row 39.5; scale 39 gives ceiling row 0 and floor
            // row 79.
            int sL = (scale << 7) + 5120;
            int sR = 39 - scale << 7;
            int sLPrev = sL - 1;
            int sRPrev = sR - 1;
            // Only odd columns are sampled, and each sample paints column - 1 and column, so the
            // start must be odd. sR | column equals sR + column only while viewWidth is at most
            // 128.
            for (int column = this.difficulty; column < this.viewWidth; column += 2) {
                coordX += yoffs;
                coordY += xoffs;
                // Once a column holds a wall it is skipped. As scale falls, depthSteps[scale]
                // grows, so the wall kept is the one nearest the camera.
                if (pendingY[column] == -1) {
                    cellValue = cellBits[coordY >> 18][coordX >> 18];
                    // Bits 13..15 of the cell pick one of eight shade masks; night vision replaces
                    // them all with one fixed mask.
                    int shade = nightVision ? 45296 : (int) ditherMasksB[cellValue << 16 >>> 29];
                    // The low nine bits pick the surface, and any value not listed is treated as a
                    // wall.
                    switch (cellValue & 0x1ff) {
                        case 0: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            break;
                        }
                        case 8: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            // coord << 14 >>> 27 takes bits 13..17, the top five bits inside an
                            // 18-bit cell, so each tile is 32 x 32 and the index runs 0..1023.
                            short floor = (short) (blockTiles[0][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            if ((cellValue & 0x1ff) != lastTexture) {
                                loadSprites(3, 4);
                                lastTexture = (byte) (cellValue & 0x1ff);
                            }
                            break;
                        }
                        case 9: {
                            short ceiling = (short) (blockTiles[1][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            break;
                        }
                        case 10: {
                            // The tile is loaded before it is sampled. lastTexture is shared with
                            // case 8 and skips the reload while consecutive samples use the same
                            // surface.
                            if ((cellValue & 0x1ff) != lastTexture) {
                                loadWallTexture(cellValue & 0x1ff);
                                lastTexture = (byte) (cellValue & 0x1ff);
                            }
                            short ceiling = (short) (blockTiles[0][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[0][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            break;
                        }
                        case 125: {
                            short ceiling = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            break;
                        }
                        case 126: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            // X and Y are swapped here, so this tile is read transposed compared
                            // with the other cases.
                            short floor = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            break;
                        }
                        case 127: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            break;
                        }
                        case 378: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            // Bits 16..20 of the cell give a marker id from 0 to 31.
                            markerBuffer[column] = (byte) (cellValue << 11 >>> 27);
                            break;
                        }
                        case 379: {
                            short ceiling = (short) (blockTiles[1][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (0xf887 & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            markerBuffer[column] = (byte) (cellValue << 11 >>> 27);
                            break;
                        }
                        case 380: {
                            short ceiling = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            markerBuffer[column] = (byte) (cellValue << 11 >>> 27);
                            break;
                        }
                        case 381: {
                            short ceiling = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            markerBuffer[column] = (byte) (cellValue << 11 >>> 27);
                            break;
                        }
                        case 382: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordX << 14 >>> 27) << 5 | (coordY << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            markerBuffer[column] = (byte) (cellValue << 11 >>> 27);
                            break;
                        }
                        case 383: {
                            short ceiling = (short) (0xf888 & shade);
                            framePixels[sRPrev + column] = ceiling;
                            framePixels[sR | column] = ceiling;
                            short floor = (short) (blockTiles[2][(coordY << 14 >>> 27) << 5 | (coordX << 14 >>> 27)] & shade);
                            framePixels[sLPrev + column] = floor;
                            framePixels[sL | column] = floor;
                            markerBuffer[column] = (byte) (cellValue << 11 >>> 27);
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
        // Relies on at least one column or edge ray having hit a wall; the first such slot becomes
        // entry 0.
        while (pendingY[scanIndex] < 0) {
            scanIndex += 2;
        }
        // Kept in locals because the compacted writes start at slot 1 and can overwrite the slot
        // this entry came from.
        byte firstRow = pendingY[scanIndex];
        byte firstCol = pendingX[scanIndex];
        wallCount++;
        for (int i = scanIndex + 2; i < this.viewWidth + 4; i += 2) {
            // Only a repeat of the neighbouring slot i - 2 is dropped, so a cell seen again after
            // a gap is listed twice. Writes never overtake i - 2, so the comparison sees the
            // original entry.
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
        // Marker slots are odd too, so stepping by two from the first one stays on them.
        while (scanIndex < this.viewWidth + 4 && markerBuffer[scanIndex] < 0) {
            scanIndex++;
        }
        if (scanIndex < this.viewWidth + 4) {
            // markerIds must hold up to (viewWidth + 4) / 2 entries, one per odd slot.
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
            // Cleared so the dump prints for a single frame only.
            debugDump = false;
        }
    }
}
