import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallingPlatformTest {
	@Test
	public void platformDropsWithThePlayerDrainingHealth() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		// a column with no blocking tile down to the map's bottom measures no drop
		assertEquals(0, e.measureGap(0, 10, 0));
		Game.walkTo(17);
		Game.climb(-2);
		Game.walkTo(14);
		final int before = p.health;
		Game.walkTo(13);
		// State 5 is the fall; the platform's tile is cleared while it drops.
		assertTrue(Game.waitFor(() -> p.stateId == 5));
		assertEquals(0, e.tileMap[13][13]);
		assertTrue(Game.waitFor(() -> p.stateId != 5));
		assertTrue(p.health < before);
		// The fall takes health in steps of 3.
		assertEquals(0, (before - p.health) % 3);
		// recovered at the bottom, in the room below
		assertEquals(0, p.stateId);
		assertEquals(15, Game.row());
		Game.walkTo(14);
		Game.climb(-1);
		assertEquals(12, Game.row());
	}
}
