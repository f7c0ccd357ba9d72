/*
 * Fires with sound on and checks that a tune starts, then turns sound off in the options and
 * checks that fire only queues the tune.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	@Test
	public void eventsPlayTheirTuneOnlyWithSoundOn() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		assertEquals(null, GEngine.sound);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> GEngine.sound != null));
		// 0 is the playing state of the Sound class here; pendingSound -1 means nothing waits.
		assertEquals(0, GEngine.sound.getState());
		assertEquals(-1, e.pendingSound);

		LoadGameTest.quitToMenu(e);
		// Down to OPTIONS, fire to open, fire to turn sound off, then up and fire back to the
		// menu.
		Game.press(-2);
		Game.press(-5);
		Game.press(-5);
		assertEquals(0, e.soundOn);
		Game.press(-1);
		Game.press(-5);
		Game.newGame();
		// Stopping first means state 1 shows no tune started; pendingSound keeps tune 1.
		GEngine.sound.stop();
		Game.press(-5);
		assertEquals(1, e.pendingSound);
		assertEquals(1, GEngine.sound.getState());
	}
}
