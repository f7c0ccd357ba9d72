/*
 * Fires on two items in row 10 and checks their message, reward and removal.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {
	@Test
	public void fireOnPickupsShowsTheirMessageAndGivesTheirReward() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		Game.walkTo(21);
		Game.fireForMessage();
		assertEquals(0, e.messageIndex);
		// Sub-message 6 is +1 VERTICAL USE in the resource strings.
		assertEquals(6, e.subMessageIndex);
		assertEquals(1, p.verticalUses);
		assertEquals(5, p.score);
		// The item's marker, 12 in the level file, becomes 1 once taken.
		assertEquals(1, e.markerMap[21][10]);
		Game.dismiss();

		// the health pickup: +25 on full health stays at the maximum
		Game.walkTo(16);
		Game.fireForMessage();
		assertEquals(1, e.subMessageIndex);
		assertEquals(100, p.health);
		assertEquals(10, p.score);
		Game.dismiss();
		// gone: fire there again shoots instead
		Game.press(-5);
		assertEquals(0, e.gameState);
		assertEquals(10, p.score);
		assertEquals(1, e.weapon.playerShot);
	}
}
