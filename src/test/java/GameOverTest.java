/*
 * Walks down the ladder at 17 and onto the spikes at column 19 of row 12 until health drops below
 * 1, then checks the game-over state (91) and its message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void outOfHealthShowsTheMessageThenTheMainMenu() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		Game.walkTo(17);
		Game.climb(-2);
		Game.walkTo(19);
		assertTrue(Game.waitFor(() -> e.gameState == 91));
		assertTrue(e.player.health < 1);
		// Message 14 is OUT OF HEALTH in the resource strings.
		assertEquals(14, e.messageIndex);
		// Fire is pressed only once stateTimer passes 2.
		assertTrue(Game.waitFor(() -> e.stateTimer > 2));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
		// Fire on game over leaves no player and no save.
		assertEquals(null, e.player);
		assertTrue(!e.hasSave);
	}
}
