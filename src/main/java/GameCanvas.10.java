import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
	public Player player;
	public byte messageId;
	public boolean running;
	public byte mode = 0;
	public short speed = 128;
	public boolean dirty;
	public byte messageSource;
	public byte zoneTypeA;
	public byte zoneTypeB;
	public byte tileSetIndex;
	public byte loadedTileSetIndex;
	public byte requestedMask;
	public byte currentMask;
	public short messageTimer;
	public int[] zoneKeys;
	public int[] appliedZoneKeys;
	public byte[] slotIds;
	public int[] slotValues;
	public byte[] triggerKeys;
	public byte[] appliedTriggerKeys;
	public byte doorCount;
	public byte zoneCount;
	public byte triggerCount;
	public byte zoneId;
	public byte lastZoneId;
	public int[][] doorData;
	public int[][] textureAtlas;
	public int[][] tileSets;
	public int[][] cells;
	public int[][] zones;
	public short[][] triggers;

	// Looks up the trigger packed from (slot, x, y) and applies it when its key changed.
	private void updateTrigger(int slot, int x, int y) {
		// Packs x into bits 0-4, y into bits 5-9 and slot from bit 10: slot 7, x 3, y 2 gives 3 |
		// 64 | 7168 = 7235. Slot must be at least 7, since the per-slot arrays are indexed by slot
		// - 7.
		int key = x | y << 5 | slot << 10;
		byte kind = 0;
		short param = 0;
		int changed = 0;
		byte index = 0;
		while (index < triggerCount) {
			if (triggers[index][0] != key) {
				index++;
				continue;
			}
			// Only the low 8 bits of the key are stored, so the change test compares those bits
			// alone.
			triggerKeys[slot - 7] = (byte) triggers[index][0];
			if (triggerKeys[slot - 7] != appliedTriggerKeys[slot - 7]) {
				changed = 1;
			}
			kind = (byte) triggers[index][1];
			param = triggers[index][2];
			break;
		}
		// With no matching trigger, nothing is applied and the stored key is kept.
		if (changed != 0) {
			copyTileVariant(slot, kind, param);
			appliedTriggerKeys[slot - 7] = triggerKeys[slot - 7];
		}
	}

	// Looks up the zone packed from (slot, x, y); may reset slots, reload the tile set and switch the tile mask.
	private void updateZone(int slot, int x, int y) {
		// Same packing as for triggers. Slot must be at least 10, since the zone key arrays are
		// indexed by slot - 10.
		int key = x | y << 5 | slot << 10;
		int zoneMode = 0;
		int resetFlag = 0;
		int data = 0;
		byte mask = 0;
		int changed = 0;
		byte index = 0;
		while (index < zoneCount) {
			// A zone matches on either of its two keys, but the stored id always comes from the
			// first.
			if (zones[index][0] != key && zones[index][1] != key) {
				index++;
				continue;
			}
			// Bits 0-3 hold type A, bits 4-7 type B, bits 8-11 the tile mask, bits 12-13 the mode
			// and bit 15 the reset flag.
			data = zones[index][2];
			zoneTypeA = (byte) (data & 0xf);
			zoneTypeB = (byte) (data >>> 4 & 0xf);
			requestedMask = (byte) (data >>> 8 & 0xf);
			if (zoneTypeA == 1 || zoneTypeB == 1) {
				mask = currentMask;
			}
			// When either type is 1, the current mask is folded in from bit 15, so a mask change
			// alone makes the zone count as changed and be applied again.
			zoneKeys[slot - 10] = zones[index][0] | mask << 15;
			if (zoneKeys[slot - 10] != appliedZoneKeys[slot - 10]) {
				changed = 1;
			}
			zoneId = (byte) zones[index][0];
			resetFlag = data >> 15 & 1;
			zoneMode = data >>> 12 & 3;
			break;
		}
		// This runs once per newly entered zone. Clearing the applied keys of trigger slots 7 and
		// 8 lets those triggers fire again.
		if (resetFlag == 1 && zoneId != lastZoneId) {
			// The tile set index reuses the low 3 bits of the mask field.
			tileSetIndex = (byte) (data >>> 8 & 7);
			for (byte i = 0; i < 2; i++) {
				slotValues[i] = 0;
				slotIds[i] = -1;
				appliedTriggerKeys[i] = 0;
			}
			lastZoneId = zoneId;
		}
		// This also runs when no zone matched, so a pending tile set change is loaded on any call.
		if (tileSetIndex != loadedTileSetIndex) {
			// copy the 4x52 tile block into texture 30 at row 7, column 6
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 52; col++) {
					// Texture 30 is 64 pixels wide, so block row 0, column 0 lands at
					// 7 * 64 + 6 = 454.
					textureAtlas[30][(row + 7) * 64 + col + 6] = tileSets[tileSetIndex][row * 52 + col];
				}
			}
			loadedTileSetIndex = tileSetIndex;
		}
		if (resetFlag == 1 && requestedMask != currentMask) {
			// 8 means keep the current mask
			if (requestedMask != 8) {
				maskTiles(requestedMask);
			} else {
				requestedMask = currentMask;
			}
			currentMask = requestedMask;
		}
		if (changed != 0) {
			drawBlock(slot, zoneTypeA, zoneTypeB, zoneMode, 0);
			appliedZoneKeys[slot - 10] = zoneKeys[slot - 10];
		}
	}

	// Moves the active doors and updates the 3x3 block of cells they cover.
	private void updatePlatforms() {
		for (byte p = 0; p < doorCount; p++) {
			int offset = 0;
			int step = 0;
			// Fields: 4 flags, 5 progress, 6 countdown, 7 active, 12-13 the cell, 15 the 3x3
			// origin as x | y << 5, 16-24 one delta per covered cell, 25 the fixed coordinate.
			int flags = doorData[p][4];
			int cellX = doorData[p][12];
			int cellY = doorData[p][13];
			if (doorData[p][7] == 1) {
				if ((flags >> 23 & 1) == 0) {
					if ((flags >> 14 & 3) == 2) {
						offset = 40;
					}
					if ((flags >> 14 & 3) == 3) {
						offset = -40;
					}
					int progress = doorData[p][5];
					// With bit 22 clear, progress falls by 20 per tick while the countdown runs.
					// With it set, progress rises by 20 until it reaches 256.
					if ((flags >> 22 & 1) == 0) {
						flags |= 0x100;
						doorData[p][6]--;
						if (progress > 0) {
							progress -= 20;
							step = 20;
							// Falling from 256 reaches 176 after four steps of 20. The deltas are
							// removed only at that exact value, so progress must stay on that
							// 20-step grid.
							if (progress == 176) {
								cells[cellY][cellX] = cells[cellY][cellX] & 0xbfffffff;
								flags &= 0xcfffffff;
								byte slot = 16;
								for (byte row = 0; row < 3; row++) {
									for (byte col = 0; col < 3; col++) {
										int x = (doorData[p][15] & 0x1f) + col;
										int y = (doorData[p][15] >> 5 & 0x1f) + row;
										int cell = cells[y][x];
										int delta = doorData[p][slot];
										// Bit 7 set with bit 31 clear marks a cell holding four
										// 3-bit values at bits 4, 13, 20 and 27, each kept within
										// 0..7.
										if ((cells[y][x] & 0x80000080) == 128) {
											int delta0 = delta & 7;
											int delta1 = delta >> 3 & 7;
											int delta2 = delta >> 6 & 7;
											int delta3 = delta >> 9 & 7;
											int value0 = (cell >> 4 & 7) - delta0;
											int value1 = (cell >> 13 & 7) - delta1;
											int value2 = (cell >> 20 & 7) - delta2;
											int value3 = (cell >> 27 & 7) - delta3;
											if (value0 < 0) {
												value0 = 0;
											}
											if (value1 < 0) {
												value1 = 0;
											}
											if (value2 < 0) {
												value2 = 0;
											}
											if (value3 < 0) {
												value3 = 0;
											}
											cells[y][x] = cell & 0xc78f1f8f
													| (value0 << 4 | value1 << 13 | value2 << 20 | value3 << 27);
										} else {
											int deltaLow = delta & 0x7f;
											int deltaHigh = delta >> 10 & 0x7f;
											int deltaA = delta >> 7 & 7;
											int deltaB = delta >> 17 & 7;
											int deltaC = delta >> 20 & 7;
											int low = (cell & 0x7f) - deltaLow;
											int high = (cell >> 16 & 0x7f) - deltaHigh;
											int valueA = (cell >> 13 & 7) - deltaA;
											int valueB = (cell >> 23 & 7) - deltaB;
											int valueC = (cell >> 26 & 7) - deltaC;
											// Each 7-bit value stays inside its group of nine: 40
											// minus 7 gives 33, which is raised to 36.
											if (low < (cell & 0x7f) / 9 * 9) {
												low = (cell & 0x7f) / 9 * 9;
											}
											if (high < (cell >> 16 & 0x7f) / 9 * 9) {
												high = (cell >> 16 & 0x7f) / 9 * 9;
											}
											if (valueA < 0) {
												valueA = 0;
											}
											if (valueB < 0) {
												valueB = 0;
											}
											if (valueC < 0) {
												valueC = 0;
											}
											int packed = low | valueA << 13 | high << 16 | valueB << 23 | valueC << 26;
											if ((cells[y][x] & 0x100) != 0) {
												cells[y][x] = cell & 0xe0001f80 | packed;
											} else {
												cells[y][x] = cell & ~0x7fe07f | packed;
											}
										}
										slot++;
									}
								}
							}
						} else {
							// Progress at or below zero ends the fall. With bit 20 set, the
							// door also stops and turns to rising.
							cells[cellY][cellX] = cells[cellY][cellX] & 0xbfffffff;
							progress = 0;
							step = 0;
							if ((flags >> 20 & 1) == 1) {
								doorData[p][7] = 0;
								flags |= 0x400000;
							}
						}
						// When the countdown runs out, the direction flips to rising.
						if (doorData[p][6] <= 0) {
							flags |= 0x400000;
						}
					} else if (progress < 256) {
						// Rising waits while bit 29 or bit 22 of the cell is set, and marks the
						// cell with bit 30 while moving.
						if ((cells[cellY][cellX] & 0x20400000) == 0) {
							cells[cellY][cellX] = cells[cellY][cellX] | 0x40000000;
							progress += 20;
							step = -20;
							// Rising from 0 reaches 140 after seven steps of 20. The deltas are
							// added back only at that exact value.
							if (progress == 140) {
								flags = flags & 0xcfffffff | 0x1000;
								byte slot = 16;
								for (byte row = 0; row < 3; row++) {
									for (byte col = 0; col < 3; col++) {
										int x = (doorData[p][15] & 0x1f) + col;
										int y = (doorData[p][15] >> 5 & 0x1f) + row;
										int cell = cells[y][x];
										int delta = doorData[p][slot];
										if ((cells[y][x] & 0x80000080) == 128) {
											int delta0 = delta & 7;
											int delta1 = delta >> 3 & 7;
											int delta2 = delta >> 6 & 7;
											int delta3 = delta >> 9 & 7;
											int value0 = (cell >> 4 & 7) + delta0;
											int value1 = (cell >> 13 & 7) + delta1;
											int value2 = (cell >> 20 & 7) + delta2;
											int value3 = (cell >> 27 & 7) + delta3;
											if (value0 > 7) {
												value0 = 7;
											}
											if (value1 > 7) {
												value1 = 7;
											}
											if (value2 > 7) {
												value2 = 7;
											}
											if (value3 > 7) {
												value3 = 7;
											}
											cells[y][x] = cell & 0xc78f1f8f
													| (value0 << 4 | value1 << 13 | value2 << 20 | value3 << 27);
										} else {
											int deltaLow = delta & 0x7f;
											int deltaHigh = delta >> 10 & 0x7f;
											int deltaA = delta >> 7 & 7;
											int deltaB = delta >> 17 & 7;
											int deltaC = delta >> 20 & 7;
											int low = (cell & 0x7f) + deltaLow;
											int high = (cell >> 16 & 0x7f) + deltaHigh;
											int valueA = (cell >> 13 & 7) + deltaA;
											int valueB = (cell >> 23 & 7) + deltaB;
											int valueC = (cell >> 26 & 7) + deltaC;
											// The upper clamp keeps the same group: 40 plus 7
											// gives 47, which is lowered to 44.
											if (low > (cell & 0x7f) / 9 * 9 + 8) {
												low = (cell & 0x7f) / 9 * 9 + 8;
											}
											if (high > (cell >> 16 & 0x7f) / 9 * 9 + 8) {
												high = (cell >> 16 & 0x7f) / 9 * 9 + 8;
											}
											if (valueA > 7) {
												valueA = 7;
											}
											if (valueB > 7) {
												valueB = 7;
											}
											if (valueC > 7) {
												valueC = 7;
											}
											int packed = low | valueA << 13 | high << 16 | valueB << 23 | valueC << 26;
											if ((cells[y][x] & 0x100) != 0) {
												cells[y][x] = cell & 0xe0001f80 | packed;
											} else {
												cells[y][x] = cell & ~0x7fe07f | packed;
											}
										}
										slot++;
									}
								}
							}
						}
					} else {
						// At 256 the cycle ends: the door stops, the countdown restarts at 80,
						// and the direction, falling and bit 12 flags are cleared.
						progress = 256;
						step = 0;
						doorData[p][7] = 0;
						doorData[p][6] = 80;
						flags = flags & ~0x400000 & ~0x100 & ~0x1000;
						offset = 0;
					}
					doorData[p][5] = progress;
					// With bit 21 clear, the whole door moves by step along the axis chosen by
					// bit 24. With it set, its two halves move in opposite directions by half a
					// step each. The other axis is pinned to field 25 plus the ±40 offset from
					// bits 14-15.
					switch (flags >> 21 & 1) {
						case 0:
							switch (flags >> 24 & 1) {
								case 0:
									doorData[p][0] += step;
									doorData[p][2] += step;
									doorData[p][1] = doorData[p][3] = doorData[p][25] + offset;
									break;
								case 1:
									doorData[p][1] += step;
									doorData[p][3] += step;
									doorData[p][0] = doorData[p][2] = doorData[p][25] + offset;
									break;
								default:
									break;
							}
							break;
						case 1:
							switch (flags >> 24 & 1) {
								case 0:
									{
										doorData[p][0] -= step >> 1;
										doorData[p][2] -= step >> 1;
										doorData[p][8] += step >> 1;
										doorData[p][10] += step >> 1;
										int shared = doorData[p][25] + offset;
										doorData[p][11] = shared;
										doorData[p][9] = shared;
										doorData[p][3] = shared;
										doorData[p][1] = shared;
										break;
									}
								case 1:
									{
										doorData[p][1] += step >> 1;
										doorData[p][3] += step >> 1;
										doorData[p][9] -= step >> 1;
										doorData[p][11] -= step >> 1;
										int shared = doorData[p][25] + offset;
										doorData[p][10] = shared;
										doorData[p][8] = shared;
										doorData[p][2] = shared;
										doorData[p][0] = shared;
										break;
									}
								default:
									break;
							}
							break;
						default:
							break;
					}
				} else if ((flags >> 16 & 3) != 0) {
					// With bit 23 set, the door acts once: it shows a message (source 10) for 35
					// ticks unless one from it is already showing, and bits 16-17 choose the
					// message.
					if (messageTimer == 0 || messageSource != 10) {
						messageTimer = 35;
						messageSource = 10;
					}
					switch (flags >> 16 & 3) {
						case 1:
							messageId = 1;
							break;
						case 2:
							messageId = 2;
							break;
						case 3:
							messageId = 3;
							break;
						default:
							break;
					}
					doorData[p][7] = 0;
				}
			}
			// Flags are written back for every door, including inactive ones, whose flags are
			// unchanged.
			doorData[p][4] = flags;
		}
	}
}
