import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PodTest {
	static int x(PlayerActor p) {
		return p.offsetX + p.posX;
	}

	static int y(PlayerActor p) {
		return p.offsetY + p.posY;
	}

	@Test
	public void boardFlyWithinWallsAndLand() throws Exception {
		Game.newGame();
		GEngine e = Game.engine;
		PlayerActor p = e.player;
		Game.walkTo(28);
		// 48 is the 0 key; boarding hides both pod objects and drops them from row 10's list,
		// leaving 8.
		Game.press(48);
		assertTrue(Game.waitFor(() -> p.stateId == 50));
		assertEquals(-1, e.objectTable[8][0]);
		assertEquals(-1, e.objectTable[9][0]);
		assertEquals(8, e.cellObjects[10][0]);
		Thread.sleep(1000);

		// up to the ceiling of row 5, right to the wall of column 34
		Game.press(-1, 50);
		// Tiles are 25 high: 3 pixels below the ceiling in row 5.
		assertEquals(5 * 25 + 25 + 3, y(p));
		// 0 in the air does not land
		Game.press(48);
		assertEquals(50, p.stateId);
		Game.press(-4, 50);
		// 21 wide: the wall at column 34 stops the pod one pixel short.
		assertEquals(34 * 21 - PlayerActor.slideWidth - 1, x(p));
		Game.press(-2, 50);
		assertEquals(11 * 25 - PlayerActor.crouchHeight - 3, y(p));
		final int right = x(p);
		Game.press(-3, 10);
		assertEquals(-1, p.facing);
		assertTrue(x(p) < right);

		// 0 over the floor lands: the pod stands again, facing left, and the player steps out
		Game.press(48);
		assertTrue(Game.waitFor(() -> p.stateId == 0));
		assertEquals(10, Game.row());
		// Landing puts the pod back as kinds 16 and 17 in adjacent columns of row 10, and row 10
		// lists ten objects again.
		assertEquals(16, e.objectTable[8][0]);
		assertEquals(17, e.objectTable[9][0]);
		assertEquals(e.objectTable[8][1] + 1, e.objectTable[9][1]);
		assertEquals(10, e.objectTable[9][2]);
		assertEquals(10, e.cellObjects[10][0]);
		Game.walkTo(e.objectTable[8][1] - 1);
	}
}
