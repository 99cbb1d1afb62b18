import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

public class MainScreen extends FullCanvas implements Runnable {

    public boolean running;


    public short[] logoPixels=new short[40*44];

    public String[] menuLabels =
            {"New Game",
                "Help",
                "Options",
                "About",
                "Quit",
                "choose",
                "back",
                "level",
                "screen",
                "sound",
                "music",
                "vibration",
                "full",
                "small",
                "on",
                "off",
                "move",
                "turn",
                "strafe",
                "fire",
                "change weapon",
                "map",
                "nightvision",
                "use item",
                "(switch,live charger)"};


    public byte completedLevel;


    public byte[] dirOffsets ={0,0,1,1,0}; //saved record: level, aim, sound, vibration, screen

    public boolean aimLocked;

    public boolean soundOn;
    public boolean vibrationOn;
    public boolean fullScreen2;


    public int playerX;
    public int playerY;

    public int angleIndex;

    public short viewWidth=128;

    public short[] frameBuffer;

    public short[][] textureAtlas;
    public int[][] monsterStats;
    public int[][] enemyData;
    public byte[][] levelWalls;

    public int[][] cellBits;//32x32 grid cells of the level
    public int[][] levelSectors;

    public int[][] cellIndex;
    public int[] depthBuffer;
    public short[][] itemTable;

    public byte healthPack;
    public byte clipMin=0;
    public byte clipMax=64;

    public byte fogDepth=40;
    public byte heightBias=2;

    public byte[] columnMaterial;
    public short[] columnInfo;
    public short[] ditherMasks;

    public byte[] paletteData;
    public int projectX;//screen x of the last projected point
    public int projectDepth;//depth of the last projected point

    public boolean alarmed;

    public byte[][] cellFlags=new byte[32][32];


    public byte[] introScript={(byte)0x02,(byte)0x4A,(byte)0x3A,(byte)0x40,(byte)0x04,(byte)0x00,
    (byte)0x13,(byte)0x1C,(byte)0xc2,(byte)0x77,(byte)0x2b,(byte)0x72,(byte)0x17,(byte)0x41,(byte)0x1b,(byte)0x9c,(byte)0xB9,(byte)0xAA,(byte)0x00,(byte)0x00};

    public byte[] alarmSoundData ={(byte)0x02,(byte)0x4A,(byte)0x3A,(byte)0x40,(byte)0x04,(byte)0x00,
    (byte)0x1b,(byte)0x1C,(byte)0xc2,(byte)0x37,(byte)0x2b,(byte)0x72,
    (byte)0x37,(byte)0x2b,(byte)0x72,(byte)0x37,(byte)0x21,(byte)0x72,
    (byte)0x37,(byte)0x21,(byte)0x72,(byte)0xB7,(byte)0x21,(byte)0x73,(byte)0x17,(byte)0x00};


    private void drawSprites() {
        int monsterId,monsterInfo,pos,pos3,startShadeIndex,endShadeIndex,x1,z1,x2,z2,monsterRightX,width,shadeIndex,shadeStep,step,count,x,zDepth,screenX;
        byte materialIndex;
        for(int i=0;i<healthPack;i++) {

            // Entries in paletteData are 1-based ids; only the first healthPack entries are drawn.
            monsterId=paletteData[i]-1; //id number of the monster
            monsterInfo=monsterStats[monsterId][4];
            pos=monsterStats[monsterId][12];
            pos3=monsterStats[monsterId][13];

            if (cellFlags[pos3][pos]!=3) {
                cellFlags[pos3][pos]=3;
            }

            if (monsterStats[monsterId][5]!=0) {
                startShadeIndex=32-2;
                endShadeIndex=32-2;

                if ((monsterInfo>>>30&1)!=0) {
                    startShadeIndex=0;
                }

                if ((monsterInfo>>>31&1)!=0) {
                    endShadeIndex=0;
                }

                //a second segment follows 8 entries later when bit 21 is set
                for (int z=0;z<=(monsterStats[monsterId][4]>>21&1)*8;z+=8) {

                    projectPoint(monsterStats[monsterId][z],monsterStats[monsterId][z+1]);
                    x1=projectX;
                    z1=projectDepth;
                    projectPoint(monsterStats[monsterId][z+2],monsterStats[monsterId][z+3]);
                    x2=projectX;
                    z2=projectDepth;
                    monsterInfo|=2048;

                    // A span draws only when its ends differ, so width is never zero; equal x
                    // skips the segment.
                    if (x2<x1) {
                        step=0;
                        width=x1-x2;
                        // The low nibble must be at least 1 or the index goes negative. Example:
                        // nibble 3 with startShadeIndex 30 gives 34.
                        shadeIndex=((monsterInfo&15)-1)*2+startShadeIndex;
                        // Depth is interpolated across the span in 10-bit fixed point. Example:
                        // z2=10, z1=20 and width 5 give shadeStep 2048, so at x=2 zDepth is 14336,
                        // which is 14 after >>>10.
                        shadeStep=((z1-z2)<<10)/width;
                        monsterInfo|=1<<27;

                        // Bits 28-29 remember which side was last seen. The cell bits are
                        // rewritten only on the first pass or when the side has changed; 5 here
                        // means bit 27 is set and bits 28-29 equal 2.
                        if (((monsterInfo>>28)&3)==0 || ((monsterInfo>>27)&7)==5) {
                            switch((monsterInfo>>25)&3) {
                            case 1:
                                if ((monsterInfo&(1<<8))==0) {
                                    // The mask clears bits 0-6 and 13-22 of the cell before the
                                    // stored pattern is merged. Neighbour writes index pos±1 and
                                    // pos3±1, so the cell must lie between 1 and 30 on both axes.
                                    cellBits[pos3][pos]=cellBits[pos3][pos]&~0x7fe07f|monsterStats[monsterId][27];
                                    if ((monsterInfo>>24&1)==0) { //neighbours in the same row
                                        cellBits[pos3][pos-1]=cellBits[pos3][pos-1]&~(7<<13)|((monsterStats[monsterId][15]>>21)&7)<<13;
                                        cellBits[pos3][pos+1]=cellBits[pos3][pos+1]&~(7<<27)|((monsterStats[monsterId][15]>>24)&7)<<27;
                                    } else { //neighbours in the same column
                                        cellBits[pos3-1][pos]=cellBits[pos3-1][pos]&~(7<<20)|((monsterStats[monsterId][15]>>21)&7)<<20;
                                        cellBits[pos3+1][pos]=cellBits[pos3+1][pos]&~(7<<4)|((monsterStats[monsterId][15]>>24)&7)<<4;
                                    }
                                }
                                break;
                            case 2:
                                cellBits[pos3][pos]=cellBits[pos3][pos]&~0x7fe07f|monsterStats[monsterId][26];
                                if ((monsterInfo>>24&1)==0) { //neighbours in the same row
                                    cellBits[pos3][pos-1]=cellBits[pos3][pos-1]&~(7<<13)|((monsterStats[monsterId][15]>>15)&7)<<13;
                                    cellBits[pos3][pos+1]=cellBits[pos3][pos+1]&~(7<<27)|((monsterStats[monsterId][15]>>18)&7)<<27;
                                } else { //neighbours in the same column
                                    cellBits[pos3-1][pos]=cellBits[pos3-1][pos]&~(7<<20)|((monsterStats[monsterId][15]>>15)&7)<<20;
                                    cellBits[pos3+1][pos]=cellBits[pos3+1][pos]&~(7<<4)|((monsterStats[monsterId][15]>>18)&7)<<4;
                                }
                                break;
                            default:
                                break;
                            }
                            monsterInfo=(monsterInfo&~(3<<28))|(1<<28);
                        }

                        materialIndex=(byte)((cellBits[pos3][pos]>>23)&7);

                        // Columns left of the screen are skipped, so screenX starts at 0.
                        if (x2<0) {
                            step=-x2;
                        }

                        monsterRightX=x1;
                        // Only 64 screen columns exist, each two pixels wide.
                        if (monsterRightX>64) monsterRightX=64;
                        count=monsterRightX-x2;
                        //keep the nearest depth, texture column and material per screen column
                        for(x=step;x<count;x++) {
                            zDepth=x*shadeStep+(z2<<10);
                            screenX=x2+x;
                            // The larger depth wins, so nearer spans overwrite farther ones
                            // whatever the draw order.
                            if (depthBuffer[screenX]<=zDepth) {
                                depthBuffer[screenX]=zDepth;

                                columnInfo[screenX]=(short)(shadeIndex|((x<<5)/width)<<6);
                                columnMaterial[screenX]=materialIndex;
                            }
                        }
                    }

                    if (x2>x1) {
                        step=0;
                        width=x2-x1;
                        shadeIndex=((monsterInfo>>4&15)-1)*2+endShadeIndex;
                        shadeStep=((z2-z1)<<10)/width;
                        monsterInfo&=~(1<<27);

                        // This mirrors the test in the other branch: 2 means bit 27 is clear and
                        // bits 28-29 equal 1.
                        if (((monsterInfo>>28)&3)==0 || ((monsterInfo>>27)&7)==2) {
                            switch((monsterInfo>>25)&3) {
                            case 1:
                                cellBits[pos3][pos]=cellBits[pos3][pos]&~0x7fe07f|monsterStats[monsterId][26];
                                if ((monsterInfo>>24&1)==0) { //neighbours in the same row
                                    cellBits[pos3][pos-1]=cellBits[pos3][pos-1]&~(7<<13)|((monsterStats[monsterId][15]>>15)&7)<<13;
                                    cellBits[pos3][pos+1]=cellBits[pos3][pos+1]&~(7<<27)|((monsterStats[monsterId][15]>>18)&7)<<27;
                                } else { //neighbours in the same column
                                    cellBits[pos3-1][pos]=cellBits[pos3-1][pos]&~(7<<20)|((monsterStats[monsterId][15]>>15)&7)<<20;
                                    cellBits[pos3+1][pos]=cellBits[pos3+1][pos]&~(7<<4)|((monsterStats[monsterId][15]>>18)&7)<<4;
                                }
                                break;
                            case 2:
                                if ((monsterInfo&(1<<8))==0) {
                                    cellBits[pos3][pos]=cellBits[pos3][pos]&~0x7fe07f|monsterStats[monsterId][27];
                                    if ((monsterInfo>>24&1)==0) { //neighbours in the same row
                                        cellBits[pos3][pos-1]=cellBits[pos3][pos-1]&~(7<<13)|((monsterStats[monsterId][15]>>21)&7)<<13;
                                        cellBits[pos3][pos+1]=cellBits[pos3][pos+1]&~(7<<27)|((monsterStats[monsterId][15]>>24)&7)<<27;
                                    } else { //neighbours in the same column
                                        cellBits[pos3-1][pos]=cellBits[pos3-1][pos]&~(7<<20)|((monsterStats[monsterId][15]>>21)&7)<<20;
                                        cellBits[pos3+1][pos]=cellBits[pos3+1][pos]&~(7<<4)|((monsterStats[monsterId][15]>>24)&7)<<4;
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                            monsterInfo=(monsterInfo&~(3<<28))|(2<<28);
                        }

                        materialIndex=(byte)((cellBits[pos3][pos]>>26)&7);

                        if (x1<0) {
                            step=-x1;
                        }

                        monsterRightX=x2;
                        if (monsterRightX>64) monsterRightX=64;
                        count=monsterRightX-x1;
                        for(x=step;x<count;x++) {
                            zDepth=x*shadeStep+(z1<<10);
                            screenX=x1+x;
                            if (depthBuffer[screenX]<=zDepth) {
                                depthBuffer[screenX]=zDepth;

                                columnInfo[screenX]=(short)(shadeIndex|((x<<5)/width)<<6);
                                columnMaterial[screenX]=materialIndex;
                            }
                        }
                    }
                }
            }
            // The updated side and flag bits are written back once per monster, after both
            // segments.
            monsterStats[monsterId][4]=monsterInfo;
        }
    }

    private void drawColumns() {
        short column,shadeState;
        int screenColumn,screenPosTop,screenPosBottom,shadeRemap,texelColumn,textureRow,texelIndex,zDepth,clippedDepth,endPos,dirStep;
        for(screenColumn=clipMin;screenColumn<clipMax;screenColumn++) {
            column=columnInfo[screenColumn];
            // Depth values carry 10 fraction bits; larger values are nearer and draw taller.
            zDepth=(depthBuffer[screenColumn]>>>10)+heightBias;
            texelColumn=column>>>6&63;
            textureRow=column&63;

            if (alarmed) {
                shadeRemap=0xB0F0;
            } else {
                shadeRemap=ditherMasks[columnMaterial[screenColumn]];
            }

            clippedDepth=zDepth>fogDepth?fogDepth:zDepth;

            //two pixels per column, drawn outwards from the middle rows
            screenPosTop=(screenColumn<<1)|0x1380;
            screenPosBottom=screenPosTop+128;
            // The bottom half stops before row 40+clippedDepth. With the fog cap of 40 that is row
            // 80 (endPos 10240), while the top half mirrors it up to row 0.
            endPos=(clippedDepth<<7)+5120;

            dirStep=0;

            while(screenPosBottom<endPos) {
                // The vertical texel position advances 16/zDepth per screen row. zDepth is the
                // unclipped depth, so a column cut short by fog keeps its texture scale.
                // heightBias keeps the divisor at least 2 while the depth buffer is non-negative.
                texelIndex=(dirStep/zDepth)<<5|texelColumn;

                // drawSprites always stores an even index, so rows textureRow and textureRow+1
                // hold the bottom and top halves. Its texel column is below 32, so it fits under
                // the <<5.
                shadeState=(short)(textureAtlas[textureRow][texelIndex]&shadeRemap);
                frameBuffer[screenPosBottom|1]=shadeState;
                frameBuffer[screenPosBottom]=shadeState;

                shadeState=(short)(textureAtlas[textureRow+1][texelIndex]&shadeRemap);
                frameBuffer[screenPosTop|1]=shadeState;
                frameBuffer[screenPosTop]=shadeState;

                screenPosBottom+=128;
                screenPosTop-=128;
                dirStep+=16;
            }
        }
    }


    private void loadCellBits(int level) throws IOException {
        // Unlike loadLevel, the level number is used as given in the file name. 1024 big-endian
        // ints follow the 136-byte header.
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/hp"+level+".l"));

        for(int a=0;a<(4*4)+120;a++) {
            ds.readByte();
        }

        cellBits=new int[32][32];
        for(int row=0;row<cellBits.length;row++) {
            for(int col=0;col<cellBits[row].length;col++) {
                cellBits[row][col]=ds.readInt();
            }
        }

        ds.close();
    }


    private void loadLevel(byte level,boolean firstTime) throws IOException {
        // Levels are 0-based here but the file names start at 1. A missing resource makes the
        // first read fail.
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/"+(level+1)+".l"));

        // The 136-byte header is skipped. Every read below must follow the file's field order
        // exactly.
        for(int a=0;a<(4*4)+120;a++) {
            ds.readByte();
        }

        // The start angle and position are taken only on first load; otherwise they are read and
        // dropped to keep the stream aligned.
        if (firstTime) {
            angleIndex=ds.readByte();
            playerX=ds.readShort();
            playerY=ds.readShort();
        } else {
            ds.readByte();
            ds.readShort();
            ds.readShort();
        }

        // Counts are signed bytes, so a table holds at most 127 rows; a count of 0 leaves it
        // empty.
        enemyData=new int[ds.readByte()][];

        for(int row=0;row<enemyData.length;row++) {
            enemyData[row]=new int[ds.readByte()];
            for(int col=0;col<enemyData[row].length;col++) {
                enemyData[row][col]=ds.readInt();
            }
        }

        levelWalls=new byte[ds.readByte()][14];
        for(int z=0;z<levelWalls.length;z++) {
            for(int a=0;a<14;a++) {
                levelWalls[z][a]=ds.readByte();
            }
        }

        levelSectors=new int[ds.readByte()][9];
        for(int z=0;z<levelSectors.length;z++) {
            for(int a=0;a<levelSectors[0].length;a++) {
                levelSectors[z][a]=ds.readInt();
            }
        }

        cellIndex=new int[ds.readByte()][3];
        for(int z=0;z<cellIndex.length;z++) {
            for(int a=0;a<cellIndex[0].length;a++) {
                cellIndex[z][a]=ds.readInt();
            }
        }

        itemTable=new short[ds.readByte()][3];
        for(int i=0;i<itemTable.length;i++) {
            for(int a=0;a<itemTable[i].length;a++) {
                itemTable[i][a]=ds.readShort();
            }
        }

        ds.close();
    }


    public void syncSettings(boolean doWrite,boolean gameOverWrite) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("rl3da2", true);
            if (doWrite) {
                if (gameOverWrite) {
                    dirOffsets[0] = completedLevel;
                } else {
                    dirOffsets[1] = (byte)(aimLocked?1:0);
                    dirOffsets[2] = (byte)(soundOn?1:0);
                    dirOffsets[3] = (byte)(vibrationOn?1:0);
                    dirOffsets[4] = (byte)(fullScreen2?1:0);
                }

                // All five bytes are always written, so fields not updated keep the values last
                // loaded. Record 1 must already exist, which the read path ensures.
                recordStore.setRecord(1, dirOffsets, 0, 5);
            } else {
                if (recordStore.getNumRecords() > 0) {
                    // A record shorter than five bytes throws on the reads below, and the
                    // exception is only printed.
                    dirOffsets = recordStore.getRecord(1);
                } else {
                    // An empty store gets the defaults as record 1, and those defaults are then
                    // applied.
                    recordStore.addRecord(dirOffsets, 0, 5);
                }
                aimLocked = (dirOffsets[1]!=0);
                soundOn = (dirOffsets[2]!=0);
                vibrationOn = (dirOffsets[3]!=0);
                fullScreen2 = (dirOffsets[4]!=0);
            }

        } catch (Exception e) {
            System.out.println(e);
        }  finally {
            try {
                // If opening failed, recordStore is null here and the empty catch absorbs the
                // resulting exception.
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }
}
