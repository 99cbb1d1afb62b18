import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {

    public boolean initialized;

    public short viewWidth = 128;

    public byte animPhase;

    public String[] menuLabels =
    {
            /*0*/ 	"New Game",
            /*1*/ 	"Help",
            /*2*/ 	"Options",
            /*3*/ 	"About",
            /*4*/ 	"Quit",
            /*5*/ 	"choose",
            /*6*/ 	"back",
            /*7*/ 	"level",
            /*8*/ 	"screen",
            /*9*/ 	"sound",
            /*10*/	"music",
            /*11*/	"vibration",
            /*12*/	"full",
            /*13*/	"small",
            /*14*/	"on",
            /*15*/	"off",
            /*16*/	"move",
            /*17*/	"turn",
            /*18*/	"strafe",
            /*19*/	"fire",
            /*20*/  "change weapon",
            /*21*/ 	"map",
            /*22*/  "nightvision",
            /*23*/ 	"use item",
            /*24*/  "(switch,live charger)"
    };
    /**
     * Each tile holds 512 shorts, 16 rows of 32. Shading keeps the top nibble of each value and
     * scales the other three.
     */
    public short[][] textureAtlas;   // grafiki
    public short[][] blockTiles;
    public short[][] monsterSprites;
    public short[] hudSprites;
    public short[] hudBars;
    public short[] cursorTiles;
    public short[] highlightTiles;
    public short[] borderTiles;
    public short[] exitList;
    public short[] hudCursor;

    public boolean running;
    /**
     * 2 << 20 is 2,097,152.
     */
    public int defaultRange = 2 << 20;

    public void rotateTileBuffer (int x) {
        switch (x) {

            case 10 :

                for (int y = 0; y < 32; y++)
                {
                    for (int x1 = 0; x1 < 32; x1++)
                    {
                        // Only x = 10 does anything. It builds a 32x32 block whose top half is
                        // tile 17 with rows reversed and whose bottom half is tile 16 as is, so
                        // blockTiles[0] needs 1024 entries.
                        if (y < 16) blockTiles[0][32 * y + x1] = textureAtlas[17][32 * (15 - y) + x1];
                        else 		blockTiles[0][32 * y + x1] = textureAtlas[16][32 * (y - 16) + x1];

                    }
                } break;

        }
    }


    public void buildTileRow(int x, int y, int r) {

        int col = (x - 1) * 2;
        int col2 = (x - 1) * 2 + 1;
        int ref = (y - 1) * 2;
        int ref2 = (y - 1) * 2 + 1;

        // r packs five fields: bits 8-12 are shift, bit 7 is mirror, bits 5-6 are repeat and bits
        // 0-4 are offset. For example, r = 421 gives shift 1, mirror 1, repeat 1 and offset 5.
        byte shift = (byte)((r >>> 8) & 0x1f);
        byte mirror = (byte)((r >>> 7) & 0x01);
        byte repeat = (byte)((r >>> 5) & 0x03);;
        byte offset = 0;

        offset = (byte)(r & 0x1f);

        // Both tiles of the ref pair are copied first so the overlays start from a fresh copy.
        // Pair numbers are 1-based, so x = 1 targets tiles 0 and 1. If x equals y, the copy
        // changes nothing and overlays pile up.
        for (int q = 0; q < 512; q ++)
        {
            textureAtlas[col][q] = textureAtlas[ref][q];
            textureAtlas[col2][q] = textureAtlas[ref2][q];
        }

        for (byte p = 0; p < repeat; p++)
        {

            if (repeat == 1)
            {

                // The 5-wide hudCursor piece is drawn only when repeat is 1. With repeat 0 nothing
                // is overlaid, and the pair stays a plain copy of ref.
                for (int q = 0; q < 2; q++)
                {
                    for (int w = 0; w < 5; w++)
                    {
                        short tile = 0;

                        // A copy is unmirrored only when p equals mirror. With repeat 2 and mirror
                        // 0, the first copy is plain and the second is flipped; with repeat 3, the
                        // third copy is always flipped.
                        if (mirror - p == 0) tile = hudCursor[(1 - q) * 5 + w];
                        else tile = hudCursor[(1 - q) * 5 + (4 - w)];

                        // Source rows 0 and 1 land in rows 1 and 0 of the second tile, reversed,
                        // while rows 2-8 land in rows 0-6 of the first tile in order.
                        textureAtlas[col2][q * 32 + w + shift] = tile;
                    }
                }

                for (int q = 2; q < 9; q++)
                {
                    for (int w = 0; w < 5; w++)
                    {
                        short tile = 0;

                        if (mirror - p == 0) tile = hudCursor[q * 5 + w];
                        else tile = hudCursor[q * 5 + (4 - w)];

                        textureAtlas[col][(q - 9 + 7) * 32 + w + shift] = tile;
                    }
                }

            }

            for (int q = 0; q < 2; q++)
            {
                for (int w = 0; w < 10; w++)
                {
                    short tile = 0;

                    if (mirror - p == 0) tile = exitList[(1 - q) * 10 + w];
                    else tile = exitList[(1 - q) * 10 + (9 - w)];

                    // Each further copy starts 13 columns to the right. Columns are not clipped,
                    // so a column past 31 continues in the next row.
                    textureAtlas[col2][q * 32 + w + offset + p * 13] = tile;
                }
            }

            for (int q = 2; q < 9; q++)
            {
                for (int w = 0; w < 10; w++)
                {
                    short tile = 0;

                    if (mirror - p == 0) tile = exitList[q * 10 + w];
                    else tile = exitList[q * 10 + (9 - w)];

                    textureAtlas[col][(q - 9 + 7) * 32 + w + offset + p * 13] = tile;
                }
            }
        }
    }

    /**
     * Advances the animation frame shown in tiles 18 and 19
     */

    public void advanceAnimation () {
        // animPhase runs 2, 4, 0, 2..., since reaching 6 resets it. The frame pairs shown are
        // 14/15, 16/17, then 12/13.
        animPhase += 2;
        if (animPhase > 4) animPhase = 0;
        int base = 12;
        int frame1 = base + animPhase;
        int frame2 = base + animPhase + 1;

        // Array references are assigned, not copied, so tiles 18 and 19 share storage with the
        // frame tiles. Writing into tile 18 also changes that frame.
        textureAtlas[18] = textureAtlas[frame1];
        textureAtlas[19] = textureAtlas[frame2];

    }

    public void applyBrightness(int level) {
        // level / 16 picks three source tiles from 4-7, wrapping back by 4 past 7, so the choice
        // repeats every 64 levels. level must stay within 0..95, or col1 reaches tile 8.
        int col1 = 6 + level / 16;
        int col2 = 5 + level / 16;
        int col3 = 4 + level / 16;

        if (col1 > 7) col1 -= 4;
        if (col2 > 7) col2 -= 4;
        if (col3 > 7) col3 -= 4;

        int shadeDarkest = 6;
        int shadeDark = 9;
        int shadeMid = 13;
        int shadeLight = 15;
        int id = 10;

        for (byte t = 0; t < 16; t++) {

            for (byte r = 0; r < 32; r++) {
                // level % 16 is a row scroll. At level 20, tile 10 takes rows 0-3 from tile 6 rows
                // 12-15 and rows 4-15 from tile 5 rows 0-11. Tile 11 gets the same from tiles 7
                // and 6, with rows reversed.
                if (t < level - level / 16 * 16) {
                    textureAtlas[id + 1][(15 - t) * 32 + r] = textureAtlas[col1][(16 - (level - level / 16 * 16) + t) * 32 + r];
                    textureAtlas[id][t * 32 + r] = textureAtlas[col2][(16 - (level - level / 16 * 16) + t) * 32 + r];
                }
                else {
                    textureAtlas[id + 1][(15 - t) * 32 + r] = textureAtlas[col2][(t - (level - level / 16 * 16)) * 32 + r];
                    textureAtlas[id][t * 32 + r] = textureAtlas[col3][(t - (level - level / 16 * 16)) * 32 + r];
                }
            }
        }

        // masks 8 and 9 either shade the pixel of tile 10/11 or replace it
        for (int w = 0; w < 2; w++)
        {
            // id grows by w, so it is 10 for mask 8 and 11 for mask 9. A third pass would land on
            // 13 and skip 12.
            id += w;

            for (int q = 0; q < 512; q++) {
                short col = textureAtlas[8 + w][q];

                switch (col) {
                    // A mask value of -4096 leaves the tile pixel unchanged.
                    case -4096:
                        break;
                    case -4081:
                        // Keeps the top nibble and scales each lower nibble by shade/16, masking
                        // after each product so it cannot carry into the next nibble. With
                        // shadeDark 9, 0xF0FF becomes 0xF088, since 15 * 9 / 16 = 8.
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeDark / 16)
                            + (((textureAtlas[id][q] & 240) * shadeDark / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeDark / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;
                    case -3856:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeMid / 16)
                            + (((textureAtlas[id][q] & 240) * shadeMid / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeMid / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;
                    case -241:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeDarkest / 16)
                            + (((textureAtlas[id][q] & 240) * shadeDarkest / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeDarkest / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;
                    case -16:
                        textureAtlas[id][q] = (short) (((textureAtlas[id][q] & 15) * shadeLight / 16)
                            + (((textureAtlas[id][q] & 240) * shadeLight / 16) & 240)
                            + (((textureAtlas[id][q] & 3840) * shadeLight / 16) & 3840)
                            + (textureAtlas[id][q] & 61440));
                        break;

                    default:
                        textureAtlas[id][q] = col;
                }
            }
        }

    }


    /**
     * col, ref1 and ref2 are 1-based pair numbers, pair n being tiles 2n-2 and 2n-1. Cases 14 and
     * 15 copy pair ref1 into target and target2 and read no other pair.
     */
    public void drawLayer(int col, int ref1, int ref2, int orientation, int sequence) {
        // builds a tile pair from source tiles and overlays sprites on it

        int c = (col - 1) * 2;
        int c2 = (col - 1) * 2 + 1;;
        int r1 = (ref1 - 1) * 2;
        int r12 = (ref1 - 1) * 2 + 1;
        int r2 = (ref2 - 1) * 2;
        int r22 = (ref2 - 1) * 2 + 1;
        // sequence 0 writes tiles 26 and 27, and each further step moves two tiles on.
        int target = 26 + 2 * sequence;
        int target2 = target + 1;

        int param = 0;

        int shadeDarkest = 6;
        int shadeDark = 9;
        int shadeMid = 13;
        int shadeLight = 15;

        // Only the low 10 bits choose the case. The bits above are read only by case 14, which
        // writes to target and target2, so c and c2 matter only in cases 10-13, where col must
        // stay below 1024.
        switch (col & 0x03ff) {

            case 10:
            case 11:
            case 12:
            case 13:

                int floorPointer = 17;
                int floorRestrictor1 = 0;
                int floorRestrictor2 = 0;

                // combine two source tiles, split at column floorPointer

                switch (orientation) {
                    // Orientation 1 moves the overlay band from columns 11-20 to 1-10, and
                    // orientation 2 moves it to 21-30. Any value other than 0-2 keeps the split at
                    // 17 with no shift, but still skips the border rows.
                    case 1:
                        floorPointer = 6;
                        floorRestrictor1 = 0;
                        floorRestrictor2 = 10;
                        break;
                    case 2:
                        floorPointer = 26;
                        floorRestrictor1 = 10;
                        floorRestrictor2 = 0;
                        break;
                }

                for (int i = 0; i < 16; i++)
                {
                    for (int j1 = 0; j1 < 32; j1++) {

                        if (j1 < floorPointer) {
                            textureAtlas[c][i * 32 + j1] = textureAtlas[r1][i * 32 + j1];
                            textureAtlas[c2][i * 32 + j1] = textureAtlas[r12][i * 32 + j1];
                        } else {
                            textureAtlas[c][i * 32 + j1] = textureAtlas[r2][i * 32 + j1];
                            textureAtlas[c2][i * 32 + j1] = textureAtlas[r22][i * 32 + j1];
                        }
                    }
                }

                for (int j1 = 0; j1 < 16; j1++)
                {
                    for (int j2 = 0 + floorRestrictor2; j2 < 32 - floorRestrictor1 ; j2++) {

                        int i = j1 * 32 + j2 + floorRestrictor1 - floorRestrictor2;

                                // Only orientation 0 gets borderTiles in rows 12-15 and darkened
                                // rows 10 and 11. The column band below can shade those two rows a
                                // second time.
                                if (orientation == 0) {
                                    if (j1 > 11) {
                                        short tile = borderTiles[(j1 - 12) * 32 + j2];
                                        textureAtlas[c][i] = tile;
                                    } else {
                                        if (j1 > 10) {
                                            textureAtlas[c][i] = (short)(((textureAtlas[c][i] & 15) * shadeDark / 16)
                                                + (((textureAtlas[c][i] & 240) * shadeDark / 16) & 240)
                                                + (((textureAtlas[c][i] & 3840) * shadeDark / 16) & 3840)
                                                + (textureAtlas[c][i] & 61440));
                                        } else if (j1 > 9) {
                                            textureAtlas[c][i] = (short)(((textureAtlas[c][i] & 15) * shadeMid / 16)
                                                + (((textureAtlas[c][i] & 240) * shadeMid / 16) & 240)
                                                + (((textureAtlas[c][i] & 3840) * shadeMid / 16) & 3840)
                                                + (textureAtlas[c][i] & 61440));
                                        }

                                        // Columns 13-18 take highlightTiles, 6 per row, columns 12
                                        // and 19 are shaded dark and columns 11 and 20 mid. Other
                                        // orientations read up to 96 highlight entries.
                                        if (j2 > 12 && j2 < 19) {
                                            short tile = highlightTiles[j1 * 6 + j2 - 13];
                                            textureAtlas[c][i] = tile;
                                        }

                                        else if (j2 > 11 && j2 < 20) {
                                            textureAtlas[c][i] = (short)(((textureAtlas[c][i] & 15) * shadeDark / 16)
                                                + (((textureAtlas[c][i] & 240) * shadeDark / 16) & 240)
                                                + (((textureAtlas[c][i] & 3840) * shadeDark / 16) & 3840)
                                                + (textureAtlas[c][i] & 61440));
                                        }

                                        else if (j2 > 10 && j2 < 21) {
                                            textureAtlas[c][i] = (short)(((textureAtlas[c][i] & 15) * shadeMid / 16)
                                                + (((textureAtlas[c][i] & 240) * shadeMid / 16) & 240)
                                                + (((textureAtlas[c][i] & 3840) * shadeMid / 16) & 3840)
                                                + (textureAtlas[c][i] & 61440));
                                        }
                                    }
                                }

                                else {
                                    if (j2 > 12 && j2 < 19) {
                                        short tile = highlightTiles[j1 * 6 + j2 - 13];
                                        textureAtlas[c][i] = tile;
                                    }

                                    else if (j2 > 11 && j2 < 20) {
                                        textureAtlas[c][i] = (short)(((textureAtlas[c][i] & 15) * shadeDark / 16)
                                            + (((textureAtlas[c][i] & 240) * shadeDark / 16) & 240)
                                            + (((textureAtlas[c][i] & 3840) * shadeDark / 16) & 3840)
                                            + (textureAtlas[c][i] & 61440));
                                    }

                                    else if (j2 > 10 && j2 < 21) {
                                        textureAtlas[c][i] = (short)(((textureAtlas[c][i] & 15) * shadeMid / 16)
                                            + (((textureAtlas[c][i] & 240) * shadeMid / 16) & 240)
                                            + (((textureAtlas[c][i] & 3840) * shadeMid / 16) & 3840)
                                            + (textureAtlas[c][i] & 61440));
                                    }
                                }

                    }
                }

                // The second tile gets the same band from cursorTiles across all 16 rows, with no
                // border or row shading.
                for (int j1 = 0; j1 < 16; j1++)
                {
                    for (int j2 = 0 + floorRestrictor2; j2 < 32 - floorRestrictor1; j2++) {

                        int i = j1 * 32 + j2 + floorRestrictor1 - floorRestrictor2;

                        if (j2 > 12 && j2 < 19) {
                            short tile = cursorTiles[j1 * 6 + j2 - 13];
                            textureAtlas[c2][i] = tile;
                        }

                        else if (j2 > 11 && j2 < 20) {
                            textureAtlas[c2][i] = (short)(((textureAtlas[c2][i] & 15) * shadeDark / 16)
                            + (((textureAtlas[c2][i] & 240) * shadeDark / 16) & 240)
                            + (((textureAtlas[c2][i] & 3840) * shadeDark / 16) & 3840)
                            + (textureAtlas[c2][i] & 61440));
                        }

                        else if (j2 > 10 && j2 < 21) {
                            textureAtlas[c2][i] = (short)(((textureAtlas[c2][i] & 15) * shadeMid / 16)
                            + (((textureAtlas[c2][i] & 240) * shadeMid / 16) & 240)
                            + (((textureAtlas[c2][i] & 3840) * shadeMid / 16) & 3840)
                            + (textureAtlas[c2][i] & 61440));
                        }
                    }
                }

                break;

            case 15:

                int monsterWindow = 10;

                for (int q = 0; q < 512; q++)
                {
                    textureAtlas[target][q] = textureAtlas[r1][q];
                    textureAtlas[target2][q] = textureAtlas[r12][q];
                }

                // overlay the sprite onto both halves, shading the marked pixels

                for (int j1 = monsterWindow; j1 < 20; j1++)
                {
                    for (int j2 = 0; j2 < 28; j2++) {
                        short tile = hudSprites[j1 * 28 + j2];
                        // Sprite rows 10-19 go to target rows 0-9 in order, shifted one column
                        // right. hudSprites is read as 28 wide and 20 rows.
                        int pos = (j1 - monsterWindow) * 32 + j2 + 1;
                        switch (tile) {
                            case -16:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeLight / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeLight / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeLight / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -241:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            // -4096 marks a see-through sprite pixel; the four shade markers
                            // darken the tile, and any other value replaces it.
                            case -4096:
                                break;
                            default:
                                textureAtlas[target][pos] = tile;

                        }
                    }
                }

                for (int j1 = 0; j1 < monsterWindow; j1++)
                {
                    for (int j2 = 0; j2 < 28; j2++) {
                        // target2 row j1 takes sprite row 9 - j1, so this half is stored upside
                        // down, like the second tile elsewhere.
                        short tile = hudSprites[(monsterWindow - 1 - j1) * 28 + j2];
                        int pos = j1 * 32 + j2 + 1;
                        switch (tile) {
                            case -16:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeLight / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeLight / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeLight / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -241:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -4096:
                                break;
                            default:
                                textureAtlas[target2][pos] = tile;

                        }
                    }
                }

                break;

            case 14:

                int statWindow = 8;
                int x = 0;

                for (int q = 0; q < 512; q++)
                {
                    textureAtlas[target][q] = textureAtlas[r1][q];
                    textureAtlas[target2][q] = textureAtlas[r12][q];
                }

                // wider overlay when an extra sprite is drawn below

                if ((col >>> 10) != 0 && (col >>> 10) != 4) x = 16;
                else x = 6;

                for (int j1 = statWindow; j1 < 10; j1++)
                {
                    for (int j2 = 0; j2 < x; j2++) {
                        // Unlike the other overlays, this one has no case for -4096 or -16, so
                        // those values are copied in as pixels. Bar rows 9 and 8 go to target2
                        // rows 0 and 1.
                        short tile = hudBars[(9 - j1) * 16 + j2];
                        int pos = (j1 - statWindow) * 32 + j2 + 6;
                        switch (tile) {
                            case -241:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target2][pos] = (short)(((textureAtlas[target2][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target2][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target2][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target2][pos] & 61440));
                                break;
                            default:
                                textureAtlas[target2][pos] = tile;

                        }
                    }
                }

                for (int j1 = 0; j1 < statWindow; j1++)
                {
                    for (int j2 = 0; j2 < x; j2++) {
                        // Bar rows 2-9 go to target rows 0-7, starting at column 6.
                        short tile = hudBars[(9 - statWindow + 1 + j1) * 16 + j2];
                        int pos = j1 * 32 + j2 + 6;
                        switch (tile) {
                            case -241:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDarkest / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDarkest / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDarkest / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -3856:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeMid / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeMid / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeMid / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            case -4081:
                                textureAtlas[target][pos] = (short)(((textureAtlas[target][pos] & 15) * shadeDark / 16)
                                + (((textureAtlas[target][pos] & 240) * shadeDark / 16) & 240)
                                + (((textureAtlas[target][pos] & 3840) * shadeDark / 16) & 3840)
                                + (textureAtlas[target][pos] & 61440));
                                break;
                            default:
                                textureAtlas[target][pos] = tile;

                        }
                    }
                }

                // The sprite is drawn last, so it covers the bars in columns 12-19. (col >>> 10) +
                // 1 picks the sprite set: col = 2062, that is 2 << 10 | 14, uses monsterSprites[3]
                // and 16-wide bars. Values 0 and 4 draw no sprite and keep 6-wide bars.
                if ((col >>> 10) != 0 && (col >>> 10) != 4) {

                    for (int j1 = 0; j1 < 6; j1++) {

                        for (int j2 = 0; j2 < 8; j2++) {
                            // Read transposed: target row j1, column j2 takes source row 8 - j2,
                            // column j1 + 3, so a 6x8 block of the 10-wide source is turned a
                            // quarter.
                            short tile = monsterSprites[(col >>> 10) + 1][(8 - j2) * 10 + j1 + 3];
                            textureAtlas[target][j1 * 32 + j2 + 12] = tile;
                        }
                    }
                }

                break;
        }

    }
}
