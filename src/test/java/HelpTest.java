/*
 * Opens HELP from the main menu and scrolls its list, whose lines outnumber lineCap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpListScrollsAndReturns() throws Exception {
		Game.toMenu();
		GEngine e = Game.engine;
		// Up from entry 0 wraps to the last entry, 4, so two presses reach 3, HELP.
		Game.press(-1);
		Game.press(-1);
		assertEquals(3, e.menuIndex);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 115));
		assertEquals(GEngine.mainTexts[3], e.menuTitle);
		assertTrue(e.lineCount > e.lineCap);
		assertEquals("CONTROLS", e.menuLines[0]);
		// Up at the top keeps scrollOffset at 0: the list stops and does not wrap like the menu
		// cursor.
		Game.press(-1);
		assertEquals(0, e.scrollOffset);
		Game.press(-2);
		Game.press(-2);
		assertEquals(2, e.scrollOffset);
		Game.press(-1);
		assertEquals(1, e.scrollOffset);
		// Fire leaves the list from any scroll position.
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
	}
}
