import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {

	public short[] ditherMasksB;
	public int[] depthBuffer;
	public short[] frameBuffer;
	public String[] menuLabels = { "New Game", "Help", "Options", "About",
			"Quit", "choose", "back", "level", "screen", "sound", "music",
			"vibration", "full", "small", "on", "off", "move", "turn", "strafe",
			"fire", "change weapon", "map", "nightvision", "use item",
			"(switch,live charger)" };
	public boolean paused;
	public byte armorPack;
	public int killCount;
	public short[][] ceilingAtlas;
	public short[][] monsterSprites;
	public byte frame;
	public byte altPhase;
	public short[] floorTexture2;
	public short[][] itemAtlas;
	public byte enemyCount;
	public byte lastTurn;
	public boolean hit;
	public boolean alarmed;
	public int angle;
	public int[][] cellBits;
	public boolean levelReload;
	public byte currentTile;
	public int scale;
	public int height;
	public int[][] enemyData;
	public int centerX;
	public int lastTime;
	public int hitCount;
	public byte viewScale = 32;
	public int angleIndex;
	public byte playerSide = 0;
	public byte fovDelta = 20;
	public boolean running;
	public byte ambientLight = 100;
	public short viewWidth = 128;
	public byte[] alarmSoundData = { 0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x1B,
			0x1C, (byte) 0xC2, 0x37, 0x2B, 0x72, 0x37, 0x2B, 0x72, 0x37, 0x21,
			0x72, 0x37, 0x21, 0x72, (byte) 0xB7, 0x21, 0x73, 0x17, 0x00 };

	/**
	 * This method projects each entry and orders the entries by sort key. It then draws them
	 * column by column into frameBuffer behind the depth buffer, and applies a pending hit to the
	 * chosen target.
	 */
	public void updateSprites() {
		short[][] spec = { { 52, 17, 200, 0, 6 }, { 54, 17, 208, 0, 5 },
				{ 52, 17, 200, 0, 6 }, { 54, 17, 208, 0, 5 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 54, 13, 208, 0, 5 }, { 52, 13, 208, 0, 4 },
				{ 52, 10, 208, 0, 5 }, { 52, 10, 208, 1, 5 },
				{ 52, 10, 208, 1, 5 }, { 18, 9, 150, 2 }, { 20, 10, 208, 2 },
				{ 20, 10, 218, 3 }, { 20, 10, 225, 3 }, { 10, 8, 60, 4 },
				{ 15, 24, 60, 5 }, { 11, 10, 48, 6 }, { 11, 10, 48, 6 },
				{ 11, 5, 60, 6 }, { 11, 5, 60, 6 }, { 11, 5, 60, 6 },
				{ 22, 16, 50, 5 }, { 11, 6, 60, 6 }, { 44, 9, 150, 7, 3 },
				{ 44, 9, 150, 7, 3 }, { 44, 9, 150, 7, 3 },
				{ 44, 9, 150, 7, 3 }, { 7, 15, 40, 6 }, { 28, 8, 180, 0, 3 },
				{ 28, 8, 180, 0, 3 }, { 10, 9, 46, 6 }, { 44, 15, 150, 7, 4 },
				{ 44, 15, 150, 7, 4 }, { 44, 15, 150, 7, 4 },
				{ 44, 15, 150, 7, 4 }, { 15, 24, 60, 5 }, { 16, 7, 52, 6 } };
		int[][] data = {
				{ 172066848, 1311282701, 1263839242, 1081894848, 1295300236,
						1264369610, 1165254596 },
				{ 7538720, 1311282701, 1263839242, 1081894848, 1295058444,
						1312085709 },
				{ 172066848, 321426697, 374646209, 561803202, 338998599,
						375174592, 477386560 },
				{ 7538720, 321426697, 374646209, 561803202, 338756936,
						322229510 },
				{ 12953896, 1227134088, 1146666947, 1080577984, 1195226502,
						1176515461 },
				{ 436520, 1227134088, 1146666947, 1080577984, 1211221255 },
				{ 18203118, 1210356807, 1079555456, 1080577984, 1161647364,
						1161860420 },
				{ 442862, 1210356807, 1079555456, 1080577984, 1177666693 },
				{ 12953896, 1227134088, 1146666947, 1080577984, 339588421,
						354432397 },
				{ 436520, 1227134088, 1146666947, 1080577984, 322028807 },
				{ 18203118, 1210356807, 1079555456, 1080577984, 306009283,
						306222275 },
				{ 442862, 1210356807, 1079555456, 1080577984, 288474245 },
				{ 21417544, 203723587, 1079025600, 1095288000, 238093250,
						1143497603 },
				{ 88528456, 203723587, 1079025600, 1095288000, 238093250,
						1143497603 },
				{ 88529480, 203723587, 1079025600, 1095288000, 238093250,
						1143497603 },
				{ 1239 },
				{ 1304 },
				{ 1304 },
				{ 1304 },
				{ 1049 },
				{ 3074 },
				{ 1049856 },
				{ 1049857 },
				{ 15794818 },
				{ 1049219 },
				{ 15794820 },
				{ 2049 },
				{ 1049349 },
				{ 37, 832905316, 1040333057, 1205881888 },
				{ 33554468, 832905316, 1040333057, 1205881888 },
				{ 67108933, 832905316, 1040333057, 1205881888 },
				{ 67108965, 832905316, 1040333057, 1205881888 },
				{ 1050502 },
				{ 30586, 1077960640, 1077952448, 1078022080 },
				{ 30618, 1077960640, 1077952448, 1078022080 },
				{ 1049735 },
				{ 6488101, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 40042532, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 73596997, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 73597029, 1248534634, 1455962375, 1594247781, 2011199936 },
				{ 3075 }, { 1049480 } };
		int index;
		int type;
		boolean[] visible = new boolean[enemyCount];
		int[] sortKey = new int[enemyCount];
		int[] order = new int[enemyCount];
		int[] centers = new int[enemyCount];
		int[] times = new int[enemyCount];
		int[] heights = new int[enemyCount];
		int[] kills = new int[enemyCount];
		int[] scales = new int[enemyCount];
		int key;
		int rank;
		int n = 0;
		byte e;
		byte f;
		for (e = 0; e < enemyCount; e = (byte) (e + 1)) {
			// The low 10 bits of word 0 are the type. Types 0, 14, 15, 20, 30 and 35 are never
			// projected or drawn.
			type = enemyData[e][0] & 0x3FF;
			// Every slot of order starts at -1, so a slot that no rank fills is skipped when
			// drawing.
			order[e] = -1;
			if (type != 0 && type != 14 && type != 15 && type != 20
					&& type != 30 && type != 35) {
				// projectSprite leaves its results in the fields angle, centerX, lastTime, height,
				// killCount, scale and hitCount, so they must be copied per entry right away,
				// before the next call overwrites them.
				visible[e] = projectSprite(enemyData[e][1],
						enemyData[e][2], enemyData[e][3],
						spec[enemyData[e][4]][2]);
				sortKey[e] = enemyData[e][6] = hitCount;
				enemyData[e][5] = angle;
				centers[e] = centerX;
				times[e] = lastTime;
				heights[e] = height;
				kills[e] = killCount;
				scales[e] = scale;
			}
		}
		// order the sprites by descending sort key
		for (e = 0; e < enemyCount; e = (byte) (e + 1)) {
			type = enemyData[e][0] & 0x3FF;
			if (type != 0 && type != 14 && type != 15 && type != 20
					&& type != 30 && type != 35) {
				key = sortKey[e];
				rank = 0;
				// The rank counts the entries with a larger key, plus equal keys at an index up to
				// e, so every rank is unique. For example, keys {5, 9, 5} give order {1, 0, 2}.
				// Skipped entries keep sortKey 0 and still take part in the count.
				for (f = 0; f < enemyCount; f = (byte) (f + 1)) {
					if (key < sortKey[f]
							|| (key == sortKey[f] && f <= e)) {
						rank++;
					}
				}
				order[rank - 1] = e;
			}
		}
		// armorPack flips every call, and altPhase flips every two calls as frame runs 0..3.
		// Pausing holds both at 0, which freezes animation.
		armorPack = (byte) (armorPack > 0 ? 0 : 1);
		frame++;
		if (frame > 3) {
			frame = 0;
		}

		altPhase = (byte) (frame > 1 ? 0 : 1);
		if (paused) {
			armorPack = 0;
			altPhase = 0;
		}
		int nearest = -1;

		for (int slot = 0; slot < enemyCount; slot++) {
			int sprite = order[slot];

			if (sprite > -1) {
				type = enemyData[sprite][0] & 0x3FF;
				if (type != 0 && type != 14 && type != 15 && type != 20
						&& type != 30 && type != 35) {

					int firstX = -1;
					int lastX = -1;
					if (visible[sprite] == true) {
						if (type == 1
								&& ((enemyData[sprite][10] & 0x7F) == 0 || (enemyData[sprite][10] & 0x7F) > 9)) {

							// pick the animation frame from the relative facing
							switch (angleIndex - enemyData[sprite][11]
									* 12) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								enemyData[sprite][4] = 10 + altPhase;
								break;
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case -31:
							case -32:
							case -33:
							case -34:
							case -35:
							case -36:
								enemyData[sprite][4] = 0 + armorPack;
								break;
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case -24:
							case -25:
							case -26:
							case -27:
							case -28:
							case -29:
							case -30:
								enemyData[sprite][4] = 4 + altPhase;
								break;
							case 25:
							case 26:
							case 27:
							case 28:
							case 29:
							case 30:
							case -18:
							case -19:
							case -20:
							case -21:
							case -22:
							case -23:
								enemyData[sprite][4] = 8 + altPhase;
								break;
							case 31:
							case 32:
							case 33:
							case 34:
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
							case -7:
							case -8:
							case -9:
							case -10:
							case -11:
							case -12:
							case -13:
							case -14:
							case -15:
							case -16:
							case -17:
								enemyData[sprite][4] = 2 + armorPack;
								break;
							case 42:
							case 43:
							case 44:
							case 45:
							case 46:
							case 47:
							case -1:
							case -2:
							case -3:
							case -4:
							case -5:
							case -6:
							case 0:
								enemyData[sprite][4] = 6 + altPhase;
								break;
							}
							// Bit 0x10 of the facing word forces frame 12 whatever the angle.
							if ((enemyData[sprite][11] & 0x10) > 0)
								enemyData[sprite][4] = 12;
						}
						// Positions are 8.8 fixed point, so >> 8 gives the cell. Bits 13..15 of
						// the cell choose one of eight dither masks.
						int cell = cellBits[enemyData[sprite][2] >> 8][enemyData[sprite][1] >> 8];

						// While alarmed, both masks are 0xB0F0, which overrides cell shading.
						int shadeMask = alarmed ? 0xB0F0
								: ditherMasksB[(cell >> 13) & 7];
						int shadeMaskAlt = alarmed ? 0xB0F0 : -1;
						// Flag 0x100000 is set when the counter is lowered below. It tints the
						// sprite for one drawn frame and is cleared here.
						if ((enemyData[sprite][0] & 0x100000) > 0) {
							shadeMask = 0xFFA3;
							enemyData[sprite][0] &= ~0x100000;
						}
						int fillColor = 0xB050;
						if (!alarmed && type > 3) {
							fillColor = shadeMask & 0xF666;
						}
						int sc = scales[sprite];
						index = enemyData[sprite][4];
						short style = spec[index][3];
						
						// step is the sprite's scale per texel in 10-bit fixed point; for example,
						// sc 64 and width 52 give step 1260 and halfWidth (1260*17)>>>10 = 20.
						// With sc 0 both are 0, so clipRight is at most 0 and no column divides by
						// step.
						int step = (sc << 10) / spec[index][0];
						int halfWidth = (step * spec[index][1]) >>> 10;
						int left = centers[sprite] - halfWidth;
						int right = centers[sprite] + halfWidth;
						int top = times[sprite];
						int bottom = heights[sprite];
						// The sprite is culled when it lies wholly left or right of the view, or
						// wholly below ambientLight or above fovDelta. A culled sprite gets
						// enemyData[7] reset to 0.
						if (!(right < 0 || left >= viewWidth || top > ambientLight
								|| bottom < fovDelta)) {
							if (type == 1) {
								enemyData[sprite][7] = centers[sprite]
										+ ((step * 3 + 2) >>> 10);
								enemyData[sprite][8] = heights[sprite] / 20 + 60;
							}
							if (type == 16 || type == 26) {
								enemyData[sprite][7] = centers[sprite];
								enemyData[sprite][8] = heights[sprite] / 22 + 58;
							}
							int spare1 = 0;
							int spare2 = 0;
							// The depth test reads one depthBuffer entry per two screen columns (x
							// >> 1). For example, killCount 2048 with viewScale 32 gives a limit
							// of 64 << 10.
							int depthLimit = (kills[sprite] / viewScale) << 10;
							// The clip values are in sprite-local pixels. The sprite is sc rows
							// tall and halfWidth*2 columns wide, and fovDelta, ambientLight,
							// playerSide and viewWidth are the view limits.
							int clipTop = top < fovDelta ? fovDelta - top : 0;
							int clipBottom = bottom > ambientLight ? sc
									- (bottom - ambientLight) : sc;
							int clipLeft = left < playerSide ? playerSide
									- left : 0;
							int clipRight = right > viewWidth ? (halfWidth << 1)
									- (right - viewWidth) : (halfWidth << 1);

							switch (style) {
							case 0:
								int count = spec[index][4];

								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX;
										if (firstX < 0)
											firstX = x;
										lastX = x;
										patchX = (column << 10) / step;
										int offset = 0;
										int cursor = clipTop;
										for (byte part = 0; part < count; part++) {
											// Byte 0 of data[index] packs one 5-bit layer number
											// per part. Each part word packs uStart, uEnd,
											// rowSpan, texStep and texBase as 6-bit fields. Bit 30
											// picks texDir: 0 reads the texture mirrored (-1), 1
											// reads it forward (+1).
											int layer = data[index][0] >>> part
													* 5 & 0x1F;
											int word = data[index][part + 1];
											int uStart = word & 0x3F;
											int uEnd = word >>> 6 & 0x3F;
											int rowSpan = word >>> 12 & 0x3F;
											int texStep = word >>> 18 & 0x3F;
											int texBase = word >>> 24 & 0x3F;
											int texDir = (word >>> 30 << 1) - 1;
											if (patchX > uStart
													&& patchX < uEnd) {
												for (int y = cursor; (y
														- offset << 10)
														/ step < rowSpan
														&& y < clipBottom; y++) {
													int cm = ceilingAtlas[layer][texStep
															* ((y - offset << 10)
																	/ step)
															+ (patchX - texBase)
															* texDir];
													if (cm != -256) {
														// The frame buffer is 128 pixels wide (<< 7), and
														// screen row 20 maps to buffer row 0. Texels equal
														// to -256 are not drawn.
														frameBuffer[((top + y - 20) << 7)
																+ x] = (short) (cm & shadeMask);
													}
												}
											}
											// Parts are stacked downward. Each part takes rowSpan
											// texels scaled by step, so the next part begins where
											// this one ends.
											offset += rowSpan * step >> 10;
											cursor = offset;
										}
									}
								}
								break;
							case 1:
								count = spec[index][4];
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX;
										if (firstX < 0)
											firstX = x;
										lastX = x;
										patchX = (column << 10) / step;
										int offset = -1;
										int cursor = 0;
										int start = clipTop;
										for (byte part = 0; part < count; part++) {
											int layer = data[index][0] >>> part * 5 & 0x1F;
											// The part whose number is in bits 25..29 is drawn
											// with shadeMaskAlt, so it skips the cell's dither
											// mask unless alarmed.
											int special = data[index][0] >>> 25 & 0x1F;
											int word = data[index][part + 1];
											int uStart = word & 0x3F;
											int uEnd = word >>> 6 & 0x3F;
											int rowSpan = word >>> 12 & 0x3F;
											int texStep = word >>> 18 & 0x3F;
											int texBase = word >>> 24 & 0x3F;
											int texDir = (word >>> 30 << 1) - 1;
											if (part != special) {
												if (patchX > uStart && patchX < uEnd) {
													for (int y = start; (y - cursor << 10) / step < rowSpan && y < clipBottom; y++) {
														int cm = ceilingAtlas[layer][texStep * ((y - cursor << 10) / step) + (patchX - texBase) * texDir];
														if (cm != -256) {
															frameBuffer[((top
																	+ y - 20 << 7) + x)] = (short) (cm & shadeMask);
														}
													}
												}
											} else if (patchX > uStart
													&& patchX < uEnd) {
												int y = start;

												while ((y - cursor << 10) / step < rowSpan
														&& y < clipBottom) {
													int cm = ceilingAtlas[layer][texStep
															* ((y - cursor << 10)
																	/ step)
															+ (patchX - texBase)
															* texDir];
													if (cm != -256) {
														frameBuffer[((top
																+ y - 20 << 7) + x)] = (short) (cm & shadeMaskAlt);
													}
													y++;
												}
											}
											cursor += rowSpan * step >> 10;
											start = cursor;
										}
									}
								}
								break;
							case 2:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										// Single-texture styles use bits 0..5 of the head word as
										// the atlas and bits 6..11 as the row stride. They do not
										// set firstX or lastX, so they never become the nearest
										// target.
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int y = clipTop;
										while (y < clipBottom) {
											int cm = ceilingAtlas[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (cm != -256) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (cm & shadeMaskAlt);
											}
											y++;
										}
									}
								}
								break;
							case 3:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int y = clipTop;
										while (y < clipBottom) {
											int cm = ceilingAtlas[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (cm != -256) {
												// This style ORs the texel into the pixel already in
												// the buffer before masking.
												frameBuffer[((top + y - 20 << 7) + x)] = (short) ((cm | frameBuffer[((top + y - 20 << 7) + x)]) & shadeMaskAlt);
											}
											y++;
										}
									}
								}
								break;
							case 4:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										int y = clipTop;
										while (y < clipBottom) {
											int cm = ceilingAtlas[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (cm != -256) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (cm & shadeMask);
											}
											y++;
										}
									}
								}
								break;
							case 5:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									// This style alone uses a strict depth comparison.
									if (depthBuffer[x >> 1] < depthLimit) {
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										// the texture for this tile has to be loaded first
										if (currentTile != (byte) atlas) {
											currentTile = (byte) atlas;
											levelReload = true;
										} else {
											int patchX = (column << 10)
													/ step;
											int y = clipTop;
											while (y < clipBottom) {
												int cm = floorTexture2[texStep
														* ((y << 10) / step)
														+ patchX];
												// Texel -4081 is replaced by fillColor instead of
												// being skipped.
												if (cm != -256 && cm != -4081) {
													frameBuffer[((top + y - 20 << 7) + x)] = (short) (cm & shadeMask);
												} else if (cm == -4081) {
													frameBuffer[((top + y - 20 << 7) + x)] = (short) (fillColor & 0xBFFE);
												}
												y++;
											}
										}
									}
								}
								break;
							case 6:
								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX = (column << 10) / step;
										int head = data[index][0];
										int atlas = head & 0x3F;
										int texStep = head >>> 6 & 0x3F;
										// Here the transparent texel value comes from bits 12 and
										// up of the head word, not -256.
										int limit = head >>> 12;
										int y = clipTop;
										while (y < clipBottom) {
											int cm = monsterSprites[atlas][texStep
													* ((y << 10) / step)
													+ patchX];
											if (cm != -limit && cm != -4081) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (cm & shadeMask);
											} else if (cm == -4081) {
												frameBuffer[((top + y - 20 << 7) + x)] = (short) (fillColor & 0xBFFE);
											}
											y++;
										}
									}
								}
								break;
							case 7:
								count = spec[index][4];

								for (int column = clipLeft; column < clipRight; column++) {
									int x = left + column;
									if (depthBuffer[x >> 1] <= depthLimit) {
										int patchX;
										if (firstX < 0)
											firstX = x;
										lastX = x;
										patchX = (column << 10) / step;
										int offset = -1;
										int cursor = 0;
										int start = clipTop;
										// Columns left of 9 plus bits 20..24 read the texture
										// forward from texBase. The rest read it mirrored, using
										// the fields at bits 21..25 and 26..30.
										if (patchX < 9 + (data[index][0] >>> 20 & 0x1F)) {
											for (byte part = 0; part < count; part++) {
												int layer = data[index][0] >>> part
														* 5 & 0x1F;
												// The stored special number is one above the part
												// number, so 0 means no part gets shadeMaskAlt.
												int special = (data[index][0] >>> 25 & 0x1F) - 1;
												int word = data[index][part + 1];
												int uEnd = word & 0x1F;
												int rowSpan = word >>> 5 & 0x3F;
												int texStep = word >>> 11 & 0x1F;
												int texBase = word >>> 16 & 0x1F;
												if (part != special) {
													if (patchX > uEnd) {
														for (int y = start; (y
																- cursor << 10)
																/ step < rowSpan
																&& y < clipBottom; y++) {
															int cm = itemAtlas[layer][texStep
																	* ((y - cursor << 10)
																			/ step)
																	+ patchX
																	- texBase];
															if (cm != -256) {
																frameBuffer[((top
																		+ y - 20 << 7) + x)] = (short) (cm & shadeMask);
															}
														}
													}
												} else if (patchX > uEnd) {
													int y = start;
													while ((y - cursor << 10)
															/ step < rowSpan
															&& y < clipBottom) {
														int cm = itemAtlas[layer][texStep
																* ((y - cursor << 10)
																		/ step)
																+ patchX
																- texBase];
														if (cm != -256) {
															frameBuffer[((top
																	+ y - 20 << 7) + x)] = (short) (cm & shadeMaskAlt);
														}
														y++;
													}
												}
												cursor += rowSpan * step >> 10;
												start = cursor;
											}
										} else {
											for (byte part = 0; part < count; part++) {
												int layer = data[index][0] >>> part
														* 5 & 0x1F;
												int special = (data[index][0] >>> 25 & 0x1F) - 1;
												int word = data[index][part + 1];
												int uStart = word >>> 21 & 0x1F;
												int rowSpan = word >>> 5 & 0x3F;
												int texStep = word >>> 11 & 0x1F;
												int texBase = word >>> 26 & 0x1F;
												if (part != special) {
													if (patchX < uStart) {
														int y = start;

														while ((y - cursor << 10)
																/ step < rowSpan
																&& y < clipBottom) {
															int cm = itemAtlas[layer][texStep
																	* ((y - cursor << 10)
																			/ step)
																	+ texBase
																	- patchX];
															if (cm != -256) {
																frameBuffer[((top
																		+ y - 20 << 7) + x)] = (short) (cm & shadeMask);
															}
															y++;
														}
													}
												} else if (patchX < uStart) {
													int y = start;
													while ((y - cursor << 10)
															/ step < rowSpan
															&& y < clipBottom) {
														int cm = itemAtlas[layer][texStep
																* ((y - cursor << 10)
																		/ step)
																+ texBase
																- patchX];
														if (cm != -256) {
															frameBuffer[((top
																	+ y - 20 << 7) + x)] = (short) (cm & shadeMaskAlt);
														}
														y++;
													}
												}
												cursor += rowSpan * step >> 10;
												start = cursor;
											}
										}
									}
								}
							}
							// Sprites are drawn in descending key order, so the last sprite whose
							// drawn span meets the crosshair window wins. A span starting at x 0
							// is never chosen.
							if ((type == 1 || type == 16 || type == 26 || type == 19)
									&& hit) {
								if (firstX > 0) {
									switch (lastTurn) {
									case 1:
										if (firstX < 63 && lastX > 63)
											nearest = sprite;
										break;
									case 2:
										if (firstX < 68 && lastX > 58)
											nearest = sprite;
										break;
									case 3:
										if (firstX < 70 && lastX > 56)
											nearest = sprite;
										break;
									}
								}
							}
						} else
							enemyData[sprite][7] = 0;
					} else
						enemyData[sprite][7] = 0;
				}
			}
		}
		// hit is cleared on every call, so a shot is applied at most once.
		hit = false;
		// lower the counter packed in bits 10..19 of the chosen sprite
		if (nearest != -1) {
			// Bits 10..19 of word 0 hold a counter lowered by 25, 50 or 100 for lastTurn 1..3, and
			// by 20 otherwise. For example, 60 with lastTurn 2 leaves 10 and sets the flash flag.
			// A result of 0 or less replaces the whole word with 2.
			int distance = (enemyData[nearest][0] >>> 10 & 0x3FF) - 20;
			switch (lastTurn) {
			case 1:
				distance = (enemyData[nearest][0] >>> 10 & 0x3FF) - 25;
				break;
			case 2:
				distance = (enemyData[nearest][0] >>> 10 & 0x3FF) - 50;
				break;
			case 3:
				distance = (enemyData[nearest][0] >>> 10 & 0x3FF) - 100;
				break;
			}
			if (distance <= 0) {
				enemyData[nearest][0] = 2;

			} else {
				enemyData[nearest][0] = (enemyData[nearest][0] & ~0xFFC00)
						| (distance << 10) | 0x100000;
			}
		}
	}

}
