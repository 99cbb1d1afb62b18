import com.nokia.mid.ui.FullCanvas;

public class MainScreen extends FullCanvas implements Runnable {
	public String[] menuLabels = {
			"New Game",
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
			"(switch,live charger)" };

	public boolean dialogOpen;

	public byte _viewScale = 32;

	public short _fixedOne = 4096;

	public int _defaultRange = 2097152;

	public int _floorScale = 512;

	public int _fogLimit = 32768;

	public boolean flashing;

	public final byte[][] animationFrames;

	public int angleIndex;

	public int playerX;

	public int playerY;

	public int centerX;

	public int lastTime;

	public int scale;

	public int height;

	public int killCount;

	public int angle;

	public int hitCount;

	public byte cameraMode;

	public byte keyCount;

	public byte flashTimer;

	public byte armor;

	public byte blueKeys;

	public byte[] frameCounters;

	public short[] cosTable;

	public short[] sinTable;

	public int[][] cellBits;

	public int[][] enemyData;

	private void applyMoveState(int i, boolean flag) {
		// cases fall through to the next option when the current one is unavailable
		switch (i) {
		case 1:
			if ((cameraMode & 2) != 0 && (flag || armor != 0)) {
				flashing = false;
				keyCount = 2;
				break;
			}

		case 2:
			if ((cameraMode & 4) != 0 && (flag || blueKeys != 0)) {
				flashing = false;
				keyCount = 3;
				break;
			}
		case 3:
			if (flag || flashTimer != 0) {
				flashing = false;
				keyCount = 1;
			} else {
				if ((cameraMode & 2) != 0 && armor != 0) {
					flashing = false;
					keyCount = 2;
				}
			}
			break;

		case 0:
		default:
			break;
		}
	}

	private byte nextFrame(int i) {
		frameCounters[i]++;

		// Cycles 0 to 11, so each animationFrames row needs at least 12 entries.
		if (frameCounters[i] > 11)
			frameCounters[i] = 0;
		return animationFrames[i][frameCounters[i]];
	}

	public void projectPoint(int i, int j) {
		centerX = i - playerX;
		lastTime = playerY - j;
		int k = sinTable[angleIndex] * centerX
				- cosTable[angleIndex] * lastTime >> 8;
		int l = cosTable[angleIndex] * centerX
				+ sinTable[angleIndex] * lastTime >> 8;
		// Depths below -128 would drive the divisor 512 + l toward zero; 5461 equals 2097152 /
		// 384, the value at l = -128.
		if (l < -128)
			lastTime = 5461;
		else
			lastTime = _defaultRange / (_floorScale + l);
		// Example: l = 0 gives 2097152 / 512 = 4096, so x = 32 + k / 8 and the final scale is 4096
		// / 32 = 128.
		centerX = 32 + k * lastTime / _fogLimit;
		lastTime /= _viewScale;
	}

	public boolean projectSprite(int i, int j, int l, int i1) {
		centerX = i - playerX;
		lastTime = playerY - j;
		angle = sinTable[angleIndex] * centerX
				- cosTable[angleIndex] * lastTime >> 8;
		hitCount = cosTable[angleIndex] * centerX
				+ sinTable[angleIndex] * lastTime >> 8;
		// Points too close or beyond 8192 are rejected. On false, centerX and lastTime hold only
		// the relative offsets.
		if (hitCount < 128 || hitCount > 8192)
			return false;
		lastTime = _defaultRange / (_floorScale + hitCount);
		centerX = 64 + angle * lastTime / (_fogLimit >>> 1);
		if (l == 0)
			height = 62 + lastTime / _viewScale;
		else
			height = 62 + lastTime / _viewScale - ((l * lastTime) / _fixedOne);
		scale = (i1 * lastTime) / _fixedOne;
		// killCount keeps the unscaled depth factor because lastTime is reused below as the top
		// edge, height - scale.
		killCount = lastTime;
		lastTime = height - scale;
		return true;
	}

	public boolean hasLineOfSight(byte byte0) {
		if (dialogOpen)
			return false;
		int i = enemyData[byte0][1];
		int j = enemyData[byte0][2];
		// A vertical line has no x-slope, so this pass is skipped to avoid dividing by zero.
		if (i != playerX) {
			// The slope is in 10-bit fixed point, and positions use 256 units per cell.
			int k = ((j - playerY) << 10) / (i - playerX);
			int l = playerY - (k * playerX >> 10);
			int k2;
			int i3;
			if (playerX > i) {
				k2 = ((playerX >> 8) << 8);
				i3 = i;
			} else {
				k2 = ((i >> 8) << 8);
				i3 = playerX;
			}
			// Offsets -1 and +1 test the cells on both sides of each grid line crossed.
			for (byte byte1 = -1; byte1 < 2; byte1 += 2) {
				for (int l4 = k2; l4 > i3; l4 -= 256)
					if ((cellBits[((k * l4) >> 10) + l >> 8][l4 + byte1 >> 8] & 0x40000080) != 0)
						return false;

			}

		}
		if (j != playerY) {
			int l = ((i - playerX) << 10) / (j - playerY);
			int i1 = playerX - (l * playerY >> 10);
			int j2;
			int j3;
			if (playerY > j) {
				j2 = ((playerY >> 8) << 8);
				j3 = j;
			} else {
				j2 = ((j >> 8) << 8);
				j3 = playerY;
			}
			for (byte byte2 = -1; byte2 < 2; byte2 += 2) {
				for (int i5 = j2; i5 > j3; i5 -= 256)
					if ((cellBits[(i5 + byte2) >> 8][((l * i5) >> 10) + i1 >> 8] & 0x40000080) != 0)
						return false;

			}

		}
		return true;
	}
}
