/*
 * Runs the whole game on one full-screen canvas: a game thread in run() advances a numeric state
 * machine at most once per 100 ms, and paint() draws whatever the current state shows. During play
 * (state 0), run() moves map objects, steps the shared animation counters, updates the player and
 * shots, and scrolls the camera. paint() then draws the background tiles, map objects, player,
 * enemies, shots and the front tile layer, and applies damage it finds while drawing enemies and
 * shots. Menus, dialogs and story pages are drawn only when needsRedraw is set, and several of
 * those paint branches move gameState on so run() can wait for a key. loadLevel fills the shared
 * map and object tables from resource files and needs layoutScreen to have run first; two record
 * stores keep settings and progress.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so an instance can be the body of the game thread; the same instance also
 * receives key events and paint calls, so all fields are shared between the key-event thread, the
 * paint call and run().
 */
public class  GEngine extends FullCanvas implements Runnable, CommandListener
{
	Image titleImage;

	byte titleKind; //-2-op.png, -1-logo.png, 0-S.png
	Image backgroundImage;
	Image topLayer;
	Image fontImage;
	Image spriteImage;
	/**
	 * Pixel height of one line of bitmap text; dialogs, menus and lists space their lines by this
	 * plus a few pixels.
	 */
	static byte lineHeight = 10;
	PlayerActor player;
	Weapon weapon;

	static Sound sound;

	public static SeventhSpace midlet;
	//game states
	byte gameState = 95;  //0-running, 10-info panel, 20-message, 30-exit prompt, 80-level end, 90-out of health, 95-init title, 96-title, 97-title shown, 100-main menu, 101~103 story
	/**
	 * Counts ticks in the dialog-wait states and the splash screens, and doubles as the key-repeat
	 * delay in handleMenuInput; resetInput sets it back to 0.
	 */
	byte stateTimer = 0;
	/**
	 * Set to 1 to ask paint for a redraw of a non-play screen, or of the HUD panel while playing;
	 * paint and drawPanel clear it after drawing.
	 */
	byte needsRedraw = 0;
	byte messageIndex = 0;
	byte subMessageIndex = 0;
	byte messageType = 0;
	/**
	 * pulseA and pulseB bounce between 0 and 2 once per tick in opposite phase (pulseA runs
	 * 0,1,2,2,1,0,0,... while pulseB starts at 2) and are used as vertical pixel offsets for
	 * pickup objects.
	 */
	byte pulseA = 0;
	byte pulseB = 2;
	byte pulseADir=1;
	byte pulseBDir=-1;
	/**
	 * frameCounter counts 0 to 8, and animFrame flips between 1 and 2 each time it wraps, so the
	 * flip happens every 9 ticks.
	 */
	byte frameCounter = 0;
	byte animFrame= 1;
	byte soundOn = 1;
	/**
	 * Chooses the playfield height in layoutScreen: 0 leaves 30 pixels for the HUD, 1 gives the
	 * HUD a third of the screen and 2 gives it half.
	 */
	byte difficulty = 0;

	int barX;
	int barLabelX;
	/**
	 * Right end of the red fill in the health bar, worked out by drawHealthBar from health over
	 * maxHealth.
	 */
	int barFillEnd;
	int barSpareB2;
	int barWidth;

	byte collectedCount;
	/**
	 * totalCoins is counted in loadLevel from marker tiles 13 to 15; collectedCount grows only
	 * through useAbility.
	 */
	byte totalCoins;

	/**
	 * The four text arrays are filled in this order, one entry after another, by loadStrings, so
	 * their lengths fix how many entries are read from the string resource.
	 */
	static String []mainTexts = new String[17];
	static String []labels = new String[6];
	static String []hudLabels = new String[12];
	static String []messages = new String[16];
	static String textPath = "/i.txt";
	/**
	 * Resource names of the level files, indexed by levelIndex; reaching the last index ends the
	 * game instead of loading another level.
	 */
	static   String [ ] levelNames={"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	byte levelIndex= 0;
	static String emptyText = "";
	byte menuIndex = 0;
	/**
	 * cameraX and cameraY are the world pixel position of the screen's top-left corner, tileCamX
	 * and tileCamY the tile column and row under it, and offsetX and offsetY the pixel offset
	 * inside that tile, kept from 0 to tile size minus 1.
	 */
	int cameraX = 0;
	int cameraY = 0;
	int tileCamX = 0;
	int tileCamY = 0;
	int offsetX = 0;
	int offsetY = 0;
	/**
	 * Last offsetY for which rowY and rowHeight were built; loadLevel sets it to -50 so the first
	 * paint always rebuilds them.
	 */
	int cachedOffsetY = 0;
	/**
	 * Running pixel remainders that updateCamera folds into tileCamX and tileCamY whenever they
	 * leave the range 0 to tile size minus 1.
	 */
	int subOffsetX = 0;
	int subOffsetY = 0;
	/**
	 * Set by the key handlers to -1, 0 or 1 per axis; run() may also set moveX to 5 for one update
	 * as a signal for player.updateState.
	 */
	int moveX = 0;
	int moveY = 0;
	byte keyFire = 0;
	int screenWidth;
	/**
	 * Screen y where the HUD panel starts; everything from 0 to hudTop is playfield, and every
	 * playfield draw is clipped so it never spills below it.
	 */
	int hudTop;
	int screenHeight;
	int mapWidth = 60;
	int mapHeight = 60;
	byte tileWidth = 21;
	byte tileHeight=25;
	/**
	 * Largest camera position that keeps the last map column and row on screen, set in
	 * layoutScreen.
	 */
	int maxCameraX;
	int maxCameraY;
	/**
	 * Whole tile columns that fit the screen width; the target searches stop after scanning this
	 * many columns.
	 */
	byte visibleTileCols;
	/**
	 * Both arrays are indexed by the current pixel offset and give how many tile columns or rows
	 * are at least partly visible at that offset, so their sizes equal tileWidth and tileHeight.
	 */
	byte [ ] visibleColsAt=new byte[tileWidth];
	byte [ ] visibleRowsAt= new byte[tileHeight];
	/**
	 * Left x of each tile inside the layer strip images; index 0 means an empty cell and is never
	 * drawn.
	 */
	int [ ] tileXOffsets=new   int [ 50];
	/**
	 * markerMap is the background layer and tileMap the front layer that also decides solidity;
	 * both are indexed [column][row] and are changed in place during play.
	 */
	byte [ ][ ] markerMap=new   byte [ mapWidth][ mapHeight];
	byte [ ][ ] tileMap=new   byte [ mapWidth][ mapHeight];
	int spareT2;
	int spareU2;
	int visibleCols;
	int visibleRows;
	/**
	 * Screen positions of the player that start a scroll in each direction, set in layoutScreen.
	 */
	int scrollRightLimit;
	int scrollLeftLimit;
	int scrollDownLimit;
	int scrollUpLimit;

	/**
	 * Scroll speed profiles, one pixel step per tick, built in layoutScreen; the matching position
	 * field walks through a profile while its scroll mode is nonzero.
	 */
	int horizWaveLen;
	int vertWaveLen;
	int horizWavePos = 0 ;
	int vertWavePos =0;
	byte horizScrollMode = 0; //-1-left, 0-none, 1-right
	byte vertScrollMode =0 ; //-1-up, 0-none, 1-down
	int deltaX =0 ;
	int deltaY =0 ;
	byte[] horizWave;
	byte[] vertWave;
	/**
	 * Per visible row, the screen y of its top and its height clipped at hudTop; rebuilt in paint
	 * only when offsetY changes.
	 */
	int[] rowY;
	int[] rowHeight;

	long frameStartMillis;
	long lastTimeA;
	long lastTimeB;
	
	/**
	 * Drawn in white at the top-left of the playfield after every paint.
	 */
	String debugText = "";
	int tickCount;
	int limitK3= 499;
	long elapsedMillis = 0;
	/**
	 * Steps once for every coin tile drawn, not once per frame, so coins on screen pick up
	 * different entries of shimmerPattern; a 1 advances that coin's frame.
	 */
	byte shimmerIndex = 0;
   static  byte [ ] shimmerPattern={0, 0, 0,
		1, 0, 0,
		1, 1, 0,
		0, 0, 0,
		1, 0, 0,
		1};
	 Image enemySheet;
	/**
	 * Vertical tolerance in pixels when paint checks whether an enemy row lines up with the player
	 * before the enemy fires.
	 */
	static byte nearMargin = 10;
	 /**
	  * Enemy frames as {sourceX, sourceY, width, height} in enemySheet: type 1 enemies use frames
	  * 0 to 3 facing left and 4 to 7 facing right, other types use 8 and 9 facing left and 10 and
	  * 11 facing right.
	  */
	 static int [ ][ ] enemyFrames={{0, 0, 14, 24}, {14, 0, 14, 24}, {28, 0, 14, 24}, {14, 0, 14, 24}, {42, 0, 14, 24}, {56, 0, 14, 24}, {70, 0, 14, 24},
	{56, 0, 14, 24}, {0, 25, 21, 18}, {21, 25, 21, 18}, {42, 25, 21, 18}, {63, 25, 21, 18}}; //emzakD
	/**
	 * Indexed [objectKind - 1][frame - 1] to give the spriteTable entry for an object; for example
	 * kind 11 at frame 2 gives sprite 24.
	 */
	static byte [ ][ ] tileKindTable={{0},  {1},  {2}, {3, 32, 3},  {4, 33, 4}, {5, 34, 5}, {6, 35, 6}, {7},  {8}, {9}, {10, 24, 25, 26, 27, 28, 29}, {11, 21, 22, 23},
	{12, 15, 16, 17, 18, 19, 20}, {13}, {14}, {30}, {31}, {36}, {38}, {39},  {40, 41}};
	/**
	 * Each sprite is {sourceX, sourceY, width, height, x offset in tile, y offset in tile, layer};
	 * layer 2 sprites are skipped in the first object pass and drawn in the front pass after
	 * enemies and shots, and layer 1 ones are drawn in the first pass.
	 */
	static byte [ ][ ] spriteTable={{24, 0, 7, 12, 7, 7,1}, {8, 0, 8, 10, 7, 4,1}, {0, 0, 8, 10, 7, 4,1}, {16, 0, 8, 10, 12, 5,1}, {16, 0, 8, 10, 1, 5,1},
	{16, 0, 8, 10, 12, 5,1}, {16, 0, 8, 10, 1, 5,1}, {0, 10, 12, 6, 4, 8,1}, {12, 10, 8, 6, 6, 8,1}, {0, 0, 0, 0, 0, 0, 0}, {0, 20, 21, 8, 0, 7,1}, {0, 17, 15, 3, 3, 22,1}, {22, 12, 9, 4, 6, 21,1},
	{0, 28, 15, 12, 6, 11,2}, {15, 28, 16, 12, 0, 11,2}, {26, 20, 5, 8, 8, 17,1}, {26, 20, 5, 8, 8, 17,2}, {26, 23, 5, 5, 8, 20,2},  {22, 13, 9, 3, 6, 22,1}, {22, 13, 9, 2, 6, 22,1},
	{22, 14, 9, 1, 6, 23,1},{0, 16, 19, 4, 1, 21,1}, {0, 52, 17, 7, 2, 26,1}, {0, 52, 17, 7, 2, 14,1},  {22, 18, 7, 1, 7, 11,2}, {21, 17, 9, 3, 6, 10,2}, {20, 16, 11, 5, 5, 9,2},
	{20, 16, 11, 3, 5, 9,2}, {22, 17, 9, 1, 6, 11,2}, {20, 18, 11, 3, 5, 11,2}, {0, 40, 15, 12, 6, 11,2}, {15, 40, 16, 12, 0, 11,2}, {8, 0, 8, 10, 12, 5,1}, {8, 0, 8, 10, 1, 5,1},  {0, 0, 8, 10, 12, 5,1}, {0, 0, 8, 10, 1, 5,1},
	{0, 0, 0, 0, 0, 0, 0},  {17, 52, 14, 10, 0, 0,0}, {0, 62, 16, 25, 5, 0,1}, {16, 62, 11, 25,0, 0, 1},  {27, 65, 13, 11, 4, 10,1}, {27, 76, 13, 11, 4, 10,1}};

	/**
	 * Pickup entries read from the level file: columns 0 and 1 are the tile column and row, column
	 * 2 must be nonzero for collectPickup to consider the entry, and column 3 is the item kind.
	 */
	byte[][] itemTable = new byte[50][4]; //item holding on map
	/**
	 * Per enemy: [0] current column, [1] row, [2] and [3] left and right patrol columns, [4] score
	 * per damage point and shot damage, [5] health, [6] type, [7] direction (1 left, 2 right), [8]
	 * pixel offset inside the column, [9] and [10] animation counters.
	 */
	byte[][] enemyTable = new byte[256][11]; //enemy objects
	/**
	 * World pixel x of the nearest solid front tile to the left and right of each enemy in its
	 * row, used to limit how far its shots travel.
	 */
	int[][] enemyRanges = new int[256][2];
	 /**
	  * Per map row, entry 0 is the number of enemies listed in it and entries 1 onwards are their
	  * enemyTable indices.
	  */
	 byte[][] rowEnemies =new byte[mapHeight][16];
	/**
	 * Per object slot: [0] kind (0 ends the list, -1 marks a removed object), [1] column, [2] row,
	 * [3] current frame or state, counted from 1.
	 */
	byte[][] objectTable = new byte[64][4];
	/**
	 * Per map row, entry 0 is the number of object slots listed and the following entries are
	 * slots into objectTable; a -1 entry is skipped when drawing.
	 */
	byte[][] cellObjects = new byte[mapHeight][25];
	byte[] objectCounters = new byte[64];
	int[] objectPixelOffsets = new int[64];
	/**
	 * Per-object value whose meaning depends on kind: the bob phase for pickups, the drop or rise
	 * distance for kinds 12 and 13, and a running total changed by levers in updateBridge.
	 */
	int[] objectLimits = new int[64];
	int[] objectPixelX = new int[64];
	int[] objectPixelY = new int[64];
	/**
	 * Set by updateObject when the player meets a kind 13 object in state 3; the next play paint
	 * applies the damage and clears it.
	 */
	byte crushPending = 0;
	/**
	 * First slot of a block pair removed from the map in updateObject, kept so placeBlocks can put
	 * the same two slots back; -1 means nothing is pending.
	 */
	byte pendingObjectSlot = -1;
	byte currentTile;
	byte currentSprite;
	int clipHeight;
	int drawY;
	byte damage;
	/**
	 * Number of layer-2 objects found by the first object pass; the front pass stops as soon as it
	 * has drawn that many.
	 */
	byte extraDrawCount;
	int aimX;
	int aimY;
	int aimScreenY;
	/**
	 * Player state before updateState, compared afterwards to decide whether the action key
	 * changed it.
	 */
	byte lastState;
	int scoreTextY;
	static int backgroundColor = 0x282836;
	static int color2 = 0x41D1FF;
	static int borderColor = 0x6FC7C7;
	static int highlightColor = 0xE7E7E7;
	String scoreText;
	String coinText;
	byte bonusTimer;
	static byte margin = 7;
	int rightTextX;
	byte spareT1 = 0;
	byte scoreDirty = 0;
	/**
	 * 0 idle, 1 when the action key has been pressed, 2 once run() has handled it; paint turns 2
	 * back to 0, and keyPressed only sets 1 from 0.
	 */
	byte actionState = 0;
	int barY;
	int lastCollected;
	byte objectSlot;
	/**
	 * Scratch values used by updateBridge while it rewrites map cells under removed objects.
	 */
	byte tileChanged = 0;
	byte tileValue = 0;
	byte tileX = 0;
	byte tileY = 0;

	/**
	 * Box geometry shared between drawDialog and its callers: after drawDialog, boxX and boxY
	 * point at the first body line.
	 */
	int textWidth;
	int boxHeight;
	int boxX;
	int boxY;
	int boxWidth;
	/**
	 * Results and inputs of the last target searches; a cache x of -1 means no usable target, and
	 * a search is skipped when the aim point has not moved.
	 */
	int rightTargetX = -1;
	int rightCacheX = -1;
	int rightCacheY = -1;
	int leftTargetX = -1;
	int leftCacheX = -1;
	int leftCacheY = -1;
	int scrollOffset= 0;

	/**
	 * State of the scrolling text list: lineCount lines loaded into menuLines, lineCap lines shown
	 * at once, scrollOffset the first one shown.
	 */
	int lineCount = 0;
	byte lineCap = 0;
	String menuTitle;
	String[] menuLines;
	String menuFooter;
	int menuX;
	static int menuWidth = 128;
	int menuCenterX = 0;
	/**
	 * State that run() switches to when the text list is closed with fire.
	 */
	byte nextState = 100;
	 boolean hasSave = false;
	 /**
	  * Font glyphs as {sourceX, sourceY, width, height, character code, y offset} in fontImage;
	  * drawString and stringWidth match column 4 against each character and fall back to the last
	  * entry when none matches.
	  */
	 static int [ ][ ] charSprites={{0, 0, 6, 7, 48,1}, {7, 0, 4, 7, 49,1}, {11, 0, 7, 7, 50,1}, {18, 0, 5, 7, 51,1}, {24, 0, 7, 7, 52,1},
	{31, 0, 5, 7, 53,1}, {36, 0, 6, 7, 54,1},{42, 0, 6, 7, 55,1}, {48, 0, 6, 7, 56,1}, {54, 0, 6, 7, 57,1}, {61, 0, 8, 7, 65,1}, {69, 0, 8, 7, 66,1}, {0, 7, 7, 7, 67,1}, {7, 7, 7, 7, 68,1},
	{14, 7, 6, 7, 69,1}, {20, 7, 6, 7, 70,1}, {26, 7, 8, 7, 71,1},{34, 7, 8, 7, 72,1}, {41, 7, 3, 7, 73,1}, {44, 7, 6, 7, 74,1}, {50, 7, 8, 7, 75,1}, {59, 7, 6, 7, 76,1}, {65, 7, 9, 7, 77,1},
	{75, 7, 8, 7, 78,1}, {0, 15, 8, 7, 79,1},{8, 15, 7, 7, 80,1}, {15, 15, 8, 8, 81,1}, {23, 15, 7, 7, 82,1}, {30, 15, 7, 7, 83,1}, {37, 15, 6, 7, 84,1}, {43, 15, 7, 7, 85,1}, {50, 15, 8, 7, 86,1},
	{57, 15, 11, 7, 87,1}, {68, 15, 8, 7, 88,1},{76, 15, 6, 7, 89,1}, {0, 23, 7, 7, 90,1}, {7, 23, 6, 6, 43,1}, {13, 23, 5, 7, 45,1}, {17, 23, 3, 7, 46,1}, {20, 23, 3, 8, 44,2}, {23, 23, 5, 3, 34,1},
	{28, 23, 3, 8,58, 1},{31, 23, 6, 8, 63,1}, {37, 23, 3, 7, 33,1}, {40, 23, 4, 7, 47,1}, {44, 23, 5, 2, 102,-2}, {49, 23, 5, 2,97,-2}, {54, 23, 4, 2,101,0}, {59, 23, 3, 3,98,-2},
	{61, 23, 5, 6, 42,-1},{66, 23, 7, 7, 35,-1}, {73, 23, 3, 2,99,-1}, {76, 23, 6, 7, 100, 1}, {59, 23, 2, 3, 39,1},{76, 23, 2, 7, 124,0}, {0, 0, 4, 0, 32,0}};
	/**
	 * Equals the 56 entries of charSprites, so index charCount - 1 is the fallback glyph.
	 */
	int charCount = 56;
	/**
	 * Scratch indexes shared by drawString, stringWidth and drawCurtain, so these calls must not
	 * be nested.
	 */
	int charIndex;
	int spriteIndex;
	int charKerning;

	/**
	 * One tune per sound id, passed as-is to Sound with type 1; queueSound picks a row by its
	 * index.
	 */
	static byte[][] soundData = {
		{2, 74, 58, 64, 4, 0, 9, 62, -126, 108, 44, -128, 0},
		{2, 74, 58, 64, 4, 0, 9, 62, -126, 44, 48, -128, 0},
		{2, 74, 58, 64, 4, 0, 13, 52, -125, -120, 73, 20, 21, 96, 0},
		{2, 74, 58, 64, 4, 0, 9, 62, -126, -52, 42, -64, 0},
		{2, 74, 58, 64, 4, 0, 11, 56, -125, -120, 73, 54, 0, 0},
		{2, 74, 58, 64, 4, 0, 19, 58, -125, 8, 56, -124, -109, 65, 4, 17, 33, 84, 0, 0},
		{ 2, 74, 58, 64, 4, 0, 17, 42, 89, 4, -48, 69,  4, 16, -125, 68,  48, -64, 0},
		{ 2, 74, 58, 64, 4, 0, 15, 52, -125, 76, 73,  22, 22, 97, 86, 0, 0}
	};
	/**
	 * Sound id waiting to be played at the start of the next tick, or -1; each queueSound call
	 * overwrites it, so only the last sound queued in a tick plays.
	 */
	byte pendingSound = -1;

	/**
	 * Loads the font image and the text table before anything can draw text, reads the screen
	 * size, then restores saved settings; layoutScreen is not called here, so it runs later when a
	 * level is loaded.
	 */
	public GEngine(SeventhSpace m) {
		midlet=m;
		try {
			fontImage = Image.createImage("/font5.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		loadStrings();
		screenWidth = getWidth();
		screenHeight = getHeight();
		loadSettings();
	}

	protected void paint(Graphics g) {
		if (gameState == 0) {
			// visibleColsAt depends only on the horizontal pixel offset, so it is looked up once
			// per frame.
			visibleCols = visibleColsAt[offsetX];
			if (needsRedraw == 1) {
				drawPanel(g);
			}
			if (scoreDirty == 1) {
				drawScore(g);
			}
			if (actionState == 2) {
				actionState = 0;
			}
			// Row positions change only when the vertical offset changes; for example with hudTop
			// 178 and offset 0 there are 8 rows at 0, 25, ..., 175, and the last one is cut to 3
			// pixels so it stops at the HUD.
			if(cachedOffsetY != offsetY)
			{
				visibleRows = visibleRowsAt[offsetY];
				cachedOffsetY = offsetY;
				int rowTop=0;
				for (int r = 0; r < visibleRows; r++)
				{
					rowY[r] = rowTop - offsetY;
					rowHeight[r] = tileHeight;
					if (rowY[r] + tileHeight > hudTop)
					{
						rowHeight[r] = hudTop - rowY[r];
					}
					rowTop += tileHeight;
				}
			}

			//drawing background layer
			for(int col = 0; col < visibleCols; col++)
			{
				// Each background cell is drawn by clipping to the cell and placing the strip
				// image so that only the tile's slice shows; for tile 3 with tileWidth 21 the
				// strip is drawn 42 pixels to the left.
				final int tileCol = col + tileCamX;
				final int px = col * tileWidth - offsetX;
				for(int r = 0; r < visibleRows; r++)
				{
					final int tileRow = r + tileCamY;
					currentTile = markerMap[tileCol][tileRow];
					if (currentTile != 0)
					{
						// Tiles 13 to 15 cycle 13, 14, 15, 13 only when the shimmer pattern says
						// so, while tiles 16 to 18 step every draw; the new value is written back
						// to markerMap so the animation carries over to the next frame.
						if (currentTile > 12 && currentTile < 19)
						{
							if (currentTile > 12 && currentTile < 16)
							{
								shimmerIndex++;
								if (shimmerIndex == 16)
								{
									shimmerIndex = 0;
								}
								if (shimmerPattern[shimmerIndex] == 1)
								{
									currentTile++;
									if (currentTile == 16)
									{
										currentTile = 13;
									}
								}
							}
							else
							{
								currentTile++;
								if (currentTile == 19)
								{
									currentTile = 16;
								}
							}
							markerMap[tileCol][tileRow] = currentTile;
						}
						g.setClip(px, rowY[r], tileWidth, rowHeight[r]);
						g.drawImage(backgroundImage, px - tileXOffsets[currentTile], rowY[r], 0);
					}
				}
			}

			//Drawing objects
			extraDrawCount = 0;
			// Objects are culled by column from one column left of the screen up to colEnd, so
			// ones partly scrolled in on the left are still drawn.
			int colEnd = visibleCols + tileCamX;
			int rowIdx = tileCamY - 1;
			for(byte r = 0; r < visibleRows; r++)
			{
				rowIdx++;
				// A row's object list is walked from its last entry down to entry 1, so later
				// entries are drawn first and earlier ones on top of them.
				if(cellObjects[rowIdx][0] != 0)
				{
					byte k = cellObjects[rowIdx][0];
					while(k > 0)
					{
						currentTile = cellObjects[rowIdx][k];
						if(currentTile == -1)
						{
							k--;
							continue;
						}
						currentSprite = tileKindTable[objectTable[currentTile][0] - 1][objectTable[currentTile][3] - 1];
						if(objectTable[currentTile][1] >= tileCamX - 1 && objectTable[currentTile][1] < colEnd)
						{
							// Kinds 4 to 7 show animFrame until they reach frame 3, which keeps
							// them still; kinds 1 to 3 bob by pulseA or pulseB depending on the
							// phase loadLevel gave them; kind 21 alternates frames 1 and 2 on
							// every draw.
							if(objectTable[currentTile][0] > 3 && objectTable[currentTile][0] < 8 && objectTable[currentTile][3] < 3)
							{
								objectTable[currentTile][3] = animFrame;
							}
							else if(objectTable[currentTile][0] < 4)
							{
								if (objectLimits[currentTile] == 0)
								{
									objectPixelOffsets[currentTile] = pulseA;
								}
								else {
									objectPixelOffsets[currentTile] = pulseB;
								}
							}
							else if(objectTable[currentTile][0] == 21)
							{
								if(objectTable[currentTile][3] == 2)
								{
									objectTable[currentTile][3] = 1;
								}
								else {
									objectTable[currentTile][3] = 2;
								}
							}
							// Layer-2 sprites are left for the front pass and only counted here.
							if(spriteTable[currentSprite][6] == 2)
							{
								extraDrawCount++;
								k--;
								continue;
							}
							final int px = (objectTable[currentTile][1] - tileCamX) * tileWidth - offsetX + spriteTable[currentSprite][4];
							// A kind 11 object drawn at frame 1 is counted and switched to frame
							// 2, whose layer-2 sprite the front pass then draws and switches back
							// to frame 1.
							if(objectTable[currentTile][0] == 11 && objectTable[currentTile][3] == 1)
							{
								extraDrawCount++;
								objectTable[currentTile][3] = 2;
							}
							// The sprite's own y offset and the object's pixel offset are added to
							// its row top, and the height is cut at hudTop so nothing draws over
							// the HUD.
							drawY = rowY[r] + spriteTable[currentSprite][5] + objectPixelOffsets[currentTile];
							if(drawY < hudTop)
							{
								if(drawY + spriteTable[currentSprite][3] > hudTop)
								{
									clipHeight = hudTop - drawY;
								}
								else {
									clipHeight = spriteTable[currentSprite][3];
								}
								g.setClip(px, drawY, spriteTable[currentSprite][2], clipHeight);
								g.drawImage(spriteImage, px - spriteTable[currentSprite][0], drawY - spriteTable[currentSprite][1], 0);
							}
						}
						k--;
					}
				}
			}


			// Damage is settled here once per frame and at most one case applies: state 6 and a
			// pending crush each cost 7 once, state 5 costs 3 on every frame, and otherwise enemy
			// shots (type 2) are tested against the player's box in states below 2 or above 39.
			if (player.stateId  == 6 )
			{
				player.stateId  = 0;
				changeHealth(g, -7);
			}
			else if (crushPending == 1)
			{
				crushPending = 0;
				changeHealth(g, -7);
			}
			else if (player.stateId  == 5)
			{
				changeHealth(g, -3);
			}
			else if(player.stateId < 2 || player.stateId > 39)
			{
				damage = weapon.hitTest(player.posX, player.posX + PlayerActor.hitWidth, player.posY + 2, player.posY + PlayerActor.standHeight, (byte)2);
				if (damage > 0)
				{
					queueSound((byte)3);
					changeHealth(g, -damage);
				}
			}

			player.paint(g);

			// Enemies move one pixel per frame inside the drawing loop, so they move only while
			// play is being painted.
			int rowIdx2 = tileCamY - 1;
			for(int r = 0; r < visibleRows; r++)
			{
				rowIdx2++;
				if(rowEnemies[rowIdx2][0] != 0)
				{
					for(int k = rowEnemies[rowIdx2][0]; k > 0; k--)
					{
						currentTile = rowEnemies[rowIdx2][k];
						// Leftward walk: the pixel offset counts down and, when it falls below 0,
						// wraps to tileWidth minus 1 in the column to the left; reaching the left
						// patrol column turns the enemy right.
						if(enemyTable[currentTile][5] > 0 && (enemyTable[currentTile][2] >= tileCamX - 1 || enemyTable[currentTile][3] <= colEnd))
						{
							if(enemyTable[currentTile][7] == 1 && enemyTable[currentTile][2] <= enemyTable[currentTile][0])
							{
								enemyTable[currentTile][8]--;
								if(enemyTable[currentTile][8] < 0)
								{
									enemyTable[currentTile][8]=  tileWidth;
									enemyTable[currentTile][8]--;
									enemyTable[currentTile][0]--;
								}
								if(enemyTable[currentTile][0] <= enemyTable[currentTile][2])
								{
									if(enemyTable[currentTile][0] < enemyTable[currentTile][2])
									{
										enemyTable[currentTile][7] = 2;
										enemyTable[currentTile][8] = 0;
										enemyTable[currentTile][0]++;
									}
									else if(enemyTable[currentTile][0] == enemyTable[currentTile][2] && enemyTable[currentTile][8] <= 0)
									{
										enemyTable[currentTile][7] = 2;
									}
								}
							}
							else if(enemyTable[currentTile][7] == 2 && enemyTable[currentTile][3] >= enemyTable[currentTile][0])
							{
								// Rightward walk counts the offset up to tileWidth and then steps
								// a column; in the right patrol column it turns once the offset
								// reaches tileWidth - 18, so with tileWidth 21 the 18-pixel body
								// stops at offset 3, flush with the column's right edge.
								enemyTable[currentTile][8]++;
								if(enemyTable[currentTile][8] >= tileWidth)
								{
									enemyTable[currentTile][8] = 0;
									enemyTable[currentTile][0]++;
								}
								if(enemyTable[currentTile][0] >= enemyTable[currentTile][3])
								{
									if(enemyTable[currentTile][0] > enemyTable[currentTile][3])
									{
										enemyTable[currentTile][7] = 1;
										enemyTable[currentTile][8] = tileWidth;
										enemyTable[currentTile][8]-=18;
										enemyTable[currentTile][0]--;
									}
									else if(enemyTable[currentTile][0] == enemyTable[currentTile][3] && enemyTable[currentTile][8] >= tileWidth - 18)
									{
										enemyTable[currentTile][7] = 1;
									}
								}
							}
						}
						// Only living enemies inside the visible column range are hit-tested, may
						// fire, and are drawn.
						if(enemyTable[currentTile][5] > 0 && enemyTable[currentTile][0] >= tileCamX - 1 && enemyTable[currentTile][0] < colEnd)
						{
							final int ex = (enemyTable[currentTile][0] - tileCamX) * tileWidth - offsetX + enemyTable[currentTile][8];
							// Player shots are type 1 and test an 18-pixel-wide box one tile high;
							// damage is capped at the enemy's remaining health, so 5 damage
							// against health 3 with [4] = 2 adds 6 to the score and leaves health
							// 0, after which the enemy is neither moved nor drawn.
							damage = weapon.hitTest(ex, ex + 18, rowY[r], rowY[r] + tileHeight, (byte)1);
							if (damage > 0)
							{
								queueSound((byte)3);
								if (damage > enemyTable[currentTile][5])
								{
									damage = enemyTable[currentTile][5];
								}
								player.score = player.score + damage * enemyTable[currentTile][4];
								scoreDirty = 1;
								enemyTable[currentTile][5]-=damage;
							}
							// An enemy fires only when no enemy shot is active and its row top is
							// less than nearMargin below the player's top while still overlapping
							// the player's standing or sliding height; it shoots only the way it
							// faces, and only when the player's world x lies before the nearest
							// solid tile in that direction.
							if (weapon.enemyShot == 0 && rowY[r] + nearMargin > player.posY &&
									((player.stateId  < 2 && rowY[r] < player.posY + PlayerActor.standHeight) ||
											(player.stateId  > 39 && rowY[r] < player.posY + PlayerActor.slideHeight)))
							{
								if (enemyTable[currentTile][7] == 2 && ex < player.posX && enemyRanges[currentTile][1] > player.offsetX + player.posX)
								{
									queueSound((byte)0);
									weapon.fire(ex + PlayerActor.hitWidth - 3, (byte)1, enemyRanges[currentTile][1], rowY[r] + PlayerActor.headOffset, (byte)2, enemyTable[currentTile][4]);
								}
								else if (enemyTable[currentTile][7] == 1 && ex > player.posX && enemyRanges[currentTile][0] < player.offsetX + player.posX)
								{
									queueSound((byte)0);
									weapon.fire(ex + 3, (byte)-1, enemyRanges[currentTile][0], rowY[r] + PlayerActor.headOffset, (byte)2, enemyTable[currentTile][4]);
								}
							}
							// Type 1 enemies cycle four walk frames each draw, starting from a
							// frame spread by r % 4 at load; other types alternate two frames.
							if(enemyTable[currentTile][6] == 1)
							{
								currentSprite = 0;
								if(enemyTable[currentTile][7] != 1)
								{
									currentSprite += 4;
								}
								if(enemyTable[currentTile][10] < 3)
								{
									enemyTable[currentTile][10]++;
								}
								else {
									enemyTable[currentTile][10] = 0;
								}
								currentSprite += enemyTable[currentTile][10];
							}
							else {
								currentSprite = 8;
								if(enemyTable[currentTile][7] != 1)
								{
									currentSprite += 2;
								}
								if(enemyTable[currentTile][9] == 1)
								{
									enemyTable[currentTile][9] = 0;
								}
								else {
									enemyTable[currentTile][9] = 1;
									currentSprite++;
								}
							}
							// The enemy is drawn 2 pixels above its row top, so the clip height is
							// cut to end at hudTop.
							if(rowY[r] - 2 + enemyFrames[currentSprite][3] > hudTop)
							{
								clipHeight = hudTop - rowY[r] + 2;
							}
							else {
								clipHeight = enemyFrames[currentSprite][3];
							}
							g.setClip(ex, rowY[r] - 2, enemyFrames[currentSprite][2], clipHeight);
							g.drawImage(enemySheet, ex - enemyFrames[currentSprite][0], rowY[r] - 2 - enemyFrames[currentSprite][1], 0);
						}
					}
				}
			}

			weapon.paint(g);

			//drawing front layer
			if(extraDrawCount > 0)
			{

					//handle objects drawing
					int rowIdx3 = tileCamY - 1;
					// Front pass: draws the layer-2 objects counted above, in the same row and
					// list order, and returns as soon as the count reaches zero.
					for(byte r = 0; r < visibleRows; r++)
					{
						rowIdx3++;
						if(cellObjects[rowIdx3][0] != 0)
						{
							byte k = cellObjects[rowIdx3][0];
							while(k > 0)
							{
								currentTile = cellObjects[rowIdx3][k];
								if(currentTile == -1)
								{
									k--;
									continue;
								}
								currentSprite = tileKindTable[objectTable[currentTile][0] - 1][objectTable[currentTile][3] - 1];
								if(spriteTable[currentSprite][6] == 2 && objectTable[currentTile][1] >= tileCamX - 1 && objectTable[currentTile][1] < colEnd)
								{
									// Kind 11 counts 0 to 20 and back to 0 on every draw and shows
									// sprites 24 to 29 only while the count is 5 or less, the same
									// window in which updateObject can put the player in state 6.
									if(objectTable[currentTile][0] == 11)
									{
										objectTable[currentTile][3] = 1;
										if(objectCounters[currentTile] == 20)
										{
											objectCounters[currentTile] = 0;
										}
										else {
											objectCounters[currentTile]++;
										}
										if(objectCounters[currentTile] > 5)
										{
											k--;
											continue;
										}
										else {
											currentSprite += objectCounters[currentTile];
										}
									}
									final int px = (objectTable[currentTile][1] - tileCamX) * tileWidth - offsetX + spriteTable[currentSprite][4];
									drawY = rowY[r] + spriteTable[currentSprite][5] + objectPixelOffsets[currentTile];
									if(drawY + spriteTable[currentSprite][3] > hudTop)
									{
										clipHeight = hudTop - drawY;
									}
									else {
										clipHeight = spriteTable[currentSprite][3];
									}
									g.setClip(px, drawY, spriteTable[currentSprite][2], clipHeight);
									g.drawImage(spriteImage, px - spriteTable[currentSprite][0], drawY - spriteTable[currentSprite][1], 0);
									extraDrawCount--;
									if(extraDrawCount == 0)
									{
										break;
									}
								}
								k--;
							}
							if(extraDrawCount == 0)
							{
								break;
							}
						}
					}

			}

			// The front tile layer is drawn last so it covers the player, enemies, shots and
			// objects.
			for(int col = 0; col < visibleCols; col++)
			{
				final int colIdx = col + tileCamX;
				final int px = col * tileWidth - offsetX;
				for(int r = 0; r < visibleRows; r++)
				{
					final int tileRowIdx = r + tileCamY;
					if(tileMap[colIdx][tileRowIdx] != 0)
					{
						g.setClip(px, rowY[r], tileWidth, rowHeight[r]);
						g.drawImage(topLayer, px - tileXOffsets[tileMap[colIdx][tileRowIdx]], rowY[r], 0);
					}
				}
			}
		}
		else if(needsRedraw == 1) {
			// Each dialog is drawn once; several branches then move to an odd-numbered state that
			// run() uses to wait for a key without asking for another redraw.
			if(gameState == 10)
			{
				drawStats(g);
				gameState = 11;
			}
			else if(gameState == 20)
			{
				drawMessage(g);
				gameState =  21;
			}
			else if(gameState == 30)
			{
				drawMenu(g, labels[0], emptyText);
			}
			else if(gameState == 80)
			{
				drawMessage(g);
				gameState =  81;
			}
			else if(gameState == 90)
			{
				drawMessage(g);
				gameState =  91;
			}
			else if(gameState == 96)
			{
				drawTitle(g);
				gameState = 97;
			}
			else if(gameState == 100)
			{
				drawMainMenu(g);
			}
			else if(gameState == 105)
			{
				drawMenu(g, labels[3], labels[4]);
			}
			else if(gameState == 106 || gameState == 107)
			{
				drawTitle(g);
				drawCurtain(g, screenWidth / 2, screenHeight / 2 - lineHeight / 2, 1);
				drawString(g, labels[5], screenWidth / 2 - stringWidth(labels[5]) / 2, screenHeight / 2 - lineHeight / 2);
				if(gameState == 106)
				{
					gameState = 108;
				}
				else {
					gameState = 109;
				}
			}
			else if(gameState == 110)
			{
				drawOptions(g);
			}
			else if(gameState == 115)
			{
				drawTextList(g);
			}
			// Cleared after any non-play screen so the next paint does nothing until something
			// asks for a redraw.
			needsRedraw = 0;
		}
		g.setClip(0, 0, screenWidth, hudTop);
		g.setColor(255, 255, 255);
		g.drawString(debugText, 10, 10, 0);
	}

	/**
	 * Starts a horizontal or vertical scroll when the player's screen position passes a scroll
	 * limit, then plays the wave profile one entry per call until it runs out; the player and
	 * shots are moved back by the same amount so they keep their world position. force runs the
	 * update even when no scroll is active.
	 */
	public void updateCamera(boolean force)
	{
		if(horizScrollMode == 0)
		{
			if(player.posX > scrollRightLimit)
			{
				horizScrollMode = 1;
				horizWavePos = 0;
			}
			if(player.posX < scrollLeftLimit)
			{
				horizScrollMode = -1;
				horizWavePos = 0;
			}
		}
		// Each axis starts a scroll only when it is idle, so a scroll in progress is never
		// restarted midway.
		if(vertScrollMode == 0)
		{
			if(player.posY > scrollDownLimit)
			{
				vertScrollMode = 1;
				vertWavePos = 0;
			}
			if(player.posY < scrollUpLimit)
			{
				vertScrollMode = -1;
				vertWavePos = 0;
			}
		}
		if(horizScrollMode != 0 || vertScrollMode != 0 || force)
		{
			if(horizScrollMode == 1 || horizScrollMode == -1)
			{
				if(horizWavePos < horizWaveLen)
				{
					if(horizScrollMode == 1)
					{
						deltaX = horizWave[horizWavePos];
					}
					else {
						deltaX = -horizWave[horizWavePos];
					}
					horizWavePos++;
				}
				else {
					deltaX = 0;
					horizScrollMode = 0;
					horizWavePos = 0;
				}
			}
			if(vertScrollMode == 1 || vertScrollMode == -1)
			{
				if(vertWavePos < vertWaveLen)
				{
					if(vertScrollMode == 1)
					{
						// While scrolling down with the player still past the limit, the position
						// steps back whenever the profile starts to fall, so the speed holds at
						// its full value until the player is back above the limit.
						if(player.posY > scrollDownLimit && vertWavePos > 0  && vertWave[vertWavePos] < vertWave[vertWavePos - 1])
						{
							vertWavePos--;
						}
						deltaY = vertWave[vertWavePos];
					}
					else {
						deltaY = -vertWave[vertWavePos];
					}
					vertWavePos++;
				}
				else {
					deltaY = 0;
					vertScrollMode = 0;
					vertWavePos = 0;
				}
			}
			// Clamps the step at the map edges and ends the scroll there; for example cameraX 10
			// with a step of -15 becomes a step of -10, leaving cameraX at 0.
			if(deltaX < 0 && cameraX + deltaX <= 0)
			{
				deltaX = -cameraX;
				horizScrollMode = 0;
			}
			else if(deltaX > 0 && cameraX + deltaX >= maxCameraX)
			{
				deltaX = maxCameraX - cameraX;
				horizScrollMode = 0;
			}
			cameraX += deltaX;
			subOffsetX += deltaX;
			player.offsetX = cameraX;
			if(deltaX > 0)
			{
				// Folds the pixel remainder into whole tiles; with tileWidth 21, a remainder of 18
				// plus a step of 5 becomes 2 and tileCamX goes up by one.
				while(subOffsetX >= tileWidth)
				{
					subOffsetX -= tileWidth;
					tileCamX++;
				}
			}
			else if(deltaX < 0)
			{
				while(subOffsetX < 0)
				{
					subOffsetX = tileWidth + subOffsetX;
					tileCamX--;
				}
			}
			offsetX = subOffsetX;


			if(deltaY < 0 && cameraY + deltaY <= 0)
			{
				deltaY = -cameraY;
				vertScrollMode = 0;
			}
			else if(deltaY > 0 && cameraY + deltaY >= maxCameraY)
			{
				deltaY = maxCameraY - cameraY;
				vertScrollMode = 0;
			}
			cameraY += deltaY;
			player.offsetY = cameraY;
			subOffsetY += deltaY;
			if(deltaY > 0)
			{
				while(subOffsetY >= tileHeight)
				{
					subOffsetY -= tileHeight;
					tileCamY++;
				}
			}
			else if(deltaY < 0)
			{
				while(subOffsetY < 0)
				{
					subOffsetY = tileHeight + subOffsetY;
					tileCamY--;
				}
			}
			offsetY = subOffsetY;
			// A zero step ends the scroll mode; otherwise screen-space positions of the player,
			// its limits and the shots are shifted by minus the step.
			if(deltaX == 0)
			{
				horizScrollMode = 0;
			}
			else {
				player.posX-=deltaX;
				player.rightLimit-=deltaX;
				player.leftLimit-=deltaX;
				weapon.shiftX(deltaX);
			}
			if(deltaY == 0)
			{
				vertScrollMode = 0;
			}
			else {
				player.posY-=deltaY;
				player.lowerLimit-=deltaY;
				player.upperLimit-=deltaY;
				weapon.shiftY(deltaY);
			}
		}
	}

	/**
	 * Game loop: plays a queued sound, updates the current state, paints synchronously and then
	 * yields until at least 100 ms have passed since the tick began.
	 */
	public void run() {
		tickCount = 0;
		while(true)
		{
			frameStartMillis = System.currentTimeMillis();
			if(pendingSound != -1 && soundOn == 1)
			{
				playPendingSound();
			}

			if(gameState == 0)
			{
				// World position of the player's reference point, compared with every object's
				// world position to find the one it touches.
				final int px = player.offsetX + player.posX +  PlayerActor.headOffset;
				final int py = player.posY + player.offsetY + 2;
				// objectTable is scanned in slot order and the first slot of kind 0 ends the scan,
				// so active objects must fill the slots before any kind 0 slot.
				for(byte slot = 0; slot < 64; slot++)
				{
					if(objectTable[slot][0] == 0)
					{
						break;
					}
					if((objectTable[slot][0] == 12 || objectTable[slot][0] == 13) && objectTable[slot][3] > 1)
					{
						moveObject(slot, objectTable[slot][2]);
					}
					else if(objectTable[slot][0] == 11)
					{
						moveObject(slot, objectTable[slot][2]);
					}
					// The player touches an object only when its world y plus 2 equals the
					// object's row top exactly and its reference x lies inside the object's
					// column, and only in states below 4 or state 30.
					if((player.stateId < 4 || player.stateId == 30) && objectPixelY[slot] == py)
					{
						if(objectPixelX[slot] <= px && objectPixelX[slot] + tileWidth > px)
						{
							updateObject(slot, px);
						}
					}
				}
				// State 41 asks for the pending block pair to be put back on the map.
				if(player.stateId  == 41)
				{
					placeBlocks();
				}
				if(frameCounter < 8)
				{
					frameCounter++;
				}
				else {
					frameCounter = 0;
					if(animFrame == 1)
					{
						animFrame= 2;
					}
					else {
						animFrame = 1;
					}
				}
				// Steps both pulses one unit toward their current end and reverses at 0 and 2,
				// holding the end value for one extra tick.
				if(pulseADir == 1)
				{
					if(pulseA < 2)
					{
						pulseA++;
					}
					else {
						pulseA = 2;
						pulseADir = -1;
					}
				}
				else {
					if(pulseA > 0)
					{
						pulseA--;
					}
					else {
						pulseA = 0;
						pulseADir = 1;
					}
				}
				if(pulseBDir == 1)
				{
					if(pulseB < 2)
					{
						pulseB++;
					}
					else {
						pulseB = 2;
						pulseBDir = -1;
					}
				}
				else {
					if(pulseB > 0)
					{
						pulseB--;
					}
					else {
						pulseB = 0;
						pulseBDir = 1;
					}
				}
				// In state 50 the action key is passed to updateState as moveX 5 for this one
				// update and cleared afterwards.
				if(actionState == 1 && spareT1 == 0)
				{
					if(moveX != 5 && player.stateId  == 50)
					{
						moveX = 5;
					}
				}
				lastState = player.stateId;
				player.updateState(moveX, moveY);
				player.firePressed = keyFire;
				// Handles a pressed action key once: plays a sound if the player's state changed,
				// then marks it handled so paint can re-arm it.
				if(actionState == 1)
				{
					if(spareT1 == 0)
					{
						if(lastState != player.stateId)
						{
							queueSound((byte)7);
						}
						if(moveX == 5)
						{
							moveX = 0;
						}
						if(player.stateId  == 50)
						{
							bonusTimer = 10;
						}
						else {
							bonusTimer = 0;
						}
					}
					if(spareT1 > 0)
					{
						queueSound((byte)7);
					}
					actionState = 2;
				}

				//attack while standing with fire pressed
				if(player.stateId == 0 && player.firePressed == 1 && weapon.playerShot== 0)
				{
					// A shot is fired only while the player stands still with fire held and no
					// player shot is active; the target search runs toward the facing side and is
					// skipped when the aim point has not moved since the last search.
					aimX = player.offsetX + player.posX + PlayerActor.headOffset;
					aimScreenY = player.posY + PlayerActor.headOffset;
					aimY = player.offsetY + aimScreenY;
					if(player.facing == -1)
					{
						updateLeftTarget(aimX, aimY);
						if(leftCacheX != -1)
						{
							queueSound((byte)1);
							weapon.fire(player.posX - 4, player.facing, leftTargetX, aimScreenY, (byte)1, PlayerActor.shotDamage);
						}
					}
					else {
						updateRightTarget(aimX, aimY);
						if(rightCacheX != -1)
						{
							queueSound((byte)1);
							weapon.fire(player.posX + PlayerActor.hitWidth - 6, player.facing, rightTargetX, aimScreenY, (byte)1, PlayerActor.shotDamage);
						}
					}
				}
				// Shots are updated before the camera moves, and updateCamera then shifts them
				// into the new screen space.
				weapon.update(cameraX);
				updateCamera(false);
			}
			else if(gameState == 10)
			{
				// Entry states (10, 20, 80, 90) only clear input and request a redraw; paint draws
				// the dialog and moves to the matching waiting state.
				resetInput();
			}
			else if(gameState == 11)
			{
				if(keyFire == 1)
				{
					resetInput();
					gameState = 0;
				}
			}
			else if(gameState == 20)
			{
				resetInput();
			}
			else if(gameState == 21)
			{
				// Fire closes the message only after more than 10 ticks, so a press still held
				// when the message appeared does not close it at once.
				if(stateTimer < 15)
				{
					stateTimer++;
				}
				if(keyFire == 1 && stateTimer > 10)
				{
					gameState = 0;
					resetInput();
				}
			}
			else if(gameState == 30)
			{
				// Pause menu: option 0 resumes play, option 1 drops the level without saving and
				// returns to the main menu.
				handleMenuInput((byte)1);
				if(keyFire == 1)
				{
					if(menuIndex == 0)
					{
						resetInput();
						gameState = 0;
					}
					else if(menuIndex == 1)
					{
						releaseLevel(false);
						loadTitleImage();
						resetInput();
						gameState = 100;
					}
				}
			}
			else if(gameState == 80)
			{
				resetInput();
			}
			else if(gameState == 81)
			{
				if(stateTimer < 15)
				{
					stateTimer++;
				}
				if(keyFire == 1 && stateTimer > 2)
				{
					// After the last level the ending story (state 103) follows; otherwise the
					// level is dropped, with progress saved unless titleKind is 1, and the loading
					// screen for the saved level is shown.
					if(levelIndex == levelNames.length - 1)
					{
						releaseLevel(false);
						loadTitleImage();
						resetInput();
						gameState = 103;
					}
					else {
						if(titleKind != 1)
						{
							releaseLevel(true);
						}
						loadTitleImage();
						needsRedraw = 1;
						gameState = 107;
					}
				}
			}
			else if(gameState == 90)
			{
				resetInput();
			}
			else if(gameState == 91)
			{
				if(stateTimer < 15)
				{
					stateTimer++;
				}
				if(keyFire == 1 && stateTimer > 2)
				{
					releaseLevel(false);
					loadTitleImage();
					resetInput();
					gameState = 100;
				}
			}
			else if(gameState == 95)
			{
				// Starts the splash sequence with the first image; paint draws it and sets state
				// 97.
				titleKind = -2;
				loadTitleImage();
				needsRedraw = 1;
				gameState = 96;
			}
			else if(gameState == 97)
			{
				// The first splash image stays for 20 ticks, or fewer if fire is pressed after 10;
				// the second stays for 40 ticks, and then the title image leads to the main menu
				// once checkSave has looked for a saved game.
				if(titleKind == -2 && (stateTimer == 20 || (keyFire == 1 && stateTimer > 10)))
				{
					titleKind = -1;
					loadTitleImage();
					resetInput();
					gameState = 96;
				}
				else if(stateTimer == 40 || (keyFire == 1 && stateTimer > 10))
				{
					if(titleKind == -1)
					{
						titleKind = 0;
						loadTitleImage();
						resetInput();
						gameState = 96;
					}
					else {
						resetInput();
						checkSave();
						gameState = 100;
					}
				}
				if(stateTimer < 50)
				{
					stateTimer++;
				}
			}
			else if(gameState == 100)
			{
				// Main menu has five entries, 0 to 4; with no saved game, landing on entry 1 makes
				// the cursor take one more step in the same direction, so that entry cannot be
				// selected.
				handleMenuInput((byte)4);
				if(!hasSave && menuIndex == 1)
				{
					stateTimer = 0;
					handleMenuInput((byte)4);
				}
				if(keyFire == 1)
				{
					if(menuIndex == 0)
					{
						//new game
						if(hasSave)
						{
							// A new game over an existing save asks for confirmation in state 105
							// first.
							resetInput();
							gameState = 105;
						}
						else {
							loadTitleImage();
							needsRedraw = 1;
							gameState = 101;
						}
					}
					else if(menuIndex == 1)
					{
						//load game
						loadTitleImage();
						needsRedraw = 1;
						gameState = 107;
					}
					else if(menuIndex == 2)
					{
						//option
						resetInput();
						gameState = 110;
					}
					else if(menuIndex == 3)
					{
						resetInput();
						// Lists show a chapter of the list text file: chapter 0 here, and the
						// story chain uses 1 then 2 before loading a new game, and 3 for the
						// ending.
						showList((byte)0, mainTexts[3], mainTexts[12], (byte)100);
						gameState = 115;
					}
					else if(menuIndex == 4)
					{
						//exit
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
					}
				}
			}
			else if(gameState == 101)
			{
				resetInput();
				showList((byte)1, mainTexts[13], mainTexts[14], (byte)102);
				gameState = 115;
			}
			else if(gameState == 102)
			{
				resetInput();
				showList((byte)2, mainTexts[15], mainTexts[14], (byte)106);
				gameState = 115;
			}
			else if(gameState == 103)
			{
				resetInput();
				showList((byte)3, mainTexts[16], mainTexts[14], (byte)100);
				gameState = 115;
			}
			else if(gameState == 105)
			{
				// Confirmation box: option 0 returns to the main menu, option 1 starts the story
				// of a new game.
				handleMenuInput((byte)1);
				if(keyFire == 1)
				{
					if(menuIndex == 0)
					{
						resetInput();
						gameState = 100;
					}
					else if(menuIndex == 1)
					{
						loadTitleImage();
						needsRedraw = 1;
						gameState = 101;
					}
				}
			}
			else if(gameState == 108)
			{
				// The loading label is painted in states 106 and 107 before run() reaches 108 or
				// 109, so it is on screen while the blocking level load runs.
				resetInput();
				layoutScreen();
				loadLevel(true);
				gameState = 0;
			}
			else if(gameState == 109)
			{
				resetInput();
				layoutScreen();
				loadLevel(false);
				gameState = 0;
			}
			else if(gameState == 110)
			{
				// Options: entry 0 toggles sound, entry 1 cycles the layout value 0, 1, 2, and
				// entry 2 saves both and returns to the main menu.
				handleMenuInput((byte)2);
				if(keyFire == 1)
				{
					needsRedraw = 1;
					keyFire = 0;
					if(menuIndex == 0)
					{
						if(soundOn == 1)
						{
							soundOn= 0;
						}
						else {
							// Turning sound back on drops any sound queued while it was off.
							pendingSound = -1;
							soundOn= 1;
						}
					}
					else if(menuIndex == 1)
					{
						if(difficulty < 2)
						{
							difficulty++;
						}
						else {
							difficulty = 0;
						}
					}
					else if(menuIndex == 2)
					{
						saveSettings();
						resetInput();
						gameState = 100;
					}
				}
			}
			else if(gameState == 115)
			{
				// The list scrolls one line per tick while an up or down key is held.
				if(moveY == 1)
				{
					needsRedraw = 1;
					scrollDown();
				}
				else if(moveY == -1)
				{
					needsRedraw = 1;
					scrollUp();
				}
				if(keyFire == 1)
				{
					needsRedraw = 1;
					keyFire = 0;
					resetInput();
					menuLines = null;
					gameState = nextState;
				}
			}
			// serviceRepaints blocks until paint has finished, so the frame's drawing and damage
			// checks happen before the tick's time wait.
			repaint();
			serviceRepaints();
			// Busy-waits with yields until 100 ms have passed since the tick began; a tick that
			// already took longer goes straight on.
			while(System.currentTimeMillis() - frameStartMillis < 100)
			{
				Thread.yield();
			}
		}
	}

	/**
	 * Draws the statistics box; drawDialog leaves boxX and boxY at the first body line, and each
	 * value line is placed below the previous one.
	 */
	protected void drawStats(Graphics g)
	{
		drawDialog(g, new StringBuffer().append(hudLabels[1]).append(" ").append(String.valueOf(levelIndex + 1)).toString(), hudLabels[0], 9, 13, emptyText, -1);
		boxX -= 3;
		boxY += 3;
		drawString(g, new StringBuffer().append(hudLabels[7]).append(String.valueOf(player.score)).toString(), boxX, boxY);
		boxY = boxY + lineHeight + 2;
		drawString(g, new StringBuffer().append(hudLabels[8]).append(String.valueOf(player.bestScore)).toString(), boxX, boxY);
		boxY = boxY + lineHeight + 4;
		drawString(g, new StringBuffer().append(String.valueOf(player.health)).append(hudLabels[2]).toString(), boxX, boxY);
		boxY = boxY + lineHeight + 4;
		drawString(g, new StringBuffer().append(String.valueOf(player.verticalUses)).append(hudLabels[3]).toString(), boxX, boxY);
		boxY = boxY + lineHeight + 2;
		drawString(g, new StringBuffer().append(String.valueOf(player.horizontalUses)).append(hudLabels[4]).toString(), boxX, boxY);
		boxY = boxY + lineHeight + 4;
		drawString(g, new StringBuffer().append(String.valueOf(collectedCount)).append(hudLabels[5]).toString(), boxX, boxY);
		boxY = boxY + lineHeight + 2;
		drawString(g, new StringBuffer().append(String.valueOf(totalCoins)).append(hudLabels[6]).toString(), boxX, boxY);
	}

	/**
	 * Repaints the whole HUD panel below hudTop, then the health bar and score on top of it.
	 */
	protected void drawPanel(Graphics g)
	{
		needsRedraw = 0;
		g.setClip(0, hudTop, screenWidth, screenHeight - hudTop);
		g.setColor(backgroundColor);
		g.fillRect(0, hudTop, screenWidth, screenHeight - hudTop);
		drawHealthBar(g);
		drawScore(g);
		scoreTextY = hudTop + 17;
	}

	/**
	 * Clears and redraws the score line, padding the score with zeros to five digits (42 shows as
	 * 00042) and the coin counts to two (3 of 12 shows as 03/12); it also raises bestScore when
	 * the current score passes it.
	 */
	protected void drawScore(Graphics g)
	{
		scoreDirty = 0;
		scoreTextY = hudTop + 17;
		g.setColor(backgroundColor);
		g.setClip(0, hudTop, screenWidth, screenHeight - hudTop);
		g.fillRect(margin, scoreTextY, screenWidth, lineHeight - 1);
		if(player.score > player.bestScore)
		{
			player.bestScore = player.score;
		}
		scoreText = String.valueOf(player.score);
		while(scoreText.length() < 5)
		{
			scoreText = new StringBuffer().append("0").append(scoreText).toString();
		}
		drawString(g, new StringBuffer().append(hudLabels[10]).append(scoreText).toString() , margin, scoreTextY);
		if(collectedCount < 10)
		{
			coinText = new StringBuffer().append("0").append(String.valueOf(collectedCount)).toString();
		}
		else {
			coinText = String.valueOf(collectedCount);
		}
		if(totalCoins < 10)
		{
			coinText= new StringBuffer().append(coinText).append("/0").append(String.valueOf(totalCoins)).toString();
		}
		else {
			coinText = new StringBuffer().append(coinText).append("/").append(String.valueOf(totalCoins)).toString();
		}
		drawString( g,new StringBuffer().append(hudLabels[11]).append(coinText).toString() , rightTextX, scoreTextY);
	}

	protected void drawHealthBar(Graphics g) {
		// The fill length is health times barWidth divided by maxHealth, multiplied first so
		// integer division keeps precision; with health 50, maxHealth 100 and barWidth 112 the
		// fill ends 56 pixels after barX.
		barFillEnd= barX + (player.health * barWidth / player.maxHealth);
		g.setClip(0, hudTop, screenWidth, screenHeight - hudTop);
		g.setColor(backgroundColor);
		g.fillRect(barX, barY, barWidth, 7);
		// The red fill is drawn only while health is positive, but the background and frame are
		// always repainted.
		if(player.health > 0)
		{
			g.setColor(0xD20032);
			g.drawLine(barX + 1, barY + 1, barFillEnd, barY + 1);
			g.drawLine(barX + 1, barY + 3, barFillEnd, barY + 3);
			g.drawLine(barX + 1, barY + 4, barFillEnd, barY + 4);
			g.setColor(0xED004D);
			g.drawLine(barX + 1, barY + 2, barFillEnd, barY + 2);
			g.setColor(0xB70032);
			g.drawLine(barX + 1, barY + 5, barFillEnd, barY + 5);
			g.setColor(0x9F0019);
			g.drawLine(barX + 1, barY + 6, barFillEnd, barY + 6);
		}
		g.setColor(0x407494);
		g.drawRect(barX, barY, barWidth, 7);
	}

	/**
	 * Sizes the box by whichever of the main and sub message is longer, so both fit; messageType
	 * picks the icon sprite and is reset to -1 afterwards so the next message has no icon unless
	 * one is set again.
	 */
	protected void drawMessage(Graphics g)
	{
		if (subMessageIndex == 0)
		{
			drawDialog(g, messages[messageIndex], messages[messageIndex], 1, 0, emptyText, messageType);
		}
		else
		{
			if(messages[messageIndex].length() > messages[subMessageIndex].length())
			{
				drawDialog(g, messages[messageIndex], messages[messageIndex], 1, 0, messages[subMessageIndex], messageType);
			}
			else
			{
				drawDialog(g, messages[messageIndex], messages[subMessageIndex], 1, 0, messages[subMessageIndex], messageType);
			}
		}
		messageType = -1;
	}

	protected void showLevelEnd()
	{
		queueSound((byte)5);
		gameState = 80;
		messageIndex = 15;
		subMessageIndex = 0;
	}

	/**
	 * Redraws the health bar at once; when health drops below 1, the death sound is queued and the
	 * game-over message state is entered.
	 */
	protected void changeHealth(Graphics g, int deltaHealth)
	{
		player.health = player.health + deltaHealth;
		drawHealthBar(g);
		if(player.health < 1)
		{
			queueSound((byte)6);
			gameState = 90;
			messageIndex = 14;
			subMessageIndex = 0;
		}
	}

	/**
	 * Looks up the item entry at this cell among entries whose column 2 is nonzero; when the
	 * marker tile there is 12, it is cleared to 1, 5 points are added and the item takes effect,
	 * and the message state is entered in every case.
	 */
	protected void collectPickup(int col, int row)
	{
		int idx;
		for (idx = 0; idx < 49 && itemTable[idx][2] != 0 && (itemTable[idx][0] != col || itemTable[idx][1] != row); idx++)
		{
		}
		if (idx == 50)
		{
			return;
		}
		if (markerMap[col][row] == 12)
		{
			markerMap[col][row] = 1;
			player.score = player.score + 5;
			scoreDirty = 1;
			messageIndex = 0;
			subMessageIndex = itemTable[idx][3];
			// Kinds 1 to 3 restore energy, 4 and 5 add horizontal uses, and 6 adds a vertical use;
			// the kind also becomes the sub-message index and picks the icon.
			switch (itemTable[idx][3])
			{
				case 1:
					messageType = 0;
					addEnergy(25);
					break;
				case 2:
					messageType = 0;
					addEnergy(50);
					break;
				case 3:
					messageType = 0;
					addEnergy(100);
					break;
				case 4:
					messageType = 2;
					player.horizontalUses++;
					break;
				case 5:
					messageType = 2;
					player.horizontalUses += 2;
					break;
				case 6:
					messageType = 1;
					player.verticalUses++;
					break;
				default:
					break;
			}
			if (itemTable[idx][3] < 4)
			{
				queueSound((byte) 4);
			}
			else
			{
				queueSound((byte) 2);
			}
		}
		gameState = 20;
	}

		/**
		 * Adds energyGained percent of maxHealth, computed as maxHealth / 100 times the amount, so
		 * with maxHealth 200 an amount of 50 adds 100; the result is capped at maxHealth.
		 */
		protected void addEnergy(int energyGained)
		{
		player.health =  player.health + player.maxHealth / 100 * energyGained;
		if (this.player.health > this.player.maxHealth)
			{
				this.player.health = this.player.maxHealth;
			}
		}

		/**
		 * Adds a fixed amount of health, caps it at maxHealth and redraws the bar at once.
		 */
		protected void restoreEnergy(Graphics g, byte energyGained)
		{
			this.player.health = this.player.health + energyGained;
		if (this.player.health > this.player.maxHealth)
			{
				this.player.health = this.player.maxHealth;
			}
		drawHealthBar(g);
		}

	/**
	 * Spends one use of an ability at a map cell: a nonzero itemKind scans horizontally, and kind
	 * 0 clears front tiles of value 5 in a column. Returns true when a use was spent, and false
	 * after setting up the not-enough-uses message.
	 */
	protected boolean useAbility(int col, int row, byte itemKind)
	{
		needsRedraw = 1;
		if (itemKind != 0 && player.horizontalUses > 0)
		{
			lastCollected = 0;
			if(itemKind == 6)
			{
				col++;
				// An itemKind of 6 scans rightwards from the next column, and any other nonzero
				// kind scans leftwards. Coin tiles 13 to 15 are turned into tile 37 and counted,
				// and runs of existing 37s are crossed. Each coin found scores PlayerActor.coinScore.
				while((markerMap[col][row] > 12 && markerMap[col][row] < 16) || markerMap[col][row] == 37)
				{
					if (markerMap[col][row] > 12 && markerMap[col][row] < 16)
					{
						lastCollected++;
					}
					markerMap[col][row] = 37;
					col++;
				}
			}
			else {
				col--;
				while((markerMap[col][row] > 12 && markerMap[col][row] < 16) || markerMap[col][row] == 37)
				{
					if (markerMap[col][row] > 12 && markerMap[col][row] < 16)
					{
						lastCollected++;
					}
					markerMap[col][row] = 37;
					col--;
				}
			}
			// One use is spent even when the scan finds no coin; only then is there no message.
			player.horizontalUses--;
			if (lastCollected == 1)
			{
				messageIndex = 10;
				subMessageIndex = 11;
				messageType = 37;
				player.score = player.score + PlayerActor.coinScore;
				collectedCount++;
				scoreDirty = 1;
				queueSound((byte)4);
				gameState = 20;
			}
			else if (lastCollected > 1)
			{
				messageIndex = 12;
				subMessageIndex = 13;
				messageType = 37;
				collectedCount += lastCollected;
				player.score = player.score + PlayerActor.coinScore * lastCollected;
				scoreDirty = 1;
				queueSound((byte)4);
				gameState = 20;
			}
			return true;
		}
		else if (itemKind == 0 && player.verticalUses > 0)
		{
			// lastCollected is reused here to remember the starting row; tiles of value 5 are
			// cleared downward from the row below it, then upward from the row itself.
			lastCollected = row;
			row++;
			while (tileMap[col][row] == 5)
			{
				tileMap[col][row] = 0;
				// Clearing a tile can open an enemy's line of fire, so the solid limits of every
				// enemy in the affected row are recomputed.
				for(byte k = rowEnemies[row][0]; k > 0; k--)
				{
					enemyRanges[rowEnemies[row][k]][0] = solidLeft(enemyTable[rowEnemies[row][k]][0], enemyTable[rowEnemies[row][k]][1]);
					enemyRanges[rowEnemies[row][k]][1] = solidRight(enemyTable[rowEnemies[row][k]][0], enemyTable[rowEnemies[row][k]][1]);
				}
				row++;
			}
			row = lastCollected;
			while (tileMap[col][row] == 5)
			{
				tileMap[col][row] = 0;
				for(byte k = rowEnemies[row][0]; k > 0; k--)
				{
					enemyRanges[rowEnemies[row][k]][0] = solidLeft(enemyTable[rowEnemies[row][k]][0], enemyTable[rowEnemies[row][k]][1]);
					enemyRanges[rowEnemies[row][k]][1] = solidRight(enemyTable[rowEnemies[row][k]][0], enemyTable[rowEnemies[row][k]][1]);
				}
				row--;
			}
			// The player's movement limits depend on tileMap, so they are refreshed after the
			// column is cleared.
			player.refreshBounds();
			queueSound((byte)4);
			player.verticalUses--;
			return true;
		}
		else {
			messageIndex = 7;
			if(itemKind != 0)
			{
				subMessageIndex = 8;
				messageType = 2;
			}
			else {
				subMessageIndex = 9;
				messageType= 1;
			}
			gameState = 20;
			return false;
		}
	}

	/**
	 * Applies what happens when the player stands on an object: block pairs (kinds 14 to 17) pick
	 * a player state from the position inside the tile and the facing, kind 12 is triggered, fire
	 * uses pickups, ability objects and levers, kinds 11 and 13 can hurt, and kind 21 ends the
	 * level.
	 */
	protected void updateObject(byte objectId, int playerInfoX)
	{
		if(((actionState == 1 && spareT1 == 0 && player.frameTimer == -1)
				|| (player.stateId == 30 && player.actionState == 0))
				&& objectTable[objectId][0] > 13 && objectTable[objectId][0] < 18)
		{
			// Converts playerInfoX to an offset inside the object's tile, which the thresholds
			// below compare against.
			playerInfoX -= objectPixelX[objectId];
			if (player.stateId != 30)
			{
				if (objectTable[objectId][0] == 16)
				{
					if (playerInfoX < 6)
					{
						return;
					}
					if (player.facing == -1)
					{
						if (playerInfoX < 11)
						{
							player.stateId = 10;
						}
						else if(playerInfoX < 19)
						{
							player.stateId = 14;
						}
						else {
							player.stateId = 30;
						}
					}
					else
					{
						if (playerInfoX < 11)
						{
							player.stateId = 11;
						}
						else
						if (playerInfoX < 19)
						{
							player.stateId = 12;
						}
						else
						{
							player.stateId = 15;
						}
					}
				}
				else if (objectTable[objectId][0] == 17) {
					if (playerInfoX > 18) {
						return;
					}
					if (player.facing == 1) {
						if (playerInfoX < 6) {
							player.stateId = 15;
						} else if (playerInfoX > 14) {
							player.stateId = 16;
						} else {
							player.stateId = 19;
						}
					} else {
						if (playerInfoX < 6) {
							player.stateId = 30;
						} else if (playerInfoX > 14) {
							player.stateId = 17;
						} else {
							player.stateId = 18;
						}
					}
				} else if (objectTable[objectId][0] == 15) {
					if (playerInfoX > 15) {
						return;
					}
					if (player.facing == 1) {
						if (playerInfoX > 10) {
							player.stateId = 20;
						} else if (playerInfoX > 3) {
							player.stateId = 24;
						} else {
							player.stateId = 30;
						}
					} else {
						if (playerInfoX > 10) {
							player.stateId = 21;
						} else if (playerInfoX > 3) {
							player.stateId = 22;
						} else {
							player.stateId = 25;
						}
					}
				} else if (objectTable[objectId][0] == 14) {
					if (playerInfoX < 3) {
						return;
					}
					if (player.facing == -1) {
						if (playerInfoX > 15) {
							player.stateId = 25;
						} else if (playerInfoX < 8) {
							player.stateId = 26;
						} else {
							player.stateId = 29;
						}
					} else {
						if (playerInfoX > 15) {
							player.stateId = 30;
						} else if (playerInfoX < 8) {
							player.stateId = 27;
						} else {
							player.stateId = 28;
						}
					}
				}
			}
			// State 30 lifts the whole block pair: the player is moved in x to line up with it,
			// and both halves are unlinked from their row and marked removed, with the first slot
			// of the pair kept for placeBlocks.
			if (player.stateId == 30) {
				if (player.facing == 1) {
					if (objectTable[objectId][0] == 14) {
						player.posX -= playerInfoX - tileWidth + 3;
					} else {
						player.posX -= playerInfoX + 3;
					}
				} else {
					if (objectTable[objectId][0] == 16) {
						player.posX -= playerInfoX - tileWidth - 3;
					} else {
						player.posX -= playerInfoX - 3;
					}
				}
				if (objectTable[objectId][0] == 14 || objectTable[objectId][0] == 16) {
					removeFromCell(objectTable[objectId + 1][2], objectId + 1);
					objectTable[objectId + 1][0] = -1;
					pendingObjectSlot = objectId;
				} else if (objectTable[objectId][0] == 15 || objectTable[objectId][0] == 17) {
					removeFromCell(objectTable[objectId - 1][2], objectId - 1);
					objectTable[objectId - 1][0] = -1;
					pendingObjectSlot = (byte) (objectId - 1);
				}
				removeFromCell(objectTable[objectId][2], objectId);
				objectTable[objectId][0] = -1;
			}
		}
		// Kind 12 at frame 1 counts four ticks of contact before moving to frame 2, after which
		// moveObject makes it drop; frame 3 stuns the player, and while the frame is below 4
		// nothing else is checked.
		if (objectTable[objectId][0] == 12) {
			if (objectTable[objectId][3] < 4) {
				if (objectTable[objectId][3] == 1) {
					objectCounters[objectId]++;
				}
				if (objectCounters[objectId] == 4) {
					objectTable[objectId][3]++;
				}
				if (objectTable[objectId][3] == 3) {
					player.startStun();
				}
				return;
			}
		}
		if (keyFire == 1 && player.stateId == 0) {
			if (objectTable[objectId][0] > 0 && objectTable[objectId][0] < 4) {
				removeFromCell(objectTable[objectId][2], objectId);
				objectTable[objectId][0] = -1;
				collectPickup(objectTable[objectId][1], objectTable[objectId][2]);
				keyFire = 0;
				return;
			}
			// Ability objects act only before frame 3; a successful use sets frame 3, which keeps
			// them from acting again, and a failed one returns with the frame unchanged.
			if (objectTable[objectId][3] < 3) {
				if (objectTable[objectId][0] > 3 && objectTable[objectId][0] < 8) {
					keyFire = 0;
					if (objectTable[objectId][0] == 4) {
						if (useAbility(objectTable[objectId][1] + 1, objectTable[objectId][2], (byte) 0)) {
							objectTable[objectId][3] = 3;
						} else {
							return;
						}
					} else if (objectTable[objectId][0] == 5) {
						if (useAbility(objectTable[objectId][1] - 1, objectTable[objectId][2], (byte) 0)) {
							objectTable[objectId][3] = 3;
						} else {
							return;
						}
					} else if (useAbility(objectTable[objectId][1], objectTable[objectId][2], objectTable[objectId][0])) {
						objectTable[objectId][3] = 3;
					} else {
						return;
					}
				}
			}
			// Levers switch between kinds 8 and 9 on each press, and updateBridge is called while
			// the old kind is still set so it knows which way to change the total.
			if (objectTable[objectId][0] == 9) {
				keyFire = 0;
				queueSound((byte) 4);
				moveY = 0;
				updateBridge(objectId);
				objectTable[objectId][0] = 8;
				return;
			}
			if (objectTable[objectId][0] == 8) {
				keyFire = 0;
				queueSound((byte) 4);
				moveY = 0;
				updateBridge(objectId);
				objectTable[objectId][0] = 9;
				return;
			}
		}
		if (objectTable[objectId][0] == 11 && objectCounters[objectId] < 6) {
			if (objectPixelX[objectId] + 5 <= playerInfoX && objectPixelX[objectId] + 16 >= playerInfoX) {
				player.stateId = 6;
			}
		} else if (objectTable[objectId][0] == 13) {
			// Kind 13 steps from frame 1 to 5 and then 6 and 7 on further ticks of contact; at
			// frame 7 it moves up by objectLimits rows and enters frame 2, and with its counter
			// already at 12 moveObject starts it falling on the next tick.
			if (objectTable[objectId][3] == 1) {
				objectTable[objectId][3] = 5;
			} else if (objectTable[objectId][3] > 4 && objectTable[objectId][3] < 7) {
				objectTable[objectId][3]++;
			} else if (objectTable[objectId][3] == 7) {
				objectTable[objectId][3] = 2;
				removeFromCell(objectTable[objectId][2], objectId);
				// objectLimits was set by measureGap to the gap above in pixels, so dividing by
				// tileHeight gives the rows to move up; for a gap of 50 and tileHeight 25 the
				// object rises two rows.
				objectSlot = (byte) (objectTable[objectId][2] - (objectLimits[objectId] / tileHeight));
				objectPixelY[objectId] = objectSlot * tileHeight;
				cellObjects[objectSlot][0]++;
				cellObjects[objectSlot][cellObjects[objectSlot][0]] = objectId;
				objectTable[objectId][2] = objectSlot;
				objectCounters[objectId] = 12;
			} else if (objectTable[objectId][3] == 3) {
				crushPending = 1;
			}
		}
		// Kind 21 ends the level whenever the player stands on it, whatever happened above.
		if (objectTable[objectId][0] == 21) {
			messageType = 40;
			showLevelEnd();
		}
	}

	/**
	 * Finds the first kind 10 or 18 object after the lever and adds or subtracts the lever's
	 * objectLimits to its total; the search stops at slot 63 or at a removed slot.
	 */
	protected void updateBridge(int leverId)
	{
		objectSlot = (byte)(leverId + 1);
		while(objectTable[objectSlot][0] != 10 && objectTable[objectSlot][0] != 18)
		{
			if(objectSlot == 63 || objectTable[objectSlot][0] == -1)
			{
				return;
			}
			objectSlot++;
		}
		if(objectTable[leverId][0] == 8)
		{
			objectLimits[objectSlot] = (byte)(objectLimits[objectSlot] - objectLimits[leverId]);
		}
		else {
			objectLimits[objectSlot] = (byte)(objectLimits[objectSlot] + objectLimits[leverId]);
		}
		// Only a total of exactly 10 opens it, and then every consecutive kind 10 or 18 object
		// from that slot on is removed.
		if(objectLimits[objectSlot] == 10)
		{
			while(objectTable[objectSlot][0] == 10 || objectTable[objectSlot][0] == 18)
			{
				removeFromCell(objectTable[objectSlot][2], objectSlot);
				tileX = objectTable[objectSlot][1];
				tileY = objectTable[objectSlot][2];
				// Kind 10 clears both layers at its own cell; kind 18 rewrites the marker tile in
				// the cell above by the fixed mapping below and sets front tile 11 in its own
				// cell.
				if(objectTable[objectSlot][0] == 10)
				{
					markerMap[tileX][tileY] = 1;
					tileMap[tileX][tileY] = 0;
					tileChanged = 1;
				}
				else {
					tileY--;
					tileValue = markerMap[tileX][tileY];
					if(tileValue == 5)
					{
						markerMap[tileX][tileY] = 3;
					}
					else if(tileValue == 2)
					{
						markerMap[tileX][tileY] = 28;
					}
					else if(tileValue == 4)
					{
						markerMap[tileX][tileY] = 1;
					}
					else if(tileValue == 11)
					{
						markerMap[tileX][tileY] = 10;
					}
					else if(tileValue == 21)
					{
						markerMap[tileX][tileY] = 19;
					}
					else if(tileValue == 22)
					{
						markerMap[tileX][tileY] = 20;
					}
					tileY++;
					tileMap[tileX][tileY] = 11;
					tileChanged = 1;
				}
				objectTable[objectSlot][0] = -1;
				objectSlot++;
			}
			// Only a map change refreshes the player's limits and plays the sound.
			if (tileChanged == 1)
			{
				player.refreshBounds();
				queueSound((byte)2);
			}
		}
	}

	/**
	 * Puts the pending block pair back at the player's landing cell, as kinds 14 and 15 when
	 * facing right or 16 and 17 when facing left, and moves the player to state 42 whether or not
	 * there was room.
	 */
	protected void placeBlocks() {
		if(player.stateId  == 41 && pendingObjectSlot != -1)
		{
			// Checking for fewer than 23 entries means that after adding two the count is at most
			// 24, the last index of a cellObjects row.
			if (cellObjects[player.landRow][0] < 23) {
				cellObjects[player.landRow][0]++;
				cellObjects[player.landRow][cellObjects[player.landRow][0]] = pendingObjectSlot;
				cellObjects[player.landRow][0]++;
				cellObjects[player.landRow][cellObjects[player.landRow][0]] = (byte) (pendingObjectSlot + 1);
				if (player.facing == 1) {
					objectTable[pendingObjectSlot][0] = 14;
				} else {
					objectTable[pendingObjectSlot][0] = 16;
				}
				placeObject(pendingObjectSlot, player.landCol, player.landRow);
				objectTable[pendingObjectSlot][3] = 1;
				pendingObjectSlot++;
				if (player.facing == 1) {
					objectTable[pendingObjectSlot][0] = 15;
				} else {
					objectTable[pendingObjectSlot][0] = 17;
				}
				placeObject( pendingObjectSlot, (byte) (player.landCol + 1), player.landRow);
				objectTable[pendingObjectSlot][3] = 1;
			}
			player.stateId  = 42;
			pendingObjectSlot = -1;
		}
	}

	/**
	 * Moves kinds 12 and 13 once they have left frame 1: frame 2 waits until the counter reaches
	 * 12, and frame 3 moves the object down by 6 (kind 12) or 5 (kind 13) pixels per tick until it
	 * has travelled objectLimits, carrying the player when it is in state 5.
	 */
	protected void moveObject(byte objectId, int row)
	{
		if((objectTable[objectId][0] == 12 || objectTable[objectId][0] == 13) && objectTable[objectId][3] > 1)
		{
			if(objectTable[objectId][3] == 2)
			{
				if(objectCounters[objectId] < 12)
				{
					objectCounters[objectId]++;
				}
				else {
					objectTable[objectId][3]++;
					if(objectTable[objectId][0] == 12)
					{
						// On release, kind 12 extends its travel by the sprite's y offset minus 1,
						// swaps the marker tile under it for the matching variant, and clears the
						// front tile in the row below.
						objectLimits[objectId] = objectLimits[objectId] + spriteTable[3][5] - 1;
						byte tileCol = objectTable[objectId][1];
						byte tileRow = objectTable[objectId][2];
						if(markerMap[tileCol][tileRow] == 1)
						{
							markerMap[tileCol][tileRow] = 4;
						}
						else if(markerMap[tileCol][tileRow] == 3)
						{
							markerMap[tileCol][tileRow] = 5;
						}
						else if(markerMap[tileCol][tileRow] == 28)
						{
							markerMap[tileCol][tileRow] = 2;
						}
						tileMap[tileCol][tileRow + 1] = 0;
					}
					queueSound((byte)3);
				}
			}
			else if(objectTable[objectId][3] == 3)
			{
				// Refreshes the player's limits once, on the first moving tick, or shifts a player
				// in state 5 by 3 pixels instead.
				if(objectCounters[objectId] == 12)
				{
					objectCounters[objectId]++;
					if(player.stateId  != 5)
					{
						player.refreshBounds();
					}
					else {
						player.shiftY(3);
					}
				}
				if(objectPixelOffsets[objectId] < objectLimits[objectId])
				{
					if(objectTable[objectId][0] == 12)
					{
						objectPixelOffsets[objectId] = objectPixelOffsets[objectId] + 6;
					}
					else {
						objectPixelOffsets[objectId] = objectPixelOffsets[objectId] + 5;
					}
					if(player.stateId == 5)
					{
						player.shiftY(6);
					}
					// When the last step overshoots the travel, the object stops exactly at its
					// limit and a carried player is shifted back by the overshoot.
					if(objectPixelOffsets[objectId] > objectLimits[objectId])
					{
						if(player.stateId  == 5)
						{
							player.shiftY(-6 + (6 - (objectPixelOffsets[objectId] - objectLimits[objectId])));
						}
						objectPixelOffsets[objectId]= objectLimits[objectId];
					}
					// When the drawn sprite passes the bottom of its row, the object moves into
					// the next row's list and its offset, limit and world y are rebased by one
					// tile height; a full target row keeps the object out of that list.
					if(objectPixelOffsets[objectId] + spriteTable[tileKindTable[objectTable[objectId][0] - 1][objectTable[objectId][3] - 1]][5] > tileHeight)
					{
						objectPixelOffsets[objectId]= objectPixelOffsets[objectId] - tileHeight;
						objectLimits[objectId] = objectLimits[objectId] - tileHeight;
						objectPixelY[objectId] = objectPixelY[objectId] + tileHeight;
						removeFromCell(row, objectId);
						row++;
						objectTable[objectId][2]++;
						if(cellObjects[row][0] < 13)
						{
							cellObjects[row][0]++;
							cellObjects[row][cellObjects[row][0]] = objectId;
						}
					}
				}
				else {
					// After it stops, the frame moves to 4, the offset is reset to 0, and a
					// carried player is shifted down and set to recover.
					objectTable[objectId][3]++;
					objectPixelOffsets[objectId] = 0;
					if(player.stateId  == 5)
					{
						player.shiftY(tileHeight - spriteTable[3][5] - 2);
						player.startRecover();
					}
				}
			}
		}
	}

	/**
	 * Removes the first entry equal to objectId from a row's list by shifting later entries down
	 * one place and clearing the last; an id not in the list changes nothing.
	 */
	protected void removeFromCell(int row, int objectId)
	{
		byte k = 1;
		while (k <= cellObjects[row][0])
		{
			if (cellObjects[row][k] != objectId)
			{
				k++;
				continue;
			}
			for (byte j = k; j < cellObjects[row][0]; j++)
			{
				cellObjects[row][j] = cellObjects[row][j + 1];
			}
			cellObjects[row][cellObjects[row][0]] = 0;
			cellObjects[row][0]--;
			break;
		}
	}

	/**
	 * Sets an object's cell and its world pixel position and resets its motion counters; the
	 * caller must set its kind and frame.
	 */
	protected void placeObject(byte objectId, byte col, byte row)
	{
		objectTable[objectId][1] = col;     //objectTable: columns
		objectTable[objectId][2] = row;     //objectTable:rows
		objectPixelX[objectId]= col * tileWidth;
		objectPixelY[objectId]= row * tileHeight;
		objectPixelOffsets[objectId] = 0;
		objectCounters[objectId]= 0;
	}

	/**
	 * Two-option box used for the pause menu and the overwrite confirmation, with labels[2] as
	 * option 0 and labels[1] as option 1.
	 */
	protected void drawMenu(Graphics g, String title, String optionText)
	{
		drawDialog(g, title, title, 4, 10, optionText, -1);
		boxY = boxY + lineHeight + 3;
		drawMenuItem(g, labels[2], boxY, 0);
		boxY = boxY + lineHeight + 3;
		drawMenuItem(g, labels[1], boxY, 1);
	}

	/**
	 * Centres the label on the screen and draws the cursor around it when it is the selected
	 * entry.
	 */
	private void drawMenuItem(Graphics g, String label, int y, int index)
	{
		final int width = stringWidth(label);
		final int halfWidth = width / 2;
		final int labelX = screenWidth / 2 - halfWidth;
		drawString(g, label, labelX, y);
		if (menuIndex == index)
		{
			drawCursor(g, labelX - 4, screenWidth / 2 + halfWidth + 4, y);
		}
	}

	private void drawCenteredText(Graphics g, String text, int y, int index, int box, int lineLen) {
		final int width = stringWidth(text);
		final int halfWidth = width / 2;
		drawString( g,text, screenWidth / 2 - halfWidth, y);
	}

	/**
	 * Draws three lines that frame the selected text: short strokes on each side at two heights,
	 * then a line under it.
	 */
	private void drawCursor(Graphics g, int x, int handX, int currY)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(highlightColor);
		int lineY = currY + 3;
		g.drawLine(x - 4, lineY, x + 1, lineY);
		g.drawLine(handX - 1, lineY, handX + 4, lineY);
		lineY += 3;
		g.drawLine(x - 7, lineY, x, lineY);
		g.drawLine(handX, lineY, handX + 7, lineY);
		lineY += 3;
		g.drawLine(x - 2, lineY, handX + 2, lineY);
	}

	protected void drawDialog(Graphics g, String title, String benchmark, int bodyLines, int reservedHeight, String subtitle, int iconSprite)
	{
		// Box width follows the benchmark string, so a longer sub-message can widen the box. A
		// non-negative iconSprite also draws that sprite from spriteTable in a framed inset at the
		// top-left corner. boxX and boxY are left at the first body line for the caller.
		textWidth = stringWidth(benchmark);
		// Box width is the benchmark text plus 20 pixels and its height is the body lines times
		// lineHeight plus reservedHeight plus 20; one body line with no reserve gives 30, or 43
		// with a subtitle.
		boxWidth= textWidth + 20;
		boxHeight = bodyLines * lineHeight + reservedHeight + 20;
		if (iconSprite >= 0)
		{
			boxHeight += 2;
		}
		if (subtitle.length() > 0)
		{
			boxHeight = boxHeight + lineHeight + 3;
		}
		boxX= (screenWidth - boxWidth) / 2;
		boxY= (screenHeight - boxHeight) / 2;
		g.setClip(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(borderColor);
		g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		g.setColor(borderColor);
		g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
		g.setColor(highlightColor);
		g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);

		// The icon moves boxX and boxY around its inset and then sets them back so that, overall,
		// boxY ends 4 pixels lower than without an icon.
		if (iconSprite >= 0)
		{
			boxX+=6;
			boxY-=8;
			g.setClip(boxX - 1, boxY - 1, spriteTable[iconSprite][2] + 10, spriteTable[iconSprite][3] + 10);
			g.setColor(borderColor);
			g.drawRect(boxX - 1, boxY + 1, spriteTable[iconSprite][2] + 9, spriteTable[iconSprite][3] + 5);
			g.drawRect(boxX + 1, boxY - 1, spriteTable[iconSprite][2] + 5, spriteTable[iconSprite][3] + 9);
			g.setColor(highlightColor);
			g.drawRect(boxX, boxY, spriteTable[iconSprite][2] + 7, spriteTable[iconSprite][3] + 7);
			g.setColor(0);
			g.fillRect(boxX + 1, boxY + 1, spriteTable[iconSprite][2] + 6, spriteTable[iconSprite][3] + 6);
			boxX+=4;
			boxY+=4;
			g.setClip(boxX, boxY, spriteTable[iconSprite][2], spriteTable[iconSprite][3]);
			g.drawImage(spriteImage, boxX - spriteTable[iconSprite][0], boxY - spriteTable[iconSprite][1], 0);
			boxX-=10;
			boxY+=8;
		}
		boxX+=10;
		boxY+=10;
		drawString( g,title, screenWidth / 2 - stringWidth(title) / 2, boxY);
		if (subtitle.length() > 0)
		{
			drawString( g,subtitle, screenWidth / 2 - stringWidth(subtitle) / 2, boxY + lineHeight + 3);
			boxY= boxY + lineHeight + 2;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The underline under the title is textWidth long, and body text starts 4 pixels below it.
		boxY= boxY + lineHeight + 1;
		g.drawLine(boxX, boxY, boxX + textWidth, boxY);
		boxY+=4;
	}

	/**
	 * Clears held fire and the menu cursor and asks for a redraw; used on every state change so a
	 * press from the last screen does not carry over.
	 */
	protected void resetInput()
	{
		needsRedraw = 1;
		keyFire = 0;
		stateTimer = 0;
		menuIndex = 0;
	}

	/**
	 * While up or down is held, the cursor moves one entry every second tick and wraps between 0
	 * and maxIndex; releasing the key resets the delay so the next press moves at once.
	 */
	protected void handleMenuInput(byte maxIndex)
	{
		if(moveY == 0)
		{
			stateTimer = 0;
		}
		if(stateTimer > 0)
		{
			stateTimer--;
		}
		else if (moveY != 0)
		{
			stateTimer = 1;
			needsRedraw = 1;
			if (moveY == 1)
			{
				menuIndex++;
				if (menuIndex > maxIndex)
				{
					menuIndex = 0;
				}
			}
			if (moveY == -1)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = maxIndex;
				}
			}
		}
	}

	/**
	 * Reads 51 records from the string resource, each a tag byte, a length byte and that many
	 * bytes, and files them into the four arrays in order; after a read failure, the entries not
	 * yet read stay null.
	 */
	protected void loadStrings()
	{
		int tag = 0;
		int strLen = 0;
		try {
			final DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/n.txt"));
			for(int entryIdx = 0; entryIdx < mainTexts.length + labels.length + hudLabels.length + messages.length; entryIdx++)
			{
				tag = in.readByte();
				strLen = in.readByte();
				final byte[] buf = new byte[strLen];
				for(int c = 0; c < strLen; c++)
				{
					buf[c]= in.readByte();
				}
				final String value = new String(buf);
				if(entryIdx < mainTexts.length)
				{
					mainTexts[entryIdx] = value;
				}
				else if(entryIdx < mainTexts.length + labels.length)
				{
					labels[entryIdx - mainTexts.length] = value;
				}
				else if(entryIdx < mainTexts.length + labels.length + hudLabels.length)
				{
					hudLabels[entryIdx - mainTexts.length - labels.length] = value;
				}
				else if(entryIdx < mainTexts.length + labels.length + hudLabels.length + messages.length)
				{
					messages[entryIdx - mainTexts.length - labels.length - hudLabels.length] = value;
				}
			}
			in.close();
		} catch(Exception ex) {}
	}

	/**
	 * Sets the HUD height, map limits and scroll profiles for the current screen; it must run
	 * before loadLevel, which uses hudTop and maxCameraX.
	 */
	protected void layoutScreen()
	{
		if(difficulty == 0)
		{
			hudTop = screenHeight - 30;
		}
		else if(difficulty == 1)
		{
			hudTop = screenHeight - screenHeight / 3;
		}
		else if(difficulty == 2)
		{
			hudTop = screenHeight / 2;
		}
		barY = hudTop + 4;
		rightTextX = screenWidth - margin - stringWidth("R: 00/00");
		barWidth= screenWidth - 16;
		barX = 8;
		barLabelX = barWidth + 10;
		// With a 128-pixel-wide screen and 60 columns of 21 pixels, maxCameraX is 59 * 21 - 128 -
		// 1 = 1110.
		maxCameraX = (mapWidth - 1) * tileWidth - screenWidth - 1;
		maxCameraY = (mapHeight - 1) * tileHeight - hudTop - 1;
		visibleTileCols= (byte) (screenWidth / tileWidth);
		initTables();
		// A scroll starts when the player passes three quarters or one quarter of the playfield,
		// less a fixed margin; at width 128 that is x 83 or x 19.
		scrollRightLimit = screenWidth / 4 * 3 - 13;
		scrollLeftLimit = screenWidth / 4 - 13;
		scrollDownLimit = hudTop / 4 * 3 - 10;
		scrollUpLimit = hudTop / 4 - 10;
		// The profile ramps 1 to 5, holds 5, then tapers 3, 2, 2, 1, 1, 1; at width 128 its length
		// is (34 / 5) + 12 = 18 entries and one scroll moves 60 pixels. The fixed entries are
		// written after the loop so they stand even when the profile is short.
		horizWaveLen = ((screenWidth / 2 - 30) / 5) + 12;
		horizWave = new byte[horizWaveLen];
		for(int i = 5; i < horizWaveLen - 7; i++)
		{
			horizWave[i] = 5;
		}
		horizWave[0] = 1;
		horizWave[1] = 2;
		horizWave[2] = 3;
		horizWave[3] = 4;
		horizWave[4] = 5;
		horizWave[horizWaveLen - 7] = 5;
		horizWave[horizWaveLen - 6] = 3;
		horizWave[horizWaveLen - 5] = 2;
		horizWave[horizWaveLen - 4] = 2;
		horizWave[horizWaveLen - 3] = 1;
		horizWave[horizWaveLen - 2] = 1;
		horizWave[horizWaveLen - 1] = 1;

		// Same shape vertically, holding 6 and sized from the playfield height.
		vertWaveLen = ((hudTop / 2 - 30) / 6) + 12;
		vertWave = new byte[vertWaveLen];
		for(int i = 5; i < vertWaveLen - 7; i++)
		{
			vertWave[i] = 6;
		}
		vertWave[0] = 1;
		vertWave[1] = 2;
		vertWave[2] = 3;
		vertWave[3] = 4;
		vertWave[4] = 5;
		vertWave[vertWaveLen - 7] = 5;
		vertWave[vertWaveLen - 6] =3; 
		vertWave[vertWaveLen - 5] = 2;
		vertWave[vertWaveLen - 4] = 2;
		vertWave[vertWaveLen - 3] = 1;
		vertWave[vertWaveLen - 2] = 1;
		vertWave[vertWaveLen - 1] = 1;
	}

	/**
	 * Resets scroll and per-level counters, reads saved progress when a save exists, then reads
	 * the level file, loads images, centres the camera on the start cell and builds a new player
	 * and weapon. newGame keeps only the saved best score.
	 */
	protected void loadLevel(boolean newGame)
	{
		int startX=0 ;
		int startY=0;
		byte startDir= 1;
		int savedMaxHealth = 100;
		int savedHealth= 100;
		byte savedPower = 0;
		byte savedHorizontalUses=0;
		byte savedVerticalUses=0;
		int savedScore= 0;
		// Default best score used when no save can be read.
		int savedBest= 321;
		deltaX = 0;
		horizScrollMode = 0;
		horizWavePos = 0;
		deltaY = 0;
		vertScrollMode= 0;
		vertWavePos= 0;
		pendingSound = -1;
		collectedCount = 0;
		levelIndex = 0;
		if(hasSave)
		{
			try {
				RecordStore recordStorage = RecordStore.openRecordStore("GERSSlevel", true);
				if(recordStorage.getNumRecords() == 1)
				{
					// Record layout, which must match saveGame: level byte, max health int, health
					// int, score int, best score int, then three bytes for the power, horizontalUses
					// and verticalUses counters.
					ByteArrayInputStream inStream = new ByteArrayInputStream(recordStorage.getRecord(1));
					DataInputStream in = new DataInputStream(inStream);
					if(newGame == false)
					{
						levelIndex = in.readByte();
						savedMaxHealth = in.readInt();
						savedHealth = in.readInt();
						savedScore = in.readInt();
					}
					else {
						in.readByte();
						in.readInt();
						in.readInt();
						in.readInt();
					}
					savedBest = in.readInt();
					if(newGame == false)
					{
						savedPower = in.readByte();
						savedHorizontalUses = in.readByte();
						savedVerticalUses = in.readByte();
					}
					else {
						in.readByte();
						in.readByte();
						in.readByte();
					}
					in.close();
					inStream.close();
					in =null;
					inStream = null;
				}
				recordStorage.closeRecordStore();
				recordStorage = null;
			} catch(Exception ex) {}
		}
		try {
			// Level file layout: 50 item records of 4 bytes, start column and row, five skipped
			// bytes, a direction byte, 255 enemy records of 8 bytes, mapHeight row lists of 16
			// bytes, 64 object records of 4 bytes, mapHeight cell lists of 11 bytes, then both map
			// layers column by column.
			InputStream inStream = getClass().getResourceAsStream(levelNames[levelIndex]);
			DataInputStream in = new DataInputStream(inStream);
			for(int r = 0; r < 50; r++)
			{
				for(int c = 0; c < 4; c++)
				{
					itemTable[r][c] = in.readByte();
				}
			}
			startX = in.readByte() * tileWidth;
			startY= in.readByte() * tileHeight;
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			startDir= in.readByte();
			for(int r = 0; r < 255; r++)
			{
				for(int c = 0; c < 8; c++)
				{
					enemyTable[r][c] = in.readByte();
				}
				// Enemy type and row-list indices are stored one higher in the file, so both are
				// decremented here; the animation counters are reset, with the walk frame spread
				// by index modulo 4.
				enemyTable[r][6]--;
				enemyTable[r][8] = 0;
				enemyTable[r][9] = 0;
				enemyTable[r][10] = (byte)(r % 4);
			}
			for(int r = 0; r < mapHeight; r++)
			{
				rowEnemies[r][0] = in.readByte();
				for(int c = 1; c < 16; c++)
				{
					rowEnemies[r][c] = in.readByte();
					rowEnemies[r][c]--;
				}
			}
			for(int r = 0; r < 64; r++)
			{
				for(int c = 0; c < 4; c++)
				{
					objectTable[r][c] = in.readByte();
				}
				// A nonzero frame byte in the file is the object's limit value; it is moved to
				// objectLimits and the frame starts at 1.
				if(objectTable[r][3] > 0)
				{
					objectLimits[r] = objectTable[r][3];
					objectTable[r][3] = 1;
				}
			}
			for (int r = 0; r < mapHeight; r++)
			{
				cellObjects[r][0] = in.readByte();
				for(int c = 1; c < 11; c++)
				{
					cellObjects[r][c] = in.readByte();
				}
			}
			// totalCoins counts marker tiles 13 to 15 at load, the same range useAbility collects.
			totalCoins = 0;
			for(int c = 0; c < mapWidth; c++)
			{
				for(int r = 0; r < mapHeight; r++)
				{
					markerMap[c][r] = in.readByte();
					if(markerMap[c][r] > 12 && markerMap[c][r] < 16)
					{
						totalCoins++;
					}
				}
			}
			for(int c = 0; c < mapWidth; c++)
			{
				for(int r = 0; r < mapHeight; r++)
				{
					tileMap[c][r] = in.readByte();
				}
			}
			// Enemy shot limits are worked out only after tileMap has been read, since they scan
			// it.
			for(int i = 0; i < 255; i++)
			{
				if(enemyTable[i][6] > 0)
				{
					enemyRanges[i][0] = solidLeft(enemyTable[i][0], enemyTable[i][1]);
					enemyRanges[i][1] = solidRight(enemyTable[i][0], enemyTable[i][1]);
				}
			}
			for(byte i = 0; i < 64; i++)
			{
				placeObject(i, objectTable[i][1], objectTable[i][2]);
				if(objectTable[i][0] == 12)
				{
					objectLimits[i] = measureGap(objectTable[i][1], objectTable[i][2], 0);
				}
				else if(objectTable[i][0] == 13)
				{
					objectLimits[i] = measureGap(objectTable[i][1], objectTable[i][2], 1);
				}
				else if(objectTable[i][0] > 0 && objectTable[i][0] < 4)
				{
					objectLimits[i] = 0;
					// Pickups on cells where exactly one of column and row is odd get limit 1 and
					// bob with pulseB, the rest bob with pulseA, giving a checkerboard of opposite
					// phases.
					if(objectTable[i][1] % 2 == 1 && objectTable[i][2] % 2 == 0)
					{
						objectLimits[i] = 1;
					}
					else if(objectTable[i][1] % 2 == 0 && objectTable[i][2] % 2 == 1)
					{
						objectLimits[i] = 1;
					}
				}
			}
			inStream.close();
			in.close();
			inStream = null;
			in = null;
		} catch(Exception ex) {}
		loadImages();
		// Centres the camera on the start cell and clamps it to the map; for example a start x of
		// 42 on a 128-pixel screen gives -22, which becomes 0.
		cameraX = startX - screenWidth / 2;
		if(cameraX > maxCameraX)
		{
			cameraX = maxCameraX;
		}
		if(cameraX < 0)
		{
			cameraX= 0;
		}
		cameraY = startY - hudTop / 2;
		if(cameraY > maxCameraY)
		{
			cameraY= maxCameraY;
		}
		if(cameraY < 0)
		{
			cameraY= 0;
		}
		tileCamX = cameraX / tileWidth;
		if(tileCamX * tileWidth == cameraX)
		{
			offsetX = 0;
		}
		else {
			offsetX =cameraX - (tileCamX  * tileWidth);
		}
		tileCamY = cameraY / tileHeight;
		if(tileCamY * tileHeight == cameraY)
		{
			offsetY = 0;
		}
		else {
			offsetY= cameraY - (tileCamY  * tileHeight);
		}
		subOffsetX = offsetX;
		subOffsetY =offsetY;
		// Forces paint to rebuild the row cache, since -50 never equals a real offset.
		cachedOffsetY=- 50;
		int facing;

		// A direction byte of 1 starts the player facing left (-1), anything else facing right.
		if (startDir == 1)
		{
			facing = -1;
		}
		else {
			facing = 1;
		}
		player = new PlayerActor((byte)facing, cameraX, cameraY, startX - cameraX, startY - cameraY - 2, markerMap, tileMap, tileWidth, tileHeight, mapHeight, mapWidth, hudTop);
		if (facing ==-1)
		{
			player.frameIndex= 6;
		}
		else
		{
			player.frameIndex= 2;
		}
		player.maxHealth= savedMaxHealth;
		player.health= savedHealth;
		player.score = savedScore;
		player.bestScore= savedBest;
		player.horizontalUses =savedHorizontalUses;
		player.verticalUses= savedVerticalUses;
		player.powerLevel= savedPower;
		// The weapon is rebuilt for every level and takes the restored power level from the
		// player.
		weapon = new Weapon(screenWidth, hudTop);
		weapon.powerLevel= player.powerLevel;
		bonusTimer = 0;
		spareT1 = 0;
		scoreDirty = 0;
		actionState= 0;
		needsRedraw = 1;
	}

	protected void loadImages()
	{
		try {
			// Drops the title image first so its memory can be reclaimed before the level images
			// are loaded.
			titleImage = null;
			Thread.yield();
			backgroundImage = Image.createImage("/layer_01p.png");
			topLayer = Image.createImage("/layer_02i.png");
			spriteImage = Image.createImage("/as1.png");
			enemySheet= Image.createImage("/emzakD.png");
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		Thread.yield();
	}

	protected void initTables() {
		byte b = 0;

		for (int i = 0; i < tileWidth; i++) {
			// For each sub-tile scroll offset i, this gives the number of tile columns that are
			// partly visible. With a 128-pixel width, offset 0 needs 7 columns and offset 20 needs
			// 8. visibleRowsAt does the same for the playfield height, and its maximum sizes the row
			// caches.
			visibleColsAt[i] = (byte) ((screenWidth + i) / tileWidth);

			if (((screenWidth + i) % tileWidth) > 0) {
				visibleColsAt[i]++;
			}
		}

		// Same count for rows against the playfield height; b keeps the largest count so the row
		// caches fit any offset.
		for (int i = 0; i < tileHeight; i++) {
			visibleRowsAt[i] = (byte) ((hudTop + i) / tileHeight);

			if (((hudTop + i) % tileHeight) > 0) {
				visibleRowsAt[i]++;
			}

			if (b < visibleRowsAt[i]) {
				b = visibleRowsAt[i];
			}
		}

		rowY = new int[b];
		rowHeight = new int[b];

		// Tile i starts at (i - 1) * tileWidth in a strip image, so tile 1 is at 0 and tile 3 at
		// 42.
		for (int i = 1; i < 50; i++) {
			tileXOffsets[i] = (i - 1) * tileWidth; //none:0
		}
	}

	protected void loadTitleImage() {
		try {
			if (titleKind == -2) {
				titleImage = Image.createImage("/op.png");
			} else if (titleKind == -1) {
				titleImage = Image.createImage("/logo.png");
			} else if (titleKind == 0) {
				titleImage = Image.createImage("/S.png");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	protected void drawTitle(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(titleKind == -2)
		{
			g.setColor(0xffffff);
		}
		else
		{
			g.setColor(backgroundColor);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		final int imgX = (screenWidth - titleImage.getWidth() ) / 2;
		final int imgY = (screenHeight - titleImage.getHeight() ) / 2;
		// The logo's top half is drawn centred and its bottom half at the bottom of the screen,
		// each clipped to its half.
		if(titleKind == -1) //logo
		{
			g.setClip(0, imgY, screenWidth, titleImage.getHeight() / 2);
			g.drawImage(titleImage, imgX, imgY, 0);
			g.setClip(0, screenHeight - titleImage.getHeight() / 2, screenWidth, screenHeight);
			g.drawImage(titleImage, imgX, screenHeight - titleImage.getHeight() , 0);
		}
		else
		{
			g.drawImage(titleImage, imgX, imgY, 0);
		}
	}
	/**
	 * Finds the x where a rightward shot stops: the left edge of the first solid front tile in the
	 * aim row, or of the column reached after visibleTileCols cells. Solid tiles are 1 to 9, 11 to
	 * 13 and above 18. Aiming from a marker 35 cell ends the level and leaves the cache at -1.
	 */
	public void updateRightTarget(int px, int py) {
		if (px == rightCacheX && py == rightCacheY) {
			return;
		}
		rightCacheX = -1;
		int targetX = 0;
		int col = px / tileWidth;
		int row = py / tileHeight;
		if (markerMap[col][row] == 35) {
			messageType = -1;
			showLevelEnd();
		} else
		{

			rightCacheX = px;
			rightCacheY = py;
			targetX = 0;
			byte tileVal;
			while (col < mapWidth) {
				tileVal = tileMap[col][row];
				targetX++;
				if (visibleTileCols == targetX) {
					rightTargetX = col * tileWidth;
					break;
				} else if (tileVal == 0) {
					col++;
				} else if ((tileVal > 0 && tileVal < 10) || (tileVal > 10 && tileVal < 14) || tileVal > 18) {
					rightTargetX = col * tileWidth;
					break;
				} else {
					col++;
				}
			}
		}
	}

	 public void updateLeftTarget(int px, int py)  {
		if (px == leftCacheX && py == leftCacheY) {
			return;
		}
		leftCacheX = -1;
		int targetX = 0;
		byte tileVal = 0;
		int col = px / tileWidth;
		int row = py / tileHeight;
		if (markerMap[col][row] == 35) {
			messageType = -1;
			showLevelEnd();
		} else
		{
			leftCacheX = px;
			leftCacheY = py;
			targetX = 0;
			while (col >= 0) {
				tileVal = tileMap[col][row];
				targetX++;
				if (visibleTileCols == targetX) {
					// Leftward shots stop 4 pixels inside the right edge of the blocking column.
					leftTargetX = col * tileWidth + tileWidth - 4;
					break;
				} else if (tileVal == 0) {
					col--;
				} else if ((tileVal > 0 && tileVal < 10) || (tileVal > 10 && tileVal < 14) || tileVal > 18) {
					leftTargetX = col * tileWidth + tileWidth - 4;
					break;
				} else {
					col--;
				}
			}
		}
	}

	/**
	 * Returns the pixel x of the nearest solid front tile at or left of col in the row, or the
	 * column value -1 when there is none.
	 */
	public int solidLeft(int col, int row) {
		while (col >= 0) {
			final byte tileVal = tileMap[col][row];
			if (tileVal == 0) {
				col--;
			} else if ((tileVal > 0 && tileVal < 10) || (tileVal > 10 && tileVal < 14) || tileVal > 18) {
				return (col * tileWidth);
			} else {
				col--;
			}
		}
		return col;
	}

	 /**
	  * Returns the pixel x of the nearest solid front tile at or right of col in the row, or the
	  * column value mapWidth when there is none.
	  */
	 public int solidRight(int col, int row) {
		while  (col < mapWidth) {
			final byte tileVal = tileMap[col][row];
			if (tileVal == 0) {
				col++;
			} else if ((tileVal > 0 && tileVal < 10) || (tileVal > 10 && tileVal < 14) || tileVal > 18) {
				return (col * tileWidth);
			} else {
				col++;
			}
		}
		return col;
	}

	/**
	 * Measures in pixels how far an object can move: direction 0 scans down from two rows below
	 * and returns (solid row - (row + 2)) * tileHeight, so row 5 with a solid tile at row 9 gives
	 * 50; direction 1 scans up and returns (row - solid row) * tileHeight. Returns 0 when no solid
	 * tile is found.
	 */
	public int measureGap(int col, int row, int direction) {
		int result = 0;
		if (direction == 0) {
			row += 2;
			int k = row;
			while (row < mapHeight) {
				final byte tileVal = tileMap[col][row];
				if (tileVal == 0) {
					row++;
				} else if ((tileVal > 0 && tileVal < 10) || (tileVal > 10 && tileVal < 14) || tileVal > 18) {
					return ((row - k) * tileHeight);
				} else {
					row++;
				}
			}
			return 0;
		} else {
			final int j = row;
			row -= 1;
			while (row >= 0) {
				final byte tileVal = tileMap[col][row];
				if (tileVal == 0) {
					row--;
				} else if ((tileVal > 0 && tileVal < 10) || (tileVal > 10 && tileVal < 14) || tileVal > 18) {
					return ((j - row) * tileHeight);
				} else {
					row--;
				}
			}
			return 0;
		}
	}

	/**
	 * Draws the title, a backdrop band for five lines, and the five main menu entries spaced
	 * lineHeight + 3 apart from y 30, with the cursor on the selected one.
	 */
	protected void drawMainMenu(Graphics g) {
		drawTitle(g);
		final int imgX = screenWidth / 2;
		int imgY = 30;
		drawCurtain(g, imgX,  imgY, 5);
		for (int idx = 0; idx < 5; idx++) {
			imgY = 30 + ((lineHeight + 3) * idx);
			final int width = stringWidth(mainTexts[idx]);
			final int halfWidth = width / 2;
			final int labelX = screenWidth / 2 - halfWidth;
			drawString(g, mainTexts[idx], labelX, imgY);
			if (menuIndex == idx) {
				drawCursor(g, labelX - 4, imgX + halfWidth + 2, imgY);
			}
		}
	}

		protected void drawOptions(Graphics g) {
			// The benchmark is padded with spaces so the box is wider than the title alone.
			drawDialog(g, mainTexts[2], new StringBuffer().append("  ").append(mainTexts[2]).append("  ").toString(), 7, 31, emptyText, -1);
			boxY = boxY + 5;
			drawMenuItem(g, mainTexts[5], boxY, 0);
			boxY = boxY + lineHeight + 3;
			// Shows mainTexts[6] when sound is on and mainTexts[7] when off; the layout value
			// below picks mainTexts[9] to [11].
			drawCenteredText(g, mainTexts[7 - soundOn], boxY, 0, boxX, boxWidth);
			boxY = boxY + lineHeight + 7;
			drawMenuItem(g, mainTexts[8], boxY, 1);
			boxY = boxY + lineHeight + 3;
			drawCenteredText(g, mainTexts[difficulty + 9], boxY, 0, boxX, boxWidth);
			boxY = boxY + lineHeight + 10;
			drawMenuItem(g, mainTexts[12], boxY, 2);
		}

		public void commandAction(Command comm, Displayable disp) {
		}

		/**
		 * Maps keys to movement, fire and action flags that run() reads on its next tick; both
		 * number keys and the negative codes returned by directional and soft keys are accepted.
		 */
		protected void keyPressed(int keyCode) {
		// During play, the -7 key opens the pause menu.
		if (keyCode == -7 && gameState == 0) {
				needsRedraw = 1;
				gameState = 30;
			}
			if (keyCode == KEY_NUM6 || keyCode == -4) {
				moveX = 1;
			} else if (keyCode == KEY_NUM4 || keyCode == -3) {
				moveX = -1;
			} else if (keyCode == KEY_NUM2 || keyCode == -1) {
				moveY = -1;
			} else if (keyCode == KEY_NUM8 || keyCode == -2) {
				moveY = 1;
			} else if (keyCode == KEY_NUM1) {
				// Diagonal number keys set both axes at once.
				moveX = -1;
				moveY = -1;
			} else if (keyCode == KEY_NUM3) {
				moveX = 1;
				moveY = -1;
			} else if (keyCode == KEY_NUM7) {
				moveX = -1;
				moveY = 1;
			} else if (keyCode == KEY_NUM9) {
				moveX = 1;
				moveY = 1;
			} else if (keyCode == KEY_NUM0) {
				if (actionState == 0) {
					actionState = 1;
				}
			} else if (keyCode == KEY_POUND) {
				// The pound key only asks for the score line to be redrawn.
				if (scoreDirty == 0) {
					scoreDirty = 1;
				}
			} else if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				keyFire = 1;
			} else if (keyCode == KEY_STAR) {
				// Star opens the statistics box during play and closes it while it is waiting for
				// a key.
				if (gameState == 0) {
					gameState = 10;
				} else if (gameState == 11) {
					keyFire = 1;
				}
			}
		}

		protected void keyReleased(int keyCode) {
			if (keyCode == KEY_NUM6 || keyCode == -4) {
				moveX = 0;
			}
			if (keyCode == KEY_NUM4 || keyCode == -3) {
				moveX = 0;
			}
			if (keyCode == KEY_NUM2 || keyCode == -1) {
				moveY = 0;
			}
			if (keyCode == KEY_NUM8 || keyCode == -2) {
				moveY =0;
			}
			// Releasing a diagonal key clears both axes, even if a straight key is still held.
			if (keyCode == KEY_NUM1) {
				moveX = 0;
				moveY =0;
			}
			if (keyCode == KEY_NUM3) {
				moveX = 0;
				moveY =0;
			}
			if (keyCode == KEY_NUM7) {
				moveX = 0;
				moveY = 0;
			}
			if (keyCode == KEY_NUM9) {
				moveX = 0;
				moveY =0;
			}
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
				keyFire = 0;
			}
		}

		/**
		 * Stores sound and layout as a two-byte record 1, adding it the first time; failures are
		 * ignored.
		 */
		protected void saveSettings() {
			final byte[] settings = new byte[2];
			settings[0] = soundOn;
			settings[1] = difficulty;
			try {
				RecordStore recordStorage = RecordStore.openRecordStore("GERSSsetting", true);
				if (recordStorage.getNumRecords() < 1) {
					recordStorage.addRecord(settings, 0, settings.length); 
				} else {
					recordStorage.setRecord(1, settings, 0, settings.length);
				}
				recordStorage.closeRecordStore();
				recordStorage = null;
			} catch (Exception ex) {
			}
		}

		protected void loadSettings() {
			final byte[] settings = new byte[2];
			int recordCount= 0;
			try {
				final RecordStore recordStorage = RecordStore.openRecordStore("GERSSsetting", true);
				recordCount= recordStorage.getNumRecords();
				if (recordCount > 0) {
					final byte[] recordData = recordStorage.getRecord(1); 
					soundOn = recordData[0];
					difficulty= recordData[1];
				}
				recordStorage.closeRecordStore();
			} catch (Exception ex) {
			}
			// When no record could be read, the current values are written so later loads find
			// one.
			if (recordCount == 0) {
				saveSettings();
			}
		}

		/**
		 * Loads one chapter of the list text and works out how many lines fit between the title
		 * and the footer; with screenHeight 208 that is (208 - 46) / 11 = 14.
		 */
		public void showList(byte listType, String title, String footer, byte targetState) {
			menuTitle = title;
			scrollOffset= 0;
			nextState = targetState;
			menuFooter = footer;
			menuX= (screenWidth - menuWidth) / 2;
			menuCenterX = menuX + menuWidth / 2;
			loadTextLines(listType);
			lineCap = (byte)((screenHeight - (8 + lineHeight + 1 + 8 + (lineHeight + 9))) / (lineHeight + 1));
		}

		public void drawTextList(Graphics g)
		{
			g.setClip(menuX, 0, menuWidth, screenHeight);
			g.setColor(0);
			g.fillRect(menuX, 0, menuWidth, screenHeight);
			g.setColor(borderColor);
			g.drawRect(menuX, 0, menuWidth - 1, screenHeight - 1);
			g.setColor(borderColor);
			g.drawRect(menuX + 1, 1, menuWidth - 3, screenHeight - 3);
			g.setColor(highlightColor);
			g.drawRect(menuX + 2, 2, menuWidth - 5, screenHeight - 5);
			int y = 8;
			drawString(g, menuTitle, menuCenterX - stringWidth(menuTitle) / 2, y);
			g.setClip(menuX, 0, menuWidth, screenHeight);
			y = y + lineHeight + 1;
			g.drawLine(menuX + 5, y, menuX + menuWidth - 5, y);
			y = y + 8;
			// Draws at most lineCap lines starting at scrollOffset.
			for(int line = 0; line < lineCap && line + scrollOffset < lineCount; line++)
			{
				drawString(g, menuLines[line + scrollOffset], menuX + 7, y);
				y = y + lineHeight + 1;
			}
			y = 8;
			int arrowX = menuX + menuWidth - 12;
			// Up and down arrows appear only when there are lines above or below the visible part.
			if (scrollOffset > 0) //up arrow
			{
				y= 8 + lineHeight + 8;
				g.setClip(menuX, 0, menuWidth, screenHeight);
				g.drawLine(arrowX, y, arrowX + 6, y);
				g.drawLine(arrowX, y, arrowX + 3, y - 3);
				g.drawLine(arrowX + 6, y, arrowX + 3, y - 3);
			}
			if (scrollOffset + lineCap < lineCount) //down arrow
			{
				y= screenHeight - lineHeight - 15;
				g.setClip(menuX, 0, menuWidth, screenHeight);
				g.drawLine(arrowX, y, arrowX + 6, y);
				g.drawLine(arrowX, y, arrowX + 3, y+ 3);
				g.drawLine(arrowX + 6, y, arrowX + 3, y+ 3);
			}
			y = screenHeight - lineHeight - 9;
			g.drawLine(menuX + 5, y, menuX + menuWidth - 5, y);
			drawMenuItem(g, menuFooter, y + 3, 0);
		}

		/**
		 * Two passes over the list text: the first walks chapters, each ended by a one-character
		 * line 'z', and adds up the byte offset where the wanted chapter starts and its line
		 * count; the second reopens the file, skips to that offset and reads the lines into
		 * menuLines.
		 */
		protected void loadTextLines(byte chapterIndex) {
			int tag = 0;
			int chapter = 0;
			int strLen = 0;
			int skipBytes = 0;
			int chapterStart = 0;
			try {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(textPath));
				lineCount = 0;
				chapter = 0;
				while(chapter - 1 < chapterIndex)
				{
					tag = in.readByte();
					strLen= in.readByte();
					final byte[] buf = new byte[strLen];
					// Each record takes two header bytes plus its text, which adds to the offset
					// of the next chapter once this one is closed.
					skipBytes +=(2 + strLen);
					for(int c = 0; c < strLen; c++)
					{
						buf[c] = in.readByte();
					}
					lineCount++;
					if (strLen ==1)
					{
						if (buf[0] == 'z')
						{
							chapter++;
							if (chapter - 1 == chapterIndex)
							{
								// The 'z' line is not part of the chapter, so it is taken off the
								// count.
								lineCount--;
								break;
							}
							else
							{
								lineCount =0;
								chapterStart += skipBytes;
								skipBytes = 0;
							}
						}
					}
				}
				in.close();
				in = null;
				in = new DataInputStream(getClass().getResourceAsStream(textPath));
				in.skipBytes(chapterStart);
				menuLines= new String[lineCount];
				for(int l = 0; l < lineCount; l++)
				{
					tag = in.readByte();
					strLen = in.readByte();
					final byte[] buf = new byte[strLen];
					for(int c = 0; c < strLen; c++)
					{
						buf[c]= in.readByte();
					}
					menuLines[l] = new String(buf);
				}
				in.close();
				in = null;
			} catch(Exception ex) {}
		}

		/**
		 * Stops when fewer than seven lines remain below the first shown one.
		 */
		public void scrollDown() {
			if (scrollOffset < lineCount - 7)
			{
				scrollOffset++;
			}
		}

		public void scrollUp() {
			if (scrollOffset > 0)
			{
				scrollOffset--;
			}
		}

		/**
		 * A save exists when the level store has any record; opening it creates an empty store if
		 * none exists.
		 */
		protected void checkSave() {
			hasSave = false;
			try {
				final RecordStore recordStorage = RecordStore.openRecordStore("GERSSlevel", true);
				if (recordStorage.getNumRecords() > 0)
				{
					hasSave = true;
				}
				recordStorage.closeRecordStore();
			} catch (Exception ex) {
			}
		}

		/**
		 * Writes progress as record 1 in the layout loadLevel reads, with levelIndex advanced
		 * first so the saved level is the next one.
		 */
		protected void saveGame() {
			try {
				final RecordStore recordStorage = RecordStore.openRecordStore("GERSSlevel", true);
				final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(outStream);
				if (levelIndex < levelNames.length)
				{
					levelIndex++;
				}
				hasSave = true;
				out.writeByte(levelIndex);
				out.writeInt(player.maxHealth);
				out.writeInt(player.health);
				out.writeInt(player.score);
				out.writeInt(player.bestScore);
				out.writeByte(player.powerLevel);
				out.writeByte(player.horizontalUses);
				out.writeByte(player.verticalUses);
				out.close();
				outStream.close();
				final byte[] data = outStream.toByteArray();
				// The first save adds record 1 and later saves overwrite it, so the store keeps a
				// single record.
				if (recordStorage.getNumRecords() == 0) {
					recordStorage.addRecord(data, 0, data.length);
				} else {
					recordStorage.setRecord(1, data, 0, data.length);
				}
				recordStorage.closeRecordStore();
				hasSave = true;
			} catch (Exception ex) {
			}
		}

		protected void releaseLevel(boolean saveGame) { //recycle layer memory
			backgroundImage = null;
			topLayer = null;
			weapon = null;
			spriteImage = null;
			enemySheet = null;
			// saveGame reads player fields, so it must run before player is cleared.
			if (saveGame)
			{
				saveGame();
			}
			player = null;
			Thread.yield();
		}

		/**
		 * Draws text glyph by glyph from the font image, advancing by glyph width plus 1 pixel;
		 * each glyph's y offset moves it up or down.
		 */
		public void drawString(Graphics g, String label, int labelX, int labelY) {
			charIndex=  0;
			while(charIndex < label.length())
			{
				final char c = label.charAt(charIndex);
				spriteIndex = 0;
				while(spriteIndex < charCount && charSprites[spriteIndex][4] != c)
				{
					spriteIndex++;
				}
				if(spriteIndex == charCount)
				{
					spriteIndex = charCount - 1;
				}
				// Glyphs for 'a', 'b', 'c', 'e' and 'f' are drawn shifted left over the previous
				// glyph and do not advance the pen.
				charKerning = 0;
				if (c == 'b')
				{
					charKerning = -4;
				}
				 else if (c == 'a'|| c == 'e')
				{
					charKerning = -7;
				}
				 else if (c =='c')
				{
					charKerning = -6;
				}
				 else if (c == 'f')
				{
					charKerning = -8;
				}
				g.setClip(labelX + charKerning, labelY + charSprites[spriteIndex][5], charSprites[spriteIndex][2], charSprites[spriteIndex][3]);
				g.drawImage(fontImage, labelX + charKerning - charSprites[spriteIndex][0], labelY - charSprites[spriteIndex][1] + charSprites[spriteIndex][5], 0);
				if(c != 'a' && c != 'b' && c != 'c' && c != 'e' && c != 'f')
				{
					labelX = labelX + charSprites[spriteIndex][2] + 1;
				}
				charIndex++;
			}
		}

	    /**
	     * Adds width plus 1 for each glyph using the same lookup as drawString, and counts 0 for
	     * the five glyphs that do not advance.
	     */
	    public int stringWidth(String content) {
		int width = 0;
		charIndex = 0;
		   char c;
		   while(charIndex < content.length())
		{
			c = content.charAt(charIndex);
			spriteIndex = 0;
			while(spriteIndex < charCount && charSprites[spriteIndex][4] != c)
			{
				spriteIndex++;
			}
			if(spriteIndex == charCount)
			{
				spriteIndex = charCount - 1;
			}
			charKerning = 0;
			if(c != 'a' && c != 'b' && c != 'c' && c != 'e' && c != 'f')
			{
				width = width + charKerning + charSprites[spriteIndex][2] + 1;
			}
			charIndex++;
		}
		return width;
	}
            
	
	/**
	 * Copies 2-pixel-high strips from the font image on both sides of imgX, from 3 pixels above
	 * imgY down to enough rows for lines text lines, forming a band behind the text.
	 */
	public void drawCurtain(Graphics g, int imgX, int imgY, int lines)
		{
			spriteIndex = -3;
			while(spriteIndex <= lines * (lineHeight + 2) + 2)
		{
				
			g.setClip(imgX - 54, imgY + spriteIndex, 54, 2);
			g.drawImage(fontImage, imgX - 54, imgY + spriteIndex - 31, 0);
			g.setClip(imgX, imgY + spriteIndex, 54, 2);
			g.drawImage(fontImage, imgX - 28, imgY +spriteIndex - 31, 0);
				spriteIndex += 2;
	
	
		}
	}

		// Auto-pause game when interrupted
	protected final void hideNotify()
		{
		// Clears held input so no key stays pressed after the app is paused.
		keyFire = 0;
		moveX =0;
		moveY = 0;
		midlet.pauseApp();
		}

			// Restore game play when resuming
	protected final void showNotify()
			{
		// Clears held input and asks for a redraw of the current screen when the canvas is shown
		// again.
		keyFire= 0;
		moveX= 0;
		moveY = 0;
		needsRedraw = 1;
			}

			/**
			 * Reuses a single Sound object, stopping it when getState returns 0 before loading the
			 * new tune; pendingSound is cleared only after play succeeds, so a failed attempt is
			 * tried again next tick.
			 */
			protected void playPendingSound() {
				try {
					if (sound == null) {
						sound = new Sound(soundData[pendingSound], 1);
					} else {
						if (sound.getState() == 0) {
							sound.stop();
						}
						sound.init(soundData[pendingSound], 1);
					}
					sound.play(1);
					pendingSound = -1;
				} catch (Exception e) {
				}
			}

	/**
	 * Only records the id; run() plays it at the start of the next tick if sound is on.
	 */
	protected void queueSound(byte soundId)
				{
		pendingSound = soundId;
				}

}
