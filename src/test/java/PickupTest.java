import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
	@Test
	public void fireOnPickupsShowsTheirMessageAndGivesTheirReward() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		CH p = e.player;
		Game.walkTo(21);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 21));
		assertEquals(0, e.messageIndex);
		assertEquals(6, e.subMessageIndex);
		assertEquals(1, p.savedState);
		assertEquals(5, p.checkRow);
		assertEquals(1, e.markerMap[21][10]);
		Thread.sleep(1000);
		Game.press(-5);
		assertEquals(0, e.gameState);

		// the health pickup: +25 on full health stays at the maximum
		Game.walkTo(16);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 21));
		assertEquals(1, e.subMessageIndex);
		assertEquals(100, p.nextFrame);
		assertEquals(10, p.checkRow);
		Thread.sleep(1000);
		Game.press(-5);
		// gone: fire there again shoots instead
		Game.press(-5);
		assertEquals(0, e.gameState);
		assertEquals(10, p.checkRow);
		assertEquals(1, e.weapon.playerShot);
	}
}
