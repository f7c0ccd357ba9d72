import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once in this JVM, as the phone does, and drives its keys. */
public class Game {
	static MIDlet midlet;
	static GEngine engine;

	static GEngine start() throws Exception {
		if (engine == null) {
			// Runs only once per JVM, so every test shares this engine; record stores live in
			// memory, so saves last only for this JVM.
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SeventhSpace"});
			// Up to 20 seconds for GEngine to become the current display.
			long end = System.currentTimeMillis() + 20000;
			while (engine == null && System.currentTimeMillis() < end) {
				midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GEngine) {
					engine = (GEngine) Display.getDisplay(midlet).getCurrent();
				}
				Thread.sleep(50);
			}
		}
		return engine;
	}

	interface Check {
		boolean ok();
	}

	/** Waits for the condition, at most ten seconds. */
	static boolean waitFor(Check c) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (c.ok()) {
				return true;
			}
			Thread.sleep(10);
		}
		// One last check, so a condition met at the deadline still counts.
		return c.ok();
	}

	/** Waits for the next frame to start, then for its update to be done. */
	static void nextFrame() throws InterruptedException {
		// frameStartMillis changes when a frame starts; the 50 ms sleep assumes the frame's update
		// finishes within it.
		long frame = engine.frameStartMillis;
		long end = System.currentTimeMillis() + 2000;
		while (engine.frameStartMillis == frame && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		Thread.sleep(50);
	}

	/** Holds a key for exactly the given number of frames, then lets one more frame run. */
	static void press(int keyCode, int frames) throws InterruptedException {
		// Starting on a frame boundary makes the key count whole frames.
		nextFrame();
		engine.keyPressed(keyCode);
		for (int i = 0; i < frames; i++) {
			nextFrame();
		}
		engine.keyReleased(keyCode);
		nextFrame();
	}

	static void press(int keyCode) throws InterruptedException {
		press(keyCode, 1);
	}

	/** Skips the three title screens with fire and waits for the main menu. */
	static void toMenu() throws Exception {
		start();
		while (engine.gameState != 100) {
			// A title screen takes fire only once stateTimer passes 11; any other wait here means
			// the menu is up.
			if (!waitFor(() -> engine.gameState == 97 && engine.stateTimer > 11 || engine.gameState == 100)) {
				throw new AssertionError("no title screen");
			}
			if (engine.gameState == 97) {
				press(-5);
			}
		}
	}

	/** From the main menu: new game, through both story chapters, to level 1 in play. */
	static void newGame() throws Exception {
		toMenu();
		press(-5);
		for (int chapter = 1; chapter <= 2; chapter++) {
			final int c = chapter;
			// Compared by reference: menuTitle must be the very string from mainTexts, 13 then 15.
			if (!waitFor(() -> engine.gameState == 115 && engine.menuTitle == GEngine.mainTexts[11 + 2 * c])) {
				throw new AssertionError("no story chapter " + chapter);
			}
			press(-5);
		}
		if (!waitFor(() -> engine.gameState == 0 && engine.player != null)) {
			throw new AssertionError("no level");
		}
	}

	/** The map column of the player's head, which objects and switches test. */
	static int column() {
		return (engine.player.offsetX + engine.player.posX + PlayerActor.headOffset) / engine.tileWidth;
	}

	/** The map row the player stands in. */
	static int row() {
		return (engine.player.offsetY + engine.player.posY + PlayerActor.standHeight) / engine.tileHeight;
	}

	/** Walks until the head is in the column, about the middle of the cell. */
	static void walkTo(int col) throws Exception {
		for (int tries = 0; tries < 6 && !atMiddle(col); tries++) {
			// Right (-4) while left of the column, or in it but left of x 7 within the 21-pixel
			// cell; else left (-3).
			final int key = column() < col || column() == col && engine.player.offsetX + engine.player.posX + PlayerActor.headOffset < col * 21 + 7 ? -4 : -3;
			engine.keyPressed(key);
			// Also waits for the facing, since a press against the facing first turns the player.
			waitFor(() -> atMiddle(col) && engine.player.facing == (key == -4 ? 1 : -1));
			engine.keyReleased(key);
			waitFor(() -> engine.player.actionState == 0);
			nextFrame();
		}
		// Six tries; still in another column is a failure.
		if (column() != col) {
			throw new AssertionError("cannot walk to column " + col + ", at " + column());
		}
	}

	static boolean atMiddle(int col) {
		final int x = engine.player.offsetX + engine.player.posX + PlayerActor.headOffset - col * 21;
		// The middle 12 pixels of a 21-pixel cell, offsets 5 to 16.
		return x >= 5 && x <= 16;
	}

	/** Climbs a ladder with up (-1) or down (-2) until the player stands again. */
	static void climb(int key) throws Exception {
		engine.keyPressed(key);
		waitFor(() -> engine.player.stateId == 1);
		waitFor(() -> engine.player.stateId == 0);
		engine.keyReleased(key);
		nextFrame();
	}

	/** Fire on an object that answers with a message; waits until the message can be dismissed. */
	static void fireForMessage() throws Exception {
		press(-5);
		if (!waitFor(() -> engine.gameState == 21 && engine.stateTimer > 10)) {
			throw new AssertionError("no message");
		}
	}

	/** Fire on the message: back to play. */
	static void dismiss() throws Exception {
		press(-5);
		if (engine.gameState != 0) {
			throw new AssertionError("message not dismissed");
		}
	}

	/** Fire on the exit marker left of the start, then fire on the message: the next level. */
	static void completeLevel() throws Exception {
		final int level = engine.levelIndex;
		walkTo(18);
		press(-5);
		// Fire on the message counts only once stateTimer passes 2.
		if (!waitFor(() -> engine.gameState == 81 && engine.stateTimer > 2)) {
			throw new AssertionError("level not complete");
		}
		press(-5);
		// After the last level the ending (115) comes instead of the next level.
		waitFor(() -> engine.gameState == 0 && engine.levelIndex != level || engine.gameState == 115);
	}
}
