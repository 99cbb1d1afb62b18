import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public Player player;
    public byte soundCode;
    public boolean inputEnabled;
    public boolean blocked;
    public boolean needsRedraw;
    public byte stepCount = 40;
    public short halfTile = 128;
    public boolean running;
    public boolean enemyAlive;
    public boolean completionRequested;
    public boolean canJump;
    public boolean starHeld;
    public boolean canAct;
    public boolean poisoned;
    public boolean falling;
    public boolean dialogOpen;
    public boolean levelDone;
    public boolean hasBlueCard;
    public boolean confirmQuit;
    public int angleIndex;
    public int playerX;
    public int playerY;
    public int frameTime;
    public int prevX2;
    public int prevX;
    public int facing;
    public int hitDirections;
    public int cycleLength;
    public int detectRange;
    public byte effectType;
    public byte eventTimer;
    public short effectTimer;
    public short confusionTimer;
    public byte objectCount;
    public byte abilityFlags;
    public byte pendingDamage;
    public byte cursorIndex;
    public byte ammoState;
    public byte leftLimit;
    public byte charge;
    public byte blueKeys;
    public byte ammoBurst;
    public int energy2;
    public int alertLevel;
    public int energy;
    public int[][] entityTable;
    public final byte[] clearIndices;
    public int[][] frameCache;
    public int[][] buttonTiles;
    public int[][] cellFlags;
    public int[][] objects;

    /**
     * Advances every object one frame, so timers and animation frames count in passes. Positions
     * use 256 units per cell, so x >> 8 and y >> 8 index cellFlags. Bit 0x20000000 marks a cell
     * held by a guard or a body.
     */
    public void updateObjects() {
        // Rebuilt every pass: any guard that engages the player sets it again.
        enemyAlive = false;

        // the lighting level of the player's cell sets how far and how fast guards react
        switch ((cellFlags[playerY >> 8][playerX >> 8] >> 13) & 0x7) {

            // Darker levels shrink detectRange (1700 down to 300) and lengthen cycleLength (20 up
            // to 50), so guards walk longer between bursts.
            case 2:
                detectRange = 1400;
                cycleLength = 22;
                break;
            case 3:
                detectRange = 1400;
                cycleLength = 26;
                break;
            case 4:
                detectRange = 1000;
                cycleLength = 30;
                break;
            case 5:
                detectRange = 700;
                cycleLength = 36;
                break;
            case 6:
                detectRange = 400;
                cycleLength = 42;
                break;
            case 7:
                detectRange = 300;
                cycleLength = 50;
                break;
            // Levels 0 and 1 land here with the widest range and the shortest cycle.
            default:
                detectRange = 1700;
                cycleLength = 20;
                break;
        }

        for (byte i = 0; i < objectCount; i++) {

            // The low 10 bits are the type. Type 0 is an empty slot, skipped and never written
            // back.
            int type = objects[i][0] & 0x000003FF;
            if (type == 0) continue;

            int x = objects[i][1];
            int y = objects[i][2];
            int diffX = playerX - x;
            int diffY = playerY - y;

            int cell = cellFlags[y >> 8][x >> 8];

            int on = 0;
            // Pickups need the player within 80 units on both axes, under a third of a 256-unit
            // cell. Switches and type 15 use 180.
            if (diffX > -80 && diffX < 80 && diffY > -80 && diffY < 80) on = 1;

            switch (type) {
                case 14:
                    // Values 0 to 3 above the type bits make a toggling switch linked to
                    // entityTable[[9]]. Values of 4 and above fall through to the one-shot trigger
                    // below.
                    if ((objects[i][0] >>> 10) < 4) {
                        int td = objects[i][8];
                        int tt = objects[i][9];

                        // [8] counts down. -1 means no timer; otherwise use rearms it to 80. When
                        // it runs out while [7] is 1, [7] returns to 0 and the entity is flagged
                        // again.
                        if (td > 0) {
                            td--;
                            if (td == 0) {
                                if (objects[i][7] == 1) {
                                    entityTable[tt][7] = 1;
                                    objects[i][7] = 0;
                                }
                            }
                        }

                        if (diffX > -180 && diffX < 180 && diffY > -180 && diffY < 180) {
                            int dv1 = objects[i][5];
                            int dv2 = objects[i][6];

                            // The angle must lie strictly between [5] and [6]. When [5] is 40 the
                            // window wraps: with [6] = 4, angles above 40 or below 4 pass.
                            if (((dv1 == 40) && ((angleIndex > dv1) || (angleIndex < dv2))) || ((angleIndex > dv1) && (angleIndex < dv2))) {
                                // canAct is cleared on first use, so at most one object reacts to
                                // it per pass.
                                if (canAct && (entityTable[tt][7] != 1)) {
                                    canAct = false;

                                    // Bit 23 of the entity's word 4 locks it, and type 12 pickups
                                    // clear that bit. A locked entity only shows effect 14 and
                                    // plays sound 1 to 3, picked by the value above the type bits.
                                    if (((entityTable[tt][4] >> 23) & 1) == 0) {
                                        entityTable[tt][7] = 1;

                                        if (td != -1) td = 80;

                                        if (objects[i][7] == 0) objects[i][7] = 1;
                                        else objects[i][7] = 0;
                                    } else {
                                        // An effect 14 that is already running is not restarted.
                                        if ((effectTimer == 0) || (effectType != 14)) {
                                            effectTimer = 35;
                                            effectType = 14;
                                        }

                                        switch (objects[i][0] >>> 10) {
                                            case 1:
                                                soundCode = 1;
                                                break;
                                            case 2:
                                                soundCode = 2;
                                                break;
                                            case 3:
                                                soundCode = 3;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        objects[i][8] = td;
                        break;
                    }

                    if (diffX <= -180 || diffX >= 180 || diffY <= -180 || diffY >= 180) break;
                    int dv1 = objects[i][5];
                    int dv2 = objects[i][6];

                    if (((dv1 == 40) && ((angleIndex > dv1) || (angleIndex < dv2))) || ((angleIndex > dv1) && (angleIndex < dv2))) {
                        // [7] is never reset here, so this fires once. It also sets blocked, which
                        // stops all guard movement in this method.
                        if (canAct && (objects[i][7] == 0)) {
                            canAct = false;
                            inputEnabled = false;
                            blocked = true;
                            ammoBurst = 10;
                            objects[i][7] = 1;
                        }
                    }
                    break;
                case 10:
                    if (on != 0) {
                        if (energy2 < 99) {
                            // Only the current value is checked, so 98 + 15 gives 113. energy
                            // works the same way.
                            type = 0;
                            energy2 += 15;
                        }
                    }
                    break;
                case 17:
                    if (type == 17) {
                        int frame = objects[i][4];

                        // Frames climb to 18. Then the object becomes type 3 with frame 32, and
                        // its cell loses the occupied bit.
                        if (++frame > 18) {
                            frame = 32;
                            type = 3;
                            cellFlags[y >> 8][x >> 8] = cell & 0xDFFFFFFF;
                        }

                        objects[i][4] = frame;
                    }
                    break;
                case 8:
                    if (on != 0) {
                        // Without ability bit 4 the pickup is used up and sets pendingDamage 3.
                        // The key block can still run on the same pass, adding 6 up to a cap of
                        // 24.
                        if ((abilityFlags & 4) == 0) {
                            type = 0;
                            canJump = false;
                            pendingDamage = 3;
                        }

                        if (blueKeys < 24) {
                            type = 0;
                            blueKeys += 6;
                            if (blueKeys > 24) blueKeys = 24;

                            // While ammoState is negative this pickup sets pendingDamage unless
                            // cursorIndex is 3. Charge uses 2 and leftLimit uses 1.
                            if ((ammoState < 0) && (cursorIndex != 3)) {
                                canJump = false;
                                pendingDamage = 3;
                            }
                        }
                    }
                    break;
                case 9:
                    if (on != 0) {
                        if (blueKeys < 24) {
                            type = 0;
                            blueKeys += 6;
                            if (blueKeys > 24) blueKeys = 24;

                            if (ammoState < 0 && (cursorIndex != 3)) {
                                canJump = false;
                                pendingDamage = 3;
                            }
                        }
                    }
                    break;
                case 11:
                    if (on != 0) {
                        if (energy < 99) {
                            type = 0;
                            energy += 15;
                        }
                    }
                    break;
                case 15:
                    if (diffX > -180 && diffX < 180 && diffY > -180 && diffY < 180) {
                        dv1 = objects[i][5];
                        dv2 = objects[i][6];

                        if (
                                (((dv1 == 40) && ((angleIndex > dv1) || (angleIndex < dv2))) || ((angleIndex > dv1) && (angleIndex < dv2))) &&
                                        starHeld && energy2 < 99
                        ) {
                            // Moves two points per frame from [7] into energy2. If [7] goes
                            // negative the transfer is undone, so with [7] = 1 it ends at 0 and
                            // energy2 is unchanged.
                            objects[i][7] -= 2;
                            energy2 += 2;
                            if (objects[i][7] < 0) {
                                objects[i][7] = 0;
                                energy2 -= 2;
                            }
                        }
                    }
                    break;
                case 19:
                    if (type == 19 && ((cell & 0x200) != 0)) {
                        // Bits 10 to 19 hold hit points, and each blast costs 100. A hit that
                        // leaves it alive also sets bit 20. At 0 or below it becomes type 2, and
                        // the break skips the hit point write. Example: 250, then 150, then 50,
                        // then type 2.
                        int hp = (objects[i][0] >>> 10) & 0x3FF;
                        hp -= 100;

                        if (hp <= 0) {
                            type = 2;
                            break;
                        }

                        objects[i][0] = (objects[i][0] & ~0x000FFC00) | (hp << 10) | 0x00100000;
                    }
                    break;
                case 16:
                case 26: {
                    if (type != 16 && type != 26) break;
                    int timer = objects[i][10];
                    dv2 = objects[i][6];
                    // A completion request forces the timer to 2, so the stillness test below
                    // (timer <= 1) fails and the scan cycle runs.
                    if (completionRequested) timer = 2;

                    if (hasClearSight(i)) {
                        // The player counts as still when position and angle equal prevX2, prevX
                        // and frameTime. Then a timer of 0 or 1 shows the idle frame.
                        if (playerX == prevX2 && playerY == prevX && angleIndex == frameTime && timer <= 1) {
                            if (type == 16) objects[i][4] = 28;
                            else objects[i][4] = 36;
                            timer = 0;
                        } else {
                            // The timer cycles 1 to 15. Steps 5, 7 and 9 store nextFrame(1) in
                            // [9], where 1 counts below. Type 26 frames are type 16 frames plus 8.
                            timer++;
                            if (timer > 15) timer = 1;
                            switch (timer) {
                                default:
                                    if (type == 16) objects[i][4] = 29;
                                    else objects[i][4] = 37;
                                    break;
                                case 5:
                                case 7:
                                case 9:
                                    objects[i][9] = nextFrame(1);
                                    if (type == 16) objects[i][4] = 31;
                                    else objects[i][4] = 39;
                                    break;
                                case 4:
                                case 6:
                                case 8:
                                    if (type == 16) objects[i][4] = 30;
                                    else objects[i][4] = 38;
                                    break;
                            }

                            if (objects[i][9] == 1) {
                                dv1 = objects[i][5];

                                // The larger magnitude of [5] and [6] picks the bit. If [6]
                                // dominates, a positive value gives 1 and a negative one gives 4.
                                // If [5] dominates, a positive value gives 2 and a negative one
                                // gives 8. A tie goes to [5]. Example: [5] = -300 and [6] = 200
                                // give 8.
                                if (dv1 < 0) {
                                    if (dv2 < 0) {
                                        if (dv2 < dv1) hitDirections |= 4;
                                        else hitDirections |= 8;
                                    } else {
                                        if (dv2 > -dv1) hitDirections |= 1;
                                        else hitDirections |= 8;
                                    }
                                } else {
                                    if (dv2 < 0) {
                                        if (dv2 < -dv1) hitDirections |= 4;
                                        else hitDirections |= 2;
                                    } else {
                                        if (dv2 > dv1) hitDirections |= 1;
                                        else hitDirections |= 2;
                                    }
                                }

                                // A smaller [6] raises alertLevel more: +2 above 4000 up to +5 at
                                // 2000 or less. Type 1 adds one less at each step.
                                if (dv2 > 4000) {
                                    alertLevel += 2;
                                } else if (dv2 > 3000) {
                                    alertLevel += 3;
                                } else if (dv2 > 2000) {
                                    alertLevel += 4;
                                } else {
                                    alertLevel += 5;
                                }
                            }

                            enemyAlive = true;
                        }
                    } else {
                        if (type == 16) {
                            objects[i][4] = 28;
                        } else {
                            objects[i][4] = 36;
                        }
                        timer = 0;
                    }

                    // The object's own cell is marked occupied every pass, even when it does not
                    // move.
                    cellFlags[objects[i][2] >> 8][objects[i][1] >> 8] |= 0x20000000;
                    objects[i][10] = timer;

                    if (type == 26) {
                        int dir = objects[i][11] & 0x0F;
                        int ua = 0;
                        int px = x;
                        int py = y;
                        int stm = 0;

                        switch (dir) {
                            case 0:
                                // Reading a neighbour cell needs the object away from the map
                                // edge.
                                ua = cellFlags[(y >> 8) - 1][x >> 8];
                                break;
                            case 1:
                                ua = cellFlags[y >> 8][(x >> 8) + 1];
                                break;
                            case 2:
                                ua = cellFlags[(y >> 8) + 1][x >> 8];
                                break;
                            case 3:
                                ua = cellFlags[y >> 8][(x >> 8) - 1];
                                break;
                        }

                        // at a cell centre, pick a new free direction when the way ahead is blocked
                        if ((x & 0x000000FF) == 128 && ((y & 0x000000FF) == 128)) {
                            // Direction is chosen again when this cell has 0x00800000 without
                            // 0x100, or the cell ahead has any of 0x60600080. The move check below
                            // uses the narrower 0x60400080.
                            if (((cell & 0x00800100) == 0x00800000) || ((ua & 0x60600080) != 0)) {
                                facing = (int) (System.currentTimeMillis() & 0x03);
                                byte uk = 0;
                                int ukl = 0;

                                // The clock's low two bits give the start facing. It is tried
                                // three times before facing advances (uk must pass 2), then each
                                // other direction once. Reversing is allowed only once uk passes
                                // 3.
                                while (ukl == 0) {
                                    switch (facing) {
                                        case 0:
                                            if ((cellFlags[(y >> 8) - 1][x >> 8] & 0x60600080) == 0) {
                                                if ((dir != 2) || uk > 3) {
                                                    dir = facing;
                                                    ukl = 1;
                                                }
                                            }
                                            uk++;
                                            break;
                                        case 1:
                                            if ((cellFlags[y >> 8][(x >> 8) + 1] & 0x60600080) == 0) {
                                                if ((dir != 3) || uk > 3) {
                                                    dir = facing;
                                                    ukl = 1;
                                                }
                                            }
                                            uk++;
                                            break;
                                        case 2:
                                            if ((cellFlags[(y >> 8) + 1][x >> 8] & 0x60600080) == 0) {
                                                if ((dir != 0) || uk > 3) {
                                                    dir = facing;
                                                    ukl = 1;
                                                }
                                            }
                                            uk++;
                                            break;
                                        case 3:
                                            if ((cellFlags[y >> 8][(x >> 8) - 1] & 0x60600080) == 0) {
                                                if ((dir != 1) || uk > 3) {
                                                    dir = facing;
                                                    ukl = 1;
                                                }
                                            }
                                            uk++;
                                            break;
                                    }

                                    if (uk > 2) {
                                        facing++;
                                        if (facing > 3) facing = 0;
                                    }

                                    // stm is still 0 here, so giving up stores 0x10: no move this
                                    // frame, and direction 0 next time.
                                    if (uk > 8) {
                                        dir = (stm & 0x03) | 0x10;
                                        ukl = 1;
                                    }
                                }
                            }
                        }

                        // Moves only outside the firing steps: timer 0, or 10 to 15. It never
                        // moves while blocked is set.
                        if (((timer == 0) || (timer > 9)) && !blocked) {
                            switch (dir) {
                                case 0:
                                    y -= 32;
                                    break;
                                case 1:
                                    x += 32;
                                    break;
                                case 2:
                                    y += 32;
                                    break;
                                case 3:
                                    x -= 32;
                                    break;
                            }
                        }

                        // Both positions become one cell key, with the column in the low five bits
                        // and the row above it. A 32-unit step changes the key only when it
                        // crosses a cell border.
                        if (((x >> 8) | ((y >> 8) << 5)) != ((px >> 8) | ((py >> 8) << 5))) {
                            if ((cellFlags[y >> 8][x >> 8] & 0x60400080) != 0) {
                                x = px;
                                y = py;
                                stm = dir & 0x10;
                                // Entering a cell with any of 0x60400080 puts the object back and
                                // reverses it, keeping bit 0x10. Example: 3 + 2 = 5, minus 4 gives
                                // 1.
                                dir = ((dir & 0x0F) + 2) | stm;

                                if ((dir & 0x0F) > 3) dir = ((dir & 0x0F) - 4) | stm;
                            }
                        }

                        // Clear before set. When the object stayed in its cell, both lines name
                        // the same cell and bit 0x20000000 ends up set; swapping them would leave
                        // a standing object unmarked.
                        cellFlags[py >> 8][px >> 8] &= 0xDFFFFFFF;
                        cellFlags[y >> 8][x >> 8] |= 0x20000000;

                        objects[i][11] = dir;
                        // & binds tighter than |, so the bits above 8 are kept and the timer (at
                        // most 15) replaces bits 0 to 8.
                        objects[i][10] = objects[i][10] & ~0x1FF | timer;
                    }

                    if ((cell & 0x200) != 0) {
                        int hp = (objects[i][0] >>> 10) & 0x3FF;
                        hp -= 100;

                        if (hp <= 0) {
                            type = 2;
                            break;
                        }

                        objects[i][0] = (objects[i][0] & ~0x000FFC00) | (hp << 10) | 0x00100000;
                    }
                    break;
                }
                case 1: {
                    if (type != 1) break;
                    // [12]/[13] hold where the player was last seen, so the guard keeps heading
                    // there after losing sight. dx 0 means no target.
                    int dx = objects[i][12];
                    int dy = objects[i][13];
                    int ma = objects[i][10] & 0x7F;
                    int md = (objects[i][10] >> 7) & 0x03;
                    int dir = objects[i][11] & 0x0F;
                    dv2 = objects[i][6];
                    int ua = 0;
                    int px = x;
                    int py = y;
                    int stm = 0;

                    if (hasClearSight(i)) {
                        // only react when the player is in front of the guard
                        if (dir == 0 && y > playerY || dir == 1 && x < playerX || dir == 2 && y < playerY || dir == 3 && x > playerX) {
                            if (diffX > -detectRange && diffX < detectRange && diffY > -detectRange && diffY < detectRange) {
                                // ma counts 1 to cycleLength, then wraps to 1, where md takes a
                                // burst mode from the clock. Steps 2 and 3 show frame 12, steps 4,
                                // 6 and 8 show frame 13, and steps 5, 7 and 9 fire with frame 14.
                                ma++;
                                if (ma > cycleLength) ma = 1;

                                switch (ma) {
                                    case 1:
                                        md = (int) (System.currentTimeMillis() & 0x03);
                                        break;
                                    case 2:
                                    case 3:
                                        objects[i][4] = 12;
                                        break;
                                    case 4:
                                    case 6:
                                    case 8:
                                        objects[i][4] = 13;
                                        break;
                                    case 5:
                                    case 7:
                                    case 9:
                                        // nextFrame gets 1 only when [6] is at most 4000 and the
                                        // player has not moved since prevX2/prevX. Otherwise it
                                        // gets 0.
                                        if (dv2 <= 4000 && (playerX == prevX2 && playerY == prevX)) {
                                            objects[i][9] = nextFrame(1);
                                        } else {
                                            objects[i][9] = nextFrame(0);
                                        }

                                        objects[i][4] = 14;
                                        // md sets the burst length. With md 0 or 1, the first shot
                                        // at 5 jumps to 9, so one shot. With md 2 it jumps after
                                        // the shot at 7, so two shots. With md 3 it fires at 5, 7
                                        // and 9.
                                        if (((md >>> 1) == 0) && ma == 5) {
                                            ma = 9;
                                            break;
                                        }
                                        if (md == 2 && ma == 7) {
                                            ma = 9;
                                        }
                                        break;
                                }

                                if (objects[i][9] == 1) {
                                    dv1 = objects[i][5];

                                    // Same mapping as the type 16/26 branch: [6] dominant gives 1
                                    // or 4, and [5] dominant or tied gives 2 or 8.
                                    if (dv1 < 0) {
                                        if (dv2 < 0) {
                                            if (dv2 < dv1) hitDirections |= 4;
                                            else hitDirections |= 8;
                                        } else {
                                            if (dv2 > -dv1) hitDirections |= 1;
                                            else hitDirections |= 8;
                                        }
                                    } else {
                                        if (dv2 < 0) {
                                            if (dv2 < -dv1) hitDirections |= 4;
                                            else hitDirections |= 2;
                                        } else {
                                            if (dv2 > dv1) hitDirections |= 1;
                                            else hitDirections |= 2;
                                        }
                                    }

                                    if (dv2 > 4000) alertLevel++;
                                    else if (dv2 > 3000) alertLevel += 2;
                                    else if (dv2 > 2000) alertLevel += 3;
                                    else alertLevel += 4;
                                }

                                enemyAlive = true;
                                dx = playerX;
                                dy = playerY;
                            } else {
                                ma = 0;
                            }
                        } else {
                            ma = 0;

                            // A guard facing away during a completion request turns around.
                            // Example: 1 + 2 = 3, and 3 + 2 = 5, minus 4 gives 1.
                            if (completionRequested) {
                                dir += 2;
                                if (dir > 3) dir -= 4;
                            }
                        }
                    } else {
                        ma = 0;
                    }

                    switch (dir) {
                        case 0:
                            ua = cellFlags[(y >> 8) - 1][x >> 8];
                            break;
                        case 1:
                            ua = cellFlags[y >> 8][(x >> 8) + 1];
                            break;
                        case 2:
                            ua = cellFlags[(y >> 8) + 1][x >> 8];
                            break;
                        case 3:
                            ua = cellFlags[y >> 8][(x >> 8) - 1];
                            break;
                    }

                    // Reaching the remembered cell drops the target, and the guard goes back to
                    // wandering.
                    if (((dx >> 8) == (x >> 8)) && ((dy >> 8) == (y >> 8))) {
                        dx = 0;
                        dy = 0;
                    }

                    if (
                            (x & 0x000000FF) == 128 && (y & 0x000000FF) == 128
                                    && (((cell & 0x00800100) == 0x00800000) || ((ua & 0x60600080) != 0) || dx != 0)
                    ) {
                        if (dx != 0) {
                            // stm packs two directions. The low two bits are the axis with the
                            // larger distance to the target, and the high two bits the other axis,
                            // used when the first is blocked. Example: facing up with the target
                            // 300 right and 500 up gives stm 4, up first and right second.
                            switch (dir) {
                                default:
                                    break;
                                case 0:
                                    if (x < dx) {
                                        if (y - dy > dx - x) stm = 4;
                                        else stm = 1;
                                    } else {
                                        if (y - dy > x - dx) stm = 12;
                                        else stm = 3;
                                    }
                                    break;
                                case 1:
                                    if (y < dy) {
                                        if (dx - x > dy - y) stm = 9;
                                        else stm = 6;
                                    } else {
                                        if (dx - x > y - dy) stm = 1;
                                        else stm = 4;
                                    }
                                    break;
                                case 2:
                                    if (x < dx) {
                                        if (dy - y > dx - x) stm = 6;
                                        else stm = 9;
                                    } else {
                                        if (dy - y > x - dx) stm = 14;
                                        else stm = 11;
                                    }
                                    break;
                                case 3:
                                    if (y < dy) {
                                        if (x - dx > dy - y) stm = 11;
                                        else stm = 14;
                                    } else {
                                        if (x - dx > y - dy) stm = 3;
                                        else stm = 12;
                                    }
                                    break;
                            }
                            facing = stm & 0x03;
                        } else {
                            facing = (int) (System.currentTimeMillis() & 0x03);
                        }

                        // With no target, facing starts from the clock and advances on every try.
                        // With a target, a blocked primary switches to the secondary, which is
                        // tried twice, and facing only advances from the third try on. Turning
                        // back is allowed only once uk passes 3. facing is a shared field, so each
                        // object overwrites it.
                        byte uk = 0;
                        int ukl = 0;
                        while (ukl == 0) {
                            switch (facing) {
                                default:
                                    break;
                                case 0:
                                    if ((cellFlags[(y >> 8) - 1][x >> 8] & 0x60600080) == 0) {
                                        if ((dir != 2) || uk > 3) {
                                            dir = facing;
                                            ukl = 1;
                                        }
                                    } else if (dx != 0 && uk < 2) {
                                        facing = stm >> 2;
                                    }
                                    uk++;
                                    break;
                                case 1:
                                    if ((cellFlags[y >> 8][(x >> 8) + 1] & 0x60600080) == 0) {
                                        if ((dir != 3) || uk > 3) {
                                            dir = facing;
                                            ukl = 1;
                                        }
                                    } else if (dx != 0 && uk < 2) {
                                        facing = stm >> 2;
                                    }
                                    uk++;
                                    break;
                                case 2:
                                    if ((cellFlags[(y >> 8) + 1][x >> 8] & 0x60600080) == 0) {
                                        if ((dir != 0) || uk > 3) {
                                            dir = facing;
                                            ukl = 1;
                                        }
                                    } else if (dx != 0 && uk < 2) {
                                        facing = stm >> 2;
                                    }
                                    uk++;
                                    break;
                                case 3:
                                    if ((cellFlags[y >> 8][(x >> 8) - 1] & 0x60600080) == 0) {
                                        if ((dir != 1) || uk > 3) {
                                            dir = facing;
                                            ukl = 1;
                                        }
                                    } else if (dx != 0 && uk < 2) {
                                        facing = stm >> 2;
                                    }
                                    uk++;
                                    break;
                            }
                            if (dx == 0 || uk > 2) {
                                facing++;
                                if (facing > 3) facing = 0;
                            }
                            // After nine tries the primary direction is kept with bit 0x10 set.
                            // That matches no case in the move switch, so the guard stands this
                            // frame. The next read masks with 0x0F and it chooses again.
                            if (uk > 8) {
                                dir = (stm & 0x03) | 0x10;
                                ukl = 1;
                            }
                        }
                    }

                    // Walks only at ma 0 or above 9 and never while blocked. With cycleLength 20,
                    // steps 1 to 9 are the burst and 10 to 20 are walking.
                    if (((ma == 0) || (ma > 9)) && !blocked) {
                        switch (dir) {
                            default:
                                break;
                            case 0:
                                y -= 32;
                                break;
                            case 1:
                                x += 32;
                                break;
                            case 2:
                                y += 32;
                                break;
                            case 3:
                                x -= 32;
                                break;
                        }
                    }

                    if (((x >> 8) | ((y >> 8) << 5)) != ((px >> 8) | ((py >> 8) << 5))) {
                        if ((cellFlags[y >> 8][x >> 8] & 0x60400080) != 0) {
                            x = px;
                            y = py;
                            stm = dir & 0x10;
                            dir = ((dir & 0x0F) + 2) | stm;

                            if ((dir & 0x0F) > 3) dir = ((dir & 0x0F) - 4) | stm;
                        }
                    }

                    // Clear before set, as for type 26, so a guard that did not leave its cell
                    // keeps its occupied bit.
                    cellFlags[py >> 8][px >> 8] &= 0xDFFFFFFF;
                    cellFlags[y >> 8][x >> 8] |= 0x20000000;

                    objects[i][11] = dir;
                    objects[i][12] = dx;
                    objects[i][13] = dy;
                    // & binds tighter than |. ma goes in bits 0 to 6 and md in bits 7 and 8,
                    // matching the reads above.
                    objects[i][10] = objects[i][10] & ~0x000001FF | ma | (md << 7);

                    if ((cell & 0x200) != 0) {
                        int hp = (objects[i][0] >>> 10) & 0x3FF;
                        hp -= 100;

                        if (hp <= 0) {
                            type = 2;
                            break;
                        }

                        objects[i][0] = (objects[i][0] & ~0x000FFC00) | (hp << 10) | 0x00100000;
                    }
                    break;
                }
                case 2: {
                    if (type != 2) break;
                    // The last frame decides what follows. 28 to 33 and 36 to 39 continue as type
                    // 17, 34 and 35 become type 21, and lower frames start at 15.
                    int en = objects[i][4];
                    if (en > 35) {
                        en = 15;
                        type = 17;
                    } else if (en > 33) {
                        en = 15;
                        type = 21;
                    } else if (en > 27) {
                        en = 15;
                        type = 17;
                    }

                    // Frames run 15 to 19. A converted object is set to 15 and then stepped, so it
                    // leaves at 16; type 21 then reaches 17 on the next pass.
                    if (en < 15) {
                        en = 15;
                    } else {
                        en++;
                    }

                    // Past 19 the object becomes type 3, and its cell loses occupied bit
                    // 0x20000000.
                    if (en > 19) {
                        en = 19;
                        type = 3;
                        cellFlags[objects[i][2] >> 8][objects[i][1] >> 8] = cell & 0xDFFFFFFF;
                    }

                    objects[i][4] = en;
                    break;
                }
                case 4: {
                    if (type != 4) break;

                    if (on != 0) {
                        if ((abilityFlags & 0x02) == 0) {
                            type = 0;
                            canJump = false;
                            pendingDamage = 2;
                        }

                        if (charge < 32) {
                            type = 0;
                            charge += 8;
                            if (charge > 32) charge = 32;
                            if ((ammoState < 0) && (cursorIndex != 2)) {
                                canJump = false;
                                pendingDamage = 2;
                            }
                        }
                    }
                    break;
                }
                case 5:
                    if ((type == 5) && (on != 0)) {
                        if (confusionTimer < 900) {
                            type = 0;
                            if (!(poisoned)) {
                                falling = true;
                            }
                            confusionTimer = 1000;
                            if ((effectTimer == 0) || (effectType != 5)) {
                                effectTimer = 35;
                                effectType = 5;
                            }
                            soundCode = 4;
                        }
                    }
                    break;
                case 7:
                    if ((type == 7) && (on != 0)) {
                        if (charge < 32) {
                            type = 0;
                            charge += 8;
                            if (charge > 32) charge = 32;
                            if ((ammoState < 0) && (cursorIndex != 2)) {
                                canJump = false;
                                pendingDamage = 2;
                            }
                        }
                    }
                    break;
                case 6:
                    if ((type == 6) && (on != 0)) {
                        if (leftLimit < 60) {
                            type = 0;
                            leftLimit += 12;
                            if (leftLimit > 60) leftLimit = 60;
                            if ((ammoState < 0) && (cursorIndex != 1)) {
                                canJump = false;
                                pendingDamage = 1;
                            }
                        }
                    }
                    break;
                case 20: {
                    if ((type == 20) && (on != 0)) {
                        type = 0;
                        // [3] is the index of another object, whose word 8 is set to 1.
                        objects[objects[i][3]][8] = 1;
                        ammoBurst = 10;
                    }
                    break;
                }
                case 21:
                    if ((type == 21)) {
                        int cd = objects[i][4];

                        // the blast marks the surrounding cells for one frame, then clears them again
                        if (++cd == 17) {
                            // The blast bit 0x200 stays set until this object clears it one pass
                            // later, at count 18. So every other object, whether earlier or later
                            // in the list, sees the bit in exactly one pass and loses 100 hit
                            // points once. Cells with 0x80 are skipped, and the 3×3 loop needs the
                            // object off the map's outer ring.
                            for (byte bz = -1; bz < 2; bz++) {
                                for (byte bw = -1; bw < 2; bw++) {
                                    if (((cellFlags[(y >> 8) + bz][(x >> 8) + bw] & 0x00000080)) == 0) {
                                        cellFlags[(y >> 8) + bz][(x >> 8) + bw] |= 0x00000200;
                                    }

                                    if (((y >> 8) + bz == playerY >> 8) && ((x >> 8) + bw == playerX >> 8)) {
                                        alertLevel += 20;
                                    }
                                }
                            }
                        }

                        if (cd == 18) {
                            for (byte bz = -1; bz < 2; bz++) {
                                for (byte bw = -1; bw < 2; bw++) {
                                    if (((cellFlags[(y >> 8) + bz][(x >> 8) + bw] & 0x00000080)) == 0) {
                                        cellFlags[(y >> 8) + bz][(x >> 8) + bw] &= ~0x00000200;
                                    }
                                }
                            }
                        }

                        if (cd > 18) {
                            type = 0;
                            // Removal clears 0x40000000 and the low seven bits of the cell, then
                            // sets 0x08.
                            cellFlags[y >> 8][x >> 8] = cell & 0xBFFFFF80 | 0x00000008;
                        }

                        objects[i][4] = cd;
                    }
                    break;
                case 30:
                    if ((type == 30) && (on != 0)) {
                        type = 0;
                        eventTimer = 80;
                        objects[objects[i][3]][8] = 1;
                    }
                    break;
                case 35:
                    if ((type == 35)) {
                        byte s;

                        if (on != 0) {
                            type = 0;
                            needsRedraw = true;

                            // Entries listed in clearIndices and buttonTiles[0] are dropped before
                            // loadTiles(9, 10).
                            for (s = 0; s < clearIndices.length; s++) {
                                frameCache[clearIndices[s]] = null;
                            }
                            buttonTiles[0] = null;
                            loadTiles(9, 10);
                            inputEnabled = true;
                            objects[objects[i][3]][8] = 1;
                        }
                    }
                    break;
                case 12:
                    if ((type == 12)) {
                        if (on != 0) {
                            int ccu = objects[i][8];
                            type = 0;
                            // up to six linked entity indices, five bits each, 0 ends the list
                            for (byte j = 0; j < 26; j += 5) {
                                int index = ((ccu >>> j) & 0x1F) - 1;
                                if (index == -1) break;
                                entityTable[index][4] &= 0xFF7FFFFF;
                            }
                            // Frame 23, 24 or 25 picks which flag goes with the dialog.
                            switch (objects[i][4]) {
                                case 23: {
                                    levelDone = true;
                                    dialogOpen = true;
                                    break;
                                }
                                case 24: {
                                    hasBlueCard = true;
                                    dialogOpen = true;
                                    break;
                                }
                                case 25: {
                                    confirmQuit = true;
                                    dialogOpen = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
            }
            // The type is written back, and 0 retires the slot. x and y are stored whether or not
            // they changed.
            objects[i][0] &= ~0x000003FF;
            objects[i][0] |= type;

            objects[i][1] = x;
            objects[i][2] = y;
        }

        // A completion request lasts only one pass.
        completionRequested = false;
    }
}
