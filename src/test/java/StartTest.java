/*
 * Starts the MIDlet and walks through the title screens (97): titleKind -2, then -1, which needs
 * fire once stateTimer passes 11, then 0, then the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleScreensThenMainMenu() throws Exception {
		GEngine e = Game.start();
		assertTrue(Game.waitFor(() -> e.gameState == 97 && e.titleKind == -2));
		// The first title changes on its own, with no key.
		assertTrue(Game.waitFor(() -> e.titleKind == -1));
		assertTrue(Game.waitFor(() -> e.gameState == 97 && e.titleKind == -1 && e.stateTimer > 11));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.titleKind == 0));
		assertTrue(Game.waitFor(() -> e.gameState == 97 && e.stateTimer > 11));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
		// The menu opens with the cursor on entry 0.
		assertEquals(0, e.menuIndex);
	}
}
