/*
 * Walks right and left, crouches and stands, and climbs a ladder down and up, checking facing,
 * state and that the camera follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {
	@Test
	public void walkTurnCrouchClimbAndTheCameraFollows() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		final int cameraX = e.cameraX;
		Game.walkTo(23);
		assertEquals(1, p.facing);
		assertTrue(e.cameraX > cameraX);
		// Walking right moves the camera; offsetX tracks cameraX.
		assertEquals(e.cameraX, p.offsetX);

		Game.walkTo(16);
		assertEquals(-1, p.facing);
		// Down while standing crouches (state 3); up stands again (state 0).
		Game.press(-2);
		assertEquals(3, p.stateId);
		Game.press(-1);
		assertEquals(0, p.stateId);

		Game.walkTo(17);
		final int cameraY = e.cameraY;
		Game.climb(-2);
		assertEquals(12, Game.row());
		assertEquals(17, Game.column());
		// The vertical camera catches up over many frames, so the test waits before comparing.
		Thread.sleep(1500);
		assertTrue(e.cameraY > cameraY);
		Game.climb(-1);
		assertEquals(10, Game.row());
	}
}
