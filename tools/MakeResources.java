import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources: blank placeholder images (one flat colour each, at the sizes the
 * frame tables reach), the strings n.txt, the chapters i.txt and the level files 0 to 9.
 * Run from the project root: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		BufferedImage font = image(84, 33, 0xD8D8C0);
		for (int x = 0; x < 84; x++) {
			font.setRGB(x, 31, 0xFF203048);
			font.setRGB(x, 32, 0xFF203048);
		}
		ImageIO.write(font, "png", new File(dir, "font5.png"));
		ImageIO.write(image(1029, 25, 0x305070), "png", new File(dir, "layer_01p.png"));
		ImageIO.write(image(1029, 25, 0x8A6A40), "png", new File(dir, "layer_02i.png"));
		ImageIO.write(image(40, 87, 0x50A050), "png", new File(dir, "as1.png"));
		ImageIO.write(image(84, 43, 0xB03030), "png", new File(dir, "emzakD.png"));
		ImageIO.write(image(176, 25, 0x3070D0), "png", new File(dir, "DD.png"));
		ImageIO.write(image(210, 18, 0x30B0C0), "png", new File(dir, "DK.png"));
		ImageIO.write(image(128, 128, 0xF0A020), "png", new File(dir, "op.png"));
		ImageIO.write(image(128, 128, 0x9050C0), "png", new File(dir, "logo.png"));
		ImageIO.write(image(128, 128, 0x206040), "png", new File(dir, "S.png"));
		write("n.txt", entries(STRINGS));
		write("i.txt", entries(CHAPTERS));
	}

	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	/** Each entry: a tag byte (read and ignored), a length byte below 128, then the bytes. */
	static byte[] entries(String[] lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : lines) {
			out.write(0);
			out.write(line.length());
			out.write(line.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, line.length());
		}
		return out.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}

	static final String[] STRINGS = {
		// mainTexts
		"NEW GAME", "LOAD GAME", "OPTIONS", "HELP", "EXIT", "SOUND", "ON", "OFF", "DIFFICULTY",
		"EASY", "NORMAL", "HARD", "BACK", "THE SIGNAL", "CONTINUE", "THE DESCENT", "THE END",
		// labels
		"QUIT GAME?", "YES", "NO", "NEW GAME?", "THE SAVE IS LOST", "LOADING...",
		// hudLabels
		"     STATISTICS     ", "LEVEL", " HEALTH", " VERTICAL USES", " HORIZ. USES", " COINS TAKEN",
		" COINS IN LEVEL", "SCORE: ", "BEST: ", "-", "S: ", "R: ",
		// messages
		"ITEM FOUND", "+25 HEALTH", "+50 HEALTH", "+100 HEALTH", "+1 HORIZ. USE", "+2 HORIZ. USES",
		"+1 VERTICAL USE", "CANNOT USE", "NEEDS HORIZ. USE", "NEEDS VERT. USE", "COIN", "ONE COIN TAKEN",
		"COINS", "COINS TAKEN", "OUT OF HEALTH", "LEVEL COMPLETE",
	};

	static final String[] CHAPTERS = {
		"CONTROLS", "", "4 6: WALK, TURN", "2: CLIMB UP", "8: CLIMB DOWN,", "   CROUCH", "1 3 7 9:",
		"   DIAGONALS", "5: FIRE, USE", "   AN OBJECT", "0: BOARD OR", "   LAND A POD", "*: STATISTICS",
		"#: SCORE", "RIGHT SOFT KEY:", "   QUIT", "", "FIND THE EXIT", "IN EVERY LEVEL.", "SWITCHES NEED", "USES: PICK UP", "ITEMS FOR THEM.", "z",
		"A DISTRESS CALL", "CAME FROM THE", "SEVENTH STATION", "AT THE EDGE OF", "THE SYSTEM.", "", "NO ONE ELSE",
		"ANSWERED.", "z",
		"YOU DOCK AT", "THE STATION.", "ITS HALLS ARE", "FULL OF HOSTILE", "DRONES.", "", "REACH THE CORE",
		"TEN LEVELS DOWN.", "z",
		"THE CORE IS", "SILENT NOW.", "", "THE SIGNAL", "STOPS, AND THE", "STATION SLEEPS.", "", "WELL DONE.", "z",
	};
}
