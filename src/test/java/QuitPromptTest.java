/*
 * Opens the quit prompt (30) with the right soft key; fire on entry 0 resumes play and fire on
 * entry 1 quits with no save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitPromptTest {
	@Test
	public void rightSoftKeyAsksNoResumesYesQuits() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		Game.press(-7);
		assertEquals(30, e.gameState);
		// Fire on the first entry, no, goes back to play.
		Game.press(-5);
		assertEquals(0, e.gameState);
		Game.walkTo(21);

		Game.press(-7);
		// Down moves to the second entry, yes.
		Game.press(-2);
		assertEquals(1, e.menuIndex);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
		assertEquals(null, e.player);
		assertTrue(!e.hasSave);
	}
}
