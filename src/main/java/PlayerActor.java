/*
 * Moves and animates a tile-based player sprite. Each tick updateState takes a horizontal
 * direction and a vertical level, advances a state machine held in stateId and actionState, steps
 * posX and posY, and picks frameIndex from animSequences. paint then clips one frame out of one of
 * two sprite sheets. Movement is bounded by leftLimit, rightLimit, upperLimit and lowerLimit,
 * which refreshBounds, refreshWallBounds and refreshFloorBounds recompute by scanning tileMap
 * outward from the sprite's cell, while currentCell and the two ladder checks read markerMap.
 * Screen position plus offsetX and offsetY gives map pixels; dividing by tileW or tileH gives the
 * column and row, and both maps are indexed [column][row].
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerActor {
	String tag = "";
	int maxHealth;
	Image normalSprite, slideSprite;
	/**
	 * Screen position of the sprite's top-left corner; the constructor overwrites these defaults.
	 */
	int posX = 84;
	int posY = 48;
	int health;
	/**
	 * -1 means idle. paint counts it up once it is 0 or more and resets it to -1 after 6, so a
	 * value of 0 lasts 7 paints, 2 lasts 5 and 5 lasts 2. Lowering, ladder-up, the grab and the
	 * state 30 switch all wait for -1.
	 */
	int frameTimer = -1;
	/**
	 * Indexes normalFrames while stateId is below 39 and slideFrames otherwise, so it must fit
	 * whichever table paint will pick.
	 */
	byte frameIndex = 2;
	byte actionState = 0; // 0: none, 1: go right, 2: go left, 3: turn to left,
	                        // 4: turn to right, 5: climb down, 6: climb up,
	                        // 7: lower, 8: stand up, 10: recover
	                        // (5 and 6 animate differently in the wide sprite states)
	byte stateId = 0; // 0: default, 1: climbing, 3: lowered, 5: stopped,
	                     // 10-30: scripted moves, 40-42: grab, 50: wide sprite
	byte stepIndex = 0;
	
	/**
	 * 1 faces right and -1 faces left; each walk and turn test in updateState pairs it with dir.
	 */
	byte facing = 1;
	
	byte firePressed = 0;
	byte powerLevel = 0;
	
	/**
	 * Added to posX and posY to get map pixels, and subtracted again when a limit is turned back
	 * into screen coordinates.
	 */
	int offsetX = 0;
	int offsetY = 0;
	
	/**
	 * Written by tryCornerGrab: landRow is the row above the grabbed cell and landCol is the
	 * column posX is aligned to.
	 */
	byte landRow = 0;
	byte landCol = 0;
	
	byte[][] markerMap; //for ladder position
	byte[][] tileMap; //collision tiles
	int mapCols = 0;
	int mapRows = 0;
	byte tileW, tileH;
	
	byte verticalUses;
	byte horizontalUses;
	
	static byte shotDamage = 5;
	int score;
	int bestScore;
	int tileCol;
	int tileRow;
	static int coinScore = 125;
	  /**
	   * -10000 stays until a scan finds a stopping tile; a scan that finds none keeps the previous
	   * value.
	   */
	  int leftLimit = -10000; //horizontal bounds
      int rightLimit = -10000; //horizontal bounds
      int upperLimit = -10000; //vertical bounds
      int lowerLimit = -10000; //vertical bounds
	/**
	 * Height of the last drawn frame after cutting at groundY.
	 */
	int clipHeight;
	
	//animation frames data
	static int[][] normalFrames = { {0, 0, 16, 25}, {16, 0, 16, 25}, {32, 0, 16, 25}, {48, 0, 16, 25}, {64, 0, 16, 25}, {80, 0, 16, 25}, {96, 0, 16, 25},
            {112, 0, 16, 25}, {128, 0, 16, 25}, {144, 0, 16, 25}, {160, 0, 16, 25} };
	/**
	 * Each row is {source x, source y, width, height} within the second sheet; entries 6 to 9
	 * reuse parts of the strip with narrower boxes.
	 */
	static int[][] slideFrames = { {0, 0, 35, 18}, {35, 0, 35, 18}, {70, 0, 35, 18}, {105, 0, 35, 18}, {140, 0, 35, 18}, {175, 0, 35, 18}, {70, 0, 32, 17},
            {70, 0, 33, 17}, {143, 0, 32, 17}, {142, 0, 33, 17} };
	/**
	 * Width of the standing sprite in the limit scans; with slideWidth 35 it gives snapToEdge a
	 * shift of (35 - 17) / 2 = 9.
	 */
	static int hitWidth = 17;
	/**
	 * currentCell probes at posX + 8, the middle of a 16 px standing frame.
	 */
	static int headOffset = 8;
	/**
	 * Equals the standing frame height, so offsetY + posY + 25 is foot level.
	 */
	static int standHeight = 25;
	static int slideWidth = 35;
	static int slideHeight = 17;
	static int crouchHeight = 18;
	
	// animation sets data
	static byte[][] animSequences = { { 2, 3, 4, 3 }, { 6, 7, 8, 7 },
	// 0: walk right, 1: walk left, 2: turn to left, 3: turn to right, 4: climb
	{ 2, 5, 7, 6 }, { 7, 5, 3, 2 }, { 0, 1, 0, 1 }, { 3, 4, 5, 4 },
	// 5-8 (wide sprite): move right, move left, turn to left, turn to right
	// 9, 10: lower facing right/left, 11, 12: recover facing right/left,
	// 13, 14: entering the wide sprite state
	{ 0, 1, 2, 1 }, { 4, 3, 2, 1 }, { 1, 2, 3, 4 },
	{ 9, 9, 9, 9 }, { 10, 10, 10, 10 }, { 9, 9, 9, 9, 2 },
	{ 10, 10, 10, 10, 6 }, { 6, 7, 7, 2, 1, 0 }, { 8, 9, 9, 5, 4, 3 } };
	
	/**
	 * Scratch cells kept from the last scan step of refreshWallBounds and refreshFloorBounds.
	 */
	byte cellTop = 0;
	byte cellBottom = 0;
	byte cellLeft = 0;
	byte cellMid = 0;
	byte cellRight = 0;
	/**
	 * Remaining distance to the grab position set by tryCornerGrab, used up a few pixels per tick
	 * in states 40 and 41.
	 */
	int pendingY = 0;
	int pendingX = 0;
	
	/**
	 * All map and tile fields must be assigned before refreshBounds at the end, which reads
	 * tileMap, the tile sizes, the offsets and mapCols.
	 */
	public PlayerActor(byte dir, int x, int y, int pX, int pY, byte[][] map, byte[][] tMap, byte w, byte h, int rows, int cols, int ground) {
		offsetX = x;
		offsetY = y;
		
		posX = pX;
		posY = pY;
		facing = dir;
		
		markerMap = map;
		tileMap = tMap;
		
		groundY = ground;
		tileW = w;
		tileH =h;
		mapRows = rows;
		mapCols = cols;
		
		refreshBounds(); // init valid limits
		// A load failure is only printed, and construction goes on with that image left null.
		try {
			normalSprite = Image.createImage("/DD.png");
			slideSprite = Image.createImage("/DK.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Screen y at which paint cuts off the sprite.
	 */
	int groundY;
	
	/**
	 * frameTimer advances here, so it counts paints, not updateState calls.
	 */
	public void paint(Graphics g) {
		if (frameTimer > -1) {
			frameTimer++;
			if (frameTimer > 6) {
				frameTimer = -1;
			}
		}
	
		if (stateId < 39) {
			// Example: posY 100 and groundY 110 with a 25 px frame gives clipHeight 10, so only
			// the top 10 rows show.
			if (posY + normalFrames[frameIndex][3] > groundY) {
				clipHeight = groundY - posY;
			} else {
				clipHeight = normalFrames[frameIndex][3];
			}
			// The clip is a frame-sized window at posX, posY; drawing the whole sheet shifted back
			// by the frame's source corner leaves only that frame inside it.
			g.setClip(posX, posY, normalFrames[frameIndex][2], clipHeight);
			g.drawImage(normalSprite, posX - normalFrames[frameIndex][0], posY - normalFrames[frameIndex][1], 0);
		} else {
			if (posY + slideFrames[frameIndex][3] > groundY) {
				clipHeight = groundY - posY;
			} else {
				clipHeight = slideFrames[frameIndex][3];
			}
			g.setClip(posX, posY, slideFrames[frameIndex][2], clipHeight);
			g.drawImage(slideSprite, posX - slideFrames[frameIndex][0], posY - slideFrames[frameIndex][1], 0);
		}
	}
	
	/**
	 * dir is -1, 0 or 1 for horizontal input, and 5 asks for a grab; level is 1 for down and -1
	 * for up. Phases run in order: scripted chain, grab approach, then wide-state movement or
	 * standing input, then the standing animation step. level is a local copy, so zeroing it only
	 * affects the rest of this call.
	 */
	public void updateState(int dir, int level) {
		// stateId 10 to 29 are chains: each time actionState goes idle, the next action is queued
		// and stateId advances. For example 16 queues turn to left, 17 and 18 go left, and then
		// 30. Every chain ends at 30.
		if (stateId > 9) {
			if (actionState == 0) {
				stepIndex = 0;
				if ( stateId == 10 )
				{
					actionState = 4;
					stateId = 11;
				}
				else if(stateId == 11)
				{
					actionState = 1;
					stateId = 12;
				}
				else if( stateId == 12 )
				{
					actionState = 1;
					stateId = 13;
				}
				else if( stateId == 13 )
				{
					actionState = 3;
					stateId = 30;
				}
				else if( stateId == 14 )
				{
					actionState = 4;
					stateId = 12;
				}
				else if( stateId == 15 )
				{
					actionState = 3;
					stateId = 30;
				}
				else if( stateId == 16 )
				{
					actionState = 3;
					stateId = 17;
				}
				else if( stateId == 17 )
				{
					actionState = 2;
					stateId = 18;
				}
				else if( stateId == 18 )
				{
					actionState = 2;
					stateId = 30;
				}
				else if( stateId == 19 )
				{
					actionState = 3;
					stateId = 18;
				}
				else if( stateId == 20 )
				{
					actionState = 3;
					stateId = 21;
				}
				else if( stateId == 21 )
				{
					actionState = 2;
					stateId = 22;
				}
				else if( stateId == 22 )
				{
					actionState = 2;
					stateId = 23;
				}
				else if( stateId == 23 )
				{
					actionState = 4;
					stateId = 30;
				}
				else if(stateId == 24)
				{
					actionState = 3;
					stateId = 22;
				}
				else if(stateId == 25)
				{
					actionState = 4;
					stateId = 30;
				}
				else if(stateId == 26)
				{
					actionState = 4;
					stateId = 27;
				}
				else if( stateId == 27 )
				{
					actionState = 1;
					stateId = 28;
				}
				else if(stateId == 28)
				{
					actionState = 1;
					stateId = 30;
				}
				else if( stateId == 29 )
				{
					actionState = 4;
					stateId = 28;
				}
				else if( stateId == 30 && frameTimer == -1)
				{
					stateId = 50; // switch to the wide sprite state
					// Facing right queues actionState 6, which plays sequence 14 in the wide
					// section; facing left queues 5 with sequence 13.
					if( facing == 1 )
					{
						actionState = 6;
					}
					else
					{
						actionState = 5;
					}
					// While this runs from 0 back to -1, a grab request is ignored.
					frameTimer = 0;
					// Moves the sprite down 7 px, which matches the height difference between the
					// 25 px standing frames and the 18 px wide frames. The limits are then
					// recomputed for the wider shape.
					posY += 7;
					// snapToEdge moves posX first, because both limit scans below depend on the
					// new column range.
					snapToEdge();
					refreshWallBounds();
					refreshFloorBounds();
				}
			}
			
			
		}
		
		// 40 approaches the spot set by tryCornerGrab and becomes 41 once pendingX and pendingY
		// are both 0; 42 returns to standing.
		if( stateId > 39 && stateId < 50 )
		{
			if( stateId == 40
					&& pendingX == 0
					&& pendingY == 0)
			{
				stateId = 41;
			}
			else if( stateId == 42 )
			{
				stateId = 0;
				actionState = 0;
				frameTimer = 0;
				// Zeroing level keeps the vertical input from acting later in this call.
				level = 0;
				// Undoes the 7 px downward shift made on entering the wide state.
				posY -= 7;
				stepIndex = 0;
				if( facing == 1 )
				{
					frameIndex = animSequences[0][stepIndex];
					// Both facings use the same offset, e.g. with tileW 16 the sprite moves 16 - 8
					// - 5 = 3 px right.
					posX = posX + tileW - headOffset - 5;
				}
				else
				{
					frameIndex = animSequences[1][stepIndex];
					posX = posX + tileW - headOffset - 5;
				}
				refreshBounds();
			}
			else // move toward the grab position
			{
				if( facing == 1)
				{
					actionState = 1;
				}
				else
				{
					actionState = 2;
				}
				// The steps shrink as the target nears: more than 15 moves 5 px, 5 to 15 moves 3,
				// 3 to 4 moves 2, else 1. For example 20 goes 15, 12, 9, 6, 3, 1, 0 over seven
				// ticks.
				if( pendingY > 0 )
				{
					if( pendingY > 15)
					{
						pendingY -= 5;
						posY += 5;
					}
					else if (pendingY > 4)
					{
						pendingY -= 3;
						posY += 3;
					}
					else if( pendingY > 2 )
					{
						pendingY -= 2;
						posY += 2;
					}
					else if( pendingY > 0 )
					{
						pendingY--;
						posY++;
					}
				}
				// Moves 3 px a tick toward the target and lands exactly on the last partial step,
				// e.g. 7 becomes 4, 1, 0, and -4 becomes -1, 0.
				if( pendingX > 0 )
				{
					if( pendingX >= 3 )
					{
						pendingX -= 3;
						posX += 3;
					}
					else
					{
						posX += pendingX;
						pendingX = 0;
					}
				}
				else if( pendingX < 0 )
				{
					if( pendingX <= -3 )
					{
						pendingX += 3;
						posX -= 3;
					}
					else
					{
						posX += pendingX;
						pendingX = 0;
					}
				}
			}
			
			
		}
		
	
		
		 if (stateId == 50 || stateId == 40 || stateId == 41) { // wide sprite states
		         // A grab needs dir 5 in state 50 with frameTimer idle. On success dir and level
		         // are zeroed, so the moves below do nothing this tick.
		         if ( dir == 5 && stateId == 50 && frameTimer == -1 ) { //Grab
		         if( tryCornerGrab() )
		         {
		             stateId = 40;
		             stepIndex = 0;
		             actionState = 0;
		             level = 0;
		             dir = 0;
		         }
		         }
		         else if( stateId == 40 && (dir != 0 || level != 0) )
		         {
		             refreshFloorBounds();
             refreshWallBounds();
             stateId = 50;
         }
	            
		         // Wide moves are 3 px and clamped to the limit; refreshFloorBounds follows
		         // because the columns under the sprite may change.
		         if (dir == 1 && facing == 1) { // go right
		         if (  posX < rightLimit ){ // not touched boundary, move to right
		                 posX += 3;
		                if( posX > rightLimit )
		                {
		                	posX = rightLimit;
		                }
		                refreshFloorBounds();
		            }
		            actionState = 1;
		         }
		         else if (dir == -1 && facing == -1) { // go left
		            if ( posX > leftLimit){ // not touched boundary
		            posX -= 3;
		            if(posX < leftLimit )
		            {
		            	posX = leftLimit;
		            }
		            refreshFloorBounds();
		            }
		            actionState = 2;
		         }
		         else if (dir == -1 && facing == 1) { // turn from right to left
		         facing = -1;
		         actionState = 3;
		         stepIndex = -1;
		         }
		         else if (dir == 1 && facing == -1) { // turn from left to right
		         facing = 1;
		         actionState = 4;
		         stepIndex = -1;
		         }
		         
		         // Walk sequences wrap through steps 0 to 3; turn sequences hold at step 3 and
		         // hand over to walking in the new direction.
		         if (actionState == 1) { // go right
		         stepIndex++;
		         if (stepIndex > 3)
		         stepIndex = 0;
		         frameIndex = animSequences[5][stepIndex];
		         }
		         else if (actionState == 2) { // go left
		         stepIndex++;
		         if (stepIndex > 3)
		         stepIndex = 0;
		         frameIndex = animSequences[6][stepIndex];
		         }
		         else if (actionState == 3) { // turn right to left
		         stepIndex++;
		         if (stepIndex > 3) {
		            stepIndex = 3;
		            actionState = 2;
		         }
		         frameIndex = animSequences[7][stepIndex];
		         }
		         else if (actionState == 4) { // turn left to right
		         stepIndex++;
		         if (stepIndex > 3) {
		            stepIndex = 3;
		            actionState = 1;
		         }
		         frameIndex = animSequences[8][stepIndex];
		         }
		         
		         // Reads the frame before incrementing, so all six entries play. Over the six
		         // ticks posX moves +3 then -2, and posY rises 1 + 3 + 3 = 7, undoing the 7 px
		         // drop made on entry.
		         if( actionState == 5 )
		         {
		         frameIndex = animSequences[13][stepIndex];
		         stepIndex++;
		         if( stepIndex > 5 )
		         {
		             stepIndex = 0;
		             actionState = 2;
		         }
		         if( stepIndex == 1 )
		             posX += 3;
		         else if( stepIndex == 2 )
		             posX -= 2;
		         if( stepIndex > 2 )
		         {
		             posY--;
		             if( stepIndex > 3 )
		                 posY -= 2;
		         }
		         }
		         else if( actionState == 6 )
		         {
		         frameIndex = animSequences[14][stepIndex];
		         stepIndex++;
		         if( stepIndex > 5 )
		         {
		             stepIndex = 0;
		             actionState = 1;
		         }
		         if( stepIndex > 2 )
		         {
		             posY--;
		             if( stepIndex > 3 )
		                posY -= 2;
		         }
		         }
		         
		         
		         // Vertical moves happen only in state 50, 3 px per tick clamped to the limit; the
		         // wall limits are then refreshed because the rows the sprite spans have changed.
		         if ( stateId == 50 ) {
		            if ( level == 1 ) {
		               if ( posY < lowerLimit ) {
		                     posY += 3;
		                     if( posY > lowerLimit )
		                     {
		                         posY = lowerLimit;
		                     }
		                     refreshWallBounds();
		                  }
		            }
		            else if ( level == -1 ) {
		               if ( posY > upperLimit ) {
		                  posY -= 3;
		                  if( posY < upperLimit )
		                  {
		                      posY = upperLimit;
		                  }
		                  refreshWallBounds();
		               }
		            }
		         }
		      }
		   else {
		   // Input is read only when no action is running, so a walk or turn finishes its four
		   // ticks before new input counts.
		   if ( actionState == 0 ) {
		      if ( level == -1 || dir != 0 ) {
		         if (stateId == 3) // if lowered, let it stand
		         {
		            actionState = 8; // stand up
		            // Blocks lowering and ladder-up for the next two paints.
		            frameTimer = 5;
		            stateId = 0;
		            level = 0;
		         }
		      }
		      if ( stateId == 0 ) {
		         if ( dir == 1 && facing == 1) { // go right
		            actionState = 1;
		            stepIndex = 0;
		         }
		         else if (dir == -1 && facing == -1) { // go left
		         actionState = 2;
		         stepIndex = 0;
		         }
		         else if (dir == -1 && facing == 1) { // turn from right to left
		         actionState = 3;
		         stepIndex = 0;
		         facing = -1;
		         }
		         else if (dir == 1 && facing == -1) { // turn from left to right
		         actionState = 4;
		         stepIndex = 0;
		         facing = 1;
		         }
		      }
		      
		      // checkLadderBelow is evaluated only when stateId is not already 1, and it can move
		      // posX and set limits as a side effect.
		      if ( level == 1 && (stateId == 1 ||  checkLadderBelow() ) ) {// if down, check ladder state
		            stateId = 1; // climping state
		            actionState = 5; // down
		            stepIndex = 0;
		         } else if ( (level == 1 && stateId == 0) && frameTimer == -1) {
		            actionState = 7; // lower
		            stateId = 3; // lowered state
		            stepIndex = 0;
		         }		     
		      
		      // checkLadderAbove runs before the frameTimer test, so its posX and limit changes
		      // happen even when the timer then blocks the climb.
		      if(level == -1 )
		      {
		    	  if (stateId == 1 
		      || (checkLadderAbove() 
		      	&& frameTimer == -1) ) { // if up, check ladder state
		            stateId = 1; // climping state
		            actionState = 6; // up
		            stepIndex = 0;
		      }
	}
		   }
         
		         if (actionState != 0) {
		         if (actionState == 1) { // go right
		            // The limit is checked before the 2 px step, e.g. posX 99 against rightLimit
		            // 100 steps to 101 and stops on the next tick. A full walk is four ticks, 8
		            // px.
		            if (posX >= rightLimit) {
		               stepIndex = 0;
		               actionState = 0;
		            }
		            else {
		            stepIndex++;
		            if (stepIndex == 4) {
		               stepIndex = 0;
		               actionState = 0;
		            }
		            posX += 2;
		            }
		            frameIndex = animSequences[0][stepIndex];
		         }
		         else if (actionState == 2) { // go left
		            if (posX <= leftLimit) {
		               stepIndex = 0;
		               actionState = 0;
		            }
		            else {
		            stepIndex++;
		            if (stepIndex == 4) {
		               stepIndex = 0;
		               actionState = 0;
		            }
		            posX -= 2;
		            }
		            frameIndex = animSequences[1][stepIndex];
		         }
		         else if (actionState == 3) { // turn right to left
		         stepIndex++;
		         if (stepIndex == 4) {
		            stepIndex = 3;
		            actionState = 0;
		            facing = -1;
		         }
		         frameIndex = animSequences[2][stepIndex];
		         }
		         else if (actionState == 4) { // turn left to right
		            stepIndex++;
		            if (stepIndex == 4) {
		            stepIndex = 3;
		            actionState = 0;
		            facing = 1;
		            }
		            frameIndex = animSequences[3][stepIndex];
		         }
		         // Lowering is a single frame, the lowered pose for the facing side; stateId 3
		         // stays set for the stand-up check.
		         if (actionState == 7) { // lower
		            if (facing == -1)
		               frameIndex = animSequences[10][0];
		            else
		               frameIndex = animSequences[9][0];
		            actionState = 0;
		         }
		         else if (actionState == 8) { // stand up
		            stepIndex = 0;
		            actionState = 0;
		            if (facing == -1)
		               frameIndex = animSequences[3][0];
		            else
		               frameIndex = animSequences[2][0];
		         }
		         else if ( actionState == 10 ) //recover
		         {
		              if( facing == -1 )
		                  frameIndex = animSequences[12][stepIndex];
		              else
		                  frameIndex = animSequences[11][stepIndex];
		              stepIndex++;
		              if( stepIndex == 5 )
		              {
		                  stepIndex = 0;
		                  actionState = 0;
		                  
		              }
		         }
		         
		         // Landing snaps posY to the lowerLimit set by checkLadderBelow and rebuilds the
		         // horizontal limits; frameTimer 2 holds off lowering and ladder-up for five
		         // paints.
		         if ( actionState == 5 ) { // climp down
		            if ( lowerLimit <= posY ) { // land
		               stateId = 0;
		               stepIndex = 0;
		               actionState = 0; // no more action;
		               frameTimer = 2;
		               if(posY != lowerLimit )
		               {
		                   posY = lowerLimit;
		               }
		               refreshBounds(); // reset current bounds
		               if ( facing == 1 )
		                  frameIndex = animSequences[2][0];
		               else
		                  frameIndex = animSequences[3][0];
		            } else { // climp down idle
		            // Climbs 2 px a tick in four-tick rounds. stateId stays 1, so holding down
		            // keeps climbing after each round.
		            stepIndex++;
		            if (stepIndex == 4) {
		               stepIndex = 0;
		               actionState = 0;
		            }
		            posY += 2;
		            frameIndex = animSequences[4][stepIndex];
		            	}
		         }
		         // Mirrors the climb down against upperLimit, but sets no frameTimer.
		         if ( actionState == 6 ) { // climp up
		               if ( upperLimit >= posY ) { // land
		                  stateId = 0;
		                  stepIndex = 0;
		                  actionState = 0; // no more action;
		                  if(posY != upperLimit )
		                  {
		                      posY = upperLimit;
		                  }
		                  refreshBounds(); // reset current bounds
		                  if ( facing == 1 )
		                     frameIndex = animSequences[2][0];
		                  else
		                     frameIndex = animSequences[3][0];
		               
		               } else { // climp up idle
		               stepIndex++;
		               if (stepIndex == 4) {
		                  stepIndex = 0;
		                  actionState = 0;
		               }
		               posY -= 2;
		               frameIndex = animSequences[4][stepIndex];
		               }
		         }
		         }
         }
	    }
	
	/**
	 * On marker 0x20 at the foot cell it returns true. Only when stateId is 0 does it also align
	 * posX 3 px into that column, pin lowerLimit to the current posY, and scan rows upward for
	 * 0x21 to set upperLimit 2 px above that row. Example: 0x21 at row 6 with tileH 16 and offsetY
	 * 0 gives upperLimit 94.
	 */
	public boolean checkLadderAbove() {
		// currentCell also sets tileCol and tileRow, which the code below reads.
		if (currentCell() == 0x20) {
            if( stateId == 0 )
            {
             // Example: tileCol 5, tileW 16, offsetX 0 gives posX 83.
             posX = tileCol * tileW + 3 - offsetX;
			 lowerLimit = posY;
			 int k = tileRow;
			 while ( k < mapRows)
			 {
				 if ( markerMap[tileCol][k] == 0x21 ) {
					break;
				 }
				 
				 k--;
			 }
			 upperLimit = k * tileH - 2 - offsetY;
            }
			return true;
		} else {
		return false;
		} 
	}
	
	/**
	 * Mirrors checkLadderAbove: on 0x21 it scans downward for 0x20 to set lowerLimit. If no 0x20 is
	 * found, k ends at mapRows.
	 */
	public boolean checkLadderBelow() {
		if ( currentCell() == 0x21) {
		if(stateId == 0)
		{
		posX = tileCol * tileW + 3 - offsetX;
		upperLimit = posY;
		int k = tileRow;
		while ( k < mapRows) {
			if ( markerMap[tileCol][k] == 0x20 ) {
				break;
			}
			k++;
		}
		// Example: 0x20 at row 12 with tileH 16 and offsetY 0 gives lowerLimit 190.
		lowerLimit = k * tileH - 2 - offsetY;
		}
		return true;
		} 
		else {
		return false;
		}
		}
	
	/**
	 * Returns the marker under the sprite's head column at foot level and also stores that cell in
	 * tileCol and tileRow, which checkLadderAbove and checkLadderBelow read right after. There is no
	 * bounds check, so a position off the map throws.
	 */
	public byte currentCell() {
		// Example: offsetX 0, posX 84, tileW 16 gives column (84 + 8) / 16 = 5; posY 48 and tileH
		// 16 give row 73 / 16 = 4.
		tileCol = (offsetX + posX + headOffset) / tileW;
		tileRow = (offsetY + posY + standHeight)/ tileH;
		return markerMap[tileCol][tileRow];
	}
	
	/**
	 * Walking, turning and lowering all need stateId 0, so they stop while it is 5; startRecover
	 * sets it back.
	 */
	public void startStun() {
		stateId = 5;
	}
	
	/**
	 * actionState 10 plays the five-frame recover sequence; refreshBounds recomputes the standing
	 * limits for the current position.
	 */
	public void startRecover() {
		stateId = 0;
		stepIndex = 0;
		actionState = 10;
		refreshBounds();
	}
	
	/**
	 * The limits are not recomputed here; a caller that needs them must call one of the refresh
	 * methods.
	 */
	public void shiftY(int dY) {
		posY += dY;
		
	}
	
	/**
	 * Standing limits. From the column under the left edge, it checks the foot row j and the row
	 * below it, i. A column stops the scan when its foot cell is 1 to 9 or above 18, or its cell
	 * below is 0, 10 or 14 to 18. The left scan includes the sprite's own column; the right scan
	 * starts one column further. Example with tileW 16 and offsetX 0: a stop at column 3 gives
	 * leftLimit 65, and a stop at column 8 gives rightLimit 128 - 17 = 111.
	 */
	public void refreshBounds() {
		int k = ( offsetX + posX ) / tileW;
		int j = ( offsetY + posY + standHeight ) / tileH;
		int i = j + 1;
		for ( int t = k; t >= 0; t--) {
			if ( (tileMap[t][j] > 0 && tileMap[t][j] < 10) || tileMap[t][j] > 18 ||
			tileMap[t][i] == 0 || ( tileMap[t][i] == 10 ) || tileMap[t][i] > 13 && tileMap[t][i] < 19 ) {
			leftLimit = (t * tileW + tileW - offsetX + 1 );
			break;
			}
		}
		for (int t = k + 1; t < mapCols; t++) {
		   if ( (tileMap[t][j] > 0 && tileMap[t][j] < 10) || tileMap[t][j] > 18 ||
					tileMap[t][i] == 0 || ( tileMap[t][i] == 10 ) || tileMap[t][i] > 13 && tileMap[t][i] < 19 ) {
		   rightLimit = (t * tileW - hitWidth - offsetX);
		   break;
		   }
		}
		}
	
	/**
	 * Wide-state horizontal limits, using the rows at the sprite's top and at top + 18, and
	 * skipping columns where both cells are 0. Codes 1 to 5 and above 18 stop the scan outright.
	 * Codes 6 to 9 and 11 to 13 stop it in the top row only near that row's top, and in the bottom
	 * row only when the sprite spans two rows; 10 and 14 to 18 never stop it. Both scans include
	 * the sprite's own column.
	 */
	public void refreshWallBounds() {
		int k = ( offsetX + posX ) / tileW;
		int topRow = ( offsetY + posY ) / tileH;
		int bottomRow = (offsetY + posY + crouchHeight) / tileH;
		for ( int t = k; t >= 0; t--) {
			cellTop = tileMap[t][topRow];
			cellBottom = tileMap[t][bottomRow];
			if ( cellTop == 0 && cellBottom == 0 )
			{
				continue;
			}
			if ( (cellTop > 0 && cellTop < 6) || cellTop > 18 ||
			cellBottom > 18
			|| cellBottom > 0 && cellBottom < 6) {
			leftLimit = (t * tileW + tileW - offsetX);
			break;
			} else if ( ( cellTop > 5 && cellTop < 10 ) || 
					(cellTop > 10 && cellTop < 14 )){
				// Example: tileH 16 and top row 4, starting at 64, block while offsetY + posY is
				// below 77.
				if( offsetY + posY < topRow * tileH + 13 )
				{
					leftLimit = (t * tileW + tileW - offsetX);
				break;
				}
			}
			if ( ( cellBottom > 5 && cellBottom < 10 ) || 
					(cellBottom > 10 && cellBottom < 14 )){
				if( topRow < bottomRow )
				{
					leftLimit = (t * tileW + tileW - offsetX);
				break;
				}
			}
		}
		for (int t = k ; t < mapCols; t++) {
			cellTop = tileMap[t][topRow];
			cellBottom = tileMap[t][bottomRow];
			if ( cellTop == 0 && cellBottom == 0 )
			{
				continue;
			}
			if ( (cellTop > 0 && cellTop < 6) || cellTop > 18 ||
			cellBottom > 18
			|| cellBottom > 0 && cellBottom < 6) {
			// Leaves room for the 35 px width plus 1 px, e.g. a stop at column 10 with tileW 16
			// gives 160 - 36 = 124.
			rightLimit = (t * tileW - slideWidth - offsetX - 1);
			break;
			} else if ( ( cellTop > 5 && cellTop < 10 ) || 
					(cellTop > 10 && cellTop < 14 )){
				if( offsetY + posY < topRow * tileH + 13 )
				{
					rightLimit = (t * tileW - slideWidth - offsetX - 1);
				break;
				}
			}
			if ( ( cellBottom > 5 && cellBottom < 10 ) || 
					(cellBottom > 10 && cellBottom < 14 )){
				if( topRow < bottomRow )
				{
					rightLimit = (t * tileW - slideWidth - offsetX - 1);
				break;
				}
			}
		}
		}
	
	/**
	 * Vertical limits for the wide sprite, checked under its left, right and a middle column.
	 */
	public void refreshFloorBounds() {
		int k = (offsetY + posY) / tileH; // top
		int startX = (offsetX + posX) / tileW; // left
		int endX = (offsetX + posX + slideWidth) / tileW; // right
		int midX = startX;
		// midX moves to the next column only when the sprite spans three or more columns; for
		// example posX 0 with tileW 16 gives startX 0, endX 2, midX 1.
		if ( endX - 1  > startX )
				{
					midX = startX + 1;
				}
		// Scans up from the top row. Codes 1 to 5 or above 18 put the limit 3 px below the row's
		// bottom; 6 to 9 and 11 to 13 put it 13 + 3 px into the row. Example with tileH 16 at row
		// 4: 83 and 80.
		for ( int t = k; t >= 0; t--) {
			cellLeft = tileMap[startX][t];
			cellRight = tileMap[endX][t];
			cellMid = tileMap[midX][t];
			if ( cellLeft == 0 && cellRight == 0 && cellMid == 0 )
			{
				continue;
			}
			if ( (cellLeft  > 0 && cellLeft < 6) || (cellRight > 0 && cellRight < 6)
					|| cellLeft > 18 || cellRight > 18 ||
			cellMid > 18
			|| ( cellMid > 0 && cellMid < 6 )) {
			upperLimit = ( t * tileH + tileH - offsetY + 3 );
			break;
			} else if ( ( cellLeft > 5 && cellLeft < 10 ) || 
					(cellLeft > 10 && cellLeft < 14 )){
			upperLimit = ( t * tileH + 13 - offsetY + 3);
				break;
			} else if ( ( cellRight > 5 && cellRight < 10 ) || 
					(cellRight > 10 && cellRight < 14 )){
			upperLimit = ( t * tileH + 13 - offsetY + 3 );
				break;
			} else if ( ( cellMid > 5 && cellMid < 10 ) || 
					(cellMid > 10 && cellMid < 14 )){
				upperLimit = ( t * tileH + 13 - offsetY + 3 );
					break;
			}
		}

		// Scans down from the row holding the bottom edge; either kind of cell puts the 18 px
		// bottom 3 px above that row, e.g. row 8 with tileH 16 gives 107.
		k = (offsetY + posY + crouchHeight) / tileH; // bottom
		for ( int t = k; t < mapRows; t++) {
			cellLeft = tileMap[startX][t];
			cellRight = tileMap[endX][t];
			cellMid = tileMap[midX][t];
			if ( cellLeft == 0 && cellRight == 0 && cellMid == 0 )
			{
				continue;
			}
			if ( (cellLeft > 0 && cellLeft < 6) || (cellRight > 0 && cellRight < 6)
					|| cellLeft > 18 || cellRight > 18 ||
			cellMid > 18
			|| ( cellMid > 0 && cellMid < 6 )) {
			lowerLimit = (t * tileH - crouchHeight - offsetY - 3 );
			break;
			} else if ( ( cellLeft > 5 && cellLeft < 10 ) || 
					(cellLeft > 10 && cellLeft < 14 )){
				lowerLimit = (t * tileH - crouchHeight - offsetY - 3 );
					break;
			} else if ( ( cellRight > 5 && cellRight < 10 ) || 
					(cellRight > 10 && cellRight < 14 )){
				lowerLimit = (t * tileH - crouchHeight - offsetY - 3 );
					break;
			} else if ( ( cellMid > 5 && cellMid < 10 ) || 
					(cellMid > 10 && cellMid < 14 )){
				lowerLimit = (t * tileH - crouchHeight - offsetY - 3 );
					break;
			}
		}
		}
	
	/**
	 * Checks the row below the one holding the sprite's bottom edge, under the left, middle and
	 * right columns; a cell counts when its code is 1 to 9, 11 to 13 or above 18. Any counting
	 * cell sets pendingY, even if the method then returns false. It succeeds on two adjacent
	 * counting columns, trying the pair on the facing side first, and sets pendingX to put posX 3
	 * px (facing right) or 5 px (facing left) into the chosen column.
	 */
	public boolean tryCornerGrab() {
		int topRow = ( offsetY + posY + tileH + crouchHeight ) / tileH;
		int startX = (offsetX + posX) / tileW; // left
		int endX = (offsetX + posX + slideWidth) / tileW; // right
		int midX = startX;
		if ( endX - 1  > startX )
		{
			midX = startX + 1;
		}
		int cellL = 0;
		int cellR = 0;
		int cellM = 0;
		landRow = (byte) (topRow - 1);
		if ( ( tileMap[startX][topRow] > 0 && tileMap[startX][topRow] < 10 ) 
				|| tileMap[startX][topRow] > 18
				|| ( tileMap[startX][topRow] > 10 && tileMap[startX][topRow] < 14 ) )
		{
			cellL = 1;
		}
		if ( ( tileMap[endX][topRow] > 0 && tileMap[endX][topRow] < 10 ) 
				|| tileMap[endX][topRow] > 18
				|| ( tileMap[endX][topRow] > 10 && tileMap[endX][topRow] < 14 ) )
		{
			cellR = 1;
		}
		if ( midX != startX && ( ( tileMap[midX][topRow] > 0 && tileMap[midX][topRow] < 10 ) 
				|| tileMap[midX][topRow] > 18
				|| ( tileMap[midX][topRow] > 10 && tileMap[midX][topRow] < 14 ) ) )
		{
			cellM = 1;
		}
		if ( cellL != 0 || cellR != 0 || cellM != 0 )
		{
			// Example: posY 100, tileH 16, offsetY 0 gives topRow 134 / 16 = 8 and pendingY 128 -
			// 18 - 2 - 100 = 8.
			pendingY = ( topRow * tileH - crouchHeight - 2 - offsetY - posY );
		}
		if ( facing == 1 )
		{
			if ( midX != startX && cellM != 0 && cellR != 0 )
			{
				// Example: posX 40, tileW 16, midX 3 gives pendingX 48 + 3 - 40 = 11.
				pendingX = (midX * tileW + 3 - offsetX - posX );
				landCol = (byte) midX;
				return true;
			}
			else if ( midX != startX && cellL != 0 && cellM != 0 ) 
			{
				pendingX = (startX * tileW + 3 - offsetX - posX );
				landCol = (byte) startX;
				return true;
			}
		}
		else
		{
			if ( midX != startX && cellL != 0 && cellM != 0 )
			{
				pendingX = (startX * tileW + 5 - offsetX - posX );
				landCol = (byte) startX;
				return true;
			}
			else if ( midX != startX && cellM != 0 && cellR != 0 ) 
			{
				pendingX = (midX * tileW + 5 - offsetX - posX );
				landCol = (byte) midX;
				return true;
			}
		}
		
		// When the sprite spans only two columns, both must count.
		if ( midX == startX
				&& cellL != 0 && cellR != 0 )
		{
			if ( facing == 1 )
			{
				pendingX = (startX * tileW + 3 - offsetX - posX );
			}
			else
			{
				pendingX = (startX * tileW + 5 - offsetX - posX );
			}
			landCol = (byte) startX;
			return true;
		}
		return false;
	}
	
	/**
	 * Recentres the sprite for the wider frame by shifting posX left by up to diff = 9. It moves
	 * the full 9 if the sprite is at least 9 px into its column or the column to the left is 0;
	 * otherwise it moves to the column's left edge. If the next column's top cell is 1 to 5 or
	 * above 18, posX is pulled left until the 35 px right edge ends 1 px before that column.
	 */
	public void snapToEdge() {
		int k = (offsetY + posY) / tileH;
		int t = (offsetX + posX) / tileW ;
		int diff = (slideWidth - hitWidth) / 2;
		int ind = (offsetX + posX) - t * tileW;
		
		// Example: tileW 16 and map x 25 give t 1 and ind 9, so posX drops 9 to map x 16.
		if ( ind >= diff )
			posX -= diff;
		else if ( tileMap[t - 1][k] == 0 )
			posX -= diff;
		else
			posX -= ind;
		if ( ( tileMap[t + 1][k] > 0 && tileMap[t + 1][k] < 6 )
			|| tileMap[t + 1][k] > 18 ) {
			ind = offsetX + posX + slideWidth - (t * tileW + tileW);
			if( ind > 0 )
				posX = posX - ind - 1;
		}
		         }
		
	}
