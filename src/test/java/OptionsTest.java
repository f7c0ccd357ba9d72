/*
 * Toggles sound and cycles difficulty in the options screen (110), then builds a second GEngine to
 * show that its constructor reads the saved options back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void soundAndDifficultySavedAndReadOnNextStart() throws Exception {
		Game.toMenu();
		GEngine e = Game.engine;
		assertEquals(1, e.soundOn);
		assertEquals(0, e.difficulty);
		Game.press(-2);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 110));
		// Fire on the first entry toggles sound from 1 to 0.
		Game.press(-5);
		assertEquals(0, e.soundOn);
		Game.press(-2);
		// Each fire on DIFFICULTY steps 0, 1, 2, then wraps to 0: two fires from 0 give 2.
		Game.press(-5);
		Game.press(-5);
		assertEquals(2, e.difficulty);
		Game.press(-5);
		assertEquals(0, e.difficulty);
		Game.press(-5);
		assertEquals(1, e.difficulty);
		// Down to the last entry, whose fire returns to the menu.
		Game.press(-2);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));

		GEngine next = new GEngine((SeventhSpace) Game.midlet);
		assertEquals(0, next.soundOn);
		assertEquals(1, next.difficulty);
	}
}
