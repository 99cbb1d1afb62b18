/*
 * Projects world points and sprites onto the screen for a player at playerX/playerY facing
 * angleIndex. Results go into shared fields (projectX, projectDepth, height, scale, depthFactor),
 * which callers read right after each call. hasClearSight checks cellFlags grid cells between the
 * player and an object. selectWeapon picks the next weapon from ownership bits and ammo counts,
 * and nextPatternValue steps cycles through cycleTable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable
{
	public Player player;
	public boolean reactorOff;
	
	public byte depthDivisor=32;
	public short scaleFactor=256<<4;
	public int focalLength=256<<13;
	public int depthOffset=256<<1;
	public int fadeLevel=256<<7;
	public boolean weaponRaising;
	public final byte[][] cycleTable;
	public int angleIndex;
	public int playerX,playerY;
	public int projectX,projectDepth;
	
	public int scale;
	public int height;
	public int depthFactor;
	
	public int lateral;
	public int depth;
	public byte ownedWeapons;
	public byte nextWeapon;
	public byte ammo1;
	public byte ammo2;
	public byte ammo3;
	public byte[] cycleIndex;
	public short[] sinTable;
	public short[] cosTable;
	public int[][] cellFlags;
	public int[][] objects;
	
	private void selectWeapon(int weapon,boolean ignoreAmmo)
	{
		switch(weapon)
		{
			case 0: break;
			case 1:
				// Cases fall through: if a choice lacks its ability bit or supply, the next case
				// is tried. ignoreAmmo skips only the supply checks, never the ability bits.
				if((ownedWeapons&2)!=0)
				if(ignoreAmmo||ammo2!=0)
				{
					weaponRaising=false;
					nextWeapon=2;
					break;
				}
			case 2:
				if((ownedWeapons&4)!=0)
				if(ignoreAmmo||ammo3!=0)
				{
					weaponRaising=false;
					nextWeapon=3;
					break;
				}
			case 3:
				// Weapon 1 needs no ownership bit. The final retry of weapon 2 checks ammo2 even
				// when ignoreAmmo is set.
				if(ignoreAmmo||ammo1!=0)
				{
					weaponRaising=false;
					nextWeapon=1;
					break;
				}
				if((ownedWeapons&2)!=0)
				if(ammo2!=0)
				{
					weaponRaising=false;
					nextWeapon=2;
					break;
				}
		}
	}
	private byte nextPatternValue(int index)
	{
		// The index wraps after 11, so each cycleTable row needs at least 12 entries. The first
		// call returns entry 1.
		cycleIndex[index]++;
		if(cycleIndex[index]>11)
		cycleIndex[index]=0;
		return cycleTable[index][cycleIndex[index]];
	}
	
	public void projectPoint(int worldX,int worldY)
	{
		projectX=worldX-playerX;
		projectDepth=playerY-worldY;
		// Table values carry 8 fraction bits, so >>8 returns the rotated offsets to world units.
		int rotX=(cosTable[angleIndex]*projectX-sinTable[angleIndex]*projectDepth)>>8;
		int rotZ=(sinTable[angleIndex]*projectX+cosTable[angleIndex]*projectDepth)>>8;
		// The clamp keeps the divisor at least 384. 5461 is focalLength/384, the value at the
		// cutoff. With rotZ 0, the depth is 4096, projectX is 32+rotX/8, and projectDepth ends as
		// 128.
		if(rotZ<-128)
		projectDepth=5461;
		else
		projectDepth=focalLength/(depthOffset+rotZ);
		projectX=32+((rotX*projectDepth)/fadeLevel);
		projectDepth/=depthDivisor;
	}
	public boolean projectSprite(int worldX,int worldY,int offsetY,int spriteHeight)
	{
		projectX=worldX-playerX;
		projectDepth=playerY-worldY;
		lateral=cosTable[angleIndex]*projectX-sinTable[angleIndex]*projectDepth>>8;
		depth=sinTable[angleIndex]*projectX+cosTable[angleIndex]*projectDepth>>8;
		// With depth 512, projectDepth is 2048, projectX is 64+lateral/8, height is 126-offsetY/2,
		// and scale is spriteHeight/2.
		if(depth<128||depth>128<<6)
		return false;
		projectDepth=focalLength/(depthOffset+depth);
		projectX=64+((lateral*projectDepth)/(fadeLevel>>>1));
		height=offsetY==0?62+(projectDepth/depthDivisor):62+(projectDepth/depthDivisor)-((offsetY*projectDepth)/scaleFactor);
		scale=(spriteHeight*projectDepth)/scaleFactor;
		depthFactor=projectDepth;
		// projectDepth is reused for the sprite top, while depthFactor keeps the raw factor.
		projectDepth=height-scale;
		return true;
	}
	
	public boolean hasClearSight(byte objectIndex)
	{
		if(reactorOff)
		return false;
		int targetX=objects[objectIndex][1];
		int targetY=objects[objectIndex][2];
		if(targetX!=playerX)
		{
			int slope=((targetY-playerY)<<10)/(targetX-playerX);
			int intercept=playerY-((slope*playerX)>>10);
			int start=playerX>targetX?(playerX>>8)<<8:(targetX>>8)<<8;
			int end=playerX>targetX?targetX:playerX;
			// side -1 and +1 test the cells on both sides of each grid line.
			for(byte side=-1;side<2;side+=2)
			{
				for(int x=start;x>end;x-=256)
				{
					// cells with either blocking flag bit stop the line of sight
					if((cellFlags[(((slope*x)>>10)+intercept)>>8][(x+side)>>8]&1073741952)!=0)
					return false;
				}
			}
		}
		if(targetY!=playerY)
		{
			int slope=((targetX-playerX)<<10)/(targetY-playerY);
			int intercept=playerX-((slope*playerY)>>10);
			int start=playerY>targetY?(playerY>>8)<<8:(targetY>>8)<<8;
			int end=playerY>targetY?targetY:playerY;
			for(byte side=-1;side<2;side+=2)
			{
				for(int y=start;y>end;y-=256)
				{
					if((cellFlags[(y+side)>>8][(((slope*y)>>10)+intercept)>>8]&1073741952)!=0)
					return false;
				}
			}
		}
		return true;
	}
}
