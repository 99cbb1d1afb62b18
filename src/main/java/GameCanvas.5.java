/*
 * Advances every world object by one game pass. updateObjects walks the first objectCount rows of
 * objects, reads each row's type from the low ten bits of word 0, applies that type's rule, then
 * writes the new type and position back. Pickups, key cards and triggers act when the player is
 * within 80 units. Switches act within 180 units and inside an angle arc, toggling entityTable
 * rows or setting reactorOff. Guards and turrets scan, fire and walk on the cellFlags grid, adding
 * to damage and hitDirections, while dying and blast objects step through their frames.
 * enemyFiring is cleared at the start of the pass and playerFired at its end, and because
 * searchDir, canAct and the cell marks are shared, the order of the rows changes the outcome.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Holds the player, weapon and world state that updateObjects reads and changes. The pass needs
 * playerX, playerY, angleIndex, lastX, lastY, lastAngle, canAct, starHeld and playerFired to be
 * set before it runs.
 */
public class GameCanvas extends Canvas implements Runnable {
    public Player player;
    /**
     * Set to 1, 2 or 3 by a locked switch, taken from its variant, and to 4 by a night-vision
     * pickup. It is set even when the message timer is not restarted.
     */
    public byte messageId;
    public boolean finished;
    /**
     * Set by the first use of a switch whose variant is 4 or more. While it is true, types 1 and
     * 26 still turn and shoot but never take a step.
     */
    public boolean reactorOff;
    /**
     * Set by a type 35 object in the same step that drops frameCache entries listed in
     * clearIndices, drops buttonTiles[0] and calls loadTiles(9, 10).
     */
    public boolean texturesReleased;
    public byte stepCount = 40;
    public short halfTile = 128;
    public boolean running;
    /**
     * Cleared at the start of each pass and set by any guard or turret whose fire cycle advanced.
     * After the pass it tells whether at least one shooter was active.
     */
    public boolean enemyFiring;
    /**
     * Read by every guard and turret in the same pass and cleared when the pass ends, so a shot
     * reaches each of them exactly once.
     */
    public boolean playerFired;
    public boolean weaponRaising;
    /**
     * Must be true, together with the range and arc test and health below 99, before a type 15
     * object moves points into health.
     */
    public boolean starHeld;
    /**
     * Consumed by a switch: both the unlock path and the locked-message path set it to false, and
     * nothing in this method sets it back. So at most one type 14 switch acts per pass.
     */
    public boolean canAct;
    public boolean nightVision;
    public boolean nightVisionToggle;
    public boolean keysDirty;
    public boolean redCard;
    public boolean greenCard;
    public boolean blueCard;
    /**
     * Checked against an object's words 5 and 6 as an open arc. A value strictly between them
     * passes; when word 5 is 40 the arc wraps, so anything above 40 or below word 6 passes.
     */
    public int angleIndex;
    /**
     * playerX and playerY are grid positions with 256 units per cell. Shifting right by 8 gives
     * the cell column or row, and the low byte is the offset inside the cell, with 128 at the
     * centre.
     */
    public int playerX;
    public int playerY;
    /**
     * lastAngle, lastX and lastY are compared with the current angle and position to tell whether
     * the player has stood still. This method reads them but never writes them.
     */
    public int lastAngle;
    public int lastX;
    public int lastY;
    /**
     * Working direction, 0 to 3, for the path search of types 1 and 26. Because it is a field,
     * each searching object overwrites the value the previous one left.
     */
    public int searchDir;
    /**
     * Bit mask of hit sides, built by guards and turrets: 1, 2, 4 or 8, chosen from the signs and
     * sizes of the shooter's words 5 and 6. This method only ORs bits in and never clears any.
     */
    public int hitDirections;
    /**
     * cycleLength and detectRange are set at the start of every pass from the player's cell
     * lighting and read only by type 1 guards. detectRange is the half-size of the box in which a
     * guard reacts, and cycleLength is the number of steps in one fire-and-walk cycle.
     */
    public int cycleLength;
    public int detectRange;
    /**
     * messageSource holds the object type behind the current message (5 or 14 here) and
     * messageTimer its remaining length. Both are restarted at 35 only when no message is showing
     * or a different source owns it.
     */
    public byte messageSource;
    /**
     * Set to 80 when the player touches a type 30 object.
     */
    public byte eventTimer;
    public short messageTimer;
    /**
     * Refilled to 1000 by a type 5 pickup, which is taken only while the charge is below 900.
     */
    public short nightvisionCharge;
    /**
     * Number of rows of objects scanned each pass. As a byte it caps the scan at 127 rows, and the
     * byte loop index covers that range.
     */
    public byte objectCount;
    /**
     * Type 4 tests bit 2 and type 8 tests bit 4. When the bit is clear the pickup sets nextWeapon
     * and is used up even if that ammo pool is full.
     */
    public byte ownedWeapons;
    public byte nextWeapon;
    public byte currentWeapon;
    /**
     * While this is negative, ammo pickups ask for a weapon change through nextWeapon and a
     * cleared weaponRaising, unless that weapon is already currentWeapon.
     */
    public byte ammoState;
    /**
     * Ammo pools with their pickup sizes and caps: ammo1 adds 12 up to 60, ammo2 adds 8 up to 32,
     * and ammo3 adds 6 up to 24. The ammo-only pickups, types 6, 7 and 9, stay in place when their
     * pool is full.
     */
    public byte ammo1;
    public byte ammo2;
    public byte ammo3;
    /**
     * Set to 10 by the reactor switch and by a type 20 trigger.
     */
    public byte levelEndTimer;
    /**
     * health and armor gain 15 per pickup while they are below 99. damage only accumulates here:
     * turrets add 2 to 5, guards 1 to 4 and a blast 20.
     */
    public int health;
    public int damage;
    public int armor;
    /**
     * Rows are picked by a switch's word 9 or by a key card's link list. Bit 23 of word 4 locks a
     * row, and word 7 is set to 1 whenever a switch acts on it.
     */
    public int[][] entityTable;
    /**
     * Indexes into frameCache; a type 35 object sets the slot at each of these indexes to null.
     */
    public final byte[] clearIndices;
    public int[][] frameCache;
    public int[][] buttonTiles;
    /**
     * Grid words indexed [row][column] by position >> 8. Bits 13 to 15 hold lighting; 0x80 keeps
     * blast marks out; 0x200 costs types 1, 16, 19 and 26 standing there 100 hit points;
     * 0x20000000 is the mark movers keep on their cell. Bit 23 set with bit 8 clear forces a turn,
     * and the masks 0x60600080 and 0x60400080 decide which cells are blocked for turning and for
     * stepping.
     */
    public int[][] cellFlags;
    /**
     * One row per object. Word 0 holds the type in bits 0 to 9 and a variant or hit points in bits
     * 10 to 19, and bit 20 is set after a hit. Words 1 and 2 are the position, 4 the frame, 10 the
     * cycle counter, 11 the direction, and 12 and 13 the target; words 3 and 5 to 9 change meaning
     * with the type.
     */
    public int[][] objects;

    /**
     * Runs one pass over all objects. Guards, type 26 turrets and blasts read cells at x >> 8 ± 1
     * and y >> 8 ± 1, so each of these objects needs a cell on every side inside cellFlags.
     */
    public void updateObjects() {
        // Cleared first so that after the pass it reflects only shooters seen in this pass.
        enemyFiring = false;

        // the lighting level of the player's cell sets how far and how fast guards react
        switch ((cellFlags[playerY >> 8][playerX >> 8] >> 13) & 0x7) {

            // The level is bits 13 to 15 of the cell word. Example: a word with only 0x8000 set
            // gives (0x8000 >> 13) & 7 = 4, so detectRange is 1000 and cycleLength 30. Higher
            // levels give a smaller range and a longer cycle.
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
            // Levels 0 and 1 land here and get the widest range, 1700, and the shortest cycle, 20.
            default:
                detectRange = 1700;
                cycleLength = 20;
                break;
        }

        // Rows are handled in index order. Cell marks, searchDir and canAct changed by one row are
        // seen by the rows after it in the same pass.
        for (byte i = 0; i < objectCount; i++) {

            // Type 0 marks an empty or used-up slot. It is skipped here and never rewritten, so
            // its other words keep their old values.
            int type = objects[i][0] & 0x000003FF;
            if (type == 0) continue;

            int x = objects[i][1];
            int y = objects[i][2];
            // diffX and diffY are player minus object, so a positive value means the player is at
            // larger x or y.
            int diffX = playerX - x;
            int diffY = playerY - y;

            // Snapshot of the object's own cell, taken before any move. The 0x200 hit tests, and
            // the writes in types 2, 17 and 21 that store a masked cell, use this snapshot rather
            // than the word as it stands at that moment.
            int cell = cellFlags[y >> 8][x >> 8];

            int near = 0;
            // near holds for a square reaching 79 units from the object on each axis, less than a
            // third of a 256-unit cell. Pickups, key cards and triggers act only then.
            if (diffX > -80 && diffX < 80 && diffY > -80 && diffY < 80) near = 1;

            switch (type) {
                // Switch. Variants 0 to 3, in the bits above the type, toggle an entityTable row.
                // Variant 4 and above is the one-shot reactor switch handled after this block.
                case 14:
                    if ((objects[i][0] >>> 10) < 4) {
                        // Word 8 is the return timer and word 9 the entityTable row. A timer of -1
                        // is never started or counted down, so such a switch changes only when
                        // used.
                        int timer = objects[i][8];
                        int entityIndex = objects[i][9];

                        // When a running timer reaches 0 while the switch is still toggled (word 7
                        // is 1), the entity's word 7 is set to 1 again and the switch goes back to
                        // state 0. Example: a timer started at 80 does this 80 passes later.
                        if (timer > 0) {
                            timer--;
                            if (timer == 0) {
                                if (objects[i][7] == 1) {
                                    entityTable[entityIndex][7] = 1;
                                    objects[i][7] = 0;
                                }
                            }
                        }

                        // The switch must be within 179 units on each axis, and the arc test below
                        // must also pass.
                        if (diffX > -180 && diffX < 180 && diffY > -180 && diffY < 180) {
                            int dv1 = objects[i][5];
                            int dv2 = objects[i][6];

                            // Arc test of angleIndex against words 5 and 6. Example: with 10 and
                            // 20 only 11 to 19 pass; with 40 and 5, anything above 40 or below 5
                            // passes.
                            if (((dv1 == 40) && ((angleIndex > dv1) || (angleIndex < dv2))) || ((angleIndex > dv1) && (angleIndex < dv2))) {
                                // An entity whose word 7 is already 1 ignores the switch until
                                // that word changes.
                                if (canAct && (entityTable[entityIndex][7] != 1)) {
                                    canAct = false;

                                    // Bit 23 of the entity's word 4 locks it, and type 12 pickups
                                    // clear that bit. A locked entity only shows message source 14
                                    // and sets messageId 1 to 3, picked by the value above the type
                                    // bits.
                                    if (((entityTable[entityIndex][4] >> 23) & 1) == 0) {
                                        entityTable[entityIndex][7] = 1;

                                        // Starting the timer here arms the return step above.
                                        if (timer != -1) timer = 80;

                                        // Word 7 flips between 0 and 1 on each use, and the return
                                        // step runs only while it is 1.
                                        if (objects[i][7] == 0) objects[i][7] = 1;
                                        else objects[i][7] = 0;
                                    } else {
                                        // A source 14 message already showing is not restarted.
                                        if ((messageTimer == 0) || (messageSource != 14)) {
                                            messageTimer = 35;
                                            messageSource = 14;
                                        }

                                        // Variant 0 leaves messageId as it was.
                                        switch (objects[i][0] >>> 10) {
                                            case 1:
                                                messageId = 1;
                                                break;
                                            case 2:
                                                messageId = 2;
                                                break;
                                            case 3:
                                                messageId = 3;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // Only this branch saves the timer. The reactor branch below uses word 7
                        // as its once-only flag instead.
                        objects[i][8] = timer;
                        break;
                    }

                    // Reactor switch, gated by the same 179-unit box and arc test as above.
                    if (diffX <= -180 || diffX >= 180 || diffY <= -180 || diffY >= 180) break;
                    int dv1 = objects[i][5];
                    int dv2 = objects[i][6];

                    if (((dv1 == 40) && ((angleIndex > dv1) || (angleIndex < dv2))) || ((angleIndex > dv1) && (angleIndex < dv2))) {
                        // [7] is never reset here, so this fires once. It also sets reactorOff,
                        // which stops all guard movement in this method.
                        if (canAct && (objects[i][7] == 0)) {
                            canAct = false;
                            // finished is cleared in the same step that sets reactorOff and starts
                            // levelEndTimer at 10. A type 35 object sets finished back to true.
                            finished = false;
                            reactorOff = true;
                            levelEndTimer = 10;
                            objects[i][7] = 1;
                        }
                    }
                    break;
                case 10:
                    // A pickup touched while health is 99 or more stays in place for a later pass.
                    if (near != 0) {
                        if (health < 99) {
                            // Only the current value is checked, so 98 + 15 gives 113. armor
                            // works the same way.
                            type = 0;
                            health += 15;
                        }
                    }
                    break;
                // Death frames after a hit. Each pass adds 1 to word 4; once it passes 18, the
                // object becomes type 3 at frame 32 and its cell loses the 0x20000000 mark. A type
                // 2 object that turns into type 17 stores frame 16, so it shows 17 and 18 and
                // becomes type 3 on the third pass.
                case 17:
                    if (type == 17) {
                        int frame = objects[i][4];

                        if (++frame > 18) {
                            frame = 32;
                            type = 3;
                            cellFlags[y >> 8][x >> 8] = cell & 0xDFFFFFFF;
                        }

                        objects[i][4] = frame;
                    }
                    break;
                case 8:
                    if (near != 0) {
                        // Without ownedWeapons bit 4 the pickup is used up and sets nextWeapon 3.
                        // The key block can still run on the same pass, adding 6 up to a cap of
                        // 24.
                        if ((ownedWeapons & 4) == 0) {
                            type = 0;
                            weaponRaising = false;
                            nextWeapon = 3;
                        }

                        if (ammo3 < 24) {
                            type = 0;
                            ammo3 += 6;
                            if (ammo3 > 24) ammo3 = 24;

                            // While ammoState is negative this pickup sets nextWeapon unless
                            // currentWeapon is 3. The ammo2 pickups use 2 and ammo1 uses 1.
                            if ((ammoState < 0) && (currentWeapon != 3)) {
                                weaponRaising = false;
                                nextWeapon = 3;
                            }
                        }
                    }
                    break;
                // Ammo-only form of type 8. It adds the same 6 rounds to ammo3 under the same cap
                // and sets nextWeapon only while ammoState is negative.
                case 9:
                    if (near != 0) {
                        if (ammo3 < 24) {
                            type = 0;
                            ammo3 += 6;
                            if (ammo3 > 24) ammo3 = 24;

                            if (ammoState < 0 && (currentWeapon != 3)) {
                                weaponRaising = false;
                                nextWeapon = 3;
                            }
                        }
                    }
                    break;
                // Armor pickup with the same rule as the health pickup: +15 while armor is below
                // 99, otherwise left in place.
                case 11:
                    if (near != 0) {
                        if (armor < 99) {
                            type = 0;
                            armor += 15;
                        }
                    }
                    break;
                // dv1 and dv2 here are the variables declared in the reactor branch of case 14.
                // The whole switch body is one scope, so putting that case in braces would stop
                // this case and the later ones from compiling.
                case 15:
                    if (diffX > -180 && diffX < 180 && diffY > -180 && diffY < 180) {
                        dv1 = objects[i][5];
                        dv2 = objects[i][6];

                        if (
                                (((dv1 == 40) && ((angleIndex > dv1) || (angleIndex < dv2))) || ((angleIndex > dv1) && (angleIndex < dv2))) &&
                                        starHeld && health < 99
                        ) {
                            // Moves two points per frame from [7] into health. If [7] goes
                            // negative the transfer is undone, so with [7] = 1 it ends at 0 and
                            // health is unchanged.
                            objects[i][7] -= 2;
                            health += 2;
                            if (objects[i][7] < 0) {
                                objects[i][7] = 0;
                                health -= 2;
                            }
                        }
                    }
                    break;
                // Breakable object. On each pass that its cell carries 0x200, it loses 100 from
                // the hit points in bits 10 to 19. Example: 250 becomes 150, then 50, and the
                // third hit makes it type 2.
                case 19:
                    if (type == 19 && ((cell & 0x200) != 0)) {
                        int hp = (objects[i][0] >>> 10) & 0x3FF;
                        hp -= 100;

                        if (hp <= 0) {
                            type = 2;
                            // Breaking here skips the store below, so the old hit points stay in
                            // bits 10 to 19 while the type becomes 2 through the write-back after
                            // the switch.
                            break;
                        }

                        // Stores the reduced hit points and sets bit 20. The mask keeps the type
                        // bits and everything above bit 19.
                        objects[i][0] = (objects[i][0] & ~0x000FFC00) | (hp << 10) | 0x00100000;
                    }
                    break;
                // Shooting objects: type 16 never moves, and type 26 also walks. Both keep their
                // cycle counter in word 10, with 0 meaning idle.
                case 16:
                case 26: {
                    if (type != 16 && type != 26) break;
                    int timer = objects[i][10];
                    dv2 = objects[i][6];
                    // playerFired forces the timer to 2, so the stillness test below
                    // (timer <= 1) fails and the scan cycle runs.
                    if (playerFired) timer = 2;

                    // When hasClearSight(i) returns false the object shows its idle frame and its
                    // counter resets to 0. Only a true result lets it aim or fire.
                    if (hasClearSight(i)) {
                        // The player counts as still when position and angle equal lastX, lastY
                        // and lastAngle. Then a timer of 0 or 1 shows the idle frame.
                        if (playerX == lastX && playerY == lastY && angleIndex == lastAngle && timer <= 1) {
                            if (type == 16) objects[i][4] = 28;
                            else objects[i][4] = 36;
                            timer = 0;
                        } else {
                            // The timer cycles 1 to 15. Steps 5, 7 and 9 store nextPatternValue(1) in
                            // [9], where 1 counts below. Type 26 frames are type 16 frames plus 8.
                            timer++;
                            if (timer > 15) timer = 1;
                            // Steps 1 to 3 and 10 to 15 show frame 29 (37 for type 26), steps 4, 6
                            // and 8 show frame 30 (38), and the firing steps show frame 31 (39).
                            switch (timer) {
                                default:
                                    if (type == 16) objects[i][4] = 29;
                                    else objects[i][4] = 37;
                                    break;
                                case 5:
                                case 7:
                                case 9:
                                    objects[i][9] = nextPatternValue(1);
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

                            // Word 9 equal to 1 counts as a hit, and the side bit comes from words
                            // 5 and 6. Example: word 5 = -100 and word 6 = 300 gives 300 > 100, so
                            // bit 1; word 5 = 500 and word 6 = 200 gives 200 <= 500, so bit 2.
                            if (objects[i][9] == 1) {
                                dv1 = objects[i][5];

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

                                // A smaller [6] raises damage more: +2 above 4000 up to +5 at
                                // 2000 or less. Type 1 adds one less at each step.
                                if (dv2 > 4000) {
                                    damage += 2;
                                } else if (dv2 > 3000) {
                                    damage += 3;
                                } else if (dv2 > 2000) {
                                    damage += 4;
                                } else {
                                    damage += 5;
                                }
                            }

                            // Set on every pass through the scanning branch, including passes that
                            // only show an aiming frame.
                            enemyFiring = true;
                        }
                    } else {
                        if (type == 16) {
                            objects[i][4] = 28;
                        } else {
                            objects[i][4] = 36;
                        }
                        timer = 0;
                    }

                    // Each turret marks its own cell again on every pass, so a type 16 keeps the
                    // 0x20000000 mark, which both block masks include, even though it never moves.
                    cellFlags[objects[i][2] >> 8][objects[i][1] >> 8] |= 0x20000000;
                    // Saved now for type 16. Type 26 writes word 10 again after moving.
                    objects[i][10] = timer;

                    if (type == 26) {
                        // The direction is the low four bits of word 11: 0 is -y, 1 is +x, 2 is +y
                        // and 3 is -x, matching the step switch below.
                        int dir = objects[i][11] & 0x0F;
                        int ahead = 0;
                        int origX = x;
                        int origY = y;
                        int stm = 0;

                        // ahead is the cell one step along dir. A dir outside 0 to 3 leaves it at
                        // 0.
                        switch (dir) {
                            case 0:
                                ahead = cellFlags[(y >> 8) - 1][x >> 8];
                                break;
                            case 1:
                                ahead = cellFlags[y >> 8][(x >> 8) + 1];
                                break;
                            case 2:
                                ahead = cellFlags[(y >> 8) + 1][x >> 8];
                                break;
                            case 3:
                                ahead = cellFlags[y >> 8][(x >> 8) - 1];
                                break;
                        }

                        // at a cell centre, pick a new free direction when the way ahead is blocked
                        if ((x & 0x000000FF) == 128 && ((y & 0x000000FF) == 128)) {
                            // A new direction is searched when the current cell has bit 23 set but
                            // bit 8 clear, or when the cell ahead has any bit of 0x60600080. Steps
                            // are 32 units, so a mover starting at a centre reaches the next
                            // centre after 8 steps.
                            if (((cell & 0x00800100) == 0x00800000) || ((ahead & 0x60600080) != 0)) {
                                searchDir = (int) (System.currentTimeMillis() & 0x03);
                                byte tries = 0;
                                int found = 0;

                                // The clock's low two bits give the start searchDir. It is tried
                                // three times before searchDir advances (tries must pass 2), then
                                // each other direction once. Reversing is allowed only once tries
                                // passes 3.
                                while (found == 0) {
                                    switch (searchDir) {
                                        case 0:
                                            if ((cellFlags[(y >> 8) - 1][x >> 8] & 0x60600080) == 0) {
                                                if ((dir != 2) || tries > 3) {
                                                    dir = searchDir;
                                                    found = 1;
                                                }
                                            }
                                            tries++;
                                            break;
                                        case 1:
                                            if ((cellFlags[y >> 8][(x >> 8) + 1] & 0x60600080) == 0) {
                                                if ((dir != 3) || tries > 3) {
                                                    dir = searchDir;
                                                    found = 1;
                                                }
                                            }
                                            tries++;
                                            break;
                                        case 2:
                                            if ((cellFlags[(y >> 8) + 1][x >> 8] & 0x60600080) == 0) {
                                                if ((dir != 0) || tries > 3) {
                                                    dir = searchDir;
                                                    found = 1;
                                                }
                                            }
                                            tries++;
                                            break;
                                        case 3:
                                            if ((cellFlags[y >> 8][(x >> 8) - 1] & 0x60600080) == 0) {
                                                if ((dir != 1) || tries > 3) {
                                                    dir = searchDir;
                                                    found = 1;
                                                }
                                            }
                                            tries++;
                                            break;
                                    }

                                    if (tries > 2) {
                                        searchDir++;
                                        if (searchDir > 3) searchDir = 0;
                                    }

                                    // After nine failed tries the search ends. stm is still 0
                                    // here, so dir becomes 0x10. No step case matches that value,
                                    // so the object stays put this pass, and the 0x0F mask drops
                                    // the flag when word 11 is read on the next pass.
                                    if (tries > 8) {
                                        dir = (stm & 0x03) | 0x10;
                                        found = 1;
                                    }
                                }
                            }
                        }

                        // Moves only outside the firing steps: timer 0, or 10 to 15. It never
                        // moves while reactorOff is set.
                        if (((timer == 0) || (timer > 9)) && !reactorOff) {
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

                        // The packed key compares column and row at once. It stays unique only
                        // while column indexes are below 32.
                        if (((x >> 8) | ((y >> 8) << 5)) != ((origX >> 8) | ((origY >> 8) << 5))) {
                            // A step into a cell with any bit of 0x60400080, including another
                            // mover's 0x20000000 mark, is undone and the direction reversed,
                            // keeping bit 0x10. Example: dir 3 becomes 5, and 5 minus 4 gives 1.
                            if ((cellFlags[y >> 8][x >> 8] & 0x60400080) != 0) {
                                x = origX;
                                y = origY;
                                stm = dir & 0x10;
                                dir = ((dir & 0x0F) + 2) | stm;

                                if ((dir & 0x0F) > 3) dir = ((dir & 0x0F) - 4) | stm;
                            }
                        }

                        // Clearing the old cell and then marking the current one makes the mark
                        // follow the mover. When it did not move, both lines touch the same cell
                        // and the mark stays.
                        cellFlags[origY >> 8][origX >> 8] &= 0xDFFFFFFF;
                        cellFlags[y >> 8][x >> 8] |= 0x20000000;

                        objects[i][11] = dir;
                        // The & binds first: bits above 8 of word 10 are kept, and the counter
                        // replaces bits 0 to 8.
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
                // Guard: it fires in bursts while the player is in front and in range, heads for
                // the last place it saw the player, and otherwise wanders.
                case 1: {
                    if (type != 1) break;
                    // [12]/[13] hold where the player was last seen, so the guard keeps heading
                    // there after losing sight. targetX 0 means no target.
                    int targetX = objects[i][12];
                    int targetY = objects[i][13];
                    int cycleStep = objects[i][10] & 0x7F;
                    int burst = (objects[i][10] >> 7) & 0x03;
                    int dir = objects[i][11] & 0x0F;
                    dv2 = objects[i][6];
                    int ahead = 0;
                    int origX = x;
                    int origY = y;
                    int stm = 0;

                    if (hasClearSight(i)) {
                        // only react when the player is in front of the guard
                        if (dir == 0 && y > playerY || dir == 1 && x < playerX || dir == 2 && y < playerY || dir == 3 && x > playerX) {
                            // The detectRange box comes from the player's lighting. Example: at
                            // level 7 the range is 300, so a player 400 units away on either axis
                            // resets cycleStep to 0.
                            if (diffX > -detectRange && diffX < detectRange && diffY > -detectRange && diffY < detectRange) {
                                // cycleStep counts 1 to cycleLength, then wraps to 1, where burst
                                // takes a burst mode from the clock. Steps 2 and 3 show frame 12,
                                // steps 4, 6 and 8 show frame 13, and steps 5, 7 and 9 fire with
                                // frame 14.
                                cycleStep++;
                                if (cycleStep > cycleLength) cycleStep = 1;

                                switch (cycleStep) {
                                    case 1:
                                        burst = (int) (System.currentTimeMillis() & 0x03);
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
                                        // nextPatternValue gets 1 only when [6] is at most 4000 and the
                                        // player has not moved since lastX/lastY. Otherwise it
                                        // gets 0.
                                        if (dv2 <= 4000 && (playerX == lastX && playerY == lastY)) {
                                            objects[i][9] = nextPatternValue(1);
                                        } else {
                                            objects[i][9] = nextPatternValue(0);
                                        }

                                        objects[i][4] = 14;
                                        // burst sets the burst length. With burst 0 or 1, the first
                                        // shot at 5 jumps to 9, so one shot. With burst 2 it jumps
                                        // after the shot at 7, so two shots. With burst 3 it fires
                                        // at 5, 7 and 9.
                                        if (((burst >>> 1) == 0) && cycleStep == 5) {
                                            cycleStep = 9;
                                            break;
                                        }
                                        if (burst == 2 && cycleStep == 7) {
                                            cycleStep = 9;
                                        }
                                        break;
                                }

                                // Same side bits as the turrets. Example: a word 6 of 2500 adds 3
                                // to damage.
                                if (objects[i][9] == 1) {
                                    dv1 = objects[i][5];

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

                                    if (dv2 > 4000) damage++;
                                    else if (dv2 > 3000) damage += 2;
                                    else if (dv2 > 2000) damage += 3;
                                    else damage += 4;
                                }

                                enemyFiring = true;
                                // On every pass that the guard's cycle runs in range, the target
                                // is updated to the player's current position.
                                targetX = playerX;
                                targetY = playerY;
                            } else {
                                // Out of range, the cycle restarts at 0 but the stored target is
                                // kept, so the guard keeps heading for it.
                                cycleStep = 0;
                            }
                        } else {
                            cycleStep = 0;

                            // A guard facing away while playerFired is set turns around.
                            // Example: 1 + 2 = 3, and 3 + 2 = 5, minus 4 gives 1.
                            if (playerFired) {
                                dir += 2;
                                if (dir > 3) dir -= 4;
                            }
                        }
                    } else {
                        cycleStep = 0;
                    }

                    // ahead is read after any turn above, so it reflects the current dir.
                    switch (dir) {
                        case 0:
                            ahead = cellFlags[(y >> 8) - 1][x >> 8];
                            break;
                        case 1:
                            ahead = cellFlags[y >> 8][(x >> 8) + 1];
                            break;
                        case 2:
                            ahead = cellFlags[(y >> 8) + 1][x >> 8];
                            break;
                        case 3:
                            ahead = cellFlags[y >> 8][(x >> 8) - 1];
                            break;
                    }

                    // Reaching the target's cell ends the chase. Example: a target at (1000, 400)
                    // lies in column 3, row 1, so the guard drops it once it stands in that cell.
                    if (((targetX >> 8) == (x >> 8)) && ((targetY >> 8) == (y >> 8))) {
                        targetX = 0;
                        targetY = 0;
                    }

                    // At a cell centre the guard picks a direction when the way is blocked, or at
                    // every centre while it has a target.
                    if (
                            (x & 0x000000FF) == 128 && (y & 0x000000FF) == 128
                                    && (((cell & 0x00800100) == 0x00800000) || ((ahead & 0x60600080) != 0) || targetX != 0)
                    ) {
                        // stm packs two directions: bits 0 and 1 are the first choice and bits 2
                        // and 3 the second, with the axis of the larger gap first. Example: a
                        // guard at (640, 1152) facing 0, with a target at (1000, 400), has 752 to
                        // go in y against 360 in x, so stm is 4: first 0, second 1.
                        if (targetX != 0) {
                            switch (dir) {
                                default:
                                    break;
                                case 0:
                                    if (x < targetX) {
                                        if (y - targetY > targetX - x) stm = 4;
                                        else stm = 1;
                                    } else {
                                        if (y - targetY > x - targetX) stm = 12;
                                        else stm = 3;
                                    }
                                    break;
                                case 1:
                                    if (y < targetY) {
                                        if (targetX - x > targetY - y) stm = 9;
                                        else stm = 6;
                                    } else {
                                        if (targetX - x > y - targetY) stm = 1;
                                        else stm = 4;
                                    }
                                    break;
                                case 2:
                                    if (x < targetX) {
                                        if (targetY - y > targetX - x) stm = 6;
                                        else stm = 9;
                                    } else {
                                        if (targetY - y > x - targetX) stm = 14;
                                        else stm = 11;
                                    }
                                    break;
                                case 3:
                                    if (y < targetY) {
                                        if (x - targetX > targetY - y) stm = 11;
                                        else stm = 14;
                                    } else {
                                        if (x - targetX > y - targetY) stm = 3;
                                        else stm = 12;
                                    }
                                    break;
                            }
                            searchDir = stm & 0x03;
                        } else {
                            // Without a target, the search starts from the clock's low two bits.
                            searchDir = (int) (System.currentTimeMillis() & 0x03);
                        }

                        // With no target, searchDir starts from the clock and advances on every
                        // try. With a target, a blocked primary switches to the secondary, which is
                        // tried twice, and searchDir only advances from the third try on. Turning
                        // back is allowed only once tries passes 3. searchDir is a shared field, so
                        // each object overwrites it.
                        byte tries = 0;
                        int found = 0;
                        while (found == 0) {
                            switch (searchDir) {
                                default:
                                    break;
                                case 0:
                                    if ((cellFlags[(y >> 8) - 1][x >> 8] & 0x60600080) == 0) {
                                        if ((dir != 2) || tries > 3) {
                                            dir = searchDir;
                                            found = 1;
                                        }
                                    } else if (targetX != 0 && tries < 2) {
                                        // stm >> 2 is the second choice. Only tries 0 and 1 can
                                        // switch to it.
                                        searchDir = stm >> 2;
                                    }
                                    tries++;
                                    break;
                                case 1:
                                    if ((cellFlags[y >> 8][(x >> 8) + 1] & 0x60600080) == 0) {
                                        if ((dir != 3) || tries > 3) {
                                            dir = searchDir;
                                            found = 1;
                                        }
                                    } else if (targetX != 0 && tries < 2) {
                                        searchDir = stm >> 2;
                                    }
                                    tries++;
                                    break;
                                case 2:
                                    if ((cellFlags[(y >> 8) + 1][x >> 8] & 0x60600080) == 0) {
                                        if ((dir != 0) || tries > 3) {
                                            dir = searchDir;
                                            found = 1;
                                        }
                                    } else if (targetX != 0 && tries < 2) {
                                        searchDir = stm >> 2;
                                    }
                                    tries++;
                                    break;
                                case 3:
                                    if ((cellFlags[y >> 8][(x >> 8) - 1] & 0x60600080) == 0) {
                                        if ((dir != 1) || tries > 3) {
                                            dir = searchDir;
                                            found = 1;
                                        }
                                    } else if (targetX != 0 && tries < 2) {
                                        searchDir = stm >> 2;
                                    }
                                    tries++;
                                    break;
                            }
                            if (targetX == 0 || tries > 2) {
                                searchDir++;
                                if (searchDir > 3) searchDir = 0;
                            }
                            // After nine tries the guard keeps its first choice with flag 0x10
                            // set. The step switch has no case for that value, so the guard waits
                            // this pass.
                            if (tries > 8) {
                                dir = (stm & 0x03) | 0x10;
                                found = 1;
                            }
                        }
                    }

                    // Walks only at cycleStep 0 or above 9 and never while reactorOff. With
                    // cycleLength 20, steps 1 to 9 are the burst and 10 to 20 are walking.
                    if (((cycleStep == 0) || (cycleStep > 9)) && !reactorOff) {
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

                    // Same undo and reversal of a blocked step as in type 26.
                    if (((x >> 8) | ((y >> 8) << 5)) != ((origX >> 8) | ((origY >> 8) << 5))) {
                        if ((cellFlags[y >> 8][x >> 8] & 0x60400080) != 0) {
                            x = origX;
                            y = origY;
                            stm = dir & 0x10;
                            dir = ((dir & 0x0F) + 2) | stm;

                            if ((dir & 0x0F) > 3) dir = ((dir & 0x0F) - 4) | stm;
                        }
                    }

                    cellFlags[origY >> 8][origX >> 8] &= 0xDFFFFFFF;
                    cellFlags[y >> 8][x >> 8] |= 0x20000000;

                    // Direction, target and counters are saved only here, so a break before this
                    // point would lose this pass's turn and chase state.
                    objects[i][11] = dir;
                    objects[i][12] = targetX;
                    objects[i][13] = targetY;
                    // & binds tighter than |. cycleStep goes in bits 0 to 6 and burst in bits 7 and
                    // 8, matching the reads above.
                    objects[i][10] = objects[i][10] & ~0x000001FF | cycleStep | (burst << 7);

                    // The blast test runs after the move but uses the cell snapshot taken before
                    // it.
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
                // Dying object. Its frame decides what it becomes: above 35 or 28 to 33 gives type
                // 17, 34 or 35 gives type 21, and 27 or less stays type 2. Example: frame 13 is
                // stored as 15, then 16, 17, 18 and 19, and on the sixth pass it becomes type 3 at
                // frame 19 with its cell mark cleared.
                case 2: {
                    if (type != 2) break;
                    int frame = objects[i][4];
                    if (frame > 35) {
                        frame = 15;
                        type = 17;
                    } else if (frame > 33) {
                        frame = 15;
                        type = 21;
                    } else if (frame > 27) {
                        frame = 15;
                        type = 17;
                    }

                    // A converted object arrives here at frame 15, so it leaves this pass at 16.
                    if (frame < 15) {
                        frame = 15;
                    } else {
                        frame++;
                    }

                    if (frame > 19) {
                        frame = 19;
                        type = 3;
                        cellFlags[objects[i][2] >> 8][objects[i][1] >> 8] = cell & 0xDFFFFFFF;
                    }

                    objects[i][4] = frame;
                    break;
                }
                // Same rule as type 8, for ownedWeapons bit 2, nextWeapon 2 and ammo2 in steps of
                // 8 up to 32.
                case 4: {
                    if (type != 4) break;

                    if (near != 0) {
                        if ((ownedWeapons & 0x02) == 0) {
                            type = 0;
                            weaponRaising = false;
                            nextWeapon = 2;
                        }

                        if (ammo2 < 32) {
                            type = 0;
                            ammo2 += 8;
                            if (ammo2 > 32) ammo2 = 32;
                            if ((ammoState < 0) && (currentWeapon != 2)) {
                                weaponRaising = false;
                                nextWeapon = 2;
                            }
                        }
                    }
                    break;
                }
                // Night-vision pickup, taken only while the charge is below 900. nightVisionToggle
                // is requested only when nightVision is off, and messageId 4 is set even if a
                // source 5 message is still showing.
                case 5:
                    if ((type == 5) && (near != 0)) {
                        if (nightvisionCharge < 900) {
                            type = 0;
                            if (!(nightVision)) {
                                nightVisionToggle = true;
                            }
                            nightvisionCharge = 1000;
                            if ((messageTimer == 0) || (messageSource != 5)) {
                                messageTimer = 35;
                                messageSource = 5;
                            }
                            messageId = 4;
                        }
                    }
                    break;
                case 7:
                    if ((type == 7) && (near != 0)) {
                        if (ammo2 < 32) {
                            type = 0;
                            ammo2 += 8;
                            if (ammo2 > 32) ammo2 = 32;
                            if ((ammoState < 0) && (currentWeapon != 2)) {
                                weaponRaising = false;
                                nextWeapon = 2;
                            }
                        }
                    }
                    break;
                case 6:
                    if ((type == 6) && (near != 0)) {
                        if (ammo1 < 60) {
                            type = 0;
                            ammo1 += 12;
                            if (ammo1 > 60) ammo1 = 60;
                            if ((ammoState < 0) && (currentWeapon != 1)) {
                                weaponRaising = false;
                                nextWeapon = 1;
                            }
                        }
                    }
                    break;
                // Trigger: touching it removes it, sets word 8 to 1 on the object whose index is
                // in word 3, and starts levelEndTimer at 10.
                case 20: {
                    if ((type == 20) && (near != 0)) {
                        type = 0;
                        objects[objects[i][3]][8] = 1;
                        levelEndTimer = 10;
                    }
                    break;
                }
                case 21:
                    if ((type == 21)) {
                        int frame = objects[i][4];

                        // the blast marks the surrounding cells for one frame, then clears them again
                        if (++frame == 17) {
                            // Marks the 3 by 3 block around the blast, skipping cells with bit
                            // 0x80, and adds 20 to damage if the player's cell is any of the nine
                            // cells, marked or not.
                            for (byte rowOffset = -1; rowOffset < 2; rowOffset++) {
                                for (byte colOffset = -1; colOffset < 2; colOffset++) {
                                    if (((cellFlags[(y >> 8) + rowOffset][(x >> 8) + colOffset] & 0x00000080)) == 0) {
                                        cellFlags[(y >> 8) + rowOffset][(x >> 8) + colOffset] |= 0x00000200;
                                    }

                                    if (((y >> 8) + rowOffset == playerY >> 8) && ((x >> 8) + colOffset == playerX >> 8)) {
                                        damage += 20;
                                    }
                                }
                            }
                        }

                        // The mark is cleared on the next pass. An object that stays in a marked
                        // cell sees this blast's mark in exactly one of the two passes: rows after
                        // this one see it in the marking pass, rows before it in the clearing
                        // pass.
                        if (frame == 18) {
                            for (byte rowOffset = -1; rowOffset < 2; rowOffset++) {
                                for (byte colOffset = -1; colOffset < 2; colOffset++) {
                                    if (((cellFlags[(y >> 8) + rowOffset][(x >> 8) + colOffset] & 0x00000080)) == 0) {
                                        cellFlags[(y >> 8) + rowOffset][(x >> 8) + colOffset] &= ~0x00000200;
                                    }
                                }
                            }
                        }

                        // On the third pass the blast is removed. Its cell is rewritten from the
                        // snapshot with bit 30 and bits 0 to 6 cleared and 0x08 set.
                        if (frame > 18) {
                            type = 0;
                            cellFlags[y >> 8][x >> 8] = cell & 0xBFFFFF80 | 0x00000008;
                        }

                        objects[i][4] = frame;
                    }
                    break;
                // Works like type 20 but starts eventTimer at 80 instead of levelEndTimer.
                case 30:
                    if ((type == 30) && (near != 0)) {
                        type = 0;
                        eventTimer = 80;
                        objects[objects[i][3]][8] = 1;
                    }
                    break;
                // Touching it sets to null each frameCache slot named in clearIndices, then
                // buttonTiles[0], calls loadTiles(9, 10), sets finished and triggers the word 3
                // link as type 20 does.
                case 35:
                    if ((type == 35)) {
                        byte s;

                        if (near != 0) {
                            type = 0;
                            texturesReleased = true;

                            for (s = 0; s < clearIndices.length; s++) {
                                frameCache[clearIndices[s]] = null;
                            }
                            buttonTiles[0] = null;
                            loadTiles(9, 10);
                            finished = true;
                            objects[objects[i][3]][8] = 1;
                        }
                    }
                    break;
                // Key card. Touching it clears lock bit 23 in word 4 of each linked entityTable
                // row.
                case 12:
                    if ((type == 12)) {
                        if (near != 0) {
                            int links = objects[i][8];
                            type = 0;
                            // up to six linked entity indices, five bits each, 0 ends the list
                            for (byte j = 0; j < 26; j += 5) {
                                // Each five-bit field holds the row index plus 1. Example: links
                                // 227 has 3 in bits 0 to 4 and 7 in bits 5 to 9, so rows 2 and 6
                                // unlock, and the zero field at bit 10 ends the loop.
                                int index = ((links >>> j) & 0x1F) - 1;
                                if (index == -1) break;
                                entityTable[index][4] &= 0xFF7FFFFF;
                            }
                            // Frame 23, 24 or 25 picks which card flag is set along with keysDirty.
                            switch (objects[i][4]) {
                                case 23: {
                                    redCard = true;
                                    keysDirty = true;
                                    break;
                                }
                                case 24: {
                                    greenCard = true;
                                    keysDirty = true;
                                    break;
                                }
                                case 25: {
                                    blueCard = true;
                                    keysDirty = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
            }
            // The type is written back for every non-empty row. A pickup set to 0 is skipped from
            // the next pass on, and a converted object is then handled by its new type; bits 10
            // and up keep whatever was stored above.
            objects[i][0] &= ~0x000003FF;
            objects[i][0] |= type;

            // Only types 1 and 26 change x and y. For every other type these stores write the same
            // values back.
            objects[i][1] = x;
            objects[i][2] = y;
        }

        // playerFired lasts only one pass.
        playerFired = false;
    }
}
