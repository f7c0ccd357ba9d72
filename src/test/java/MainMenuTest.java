/*
 * Moves the main menu cursor with no save and checks that it wraps both ways, skips LOAD GAME and
 * that EXIT ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
	@Test
	public void cursorWrapsSkipsLoadAndExitDestroys() throws Exception {
		Game.toMenu();
		GEngine e = Game.engine;
		assertTrue(!e.hasSave);
		Game.press(-1);
		assertEquals(4, e.menuIndex);
		Game.press(-2);
		assertEquals(0, e.menuIndex);
		// Down from 0 skips entry 1, LOAD GAME, because hasSave is false.
		Game.press(-2);
		assertEquals(2, e.menuIndex);
		Game.press(-1);
		assertEquals(0, e.menuIndex);
		Game.press(-1);
		assertEquals(4, e.menuIndex);
		// Fire on EXIT (4) leaves the MIDlet with no context in the emulator.
		Game.press(-5);
		assertTrue(Game.waitFor(() -> MIDletBridge.getMIDletContext(Game.midlet) == null));
	}
}
