/*
 * Composes 64-by-32 pixel frames stored as flat int arrays in frameCache, indexed row * 64 +
 * column, and paints strips from the tile arrays over them. scroll stitches three of frames 4 to 7
 * into frames 10 and 11 at a row offset, then applies the masks in frames 8 and 9. drawBlock
 * copies a frame pair into a destination pair chosen by the block type, then paints pixels from
 * landTiles, mainTiles, attributeMap, otherTiles, rightEdge or ladderIndex over it. Both methods
 * share one blending rule: a source pixel equal to one of a few fixed marker values scales the
 * destination's colour channels by some sixteenths, and most other values overwrite it. Neither
 * method allocates or checks sizes, so every array it reads must already be filled and large
 * enough.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

	public Player player;
	public boolean needsRedraw;

	public short screenWidth = 128;
	
	/**
	 * Each frame is read and written as 2048 ints, 64 columns by 32 rows, at row * 64 + column.
	 * scroll reads frames 4 to 9 and writes 10 and 11; drawBlock reads and writes whichever
	 * indices its arguments select.
	 */
	public int [][] frameCache;
	/**
	 * Each entry is read as a grid 20 values wide; drawBlock reaches index 357 in it, so each
	 * entry used needs at least 358 values.
	 */
	public int [][] attributeMap;
	/**
	 * Read as 56 columns by 40 rows, so it needs 2240 values.
	 */
	public int [] mainTiles;
	/**
	 * Read as 32 columns, rows 0 to 19, so it needs 640 values.
	 */
	public int [] landTiles;
	/**
	 * Read as 12 columns by 32 rows (384 values) and painted into columns 26 to 37 of the second
	 * frame of a type 10 to 13 block.
	 */
	public int [] rightEdge;
	/**
	 * Read as 12 columns, as rightEdge is, but painted into the first frame; with topOffset 0 only
	 * its rows 0 to 23 are used.
	 */
	public int [] otherTiles;
	/**
	 * Read as 64 columns, rows 0 to 7 only (512 values), for the bottom eight rows of a type 10 to
	 * 13 block with topOffset 0.
	 */
	public int [] ladderIndex;
	
	/**
	 * Builds frameCache[10] and frameCache[11] from frames 4 to 7, offset by distance. Keep
	 * distance in 0..191: each index wraps only once, so at 192 source1 becomes 8.
	 */
	public void scroll(int distance) {
		int target = 10;
		// Worked example: distance 70 gives 70 / 32 = 2, so source1 = 8 wraps to 4, source2 = 7 and
		// source3 = 6, with remainder 6.
		int source1 = 6 + distance / 32;
		// source2 and source3 sit one and two below source1, so after wrapping the three are
		// consecutive frames of the ring 4 to 7. With distance 0 they are 6, 5 and 4; with
		// distance 100, 100 / 32 = 3 gives 9, 8 and 7, which wrap to 5, 4 and 7, with remainder 4.
		int source2 = 5 + distance / 32;
		int source3 = 4 + distance / 32;
		// wrap around
		if (source1 > 7) {
			source1 -= 4;
		}
		if (source2 > 7) {
			source2 -= 4;
		}
		if (source3 > 7) {
			source3 -= 4;
		}
		// shading factors in sixteenths
		int shadeDarkest = 6;
		int shadeDark = 9;
		int shadeMid = 13;
		int shadeLight = 15;

		// Byte counters are enough because they stop at 31 and 63; a frame wider than 127 columns
		// would overflow j and the loop would never end.
		for (byte i = 0; i < 32; ++i) {
			for (byte j = 0; j < 64; ++j) {
				// distance - distance / 32 * 32 is distance % 32. Rows below it come from the end
				// of the source1 and source2 frames and the rest from the start of source2 and
				// source3, so the seam sits at that row. Frame 11 is written bottom up (31 - i) and
				// frame 10 top down.
				if (i < (distance - distance / 32 * 32)) {
					// With distance 70 (remainder 6), i = 0 copies row 26 of frame 4 into row 31
					// of frame 11 and row 26 of frame 7 into row 0 of frame 10; at i = 6 the else
					// branch starts, copying row 0 of frame 7 into row 25 of frame 11 and row 0 of
					// frame 6 into row 6 of frame 10.
					frameCache[11][(31 - i) * 64 + j] = frameCache[source1][(32 - (distance - distance / 32 * 32) + i) * 64 + j];
					frameCache[10][i * 64 + j] = frameCache[source2][(32 - (distance - distance / 32 * 32) + i) * 64 + j];
				}
				else {
					frameCache[11][(31 - i) * 64 + j] = frameCache[source2][(i - (distance - distance / 32 * 32)) * 64 + j];
					frameCache[10][i * 64 + j] = frameCache[source3][(i - (distance - distance / 32 * 32)) * 64 + j];
				}
			}
		}
		// The stitching above must finish first, since the mask scales the freshly stitched
		// pixels. target grows by k2 each pass, so the targets are consecutive only for two
		// passes; a third pass would add 2 and land on 13.
		for (int k2 = 0; k2 < 2; k2++) {
			// target is 10 on the first pass and 11 on the second, so mask frameCache[8] applies to
			// frameCache[10] and frameCache[9] to frameCache[11].
			target += k2;
			// shade or replace pixels as the mask in frameCache[8] / frameCache[9] says
			for (int j = 0; j < 64 * 32; j++) {
				// The mask is read at the same index as the target pixel, so mask and frame share
				// the 64-by-32 layout.
				int pixel = frameCache[8+k2][j];
				switch(pixel) {
				case -16776968:
                                    // Each colour channel is scaled by factor/16 and masked back
                                    // into its own byte, so the bits a product shifts below its
                                    // byte are dropped. The top byte is kept. With shadeDark = 9,
                                    // a channel of 200 becomes 200 * 9 / 16 = 112.
                                    frameCache[target][j] = ((frameCache[target][j]&255)*shadeDark/16) + (((frameCache[target][j]&65280)*shadeDark/16)&65280) + (((frameCache[target][j]&16711680)*shadeDark/16)&16711680) + (frameCache[target][j]&-16777216);
                                    break;
                                // The red product fits in an int because the top byte is masked
                                // off first: 16711680 * 15 = 250675200. With shadeMid = 13, a
                                // channel of 200 becomes 200 * 13 / 16 = 162.
                                case -16712704:
                                    frameCache[target][j] = ((frameCache[target][j]&255)*shadeMid/16) + (((frameCache[target][j]&65280)*shadeMid/16)&65280) + (((frameCache[target][j]&16711680)*shadeMid/16)&16711680) + (frameCache[target][j]&-16777216);
                                    break;
                                // shadeDarkest = 6 turns a channel of 200 into 200 * 6 / 16 = 75.
                                case -524040:
                                    frameCache[target][j] = ((frameCache[target][j]&255)*shadeDarkest/16) + (((frameCache[target][j]&65280)*shadeDarkest/16)&65280) + (((frameCache[target][j]&16711680)*shadeDarkest/16)&16711680) + (frameCache[target][j]&-16777216);
                                    break;
                                // shadeLight = 15 turns a channel of 200 into 200 * 15 / 16 = 187.
                                case -459776:
                                    frameCache[target][j] = ((frameCache[target][j]&255)*shadeLight/16) + (((frameCache[target][j]&65280)*shadeLight/16)&65280) + (((frameCache[target][j]&16711680)*shadeLight/16)&16711680) + (frameCache[target][j]&-16777216);
                                    break;
                                // This mask value leaves the stitched pixel exactly as it is.
                                case -16777216:
                                    break;
                                default:
                                    // Any value that is not one of the five listed above replaces
                                    // the stitched pixel with the mask's own value.
                                    frameCache[target][j] = pixel;
			}
			}
		}
	}
	
	/**
	 * Composes one tile from the pair at (firstPair - 1) * 2 and the next index, so firstPair and
	 * secondPair start at 1.
	 * Type 14 and 15 write the pair at 26 + 2 * floorOffset. Types 10 to 13 write the pair at
	 * (block - 1) * 2. Other types write nothing.
	 */
	public void drawBlock(int block, int firstPair, int secondPair, int topOffset, int floorOffset) {
		
		// With floorOffset 0, types 14 and 15 write frames 26 and 27; floorOffset 1 moves them to
		// 28 and 29.
		final int topBlockOffset = 26;
		final int floorOffImg1 = 6;
		final int floorOffImg2 = 20;

		// firstPair 1 selects frames 0 and 1, and firstPair 3 selects frames 4 and 5; firstPair 0
		// would give index -2.
		int img1 = (firstPair-1) * 2;
		int img2 = img1 + 1;
		int img3 = (secondPair-1) * 2;
		int img4 = img3 + 1;
		int topInDest = topBlockOffset + 2 * floorOffset;
		int topOutDest = topInDest + 1;
		// For block 10 this gives frames 18 and 19, and for block 13 frames 24 and 25.
		int imgInDest = (block - 1) * 2;
		int imgOutDest = imgInDest + 1;
		// shading factors in sixteenths
		int shadeDarkest = 6;
		int shadeDark = 9;
		int shadeMid = 13;
		int shadeLight = 15;
		// low 10 bits: block type, higher bits: attribute
		switch (block & 1023) {
			// The base pair must be copied first, since the landTiles strips below shade or
			// replace those copied pixels.
			case 14:
				for (int j = 0; j < 2048; j++) {
					frameCache[topInDest][j] = frameCache[img1][j];
					frameCache[topOutDest][j] = frameCache[img2][j];
				}
				int stripWidth;
				// Attributes 0 and 4 get an 11-column strip (columns 14 to 24); any other
				// attribute gets 32 columns (14 to 45) plus the attribute picture drawn below.
				if ((block >>> 10) != 0 && (block >>> 10) != 4) {
					stripWidth = 32;
				}
				else {
					stripWidth = 11;
				}
				// landTiles rows 3 down to 0 go, flipped, into rows 0 to 3 of the out frame: i = 6
				// reads row 3 and writes row 0.
				for (int i = floorOffImg1; i < 10; i++) {
					for (int j = 0; j < stripWidth; j++) {
						int pixel = landTiles[(9 - i) * 32 + j];
						int jj = (i - floorOffImg1) * 64 + j + 14;
						switch(pixel) {
                                                    case -16776968:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeDark/16) + (((frameCache[topOutDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    case -16712704:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeMid/16) + (((frameCache[topOutDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    case -524040:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeDarkest/16) + (((frameCache[topOutDest][jj]&65280)*shadeDarkest/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeDarkest/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    // Only three marker values shade here; every other
                                                    // value, including the one scaled by shadeLight
                                                    // elsewhere, is copied as is.
                                                    default:
                                                        frameCache[topOutDest][jj] = pixel;
						}
					}
				}
				// landTiles rows 4 to 19 go, unflipped, into rows 0 to 15 of the in frame, so the
				// two loops together read landTiles rows 0 to 19.
				for (int i = 0; i < floorOffImg1 + 10; i++) {
					for (int j = 0; j < stripWidth; j++) {
						int pixel = landTiles[(9 - floorOffImg1 + 1 + i) * 32 + j];
						int jj = i * 64 + j + 14;
						switch(pixel) {
                                                    case -16776968:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeDark/16) + (((frameCache[topInDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    case -16712704:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeMid/16) + (((frameCache[topInDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    case -524040:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeDarkest/16) + (((frameCache[topInDest][jj]&65280)*shadeDarkest/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeDarkest/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    default:
                                                        frameCache[topInDest][jj] = pixel;
						}
					}
				}
				// Attributes 0 and 4 stop here, with the narrow strip and no attribute picture.
				if ((block >>> 10) ==0 || (block >>> 10) ==4) {
					break;
				}
				for (int i = 0; i < 1; i++) {
					for (int j = 0; j < 16; j++) {
						// The attribute picture is read transposed: destination column 26 + j
						// takes source row 17 - j. Out row 0 takes source column 5, so j = 0 reads
						// index 17 * 20 + 5 = 345, and j = 15 reads 2 * 20 + 5 = 45.
						int pixel = attributeMap[(block >>> 10)+1][(16+1-j) * 20 + (1-i) + 4];
						frameCache[topOutDest][i * 64 + j + 26] = pixel;
					}
				}
				for (int i = 0; i < 12; i++) {
					for (int j = 0; j < 16; j++) {
						// In rows 0 to 11 take source columns 6 to 17; i = 11, j = 0 reads 17 * 20
						// + 17 = 357, the largest index used.
						int pixel = attributeMap[(block >>> 10)+1][(16+1-j) * 20 + (i+3) + 3];
						frameCache[topInDest][i * 64 + j + 26] = pixel;
					}
				}
				// These zeroes in columns 23 and 24 run after the landTiles strip, which also
				// covers those columns, so they overwrite it; moving them earlier would let the
				// strip paint over them.
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						frameCache[topOutDest][i * 64 + j + 23] = 0;
					}
				}
				for (int i = 0; i < 13; i++) {
					for (int j = 0; j < 2; j++) {
						frameCache[topInDest][i * 64 + j + 23] = 0;
					}
				}
				break;
			// The base pair is copied first here too, so mainTiles is painted over the same pixels
			// that case 14 starts from.
			case 15:
				for (int j = 0; j < 2048; j++) {
					frameCache[topInDest][j] = frameCache[img1][j];
					frameCache[topOutDest][j] = frameCache[img2][j];
				}
				// mainTiles is 56 wide and 40 rows. Rows 20 to 39 go to in rows 0 to 19, and rows
				// 19 to 0 go flipped to out rows 0 to 19, both from column 1.
				for (int i = floorOffImg2; i < 40; i++) {
					for (int j = 0; j < 56; j++) {
						int pixel = mainTiles[i * 56 + j];
						// Destination columns 1 to 56, so the 56-wide source fits inside the
						// 64-wide frame.
						int jj = (i - floorOffImg2) * 64 + j + 1;
						switch(pixel) {
                                                    case -16776968:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeDark/16) + (((frameCache[topInDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    case -16712704:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeMid/16) + (((frameCache[topInDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    // This value leaves the destination pixel as copied.
                                                    // Case 14 has no such case, and there it would
                                                    // overwrite the pixel; -16777216 also overwrites
                                                    // here, unlike in scroll.
                                                    case -16712456:
                                                        break;
                                                    case -524040:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeDarkest/16) + (((frameCache[topInDest][jj]&65280)*shadeDarkest/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeDarkest/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    case -459776:
                                                        frameCache[topInDest][jj] = ((frameCache[topInDest][jj]&255)*shadeLight/16) + (((frameCache[topInDest][jj]&65280)*shadeLight/16)&65280) + (((frameCache[topInDest][jj]&16711680)*shadeLight/16)&16711680) + (frameCache[topInDest][jj]&-16777216);
                                                        break;
                                                    default:
                                                        frameCache[topInDest][jj] = pixel;
						}
					}
				}
				for (int i = 0; i < floorOffImg2; i++) {
					for (int j = 0; j < 56; j++) {
						// Reads rows in reverse: i = 0 reads row 19 and i = 19 reads row 0.
						int pixel = mainTiles[(floorOffImg2-1-i) * 56 + j];
						int jj = i * 64 + j + 1;
						switch(pixel) {
                                                    case -16776968:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeDark/16) + (((frameCache[topOutDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    case -16712704:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeMid/16) + (((frameCache[topOutDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    case -16712456:
                                                        break;
                                                    case -524040:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeDarkest/16) + (((frameCache[topOutDest][jj]&65280)*shadeDarkest/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeDarkest/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    case -459776:
                                                        frameCache[topOutDest][jj] = ((frameCache[topOutDest][jj]&255)*shadeLight/16) + (((frameCache[topOutDest][jj]&65280)*shadeLight/16)&65280) + (((frameCache[topOutDest][jj]&16711680)*shadeLight/16)&16711680) + (frameCache[topOutDest][jj]&-16777216);
                                                        break;
                                                    default:
                                                        frameCache[topOutDest][jj] = pixel;
						}
					}
				}
				break;
			// The four types share one path; only the destination pair, from block, differs
			// between them.
			case 10:
			case 11:
			case 13:
			case 12:
				// These defaults hold for topOffset 0 and for any value other than 1 or 2.
				int splitColumn = 33;
				int rightTrim = 0;
				int leftTrim = 0;
				// splitColumn is the column where the source switches from pair firstPair to pair
				// secondPair.
				// topOffset 2 shifts the overlay 22 columns right (j 0..41 written at 22..63), and
				// 1 shifts it 22 left (j 22..63 written at 0..41).
				switch(topOffset) {
					case 2:
						splitColumn = 52;
						rightTrim = 22;
						leftTrim = 0;
					break;
					case 1:
						splitColumn = 12;
						rightTrim = 0;
						leftTrim = 22;
					break;
					default:
						break;
				}
				// left part from the first block, right part from the second
				for (int i = 0; i < 32; i++) {
					for (int j = 0; j < 64; j++) {
						// With the default split, columns 0 to 32 come from the first pair and 33
						// to 63 from the second; topOffset 2 takes 52 columns from the first pair,
						// and topOffset 1 takes only 12.
						if (j < splitColumn) {
							frameCache[imgInDest][i * 64 + j] = frameCache[img1][i * 64 + j];
							frameCache[imgOutDest][i * 64 + j] = frameCache[img2][i * 64 + j];
						}
						else {
							frameCache[imgInDest][i * 64 + j] = frameCache[img3][i * 64 + j];
							frameCache[imgOutDest][i * 64 + j] = frameCache[img4][i * 64 + j];
						}
					}
				}
				for (int i = 0; i < 32; i++) {
					// topOffset 2 runs j over 0 to 41, topOffset 1 over 22 to 63, and any other
					// value over all 64 columns.
					for (int j = 0 + leftTrim; j < 64 - rightTrim; j++) {
						// The strip is chosen by the source column j but written at jj, so it
						// moves with the shift: with topOffset 1, j = 26 lands in column 4, and
						// with topOffset 2 the strip fills columns 48 to 59.
						int jj = (i) * 64 + j + rightTrim - leftTrim;
						// Only topOffset 0 gets the ladder rows and the row shading. A value such
						// as 3 keeps the default split with no shift, but draws the otherTiles
						// strip over all 32 rows like 1 and 2.
						if (topOffset == 0) {
							if (i > 23) {
								// Rows 24 to 31 take ladderIndex rows 0 to 7 over the full width
								// and skip the otherTiles strip.
								frameCache[imgInDest][jj] = ladderIndex[(i - 24) * 64 + j];
							}
							else {
								// Rows 22 and 23 are scaled by 9/16 and rows 20 and 21 by 13/16;
								// rows 0 to 19 are left unscaled before the column rules below.
								if (i > 21) {
                                                    // These shades scale the 8-bit channels, as in
                                                    // scroll. With shadeDark = 9, a channel of 200
                                                    // becomes 200 * 9 / 16 = 112.
                                                    frameCache[imgInDest][jj] = ((frameCache[imgInDest][jj]&255)*shadeDark/16) + (((frameCache[imgInDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[imgInDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[imgInDest][jj]&-16777216);
								}
								else if (i > 19) {
                                                    frameCache[imgInDest][jj] = ((frameCache[imgInDest][jj]&255)*shadeMid/16) + (((frameCache[imgInDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[imgInDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[imgInDest][jj]&-16777216);
								}
								// Columns 26 to 37 take the 12-wide otherTiles strip. Because the
								// earlier tests catch the overlap, columns 24 and 25 get shadeDark
								// and 22 and 23 get shadeMid. In rows 20 to 23 those columns are
								// shaded twice.
								if(j > 25 && j < 38)
									frameCache[imgInDest][jj] = otherTiles[(i) * 12 + (j-26)];
								else if(j > 23 && j < 36) {
                                                    frameCache[imgInDest][jj] = ((frameCache[imgInDest][jj]&255)*shadeDark/16) + (((frameCache[imgInDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[imgInDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[imgInDest][jj]&-16777216);
								}
                                                else if(j > 21 && j < 34) {
                                                    frameCache[imgInDest][jj] = ((frameCache[imgInDest][jj]&255)*shadeMid/16) + (((frameCache[imgInDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[imgInDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[imgInDest][jj]&-16777216);
								}
							}
						}
						else if(j > 25 && j < 38)
							frameCache[imgInDest][jj] = otherTiles[(i) * 12 + (j-26)];
						else if(j > 23 && j < 36) {
                                                    frameCache[imgInDest][jj] = ((frameCache[imgInDest][jj]&255)*shadeDark/16) + (((frameCache[imgInDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[imgInDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[imgInDest][jj]&-16777216);
						}
                                                else if(j > 21 && j < 34) {
                                                    frameCache[imgInDest][jj] = ((frameCache[imgInDest][jj]&255)*shadeMid/16) + (((frameCache[imgInDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[imgInDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[imgInDest][jj]&-16777216);
						}
					}
				}
				// The out frame gets the same column rules with rightEdge in place of otherTiles,
				// over all 32 rows for every topOffset, with no ladder and no row shading.
				for (int i = 0; i < 32; i++) {
					for (int j = 0 + leftTrim; j < 64 - rightTrim; j++) {
						int jj = (i) * 64 + j + rightTrim - leftTrim;
						if(j > 25 && j < 38)
							frameCache[imgOutDest][jj] = rightEdge[(i) * 12 + (j-26)];
						else if(j > 23 && j < 36) {
                                                    frameCache[imgOutDest][jj] = ((frameCache[imgOutDest][jj]&255)*shadeDark/16) + (((frameCache[imgOutDest][jj]&65280)*shadeDark/16)&65280) + (((frameCache[imgOutDest][jj]&16711680)*shadeDark/16)&16711680) + (frameCache[imgOutDest][jj]&-16777216);
						}
                                                else if(j > 21 && j < 34) {
                                                    frameCache[imgOutDest][jj] = ((frameCache[imgOutDest][jj]&255)*shadeMid/16) + (((frameCache[imgOutDest][jj]&65280)*shadeMid/16)&65280) + (((frameCache[imgOutDest][jj]&16711680)*shadeMid/16)&16711680) + (frameCache[imgOutDest][jj]&-16777216);
						}
					}
				}
				break;
			// Any other type returns with frameCache unchanged.
			default:
				break;
		}
	}
}
