import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {
	public String[] menuTexts = { "New Game", "Help", "Options", "About", "Quit", "choose", "back", "level", "screen",
			"sound", "music", "vibration", "full", "small", "on", "off", "move", "turn", "strafe", "fire",
			"change weapon", "map", "nightvision", "use item", "(switch,live charger)" };

	public byte messageId;

	public boolean soundOn;

	public boolean levelSwitch;

	public boolean blocked;

	public boolean levelComplete;

	public byte difficulty = 1;

	public short viewWidth = 128;

	public Sound s1 = new Sound(shotSoundData, Sound.FORMAT_TONE);

	public byte[] alarm = { 2, 74, 58, 64, 4, 0, 27, 28, -62, 55, 43, 114, 55, 43,
			114, 55, 33, 114, 55, 33, 114, -73, 33, 115, 23, 0 };

	public Sound s2 = new Sound(this.alarm, Sound.FORMAT_TONE);

	public Sound s3 = new Sound(doorSoundData, Sound.FORMAT_TONE);

	public boolean enemyFiring;

	public boolean fastAttack;

	public boolean weaponReady;

	public boolean useHeld;

	public boolean usePressed;

	public boolean nightvisionActive;

	public boolean nightvisionReady;

	public boolean initSequence;

	public boolean doingCutsol;

	public boolean dEnd;

	public boolean doingEnding;

	public int playerAngle;

	/**
	 * Fixed point: x >> 8 is the cell column and the low byte is the place inside the cell, where
	 * 128 is the centre. playerY uses the same scale.
	 */
	public int playerX;

	public int playerY;

	public int lastAngle;

	public int lastX;

	public int lastY;

	public int searchDir;

	public int hitDirections;

	public int attackCycle;

	public int sightRange;

	public byte messageSource;

	public byte powerTimer;

	public short messageTimer;

	public short nightvisionCharge;

	public byte enemyCount;

	public byte ownedWeapons;

	public byte nextWeapon;

	public byte currentWeapon;

	public byte weaponPhase;

	public byte ammo1;

	public byte ammo2;

	public byte ammo3;

	public byte hintTimer;

	public int health;

	public int damage;

	public int armor;

	public int[][] doorData;

	public final byte[] levelTextures;

	public short[][] textures;

	public short[][] extraTextures;

	/**
	 * Indexed [row][column]. Bits 13..15 hold the light level, 0x20000000 marks a cell taken by an
	 * object, and 0x200 is the blast mark that costs hit points.
	 */
	public int[][] cells;

	/**
	 * Field 0 holds the type in bits 0..9, hit points in bits 10..19 and a hit flag 0x100000.
	 * Fields 1 and 2 are the position and field 4 is the animation frame. Walkers keep their
	 * direction in field 11 and their target in fields 12 and 13.
	 */
	public int[][] enemyData;

	public void updateObjects() {
		// Any enemy that fires during this update sets it again.
		enemyFiring = false;

		// the light level of the player's cell sets how far and how often enemies attack
		switch (cells[playerY >> 8][playerX >> 8] >> 13 & 7) {
		case 2:
			sightRange = 1400;
			attackCycle = 22;
			break;
		case 3:
			sightRange = 1400;
			attackCycle = 26;
			break;
		case 4:
			sightRange = 1000;
			attackCycle = 30;
			break;
		case 5:
			sightRange = 700;
			attackCycle = 36;
			break;
		case 6:
			sightRange = 400;
			attackCycle = 42;
			break;
		case 7:
			sightRange = 300;
			attackCycle = 50;
			break;
		// Levels 0 and 1 give the widest sight and the fastest cycle.
		default:
			sightRange = 1700;
			attackCycle = 20;
			break;
		}

		for (byte obj = 0; obj < enemyCount; obj++) {
			int type = enemyData[obj][0] & 0x3FF;

			if (type != 0) {
				int x = enemyData[obj][1];
				int y = enemyData[obj][2];
				int dx = playerX - x;
				int dy = playerY - y;
				int cellData = cells[y >> 8][x >> 8];

				boolean near = false;
				// Within 80 units on both axes, which is under a third of a cell.
				if (dx > -80 && dx < 80 && dy > -80 && dy < 80) {
					near = true;
				}

				switch (type) {
				case 1:
					// walking enemy
					if (type == 1) {
						int destx = enemyData[obj][12];
						int desty = enemyData[obj][13];
						int state = enemyData[obj][10] & 0x7F;
						int burst = enemyData[obj][10] >> 7 & 0x3;
						int dg = enemyData[obj][11] & 0xF;
						int distFromPlane = enemyData[obj][6];
						int ahead = 0;
						int origx = x;
						int origy = y;
						int ec = 0;

						if (hasLineOfSight(obj)) {
							// Engages only while facing the player: 0 is up (smaller y), 1 right,
							// 2 down, 3 left.
							if (dg == 0 && y > playerY || dg == 1 && x < playerX
									|| dg == 2 && y < playerY || dg == 3 && x > playerX) {
								if (dx > -sightRange && dx < sightRange && dy > -sightRange && dy < sightRange) {
									// Cycle: 1 picks a burst, 2..4, 6 and 8 are aiming frames, and
									// 5, 7 and 9 are shots. It wraps to 1 after attackCycle, so
									// darker cells attack more slowly.
									state++;
									if (state > attackCycle)
										state = 1;
									switch (state) {
									case 1:
										burst = (int) (System.currentTimeMillis() & 3);
										break;
									case 2:
									case 3:
										enemyData[obj][4] = 12;
										break;
									case 4:
									case 6:
									case 8:
										enemyData[obj][4] = 13;
										break;
									case 5:
									case 7:
									case 9:
										// The first roll argument is used only within 4000 and
										// only against a player who has not moved since the last
										// update.
										if (distFromPlane <= 4000 && playerX == lastX && playerY == lastY) {
											enemyData[obj][9] = rollHit(1);
										} else {
											enemyData[obj][9] = rollHit(0);
										}

										enemyData[obj][4] = 14;
										// Burst 0 or 1 jumps to 9 after the first shot and burst 2
										// after the second. Burst 3 fires at 5, 7 and 9.
										if ((burst >>> 1 == 0) && (state == 5)) {
											state = 9;
											break;
										}
										if ((burst == 2) && (state == 7)) {
											state = 9;
										}
										break;
									default:
										break;
									}
									if (enemyData[obj][9] == 1) {
										int side = enemyData[obj][5];
										if (side < 0) {
											if (distFromPlane < 0) {
												if (distFromPlane < side)
													hitDirections |= 4;
												else
													hitDirections |= 8;
											} else if (distFromPlane > -side)
												hitDirections |= 1;
											else
												hitDirections |= 8;
										} else if (distFromPlane < 0) {
											if (distFromPlane < -side)
												hitDirections |= 4;
											else
												hitDirections |= 2;
										} else if (distFromPlane > side)
											hitDirections |= 1;
										else {
											hitDirections |= 2;
										}

										// Closer shooters hurt more: 1 point beyond 4000, up to 4
										// within 2000.
										if (distFromPlane > 4000) {
											damage++;
										} else if (distFromPlane > 3000) {
											damage += 2;
										} else if (distFromPlane > 2000) {
											damage += 3;
										} else {
											damage += 4;
										}
									}

									enemyFiring = true;
									// Remembers where the player was seen. It is cleared once the
									// enemy reaches that cell, and 0 means no target.
									destx = playerX;
									desty = playerY;
								} else {
									state = 0;
								}
							} else {
								state = 0;
								// fastAttack turns an enemy that faces away around to face the
								// other way.
								if (fastAttack) {
									dg += 2;
									if (dg > 3)
										dg -= 4;
								}
							}
						} else {
							state = 0;
						}

						switch (dg) {
						case 0:
							// These lookups read one cell past the enemy, so walkers need a ring
							// of cells around every place they can reach.
							ahead = cells[(y >> 8) - 1][x >> 8];
							break;
						case 1:
							ahead = cells[y >> 8][(x >> 8) + 1];
							break;
						case 2:
							ahead = cells[(y >> 8) + 1][x >> 8];
							break;
						case 3:
							ahead = cells[y >> 8][(x >> 8) - 1];
							break;
						default:
							break;
						}

						if ((destx >> 8 == x >> 8) && (desty >> 8 == y >> 8)) {
							destx = 0;
							desty = 0;
						}

						// pick a new direction only at the centre of a cell
						if ((x & 0xFF) == 128 && (y & 0xFF) == 128
								&& ((cellData & 0x800100) == 8388608 || (ahead & 0x60600080) != 0 || destx != 0)) {
							// ec holds the preferred direction in its low two bits and the
							// fallback in the next two. For example, 4 means try 0 (up) first,
							// then 1 (right).
							if (destx != 0) {
								switch (dg) {
								case 0:
									if (x < destx) {
										if (y - desty > destx - x)
											ec = 4;
										else
											ec = 1;
									} else if (y - desty > x - destx)
										ec = 12;
									else {
										ec = 3;
									}

									break;
								case 1:
									if (y < desty) {
										if (destx - x > desty - y)
											ec = 9;
										else
											ec = 6;
									} else if (destx - x > y - desty)
										ec = 1;
									else {
										ec = 4;
									}

									break;
								case 2:
									if (x < destx) {
										if (desty - y > destx - x)
											ec = 6;
										else
											ec = 9;
									} else if (desty - y > x - destx)
										ec = 14;
									else {
										ec = 11;
									}

									break;
								case 3:
									if (y < desty) {
										if (x - destx > desty - y)
											ec = 11;
										else
											ec = 14;
									} else if (x - destx > y - desty)
										ec = 3;
									else {
										ec = 12;
									}

									break;
								default:
									break;
								}

								searchDir = ec & 0x3;
							} else {
								searchDir = (int) (System.currentTimeMillis() & 3);
							}

							byte ct = 0;
							boolean foundDir = false;

							// Reversing into the opposite of dg is allowed only after four tries.
							// After nine tries the enemy keeps direction ec & 3 with flag 0x10,
							// which matches no move case, so it stands this update.
							while (!foundDir) {
								switch (searchDir) {
								case 0:
									if (((cells[(y >> 8) - 1][x >> 8] & 0x60600080) == 0)
											&& ((dg != 2) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									} else if ((destx != 0) && (ct < 2)) {
										// With a target, a failed first choice retries the
										// fallback before plain rotation starts.
										searchDir = ec >> 2;
									}
									ct++;
									break;
								case 1:
									if (((cells[y >> 8][(x >> 8) + 1] & 0x60600080) == 0)
											&& ((dg != 3) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									} else if ((destx != 0) && (ct < 2)) {
										searchDir = ec >> 2;
									}
									ct++;
									break;
								case 2:
									if (((cells[(y >> 8) + 1][x >> 8] & 0x60600080) == 0)
											&& ((dg != 0) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									} else if ((destx != 0) && (ct < 2)) {
										searchDir = ec >> 2;
									}
									ct++;
									break;
								case 3:
									if (((cells[y >> 8][(x >> 8) - 1] & 0x60600080) == 0)
											&& ((dg != 1) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									} else if ((destx != 0) && (ct < 2)) {
										searchDir = ec >> 2;
									}
									ct++;
									break;
								default:
									break;
								}

								if ((destx == 0) || (ct > 2)) {
									searchDir++;
									if (searchDir > 3)
										searchDir = 0;
								}
								// no free way: stand still (bit 0x10)
								if (ct > 8) {
									dg = ec & 0x3 | 0x10;
									foundDir = true;
								}
							}
						}

						// Moves only outside shot frames 1..9 and only while blocked is false.
						if (((state == 0) || (state > 9)) && !blocked) {
							switch (dg) {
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
							default:
								break;
							}
						}

						// Compares packed cell indices (column | row << 5), which assumes fewer
						// than 32 columns. Only a move into another cell is tested, because the
						// enemy's own cell already carries the taken bit.
						if (((x >> 8 | y >> 8 << 5) != (origx >> 8 | origy >> 8 << 5))
								&& ((cells[y >> 8][x >> 8] & 0x60400080) != 0)) {
							x = origx;
							y = origy;

							int temp = dg & 0x10;

							// Reverses direction, +2 modulo 4, and keeps the 0x10 flag.
							dg = (dg & 0xF) + 2 | temp;

							if ((dg & 0xF) > 3)
								dg = (dg & 0xF) - 4 | temp;
						}

						// 0x20000000 marks a cell taken by an object
						cells[origy >> 8][origx >> 8] &= 0xDFFFFFFF;
						cells[y >> 8][x >> 8] |= 0x20000000;

						enemyData[obj][11] = dg;
						enemyData[obj][12] = destx;
						enemyData[obj][13] = desty;
						enemyData[obj][10] = enemyData[obj][10] & ~0x1FF | state | burst << 7;

						if ((cellData & 0x200) != 0) {
							// Each update on a marked cell costs 100 hit points and sets 0x100000.
							// At zero or below, the object becomes type 2 and the reduced value is
							// not stored.
							int hp = (enemyData[obj][0] >>> 10 & 0x3FF) - 100;

							if (hp <= 0) {
								type = 2;
								break;
							}
							enemyData[obj][0] = enemyData[obj][0] & ~0xFFC00 | hp << 10 | 0x100000;
						}
					}
					break;
				case 2:
					// dying
					if (type == 2) {
						int anim = enemyData[obj][4];
						// Frames 28..33 and 36 and above go to type 17, and frames 34..35 to the
						// explosion type 21. Setting 15 and then incrementing stores 16, so the
						// next update's increment reaches 17.
						if (anim > 35) {
							anim = 15;
							type = 17;
						} else if (anim > 33) {
							anim = 15;
							type = 21;
						} else if (anim > 27) {
							anim = 15;
							type = 17;
						}

						if (anim < 15) {
							anim = 15;
						} else {
							anim++;
						}
						// Walkers end on frame 19 as type 3 and give up the taken bit.
						if (anim > 19) {
							anim = 19;
							type = 3;
							cells[y >> 8][x >> 8] = cellData & 0xDFFFFFFF;
						}

						enemyData[obj][4] = anim;
					}
					break;
				case 4:
					if ((type == 4) && near) {
						// An unowned weapon is always taken and selected, even with full ammo.
						if ((ownedWeapons & 0x2) == 0) {
							type = 0;
							weaponReady = false;
							nextWeapon = 2;
						}
						if (ammo2 < 32) {
							type = 0;
							ammo2 += 8;
							if (ammo2 > 32)
								ammo2 = 32;
							if (soundOn) {
								s3.play(1);
							}
							// Selects the weapon automatically only while weaponPhase is negative.
							if ((weaponPhase < 0) && (currentWeapon != 2)) {
								weaponReady = false;
								nextWeapon = 2;
							}
						}
					}
					break;
				case 5:
					if ((type == 5) && near && (nightvisionCharge < 900)) {
						type = 0;
						if (!nightvisionActive) {
							nightvisionReady = true;
						}
						nightvisionCharge = 1000;
						// The 35-tick message restarts only when none is shown or another source
						// owns it.
						if ((messageTimer == 0) || (messageSource != 5)) {
							messageTimer = 35;
							messageSource = 5;
						}
						messageId = 4;
						if (soundOn) {
							s3.play(1);
						}
					}
					break;
				case 6:
					if ((type == 6) && near && (ammo1 < 60)) {
						type = 0;
						ammo1 += 12;
						if (ammo1 > 60)
							ammo1 = 60;
						if (soundOn) {
							s3.play(1);
						}
						if ((weaponPhase < 0) && (currentWeapon != 1)) {
							weaponReady = false;
							nextWeapon = 1;
						}
					}
					break;
				case 7:
					if ((type == 7) && near && (ammo2 < 32)) {
						type = 0;
						ammo2 += 8;
						if (ammo2 > 32)
							ammo2 = 32;
						if (soundOn) {
							s3.play(1);
						}
						if ((weaponPhase < 0) && (currentWeapon != 2)) {
							weaponReady = false;
							nextWeapon = 2;
						}
					}
					break;
				case 8:
					if ((type == 8) && near) {
						if ((ownedWeapons & 0x4) == 0) {
							type = 0;
							weaponReady = false;
							nextWeapon = 3;
						}
						if (ammo3 < 24) {
							type = 0;
							ammo3 += 6;
							if (ammo3 > 24)
								ammo3 = 24;
							if (soundOn) {
								s3.play(1);
							}
							if ((weaponPhase < 0) && (currentWeapon != 3)) {
								weaponReady = false;
								nextWeapon = 3;
							}
						}
					}
					break;
				case 9:
					if ((type == 9) && near && (ammo3 < 24)) {
						type = 0;
						ammo3 += 6;
						if (ammo3 > 24)
							ammo3 = 24;
						if (soundOn) {
							s3.play(1);
						}
						if ((weaponPhase < 0) && (currentWeapon != 3)) {
							weaponReady = false;
							nextWeapon = 3;
						}
					}
					break;
				case 10:
					// The limit is tested before adding, so health can end at up to 113. Armor
					// below works the same way.
					if ((type == 10) && near && (health < 99)) {
						type = 0;
						health += 15;
						if (soundOn) {
							s3.play(1);
						}
					}
					break;
				case 11:
					if ((type == 11) && near && (armor < 99)) {
						type = 0;
						armor += 15;
						if (soundOn) {
							s3.play(1);
						}
					}
					break;
				case 12:
					if ((type == 12) && near) {
						if (soundOn) {
							s2.play(1);
						}

						int links = enemyData[obj][8];
						type = 0;

						// up to six linked doors, five bits each, get unlocked
						for (byte k = 0; k < 26; k += 5) {
							int id = (links >>> k & 0x1F) - 1;
							if (id == -1)
								break;
							doorData[id][4] &= ~0x800000;
						}

						switch (enemyData[obj][4]) {
						case 23:
							doingCutsol = true;
							initSequence = true;
							break;
						case 24:
							dEnd = true;
							initSequence = true;
							break;
						case 25:
							doingEnding = true;
							initSequence = true;
							break;
						default:
							break;
						}
					}
					break;
				case 14:
					// switch: values below 4 open a door, 1 to 3 name the key it needs
					if (enemyData[obj][0] >>> 10 < 4) {
						int timer = enemyData[obj][8];
						int door = enemyData[obj][9];

						// A timer of -1 never counts, so that switch never turns back. When the
						// timer reaches 0 with field 7 at 1, the door's field 7 is set again and
						// the switch flips off.
						if ((timer > 0) && (--timer == 0) && (enemyData[obj][7] == 1)) {
							doorData[door][7] = 1;
							enemyData[obj][7] = 0;
						}
						if ((dx > -180) && (dx < 180) && (dy > -180) && (dy < 180)) {
							int angleFrom = enemyData[obj][5];
							int angleTo = enemyData[obj][6];

							// A window starting at 40 wraps: the angle must be above the start or
							// below the end. Otherwise both bounds are exclusive.
							if ((angleFrom == 40 && (playerAngle > angleFrom || playerAngle < angleTo)
									|| playerAngle > angleFrom && playerAngle < angleTo)
									&& usePressed && (doorData[door][7] != 1)) {
								usePressed = false;
								if ((doorData[door][4] >> 23 & 1) == 0) {
									doorData[door][7] = 1;
									if (timer != -1) {
										timer = 80;
									}
									if (enemyData[obj][7] == 0)
										enemyData[obj][7] = 1;
									else
										enemyData[obj][7] = 0;
								} else {
									if ((messageTimer == 0) || (messageSource != 14)) {
										messageTimer = 35;
										messageSource = 14;
									}
									switch (enemyData[obj][0] >>> 10) {
									case 1:
										messageId = 1;
										if (soundOn) {
											s1.play(1);
										}
										break;
									case 2:
										messageId = 2;
										if (soundOn) {
											s1.play(1);
										}
										break;
									case 3:
										messageId = 3;
										if (soundOn) {
											s1.play(1);
										}
										break;
									default:
										break;
									}
								}
							}
						}

						enemyData[obj][8] = timer;
						break;
					}
					// Values of 4 and above act once: field 7 stays 1, and blocked stops every
					// walker's movement.
					if ((dx > -180) && (dx < 180) && (dy > -180) && (dy < 180)) {
						int angleFrom = enemyData[obj][5];
						int angleTo = enemyData[obj][6];

						if ((angleFrom == 40 && (playerAngle > angleFrom || playerAngle < angleTo)
								|| playerAngle > angleFrom && playerAngle < angleTo)
								&& usePressed && (enemyData[obj][7] == 0)) {
							usePressed = false;
							levelSwitch = false;
							blocked = true;
							hintTimer = 10;
							enemyData[obj][7] = 1;
						}
					}
					break;
				case 15:
					// live charger
					if ((type == 15) && (dx > -180) && (dx < 180)
							&& (dy > -180) && (dy < 180)) {
						int angleFrom = enemyData[obj][5];
						int angleTo = enemyData[obj][6];

						if ((angleFrom == 40 && (playerAngle > angleFrom || playerAngle < angleTo)
								|| playerAngle > angleFrom && playerAngle < angleTo)
								&& useHeld && (health < 99)) {
							// Takes 2 per update from field 7. If that goes below zero the 2 are
							// taken back, so a charger holding 1 gives nothing.
							enemyData[obj][7] -= 2;
							health += 2;
							if (enemyData[obj][7] < 0) {
								enemyData[obj][7] = 0;
								health -= 2;
							}
						}
					}
					break;
				case 16:
				case 26: {
					// shooting enemies, 26 also walks
					if ((type != 16) && (type != 26))
						break;

					int counter = enemyData[obj][10];
					int distFromPlane = enemyData[obj][6];

					if (fastAttack) {
						counter = 2;
					}

					if (hasLineOfSight(obj)) {
						// Until the player moves or turns, the counter stays 0 unless fastAttack
						// forces it to 2. Once above 1 it runs 1..15 on its own.
						if (playerX == lastX && playerY == lastY && playerAngle == lastAngle && counter <= 1) {
							if (type == 16) {
								enemyData[obj][4] = 28;
							} else {
								enemyData[obj][4] = 36;
							}
							counter = 0;
						} else {
							if (++counter > 15)
								counter = 1;
							switch (counter) {
							case 4:
							case 6:
							case 8:
								if (type == 16) {
									enemyData[obj][4] = 30;
									break;
								}
								enemyData[obj][4] = 38;
								break;
							case 5:
							case 7:
							case 9:
								enemyData[obj][9] = rollHit(1);
								if (type == 16) {
									enemyData[obj][4] = 31;
									break;
								}
								enemyData[obj][4] = 39;
								break;
							default:
								if (type == 16) {
									enemyData[obj][4] = 29;
									break;
								}
								enemyData[obj][4] = 37;
								break;
							}

							if (enemyData[obj][9] == 1) {
								int side = enemyData[obj][5];
								if (side < 0) {
									if (distFromPlane < 0) {
										if (distFromPlane < side)
											hitDirections |= 4;
										else
											hitDirections |= 8;
									} else if (distFromPlane > -side)
										hitDirections |= 1;
									else
										hitDirections |= 8;
								} else if (distFromPlane < 0) {
									if (distFromPlane < -side)
										hitDirections |= 4;
									else
										hitDirections |= 2;
								} else if (distFromPlane > side)
									hitDirections |= 1;
								else {
									hitDirections |= 2;
								}

								// Each step is one point above the walking enemy's damage.
								if (distFromPlane > 4000) {
									damage += 2;
								} else if (distFromPlane > 3000) {
									damage += 3;
								} else if (distFromPlane > 2000) {
									damage += 4;
								} else {
									damage += 5;
								}
							}
							enemyFiring = true;
						}
					} else {
						if (type == 16) {
							enemyData[obj][4] = 28;
						} else {
							enemyData[obj][4] = 36;
						}
						counter = 0;
					}

					cells[y >> 8][x >> 8] |= 0x20000000;

					enemyData[obj][10] = counter;

					if (type == 26) {
						int dg = enemyData[obj][11] & 0xF;
						int descell = 0;
						int origx = x;
						int origy = y;
						int ec = 0;

						switch (dg) {
						case 0:
							descell = cells[(y >> 8) - 1][x >> 8];
							break;
						case 1:
							descell = cells[y >> 8][(x >> 8) + 1];
							break;
						case 2:
							descell = cells[(y >> 8) + 1][x >> 8];
							break;
						case 3:
							descell = cells[y >> 8][(x >> 8) - 1];
							break;
						default:
							break;
						}

						if ((x & 0xFF) == 128 && (y & 0xFF) == 128
								&& ((cellData & 0x800100) == 8388608 || (descell & 0x60600080) != 0)) {
							searchDir = (int) (System.currentTimeMillis() & 3);
							byte ct = 0;
							boolean foundDir = false;

							while (!foundDir) {
								switch (searchDir) {
								case 0:
									if (((cells[(y >> 8) - 1][x >> 8] & 0x60600080) == 0)
											&& ((dg != 2) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									}
									ct++;
									break;
								case 1:
									if (((cells[y >> 8][(x >> 8) + 1] & 0x60600080) == 0)
											&& ((dg != 3) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									}
									ct++;
									break;
								case 2:
									if (((cells[(y >> 8) + 1][x >> 8] & 0x60600080) == 0)
											&& ((dg != 0) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									}
									ct++;
									break;
								case 3:
									if (((cells[y >> 8][(x >> 8) - 1] & 0x60600080) == 0)
											&& ((dg != 1) || (ct > 3))) {
										dg = searchDir;
										foundDir = true;
									}
									ct++;
									break;
								default:
									break;
								}

								if (ct > 2) {
									searchDir++;
									if (searchDir > 3)
										searchDir = 0;
								}
								if (ct > 8) {
									dg = ec & 0x3 | 0x10;
									foundDir = true;
								}
							}
						}

						if (((counter == 0) || (counter > 9)) && !blocked) {
							switch (dg) {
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
							default:
								break;
							}
						}

						if (((x >> 8 | y >> 8 << 5) != (origx >> 8 | origy >> 8 << 5))
								&& ((cells[y >> 8][x >> 8] & 0x60400080) != 0)) {
							x = origx;
							y = origy;

							int temp = dg & 0x10;

							dg = (dg & 0xF) + 2 | temp;

							if ((dg & 0xF) > 3) {
								dg = (dg & 0xF) - 4 | temp;
							}
						}

						cells[origy >> 8][origx >> 8] &= 0xDFFFFFFF;
						cells[y >> 8][x >> 8] |= 0x20000000;

						enemyData[obj][11] = dg;
						enemyData[obj][10] = enemyData[obj][10] & ~0x1FF | counter;
					}

					if ((cellData & 0x200) != 0) {
						int hp = (enemyData[obj][0] >>> 10 & 0x3FF) - 100;

						if (hp <= 0) {
							type = 2;
							break;
						}
						enemyData[obj][0] = enemyData[obj][0] & ~0xFFC00 | hp << 10 | 0x100000;
					}
					break;
				}
				case 17:
					if (type == 17) {
						int anim = enemyData[obj][4];

						// Starting from the stored 16, this passes 18 after three updates, then
						// shows frame 32 as type 3 and frees the cell.
						if (++anim > 18) {
							anim = 32;
							type = 3;
							cells[y >> 8][x >> 8] = cellData & 0xDFFFFFFF;
						}

						enemyData[obj][4] = anim;
					}
					break;
				case 19:
					if ((type == 19) && ((cellData & 0x200) != 0)) {
						int hp = (enemyData[obj][0] >>> 10 & 0x3FF) - 100;

						if (hp <= 0) {
							type = 2;
							break;
						}
						enemyData[obj][0] = enemyData[obj][0] & ~0xFFC00 | hp << 10 | 0x100000;
					}
					break;
				case 20:
					if ((type == 20) && near) {
						type = 0;
						// Sets field 8 of the object whose index is stored in field 3.
						enemyData[enemyData[obj][3]][8] = 1;
						hintTimer = 10;
					}
					break;
				case 21:
					// explosion: damages the surrounding 3x3 cells
					if (type == 21) {
						int anim = enemyData[obj][4];

						// The mark is set at frame 17 and cleared at 18, one update later, so
						// every object meets it in exactly one update whether it is processed
						// before or after this one. Cells with 0x80 are never marked.
						if (++anim == 17) {
							for (byte m = -1; m < 2; m++) {
								for (byte n = -1; n < 2; n++) {
									// Reads one cell in each direction, so explosions must not sit
									// on the map's outer row or column.
									if ((cells[(y >> 8) + m][(x >> 8) + n] & 0x80) == 0) {
										cells[(y >> 8) + m][(x >> 8) + n] |= 0x200;
									}

									if (((y >> 8) + m == playerY >> 8) && ((x >> 8) + n == playerX >> 8)) {
										damage += 20;
									}
								}
							}
						}
						if (anim == 18) {
							for (byte m = -1; m < 2; m++) {
								for (byte n = -1; n < 2; n++) {
									if ((cells[(y >> 8) + m][(x >> 8) + n] & 0x80) == 0) {
										cells[(y >> 8) + m][(x >> 8) + n] &= ~0x200;
									}
								}
							}
						}

						if (anim > 18) {
							type = 0;
							cells[y >> 8][x >> 8] = cellData & 0xBFFFFF80 | 0x8;
						}

						enemyData[obj][4] = anim;
					}
					break;
				case 30:
					if ((type == 30) && near) {
						type = 0;
						powerTimer = 80;
						enemyData[enemyData[obj][3]][8] = 1;
					}
					break;
				case 35:
					// level exit
					if ((type == 35) && near) {
						levelComplete = true;
						type = 0;
						// Releases this level's textures before setState(10, 11).
						for (byte k = 0; k < levelTextures.length; k++) {
							textures[levelTextures[k]] = null;
						}
						extraTextures[0] = null;
						setState(10, 11);
						levelSwitch = true;
						enemyData[enemyData[obj][3]][8] = 1;
					}
					break;
				default:
					break;
				}
				// Type and position are written back for every live object. Slots left at type 0
				// are skipped from then on.
				enemyData[obj][0] = enemyData[obj][0] & ~0x3FF | type;
				enemyData[obj][1] = x;
				enemyData[obj][2] = y;
			}
		}

		// fastAttack lasts for a single update.
		fastAttack = false;
	}
}
