import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Canvas that runs the whole game loop on its own thread. While running is true it only steps
 * fades and loading. While it is false it steps one frame of play. Most fields are plain shared
 * state read by the painting and helper methods.
 */
public class GameCanvas extends Canvas implements Runnable {
    public Player player;

    public byte screenState;

    public byte[] cardStates = {0, 0, 1, 1, 1};

    public byte soundCode;

    public boolean levelDone;

    public boolean gameOverShown;

    public boolean queued;

    public boolean changed;

    public boolean actionQueued;

    public boolean canReset;

    public boolean loading;

    public int[] frameBuffer2 = new int[1760];

    public int[] glowPalette = new int[784];

    public int[] bannerRgb = new int[200];

    public int[] effectColorsB = new int[200];

    public int[] imgArrowDown = new int[45];

    public byte baseSpeed = 0;

    public byte clipRight = 64;

    public byte maxDistance = 40;

    public byte depthDivisor = 32;

    public byte gravityLimit = 39;

    public byte jumpStrength = 4;

    public byte difficulty = 1;

    public byte distanceBias = 2;

    public byte bonusCount = 0;

    public byte ammo = 20;

    public byte clipBottom = 100;

    public byte penalty = 0;

    public byte pitchLimit = 80;

    public short screenWidth = 128;

    public short scaleFactor = 4096;

    public int focalLength = 0x200000;

    public int depthOffset = 512;

    public int fadeLevel = 32768;

    public int[][] cellRgb = new int[10][25];

    public byte[][] tileMap = new byte[32][32];

    public boolean rightHeld;

    public boolean leftHeld;

    public boolean reversing;

    public boolean downHeld;

    public boolean accelerating;

    public boolean braking;

    public boolean musicPlaying;

    public boolean flashing;

    public boolean bossActive;

    public boolean running2;

    public boolean accelPending;

    public boolean attacking;

    public boolean landedLastFrame;

    public boolean completionRequested;

    public boolean completionShown;

    public boolean fadeIn = true;

    public boolean flashPending;

    public boolean canAct;

    public boolean flatShading;

    public boolean falling;

    public boolean actionPending;

    public boolean running = true;

    public boolean hudDirty;

    public boolean fading;

    public boolean hasWeapon;

    public boolean darkTheme;

    public boolean gameWon;

    public boolean hasBlueCard;

    public boolean confirmQuit;

    public boolean touchingEntity;

    public int angleIndex;
    public int playerY;
    public int playerX;
    public int frameTime;
    public int prevX2;
    public int prevX;
    public int playerX2;
    public int playerY2;
    public int playerVelX;
    public int playerVelY;
    public int cameraOffsetY;
    public int messageIndex;
    public int cellValue;
    public int bossHealth;
    public int bossX;
    public int bossY;
    public int bulletCount;
    public int turnFrames;
    public int idleFrames;
    public int ladderCount;
    public int currentLevel;

    public byte gameState;

    public byte bombTimer;

    public short effectTimer;

    public short confusionTimer;

    public byte pendingDamage;

    public byte cursorIndex;

    public byte mapId;

    public byte ammoState;

    public byte leftLimit;

    public byte charge;

    public byte blueKeys;

    public byte ammoBurst;

    public int ammoCount;

    public int energy2;

    public int alertLevel;

    public int lastScore;

    public int energy;

    public int[][] entityTable;

    public short[] sinTable;
    public short[] cosTable;

    public int[] depthBuffer;

    public int[] frameBuffer;

    public int[] paletteBuffer;

    public int[][] cellFlags;

	public void run( ) {
		while (true) {
            if (running) {
                // cellValue is the fade step counter here; during play it also holds the index of
                // the entity last touched. Each band of values drives one fade. Pixels equal to 0
                // are skipped so fully transparent pixels stay transparent.
                if (fading) {                          // handle fade in/out
                    if (cellValue < 112) {
                        if (cellValue > 10 && cellValue < 27) {
                            for (int ai = 0; ai < frameBuffer2.length; ai++) {
                                int al = frameBuffer2[ai];
                                if (al != 0)
                                    frameBuffer2[ai] = al & 0xFFFFFF | (cellValue - 11) << 28;
                            }

                        }
                        if (cellValue > 77 && cellValue < 86) {
                            for (int ai1 = 0; ai1 < frameBuffer.length; ai1++)
                                frameBuffer[ai1] = frameBuffer[ai1] & 0xFFFFFF | (cellValue - 78 << 1) * 17 << 24;

                        }
                        if (cellValue > 70 && cellValue < 87) {
                            for (int ai2 = 0; ai2 < frameBuffer2.length; ai2++) {
                                int al1 = frameBuffer2[ai2];
                                if (al1 != 0)
                                    frameBuffer2[ai2] = 86 - cellValue << 28 | 0xFFFFFF & al1;
                            }

                        }
                    } else if (cellValue < 128) {
                        // Steps 112..127 fade the glow, banner and effect images in, alpha nibble
                        // 0..15.
                        for (int ai3 = 0; ai3 < glowPalette.length; ai3++) {
                            int al2 = glowPalette[ai3];
                            if (al2 != 0)
                                glowPalette[ai3] = al2 & 0xFFFFFF | (cellValue - 112) << 28;
                        }

                        for (int ai4 = 0; ai4 < 200; ai4++) {
                            int al3 = bannerRgb[ai4];
                            if (al3 != 0)
                                bannerRgb[ai4] = al3 & 0xFFFFFF | (cellValue - 112) << 28;
                            int al4 = effectColorsB[ai4];
                            if (al4 != 0)
                                effectColorsB[ai4] = al4 & 0xFFFFFF | (cellValue - 112) << 28;
                        }

                    }
                    // The counter stops at 127, so the last fade state is held. Each step, the last
                    // one included, is painted synchronously so every alpha level reaches the screen.
                    if (cellValue < 127)
                        cellValue++;
                    this.repaint();
                    serviceRepaints();
                }
                else if (loading) {
                    refreshView();
                    loading = false;
                }
            } else {
                // Toggles between two complete sets of view parameters. Every field set in one
                // branch must also be set in the other, or a toggle leaves a mix of the two.
                if (hasWeapon) {
                    darkTheme = !darkTheme;
                    if (darkTheme) {
                        baseSpeed = 8;
                        clipRight = 56;
                        maxDistance = 30;
                        focalLength = 0x120000;
                        depthOffset = 384;
                        fadeLevel = 24576;
                        depthDivisor = 24;
                        gravityLimit = 29;
                        jumpStrength = 3;
                        difficulty = 17;
                        screenWidth = 112;
                        distanceBias = 1;
                        scaleFactor = 3072;
                        bonusCount = 16;
                        ammo = 30;
                        clipBottom = 90;
                        penalty = 10;
                        pitchLimit = 70;
                    } else {
                        baseSpeed = 0;
                        clipRight = 64;
                        maxDistance = 40;
                        focalLength = 0x200000;
                        depthOffset = 512;
                        fadeLevel = 32768;
                        depthDivisor = 32;
                        gravityLimit = 39;
                        jumpStrength = 4;
                        difficulty = 1;
                        screenWidth = 128;
                        distanceBias = 2;
                        scaleFactor = 4096;
                        bonusCount = 0;
                        ammo = 20;
                        clipBottom = 100;
                        penalty = 0;
                        pitchLimit = 80;
                    }
                    hasWeapon = false;
                    // The old 10240-int buffer is released before the new one is allocated, so
                    // both never have to fit in the heap together.
                    frameBuffer = null;
                    frameBuffer = new int[10240];
                }

                if (levelDone) {
                    advanceFrame();
                }

                // Countdown sequence: tiles swap at 65, the message scrolls by 4 per frame below
                // 65 (wrapping from past 128 back to 4), and at 0 other tiles load and a 10-frame
                // burst starts.
                if (bombTimer > 0) {
                    bombTimer--;
                    if (bombTimer == 65)
                        loadTiles(8, 9);
                    if (bombTimer < 65) {
                        scroll(messageIndex);
                        messageIndex += 4;
                        if (messageIndex > 128)
                            messageIndex = 4;
                    }
                    if (bombTimer < 1) {
                        ammoBurst = 10;
                        bombTimer = 0;
                        loadTiles(7, 8);
                    }
                }
                if (ammoBurst > 0) {
                    ammoBurst--;
                    if (ammoBurst < 1) {
                        // When the burst ends the game moves to the next stage. Stages below 6
                        // rebuild a level; stage 6 and above switches to screen state 3.
                        gameState = (byte) ((gameState + 1));
                        if (gameState < 6) {
                            effectTimer = 35;
                            fadeIn = true;
                            confirmQuit = false;
                            hasBlueCard = false;
                            gameWon = false;
                            soundCode = 5;
                            prepareWalls();
                            buildLevel(false);
                            tileMap = new byte[32][32];
                            if (cardStates[0] < gameState) {
                                syncSettings(true, true);
                            }
                        } else {
                            effectTimer = 35;
                            soundCode = 6;
                            screenState = 3;
                        }
                    }
                }

                // alertLevel is this frame's damage; it is zeroed below so damage never carries
                // over between frames. Damage beyond energy spills into energy2. Example: energy
                // 5, alertLevel 8 gives energy -3, so energy2 drops by 3 and energy becomes 0.
                // Both values are then clamped to 0..99.
                energy -= alertLevel;
                if (energy < 0) {
                    energy2 += energy;
                    energy = 0;
                }

                if (energy > 99)
                    energy = 99;
                if (energy2 < 0)
                    energy2 = 0;
                if (energy2 > 99)
                    energy2 = 99;

                // The HUD is flagged only when a shown value actually changes.
                if (energy != lastScore) {
                    hudDirty = true;
                    lastScore = energy;
                }
                if (energy2 != ammoCount) {
                    hudDirty = true;
                    ammoCount = energy2;
                }
                alertLevel = 0;

                // With energy2 gone, every input flag is cleared each frame so the player can no
                // longer move. The game-over sound and screen fire only once, guarded by
                // gameOverShown.
                if (ammoCount < 1) {
                    landedLastFrame = false;
                    accelPending = false;
                    accelerating = false;
                    attacking = false;
                    braking = false;
                    musicPlaying = false;
                    rightHeld = false;
                    flashing = false;
                    leftHeld = false;
                    running2 = false;
                    downHeld = false;
                    bossActive = false;
                    reversing = false;
                    if (!gameOverShown) {
                        gameOverShown = true;
                        soundCode = 7;
                        screenState = 0;
                        effectTimer = 35;
                    }
                }
                if (changed) {
                    frameBuffer = null;
                    loadOverlayImage(mapId);
                    frameBuffer = new int[10240];
                    changed = false;
                }
                // take the player off the map cells it covered last frame
                cellFlags[playerX - 95 >> 8][playerY + 95 >> 8] &= ~0x400000;
                cellFlags[playerX + 95 >> 8][playerY + 95 >> 8] &= ~0x400000;
                cellFlags[playerX + 95 >> 8][playerY - 95 >> 8] &= ~0x400000;
                cellFlags[playerX - 95 >> 8][playerY - 95 >> 8] &= ~0x400000;
                cellFlags[playerX >> 8][playerY >> 8] &= ~0x400000;

                frameTime = angleIndex;
                prevX2 = playerY;
                prevX = playerX;

                // angleIndex covers 48 directions, 0..47. The first three turning frames step by 1
                // and later frames by 2, and the index wraps within 0..47.
                if (!rightHeld && !musicPlaying) {
                    turnFrames = 0;
                    if (!leftHeld && !flashing) {
                        idleFrames = 0;
                    } else {
                        flashing = false;
                        idleFrames++;
                        if (idleFrames < 4)
                            angleIndex--;
                        else
                            angleIndex -= 2;
                        if (angleIndex < 0)
                            angleIndex = 47;
                    }
                } else {
                    musicPlaying = false;
                    idleFrames = 0;
                    turnFrames++;
                    if (turnFrames < 4)
                        angleIndex++;
                    else
                        angleIndex += 2;
                    if (angleIndex > 47)
                        angleIndex = 0;
                }
                // Side steps use the perpendicular axis at >>4, while forward and back moves use
                // >>5, so strafing covers twice the distance per frame.
                if (reversing | (bossActive)) {
                    bossActive = false;
                    playerX -= cosTable[angleIndex] >> 4;
                    playerY += sinTable[angleIndex] >> 4;
                } else if (!downHeld && !running2) {
                    if (!braking && !attacking) {
                        if (accelerating || accelPending) {
                            accelPending = false;
                            playerX += sinTable[angleIndex] >> 5;
                            playerY += cosTable[angleIndex] >> 5;
                        }
                    } else {
                        attacking = false;
                        playerX -= sinTable[angleIndex] >> 5;
                        playerY -= cosTable[angleIndex] >> 5;
                    }
                } else {
                    running2 = false;
                    playerX += cosTable[angleIndex] >> 4;
                    playerY -= sinTable[angleIndex] >> 4;
                }

                // Corner cells are sampled at the new position before collision pushes it back, so
                // entity contact is detected at the unclamped position.
                bossHealth = cellFlags[playerX - 95 >> 8][playerY + 95 >> 8];
                bossX = cellFlags[playerX + 95 >> 8][playerY + 95 >> 8];
                bossY = cellFlags[playerX + 95 >> 8][playerY - 95 >> 8];
                bulletCount = cellFlags[playerX - 95 >> 8][playerY - 95 >> 8];
                // collision against blocking cells, pushing the player back to the cell edge
                ladderCount = 1610612864;
                if (prevX >= playerX) {
                    if (prevX2 >= playerY) {
                        playerX2 = playerY - 95;
                        playerY2 = prevX - 95;
                        playerVelY = prevX + 95;
                        if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerVelY >> 8][playerX2 >> 8] & ladderCount) != 0)
                            playerY = (prevX2 - 95 >> 8 << 8) + 95;
                        playerX2 = playerY - 95;
                        playerVelX = playerY + 95;
                        playerY2 = playerX - 95;
                        if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerY2 >> 8][playerVelX >> 8] & ladderCount) != 0) {
                            playerX = (prevX - 95 >> 8 << 8) + 95;
                        }
                    } else {
                        playerX2 = playerY + 95;
                        playerY2 = prevX - 95;
                        playerVelY = prevX + 95;
                        if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerVelY >> 8][playerX2 >> 8] & ladderCount) != 0)
                            playerY = (prevX2 + 256 + 95 >> 8 << 8) - 1 - 95;
                        playerX2 = playerY - 95;
                        playerVelX = playerY + 95;
                        playerY2 = playerX - 95;
                        if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerY2 >> 8][playerVelX >> 8] & ladderCount) != 0) {
                            playerX = (prevX - 95 >> 8 << 8) + 95;
                        }
                    }
                } else if (prevX2 >= playerY) {
                    playerX2 = playerY - 95;
                    playerY2 = prevX + 95;
                    playerVelY = prevX - 95;
                    if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerVelY >> 8][playerX2 >> 8] & ladderCount) != 0)
                        playerY = (prevX2 - 95 >> 8 << 8) + 95;
                    playerX2 = playerY - 95;
                    playerVelX = playerY + 95;
                    playerY2 = playerX + 95;
                    if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerY2 >> 8][playerVelX >> 8] & ladderCount) != 0) {
                        playerX = (prevX + 256 + 95 >> 8 << 8) - 1 - 95;
                    }
                } else {
                    playerX2 = playerY + 95;
                    playerY2 = prevX + 95;
                    playerVelY = prevX - 95;
                    if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerVelY >> 8][playerX2 >> 8] & ladderCount) != 0)
                        playerY = (prevX2 + 256 + 95 >> 8 << 8) - 1 - 95;
                    playerX2 = playerY + 95;
                    playerVelX = playerY - 95;
                    playerY2 = playerX + 95;
                    if ((cellFlags[playerY2 >> 8][playerX2 >> 8] & ladderCount) != 0 || (cellFlags[playerY2 >> 8][playerVelX >> 8] & ladderCount) != 0) {
                        playerX = (prevX + 256 + 95 >> 8 << 8) - 1 - 95;
                    }
                }
                touchingEntity = false;
                // Bit 0x100 marks an entity in the cell. Bits 16..20 hold its index plus one, so 0
                // means none. If several corners touch entities, the last one checked wins.
                if ((bossHealth & 0x100) > 0) {
                    cellValue = (bossHealth << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                if ((bossX & 0x100) > 0) {
                    cellValue = (bossX << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                if ((bossY & 0x100) > 0) {
                    cellValue = (bossY << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                if ((bulletCount & 0x100) > 0) {
                    cellValue = (bulletCount << 11 >>> 27) - 1;
                    touchingEntity = true;
                }
                // Only entities with neither bit of 0x101000 set react to contact.
                if (touchingEntity && (entityTable[cellValue][4] & 0x101000) == 0) {
                    entityTable[cellValue][7] = 1;
                    entityTable[cellValue][4] = entityTable[cellValue][4] & ~0x400000;
                    entityTable[cellValue][6] = 80;
                }
                // mark the map cells the player now covers
                cellFlags[playerX - 95 >> 8][playerY + 95 >> 8] = cellFlags[playerX - 95 >> 8][playerY + 95 >> 8] | 0x400000;
                cellFlags[playerX + 95 >> 8][playerY + 95 >> 8] = cellFlags[playerX + 95 >> 8][playerY + 95 >> 8] | 0x400000;
                cellFlags[playerX + 95 >> 8][playerY - 95 >> 8] = cellFlags[playerX + 95 >> 8][playerY - 95 >> 8] | 0x400000;
                cellFlags[playerX - 95 >> 8][playerY - 95 >> 8] = cellFlags[playerX - 95 >> 8][playerY - 95 >> 8] | 0x400000;
                cellFlags[playerX >> 8][playerY >> 8] = cellFlags[playerX >> 8][playerY >> 8] | 0x400000;
                // Each fall toggles flat shading. While it is on, confusionTimer counts down, and
                // once it goes below zero shading switches off. Either change triggers the reload
                // below.
                if (falling) {
                    falling = false;
                    flatShading = !flatShading;
                    actionPending = true;
                }
                if (flatShading) {
                    confusionTimer--;
                    if (confusionTimer < 0) {
                        flatShading = false;
                        actionPending = true;
                    }
                }
                if (actionPending) {
                    // The frame buffer is released before tile images load, for the same heap
                    // reason as above.
                    frameBuffer = null;
                    loadTileImages(cursorIndex);
                    frameBuffer = new int[10240];
                    if (flatShading)
                        for (int ai10 = 0; ai10 < paletteBuffer.length; ai10++)
                            paletteBuffer[ai10] = paletteBuffer[ai10] & 0xB000FF00;

                    actionPending = false;
                    currentLevel = -1;
                }
                renderFrame();
                // Only the first 64 depth entries are cleared, between renderFrame and
                // renderCells.
                for (int ai11 = 0; ai11 < 64; ai11++)
                    depthBuffer[ai11] = 0;

                renderCells();
                updatePlatforms();
                renderWalls();
                renderColumns();
                // cursorIndex 1..3 chooses which counter is mirrored into ammoState. Other values
                // leave ammoState unchanged.
                switch (cursorIndex) {
                    default:
                        break;

                    case 1:
                        if (ammoState != leftLimit) {
                            ammoState = leftLimit;
                            hudDirty = true;
                        }
                        break;

                    case 2:
                        if (ammoState != charge) {
                            ammoState = charge;
                            hudDirty = true;
                        }
                        break;

                    case 3:
                        if (ammoState != blueKeys) {
                            ammoState = blueKeys;
                            hudDirty = true;
                        }
                        break;
                }
                if (ammoState == 0 && !actionQueued)
                    setNextState(cursorIndex, false);
                if (landedLastFrame && pendingDamage == 0 && ammoState > 0) {
                    completionRequested = true;
                    completionShown = true;
                }
                landedLastFrame = false;
                // canAct is cleared before flashPending can set it, so it stays true for exactly
                // one frame after a flash request.
                if (canAct)
                    canAct = false;
                if (flashPending) {
                    flashPending = false;
                    canAct = true;
                }
                updateObjects();
                updateNotes();
                this.repaint();
                serviceRepaints();
            }

            // frame limiter: wait until 100 ms after the previous frame
            int j = cameraOffsetY + 100;
            for (Thread.yield(); j - (int) System.currentTimeMillis() >= 0;) {
                continue;
            }
            cameraOffsetY = (int) System.currentTimeMillis();
        }
    }
}
