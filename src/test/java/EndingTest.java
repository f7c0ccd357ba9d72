/*
 * Completes the ten levels one after another with completeLevel, then checks that the tenth opens
 * the closing chapter screen (115), whose first line is THE CORE IS, and that fire returns to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	@Test
	public void completingTheTenthLevelShowsTheEndingThenTheMenu() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		for (int level = 0; level < 10; level++) {
			assertEquals(level, e.levelIndex);
			Game.completeLevel();
		}
		assertTrue(Game.waitFor(() -> e.gameState == 115));
		// mainTexts[16] is THE END in the strings MakeResources writes.
		assertEquals(GEngine.mainTexts[16], e.menuTitle);
		assertEquals("THE CORE IS", e.menuLines[0]);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
	}
}
