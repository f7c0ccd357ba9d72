/*
 * Unit tests of Weapon without the game: movement in 8-pixel steps up to the target or off screen,
 * hit boxes and damage, and camera shifts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeaponTest {
	@Test
	public void shotEndsAtItsTargetOrOffScreen() {
		Weapon w = new Weapon(176, 190);
		// At camera 100 the shot's world x is 150 and its target 190. After four updates x is 82
		// (world 182); the fifth brings it to 90 (world 190), and the sixth ends it.
		w.fire(50, (byte) 1, 100 + 90, 40, (byte) 1, (byte) 5);
		w.update(100);
		w.update(100);
		w.update(100);
		w.update(100);
		assertEquals(1, w.playerShot);
		w.update(100);
		assertEquals(90, w.shotX[0]);
		assertEquals(1, w.playerShot);
		w.update(100);
		assertEquals(0, w.playerShot);
		// Enemy shot at camera 200: x 20, 12, 4, then -4, off the left edge, so it ends on the
		// third update.
		w.fire(20, (byte) -1, 0, 40, (byte) 2, (byte) 3);
		w.update(200);
		w.update(200);
		w.update(200);
		assertEquals(0, w.enemyShot);
	}

	@Test
	public void hitReturnsDamageOnceAndEndsOnlyThatSidesShot() {
		Weapon w = new Weapon(176, 190);
		w.powerLevel = 2;
		w.fire(30, (byte) 1, 500, 40, (byte) 1, (byte) 5);
		w.fire(120, (byte) -1, 0, 60, (byte) 2, (byte) 9);
		// Owner 2's shot lies at y 60, below this box's bottom of 55.
		assertEquals(0, w.hitTest(25, 45, 30, 55, (byte) 2));
		// The player's shot spans x 30 to 36, left of the box.
		assertEquals(0, w.hitTest(100, 118, 30, 55, (byte) 1));
		// Damage 5 plus powerLevel 2; the hit ends the shot, so the next test returns 0.
		assertEquals(7, w.hitTest(25, 45, 30, 55, (byte) 1));
		assertEquals(0, w.hitTest(25, 45, 30, 55, (byte) 1));
		assertEquals(0, w.playerShot);
		assertEquals(1, w.enemyShot);
		// The enemy shot spans x 120 to 126 within 110 to 130 at y 60, and takes no powerLevel.
		assertEquals(9, w.hitTest(110, 130, 50, 75, (byte) 2));
		assertEquals(0, w.enemyShot);
	}

	@Test
	public void cameraShiftsMoveShotsOnScreenNotInTheWorld() {
		Weapon w = new Weapon(176, 190);
		w.fire(100, (byte) 1, 300, 40, (byte) 1, (byte) 5);
		w.shiftX(30);
		w.shiftY(-10);
		// shiftX(30) moves x from 100 to 70 and shiftY(-10) moves y from 40 to 50, so only the
		// moved box is hit.
		assertEquals(0, w.hitTest(95, 105, 35, 45, (byte) 1));
		assertEquals(5, w.hitTest(65, 75, 45, 55, (byte) 1));
		// Shifting by 40 keeps world x at 100; the update moves it to 68 (world 108), short of
		// 120, so it stays live.
		w.fire(100, (byte) 1, 120, 40, (byte) 1, (byte) 5);
		w.shiftX(40);
		w.update(40);
		assertEquals(1, w.playerShot);
	}
}
