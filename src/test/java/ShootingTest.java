import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShootingTest {
	@Test
	public void shotsStopAtWallsAndHitEnemiesThatShootBack() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		Game.walkTo(19);
		Game.climb(-1);
		assertEquals(8, Game.row());
		Game.walkTo(20);

		// facing right, the shot ends at the breakable wall three cells away
		Game.press(-4);
		assertEquals(1, p.facing);
		e.keyPressed(-5);
		assertTrue(Game.waitFor(() -> e.weapon.playerShot != 0));
		e.keyReleased(-5);
		int farthest = 0;
		while (e.weapon.playerShot != 0) {
			farthest = Math.max(farthest, e.weapon.shotX[0] + e.cameraX);
			Thread.sleep(5);
		}
		// The target is the wall's left edge; the shot must get past column 21 and never beyond
		// the target.
		assertEquals(22 * 21, e.weapon.shotTargetX[0]);
		assertTrue(farthest > 21 * 21 && farthest <= 22 * 21);
		// Hitting a wall scores nothing.
		assertEquals(0, p.score);

		// the enemies on the left shoot: a hit takes the player's health
		assertTrue(Game.waitFor(() -> p.health < 100));
		// crouched, the next shot passes
		assertTrue(Game.waitFor(() -> e.weapon.enemyShot == 0));
		assertTrue(Game.waitFor(() -> e.weapon.enemyShot != 0));
		// Crouching (state 3) lets the enemy shot pass.
		e.keyPressed(-2);
		final int health = p.health;
		Game.nextFrame();
		e.keyReleased(-2);
		assertEquals(3, p.stateId);
		assertTrue(Game.waitFor(() -> e.weapon.enemyShot == 0));
		Thread.sleep(1000);
		assertEquals(health, p.health);
		Game.press(-1);

		// facing left, hits take the nearest enemy's health and add its value to the score
		Game.press(-3);
		assertEquals(-1, p.facing);
		// Fire is held, so shots repeat: enemy health 10 takes two hits of 5, each adding 25.
		e.keyPressed(-5);
		assertTrue(Game.waitFor(() -> e.enemyTable[1][5] < 10));
		assertEquals(5, e.enemyTable[1][5]);
		assertEquals(25, p.score);
		assertTrue(Game.waitFor(() -> e.enemyTable[1][5] == 0));
		assertEquals(50, p.score);
		e.keyReleased(-5);
	}
}
