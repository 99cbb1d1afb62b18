import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

	public Player player;
	public boolean needsRedraw;
	public boolean canReset;
	public  int frameBuffer2[]=new int[1760];
	public int imgArrowDown[]=new int[45];
	public byte clipLeft=0;
	public byte clipRight=64;
	public short screenWidth=128;
	public byte tileMap[][]=new byte[32][32];
	public Image image;
	public int angleIndex;
	public int cameraX;
	public int cameraY;
	public byte bulletType[];
	public byte enemyKind[];
	public byte levelValue[];
	public byte lastLevelValue[];
	public int attributes[];
	public int channelTimers[];
	public byte ammoCap;
	public byte objectCount;
	public byte abilityFlags;
	public byte enemyStates[];
	public byte colIndices[];
	public int depthBuffer[];
	public int boardColors[];
	public byte boardFlags[];
	public int frameCache[][];
	public int animOffsets[];
	public int tilePixels[];
	public int tilePixelBuffer[];
	public int decalPixels[];
	public int smallTilePixels[];
	public int portalIndex[];
	public int keyIndex[];
	public int cellFlags[][];
	public int objects[][];

	public void drawSideColumns(int side, int y) {
		// Slot y owns frameCache rows 26+2y and 27+2y. This method writes 27+2y, and after nine
		// lines it also writes 26+2y.
		int idx = 26+2 * y;
		idx++;
		// Lines come from portalIndex rows 4 to 14, nine pixels wide. side 2 to 11 copies 11-side
		// lines into one buffer only, side 0 or 1 takes the split path, and a side above 11 copies
		// nothing.
		if (11-side < 10) {
			for (int i = 0; i < 11-side; i++) {
				for (int j = 0; j < 9; j++) {
					frameCache[idx][(8-i)*64+j+27] 
							= portalIndex[(i+4)*9+j];
				}
			}
		} else {
			// The first nine lines fill rows 8 down to 0, and the remaining lines start at row 0
			// of the other buffer.
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					frameCache[idx][(8-i)*64+j+27] 
							= portalIndex[(i+4)*9+j];
				}
			}
			for (int i = 9; i < 11-side; i++) {
				for (int j = 0; j < 9; j++) {
					frameCache[idx-1][(i-16+7)*64+j+27]
							= portalIndex[(i+4)*9+j];
				}
			}
		}
	}

	public void drawRows(int row, int y) {
		int idx = 26+2 * y;
		// Row 0 copies keyIndex lines in order, and any other value copies them upside down. The
		// first 13 copied lines go to buffer 26+2y and the last two go to rows 1 and 0 of the next
		// buffer.
		if (row == 0) {
			for (int i = 2; i < 15; i++) {
				for (int j = 0; j < 6; j++) {
					frameCache[idx][
							(i-2)*64+j+17] 
							= keyIndex[i*6+j];
				}
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 6; j++) {
					frameCache[idx+1][(1-i)*64+j+17]
							= keyIndex[i*6+j];
				}
			}
		} else {
			for (int i = 2; i < 15; i++) {
				for (int j = 0; j < 6; j++) {
					frameCache[idx][
							(i-2)*64+j+17] 
							= keyIndex[(14-i)*6+j];
				}
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 6; j++) {
					frameCache[idx+1][(1-i)*64+j+17]
							= keyIndex[(14-i)*6+j];
				}
			}
		}
	}

	/**
	 * Each call allocates fresh buffers, and a value other than 1, 2 or 3 leaves them all zero.
	 * The sheet holds 36x25 tiles at x 0, 15x15 small tiles at x 36 and 21x22 decals at x 51. Each
	 * region is read with a scan length equal to its width, so it packs tightly into its array.
	 */
	public void loadTileImages(int i) {
		tilePixels = new int[900];
		tilePixelBuffer = new int[900]; 
		decalPixels = new int[462];
		smallTilePixels = new int[225];
		if (i == 1) {
			try {
				image=Image.createImage("/z1.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(tilePixels,0, 36 ,0,0, 36, 25);
			image.getRGB(smallTilePixels,0, 15 ,36,0, 15,15);
			for (int g=0; g<tilePixels.length; g++)
			{
			 	// getRGB returns ARGB ints, so 0 makes the pixel fully transparent.
			 	if ( tilePixels[g] == -524288) {
			 		tilePixels[g] = 0;
			 	}
			 }
			for (int g=0; g<smallTilePixels.length; g++)
			{
			 	if ( smallTilePixels[g] == -524288) {
			 		smallTilePixels[g] = 0;
			 		}
			 	if ( smallTilePixels[g] == -16777216) {
			 		smallTilePixels[g]=-1610547456;
			 		}
			}
			image.getRGB(decalPixels,0, 21 ,51,0, 21,22);
			image=null;
			for (int g=0; g<decalPixels.length; g++)
			{
			 	if ( decalPixels[g] == -524288) {
			 		decalPixels[g] = 0;
			 		}
			 	if ( decalPixels[g] == -524040) {
			 		decalPixels[g] = 552624160;
			 		}
			 	if ( decalPixels[g] == -459776) {
			 		decalPixels[g] = 1626365984;
			 		}
			 	if ( decalPixels[g] == -16712704) {
			 		decalPixels[g] = -1863282656;
			 		}
			 	if ( decalPixels[g] == -16776968) {
			 		decalPixels[g] = -1325400320;
			 		}
			}
			// This sets bit 0 and leaves the other flag bits alone; sets 2 and 3 use bits 1 and 2.
			abilityFlags = (byte) ((abilityFlags&~1)+1);
		}
		if (i == 2) {
			try {
				image=Image.createImage("/z2.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(tilePixels,0, 36 ,0,0, 36, 25);
			image.getRGB(smallTilePixels,0, 15 ,36,0, 15, 15);
			image.getRGB(decalPixels,0, 21 ,51,0, 21, 22);
			image=null;
			for (int g=0; g<tilePixels.length; g++)
			{
			 	if ( tilePixels[g] == -524288) {
			 		tilePixels[g] = 0;
			 	}
			 }
			for (int g=0; g<smallTilePixels.length; g++)
			{
			 	if ( smallTilePixels[g] == -524288) {
			 		smallTilePixels[g] = 0;
			 		}
			 	if ( smallTilePixels[g] == -16777216) {
			 		smallTilePixels[g]=-1610547456;
			 		}
			}
			for (int g=0; g<decalPixels.length; g++)
			{
			 	if ( decalPixels[g] == -524288) {
			 		decalPixels[g] = 0;
			 		}
			 	if ( decalPixels[g] == -524040) {
			 		decalPixels[g] = 552624160;
			 		}
			 	if ( decalPixels[g] == -459776) {
			 		decalPixels[g] = 1626365984;
			 		}
			 	if ( decalPixels[g] == -16712704) {
			 		decalPixels[g] = -1863282656;
			 		}
			 	if ( decalPixels[g] == -16776968) {
			 		decalPixels[g] = -1325400320;
			 		}
			}
			abilityFlags = (byte) ((abilityFlags&~2)+2);
		}
		if (i == 3) {
			try {
				image=Image.createImage("/z3.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(tilePixels,0, 36 ,0,0, 36, 25);
			image.getRGB(smallTilePixels,0, 15 ,36,0, 15, 15);
			image.getRGB(decalPixels,0, 21 ,51,0, 21, 22);
			image=null;
			for (int g=0; g<tilePixels.length; g++)
			{
			 	if ( tilePixels[g] == -524288) {
			 		tilePixels[g] = 0;
			 	}
			 }
			for (int g=0; g<smallTilePixels.length; g++)
			{
			 	if ( smallTilePixels[g] == -524288) {
			 		smallTilePixels[g] = 0;
			 		}
			 	if ( smallTilePixels[g] == -16777216) {
			 		smallTilePixels[g]=-1610547456;
			 		}
			}
			for (int g=0; g<decalPixels.length; g++)
			{
			 	if ( decalPixels[g] == -524288) {
			 		decalPixels[g] = 0;
			 		}
			 	if ( decalPixels[g] == -524040) {
			 		decalPixels[g] = 552624160;
			 		}
			 	if ( decalPixels[g] == -459776) {
			 		decalPixels[g] = 1626365984;
			 		}
			 	if ( decalPixels[g] == -16712704) {
			 		decalPixels[g] = -1863282656;
			 		}
			 	if ( decalPixels[g] == -16776968) {
			 		decalPixels[g] = -1325400320;
			 		}
			}
			abilityFlags = (byte) ((abilityFlags&~4)+4);
		}
	}

	public void loadOverlayImage(int i) {
		if (i==1) {
			try {
				image=Image.createImage("/oS2.png");
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			// animOffsets must already hold 704 ints for this sheet and 720 for the other. Value 3
			// reads the lower 15 lines of the same sheet that value 2 reads.
			image.getRGB(animOffsets,0, 32 ,0,0, 32, 22); 
			
		}
		if (i==2) {
			try {
				image=Image.createImage("/oS1.png");
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(animOffsets,0, 48 ,0,0, 48, 15); 
			
		}
		if (i==3) {
			try {
				image=Image.createImage("/oS1.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(animOffsets,0, 48 ,0,15, 48, 15); 
		}	
	}
	
	
	 // Marks each listed cell as visited and draws the cell edges that face the current view angle.
	 private void renderCells() {
			for (byte i1 = 0; i1 < ammoCap; i1++) {			
				// The cell is marked even when angleIndex is outside 0-47 and no edge is drawn.
				tileMap[enemyStates[i1]][colIndices[i1]]=2;
				switch(angleIndex)
				{
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<5)>>>28)!=0)
						drawSpan(4,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<28)>>>28)!=0)
						drawSpan(1,colIndices[i1],enemyStates[i1]);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<5)>>>28)!=0)
						drawSpan(4,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<28)>>>28)!=0)
						drawSpan(1,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<12)>>>28)!=0)
						drawSpan(3,colIndices[i1],enemyStates[i1]);
					break;
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<28)>>>28)!=0)
						drawSpan(1,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<19)>>>28)!=0)
						drawSpan(2,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<5)>>>28)!=0)
						drawSpan(4,colIndices[i1],enemyStates[i1]);
					break;
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<19)>>>28)!=0)
						drawSpan(2,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<12)>>>28)!=0)
						drawSpan(3,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<28)>>>28)!=0)
						drawSpan(1,colIndices[i1],enemyStates[i1]);
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<28)>>>28)!=0)
						drawSpan(1,colIndices[i1],enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<19)>>>28)!=0)
						drawSpan(2,colIndices[i1],enemyStates[i1]);
					break; 
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<19)>>>28)!=0)
						drawSpan(2,(colIndices[i1]),enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<12)>>>28)!=0)
						drawSpan(3,(colIndices[i1]),enemyStates[i1]);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<12)>>>28)!=0)
						drawSpan(3,(colIndices[i1]),enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<5)>>>28)!=0)
						drawSpan(4,(colIndices[i1]),enemyStates[i1]);
					break;
				case 0:
				case 1:
				case 2:
				    case 45:
				    case 46:
				    case 47:
				case 3:
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<12)>>>28)!=0)
						drawSpan(3,(colIndices[i1]),enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<5)>>>28)!=0)
						drawSpan(4,(colIndices[i1]),enemyStates[i1]);
					if(((cellFlags[enemyStates[i1]][(colIndices[i1])]<<19)>>>28)!=0)
						drawSpan(2,(colIndices[i1]),enemyStates[i1]);
					break;
				default:
					break;
				}
			}	
		} 
	
	// Projects one edge of a cell and fills the depth, column and shade buffers
	// for the screen columns that edge covers.
	private void drawSpan(int spanType,int jj,int ii){
		int boy = 0;
		int boy2 = 0;
		int boy3 = 0;
		int boy4 = 0;
		int boy5 = 0;
		int boy6 = 0;
		int boy7 = 0;
		int boy11 = 0;
		
		int boy8 = 0;
		int boy9 = 0;
		int boy10 = 0;

		// A cell is 256 units wide. The edges run (0,0)-(256,0), (256,0)-(256,256),
		// (256,256)-(0,256) and (0,256)-(0,0), and the middle offsets give each edge's halfway
		// point. boy8 to boy10 make edges 3 and 4 take their texture columns in reverse.
		switch(spanType){
		case 1:
			boy=28;	//type bits
			boy2=0;	
			boy3=0;	
			boy4=256;	
			boy5=0;	
			boy6=128;	
			boy7=0;	
			boy11=25;	//shade bits
			boy8=0;	
			boy9=1;	
			boy10=32;	
			break;
		case 2:
			boy=19;	//type bits
			boy2=256;	
			boy3=0;	
			boy4=256;	
			boy5=256;	
			boy6=256;	
			boy7=128;	
			boy11=16;	//shade bits
			boy8=0;	
			boy9=1;	
			boy10=32;	
			break;
		case 3:
			boy=12;	//type bits
			boy2=256;	
			boy3=256;	
			boy4=0;	
			boy5=256;	
			boy6=128;	
			boy7=256;	
			boy11=9;	//shade bits
			boy8=63;	
			boy9=-1;	
			boy10=31;	
			break;
		case 4:
			boy=5;	//type bits
			boy2=0;	
			boy3=256;	
			boy4=0;	
			boy5=0;	
			boy6=0;	
			boy7=128;	
			boy11=2;	//shade bits
			boy8=63;	
			boy9=-1;	
			boy10=31;	
			break;
		default:
			break;
		}
		// Each edge owns a 4-bit kind and a 3-bit shade in the cell word: edge 1 uses bits 0-3 and
		// 4-6, edge 2 uses 9-12 and 13-15, edge 3 uses 16-19 and 20-22, and edge 4 uses 23-26 and
		// 27-29. renderCells skips kind 0.
		int spanKind=((cellFlags[ii][(jj)]<<boy)>>>28);
		int midX=0;
		boolean hasMidpoint=false;

		switch(spanKind){
		case 6:
			hasMidpoint=true;
			break;
		case 7:
		case 8:
			updateTrigger(spanKind,jj,ii);
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			updateZone(spanKind,jj,ii);
			hasMidpoint=true;
			break;
		case 14:
		case 15:
			selectObject(spanKind-14,jj,ii);
			break;
		default:
			break;
		}
		int baseTile=spanKind-1;
		int baseIndex=baseTile<<1;
		int cellX = jj << 8;
		int cellY = ii << 8;
		
		// Each projected point is copied out of cameraX and cameraY before the next projectPoint
		// call.
		projectPoint(cellX+boy2,cellY+boy3);
		int rightX=cameraX;
		int rightDepth=cameraY;
		projectPoint(cellX+boy4,cellY+boy5);
		int leftX=cameraX;
		int leftDepth=cameraY;
		if(hasMidpoint){
			projectPoint(cellX+boy6,cellY+boy7);	
			midX=cameraX;
		}
		// Only spans that project left to right with a nonzero width are drawn. This also keeps
		// spanWidth from being zero in the divisions below.
		if(leftX<rightX){
			int clipStart=0;
			int spanWidth=rightX-leftX;
			int rightPart=0;
			int leftPart=0;
			// depth step per screen column in 22.10 fixed point
			int depthStep=(rightDepth-leftDepth<<10)/spanWidth;
			if(hasMidpoint){
				rightPart=rightX-midX;
				leftPart=midX-leftX;
			}
			byte shade=(byte)(((cellFlags[ii][(jj)]<<boy11)>>>29));
			if(leftX<clipLeft)clipStart=clipLeft-leftX;
			// spanWidth is taken before clamping, so the depth and texture steps follow the whole
			// edge and clipping only drops columns. Every written column stays within clipLeft to
			// clipRight-1, so the column buffers need at least clipRight entries.
			if(rightX>clipRight)rightX=clipRight;
			int visibleWidth=rightX-leftX;
		
			if(hasMidpoint){
				for(int step=clipStart;step<visibleWidth;step++){
					int depth=((step*depthStep)+(leftDepth<<10));
					int column=leftX+step;
					// The larger depth keeps the column. Because the test is strict, an equal
					// depth leaves the edge drawn earlier in place, so the drawing order in
					// renderCells decides ties.
					if(depthBuffer[column]<depth){
						depthBuffer[column]=depth;
						// If midX equals leftX, leftPart is 0 and every step takes the right half.
						// If rightPart is 0, step never reaches leftPart. Either way, neither
						// division sees zero.
						if(step<leftPart){
							// The low 6 bits hold baseIndex, which is 2*(kind-1). The bits from 6
							// up hold a texture column from 0 to 63, and each half of a split edge
							// covers 32 columns. For example, leftPart 10 and step 5 give 0+16 =
							// 16 on edge 1 and 63-16 = 47 on edge 3.
							boardColors[column]=(short)((baseIndex)|(boy8+boy9*(step<<5)/leftPart)<<6);
						}else{
							boardColors[column]=(short)((baseIndex)|(boy10+boy9*(step-leftPart<<5)/rightPart)<<6);
						}
						boardFlags[column]=shade;
					}
				}
			}else{
				for(int step=clipStart;step<visibleWidth;step++){
					int depth=((step*depthStep)+(leftDepth<<10));
					int column=leftX+step;
					if(depthBuffer[column]<depth){
						depthBuffer[column]=depth;
						// For example, spanWidth 40 and step 20 give texture column (20<<6)/40 =
						// 32.
						boardColors[column]=(short)((baseIndex)|((step<<6)/spanWidth)<<6);
						boardFlags[column]=shade;
					}
				}
			}
		}
	}
	

	 // Finds the object placed on the cell and refreshes the cached block and
	 // side graphics of slot j when they changed.
	 private void selectObject(int j, int jj, int ii) {
		 	int objectType = 0;
		 	int objectWord = 0;
			byte doorNumber = 0;
		 	boolean tried = false;
		 	while (doorNumber < objectCount) {
		 		// Objects are keyed by cell as column | row<<5, which matches the 32x32 map;
		 		// column 3 on row 2 gives 67. The first match wins. With no match, slot j keeps
		 		// its old values and nothing is redrawn.
		 		if (objects[doorNumber][3] == (jj|(ii<<5))) {
		 			tried=true;
			 		break;}
		 		doorNumber++;}
		 	if (tried) {
		 		objectWord = objects[doorNumber][0];
		 		objectType = (objectWord&1023);
				attributes[j] = (objects[doorNumber][4]
					|((objectWord<<4)));
			if(objectType==15){
				// This is integer maths: a stored value of 41 gives (41+9)*8/80 = 5.
				levelValue[j]=(byte)
					((((objects[doorNumber][7]))+9)*8/80);	
				}			
			if(objectType==14){
				levelValue[j]=(byte)
					(((objects[doorNumber][7])));
				}
			
			bulletType[j]=doorNumber;}
		 	if (tried) 
		 		if ((attributes[j]^channelTimers[j])!=0) {
		 			drawBlock(
		 					objectWord,
							attributes[j]&15,0,0,j);
		 			channelTimers[j]=attributes[j];}
			if (tried) 
				if (((bulletType[j]^enemyKind[j])!=0)||
						(levelValue[j]^lastLevelValue[j])!=0) {
					if(objectType==15){
						drawSideColumns(levelValue[j],j);
					}
					if(objectType==14){
						drawRows(levelValue[j],j);
					}
					enemyKind[j]=bulletType[j];
					lastLevelValue[j]=levelValue[j];}} 
}
