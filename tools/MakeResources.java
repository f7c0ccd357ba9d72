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
		// The resources folder is the default.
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
		byte[] level = level();
		for (int i = 0; i < 10; i++) {
			// All ten levels get the same bytes, so every level's exit is at column 18.
			write(String.valueOf(i), level);
		}
	}

	/**
	 * Both maps are indexed [column][row], 60 by 60.
	 */
	static byte[][] marker = new byte[60][60];
	static byte[][] tile = new byte[60][60];

	static void row(byte[][] map, int row, int fromCol, int toCol, int code) {
		for (int c = fromCol; c <= toCol; c++) {
			map[c][row] = (byte) code;
		}
	}

	static void column(byte[][] map, int col, int fromRow, int toRow, int code) {
		for (int r = fromRow; r <= toRow; r++) {
			map[col][r] = (byte) code;
		}
	}

	/**
	 * Level 0, in the layout GEngine.loadLevel reads (see LEVELS.md). The player stands in row 10
	 * (floor in row 11) and starts at column 20 facing right. Row 8 above (ladder at 19) holds the
	 * enemies and the vertical switch, row 12 below (ladder at 17) the hazards, with a room in
	 * row 15 where the falling platform lands; the pod's room, the levers and the bridge lie to
	 * the right of row 10, the exit marker and the exit object to its left.
	 */
	static byte[] level() {
		for (int c = 0; c < 60; c++) {
			// 1 is the plain marker; a taken item's cell returns to it.
			column(marker, c, 0, 59, 1);
		}
		// row 10, the main corridor
		row(tile, 11, 12, 40, 1);
		tile[11][10] = 1;
		tile[41][10] = 1;
		// the pod's room above columns 27-33: ceiling in row 5, walls in rows 6-9
		row(tile, 5, 26, 34, 1);
		column(tile, 26, 6, 9, 1);
		column(tile, 34, 6, 9, 1);
		// row 8, the enemies, with a breakable wall at column 22
		row(tile, 9, 12, 23, 1);
		tile[11][8] = 1;
		// Code 5 is the breakable wall that shots stop at and the vertical switch clears.
		tile[22][8] = 5;
		tile[24][8] = 1;
		// row 12, the hazards, and the room in row 15 below the falling platform
		row(tile, 13, 12, 20, 1);
		tile[11][12] = 1;
		tile[21][12] = 1;
		// The falling platform's column 13 lands on this floor in row 16.
		row(tile, 16, 12, 15, 1);
		tile[11][15] = 1;
		tile[16][15] = 1;
		// ladders: foot 0x20 in the lower row, top 0x21 in the upper one
		ladder(19, 8, 10);
		ladder(17, 10, 12);
		ladder(14, 12, 15);
		// coins for the horizontal switch, the exit marker, the gate and the bridge gap
		marker[24][10] = 13;
		marker[25][10] = 14;
		marker[26][10] = 15;
		marker[18][10] = 35;
		// The gate, cleared when the levers reach 10.
		tile[36][10] = 2;
		// The gap the bridge fills; the row call above made it 1.
		tile[37][11] = 0;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// items: column, row, non-zero, reward
		int[][] items = {{16, 10, 1, 1}, {16, 8, 1, 2}, {23, 8, 1, 3}, {22, 10, 1, 4}, {18, 8, 1, 5}, {21, 10, 1, 6}};
		// 50 item records of 4 bytes, zero-padded; each item's cell gets marker 12.
		for (int i = 0; i < 50; i++) {
			for (int k = 0; k < 4; k++) {
				out.write(i < items.length ? items[i][k] : 0);
			}
			if (i < items.length) {
				marker[items[i][0]][items[i][1]] = 12;
			}
		}
		// start column and row, five ignored bytes, direction 2: facing right
		out.write(20);
		out.write(10);
		out.write(new byte[5], 0, 5);
		out.write(2);
		// enemies: column, row, left and right bound, value, health, sprite type + 1, direction
		int[][] enemies = {{12, 8, 12, 13, 3, 6, 3, 2}, {17, 8, 15, 17, 5, 10, 2, 1}};
		// 255 enemy records of 8 bytes, zero-padded.
		for (int i = 0; i < 255; i++) {
			for (int k = 0; k < 8; k++) {
				out.write(i < enemies.length ? enemies[i][k] : 0);
			}
		}
		// 16 bytes per row: a count, then 15 entries; row 8 has the count 2 and entries 1 and 2.
		for (int r = 0; r < 60; r++) {
			out.write(r == 8 ? 2 : 0);
			for (int k = 1; k < 16; k++) {
				out.write(r == 8 && k <= 2 ? k : 0);
			}
		}
		// objects: kind, column, row, parameter
		int[][] objects = {
			{1, 16, 10, 1}, {1, 16, 8, 1}, {1, 23, 8, 1}, {2, 22, 10, 1}, {2, 18, 8, 1}, {3, 21, 10, 1},
			{6, 23, 10, 1}, {4, 21, 8, 1}, {14, 28, 10, 1}, {15, 29, 10, 1},
			// two levers (values 3 and 6), then the gate and the bridge; the total starts at 1
			{9, 34, 10, 3}, {9, 35, 10, 6}, {10, 36, 10, 1}, {18, 37, 11, 1},
			{21, 12, 10, 1}, {11, 19, 12, 1}, {12, 13, 12, 1}, {13, 15, 12, 1},
		};
		// 64 object records of 4 bytes, zero-padded.
		for (int i = 0; i < 64; i++) {
			for (int k = 0; k < 4; k++) {
				out.write(i < objects.length ? objects[i][k] : 0);
			}
		}
		// 11 bytes per row: a count, then up to 10 object indexes; an eleventh object in one row
		// overflows the array. Row 10 holds exactly 10.
		for (int r = 0; r < 60; r++) {
			byte[] list = new byte[11];
			for (int i = 0; i < objects.length; i++) {
				if (objects[i][2] == r) {
					list[0]++;
					list[list[0]] = (byte) i;
				}
			}
			out.write(list, 0, 11);
		}
		// Markers, then tiles, column by column.
		for (int c = 0; c < 60; c++) {
			out.write(marker[c], 0, 60);
		}
		for (int c = 0; c < 60; c++) {
			out.write(tile[c], 0, 60);
		}
		return out.toByteArray();
	}

	/** A ladder in one column, from its top row down to its foot row. */
	static void ladder(int col, int top, int foot) {
		marker[col][top] = 0x21;
		marker[col][foot] = 0x20;
		// The tile below the top row's cell gets 11, the code the opened bridge also gets.
		tile[col][top + 1] = 11;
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
			// One length byte, and one byte per char in ISO-8859-1.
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

	/**
	 * Order is the index the engine reads by: mainTexts 13, 15 and 16 are the chapter titles and
	 * the ending, messages 14 and 15 game over and level complete.
	 */
	static final String[] STRINGS = {
		// mainTexts
		"NEW GAME", "LOAD GAME", "OPTIONS", "HELP", "EXIT", "SOUND", "ON", "OFF", "DIFFICULTY",
		"EASY", "NORMAL", "HARD", "BACK", "THE SIGNAL", "CONTINUE", "THE DESCENT", "THE END",
		// labels
		"QUIT GAME?", "YES", "NO", "    NEW GAME?    ", "SAVE IS LOST", "LOADING...",
		// hudLabels
		"     STATISTICS     ", "LEVEL", " HEALTH", " VERTICAL USES", " HORIZ. USES", " COINS TAKEN",
		" COINS IN LEVEL", "SCORE: ", "BEST: ", "-", "S: ", "R: ",
		// messages
		"ITEM FOUND", "+25 HEALTH", "+50 HEALTH", "+100 HEALTH", "+1 HORIZ. USE", "+2 HORIZ. USES",
		"+1 VERTICAL USE", "CANNOT USE", "NEEDS HORIZ. USE", "NEEDS VERT. USE", "COIN", "ONE COIN TAKEN",
		"COINS", "COINS TAKEN", "OUT OF HEALTH", "LEVEL COMPLETE",
	};

	/**
	 * Blocks end with a lone "z": help, two story chapters, then the ending.
	 */
	static final String[] CHAPTERS = {
		"CONTROLS", "", "4 6: WALK, TURN", "2: CLIMB UP", "8: CLIMB DOWN,", "   CROUCH", "1 3 7 9:",
		"   DIAGONALS", "5: FIRE, USE", "   AN OBJECT", "0: BOARD OR", "   LAND A POD", "*: STATISTICS",
		"#: SCORE", "RIGHT SOFT KEY:", "   QUIT", "", "FIND THE EXIT", "IN EVERY LEVEL.", "SWITCHES NEED", "USES: PICK UP", "ITEMS FOR THEM.", "z",
		"A DISTRESS CALL", "CAME FROM THE", "OUTER STATION", "AT THE EDGE OF", "THE SYSTEM.", "", "NO ONE ELSE",
		"ANSWERED.", "z",
		"YOU DOCK AT", "THE STATION.", "ITS HALLS ARE", "FULL OF HOSTILE", "DRONES.", "", "REACH THE CORE",
		"TEN LEVELS DOWN.", "z",
		"THE CORE IS", "SILENT NOW.", "", "THE SIGNAL", "STOPS, AND THE", "STATION SLEEPS.", "", "WELL DONE.", "z",
	};
}
