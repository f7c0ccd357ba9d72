/*
 * Uses the horizontal switch at 23 first without and then with a use, then the vertical switch at
 * 21 in row 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwitchTest {
	@Test
	public void switchesNeedUsesThenClearTheWallAndCollectTheCoins() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		// no horizontal use: the "cannot" message, and the coins stay
		Game.walkTo(23);
		Game.fireForMessage();
		// Message 7 is CANNOT USE and sub-message 8 NEEDS HORIZ. USE.
		assertEquals(7, e.messageIndex);
		assertEquals(8, e.subMessageIndex);
		assertEquals(0, e.collectedCount);
		// The coin marker at 25 keeps its code between 13 and 15.
		assertTrue(e.markerMap[25][10] > 12 && e.markerMap[25][10] < 16);
		Game.dismiss();

		Game.walkTo(22);
		Game.fireForMessage();
		Game.dismiss();
		// The item at 22 gives the horizontal use.
		assertEquals(1, p.horizontalUses);
		Game.walkTo(23);
		Game.fireForMessage();
		assertEquals(12, e.messageIndex);
		// All three coins are taken and the use is spent.
		assertEquals(3, e.collectedCount);
		assertEquals(5 + 3 * PlayerActor.coinScore, p.score);
		assertEquals(0, p.horizontalUses);
		// The switch sets the marker at 26 to 37.
		assertEquals(37, e.markerMap[26][10]);
		Game.dismiss();

		// the vertical switch in the row above clears the breakable wall beside it
		Game.walkTo(21);
		Game.fireForMessage();
		Game.dismiss();
		assertEquals(1, p.verticalUses);
		Game.walkTo(19);
		Game.climb(-1);
		Game.walkTo(21);
		Game.press(-5);
		// The breakable wall at 22, tile code 5, becomes 0 and the vertical use is spent.
		assertEquals(0, e.tileMap[22][8]);
		assertEquals(0, p.verticalUses);
		// Walking to 23 passes where the wall stood.
		Game.walkTo(23);
	}
}
