/*
 * Saves by ending level 0, changes more on level 1, quits, and checks that LOAD GAME restores the
 * state at the save. Then checks that NEW GAME with a save asks first and starts over at level 0,
 * keeping the best score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadGameTest {
	/**
	 * Right soft key opens the quit prompt; down moves to entry 1, yes, and fire quits to the main
	 * menu.
	 */
	static void quitToMenu(GEngine e) throws Exception {
		Game.press(-7);
		Game.press(-2);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
	}

	@Test
	public void loadContinuesTheSavedLevelAndNewGameAsksFirst() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		Game.walkTo(22);
		Game.fireForMessage();
		Game.dismiss();
		Game.walkTo(23);
		Game.fireForMessage();
		Game.dismiss();
		// The item at 22 gives the horizontal use the switch at 23 needs, and the switch takes
		// three coins: 5 plus three coin scores.
		final int score = 5 + 3 * PlayerActor.coinScore;
		assertEquals(score, e.player.bestScore);
		// shot by an enemy in the row above
		Game.walkTo(19);
		Game.climb(-1);
		assertTrue(Game.waitFor(() -> e.player.health < 100));
		Game.climb(-2);
		// The health here is what the save at the end of the level holds.
		final int health = e.player.health;
		Game.completeLevel();
		assertEquals(1, e.levelIndex);
		// what changes after the save is not kept
		Game.walkTo(21);
		Game.fireForMessage();
		Game.dismiss();
		quitToMenu(e);

		// "load" is selectable now
		Game.press(-2);
		assertEquals(1, e.menuIndex);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 0 && e.player != null));
		assertEquals(1, e.levelIndex);
		assertEquals(health, e.player.health);
		assertEquals(score, e.player.score);
		// The horizontal use was spent on the switch, and the vertical use came after the save.
		assertEquals(0, e.player.horizontalUses);
		assertEquals(0, e.player.verticalUses);
		quitToMenu(e);

		// "new game" asks first: "no" goes back, "yes" starts at level 1 keeping the best score
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 105));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 100));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 105));
		// Down then fire picks the second entry, which starts the two story chapters.
		Game.press(-2);
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 115));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 115 && e.menuTitle == GEngine.mainTexts[15]));
		Game.press(-5);
		assertTrue(Game.waitFor(() -> e.gameState == 0 && e.player != null));
		assertEquals(0, e.levelIndex);
		assertEquals(0, e.player.score);
		// The score starts at 0, but bestScore keeps the value from the earlier run.
		assertEquals(score, e.player.bestScore);
	}
}
