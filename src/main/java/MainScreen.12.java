import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {
    public String[] menuLabels = {"New Game", "Help", "Options", "About", "Quit", "choose", "back", "level", "screen", "sound", "music", "vibration", "full", "small", "on", "off", "move", "turn", "strafe", "fire", "change weapon", "map", "nightvision", "use item", "(switch,live charger)"};

    public byte gameMode;
    public boolean dirty;
    public short viewWidth = 128;
    public short[][] counterDigits = new short[10][25];
    public byte[] alarmSoundData = {2, 74, 58, 64, 4, 0, 27, 28, -62, 55, 43, 114, 55, 43, 114, 55, 33, 114, 55, 33, 114, -73, 33, 115, 23, 0};
    public byte attackPhase;
    public byte floorTexture;
    public byte ceilingTexture;
    public byte currentFrame;
    public byte ammoType;
    public byte highNibble;
    public byte doorType;
    public short messageTimer;
    public int[] channelCounters;
    public int[] channelLevels;
    public int[] channelLengths;
    public byte[] channelFlagsB;
    public byte[] channelAttrB;
    public byte spriteCount;
    public byte entryCount;
    public byte currentId;
    public byte ammoMax;
    public int[][] monsterStats;
    public int[][] cellBits;
    public int[][] cellIndex;
    public short[][] textureAtlas;
    public short[][] frameData;

    /**
     * Finds the entry for this cell and updates the frame, door type and textures from it. The
     * layer is redrawn only when the entry or its door type differs from what was last drawn. dir
     * must be at least 10, since dir - 10 indexes the channel arrays. If no entry matches, nothing
     * is drawn and the texture fields keep their earlier values.
     */
    private void refreshCell(int dir, int col, int row) {
        // col and row take five bits each and must stay below 32, or they spill into the next
        // field. For example, col 3, row 2, dir 10 gives 3 | 64 | 10240 = 10307.
        int key = col | row << 5 | dir << 10; // lookup key for the cell table
        int drawDirection = 0;
        int fillSprite = 0;
        int val = 0;
        int temp = 0;
        byte tileDoor = 0;
        byte i;

        for (i = 0; i < entryCount; i++) { // look for an entry matching the key
            if (cellIndex[i][0] == key || cellIndex[i][1] == key) {
                // The entry packs floor in bits 0-3, ceiling in 4-7, the high nibble in 8-11, draw
                // direction in 12-13 and the fill flag in bit 15.
                val = cellIndex[i][2];
                floorTexture = (byte) (val & 15);
                ceilingTexture = (byte) ((val >>> 4) & 15);
                highNibble = (byte) ((val >>> 8) & 15);
                if (floorTexture == 1 || ceilingTexture == 1) { // door tiles carry the current door type
                    tileDoor = doorType;
                }
                // This uses the door type from before this call's update below, so a door change
                // is drawn on the next call.
                channelCounters[dir - 10] = cellIndex[i][0] | (tileDoor << 15);
                if (channelCounters[dir - 10] != channelLevels[dir - 10]) { // changed since the last draw
                    temp = 1;
                }
                currentId = (byte) cellIndex[i][0];
                fillSprite = ((val >> 15) & 1);
                drawDirection = ((val >>> 12) & 3);
                break;
            }
        }
        if (fillSprite == 1) {
            // ammoMax holds the last entry id, so the channel reset runs once per new entry rather
            // than on every call.
            if (currentId != ammoMax) { // entered a new entry
                // The frame is bits 8-10, the low three bits of the same nibble that is read as
                // highNibble.
                currentFrame = (byte) ((val >>> 8) & 7);
                for (byte j = (byte) (0); j < 2; j++) { // reset both channels
                    channelLengths[j] = 0;
                    channelFlagsB[j] = -1;
                    channelAttrB[j] = 0;
                }
                ammoMax = (byte) (currentId);
            }
        }

        if (currentFrame != ammoType) { // frame changed: copy its two rows into layer 30 at 3,3
            for (int rows = 0; rows < (2); rows++) {
                for (int cols = 0; cols < (26); cols++) {
                    // frameData rows are 26 wide, two rows per frame. In the 32-wide layer they
                    // land at indexes 99-124 and 131-156.
                    textureAtlas[30][(rows + 3) * 32 + cols + 3] = (frameData[(int) currentFrame][(rows * 26) + (cols)]);
                }
            }
            ammoType = currentFrame;
        }
        if (fillSprite == 1) {
            // Only a real change of type reaches applyTileMask, and a value of 8 never does.
            if (highNibble != doorType) {
                if (highNibble != 8) { // 8 keeps the current type
                    applyTileMask(highNibble);
                } else {
                    highNibble = doorType;
                }
                doorType = highNibble;
            }
        }
        if (temp != 0) {
            drawLayer(dir, floorTexture, ceilingTexture, drawDirection, 0);
            // Storing the counter after drawing makes later calls with the same entry and door
            // type skip the draw.
            channelLevels[dir - 10] = channelCounters[dir - 10];
        }
    }

    private void updateObjects() {
        int fpState = 0;
        int fpCol = 0;
        int fpRow = 0;
        for (byte o = (byte) (0); o < spriteCount; o++) {
            int j = 0; // offset across the movement axis
            int step = 0; // movement along the axis
            int spare = 0;
            int val = 0;
            val = monsterStats[o][4]; // attribute flags
            fpState = monsterStats[o][7];
            fpCol = monsterStats[o][12];
            fpRow = monsterStats[o][13];
            if (fpState == 1) { // object active
                int fpFrame = ((val << 2) >>> 28);
                // Bit 23 clear marks a moving object. With it set, bits 16-17 instead trigger a
                // one-shot game mode change.
                if (((val >> 23) & 1) == 0) {
                    // Bits 14-15 give the offset across the axis, added to monsterStats[o][25]: 2
                    // gives +40, 3 gives -40, anything else gives 0.
                    if (((val >> 14) & 3) == 2) {
                        j = 40;
                    }
                    if (((val >> 14) & 3) == 3) {
                        j = -40;
                    }
                    int k = monsterStats[o][5]; // movement offset
                    if (((val >> 22) & 1) == 0) {
                        val = val | 256;
                        monsterStats[o][6]--;
                        if (k > 0) {
                            k = k - 20;
                            step = 20;
                            // k moves by 20 per call, so starting from 256 this pass runs once, on
                            // the fourth step.
                            if (k == 176) {
                                cellBits[fpRow][fpCol] = cellBits[fpRow][fpCol] & 0xbfffffff; // clear blocked bit
                                val = val & 0xcfffffff;
                                byte dataIndex = 16; // per-cell values start at index 16
                                for (byte rw = 0; rw < 3; rw++) {
                                    for (byte al = 0; al < 3; al++) {
                                        // The origin in monsterStats[o][15] has the column in bits
                                        // 0-4 and the row in bits 5-9, so 67 covers columns 3-5
                                        // and rows 2-4. The nine cell values are read row by row
                                        // from indexes 16-24.
                                        int cellCol = ((monsterStats[o][15] & 31) + (al));
                                        int cellRow = ((monsterStats[o][15] >> 5 & 31) + (rw));
                                        int fpMapValue = cellBits[cellRow][cellCol];
                                        int power = monsterStats[o][dataIndex];
                                        // Taken only when bit 7 is set and bit 31 is clear; such
                                        // cells hold four 3-bit fields, while other cells hold two
                                        // 7-bit and three 3-bit fields.
                                        if ((cellBits[cellRow][cellCol] & 0x80000080) == 128) {
                                            int dmgRow0 = (power & 7);
                                            int dmgRow05 = ((power >> 3) & 7);
                                            int dmgRow1 = ((power >> 6) & 7);
                                            int dmgRow15 = ((power >> 9) & 7);
                                            dmgRow0 = (fpMapValue >> 4 & 7) - dmgRow0;
                                            dmgRow05 = (fpMapValue >> 13 & 7) - dmgRow05;
                                            dmgRow1 = (fpMapValue >> 20 & 7) - dmgRow1;
                                            dmgRow15 = (fpMapValue >> 27 & 7) - dmgRow15;
                                            if (dmgRow0 < 0) {
                                                dmgRow0 = 0;
                                            }
                                            if (dmgRow05 < 0) {
                                                dmgRow05 = 0;
                                            }
                                            if (dmgRow1 < 0) {
                                                dmgRow1 = 0;
                                            }
                                            if (dmgRow15 < 0) {
                                                dmgRow15 = 0;
                                            }

                                            // Mask 0xc78f1f8f clears exactly the four 3-bit fields
                                            // at bits 4, 13, 20 and 27 before the clamped values
                                            // are put back.
                                            cellBits[cellRow][cellCol] = fpMapValue & 0xc78f1f8f | (dmgRow0 << 4 | dmgRow05 << 13 | dmgRow1 << 20 | dmgRow15 << 27);
                                        } else {
                                            int powerLow = (power & 127);
                                            int powerHigh = (power >> 10 & 127);
                                            int powerShade13 = (power >> 7 & 7);
                                            int powerShade23 = (power >> 17 & 7);
                                            int powerShade26 = (power >> 20 & 7);
                                            int fpMapValue5 = (fpMapValue & 127) - powerLow;
                                            int fpMapValue7 = (fpMapValue >> 16 & 127) - powerHigh;
                                            int fpMapValue52 = (fpMapValue >> 13 & 7) - powerShade13;
                                            int fpMapValue6 = (fpMapValue >> 23 & 7) - powerShade23;
                                            int fpMapValue123 = (fpMapValue >> 26 & 7) - powerShade26;
                                            // Keeps the field from dropping below the start of its
                                            // group of nine, so a field of 40 can fall no lower
                                            // than 36.
                                            if (fpMapValue5 < (fpMapValue & 127) / 9 * 9) { // clamp to low
                                                fpMapValue5 = (fpMapValue & 127) / 9 * 9;
                                            }
                                            if (fpMapValue7 < (fpMapValue >> 16 & 127) / 9 * 9) { // clamp to low
                                                fpMapValue7 = (fpMapValue >> 16 & 127) / 9 * 9;
                                            }
                                            if (fpMapValue52 < 0) { // low clamp
                                                fpMapValue52 = 0;
                                            }
                                            if (fpMapValue6 < 0) { // low clamp
                                                fpMapValue6 = 0;
                                            }
                                            if (fpMapValue123 < 0) { // low clamp
                                                fpMapValue123 = 0;
                                            }

                                            int dVal = (fpMapValue5 | fpMapValue52 << 13 | fpMapValue7 << 16 | fpMapValue6 << 23 | fpMapValue123 << 26);
                                            if ((cellBits[cellRow][cellCol] & 256) != 0) {
                                                // With bit 8 of the cell set, dVal replaces bits 0-6
                                                // and 13-28, and bits 7-12 and 29-31 are kept.
                                                cellBits[cellRow][cellCol] = fpMapValue & 0xe0001f80 | dVal;
                                            } else {
                                                cellBits[cellRow][cellCol] = fpMapValue & ~0x7fe07f | dVal;
                                            }
                                        }
                                        dataIndex++;
                                    }
                                }
                            }
                        } else {
                            cellBits[fpRow][fpCol] = cellBits[fpRow][fpCol] & 0xbfffffff; // clear blocked bit
                            k = 0;
                            step = 0;
                            // With bit 20 set the object stops after a single closing.
                            if (((val >> 20) & 1) == 1) { // run once: deactivate
                                monsterStats[o][7] = 0;
                                val = val | 0x400000;
                            }
                        }
                        // monsterStats[o][6] drops by one each call in this branch, and once it
                        // reaches 0, bit 22 sends the next call to the other branch.
                        if (monsterStats[o][6] <= 0) {
                            val = val | 0x400000;
                        }
                    } else if (k < 256) {
                        // Moves only while bits 22 and 29 of the cell are both clear; otherwise k
                        // and the coordinates stay as they are this call.
                        if ((cellBits[fpRow][fpCol] & 0x20400000) == 0) {
                            cellBits[fpRow][fpCol] = cellBits[fpRow][fpCol] | 0x40000000; // set blocked bit
                            k = k + 20;
                            step = -20;

                            // Counting up from 0, k reaches 140 on the seventh step, and the same
                            // per-cell values are added here once, clamped upward.
                            if (k == 140) {
                                val = (val & 0xcfffffff) | 0x1000;
                                byte dataIndex = 16; // per-cell values start at index 16
                                for (byte rw = 0; rw < 3; rw++) {
                                    for (byte al = 0; al < 3; al++) {
                                        int cellCol = ((monsterStats[o][15] & 31) + (al));
                                        int cellRow = ((monsterStats[o][15] >> 5 & 31) + (rw));
                                        int fpMapValue = cellBits[cellRow][cellCol];
                                        int power = monsterStats[o][dataIndex];
                                        if ((cellBits[cellRow][cellCol] & 0x80000080) == 128) {
                                            int dmgRow0 = (power & 7);
                                            int deltaRow05 = ((power >> 3) & 7);
                                            int deltaRow1 = ((power >> 6) & 7);
                                            int deltaRow15 = ((power >> 9) & 7);
                                            dmgRow0 = (fpMapValue >> 4 & 7) + dmgRow0;
                                            deltaRow05 = (fpMapValue >> 13 & 7) + deltaRow05;
                                            deltaRow1 = (fpMapValue >> 20 & 7) + deltaRow1;
                                            deltaRow15 = (fpMapValue >> 27 & 7) + deltaRow15;
                                            if (dmgRow0 > 7) {
                                                dmgRow0 = 7;
                                            }
                                            if (deltaRow05 > 7) {
                                                deltaRow05 = 7;
                                            }
                                            if (deltaRow1 > 7) {
                                                deltaRow1 = 7;
                                            }
                                            if (deltaRow15 > 7) {
                                                deltaRow15 = 7;
                                            }
                                            cellBits[cellRow][cellCol] = fpMapValue & 0xc78f1f8f | (dmgRow0 << 4 | deltaRow05 << 13 | deltaRow1 << 20 | deltaRow15 << 27);
                                        } else {
                                            int powerLow = (power & 127);
                                            int powerHigh = (power >> 10 & 127);
                                            int powerShade13 = (power >> 7 & 7);
                                            int powerShade23 = (power >> 17 & 7);
                                            int powerShade26 = (power >> 20 & 7);
                                            int fpMapValue5 = (fpMapValue & 127) + powerLow;
                                            int fpMapValue7 = (fpMapValue >> 16 & 127) + powerHigh;
                                            int fpMapValue52 = (fpMapValue >> 13 & 7) + powerShade13;
                                            int fpMapValue6 = (fpMapValue >> 23 & 7) + powerShade23;
                                            int fpMapValue123 = (fpMapValue >> 26 & 7) + powerShade26;
                                            // Caps the field at the end of its group of nine, so
                                            // 40 plus 10 stops at 44.
                                            if (fpMapValue5 > (fpMapValue & 127) / 9 * 9 + 8) { // set clamp
                                                fpMapValue5 = (fpMapValue & 127) / 9 * 9 + 8;
                                            }
                                            if (fpMapValue7 > (fpMapValue >> 16 & 127) / 9 * 9 + 8) { // set clamp
                                                fpMapValue7 = (fpMapValue >> 16 & 127) / 9 * 9 + 8;
                                            }
                                            if (fpMapValue52 > 7) { // hi clamp
                                                fpMapValue52 = 7;
                                            }
                                            if (fpMapValue6 > 7) { // hi clamp
                                                fpMapValue6 = 7;
                                            }
                                            if (fpMapValue123 > 7) { // hi clamp
                                                fpMapValue123 = 7;
                                            }
                                            int dVal = (fpMapValue5 | fpMapValue52 << 13 | fpMapValue7 << 16 | fpMapValue6 << 23 | fpMapValue123 << 26);
                                            if ((cellBits[cellRow][cellCol] & 256) != 0) {
                                                cellBits[cellRow][cellCol] = fpMapValue & 0xe0001f80 | dVal;
                                            } else {
                                                cellBits[cellRow][cellCol] = fpMapValue & ~0x7fe07f | dVal;
                                            }
                                        }
                                        dataIndex++;
                                    }
                                }
                            }
                        }
                    } else {
                        // movement finished: reset
                        k = 256;
                        step = 0;
                        // Also reloads the counter with 80 and clears bits 8, 12 and 22, so the
                        // next activation starts in the branch with bit 22 clear.
                        monsterStats[o][7] = 0;
                        monsterStats[o][6] = 80;
                        val = val & ~0x400000 & ~0x100 & ~0x1000;
                        j = 0;
                    }
                    monsterStats[o][5] = k; // store movement offset
                    // Bit 21 picks between one piece moving the full step and two halves moving
                    // half a step each in opposite directions. Bit 24 picks which coordinate pair
                    // moves.
                    switch (val >> 21 & 1) {
                        case 0:
                            switch (val >> 24 & 1) { // axis of movement
                                case 0:
                                    monsterStats[o][0] = monsterStats[o][0] + step;
                                    monsterStats[o][2] = monsterStats[o][2] + step;
                                    monsterStats[o][1] = monsterStats[o][3] = monsterStats[o][25] + j;
                                    break;
                                case 1:
                                    monsterStats[o][1] = monsterStats[o][1] + step;
                                    monsterStats[o][3] = monsterStats[o][3] + step;
                                    monsterStats[o][0] = monsterStats[o][2] = monsterStats[o][25] + j;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1: // two halves moving apart
                            switch (((val >> 24) & 1)) {
                                case 0:
                                    // step >> 1 is 10 or -10, so each half covers half the
                                    // distance of a single piece.
                                    monsterStats[o][0] = monsterStats[o][0] - (step >> 1);
                                    monsterStats[o][2] = monsterStats[o][2] - (step >> 1);
                                    monsterStats[o][8] = monsterStats[o][8] + (step >> 1);
                                    monsterStats[o][10] = monsterStats[o][10] + (step >> 1);
                                    monsterStats[o][9] = monsterStats[o][11] = monsterStats[o][3] = monsterStats[o][1] = monsterStats[o][25] + j;
                                    break;
                                case 1:
                                    monsterStats[o][1] = monsterStats[o][1] + (step >> 1);
                                    monsterStats[o][3] = monsterStats[o][3] + (step >> 1);
                                    monsterStats[o][9] = monsterStats[o][9] - (step >> 1);
                                    monsterStats[o][11] = monsterStats[o][11] - (step >> 1);
                                    monsterStats[o][8] = monsterStats[o][10] = monsterStats[o][2] = monsterStats[o][0] = monsterStats[o][25] + j;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (((val >> 16) & 3) != 0) {
                    // An active phase-10 message is not restarted; the timer is reset only when it
                    // has run out or another phase is showing.
                    if (messageTimer == 0 || attackPhase != 10) {
                        messageTimer = 35;
                        attackPhase = 10;
                    }
                    // gameMode takes the value of bits 16-17, from 1 to 3.
                    switch (val >> 16 & 3) {
                        case 1:
                            gameMode = 1;
                            break;
                        case 2:
                            gameMode = 2;
                            break;
                        case 3:
                            gameMode = 3;
                            break;
                        default:
                            break;
                    }
                    // Clearing the state makes this trigger fire only once.
                    monsterStats[o][7] = 0;
                }
            }
            // val is stored back for every object; inactive ones keep their flags unchanged.
            monsterStats[o][4] = val;
        }
    }
}
