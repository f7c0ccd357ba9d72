import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {
	@Test
	public void spikesAndTheCrusherHurt() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		Game.walkTo(17);
		Game.climb(-2);
		assertEquals(12, Game.row());

		// the crusher rises from under the player, then comes down on it: 7 a frame
		Game.walkTo(16);
		// Object 17 is the crusher at column 15; its state goes from 1 to 4 when it comes down.
		assertEquals(1, e.objectTable[17][3]);
		Game.walkTo(15);
		assertTrue(Game.waitFor(() -> e.objectTable[17][3] == 4));
		assertTrue(p.health < 100);
		// Each crush takes 7.
		assertEquals(0, (100 - p.health) % 7);

		// spikes: 7 a frame while they are up
		Game.walkTo(19);
		final int before = p.health;
		assertTrue(Game.waitFor(() -> p.health < before));
		assertEquals(before - 7, p.health);
		// Counter below 6 means the spikes are up.
		assertTrue(e.objectCounters[15] < 6);
	}
}
