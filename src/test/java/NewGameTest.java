/*
 * Starts a new game and checks what level 0's file gives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void storyThenLoadingThenLevelOneWithItsPanel() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		assertEquals(0, e.levelIndex);
		// The panel takes the bottom 30 pixels.
		assertEquals(e.screenHeight - 30, e.hudTop);
		assertEquals(20, Game.column());
		assertEquals(10, Game.row());
		assertEquals(100, e.player.health);
		// Three coin markers, 13 to 15, in row 10.
		assertEquals(3, e.totalCoins);
		// Row 8 lists two enemies; enemy 1's value, field 4, is 5.
		assertEquals(2, e.rowEnemies[8][0]);
		assertEquals(5, e.enemyTable[1][4]);
		assertTrue(e.backgroundImage != null && e.weapon != null);
		assertEquals(0, e.needsRedraw);
	}
}
