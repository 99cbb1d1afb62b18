import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {

    public String[] menuLabels = {"New Game", "Help", "Options", "About", "Quit", "choose", "back", "level", "screen", "sound", "music", "vibration", "full", "small", "on", "off", "move", "turn", "strafe", "fire", "change weapon", "map", "nightvision", "use item", "(switch,live charger)"};
    public byte menuPage;
    public byte[] dirOffsets = {0, 0, 1, 1, 0};
    public byte mapState;
    public boolean finished;
    public boolean levelLoaded;
    public boolean auxFlag;
    public boolean levelReload;
    public boolean firing;
    public boolean spareFlag;
    public short[] logoPixels = new short[1760];
    // view settings, switched between the full and the small screen
    public byte clipMin = 0;
    public byte clipMax = 64;
    public byte fogDepth = 40;
    public byte viewScale = 32;
    public byte cameraHeight = 39;
    public byte farDepth = 4;
    public byte difficulty = 1;
    public byte heightBias = 2;
    public byte playerSide = 0;
    public byte fovDelta = 20;
    public byte ambientLight = 100;
    public byte keyState = 0;
    public byte scanLimit = 80;
    public short viewWidth = 128;
    public short fixedOne = 4096;
    public int defaultRange = 2097152;
    public int floorScale = 512;
    public int fogLimit = 32768;
    public short[][] counterDigits = new short[10][25];
    public byte[][] tileMap = new byte[32][32];
    public byte[] introScript = {0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x13, 0x1c, -62, 0x77, 0x2b, 0x72, 0x17, 0x41, 0x1b, -100, -71, -86, 0x0, 0x0};
    public byte[] alarmSoundData = {0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x1b, 0x1c, -62, 0x37, 0x2b, 0x72, 0x37, 0x2b, 0x72, 0x37, 0x21, 0x72, 0x37, 0x21, 0x72, -73, 0x21, 0x73, 0x17, 0x0};
    public boolean rightHeld;
    public boolean doorOpen;
    public boolean blocked;
    public boolean firing3;
    public boolean moveForwardHeld;
    public boolean moveBackHeld;
    public boolean mapVisible;
    public boolean itemUsed;
    public boolean downPressed;
    public boolean strafeRightHeld;
    public boolean moveForwardQueued;
    public boolean changingWeapon;
    public boolean running;
    public boolean fastFire;
    public boolean firing2;
    public boolean levelReady = true;
    public boolean ammoEmpty;
    public boolean itemUsed2;
    public boolean alarmed;
    public boolean alerted;
    public boolean gotHit;
    public boolean hudVisible = true;
    public boolean hudDirty;
    public boolean introFading;
    public boolean difficultyToggleRequested;
    public boolean bordered;
    public boolean dialogOpen;
    public boolean dying;
    public boolean endingShown;
    public boolean monsterContact;
    public int angleIndex;
    public int playerX;
    public int playerY;
    public int cameraX;
    public int cameraY;
    public int cameraAngle;
    public int probeYA;
    public int probeXA;
    public int moveSpeed;
    public int probeXB;
    public int ammoCount;
    public int armorValue2;
    public int cornerCellNW;
    public int cornerCellNE;
    public int cornerCellSE;
    public int cornerCellSW;
    public int rightTurnTicks;
    public int leftTurnTicks;
    public int blockMask;
    public int fadeCounter;
    public byte completedLevel;
    public byte enemyType;
    public byte keyType;
    public short messageTimer;
    public short cooldown;
    public byte keyCount;
    public byte lastTurn;
    public byte currentTile;
    public byte armorValue;
    public byte flashTimer;
    public byte armor;
    public byte blueKeys;
    public byte hintTimer;
    public int lastHealth;
    public int maxHealth;
    public int energyDrain;
    public int lastEnergy;
    public int energy;
    public int[][] monsterStats;
    public short[] cosTable;
    public short[] sinTable;
    public int[] depthBuffer;
    public short[] frameBuffer;
    public short[][] textureAtlas;
    public short[][] blockTiles;
    public short[] doorPixels;
    public int[][] cellBits;

    /**
     * Each pass of the loop is one tick of about 100 ms, and the loop never exits. While
     * hudVisible is set only the intro runs and game logic is skipped.
     */
    public void run() {
        int i;
        int j;

        do {
            if (hudVisible) {
                // handle intro screen
                if (introFading) {
                    // During the intro armorValue2 counts ticks and stops at 127. Ticks 112..127
                    // fade the first tile and textures in at levels 0..15. blockTiles[0] needs at
                    // least 800 entries, and textureAtlas[0] and [1] at least 200.
                    if (armorValue2 < 112) {
                        // fade in logo
                        if (armorValue2 > 10 && armorValue2 < 27) {
                            i = logoPixels.length;
                            for (j = 0; j < i; j++)
                                if (logoPixels[j] != 0)
                                    logoPixels[j] = (short) (((short) ((short) (armorValue2 - 11) << 12) | logoPixels[j] & 0xfff));
                        }
                        // fade out logo
                        if (armorValue2 > 60 && armorValue2 < 78) {
                            i = logoPixels.length;
                            for (j = 0; j < i; j++)
                                if (logoPixels[j] != 0)
                                    logoPixels[j] = (short) (((short) ((short) (61 - armorValue2) << 12) | logoPixels[j] & 0xfff));
                        }
                    } else if (armorValue2 < 128) {
                        // fade in the first tile image
                        for (j = 0; j < 800; j++) {
                            if (blockTiles[0][j] != 0)
                                blockTiles[0][j] = (short) ((short) (armorValue2 - 112) << 12 | blockTiles[0][j] & 0xfff);
                        }
                        // fade in the first two textures
                        for (j = 0; j < 200; j++) {
                            if (textureAtlas[0][j] != 0)
                                textureAtlas[0][j] = (short) ((short) (armorValue2 - 112) << 12 | textureAtlas[0][j] & 0xfff);
                            if (textureAtlas[1][j] != 0)
                                textureAtlas[1][j] = (short) ((short) (armorValue2 - 112) << 12 | textureAtlas[1][j] & 0xfff);
                        }

                    }

                    repaint();

                    if (armorValue2 < 127)
                        armorValue2++;
                }
            } else {
                // Each request flips bordered and swaps in the other preset. The request flag is
                // cleared, so it acts only once.
                if (difficultyToggleRequested) {
                    bordered = !bordered;
                    if (bordered) {
                        clipMin = 8;
                        clipMax = 56;
                        fogDepth = 30;
                        defaultRange = 1179648;
                        floorScale = 384;
                        fogLimit = 24576;
                        viewScale = 24;
                        cameraHeight = 29;
                        farDepth = 3;
                        difficulty = 17;
                        viewWidth = 112;
                        heightBias = 1;
                        fixedOne = 3072;
                        playerSide = 16;
                        fovDelta = 30;
                        ambientLight = 90;
                        keyState = 10;
                        scanLimit = 70;
                    } else {
                        clipMin = 0;
                        clipMax = 64;
                        fogDepth = 40;
                        defaultRange = 2097152;
                        floorScale = 512;
                        fogLimit = 32768;
                        viewScale = 32;
                        cameraHeight = 39;
                        farDepth = 4;
                        difficulty = 1;
                        viewWidth = 128;
                        heightBias = 2;
                        fixedOne = 4096;
                        playerSide = 0;
                        fovDelta = 20;
                        ambientLight = 100;
                        keyState = 0;
                        scanLimit = 80;
                    }
                    difficultyToggleRequested = false;
                    // Dropping the reference first lets the old 20480-byte buffer be reclaimed
                    // before the new one is allocated, which lowers peak heap use. The size stays
                    // 10240 shorts in both view presets.
                    frameBuffer = null;
                    frameBuffer = new short[10240];
                }
                if (finished)
                    advanceAnimation();
                // end-of-level sequence
                if (enemyType > 0) {
                    enemyType--;
                    if (enemyType == 65)
                        loadSprites(9, 10);

                    if (enemyType < 65) {
                        applyBrightness(keyType);
                        keyType += 2;
                        if (keyType > 64)
                            keyType = 2;
                    }
                    if (enemyType < 1) {
                        hintTimer = 10;
                        enemyType = 0;
                        loadSprites(8, 9);
                    }
                }
                //level completed
                if (hintTimer > 0) {
                    hintTimer--;
                    if (hintTimer < 1) {
                        completedLevel++;
                        if (completedLevel < 6) {
                            messageTimer = 35;
                            levelReady = true;
                            endingShown = false;
                            dying = false;
                            dialogOpen = false;
                            mapState = 5;
                            refresh();
                            buildLevelData(false);
                            tileMap = new byte[32][32];
                            // syncSettings runs only when the new level exceeds dirOffsets[0].
                            if (dirOffsets[0] < completedLevel)
                                syncSettings(true, true);
                        } else {
                            messageTimer = 35;
                            mapState = 6;
                            menuPage = 3;
                        }
                    }
                }
                // drain energy first, the rest comes off health
                energy -= energyDrain;
                if (energy < 0) {
                    maxHealth += energy;
                    energy = 0;
                }
                if (energy > 99)
                    energy = 99;

                if (maxHealth < 0)
                    maxHealth = 0;
                if (maxHealth > 99)
                    maxHealth = 99;
                if (energy != lastEnergy) {
                    hudDirty = true;
                    lastEnergy = energy;
                }
                if (maxHealth != lastHealth) {
                    hudDirty = true;
                    lastHealth = maxHealth;
                }
                energyDrain = 0;

                // lastHealth already equals maxHealth here. All movement and action inputs are
                // dropped. levelLoaded latches, so the death screen is set up only once.
                if (lastHealth < 1) {
                    running = false;
                    moveForwardQueued = false;
                    moveForwardHeld = false;
                    changingWeapon = false;
                    moveBackHeld = false;
                    mapVisible = false;
                    rightHeld = false;
                    itemUsed = false;
                    doorOpen = false;
                    strafeRightHeld = false;
                    firing3 = false;
                    downPressed = false;
                    blocked = false;
                    if (!levelLoaded) {
                        levelLoaded = true;
                        mapState = 7;
                        menuPage = 0;
                        messageTimer = 35;
                    }
                }

                if (levelReload) {
                    frameBuffer = null;
                    loadSpriteFrame(currentTile);
                    frameBuffer = new short[10240];
                    levelReload = false;
                }
                // clear occupied flags from current cells before new movement
                cellBits[playerY - 95 >> 8][playerX + 95 >> 8] = cellBits[playerY - 95 >> 8][playerX + 95 >> 8] & ~0x400000;
                cellBits[playerY + 95 >> 8][playerX + 95 >> 8] = cellBits[playerY + 95 >> 8][playerX + 95 >> 8] & ~0x400000;
                cellBits[playerY + 95 >> 8][playerX - 95 >> 8] = cellBits[playerY + 95 >> 8][playerX - 95 >> 8] & ~0x400000;
                cellBits[playerY - 95 >> 8][playerX - 95 >> 8] = cellBits[playerY - 95 >> 8][playerX - 95 >> 8] & ~0x400000;
                cellBits[playerY >> 8][playerX >> 8] = cellBits[playerY >> 8][playerX >> 8] & ~0x400000;
                // This snapshots the state before this tick's move: cameraX gets angleIndex,
                // cameraY the old x and cameraAngle the old y. The collision code compares against
                // these and snaps to them.
                cameraX = angleIndex;
                cameraY = playerX;
                cameraAngle = playerY;
                // The held flags rightHeld and doorOpen keep turning, while mapVisible and
                // itemUsed are one-shot and cleared here. The first three ticks of a turn step by
                // one of 48 angles, and later ticks step by two.
                if (rightHeld | mapVisible) {
                    mapVisible = false;
                    rightTurnTicks++;
                    if (rightTurnTicks < 4)
                        angleIndex++;
                    else
                        angleIndex += 2;
                    if (angleIndex > 47)
                        angleIndex = 0;
                } else if (doorOpen | itemUsed) {
                    rightTurnTicks = 0;
                    itemUsed = false;
                    leftTurnTicks++;
                    if (leftTurnTicks < 4)
                        angleIndex--;
                    else
                        angleIndex -= 2;
                    if (angleIndex < 0)
                        angleIndex = 47;
                } else {
                    rightTurnTicks = 0;
                    leftTurnTicks = 0;
                }

                // Only one move happens per tick, in this priority order. sinTable and cosTable
                // need at least 48 entries. The >> 4 pair moves twice as far as the >> 5 pair.
                if (blocked | downPressed) {
                    downPressed = false;
                    playerY -= sinTable[angleIndex] >> 4;
                    playerX += cosTable[angleIndex] >> 4;
                } else if (strafeRightHeld | firing3) {
                    strafeRightHeld = false;
                    playerY += sinTable[angleIndex] >> 4;
                    playerX -= cosTable[angleIndex] >> 4;
                } else if (moveBackHeld | changingWeapon) {
                    changingWeapon = false;
                    playerY -= cosTable[angleIndex] >> 5;
                    playerX -= sinTable[angleIndex] >> 5;
                } else if (moveForwardHeld | moveForwardQueued) {
                    moveForwardQueued = false;
                    playerY += cosTable[angleIndex] >> 5;
                    playerX += sinTable[angleIndex] >> 5;
                }

                cornerCellNW = cellBits[playerY - 95 >> 8][playerX + 95 >> 8];
                cornerCellNE = cellBits[playerY + 95 >> 8][playerX + 95 >> 8];
                cornerCellSE = cellBits[playerY + 95 >> 8][playerX - 95 >> 8];
                cornerCellSW = cellBits[playerY - 95 >> 8][playerX - 95 >> 8];

                // A cell with any of the bits 0x60000080 blocks movement. The occupied flag
                // 0x400000 is not among them, so the player's own marker never blocks it.
                blockMask = 1610612864;

                // -- block movement along x and y axes
                if (cameraAngle >= playerY) {
                    if (cameraY >= playerX) {
                        // -- push back along x
                        probeYA = playerX - 95;
                        probeXA = cameraAngle - 95;
                        probeXB = cameraAngle + 95;
                        if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXB >> 8][probeYA >> 8] & blockMask) != 0)
                            playerX = (cameraY - 95 >> 8 << 8) + 95;
                        // -- push back along y
                        probeYA = playerX - 95;
                        moveSpeed = playerX + 95;
                        probeXA = playerY - 95;
                        if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXA >> 8][moveSpeed >> 8] & blockMask) != 0)
                            playerY = (cameraAngle - 95 >> 8 << 8) + 95;
                    } else {
                        // -- push back along x
                        probeYA = playerX + 95;
                        probeXA = cameraAngle - 95;
                        probeXB = cameraAngle + 95;
                        if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXB >> 8][probeYA >> 8] & blockMask) != 0)
                            playerX = (cameraY + 256 + 95 >> 8 << 8) - 1 - 95;
                        // -- push back along y
                        probeYA = playerX - 95;
                        moveSpeed = playerX + 95;
                        probeXA = playerY - 95;
                        if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXA >> 8][moveSpeed >> 8] & blockMask) != 0)
                            playerY = (cameraAngle - 95 >> 8 << 8) + 95;
                    }
                } else if (cameraY >= playerX) {
                    // -- push back along x
                    probeYA = playerX - 95;
                    probeXA = cameraAngle + 95;
                    probeXB = cameraAngle - 95;
                    if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXB >> 8][probeYA >> 8] & blockMask) != 0)
                        playerX = (cameraY - 95 >> 8 << 8) + 95;
                    // -- push back along y
                    probeYA = playerX - 95;
                    moveSpeed = playerX + 95;
                    probeXA = playerY + 95;
                    if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXA >> 8][moveSpeed >> 8] & blockMask) != 0)
                        playerY = (cameraAngle + 256 + 95 >> 8 << 8) - 1 - 95;
                } else {
                    // -- push back along x
                    probeYA = playerX + 95;
                    probeXA = cameraAngle + 95;
                    probeXB = cameraAngle - 95;
                    if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXB >> 8][probeYA >> 8] & blockMask) != 0)
                        playerX = (cameraY + 256 + 95 >> 8 << 8) - 1 - 95;
                    // -- push back along y
                    probeYA = playerX + 95;
                    moveSpeed = playerX - 95;
                    probeXA = playerY + 95;
                    if ((cellBits[probeXA >> 8][probeYA >> 8] & blockMask) != 0 || (cellBits[probeXA >> 8][moveSpeed >> 8] & blockMask) != 0)
                        playerY = (cameraAngle + 256 + 95 >> 8 << 8) - 1 - 95;
                }
                monsterContact = false;
                // a corner cell flagged 0x100 holds a monster; bits 16..20 hold its index plus one
                if ((cornerCellNW & 0x100) > 0) {
                    // (c << 11) >>> 27 keeps bits 16..20. A cell of 0x00030100 yields 3, so
                    // monster index 2. When several corners hold monsters, the last one checked
                    // (SW) wins. armorValue2 is shared with the intro tick counter.
                    armorValue2 = (cornerCellNW << 11 >>> 27) - 1;
                    monsterContact = true;
                }
                if ((cornerCellNE & 0x100) > 0) {
                    armorValue2 = (cornerCellNE << 11 >>> 27) - 1;
                    monsterContact = true;
                }
                if ((cornerCellSE & 0x100) > 0) {
                    armorValue2 = (cornerCellSE << 11 >>> 27) - 1;
                    monsterContact = true;
                }
                if ((cornerCellSW & 0x100) > 0) {
                    armorValue2 = (cornerCellSW << 11 >>> 27) - 1;
                    monsterContact = true;
                }
                // wake up the touched monster unless flags 0x101000 are set
                if (monsterContact && (monsterStats[armorValue2][4] & 0x101000) == 0) {
                    monsterStats[armorValue2][7] = 1;
                    monsterStats[armorValue2][4] = monsterStats[armorValue2][4] & ~0x400000;
                    monsterStats[armorValue2][6] = 80;
                }
                // mark player's new cells as occupied
                cellBits[playerY - 95 >> 8][playerX + 95 >> 8] = cellBits[playerY - 95 >> 8][playerX + 95 >> 8] | 0x400000;
                cellBits[playerY + 95 >> 8][playerX + 95 >> 8] = cellBits[playerY + 95 >> 8][playerX + 95 >> 8] | 0x400000;
                cellBits[playerY + 95 >> 8][playerX - 95 >> 8] = cellBits[playerY + 95 >> 8][playerX - 95 >> 8] | 0x400000;
                cellBits[playerY - 95 >> 8][playerX - 95 >> 8] = cellBits[playerY - 95 >> 8][playerX - 95 >> 8] | 0x400000;
                cellBits[playerY >> 8][playerX >> 8] = cellBits[playerY >> 8][playerX >> 8] | 0x400000;

                // alerted is one-shot and flips alarmed. An alarm ends once cooldown drops below
                // zero. Either change sets gotHit, which reloads the wall textures for lastTurn.
                if (alerted) {
                    alerted = false;
                    alarmed = !alarmed;
                    gotHit = true;
                }
                if (alarmed) {
                    cooldown--;
                    if (cooldown < 0) {
                        alarmed = false;
                        gotHit = true;
                    }
                }
                if (gotHit) {
                    frameBuffer = null;
                    loadWallTextures(lastTurn);
                    frameBuffer = new short[10240];
                    if (alarmed)
                        for (i = 0; i < doorPixels.length; i++)
                            doorPixels[i] = (short) (doorPixels[i] & 0xb0f0);

                    gotHit = false;
                    fadeCounter = -1;
                }

                renderScene();
                // Only the first 64 depth entries are cleared, after renderScene and before the
                // sprite passes.
                for (i = 0; i < 64; i++)
                    depthBuffer[i] = 0;

                processPending();
                updateObjects();
                drawSprites();
                drawColumns();

                // lastTurn 1..3 picks which counter armorValue mirrors, and hudDirty is set only
                // on a change.
                switch (lastTurn) {
                    case 1:
                        if (armorValue != flashTimer) {
                            armorValue = flashTimer;
                            hudDirty = true;
                        }
                        break;
                    case 2:
                        if (armorValue != armor) {
                            armorValue = armor;
                            hudDirty = true;
                        }
                        break;
                    case 3:
                        if (armorValue != blueKeys) {
                            armorValue = blueKeys;
                            hudDirty = true;
                        }
                        break;
                    default:
                        break;
                }
                // applyMoveState runs on every tick while armorValue is 0 and firing is false.
                if (armorValue == 0 && !firing)
                    applyMoveState(lastTurn, false);
                // running is one-shot. It sets fastFire and firing2 only when keyCount is 0 and
                // armorValue is positive.
                if (running) {
                    if (keyCount == 0 && armorValue > 0) {
                        fastFire = true;
                        firing2 = true;
                    }
                    running = false;
                }
                // Clearing before setting keeps itemUsed2 true for exactly one tick after
                // ammoEmpty, covering updateObjects2 and the rest of that tick.
                if (itemUsed2)
                    itemUsed2 = false;
                if (ammoEmpty) {
                    ammoEmpty = false;
                    itemUsed2 = true;
                }
                updateObjects2();
                updateSprites();
                repaint();
                serviceRepaints();
            }
            // ammoCount holds the start time of the previous tick, so this sleeps out the rest of
            // a 100 ms tick. With the last tick at 1000 and now at 1030, i is 70. Both times are
            // cut to int the same way, so their difference survives wraparound. A tick longer than
            // 100 ms gets no sleep.
            i = ammoCount + 100 - (int) System.currentTimeMillis();
            ammoCount = (int) System.currentTimeMillis();
            if (i > 0) {
                try {
                    Thread.sleep(i);
                } catch (InterruptedException ie) {
                }
            }

        } while (true);
    }

}
