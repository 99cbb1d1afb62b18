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
	public byte automap[][]=new byte[32][32];
	public Image image;
	public int angleIndex;
	public int projectX;
	public int projectDepth;
	public byte channelEntities[];
	public byte drawnEntities[];
	public byte channelStates[];
	public byte drawnStates[];
	public int channelPanelKeys[];
	public int drawnPanelKeys[];
	public byte wallCount;
	public byte objectCount;
	public byte ownedWeapons;
	public byte pendingY[];
	public byte pendingX[];
	public int depthBuffer[];
	public int columnInfo[];
	public byte columnShade[];
	public int textureAtlas[][];
	public int spriteFramePixels[];
	public int weaponSprite[];
	public int shadedWeapon[];
	public int muzzleFlash[];
	public int crosshair[];
	public int portalIndex[];
	public int keyIndex[];
	public int cellBits[][];
	public int objects[][];

	public void drawSideColumns(int state, int slot) {
		// A slot owns textureAtlas rows 26+2*slot and 27+2*slot. This method writes 27+2*slot, and
		// after nine lines it also writes 26+2*slot.
		int idx = 26+2 * slot;
		idx++;
		// Lines come from portalIndex rows 4 to 14, nine pixels wide. state 2 to 11 copies
		// 11-state lines into one buffer only, state 0 or 1 takes the split path, and a state above
		// 11 copies nothing.
		if (11-state < 10) {
			for (int i = 0; i < 11-state; i++) {
				for (int j = 0; j < 9; j++) {
					textureAtlas[idx][(8-i)*64+j+27] 
							= portalIndex[(i+4)*9+j];
				}
			}
		} else {
			// The first nine lines fill rows 8 down to 0, and the remaining lines start at row 0
			// of the other buffer.
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					textureAtlas[idx][(8-i)*64+j+27] 
							= portalIndex[(i+4)*9+j];
				}
			}
			for (int i = 9; i < 11-state; i++) {
				for (int j = 0; j < 9; j++) {
					textureAtlas[idx-1][(i-16+7)*64+j+27]
							= portalIndex[(i+4)*9+j];
				}
			}
		}
	}

	public void drawRows(int state, int slot) {
		int idx = 26+2 * slot;
		// State 0 copies keyIndex lines in order, and any other value copies them upside down. The
		// first 13 copied lines go to buffer 26+2*slot and the last two go to rows 1 and 0 of the
		// next buffer.
		if (state == 0) {
			for (int i = 2; i < 15; i++) {
				for (int j = 0; j < 6; j++) {
					textureAtlas[idx][
							(i-2)*64+j+17] 
							= keyIndex[i*6+j];
				}
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 6; j++) {
					textureAtlas[idx+1][(1-i)*64+j+17]
							= keyIndex[i*6+j];
				}
			}
		} else {
			for (int i = 2; i < 15; i++) {
				for (int j = 0; j < 6; j++) {
					textureAtlas[idx][
							(i-2)*64+j+17] 
							= keyIndex[(14-i)*6+j];
				}
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 6; j++) {
					textureAtlas[idx+1][(1-i)*64+j+17]
							= keyIndex[(14-i)*6+j];
				}
			}
		}
	}

	/**
	 * Each call allocates fresh buffers, and a value other than 1, 2 or 3 leaves them all zero.
	 * The sheet holds the 36x25 weapon sprite at x 0, the 15x15 crosshair at x 36 and the 21x22
	 * muzzle flash at x 51. Each region is read with a scan length equal to its width, so it
	 * packs tightly into its array.
	 */
	public void loadTileImages(int weapon) {
		weaponSprite = new int[900];
		shadedWeapon = new int[900]; 
		muzzleFlash = new int[462];
		crosshair = new int[225];
		if (weapon == 1) {
			try {
				image=Image.createImage("/z1.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(weaponSprite,0, 36 ,0,0, 36, 25);
			image.getRGB(crosshair,0, 15 ,36,0, 15,15);
			for (int g=0; g<weaponSprite.length; g++)
			{
			 	// getRGB returns ARGB ints, so 0 makes the pixel fully transparent.
			 	if ( weaponSprite[g] == -524288) {
			 		weaponSprite[g] = 0;
			 	}
			 }
			for (int g=0; g<crosshair.length; g++)
			{
			 	if ( crosshair[g] == -524288) {
			 		crosshair[g] = 0;
			 		}
			 	if ( crosshair[g] == -16777216) {
			 		crosshair[g]=-1610547456;
			 		}
			}
			image.getRGB(muzzleFlash,0, 21 ,51,0, 21,22);
			image=null;
			for (int g=0; g<muzzleFlash.length; g++)
			{
			 	if ( muzzleFlash[g] == -524288) {
			 		muzzleFlash[g] = 0;
			 		}
			 	if ( muzzleFlash[g] == -524040) {
			 		muzzleFlash[g] = 552624160;
			 		}
			 	if ( muzzleFlash[g] == -459776) {
			 		muzzleFlash[g] = 1626365984;
			 		}
			 	if ( muzzleFlash[g] == -16712704) {
			 		muzzleFlash[g] = -1863282656;
			 		}
			 	if ( muzzleFlash[g] == -16776968) {
			 		muzzleFlash[g] = -1325400320;
			 		}
			}
			// This sets bit 0 and leaves the other weapon bits alone; weapons 2 and 3 use bits 1
			// and 2.
			ownedWeapons = (byte) ((ownedWeapons&~1)+1);
		}
		if (weapon == 2) {
			try {
				image=Image.createImage("/z2.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(weaponSprite,0, 36 ,0,0, 36, 25);
			image.getRGB(crosshair,0, 15 ,36,0, 15, 15);
			image.getRGB(muzzleFlash,0, 21 ,51,0, 21, 22);
			image=null;
			for (int g=0; g<weaponSprite.length; g++)
			{
			 	if ( weaponSprite[g] == -524288) {
			 		weaponSprite[g] = 0;
			 	}
			 }
			for (int g=0; g<crosshair.length; g++)
			{
			 	if ( crosshair[g] == -524288) {
			 		crosshair[g] = 0;
			 		}
			 	if ( crosshair[g] == -16777216) {
			 		crosshair[g]=-1610547456;
			 		}
			}
			for (int g=0; g<muzzleFlash.length; g++)
			{
			 	if ( muzzleFlash[g] == -524288) {
			 		muzzleFlash[g] = 0;
			 		}
			 	if ( muzzleFlash[g] == -524040) {
			 		muzzleFlash[g] = 552624160;
			 		}
			 	if ( muzzleFlash[g] == -459776) {
			 		muzzleFlash[g] = 1626365984;
			 		}
			 	if ( muzzleFlash[g] == -16712704) {
			 		muzzleFlash[g] = -1863282656;
			 		}
			 	if ( muzzleFlash[g] == -16776968) {
			 		muzzleFlash[g] = -1325400320;
			 		}
			}
			ownedWeapons = (byte) ((ownedWeapons&~2)+2);
		}
		if (weapon == 3) {
			try {
				image=Image.createImage("/z3.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(weaponSprite,0, 36 ,0,0, 36, 25);
			image.getRGB(crosshair,0, 15 ,36,0, 15, 15);
			image.getRGB(muzzleFlash,0, 21 ,51,0, 21, 22);
			image=null;
			for (int g=0; g<weaponSprite.length; g++)
			{
			 	if ( weaponSprite[g] == -524288) {
			 		weaponSprite[g] = 0;
			 	}
			 }
			for (int g=0; g<crosshair.length; g++)
			{
			 	if ( crosshair[g] == -524288) {
			 		crosshair[g] = 0;
			 		}
			 	if ( crosshair[g] == -16777216) {
			 		crosshair[g]=-1610547456;
			 		}
			}
			for (int g=0; g<muzzleFlash.length; g++)
			{
			 	if ( muzzleFlash[g] == -524288) {
			 		muzzleFlash[g] = 0;
			 		}
			 	if ( muzzleFlash[g] == -524040) {
			 		muzzleFlash[g] = 552624160;
			 		}
			 	if ( muzzleFlash[g] == -459776) {
			 		muzzleFlash[g] = 1626365984;
			 		}
			 	if ( muzzleFlash[g] == -16712704) {
			 		muzzleFlash[g] = -1863282656;
			 		}
			 	if ( muzzleFlash[g] == -16776968) {
			 		muzzleFlash[g] = -1325400320;
			 		}
			}
			ownedWeapons = (byte) ((ownedWeapons&~4)+4);
		}
	}

	public void loadOverlayImage(int atlas) {
		if (atlas==1) {
			try {
				image=Image.createImage("/oS2.png");
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			// spriteFramePixels must already hold 704 ints for this sheet and 720 for the other. Value 3
			// reads the lower 15 lines of the same sheet that value 2 reads.
			image.getRGB(spriteFramePixels,0, 32 ,0,0, 32, 22); 
			
		}
		if (atlas==2) {
			try {
				image=Image.createImage("/oS1.png");
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(spriteFramePixels,0, 48 ,0,0, 48, 15); 
			
		}
		if (atlas==3) {
			try {
				image=Image.createImage("/oS1.png");	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
			image.getRGB(spriteFramePixels,0, 48 ,0,15, 48, 15); 
		}	
	}
	
	
	 // Marks each listed cell as visited and draws the cell edges that face the current view angle.
	 private void renderCells() {
			for (byte i = 0; i < wallCount; i++) {			
				// The cell is marked even when angleIndex is outside 0-47 and no edge is drawn.
				automap[pendingY[i]][pendingX[i]]=2;
				switch(angleIndex)
				{
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<5)>>>28)!=0)
						drawSpan(4,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<28)>>>28)!=0)
						drawSpan(1,pendingX[i],pendingY[i]);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<5)>>>28)!=0)
						drawSpan(4,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<28)>>>28)!=0)
						drawSpan(1,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<12)>>>28)!=0)
						drawSpan(3,pendingX[i],pendingY[i]);
					break;
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<28)>>>28)!=0)
						drawSpan(1,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<19)>>>28)!=0)
						drawSpan(2,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<5)>>>28)!=0)
						drawSpan(4,pendingX[i],pendingY[i]);
					break;
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<19)>>>28)!=0)
						drawSpan(2,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<12)>>>28)!=0)
						drawSpan(3,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<28)>>>28)!=0)
						drawSpan(1,pendingX[i],pendingY[i]);
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<28)>>>28)!=0)
						drawSpan(1,pendingX[i],pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<19)>>>28)!=0)
						drawSpan(2,pendingX[i],pendingY[i]);
					break; 
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<19)>>>28)!=0)
						drawSpan(2,(pendingX[i]),pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<12)>>>28)!=0)
						drawSpan(3,(pendingX[i]),pendingY[i]);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<12)>>>28)!=0)
						drawSpan(3,(pendingX[i]),pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<5)>>>28)!=0)
						drawSpan(4,(pendingX[i]),pendingY[i]);
					break;
				case 0:
				case 1:
				case 2:
				    case 45:
				    case 46:
				    case 47:
				case 3:
					if(((cellBits[pendingY[i]][(pendingX[i])]<<12)>>>28)!=0)
						drawSpan(3,(pendingX[i]),pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<5)>>>28)!=0)
						drawSpan(4,(pendingX[i]),pendingY[i]);
					if(((cellBits[pendingY[i]][(pendingX[i])]<<19)>>>28)!=0)
						drawSpan(2,(pendingX[i]),pendingY[i]);
					break;
				default:
					break;
				}
			}	
		} 
	
	// Projects one edge of a cell and fills the depth, column and shade buffers
	// for the screen columns that edge covers.
	private void drawSpan(int spanType,int col,int row){
		int kindShift = 0;
		int x1Offset = 0;
		int y1Offset = 0;
		int x2Offset = 0;
		int y2Offset = 0;
		int midXOffset = 0;
		int midYOffset = 0;
		int shadeShift = 0;
		
		int leftTexBase = 0;
		int texStep = 0;
		int rightTexBase = 0;

		// A cell is 256 units wide. The edges run (0,0)-(256,0), (256,0)-(256,256),
		// (256,256)-(0,256) and (0,256)-(0,0), and the middle offsets give each edge's halfway
		// point. leftTexBase, texStep and rightTexBase make edges 3 and 4 take their texture
		// columns in reverse.
		switch(spanType){
		case 1:
			kindShift=28;	//type bits
			x1Offset=0;	
			y1Offset=0;	
			x2Offset=256;	
			y2Offset=0;	
			midXOffset=128;	
			midYOffset=0;	
			shadeShift=25;	//shade bits
			leftTexBase=0;	
			texStep=1;	
			rightTexBase=32;	
			break;
		case 2:
			kindShift=19;	//type bits
			x1Offset=256;	
			y1Offset=0;	
			x2Offset=256;	
			y2Offset=256;	
			midXOffset=256;	
			midYOffset=128;	
			shadeShift=16;	//shade bits
			leftTexBase=0;	
			texStep=1;	
			rightTexBase=32;	
			break;
		case 3:
			kindShift=12;	//type bits
			x1Offset=256;	
			y1Offset=256;	
			x2Offset=0;	
			y2Offset=256;	
			midXOffset=128;	
			midYOffset=256;	
			shadeShift=9;	//shade bits
			leftTexBase=63;	
			texStep=-1;	
			rightTexBase=31;	
			break;
		case 4:
			kindShift=5;	//type bits
			x1Offset=0;	
			y1Offset=256;	
			x2Offset=0;	
			y2Offset=0;	
			midXOffset=0;	
			midYOffset=128;	
			shadeShift=2;	//shade bits
			leftTexBase=63;	
			texStep=-1;	
			rightTexBase=31;	
			break;
		default:
			break;
		}
		// Each edge owns a 4-bit kind and a 3-bit shade in the cell word: edge 1 uses bits 0-3 and
		// 4-6, edge 2 uses 9-12 and 13-15, edge 3 uses 16-19 and 20-22, and edge 4 uses 23-26 and
		// 27-29. renderCells skips kind 0.
		int spanKind=((cellBits[row][(col)]<<kindShift)>>>28);
		int midX=0;
		boolean hasMidpoint=false;

		switch(spanKind){
		case 6:
			hasMidpoint=true;
			break;
		case 7:
		case 8:
			updateTrigger(spanKind,col,row);
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			updateZone(spanKind,col,row);
			hasMidpoint=true;
			break;
		case 14:
		case 15:
			selectObject(spanKind-14,col,row);
			break;
		default:
			break;
		}
		int baseTile=spanKind-1;
		int baseIndex=baseTile<<1;
		int cellX = col << 8;
		int cellY = row << 8;
		
		// Each projected point is copied out of projectX and projectDepth before the next
		// projectPoint call.
		projectPoint(cellX+x1Offset,cellY+y1Offset);
		int rightX=projectX;
		int rightDepth=projectDepth;
		projectPoint(cellX+x2Offset,cellY+y2Offset);
		int leftX=projectX;
		int leftDepth=projectDepth;
		if(hasMidpoint){
			projectPoint(cellX+midXOffset,cellY+midYOffset);	
			midX=projectX;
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
			byte shade=(byte)(((cellBits[row][(col)]<<shadeShift)>>>29));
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
							columnInfo[column]=(short)((baseIndex)|(leftTexBase+texStep*(step<<5)/leftPart)<<6);
						}else{
							columnInfo[column]=(short)((baseIndex)|(rightTexBase+texStep*(step-leftPart<<5)/rightPart)<<6);
						}
						columnShade[column]=shade;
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
						columnInfo[column]=(short)((baseIndex)|((step<<6)/spanWidth)<<6);
						columnShade[column]=shade;
					}
				}
			}
		}
	}
	

	 // Finds the object placed on the cell and refreshes the cached block and
	 // side graphics of the slot when they changed.
	 private void selectObject(int slot, int col, int row) {
		 	int objectType = 0;
		 	int objectWord = 0;
			byte objectIndex = 0;
		 	boolean found = false;
		 	while (objectIndex < objectCount) {
		 		// Objects are keyed by cell as column | row<<5, which matches the 32x32 map;
		 		// column 3 on row 2 gives 67. The first match wins. With no match, the slot keeps
		 		// its old values and nothing is redrawn.
		 		if (objects[objectIndex][3] == (col|(row<<5))) {
		 			found=true;
			 		break;}
		 		objectIndex++;}
		 	if (found) {
		 		objectWord = objects[objectIndex][0];
		 		objectType = (objectWord&1023);
				channelPanelKeys[slot] = (objects[objectIndex][4]
					|((objectWord<<4)));
			if(objectType==15){
				// This is integer maths: a stored value of 41 gives (41+9)*8/80 = 5.
				channelStates[slot]=(byte)
					((((objects[objectIndex][7]))+9)*8/80);	
				}			
			if(objectType==14){
				channelStates[slot]=(byte)
					(((objects[objectIndex][7])));
				}
			
			channelEntities[slot]=objectIndex;}
		 	if (found) 
		 		if ((channelPanelKeys[slot]^drawnPanelKeys[slot])!=0) {
		 			drawBlock(
		 					objectWord,
							channelPanelKeys[slot]&15,0,0,slot);
		 			drawnPanelKeys[slot]=channelPanelKeys[slot];}
			if (found) 
				if (((channelEntities[slot]^drawnEntities[slot])!=0)||
						(channelStates[slot]^drawnStates[slot])!=0) {
					if(objectType==15){
						drawSideColumns(channelStates[slot],slot);
					}
					if(objectType==14){
						drawRows(channelStates[slot],slot);
					}
					drawnEntities[slot]=channelEntities[slot];
					drawnStates[slot]=channelStates[slot];}} 
}
