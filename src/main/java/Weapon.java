import javax.microedition.lcdui.Graphics;

/**
 * The shots in flight: one for the player (owner 1) and one for the enemies (owner 2). Shots are
 * kept in screen coordinates like the player, and each ends at the world x it was aimed at.
 */
public class Weapon {
	static byte shotStep = 8;
	static byte shotLength = 6;
	byte playerShot = 0;
	byte enemyShot = 0;
	byte powerLevel = 0;
	int screenWidth;
	int hudTop;
	int[] shotX = new int[2];
	int[] shotY = new int[2];
	int[] shotTargetX = new int[2];
	byte[] shotDir = new byte[2];
	byte[] shotDamage = new byte[2];

	public Weapon(int width, int top) {
		screenWidth = width;
		hudTop = top;
	}

	/**
	 * x and y are on screen, dir is 1 right or -1 left, targetX is the world x where the shot
	 * ends. The player's shots add powerLevel to their damage.
	 */
	public void fire(int x, byte dir, int targetX, int y, byte owner, byte damage) {
		// Owner 1 uses slot 0 and owner 2 slot 1; firing again replaces that side's shot in
		// flight.
		final int i = owner - 1;
		shotX[i] = x;
		shotY[i] = y;
		shotDir[i] = dir;
		shotTargetX[i] = targetX;
		shotDamage[i] = damage;
		if (owner == 1) {
			shotDamage[i] += powerLevel;
			playerShot = 1;
		} else {
			enemyShot = 1;
		}
	}

	byte isLive(int i) {
		return i == 0 ? playerShot : enemyShot;
	}

	void end(int i) {
		if (i == 0) {
			playerShot = 0;
		} else {
			enemyShot = 0;
		}
	}

	/** Moves each live shot a step, up to its target; a shot already at its target ends. */
	public void update(int cameraX) {
		for (int i = 0; i < 2; i++) {
			if (isLive(i) != 0) {
				// World x is screen x plus cameraX; a shot set on its target last update is drawn
				// there once more and ends now.
				if (shotX[i] + cameraX == shotTargetX[i]) {
					end(i);
					continue;
				}
				shotX[i] += shotDir[i] * shotStep;
				// A step past the target is pulled back onto it. Example: x 50, camera 100, target
				// 190: five steps of 8 give 90; the sixth update ends it.
				if ((shotX[i] + cameraX - shotTargetX[i]) * shotDir[i] > 0) {
					shotX[i] = shotTargetX[i] - cameraX;
				}
				// x equal to screenWidth still counts as on screen.
				if (shotX[i] < 0 || shotX[i] > screenWidth) {
					end(i);
				}
			}
		}
	}

	/** Ends the owner's live shot and returns its damage when it lies in the box, else 0. */
	public byte hitTest(int left, int right, int top, int bottom, byte owner) {
		final int i = owner - 1;
		// The shot spans shotLength pixels from its x; its y must lie in the box, edges included.
		if (isLive(i) != 0 && shotX[i] < right && shotX[i] + shotLength > left && shotY[i] >= top && shotY[i] <= bottom) {
			end(i);
			return shotDamage[i];
		}
		return 0;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, hudTop);
		g.setColor(0xFFE080);
		for (int i = 0; i < 2; i++) {
			if (isLive(i) != 0) {
				g.fillRect(shotX[i], shotY[i], shotLength, 2);
			}
		}
	}

	/**
	 * A camera move of d keeps shots at their world place, so screen x moves by -d; both slots
	 * move, live or not.
	 */
	public void shiftX(int d) {
		shotX[0] -= d;
		shotX[1] -= d;
	}

	public void shiftY(int d) {
		shotY[0] -= d;
		shotY[1] -= d;
	}
}
