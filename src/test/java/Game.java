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
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SeventhSpace"});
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
		return c.ok();
	}

	/** Waits for the next frame to start, then for its update to be done. */
	static void nextFrame() throws InterruptedException {
		long frame = engine.frameStartMillis;
		long end = System.currentTimeMillis() + 2000;
		while (engine.frameStartMillis == frame && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		Thread.sleep(50);
	}

	/** Holds a key for exactly the given number of frames, then lets one more frame run. */
	static void press(int keyCode, int frames) throws InterruptedException {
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
			if (!waitFor(() -> engine.gameState == 97 && engine.stateTimer > 11 || engine.gameState == 100)) {
				throw new AssertionError("no title screen");
			}
			if (engine.gameState == 97) {
				press(-5);
			}
		}
	}
}
