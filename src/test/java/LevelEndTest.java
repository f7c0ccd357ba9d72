/*
 * Ends level 0 twice, first by firing on the exit marker and then by touching the exit object, and
 * checks that each end shows message 15 and that fire loads the next level. The first end also
 * writes the progress to record 1 of the GERSSlevel store, which the next level starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {
	@Test
	public void exitMarkerAndExitObjectEndTheLevelAndSaveTheProgress() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		// The pickup at column 21 adds score 5 and one vertical use, so the save holds values
		// other than the starting ones.
		Game.walkTo(21);
		Game.fireForMessage();
		Game.dismiss();

		// fire on the exit marker
		Game.walkTo(18);
		// The exit marker is the marker code 35 at column 18.
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 81));
		assertEquals(15, e.messageIndex);
		assertTrue(Game.waitFor(() -> e.stateTimer > 2));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 0 && e.levelIndex == 1));
		assertTrue(e.hasSave);
		RecordStore store = RecordStore.openRecordStore("GERSSlevel", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The fields are read in the order they are written; the first byte is the index of the
		// level to start next, 1.
		assertEquals(1, in.readByte());
		assertEquals(100, in.readInt());
		assertEquals(100, in.readInt());
		assertEquals(5, in.readInt());
		assertEquals(321, in.readInt());
		assertEquals(0, in.readByte());
		assertEquals(0, in.readByte());
		assertEquals(1, in.readByte());
		// the next level starts with what was saved
		assertEquals(5, e.player.score);
		assertEquals(1, e.player.verticalUses);
		assertEquals(20, Game.column());

		// touching the exit object
		e.keyPressed(-3);
		assertTrue(Game.waitFor(() -> e.gameState == 81));
		e.keyReleased(-3);
		assertEquals(12, Game.column());
		assertEquals(15, e.messageIndex);
		assertTrue(Game.waitFor(() -> e.stateTimer > 2));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 0 && e.levelIndex == 2));
	}
}
