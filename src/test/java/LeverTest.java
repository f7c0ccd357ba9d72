/*
 * Fires the levers at columns 34 and 35, which add their value to a total that starts at 1 on the
 * first fire and take it away on the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeverTest {
	@Test
	public void leversAddAndTakeTheirValueAndOpenTheBridgeAtTen() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		Game.walkTo(34);
		Game.press(-5);
		assertEquals(4, e.objectLimits[12]);
		Game.press(-5);
		// 1 + 3 = 4, then back to 1.
		assertEquals(1, e.objectLimits[12]);
		assertEquals(2, e.tileMap[36][10]);
		Game.press(-5);
		Game.walkTo(35);
		// 1 + 3 + 6 = 10 opens the gate and fills the gap below column 37.
		Game.press(-5);
		assertEquals(0, e.tileMap[36][10]);
		assertEquals(11, e.tileMap[37][11]);
		Game.walkTo(38);
	}
}
