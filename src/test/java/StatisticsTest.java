/*
 * Star toggles the statistics state (11), which ignores walking; fire also leaves it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {
	@Test
	public void starShowsThePanelStarOrFireReturns() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		Game.press(42);
		assertEquals(11, e.gameState);
		final int x = e.player.posX;
		// Right held for five frames does not move the player while the panel shows.
		Game.press(-4, 5);
		assertEquals(x, e.player.posX);
		Game.press(42);
		assertEquals(0, e.gameState);
		Game.press(42);
		assertEquals(11, e.gameState);
		Game.press(-5);
		assertEquals(0, e.gameState);
	}
}
