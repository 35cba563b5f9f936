/*
 * Runs a grid puzzle in which each numbered start cell must be joined to its matching end cell by
 * a wire of orthogonally adjacent cells. It also runs the screens around play: a tutorial, a
 * level-complete effect, a result menu, a world-complete animation, a closing screen of three
 * sliding images with revealed text, and an options menu. Every method is static and shares the
 * class fields: changeScreen prepares a screen when the canvas enters a state, updateState reads
 * input for MainCanvas.state each frame, and draw renders that state. changeScreen(101) must run
 * before states 40, 102 and 103 are updated or drawn, because it reads the level grid and
 * allocates the arrays they index. Taps and keys end in handleTap, which edits cell codes in
 * levelGrid and records each wire in pieceCells for drawing and in pieceSlots for tap order and
 * hints; on the last connection it saves the best count, stars and unlocks, then requests state
 * 104.
 */
package com.renrolia.circuit;

import java.io.DataInputStream;
import java.io.IOException;
import unnamed.Renderer;

/***************************************************************************/

public final class PuzzleGame
{
	/**
	 * Number of 50 ms steps since MainCanvas.pausedMillis, recomputed in draw and passed to
	 * TextRenderer.draw; handleTap and leaving the pause menu set it back to 0.
	 */
	private static int messageTimer;
	
	/**
	 * gaugeZone runs from 1 to 3, and needleTarget is the needle angle that needleAngle moves
	 * toward.
	 */
	private static int blinkTick = 0, gaugeZone = 0, prevGaugeZone = 0, needleTarget, needleAngle;
	
	/**
	 * Angle slot for each ring sprite on the world-complete screen; draw shifts each entry left by
	 * 6, so slot 5 starts at table index 320 and the slots sit 64 entries apart.
	 */
	private static int[] shuffleOrder = { 5, 3, 7, 1, 4, 2, 6 };
	/**
	 * Scales the ring radius on the world-complete screen; changeScreen(101) sets it to 512, the
	 * full radius, and updateState in state 106 shrinks it each tick.
	 */
	private static int ringScale = 768;
	/**
	 * Cleared when the trail loop in draw meets a missing point, which stops that loop for the
	 * frame.
	 */
	private static boolean allDrawn = true;
	
	/**
	 * Cell codes of the loaded level, indexed [row][col]. Much of the code uses levelGrid.length
	 * as the size in both directions, so the grid is handled as square.
	 */
	private static byte[][] levelGrid;
	/**
	 * Used only to compute the one-fifth-of-all-cells threshold that splits star ratings and gauge
	 * zones.
	 */
	private static int levelRows = 0, levelCols = 0;
	/**
	 * True while tapping lays wire and false while tapping cuts it; key 5 or the left soft key
	 * flips it, and clearHints and markNeighbors do nothing while it is false.
	 */
	private static boolean placing = true;
	/**
	 * Fewest cells placed to finish each level, indexed by world then level; 0 means nothing is
	 * recorded yet, so any result replaces it.
	 */
	public static byte[][] levelStars = new byte[6][20];
	/**
	 * Cells added during this attempt: each appended start, hint or end cell adds one, and
	 * updatePath action 1 takes one off for every filled slot it clears.
	 */
	private static int placedCount = 0;
	
	/**
	 * Tutorial texts, filled by setFrames from MainCanvas.languageTexts and read through
	 * messageIndex; index 5 holds the pause prompt and 7 and 8 its two entries.
	 */
	private static final String[] messages = new String[30];
	/**
	 * A one-element array because TextRenderer.wrapText and TextRenderer.draw take a String array;
	 * draw compares it with the wanted message so wrapping only reruns when the text changes.
	 */
	private static String[] currentText = new String[1];
	private static byte textHeight = 0;
	
	/**
	 * Result-menu items for state 105: the first byte of each row is a MainCanvas.languageTexts
	 * index, and updateState treats entry 0 as moving on, 1 as reloading the level and 2 as
	 * requesting state 6.
	 */
	private static byte[][] introFrames = 
	{
		{ 17 }, { 18 }, { 23 }
	};
	
	/**
	 * Item kind for each options entry, in the same order as menuFrames; setFrames copies the
	 * third only when vibration is supported.
	 */
	private static byte[] arrowPattern = { -1, 25, 21, -1 };
	
	/**
	 * Options-menu items: entry 0 returns to the previous state, then sound, vibration and a last
	 * entry that requests state 6; the vibration row is dropped when MainCanvas.vibrationSupported
	 * is false.
	 */
	private static byte[][] menuFrames = 
	{
		{ 20 }, { 4, 5 }, { 4, 5 }, { 23 }
	};
	
	/**
	 * Tutorial text ids for pointer devices, taken one per message through messageIndex.
	 */
	private static byte[][] frameSetA = 
	{
		{ 54 }, { 56 }, { 57 }, { 58 }, { 59 }, { 60 }, { 1 }, { 5 }, { 4 }
	};

	/**
	 * The same list for key-only devices; only the first two ids differ from frameSetA.
	 */
	private static byte[][] frameSetB = 
	{
		{ 53 }, { 55 }, { 57 }, { 58 }, { 59 }, { 60 }, { 1 }, { 5 }, { 4 }
	};
	
	/**
	 * Menu kind indexed by MainCanvas.state - 100, so states 105 and 106 get 15 and lower offsets
	 * get -1.
	 */
	private static byte[] menuKinds = { -1, -1, -1, -1, -1, 15, 15 };
	
	/**
	 * The item list most recently handed to MenuScreen.init, or the tutorial list in state 40.
	 */
	private static byte[][] currentFrames;

	/**
	 * Trail points that draw joins with thick lines from index pathLength - 1 down to 1; an entry
	 * whose x is -1 ends the trail.
	 */
	private static int[][] pathPoints;
	private static int pathLength = 0;
	/**
	 * Tap-order record per piece: [piece - 1][0] holds the columns and [piece - 1][1] the rows of
	 * up to 50 slots, with -1 marking an empty slot. The newest cell is the slot before the first
	 * empty one, and markNeighbors places hints around it.
	 */
	private static int[][][] pieceSlots;
	/**
	 * pieceCount comes from the largest code in the level; selectedPiece is 1-based and -1 means
	 * none.
	 */
	private static int pieceCount = 0, selectedPiece = -1;
	/**
	 * Finished flag per piece, indexed by piece - 1.
	 */
	public static boolean[] pieceDone;
	/**
	 * Number of true entries in pieceDone; the level is complete when it equals pieceDone.length.
	 */
	public static int completedCount = 0;
	/**
	 * Cells of each piece's wire in the order they were added, as {col, row} pairs with {-1, -1}
	 * for free entries; appendCell fills the first free entry and drawPaths joins neighbouring
	 * entries.
	 */
	private static int[][][] pieceCells;

	private static boolean levelLoaded = false;
	/**
	 * stage is the tutorial step (41 to 49 with a pointer, 50 to 58 with keys, 59 for the pause
	 * menu), and savedStage is the step to return to from the pause menu.
	 */
	private static int cursorCol, cursorRow, stage = 0, savedStage = 0;
	/**
	 * Zero when no tutorial wait is running; otherwise the time the current step started waiting
	 * from, checked against 4000 ms in stage 42 and 1200 ms in the practice stages.
	 */
	private static long holdStartMillis;
	/**
	 * moveStep counts the directions done in the key tutorial and picks its label sprite;
	 * messageIndex picks the tutorial message.
	 */
	private static int moveStep, messageIndex;
	/**
	 * 0 while tutorial-only steps may act, 1 once the level is replayed or the tutorial has
	 * finished; several tutorial checks test it.
	 */
	public static int replayFlag = 0;
	/**
	 * Vertical bob for tutorial labels, added to their y.
	 */
	private static int shakeOffset = 0;
	private static int panelX = 51, panelY = 132, panelWidth = 102;
	/**
	 * Newest cell of the selected wire, which an end cell must touch for the connection to be
	 * accepted.
	 */
	private static int lastCol, lastRow;
	/**
	 * Pixel centre of every cell as [row][col] = {x, y}, built once per level in
	 * changeScreen(101).
	 */
	private static int[][][] cellPositions;
	/**
	 * cellSize is the piece disc diameter and pulseSize its animated size on start cells;
	 * cellWidth and cellHeight are the cell pitch, and drawX and drawY are scratch positions
	 * reused by several draw methods.
	 */
	private static int cellSize = 0, pulseSize, cellHeight, cellWidth, drawX, drawY;
	
	// Intro vars
	private static int introPhase = 0, sparkX = 0, sparkY = 0, sparkFrame = 0;
	/**
	 * One colour per piece, indexed by piece - 1, so at most 8 pieces can be coloured; a finished
	 * piece alternates with its highlight colour on even frames.
	 */
	private static int[] pieceColors = { 2105472, 16742400, 13369599, 14342103, 976142, 15219461, 1109756, 16580352 },
			pieceHighlights = { 6184570, 16301964, 15576573, 16381434, 11526063, 14789273, 12908795, 16185277 };
	/**
	 * Step of the level-complete effect: 0 while the banner slides in, 1 while corner beams flash,
	 * 2 while beams run out from the banner and sprites fade.
	 */
	public static int introState = 0;
	private static int slideX = 0;
	
	// Lightning effect
	private static int[] spawnPos = new int[2], boltTarget = new int[2];
	private static int boltDrift = 0;
	/**
	 * True while the level-complete effect plays; drawIntro clears it after 121 ticks or 5
	 * seconds, and updateState then moves to state 105.
	 */
	private static boolean introRunning = true;
	/**
	 * introTicks bounds the effect's length; introFrame times the beam alternation and the fade
	 * and is reset to 0 when step 2 begins.
	 */
	private static int introTicks = 0, introFrame = 0;
	/**
	 * Set when state 104 begins; drawIntro ends the effect 5000 ms later at most.
	 */
	public static long startMillis = 0L;
	/**
	 * boltSize comes from MainCanvas.randomBetween(4, 6) in launchBolt and, halved, sets the beam
	 * thickness in drawIntro; boltSide picks which beam layout step 2 uses.
	 */
	private static int boltSize = 0, boltSide = 0;
	/**
	 * Sprite ids shown one per frame during step 2 of the effect, indexed by introFrame and held
	 * at the last entry once it runs out.
	 */
	private static int[] fadeColors = { 
		52, 52, 53, 53, 53, 53, 53, 52, 52, 52,
		54, 54, 54, 51, 51, 51, 54, 54, 54, 51 };

	/**
	 * Set by an erase tap; drawCursor then cycles the erase arrow through two frames for 10 frames
	 * from movedAt before resetting both.
	 */
	private static boolean movedFlag = false;
	private static int movedAt = 0;
	/**
	 * subState steps the world-complete screen (0 rings, 1 white flash, 2 sparks, 4 leave) and
	 * subTicks counts its frames; the reel fields and textIndex drive the closing screen of state
	 * 107.
	 */
	private static int subState = 0, subTicks = 0, reelStart, reelA, reelB, reelC, reelTarget, reelSpeed, textIndex;
	/**
	 * slideOffset opens the status doors; hintCol and hintRow are the newest path cell that hints
	 * surround; boardX and boardY are the board's pixel origin for pointer mapping; clickCol and
	 * clickRow mark the last rejected tap; remainingCount is the number of empty cells.
	 */
	private static int slideOffset = 0, hintCol, hintRow, panelTargetX, panelTargetY, boardX, boardY, clickCol, clickRow, remainingCount;

	/**
	 * flashColor is the beam colour for the frame; slideAmount rises by 11 and falls by 22 per
	 * frame to drive Sprites.drawSpriteAt in both the level-complete and world-complete effects.
	 */
	private static int flashColor = 0, slideAmount = 0;
	/**
	 * Evaluated once when the class initialises, so Sprites.spriteSizes must be filled by then; it
	 * is half the cell sprite size and sets the wire bar thickness.
	 */
	private static int lineWidth = Sprites.spriteSizes[Sprites.cellSpriteIds[0]][3] / 2;
	
	/**
	 * launchBolt fires a new bolt once more than boltInterval ms have passed since lastBoltMillis.
	 */
	private static long lastBoltMillis, boltInterval;
	
	/**
	 * Up to 8 solder particles; each particleData row is {col, row, age}.
	 */
	private static boolean[] particleActive = new boolean[8];
	private static int[][] particleData = new int[8][3];
	/**
	 * Maps a particle's age to one of 4 frames for 5 calls each, so a particle lives for 20
	 * drawPaths calls.
	 */
	private static final byte[] particleFrames = 
	{
		0, 0, 0, 0, 0,
		1, 1, 1, 1, 1,
		2, 2, 2, 2, 2,
		3, 3, 3, 3, 3
	};
	
	/**
	 * Prepares the screen for screenState when the canvas enters it: loads sprites and music,
	 * resets level or effect state, and sets up menus. Unknown states do nothing.
	 */
	static void changeScreen(int screenState) 
	{
		int row, col;
		
		switch(screenState) 
		{
		// Tutorial setup. setFrames switches on MainCanvas.state rather than screenState, so the
		// messages are only filled when the canvas is already in state 40.
		case 40:
			setFrames(MainCanvas.pointerEnabled ? frameSetA : frameSetB);
			MenuScreen.itemCount = 2;
			moveStep = 0;
			messageIndex = 0;
			// Resetting pausedMillis restarts the message timer that draw turns into messageTimer.
			MainCanvas.pausedMillis = MainCanvas.frameStartMillis;
			return;
			
		// Loads a level and resets all play state; states 40, 102 and 103 rely on the arrays
		// allocated here.
		case 101:
			Sprites.clearSprites();
			Sprites.loadSprite(8);
			Sprites.loadSprite(10);
			Sprites.loadSprite(9);
			Sprites.loadSprite(17);
			Sprites.loadSprite(2);
			Sprites.loadSprite(3);
			Sprites.loadSprite(4);
			Sprites.loadSprite(7);
			Sprites.loadSprite(5);
			Sprites.loadSprite(6);
			Sprites.loadSprite(11);
			Sprites.loadSprite(13);
			Sprites.loadSprite(19);
			Sprites.loadSprite(23);
			Sprites.loadSprite(26);
			Sprites.loadSprite(27);
			Sprites.loadSprite(28);
			Sprites.loadSprite(25);
			Sprites.loadSprite(1);
			Sprites.loadSprite(24);
			Sprites.loadGroup(true);
			Sound.stop();
			Sound.play((byte) 1, true, 0);
			slideOffset = 0;
			replayFlag = 0;
			Sprites.resetAll();
			blinkTick = 0;
			// The gauge starts in zone 3 with the needle at 320 heading for 128; drawCursor picks
			// the real zone from the empty-cell count on its first frame and restarts the blink.
			gaugeZone = 3;
			prevGaugeZone = 3;
			needleTarget = 128;
			needleAngle = 320;
			introState = 0;
			slideX = 0;
			
			// Level Setup
			levelGrid = readLevel(GameState.worldIndex, GameState.levelIndex);
			// Scans for the largest code other than 127, which is the end code of the highest
			// piece; dividing by 10 gives the piece count, so ends 10, 20 and 30 give 3 pieces,
			// and a leftover wire code such as 32 still floors to 3.
			byte maxCell = 0;
			for(row = 0; row < levelGrid.length; row++)
			{
				for(col = 0; col < levelGrid[0].length; col++)
				{
					if(levelGrid[row][col] > maxCell && levelGrid[row][col] != 127)
					{
						maxCell = levelGrid[row][col]; // find largest piece ID
					}
				}
			}
			pieceCount = maxCell / 10;
			levelRows = levelGrid.length;
			levelCols = levelGrid[0].length;
			// Each piece may hold 60 wire cells, and the trail may hold 60 points.
			pieceCells = new int[pieceCount][60][2];
			pathPoints = new int[60][2];
			subState = 0;
			
			// Intro
			introRunning = true;
			introTicks = 0;
			
			// Board Offset and Scale
			cellSize = Sprites.spriteSizes[Sprites.cellSpriteIds[0]][3] + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][3] >> 1) + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][3] >> 1) % 2;
			// The usable width 176 and height 187 are split into grid size + 1 steps: a 7-cell
			// grid gives cellWidth 176 / 8 = 22 and cellHeight 187 / 8 = 23.
			cellWidth = 176 / (levelGrid.length + 1);
			cellHeight = 187 / (levelGrid.length + 1);
			drawX = cellWidth;
			drawY = cellHeight;
			// Centres lie one step in from the edge: cell [i][j] sits at ((j + 1) * cellWidth, (i
			// + 1) * cellHeight), so with cellWidth 22 column 0 is at x 22 and column 6 at x 154.
			cellPositions = new int[levelGrid.length][levelGrid.length][2]; 
			for(int i = 0; i < cellPositions.length; i++)
			{
				for(int j = 0; j < cellPositions[i].length; j++)
				{
					cellPositions[i][j][0] = drawX;
					cellPositions[i][j][1] = drawY;
					drawX += cellWidth;
				}
				drawX = cellWidth;
				drawY += cellHeight;
			}
			placing = true;
			cursorCol = 0;
			// The cursor starts on the bottom-left cell.
			cursorRow = levelGrid.length - 1;
			// Every tap-order slot starts empty at -1.
			pieceSlots = new int[pieceCount][2][50];
			for(int i = 0; i < pieceSlots.length; i++)
			{
				for(int j = 0; j < pieceSlots[i][0].length; j++)
				{
					pieceSlots[i][0][j] = -1;
					pieceSlots[i][1][j] = -1;
				}
			}
			levelLoaded = false;
			pieceDone = new boolean[pieceCount];
			selectedPiece = -1;
			completedCount = 0;
			lastCol = 0;
			lastRow = 0;
			ringScale = 512;
			subTicks = 0;
			sparkX = 0;
			sparkY = 0;
			placedCount = 0;
			// Any code above 10 that is not a multiple of 10, other than 127, is emptied, so only
			// starts, ends and blocked cells survive from the level data.
			for(row = 0; row < levelGrid.length; row++)
			{
				if(row < pieceCount) 
				{
					pieceDone[row] = false;
				}
				for(col = 0; col < levelGrid[row].length; col++)
				{
					if(levelGrid[row][col] > 10 && levelGrid[row][col] % 10 != 0 &&
						levelGrid[row][col] != 127)
					{						
						levelGrid[row][col] = 0;
					}
				}
			}
			// Every piece's cell list starts empty.
			for(row = 0; row < pieceCells.length; row++)
			{
				for(col = 0; col < pieceCells[row].length; col++)
				{
					pieceCells[row][col][0] = -1;
					pieceCells[row][col][1] = -1;
				}
			}
			// countEmptyCells also clears and re-places hints while placing is true.
			remainingCount = countEmptyCells();
			clearHints();
			movedFlag = false;
			hintCol = 0;
			hintRow = 0;
			panelTargetX = 185;
			panelTargetY = 154;
			// Centres the board: with 7 cells of 22, boardX = 11 + (176 - 154) / 2 = 22, which
			// equals the first cell centre, so the pointer mapping (x + cellWidth / 2 - boardX) /
			// cellWidth turns x 22 into column 0.
			boardX = 11 + (176 - cellWidth * levelGrid.length) / 2;
			boardY = 3 + (204 - cellHeight * levelGrid.length) / 2;
			MenuScreen.confirmed = true;
			// first level of the first world starts the tutorial
			if(GameState.worldIndex == 0 && GameState.levelIndex == 0 && replayFlag == 0) 
			{
				GameState.levelIndex = 0;
				stage = MainCanvas.pointerEnabled ? 41 : 50;
				MainCanvas.requestState(40);
				return;
			}
			// A level marked 1 in GameState.levelUnlocked goes straight to play state 102 with
			// replayFlag at 1, which turns the tutorial-only checks off.
			if(GameState.levelUnlocked[GameState.worldIndex][GameState.levelIndex] == 1) 
			{
				replayFlag = 1;
				MainCanvas.requestState(102);
			}
			if(Sound.enabled) 
			{
				Sound.load();
				Sound.queue((byte) 0);
				Sound.queue((byte) 1);
				Sound.queue((byte) 2);
				Sound.queue((byte) 3);
				Sound.queue((byte) 4);
				Sound.queue((byte) 5);
				Sound.playIndex(6);
			}
			GameState.levelIndex = GameState.levelSelector.nextLevel();
			return;
			
		// Level complete: 32 stars spawn with random offsets, and nextInt() % 1792 ranges from
		// -1791 to 1791, so they spread both ways from the base point.
		case 104:
			startMillis = System.currentTimeMillis();
			Sprites.resetSprites();
			for (int i = 0; i < 32; i++) 
			{
				Sprites.spawnStar(
					22528, 
					26112,
					Sprites.random.nextInt() % 1792, 
					Sprites.random.nextInt() % 2048, 
					0, 
					0, 
					10,
					10, 
					(byte) 15, 
					MainCanvas.randomBelow(10) < 2 ? -12796429 : -1,
					(byte) 1);
			}
			return;

		// Result screen: setFrames builds the menu from introFrames first, then the first item
		// moves 12 down and the spacing shrinks by 12.
		case 105:
			introPhase = 0;
			setFrames(introFrames);
			MenuScreen.firstItemY += 12;
			MenuScreen.itemSpacing -= 12;
			FileStore.load("CIRCUITPLY", 0);
			return;
			
		// World complete: loads its sprites and applies the same menu shift as state 105, without
		// rebuilding the menu.
		case 106:
			Sprites.clearSprites();
			Sprites.loadSprite(7);
			Sprites.loadSprite(5);
			Sprites.loadSprite(6);
			Sprites.loadSprite(19);
			Sprites.loadSprite(23);
			Sprites.loadSprite(20);
			Sprites.loadSprite(21);
			Sprites.loadSprite(22);
			Sprites.loadSprite(1);
			Sprites.loadSprite(24);
			Sprites.loadGroup(true);
			MenuScreen.firstItemY += 12;
			MenuScreen.itemSpacing -= 12;
			return;
			
		// The three images start just beyond the right edge, at 176 plus the first image's width,
		// and ease toward x 88; pausedMillis becomes the start of their staggered timeline.
		case 107:
			Sprites.clearSprites();
			Sprites.loadSprite(1);
			Sprites.loadSprite(31);
			Sprites.loadSprite(32);
			Sprites.loadSprite(33);
			Sprites.loadGroup(false);
			reelA = reelStart = 176 + Sprites.images[31].getWidth();
			reelB = reelStart;
			reelC = reelStart;
			reelTarget = 88;
			textIndex = 0;
			reelSpeed = 6;
			Sound.stop();
			Sound.play((byte) 4, true, 0);
			MainCanvas.pausedMillis = System.currentTimeMillis();
			break;
			
		// Options menu; setFrames adds the vibration row only when it is supported.
		case 110:
			setFrames(menuFrames);
			return;
			
		default:
			break;
		}
	}
	
	/**
	 * Runs one frame of input and logic for MainCanvas.state; it never draws, and draw reads the
	 * fields it sets.
	 */
	static void updateState() 
	{
		switch(MainCanvas.state) 
		{
		case 40:
			// tutorial stages
			switch(stage) 
			{
			// Any confirm key or the left soft key moves on to the next step and the next message
			// and clears any running wait.
			case 41:
			case 43:
			case 50:
			case 52:
				if(MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeKey((byte) 4, true) 
					|| MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeSoftKey(0)) 
				{
					holdStartMillis = 0L;
					stage++;
					messageIndex++;
				}
				break;
				
			// Movement practice: the first move starts a 4000 ms wait, after which stage 43 shows
			// the next message; keys move the cursor too, one direction per frame.
			case 42:
				if(holdStartMillis > 0L && System.currentTimeMillis() - holdStartMillis > 4000L) 
				{
					stage = 43;
					holdStartMillis = 0L;
				}
				else if(MainCanvas.isPointerInRect(0, 0, 176, 179, false, true)) 
				{
					if(MainCanvas.pointerX[0] >= boardX && MainCanvas.pointerX[0] <= cellWidth * levelGrid.length
							&& MainCanvas.pointerY[0] >= boardY && MainCanvas.pointerY[0] <= cellHeight * levelGrid.length) 
					{
						// Adding half a cell before dividing rounds to the nearest centre: with
						// boardX 22 and cellWidth 22, x 40 gives (40 + 11 - 22) / 22 = 1.
						cursorCol = (MainCanvas.pointerX[0] + (cellWidth >> 1) - boardX) / cellWidth;
						cursorRow = (MainCanvas.pointerY[0] + (cellHeight >> 1) - boardY) / cellHeight;
						if(holdStartMillis == 0L) 
						{
							holdStartMillis = System.currentTimeMillis();
						}
					}
				}
				else if((MainCanvas.consumeKey((byte) 12, true) || MainCanvas.consumeKey((byte) 0, true)) && cursorRow > 0) 
				{
					cursorRow--;
					if(holdStartMillis == 0L) 
					{
						holdStartMillis = System.currentTimeMillis();
					}
				}
				else if((MainCanvas.consumeKey((byte) 18, true) || MainCanvas.consumeKey((byte) 1, true)) && cursorRow < levelGrid.length - 1) 
				{
					cursorRow++;
					if(holdStartMillis == 0L) 
					{
						holdStartMillis = System.currentTimeMillis();
					}
				}
				else if((MainCanvas.consumeKey((byte) 16, true) || MainCanvas.consumeKey((byte) 3, true)) && cursorCol < levelGrid.length - 1) 
				{
					cursorCol++;
					if(holdStartMillis == 0L) 
					{
						holdStartMillis = System.currentTimeMillis();
					}
				}
				else if((MainCanvas.consumeKey((byte) 14, true) || MainCanvas.consumeKey((byte) 2, true)) && cursorCol > 0) 
				{
					cursorCol--;
					if(holdStartMillis == 0L) 
					{
						holdStartMillis = System.currentTimeMillis();
					}
				}
				break;
				
			// Start practice. A pointer tap is read only on the pointer route (stage 44) and only
			// while no wait runs; it selects a start cell and calls handleTap. clickCol and
			// clickRow are then cleared every frame, so no rejected-tap mark stays.
			case 44:
			case 53:
				if(stage == 44 && holdStartMillis == 0L) 
				{
					if(MainCanvas.isPointerInRect(0, 0, 176, 179, false, true)) 
					{
						if(MainCanvas.pointerX[0] >= boardX && MainCanvas.pointerX[0] <= cellWidth * levelGrid.length
								&& MainCanvas.pointerY[0] >= boardY && MainCanvas.pointerY[0] <= cellHeight * levelGrid.length) 
						{
							cursorCol = (MainCanvas.pointerX[0] + (cellWidth >> 1) - boardX) / cellWidth;
							cursorRow = (MainCanvas.pointerY[0] + (cellHeight >> 1) - boardY) / cellHeight;
							if(levelGrid[cursorRow][cursorCol] != 0 && levelGrid[cursorRow][cursorCol] < 10) 
							{
								selectedPiece = levelGrid[cursorRow][cursorCol];
							}
							handleTap();
						}
					}
					else 
					{
						clickCol = -1;
						clickRow = -1;
					}
				}
				clickCol = -1;
				clickRow = -1;
				// Keys are separate ifs here, so two directions can apply in the same frame; once
				// handleTap starts the wait, input stops and the step advances after 1200 ms with
				// the message timer restarted.
				if(holdStartMillis == 0L) 
				{
					if((MainCanvas.consumeKey((byte) 12, true) || MainCanvas.consumeKey((byte) 0, true)) && cursorRow > 0) 
					{
						cursorRow--;
					}
					if((MainCanvas.consumeKey((byte) 14, true) || MainCanvas.consumeKey((byte) 2, true)) && cursorCol > 0) 
					{
						cursorCol--;
					}
					if((MainCanvas.consumeKey((byte) 16, true) || MainCanvas.consumeKey((byte) 3, true)) && cursorCol < levelGrid.length - 1) 
					{
						cursorCol++;
					}
					if((MainCanvas.consumeKey((byte) 18, true) || MainCanvas.consumeKey((byte) 1, true)) && cursorRow < levelGrid.length - 1) 
					{
						cursorRow++;
					}
					if(MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeKey((byte) 4, true)) 
					{
						handleTap();
					}
				}
				else if(System.currentTimeMillis() - holdStartMillis > 1200L) 
				{
					holdStartMillis = 0L;
					MainCanvas.pausedMillis = MainCanvas.frameStartMillis;
					stage++;
				}
				break;
				
			// Erase practice: the input is the same as in start practice, and handleTap starts the
			// wait when it cuts a wire in stage 46 or 55.
			case 46:
			case 55:
				if(stage == 46 && holdStartMillis == 0L) 
				{
					if(MainCanvas.isPointerInRect(0, 0, 176, 179, false, true)) 
					{
						if(MainCanvas.pointerX[0] >= boardX && MainCanvas.pointerX[0] <= cellWidth * levelGrid.length
								&& MainCanvas.pointerY[0] >= boardY && MainCanvas.pointerY[0] <= cellHeight * levelGrid.length) 
						{
							cursorCol = (MainCanvas.pointerX[0] + (cellWidth >> 1) - boardX) / cellWidth;
							cursorRow = (MainCanvas.pointerY[0] + (cellHeight >> 1) - boardY) / cellHeight;
							if(levelGrid[cursorRow][cursorCol] != 0 && levelGrid[cursorRow][cursorCol] < 10) 
							{
								selectedPiece = levelGrid[cursorRow][cursorCol];
							}
							handleTap();
						}
					}
					else 
					{
						clickCol = -1;
						clickRow = -1;
					}
				}
				clickCol = -1;
				clickRow = -1;
				if(holdStartMillis == 0L) 
				{
					if((MainCanvas.consumeKey((byte) 12, true) || MainCanvas.consumeKey((byte) 0, true)) && cursorRow > 0) 
					{
						cursorRow--;
					}
					if((MainCanvas.consumeKey((byte) 14, true) || MainCanvas.consumeKey((byte) 2, true)) && cursorCol > 0) 
					{
						cursorCol--;
					}
					if((MainCanvas.consumeKey((byte) 16, true) || MainCanvas.consumeKey((byte) 3, true)) && cursorCol < levelGrid.length - 1) 
					{
						cursorCol++;
					}
					if((MainCanvas.consumeKey((byte) 18, true) || MainCanvas.consumeKey((byte) 1, true)) && cursorRow < levelGrid.length - 1) 
					{
						cursorRow++;
					}
					if(MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeKey((byte) 4, true)) 
					{
						handleTap();
					}
				}
				else if(System.currentTimeMillis() - holdStartMillis > 1200L) 
				{
					holdStartMillis = 0L;
					MainCanvas.pausedMillis = MainCanvas.frameStartMillis;
					stage++;
				}
				break;
				
			// Connect practice: key 5 or the left soft key also flips placing, moves use else-if
			// so only one applies per frame, and handleTap starts the wait when a piece connects
			// in stage 48 or 57.
			case 48:
			case 57:
				if(stage == 48 && holdStartMillis == 0L) 
				{
					if(MainCanvas.isPointerInRect(0, 0, 176, 179, false, true)) 
					{
						if(MainCanvas.pointerX[0] >= boardX && MainCanvas.pointerX[0] <= cellWidth * levelGrid.length
								&& MainCanvas.pointerY[0] >= boardY && MainCanvas.pointerY[0] <= cellHeight * levelGrid.length) 
						{
							cursorCol = (MainCanvas.pointerX[0] + (cellWidth >> 1) - boardX) / cellWidth;
							cursorRow = (MainCanvas.pointerY[0] + (cellHeight >> 1) - boardY) / cellHeight;
							if(levelGrid[cursorRow][cursorCol] != 0 && levelGrid[cursorRow][cursorCol] < 10) 
							{
								selectedPiece = levelGrid[cursorRow][cursorCol];
							}
							handleTap();
						}
					}
					else 
					{
						clickCol = -1;
						clickRow = -1;
					}
				}
				clickCol = -1;
				clickRow = -1;
				if(holdStartMillis == 0L) 
				{
					if(MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeSoftKey(0)) 
					{
						placing = !placing;
					}
					if((MainCanvas.consumeKey((byte) 12, true) || MainCanvas.consumeKey((byte) 0, true)) && cursorRow > 0) 
					{
						cursorRow--;
					}
					else if((MainCanvas.consumeKey((byte) 14, true) || MainCanvas.consumeKey((byte) 2, true)) && cursorCol > 0) 
					{
						cursorCol--;
					}
					else if((MainCanvas.consumeKey((byte) 16, true) || MainCanvas.consumeKey((byte) 3, true)) && cursorCol < levelGrid.length - 1) 
					{
						cursorCol++;
					}
					else if((MainCanvas.consumeKey((byte) 18, true) || MainCanvas.consumeKey((byte) 1, true)) && cursorRow < levelGrid.length - 1) 
					{
						cursorRow++;
					}
					if(MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeKey((byte) 4, true)) 
					{
						handleTap();
					}
				}
				else if(System.currentTimeMillis() - holdStartMillis > 1200L)
				{
					holdStartMillis = 0L;
					MainCanvas.pausedMillis = MainCanvas.frameStartMillis;
					stage++;
				}
				break;
				
			// Last message: ends the tutorial by setting replayFlag, clearing stage and requesting
			// play state 103.
			case 49:
			case 58:
				if(MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeKey((byte) 4, true) 
					|| MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeSoftKey(0)) 
				{
					replayFlag = 1;
					stage = 0;
					FileStore.load("CIRCUITPLY", 0);
					MainCanvas.requestState(103);
				}
				break;
				
			// Mode messages: the confirm also flips placing, so stage 45 leads into erasing at 46
			// and stage 47 back to placing at 48.
			case 45:
			case 47:
			case 54:
			case 56:
				if(MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeSoftKey(0)) 
				{
					stage++;
					placing = !placing;
					messageIndex++;
				}
				break;
				
			case 51:
				// keyboard tutorial: up, down, right, then left
				if((MainCanvas.consumeKey((byte) 12, true) || MainCanvas.consumeKey((byte) 0, true)) && cursorRow > 0 && moveStep == 0) 
				{
					// Each direction counts only on its turn in moveStep, so out-of-order presses
					// do nothing; the final left move jumps to stage 52 and restarts the message
					// timer.
					cursorRow--;
					moveStep++;
				}
				if((MainCanvas.consumeKey((byte) 18, true) || MainCanvas.consumeKey((byte) 1, true)) && cursorRow < levelGrid.length - 1 && moveStep == 1) 
				{
					cursorRow++;
					moveStep++;
				}
				if((MainCanvas.consumeKey((byte) 16, true) || MainCanvas.consumeKey((byte) 3, true)) && cursorCol < levelGrid.length - 1 && moveStep == 2) 
				{
					cursorCol++;
					moveStep++;
				}
				if((MainCanvas.consumeKey((byte) 14, true) || MainCanvas.consumeKey((byte) 2, true)) && cursorCol > 0 && moveStep == 3) 
				{
					cursorCol--;
					MainCanvas.pausedMillis = MainCanvas.frameStartMillis;
					stage = 52;
				}
				break;
				
			case 59:
				// pause menu
				if(MainCanvas.consumeKey((byte) 6, true) || MainCanvas.consumeSoftKey(1)) 
				{
					messageTimer = 0;
					stage = savedStage;
				}
				else if(MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeSoftKey(0)
						|| MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeKey((byte) 4, true)) 
				{
					// Direct confirm keys act on the highlighted entry: 0 resumes at savedStage, 1
					// ends the tutorial.
					if(MenuScreen.selectedIndex == 0)
					{						
						messageTimer = 0;
						stage = savedStage;
					}
					else if(MenuScreen.selectedIndex == 1) 
					{
						// Inside this branch selectedIndex is 1, so the request is always for 103.
						replayFlag = 1;
						stage = 0;
						MainCanvas.requestState(MenuScreen.selectedIndex == 0 ? 40 : 103);
					}
				} 
				else 
				{
					// Without a direct key, MenuScreen.update handles navigation and sets
					// confirmed.
					MenuScreen.update();
					if(MenuScreen.confirmed) 
					{
						if(MenuScreen.selectedIndex == 0) 
						{
							messageTimer = 0;
							stage = savedStage;
						}
						else if(MenuScreen.selectedIndex == 1) 
						{
							replayFlag = 1;
							stage = 0;
							if(MenuScreen.selectedIndex != 0)
							{
								MainCanvas.requestState(103);
							}
							else
							{
								MainCanvas.requestState(40);
							}
						}
					}
				}
				break;
				
			default:
				break;
			}
			// From any tutorial step the back key opens the pause menu, remembering the step and
			// resetting the menu flags so the pause branch does not act on a stale confirm.
			if(stage < 59 && (MainCanvas.consumeKey((byte) 6, true) || MainCanvas.consumeSoftKey(1))) 
			{
				savedStage = stage;
				MenuScreen.confirmed = false;
				MenuScreen.pressed = false;
				MenuScreen.optionChanged = false;
				MenuScreen.selectedIndex = 0;
				stage = 59;
			}
			break;
			
		// Normal play. Input waits until the doors in draw have opened, which takes 18 frames of 5
		// for slideOffset to reach 88.
		case 102:
		case 103:
			if(MainCanvas.isPointerTapped(false, true)) 
			{
				pathLength = pathLength;
			}
			if(slideOffset >= 88) 
			{
				// A pointer anywhere above the soft keys maps to the nearest cell, clamped to the
				// grid, so taps in the margin pick an edge cell.
				if(MainCanvas.isPointerInRect(0, 0, 176, 204 - MainCanvas.softKeyHeight, false, true)) 
				{
					cursorCol = (MainCanvas.pointerX[0] + (cellWidth >> 1) - boardX) / cellWidth;
					cursorRow = (MainCanvas.pointerY[0] + (cellHeight >> 1) - boardY) / cellHeight;
					cursorCol = Math.min(levelGrid.length - 1, Math.max(0, cursorCol));
					cursorRow = Math.min(levelGrid.length - 1, Math.max(0, cursorRow));
					handleTap();
				}
				else 
				{
					// Keys move one direction per frame through else-if; key 15 or 4 taps the
					// cursor cell and ends the frame.
					clickCol = -1;
					clickRow = -1;
					if(MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeSoftKey(0)) 
					{
						placing = !placing;
					}
					if((MainCanvas.consumeKey((byte) 12, true) || MainCanvas.consumeKey((byte) 0, true)) && cursorRow > 0) 
					{
						cursorRow--;
					}
					else if((MainCanvas.consumeKey((byte) 14, true) || MainCanvas.consumeKey((byte) 2, true)) && cursorCol > 0) 
					{
						cursorCol--;
					}
					else if((MainCanvas.consumeKey((byte) 16, true) || MainCanvas.consumeKey((byte) 3, true)) && cursorCol < levelGrid.length - 1) 
					{
						cursorCol++;
					}
					else if((MainCanvas.consumeKey((byte) 18, true) || MainCanvas.consumeKey((byte) 1, true)) && cursorRow < levelGrid.length - 1) 
					{
						cursorRow++;
					}
					if(MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeKey((byte) 4, true)) 
					{
						handleTap();
						return;
					}
				}
				// The back key opens options and keeps the state to return to in
				// MainCanvas.previousState.
				if(MainCanvas.consumeKey((byte) 6, true) || MainCanvas.consumeSoftKey(1)) 
				{
					MainCanvas.previousState = MainCanvas.state;
					MainCanvas.requestState(110);
				}
				if(!MainCanvas.consumeKey((byte) 5, true) && !MainCanvas.consumeSoftKey(0)) 
				{
					break;
				}
				// Switching mode drops the selection; on returning to placing, handleTap at the
				// cursor reselects a start cell lying under it.
				placing = !placing;
				selectedPiece = -1;
				if(placing) 
				{
					handleTap();
					return;
				}
			}
			break;
			
		// Bolts keep firing until drawIntro clears introRunning; then the game is saved and the
		// result screen requested.
		case 104:
			if(!introRunning) 
			{
				MainCanvas.requestState(105);
				GameState.save();
				return;
			}
			launchBolt();
			return;
				
		case 105:
			// Phase 0 shows the rating until a confirm key; phase 1 runs the menu.
			if(introPhase == 0)
			{
				if(!MainCanvas.consumeKey((byte) 5, true) && !MainCanvas.consumeKey((byte) 4, true) 
						&& !MainCanvas.consumeKey((byte) 15, true) && !MainCanvas.consumeSoftKey(0))
				{
					break;
				}
				introPhase = 1;
				return;
			}
			if(introPhase == 1)
			{
				MenuScreen.update();
				if(MenuScreen.confirmed)
				{
					// Entry 0 loads the next level, or opens the world-complete screen after the
					// last level of the world.
					if(MenuScreen.selectedIndex == 0) 
					{
						if(GameState.levelIndex + 1 < GameState.levelUnlocked[GameState.worldIndex].length) 
						{
							GameState.levelIndex++;
							MainCanvas.requestState(101);
							MenuScreen.confirmed = false;
						}
						else
						{
							MainCanvas.requestState(106);
							MenuScreen.confirmed = false;
						}
					}
					if(MenuScreen.selectedIndex == 1) 
					{
						MainCanvas.requestState(101);
					}
					if(MenuScreen.selectedIndex == 2) 
					{
						MainCanvas.requestState(6);
						return;
					}
				}
			}
			break;
			
		case 106:
			// A confirm during sub-states 1 to 3 skips ahead to 4.
			if(subState > 0 && subState < 4 && (MainCanvas.consumeKey((byte) 5, true) || MainCanvas.consumeKey((byte) 4, true) 
					|| MainCanvas.consumeKey((byte) 15, true) || MainCanvas.consumeSoftKey(0)))
			{
				subState = 4;
				return;
			}
			// The rings shrink for 120 ticks; tick 120 moves sub-state 0 to 1, and draw moves 1 on
			// to 2.
			if(++subTicks <= 120)
			{
				// Each tick takes min(8, t / 16 + 1) from ringScale: 8 while it is 112 or
				// more, and 3 when it is 47.
				ringScale -= Math.min(8, ringScale / 16 + 1) * 30 / 30;
			}
			if(subTicks == 120)
			{
				subState++;
			}
			// World 5 leads to state 107 and the others to state 12; the world index advances,
			// stopping at 5, and the level index returns to 0.
			if(subState >= 4)
			{
				MainCanvas.requestState(GameState.worldIndex == 5 ? 107 : 12);
				if(GameState.worldIndex < 5)
				{
					GameState.worldIndex++;
				}
				GameState.levelIndex = 0;
				return;
			}
			FileStore.load("CIRCUITPLY", 0);
			return;
			
		case 107: 
			// Timeline from pausedMillis: each image moves a sixth of its remaining distance per
			// frame, the second from 3.6 s and the third from 7.2 s. Integer division stops each
			// up to 5 pixels short of 88. From 10.8 s one more text character appears every 15
			// frames, and at 18 s state 6 is requested.
			if(System.currentTimeMillis() < MainCanvas.pausedMillis + 18000L) 
			{
				reelA += (reelTarget - reelA) / reelSpeed;
				if(System.currentTimeMillis() > MainCanvas.pausedMillis + 3600L)
				{
					reelB += (reelTarget - reelB) / reelSpeed;
				}
				if(System.currentTimeMillis() > MainCanvas.pausedMillis + 7200L)
				{
					reelC += (reelTarget - reelC) / reelSpeed;
				}
				if(System.currentTimeMillis() > MainCanvas.pausedMillis + 10800L && textIndex < MainCanvas.languageTexts[62].length() 
						&& MainCanvas.frameCount % 15 == 1)
				{
					textIndex++;
				}
				return;
			}
			MainCanvas.requestState(6);
			return;
			
		case 110:
			// Bolts keep firing behind the options menu. Entry 0 returns to previousState and the
			// last entry requests state 6.
			launchBolt();
			MenuScreen.update();
			if(MenuScreen.confirmed) 
			{
				if(MenuScreen.selectedIndex == 0) 
				{
					MainCanvas.requestState(MainCanvas.previousState);
				}
				if(MenuScreen.selectedIndex == MenuScreen.itemCount - 1) 
				{
					MainCanvas.requestState(6);
				}
				MenuScreen.confirmed = false;
				return;
			}
			// Option value 0 means on. Turning sound on restarts track 1; vibration, handled only
			// when supported, gives a 150 ms buzz when it is switched on.
			if(MenuScreen.optionChanged) 
			{
				if(MenuScreen.selectedIndex == 1) 
				{
					Sound.enabled = MenuScreen.optionValues[MenuScreen.selectedIndex] == 0;
					Sound.trackIndex = Sound.tracks.length - 1;
					if(Sound.enabled) 
					{
						Sound.stop();
						Sound.play((byte) 1, true, 0);
					}
					else 
					{
						Sound.stop();
					}
				}
				if(MainCanvas.vibrationSupported) 
				{
					if(MenuScreen.selectedIndex == 2) 
					{
						if(MainCanvas.vibrationEnabled = MenuScreen.optionValues[2] == 0) 
						{
							MainCanvas.vibrate(150);
						}
						FileStore.load("CIRCUITSYS", 0);
					}
					return;
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Draws the current MainCanvas.state. Besides drawing, it advances several animations once per
	 * call (the label bob, doors, rings, sparks, particles and gauge), so it must run exactly once
	 * per frame.
	 */
	static void draw(Renderer graphics) 
	{
		int segmentIdx;
		switch(MainCanvas.state) 
		{
		case 40:
			// shakeOffset climbs by one every fifth frame until it reaches 5, then alternates
			// between 4 and 5.
			if(shakeOffset < 5 && MainCanvas.frameCount % 5 == 0) 
			{
				shakeOffset++;
			}
			else if(shakeOffset > -5 && MainCanvas.frameCount % 5 == 0)
			{
				shakeOffset--;
			}
			// The board is layered as background, board, hints (placing only), wires, then cursor.
			Sprites.drawBackground(graphics);
			if(levelGrid != null)
			{
				drawBoard(graphics);
				if(placing) 
				{
					drawLinks(graphics);
				}
				drawPaths(graphics);
				drawCursor(graphics);
			}
			switch(stage) 
			{
			case 41:
			case 43:
			case 45:
			case 47:
			case 49:
			case 50:
			case 52:
			case 54:
			case 56:
			case 58:
				// messages[0] stays null until setFrames has run for state 40.
				if(messages[0] != null)
				{
					// The text is rewrapped only when the wanted message changes, and panelWidth
					// is recomputed from the line count wrapText returns.
					if(!currentText[0].equals(messages[messageIndex])) 
					{
						currentText[0] = messages[messageIndex].toString();
						textHeight = TextRenderer.wrapText(currentText, 110, 0);
						panelWidth = TextRenderer.charWidths[0] * (textHeight + 1);
					}
					
					graphics.setColor(1066323);
					graphics.fillRoundRect(22, panelX, panelY, panelWidth, 15, 15);
					
					// messageTimer grows by one every 50 ms since pausedMillis, capped at 9999, and
					// is passed to TextRenderer.draw.
					messageTimer = (int) Math.min(9999L, (MainCanvas.frameStartMillis - MainCanvas.pausedMillis) / 50L);
					TextRenderer.draw(graphics, 1, currentText, 27, panelX + 6, panelY - 5, TextRenderer.getLineHeight(1), 4, 16, messageTimer, false);
				}
				// Steps 45/54 pass 10 and steps 47/56 pass 9 to drawTransition, the same values
				// play passes while placing and while erasing.
				if(stage == 41 || stage == 50 || stage == 43 || stage == 52 || stage == 49 || stage == 58)
				{
					Sprites.drawSprite(Sprites.labelIds[1], 22, 141 + shakeOffset, 0);
					MainCanvas.drawTransition(graphics, 0, 8);
				}
				else if(stage == 45 || stage == 54)
				{
					Sprites.drawSprite(Sprites.labelIds[1], 22, 141 + shakeOffset, 0);
					MainCanvas.drawTransition(graphics, 10, 8);
				}
				else if(stage == 47 || stage == 56)
				{
					Sprites.drawSprite(Sprites.labelIds[1], 22, 141 + shakeOffset, 0);
					MainCanvas.drawTransition(graphics, 9, 8);
				}
				break;

			case 42:
			case 51:
				// Key-only movement practice shows the label for the current direction above the
				// board, then falls through to the trail and soft keys.
				if(!MainCanvas.pointerEnabled)
				{
					if(Sprites.images[9] != null) 
					{
						Sprites.drawSprite(Sprites.labelShadowIds[moveStep], 22, 102 - Sprites.images[8].getHeight() - 
							Sprites.images[9].getHeight() + shakeOffset, 0);
					}
					Sprites.drawSprite(Sprites.labelIds[moveStep], 22, 102 - Sprites.images[8].getHeight() + shakeOffset, 0);
				}
				// fall through
			case 44:
			case 48:
			case 53:
			case 57:
				graphics.setColor(7194847);
				graphics.setClip(0, 0, 176, 204);
				
				// Consecutive trail points are joined by a line plus two offset lines whose
				// offsets rotate with segmentIdx % 4, so neighbouring segments thicken in
				// different directions.
				allDrawn = true;
				for(segmentIdx = pathLength - 1; segmentIdx > 0 && allDrawn; segmentIdx--) 
				{
					if(segmentIdx > 0)
					{
						if(pathPoints[segmentIdx] != null && pathPoints[segmentIdx - 1] != null 
								&& pathPoints[segmentIdx][0] != -1 && pathPoints[segmentIdx - 1][0] != -1) 
						{
							graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1]);
							switch(segmentIdx % 4) 
							{
							case 0:
								graphics.drawLine(pathPoints[segmentIdx][0] + 1, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] + 1, pathPoints[segmentIdx - 1][1]);
								graphics.drawLine(pathPoints[segmentIdx][0] - 2, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] - 2, pathPoints[segmentIdx - 1][1]);
								break;
							case 1:
								graphics.drawLine(pathPoints[segmentIdx][0] - 1, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] - 1, pathPoints[segmentIdx - 1][1]);
								graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] + 2, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] + 2);
								break;
							case 2:
								graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] + 1, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] + 1);
								graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] - 2, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] - 2);
								break;
							case 3:
								graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] - 1, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] - 1);
								graphics.drawLine(pathPoints[segmentIdx][0] + 2, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] + 2, pathPoints[segmentIdx - 1][1]);
								break;
							default:
								break;
							}
						} 
						else 
						{
							allDrawn = false;
						}
					}
				}
				// fall through
			case 46:
			case 55:
				// Only the connect steps show the mode soft key.
				if(stage != 48 && stage != 57)
				{
					MainCanvas.drawTransition(graphics, -1, 8);
				}
				else
				{					
					MainCanvas.drawTransition(graphics, placing ? 10 : 9, 8);
				}
				break;

			case 59:
				// On its first frame the prompt is wrapped and the panel and menu geometry are
				// derived from its line count; later frames reuse them.
				if(!currentText[0].equals(messages[5])) 
				{
					currentText[0] = messages[5];
					textHeight = TextRenderer.wrapText(currentText, 110, 1);
					panelWidth = TextRenderer.charWidths[0] * (textHeight + 1) << 1;
					panelX = 102 - (panelWidth >> 1);
					
					MenuScreen.itemSpacing = panelWidth >> 2;
					MenuScreen.firstItemY = 102 + (MenuScreen.itemSpacing >> 1);
					
					MenuScreen.itemCount = 2;
				}
				graphics.setColor(1066323);
				graphics.fillRoundRect(22, panelX, panelY, MenuScreen.firstItemY + MenuScreen.itemSpacing + MenuScreen.itemSpacing - panelX, 15, 15);
				messageTimer = (int) Math.min(9999L, (MainCanvas.frameStartMillis - MainCanvas.pausedMillis) / 50L);
				TextRenderer.draw(graphics, 1, currentText, 22 + (panelY >> 1), panelX + (panelWidth >> 2), panelY - 5, TextRenderer.getLineHeight(1), 1, 2, messageTimer++, false);
				
				// The highlight bar sits on the first row for entry 0 and one itemSpacing lower
				// for entry 1.
				int menuTop = MenuScreen.firstItemY + (MenuScreen.selectedIndex == 1 ? MenuScreen.itemSpacing : 0);
				int menuWidth = TextRenderer.getStyle() == 1 ? MenuScreen.itemSpacing >> 1 : MenuScreen.itemSpacing;
				
				graphics.setColor(-14155777);
				graphics.fillRect(22, menuTop - (menuWidth >> 1), panelY, menuWidth);
				
				TextRenderer.draw(graphics, MenuScreen.selectedIndex == 1 ? 1 : 0, messages[7], 88, MenuScreen.firstItemY, 3, -1);
				TextRenderer.draw(graphics, MenuScreen.selectedIndex == 0 ? 1 : 0, messages[8], 88, MenuScreen.firstItemY + MenuScreen.itemSpacing, 3, -1);
				MainCanvas.drawTransition(graphics, 0, 2);
				break;
				
			default:
				break;
			}
			
			// sliding doors
			graphics.setClip(0, 0, 88 - slideOffset, 204);
			GameState.drawStatus(graphics);
			graphics.setClip(88 + slideOffset, 0, 176, 204);
			GameState.drawStatus(graphics);
			graphics.setClip(0, 0, 176, 204);
			if(slideOffset < 88) 
			{
				slideOffset += 5;
			}
			break;
			
		case 101:
			Sprites.drawBackground(graphics);
			MainCanvas.drawTransition(graphics, MainCanvas.leftSoftKey, MainCanvas.rightSoftKey);
			return;
				
		case 102:
		case 103:
			// Play uses the tutorial layering, then adds the trail, the doors and the mode soft
			// key.
			Sprites.drawBackground(graphics);
			if(levelGrid != null)
			{
				drawBoard(graphics);
			}
			if(placing) 
			{
				drawLinks(graphics);
			}
			drawPaths(graphics);
			drawCursor(graphics);
			graphics.setColor(7194847);
			graphics.setClip(0, 0, 176, 204);
			
			allDrawn = true;
			for(segmentIdx = pathLength - 1; segmentIdx > 0 && allDrawn; segmentIdx--) 
			{
				if(segmentIdx > 0)
				{
					if(pathPoints[segmentIdx] != null && pathPoints[segmentIdx - 1] != null 
							&& pathPoints[segmentIdx][0] != -1 && pathPoints[segmentIdx - 1][0] != -1) 
					{
						graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1]);
						switch(segmentIdx % 4) 
						{
						case 0:
							graphics.drawLine(pathPoints[segmentIdx][0] + 1, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] + 1, pathPoints[segmentIdx - 1][1]);
							graphics.drawLine(pathPoints[segmentIdx][0] - 2, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] - 2, pathPoints[segmentIdx - 1][1]);
							break;
						case 1:
							graphics.drawLine(pathPoints[segmentIdx][0] - 1, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] - 1, pathPoints[segmentIdx - 1][1]);
							graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] + 2, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] + 2);
							break;
						case 2:
							graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] + 1, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] + 1);
							graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] - 2, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] - 2);
							break;
						case 3:
							graphics.drawLine(pathPoints[segmentIdx][0], pathPoints[segmentIdx][1] - 1, pathPoints[segmentIdx - 1][0], pathPoints[segmentIdx - 1][1] - 1);
							graphics.drawLine(pathPoints[segmentIdx][0] + 2, pathPoints[segmentIdx][1], pathPoints[segmentIdx - 1][0] + 2, pathPoints[segmentIdx - 1][1]);
							break;
						default:
							break;
						}
					} 
					else 
					{
						allDrawn = false;
					}
				}
			}
			
			graphics.setClip(0, 0, 88 - slideOffset, 204);
			GameState.drawStatus(graphics);
			
			graphics.setClip(0, 0, 176, 204);
			graphics.setClip(88 + slideOffset, 0, 176, 204);
			GameState.drawStatus(graphics);
			graphics.setClip(0, 0, 176, 204);
			if(slideOffset < 88) 
			{
				slideOffset += 5;
			}
			MainCanvas.drawTransition(graphics, placing ? 10 : 9, 8);
			return;
			
		case 104:
			// While the effect runs the board stays visible under it; afterwards the result dialog
			// is drawn.
			if(introRunning) 
			{
				Sprites.drawBackground(graphics);
				graphics.setClip(0, 0, 176, 204);
				drawBoard(graphics);
				drawPaths(graphics);
				drawCursor(graphics);
				drawIntro(graphics);
				MainCanvas.drawTransition(graphics, -1, -1);
				return;
			}
			GameState.drawStatus(graphics);
			drawFooter(graphics);
			return;
			
		case 105:
			GameState.drawStatus(graphics);
			drawFooter(graphics);
			if(introPhase == 0) 
			{
				short sideWidth = Sprites.spriteSizes[Sprites.spinnerSprites[Sprites.spinnerOrder[2]]][3];
				int reelY = 127 + (Sprites.spriteSizes[Sprites.reelFrames[0]][4] >> 1);
				// star rating from the number of empty cells
				if(remainingCount >= levelRows * levelCols / 5) 
				{
					// With 49 cells the threshold is 49 / 5 = 9: 9 or more empty cells shows frame
					// 0, 2 to 8 shows frame 1, and 0 or 1 shows frame 2; the number of
					// spinnerSprites[3] icons equals the stars handleTap awards.
					Sprites.drawSprite(Sprites.reelFrames[0], 88, 114, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[3], 88 - sideWidth, reelY, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[2], 88, reelY, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[2], sideWidth + 88, reelY, 0);
				}
				else if(remainingCount <= 1) 
				{
					Sprites.drawSprite(Sprites.reelFrames[2], 88, 114, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[3], 88 - sideWidth, reelY, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[3], 88, reelY, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[3], sideWidth + 88, reelY, 0);
				}
				else if(remainingCount < levelRows * levelCols / 5 && remainingCount > 1)
				{
					Sprites.drawSprite(Sprites.reelFrames[1], 88, 114, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[3], 88 - sideWidth, reelY, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[3], 88, reelY, 0);
					Sprites.drawSprite(Sprites.spinnerSprites[2], sideWidth + 88, reelY, 0);
				}
			}
			else if(introPhase == 1) 
			{
				MenuScreen.draw(graphics, false);
			}
			MainCanvas.drawTransition(graphics, 0, -1);
			return;
			
		case 106:
			GameState.drawStatus(graphics);
			if(subState == 0) 
			{
				// ringScale / 512 scales the ring radius. At 512 the rings sit 88 and 102 from
				// the centre, and they close in as the value falls.
				int offsetX = 88 * ringScale / 512;
				int offsetY = 102 * ringScale / 512;
				for(int i = 0; i < Sprites.ringIds.length; i++) 
				{
					// Slot 5 gives angle 320; adding ringScale turns the ring as it shrinks, and
					// the entry 127 further on gives the other axis.
					int angleIndex = shuffleOrder[i] << 6;
					int dx = -offsetX * Sprites.sinTable[(angleIndex + ringScale) % 512] >> 16;
					int dy = -offsetY * Sprites.sinTable[(angleIndex + ringScale + 127) % 512] >> 16;
					int spriteX = 88 - dx;
					int spriteY = 102 - dy;
					if(GameState.worldIndex < 5)
					{
						Sprites.drawSprite(Sprites.ringIds[i], spriteX, spriteY, 0);
					}
					else
					{
						Sprites.drawSprite(Sprites.ringAltIds[i], spriteX, spriteY, 0);
					}
				}
				// After 60 ticks two beams cross the centre and the sprite from
				// Sprites.drawSpriteAt grows by 11 a frame.
				if(subTicks > 60)
				{
					slideAmount += 11;
					Sprites.drawBeam(graphics, 88, 102, 0, 0, 1, 4, MainCanvas.randomBelow(10) < 2 ? -12796429 : -1);
					Sprites.drawBeam(graphics, 88, 102, 132, 204, 1, 4, MainCanvas.randomBelow(10) < 2 ? -12796429 : -1);
					Sprites.drawSpriteAt(graphics, 88, 102, slideAmount);
				}
			}
			else if(subState == 1)
			{
				// Sub-state 1 draws a single white frame and moves on.
				graphics.setClip(0, 0, 176, 204);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 204);
				subState = 2;
			}
			else if(subState == 2) 
			{
				Sprites.drawGradient(graphics, new int[] { -4915201, -10103082 }, 88, 102, 0, 0, 0, 0, 0, 176, 204, MainCanvas.frameCount * 30 / 30);
				
				if(Sprites.images[24] != null) 
				{
					graphics.drawImage(Sprites.images[24], 88, 102, 3);
				}
				// sparkFrame only takes 0 and 1, so the two spark patterns alternate after each
				// burst; they move 5 pixels outward per frame, and a burst restarts after 23
				// frames, when sparkX passes 110.
				if(sparkFrame % 4 == 0) 
				{
					Sprites.drawSpark(graphics, 88 - sparkX, 102 - sparkY, 11, 5, 5, MainCanvas.frameCount * 6, 
							0xff000000 | 66 - (183 + (sparkX < 183 ? sparkX : 183)) << 16 
							| 16 - (114 + (sparkX < 114 ? sparkX : 114)) << 8);
					Sprites.drawSpark(graphics, 88 + sparkX, 102 - sparkY, 11, 5, 5, MainCanvas.frameCount * 6, 
							0xff000000 | 66 - (183 + (sparkX < 183 ? sparkX : 183)) << 14 
							| 16 - (114 + (sparkX < 114 ? sparkX : 114)) << 8);
					Sprites.drawSpark(graphics, 88 + sparkX, 102 + sparkY, 11, 5, 5, MainCanvas.frameCount * 6, 
							0xff000000 | 66 - (183 + (sparkX < 183 ? sparkX : 183)) << 16 
							| 16 - (114 + (sparkX < 114 ? sparkX : 114)) << 8);
					sparkX += 5;
					sparkY += 5;
				}
				else if(sparkFrame % 4 == 1) 
				{
					Sprites.drawSpark(graphics, 88, 102 - sparkY, 11, 5, 5, MainCanvas.frameCount * 6, 
							0xff000000 | 66 - (183 + (sparkX < 183 ? sparkX : 183)) << 16 
							| 16 - (114 + (sparkX < 114 ? sparkX : 114)) << 8);
					Sprites.drawSpark(graphics, 88 - sparkX, 102 + sparkY, 11, 5, 5, MainCanvas.frameCount * 6, 
							0xff000000 | 66 - (183 + (sparkX < 183 ? sparkX : 183)) << 14 
							| 16 - (114 + (sparkX < 114 ? sparkX : 114)) << 8);
					Sprites.drawSpark(graphics, 88 + sparkX, 102, 11, 5, 5, MainCanvas.frameCount * 6, 
							0xff000000 | 66 - (183 + (sparkX < 183 ? sparkX : 183)) << 16 
							| 16 - (114 + (sparkX < 114 ? sparkX : 114)) << 8);
					sparkX += 5;
					sparkY += 5;
				}
				if(sparkX > 110 || sparkY > 127) 
				{
					sparkX = 0;
					sparkY = 0;
					sparkFrame = sparkFrame % 2 <= 0 ? sparkFrame + 1 : 0;
				}
				// Centre emblem of the completed world; the last world uses image 22.
				if(GameState.worldIndex < 5)
				{
					Sprites.drawSprite(Sprites.ringAltIds[GameState.worldIndex], 88, 102, 0);
				}
				else
				{
					graphics.drawImage(Sprites.images[22], 88, 102, 3);
				}
				// slideAmount winds back down by 22 a frame after rising in sub-state 0.
				if(slideAmount > 0) 
				{
					slideAmount -= 22;
					Sprites.drawSpriteAt(graphics, 88, 102, slideAmount);
				}
			}
			MainCanvas.drawTransition(graphics, subState > 0 ? 0 : -1, -1);
			return;
			
		case 107:
			// Positions and textIndex come from updateState; this only draws them.
			GameState.drawStatus(graphics);
			graphics.drawImage(Sprites.images[31], reelA, 102, 3);
			graphics.drawImage(Sprites.images[32], reelB, 102, 3);
			graphics.drawImage(Sprites.images[33], reelC, 102, 3);
			TextRenderer.draw(graphics, 1, MainCanvas.languageTexts[62], 88 - (TextRenderer.measureWidth(1, MainCanvas.languageTexts[62]) >> 1), 153, 64, textIndex);
			return;
			
		case 110:
			Sprites.drawBackground(graphics);
			drawFooter(graphics);
			MenuScreen.draw(graphics, false);
			MainCanvas.drawTransition(graphics, 0, -1);
			return;
			
		default:
			break;
		}
	}
	
	/**
	 * Reads every level from /stgcoords.dat in world-then-level order, each as a height byte, a
	 * width byte and the cells row by row, and returns the one asked for; the file is read from
	 * its start on each call. The loop bounds come from GameState.levelUnlocked, and the array
	 * holds 6 worlds of 20 levels.
	 */
	private static byte[][] readLevel(int world, int level)
	{
		DataInputStream stream = 
			new DataInputStream
				(new DataInputStream(Circuit.instance.getClass().getResourceAsStream("/stgcoords.dat")));
		byte[][][][] levels = new byte[6][20][][];
		try
		{
			for(int i = 0; i < GameState.levelUnlocked.length; i++)
			{
				for(int j = 0; j < GameState.levelUnlocked[i].length; j++)
				{					
					byte height = stream.readByte();
					byte width = stream.readByte();
					
					levels[i][j] = new byte[width][height]; 

					for(int k = 0; k < height; k++)
					{
						for(int l = 0; l < width; l++)
						{
							levels[i][j][k][l] = stream.readByte();
						}
					}
				}
			}
			// An IOException skips to the catch, so levels not yet read stay null and the caller
			// gets null for them.
			stream.close();
		}
		catch(IOException ioexception) { }
		
		return levels[world][level];
	}
	
	/**
	 * Adds the cursor cell to the first free entry of the selected piece's cell list; with all 60
	 * entries used it adds nothing. selectedPiece must be at least 1.
	 */
	private static void appendCell() 
	{
		for(int j = 0; j < pieceCells[selectedPiece - 1].length; j++) 
		{
			if(pieceCells[selectedPiece - 1][j][0] == -1 && pieceCells[selectedPiece - 1][j][1] == -1)
			{
				pieceCells[selectedPiece - 1][j][0] = cursorCol;
				pieceCells[selectedPiece - 1][j][1] = cursorRow;
				return;
			}
		}
	}
	
	// action 0 appends the cell to the piece's path, action 1 removes the path back to that cell
	private static void updatePath(int piece, int col, int row, int action) 
	{
		switch(action) 
		{
			// Appends to the first empty slot, but a cell equal to the slot before it is ignored,
			// so repeated taps on the same cell add nothing; with all 50 slots full nothing
			// happens.
			case 0:
			{
				for(int i = 0; i < pieceSlots[piece - 1][0].length; i++)
				{
					if(i > 0)
					{
						if(pieceSlots[piece - 1][0][i] == -1 && pieceSlots[piece - 1][1][i] == -1)
						{
							if(pieceSlots[piece - 1][0][i - 1] == col && pieceSlots[piece - 1][1][i - 1] == row)
							{
								return;
							}
							else
							{
								pieceSlots[piece - 1][0][i] = col;
								pieceSlots[piece - 1][1][i] = row;
								return;
							}
						}
					}
					else
					{
						if(pieceSlots[piece - 1][0][i] == -1 && pieceSlots[piece - 1][1][i] == -1)
						{
							pieceSlots[piece - 1][0][i] = col;
							pieceSlots[piece - 1][1][i] = row;
							return;
						}
					}
				}
			}
			return;
				
			// Cuts from the end: slots are cleared from the last back to the one holding (col,
			// row), which is cleared too, and placedCount drops once per filled slot. With slots
			// A, B, C, D, cutting at B clears D, C and B and lowers the count by 3; if the cell is
			// absent, every slot is cleared.
			case 1:
				for(int i = pieceSlots[piece - 1][0].length - 1; i >= 0; i--) 
				{
					if(i >= 0)
					{
						if(pieceSlots[piece - 1][0][i] == col && pieceSlots[piece - 1][1][i] == row) 
						{
							if(pieceSlots[piece - 1][0][i] != -1) 
							{
								placedCount--;
							}
							pieceSlots[piece - 1][0][i] = -1;
							pieceSlots[piece - 1][1][i] = -1;
							return;
						}
						if(pieceSlots[piece - 1][0][i] != -1) 
						{
							placedCount--;
						}
						pieceSlots[piece - 1][0][i] = -1;
						pieceSlots[piece - 1][1][i] = -1;
					}
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Removes hint cells while placing: a value above 10 that is odd, not a multiple of 5 and not
	 * 127 matches n*10+1, so wires (+2), finished wires (+5), ends and starts survive.
	 */
	private static void clearHints() 
	{
		if(placing) 
		{
			for(int j = 0; j < pieceDone.length; j++) 
			{
				for(int i = 0; i < levelGrid.length; i++) 
				{
					for(int l = 0; l < levelGrid[i].length; l++) 
					{
						if(levelGrid[i][l] > 10 && levelGrid[i][l] % 5 != 0 && levelGrid[i][l] % 2 != 0 && levelGrid[i][l] % 10 != 0 && levelGrid[i][l] != 127) 
						{
							levelGrid[i][l] = 0;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks the empty orthogonal neighbours of the selected wire's newest cell as hints coded
	 * selectedPiece * 10 + 1, so piece 3 writes 31; it does nothing while erasing or with no
	 * selection.
	 */
	private static void markNeighbors() 
	{
		if(placing && selectedPiece > 0) 
		{
			// The newest cell is the slot just before the first empty one; when slot 0 is empty as
			// well the anchor becomes (-1, -1) and no hints are placed.
			for(int k = 0; k < pieceSlots[selectedPiece - 1][0].length; k++) 
			{
				if(k + 1 < pieceSlots[selectedPiece - 1][0].length - 1 && pieceSlots[selectedPiece - 1][0][k + 1] == -1) 
				{
					hintCol = pieceSlots[selectedPiece - 1][0][k];
					hintRow = pieceSlots[selectedPiece - 1][1][k];
					break;
				}
			}
			// The whole grid is scanned but only the anchor cell passes the checks; the column
			// bound uses levelGrid.length, relying on a square grid.
			for(int i = 0; i < levelGrid.length; i++) 
			{
				for(int j = 0; j < levelGrid[i].length; j++) 
				{
					if(j > 0 && levelGrid[i][j - 1] == 0 && j == hintCol && i == hintRow)
					{
						levelGrid[i][j - 1] = (byte) (selectedPiece * 10 + 1);			// hint
					}
					if(j < levelGrid.length - 1 && levelGrid[i][j + 1] == 0 && j == hintCol && i == hintRow)
					{
						levelGrid[i][j + 1] = (byte) (selectedPiece * 10 + 1);
					}
					if(i > 0 && levelGrid[i - 1][j] == 0 && j == hintCol && i == hintRow)
					{
						levelGrid[i - 1][j] = (byte) (selectedPiece * 10 + 1);
					}
					if(i < levelGrid.length - 1 && levelGrid[i + 1][j] == 0 && j == hintCol && i == hintRow)
					{
						levelGrid[i + 1][j] = (byte) (selectedPiece * 10 + 1);
					}
				}
			}
			return;
		}
	}
	
	// Cell values: 1..8 start of a piece, n*10 its end, n*10+1 hint, n*10+2 wire, n*10+5 finished wire, 127 blocked
	private static void handleTap()
	{
		// Applies a tap at the cursor cell. While placing, it selects a start, extends the wire
		// into a hint, resumes from the wire's newest cell or connects to the end; while erasing,
		// it cuts the tapped piece's wire from that cell on.
		if(placing) 
		{
			// Blocked cells only record the rejected-tap position.
			if(levelGrid[cursorRow][cursorCol] == 127) 
			{
				clickCol = cursorCol;
				clickRow = cursorRow;
				return;
			}
			if(levelGrid[cursorRow][cursorCol] == 0) 
			{
				selectedPiece = -1;
				return;
			}
			// Tapping an unfinished piece's start selects it, re-hints around its newest cell and,
			// on the first tap, adds the start itself as the first wire cell.
			if(levelGrid[cursorRow][cursorCol] < 10) 
			{
				selectedPiece = levelGrid[cursorRow][cursorCol];
				if(!pieceDone[levelGrid[cursorRow][cursorCol] - 1]) 
				{
					// find last cell
					for(int k = pieceSlots[selectedPiece - 1][0].length - 1; k > 0; k--) 
					{
						if(pieceSlots[selectedPiece - 1][0][k] != -1) 
						{
							lastCol = pieceSlots[selectedPiece - 1][0][k];
							lastRow = pieceSlots[selectedPiece - 1][1][k];
							break;
						}
					}
					clearHints();
					markNeighbors();
					
					selectedPiece = levelGrid[cursorRow][cursorCol];
					int val = 0;
					// The loop walks past filled entries: if it meets the start cell, the wire
					// already begins there and nothing is added; otherwise the first free entry
					// receives it.
					while(val < pieceCells[selectedPiece - 1].length 
							&& (pieceCells[selectedPiece - 1][val][0] != cursorCol || pieceCells[selectedPiece - 1][val][1] != cursorRow))
					{
						// find empty cell
						if(pieceCells[selectedPiece - 1][val][0] != -1 || pieceCells[selectedPiece - 1][val][1] != -1) 
						{
							val++;
							continue;
						}
						appendCell();
						updatePath(selectedPiece, cursorCol, cursorRow, 0);
						markNeighbors();
						placedCount++;
						addParticle(cursorCol, cursorRow);
						// During the tutorial the first start tap starts the stage 44/53 wait and
						// restarts the message timer.
						if(replayFlag == 0) 
						{
							if(stage == 53 || stage == 44) 
							{
								holdStartMillis = System.currentTimeMillis();
							}
							messageTimer = 0;
							return;
						}
						break;
					}
					return;
				}
			} 
			else if(levelGrid[cursorRow][cursorCol] >= 10)
			{
				// For any other cell, lastCol and lastRow are refreshed from the selected piece's
				// newest slot.
				if(selectedPiece != -1 && !pieceDone[selectedPiece - 1]) 
				{
					for(int m = pieceSlots[selectedPiece - 1][0].length - 1; m >= 0; m--) 
					{
						if(m >= 0 && pieceSlots[selectedPiece - 1][0][m] != -1) 
						{
							lastCol = pieceSlots[selectedPiece - 1][0][m];
							lastRow = pieceSlots[selectedPiece - 1][1][m];
							break;
						}
					}
				}
				if(Math.abs(cursorRow - lastRow) > 0 || Math.abs(cursorCol - lastCol) > 0 
						|| Math.abs(cursorRow - lastRow) == 1 && Math.abs(cursorCol - lastCol) == 0
						|| Math.abs(cursorRow - lastRow) == 0 || Math.abs(cursorCol - lastCol) == 1) 
				{
					// Tapping any piece's wire cell switches the selection to that piece first.
					for(int i = 0; i < pieceDone.length; i++) 
					{
						if((i + 1) * 10 + 2 == levelGrid[cursorRow][cursorCol]) 
						{
							selectedPiece = i + 1;
						}
					}
					// Solder cells
					if(levelGrid[cursorRow][cursorCol] == selectedPiece * 10 + 1) 
					{
						// Order matters here. clearHints drops the old hints, updatePath
						// records this cell as the newest slot, and only then does markNeighbors
						// place new hints around it. Swapping the last two would hint around the
						// previous cell.
						levelGrid[cursorRow][cursorCol] = (byte) (selectedPiece * 10 + 2);
						addParticle(cursorCol, cursorRow);
						appendCell();
						placedCount++;
						clearHints();
						lastCol = cursorCol;
						lastRow = cursorRow;
						updatePath(selectedPiece, cursorCol, cursorRow, 0);
						markNeighbors();
						return;
					}
					
					// Tapping the wire's end continues from there
					if(levelGrid[cursorRow][cursorCol] == selectedPiece * 10 + 2) 
					{
						// Only the wire's newest cell, whose next entry is free, resumes the
						// selection and re-hints around it; a tap on an older wire cell changes
						// nothing.
						for(int k = 0; k < pieceCells[selectedPiece - 1].length; k++) 
						{
							if(k < pieceCells[selectedPiece - 1].length - 1
									&& pieceCells[selectedPiece - 1][k][0] == cursorCol && pieceCells[selectedPiece - 1][k][1] == cursorRow
									&& pieceCells[selectedPiece - 1][k + 1][0] == -1 && pieceCells[selectedPiece - 1][k + 1][1] == -1) 
							{
								for(int i = 0; i < pieceDone.length; i++) 
								{
									if((i + 1) * 10 + 2 == levelGrid[cursorRow][cursorCol]) 
									{
										clearHints();
										selectedPiece = i + 1;
										lastCol = cursorCol;
										lastRow = cursorRow;
										markNeighbors();
									}
								}
							}
						}
						return;
					}
					if(levelGrid[cursorRow][cursorCol] != selectedPiece * 10 + 5) 
					{
						// Rejected unless the cell is this piece's end, the piece is unfinished
						// and the end is one step from the newest cell in exactly one axis: newest
						// cell at row 2, column 3 and end at row 2, column 4 connect, while an end
						// at row 3, column 4 does not. With nothing selected the code compared is
						// -10, so any other cell lands here.
						if(levelGrid[cursorRow][cursorCol] != selectedPiece * 10
								|| pieceDone[selectedPiece - 1]
								|| (Math.abs(cursorRow - lastRow) != 1 || Math.abs(cursorCol - lastCol) != 0)
								&& (Math.abs(cursorRow - lastRow) != 0 || Math.abs(cursorCol - lastCol) != 1))
						{
							clickCol = cursorCol;
							clickRow = cursorRow;
							return;
						}
						// Piece connected
						updatePath(selectedPiece, cursorCol, cursorRow, 0);
						addParticle(cursorCol, cursorRow);
						appendCell();
						placedCount++;
						
						// Every wire cell of this piece turns from n*10+2 into the finished value
						// n*10+5, which clearHints keeps because 5 divides it.
						for(int row = 0; row < levelGrid.length; row++) 
						{
							for(int col = 0; col < levelGrid[row].length; col++) 
							{
								if(levelGrid[row][col] == selectedPiece * 10 + 2) 
								{
									levelGrid[row][col] = (byte) (selectedPiece * 10 + 5);
								}
							}
						}
						pieceDone[selectedPiece - 1] = true;
						completedCount++;
						clearHints();
						
						// Clear selection
						selectedPiece = -1;
						clickCol = cursorCol;
						clickRow = cursorRow;
						
						MainCanvas.vibrate(500);
						
						if(replayFlag == 0 && (stage == 57 || stage == 48)) 
						{
							holdStartMillis = System.currentTimeMillis();
						}

						// Level Complete
						if(completedCount == pieceDone.length) 
						{
							// The best result is the smallest placedCount, with 0 meaning none
							// recorded yet.
							if(levelStars[GameState.worldIndex][GameState.levelIndex] > placedCount 
									|| levelStars[GameState.worldIndex][GameState.levelIndex] == 0) 
							{
								levelStars[GameState.worldIndex][GameState.levelIndex] = (byte) placedCount;
							}
							remainingCount = countEmptyCells();
							// Stars are only written when the level already has stars or is marked
							// 1 in GameState.levelUnlocked, and each branch only raises them. With
							// 49 cells, 9 or more empty cells gives 1, 2 to 8 gives 2, and 0 or 1
							// gives 3.
							if(GameState.levelStars[GameState.worldIndex][GameState.levelIndex] > 0 
									|| GameState.levelUnlocked[GameState.worldIndex][GameState.levelIndex] == 1) 
							{
								if(remainingCount >= levelRows * levelCols / 5) 
								{
									if(GameState.levelStars[GameState.worldIndex][GameState.levelIndex] <= 1) 
									{
										GameState.levelStars[GameState.worldIndex][GameState.levelIndex] = 1;
									}
								}
								else if(remainingCount <= 1) 
								{
									if(GameState.levelStars[GameState.worldIndex][GameState.levelIndex] <= 3) 
									{
										GameState.levelStars[GameState.worldIndex][GameState.levelIndex] = 3;
									}
								}
								else if(remainingCount < levelRows * levelCols / 5 
										&& GameState.levelStars[GameState.worldIndex][GameState.levelIndex] <= 2)
								{
									GameState.levelStars[GameState.worldIndex][GameState.levelIndex] = 2;
								}
							}
							// Finishing any level before the 20th unlocks the next one; the 20th
							// unlocks the next world and its first level, up to world 5.
							if(GameState.levelIndex + 1 < 20) 
							{
								GameState.levelUnlocked[GameState.worldIndex][GameState.levelIndex + 1] = 1;
								FileStore.load("CIRCUITPLY", 0);
							}
							else if(GameState.worldIndex < 5)
							{
								GameState.worldUnlocked[GameState.worldIndex + 1] = 1;
								GameState.levelUnlocked[GameState.worldIndex + 1][0] = 1;
								FileStore.load("CIRCUITPLY", 0);
							}
							Sound.stop();
							Sound.play((byte) 2, false, 0);
							// State 104 plays the level-complete effect.
							MainCanvas.requestState(104);
							return;
						}
					}
				}
			}
		}
		else // removing wires
		{
			// Erase mode; the loop is skipped on blocked cells. A tapped wire selects its piece; a
			// finished wire, end or start also clears the finished flag, and a finished wire or
			// end turns the piece's +5 cells back to +2 so they can be cut. When nothing matches,
			// the previous selection stays.
			for(int i = 0; i < pieceDone.length && 127 != levelGrid[cursorRow][cursorCol]; i++) 
			{
				if((i + 1) * 10 + 2 == levelGrid[cursorRow][cursorCol]) 
				{
					selectedPiece = i + 1;
				} 
				else if((i + 1) * 10 + 5 == levelGrid[cursorRow][cursorCol]) 
				{ 
					selectedPiece = i + 1;
					if(pieceDone[selectedPiece - 1]) 
					{
						pieceDone[selectedPiece - 1] = false;
						completedCount--;
					}
					for(int row = 0; row < levelGrid.length; row++) 
					{
						for(int col = 0; col < levelGrid[row].length; col++) 
						{
							if(levelGrid[row][col] == selectedPiece * 10 + 5)
							{
								levelGrid[row][col] = (byte) (selectedPiece * 10 + 2);
							}
						}
					}
				}
				else if((i + 1) * 10 == levelGrid[cursorRow][cursorCol]) 
				{
					selectedPiece = i + 1;
					if(pieceDone[selectedPiece - 1]) 
					{
						pieceDone[selectedPiece - 1] = false;
						completedCount--;
					}
					for(int row = 0; row < levelGrid.length; row++) 
					{
						for(int col = 0; col < levelGrid[row].length; col++) 
						{
							if(levelGrid[row][col] == selectedPiece * 10 + 5)
							{
								levelGrid[row][col] = (byte) (selectedPiece * 10 + 2);
							}
						}
					}
				}
				else if(i + 1 == levelGrid[cursorRow][cursorCol]) 
				{ 
					selectedPiece = i + 1;
					if(pieceDone[selectedPiece - 1]) 
					{
						pieceDone[selectedPiece - 1] = false;
						completedCount--;
					}
				}
			}

			if(selectedPiece > 0) 
			{
				// Cutting: from the tapped cell's entry onward, every entry still holding this
				// piece's code is freed; wire cells return to 0, while start and end codes stay on
				// the grid. In tutorial stages 46 and 55 this starts the wait.
				int tappedValue = levelGrid[cursorRow][cursorCol];
				for(int from = 0; from < pieceCells[selectedPiece - 1].length; from++) 
				{
					if(pieceCells[selectedPiece - 1][from][0] == cursorCol && pieceCells[selectedPiece - 1][from][1] == cursorRow) 
					{
						for(int k = from; k < pieceCells[selectedPiece - 1].length; k++) 
						{
							if(pieceCells[selectedPiece - 1][k][0] != -1 
								&& pieceCells[selectedPiece - 1][k][1] != -1
								&& (levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] == 
									selectedPiece * 10 + 2 
									|| levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] == 
									selectedPiece * 10 + 5 
									|| levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] == 
									selectedPiece * 10 
									|| levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] == 
									selectedPiece)) 
							{
								if(levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] == 
									selectedPiece * 10 + 2 
									|| levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] == 
									selectedPiece * 10 + 5) 
								{
									levelGrid[pieceCells[selectedPiece - 1][k][1]][pieceCells[selectedPiece - 1][k][0]] = 0; // remove cell
								}
								pieceCells[selectedPiece - 1][k][0] = -1;
								pieceCells[selectedPiece - 1][k][1] = -1;
								if(replayFlag == 0 && (stage == 55 || stage == 46)) 
								{
									holdStartMillis = System.currentTimeMillis();
								}
								if(k > 0) 
								{
									lastCol = pieceCells[selectedPiece - 1][k - 1][0];
									lastRow = pieceCells[selectedPiece - 1][k - 1][1];
								}
							}
						}
					}
				}
				
				// Only a tapped start or wire cell of the piece, read before the loop above emptied
				// it, makes updatePath clear the slots from the last one back to that cell. Ends,
				// hints, empty and blocked cells leave pieceSlots alone.
				if(tappedValue == selectedPiece || tappedValue == selectedPiece * 10 + 2) 
				{
					updatePath(selectedPiece, cursorCol, cursorRow, 1);
				}
				// A tap that leaves a start code or an empty cell under the cursor drops the
				// selection.
				if(levelGrid[cursorRow][cursorCol] < 10 && levelGrid[cursorRow][cursorCol] != -1) 
				{
					selectedPiece = -1;
				}
				
				// Starts the erase arrow animation in drawCursor.
				movedFlag = true;
				movedAt = MainCanvas.frameCount;
			}
		}
	}
	
	/**
	 * Hints are cleared first so they count as empty, then markNeighbors puts them back around the
	 * path end. drawCursor calls this every frame, so the hints must survive the call. The
	 * clearing only happens while placing is true.
	 */
	private static int countEmptyCells()
	{
		int empty = 0;
		clearHints();
		for(int i = 0; i < levelGrid.length; i++) 
		{
			for(int j = 0; j < levelGrid[i].length; j++) 
			{
				if(levelGrid[i][j] == 0)
				{
					empty++;
				}
			}
		}
		markNeighbors();
		return empty;
	}
	
	/**
	 * Draws the progress strip and every cell: pulsing discs on starts, fixed discs on ends, a gem
	 * on blocked cells and the cell frame on all others; wires are left to drawPaths.
	 */
	private static void drawBoard(Renderer graphics) 
	{
		drawX = cellWidth;
		drawY = cellHeight;
		
		// Image 10 is cut into 9 frames, and the strip is right-aligned to end at x 165 with one
		// slot per piece.
		int progressH = Sprites.images[10].getHeight();
		int progressW = Sprites.images[10].getWidth() / 9;
		int progressX = 165 - progressW * pieceCount;
		
		// progress strip: one frame per piece
		for(int i = 0; i < pieceDone.length; i++) 
		{
			graphics.setClip(progressX + progressW * i, 0, progressW, progressH);
			// Each slot is clipped to its own width. An unfinished piece draws the image at the
			// slot, showing frame 0; a finished one draws it at progressX - progressW, which puts
			// frame i + 1 inside slot i.
			if(pieceDone[i]) 
			{
				graphics.drawImage(Sprites.images[10], progressX - progressW, 0, 0);
			}
			else
			{
				graphics.drawImage(Sprites.images[10], progressX + progressW * i, 0, 0);
			}
		}
		
		if(MainCanvas.isPointerTapped(false, true)) 
		{
			pathLength = pathLength;
		}
		graphics.setClip(0, 0, 176, 204);
		// Start discs pulse every 2 frames through cellSize / 3 sizes: with cellSize 16 they grow
		// from 16 to 20 and restart. A cellSize below 3 would divide by zero.
		pulseSize = cellSize + (MainCanvas.frameCount >> 1) % (cellSize / 3);
		for(int i = 0; i < levelGrid.length; i++) 
		{
			for(int j = 0; j < levelGrid[i].length; j++) 
			{
				switch(levelGrid[i][j]) 
				{
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					{
						int colorIndex = levelGrid[i][j] - 1;
						graphics.setColor(MainCanvas.frameCount % 2 == 0 && pieceDone[colorIndex] ? pieceHighlights[colorIndex] : pieceColors[colorIndex]);
						graphics.fillRoundRect(drawX - (pulseSize >> 1), drawY - (pulseSize >> 1), pulseSize, pulseSize, pulseSize, pulseSize);
						// In start practice a label bobs above every start cell.
						if(replayFlag == 0 && (stage == 44 || stage == 53)) 
						{
							Sprites.drawSprite(Sprites.labelIds[1], drawX, drawY - (Sprites.images[8].getWidth() >> 2) - 12 + shakeOffset, 0);
						}
						break;
					}
					case 10:
					case 20:
					case 30:
					case 40:
					case 50:
					case 60:
					case 70:
					case 80:
					{
						int colorIndex = levelGrid[i][j] / 10 - 1;
						graphics.setColor(MainCanvas.frameCount % 2 == 0 && pieceDone[colorIndex] ? pieceHighlights[colorIndex] : pieceColors[colorIndex]);
						graphics.fillRoundRect(drawX - (cellSize >> 1), drawY - (cellSize >> 1), cellSize, cellSize, cellSize, cellSize);
						break;
					}
					case 127: // blocked cell
						// The gem variant repeats along diagonals as (i + j) % 3.
						Sprites.drawSprite(Sprites.gemIds[(i + j) % 3], drawX, drawY, 0);
						break;
					default:
						break;
				}
				if(levelGrid[i][j] != 127)
				{
					Sprites.drawSprite(Sprites.cellSpriteIds[0], drawX, drawY, 0);
				}
				drawX += cellWidth;
			}
			drawX = cellWidth;
			drawY += cellHeight;
		}
	}
	
	/**
	 * Draws the cursor, the world/level label and, in states 101 and above, the empty-cell gauge
	 * with its needle.
	 */
	private static void drawCursor(Renderer graphics) 
	{
		drawX = cellWidth;
		drawY = cellHeight;
		for(int i = 0; i < levelGrid.length; i++) 
		{
			for(int j = 0; j < levelGrid[i].length; j++) 
			{
				// The grid walk only finds the cursor's pixel position; cells before it just
				// advance drawX.
				if(cursorCol != j || cursorRow != i) 
				{
					drawX += cellWidth;
					continue;
				}
				// Placing shows image 2; erasing shows arrow 0 at rest, arrow 1 for the first 5
				// frames after a cut and arrow 2 for the next 5, after which movedFlag resets.
				if(placing) 
				{
					graphics.drawImage(Sprites.images[2], drawX + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1), 
						drawY + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
				}
				else if(!movedFlag) 
				{
					Sprites.drawSprite(Sprites.arrowIds[0], drawX + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1), 
						drawY + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
				}
				else if(MainCanvas.frameCount - movedAt < 5) 
				{
					Sprites.drawSprite(Sprites.arrowIds[1], drawX + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1), 
						drawY + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
				}
				else if(MainCanvas.frameCount - movedAt >= 5 && MainCanvas.frameCount - movedAt < 10)
				{
					Sprites.drawSprite(Sprites.arrowIds[2], drawX + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1), 
						drawY + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
				}
				else
				{
					movedFlag = false;
					movedAt = 0;
					Sprites.drawSprite(Sprites.arrowIds[0], drawX + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1), 
						drawY + (Sprites.spriteSizes[Sprites.cellSpriteIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
				}
				// break leaves only the column loop; the row loop still runs to the end.
				break;
			}
			drawX = cellWidth;
			drawY += cellHeight;
		}
		graphics.drawImage(Sprites.images[28], 105, 204, 33);
		int textY = 204 - Sprites.images[28].getOffsetY();
		
		// The label is the first character of text 63, the world number, a slash, the second
		// character and the level number, both 1-based: world index 1 and level index 4 give
		// letter, 2, /, letter, 5.
		String displayText = new StringBuffer()
			.append(MainCanvas.languageTexts[63].substring(0, 1))
			.append(GameState.worldIndex + 1)
			.append("/")
			.append(MainCanvas.languageTexts[63].substring(1, 2))
			.append(GameState.levelIndex + 1)
			.toString();
		TextRenderer.draw(graphics, 0, displayText, 105, textY, 1, -1);
		
		// countEmptyCells runs every frame here, clearing and re-placing hints each time.
		if(MainCanvas.state >= 101)
		{
			// gauge showing how many cells are still empty
			if((remainingCount = countEmptyCells()) >= levelRows * levelCols / 5) 
			{
				// On entering a zone, blinkTick restarts so that the indicator blinks for 20
				// frames, switching every 2 frames. prevGaugeZone shows which direction the gauge
				// moved.
				if(gaugeZone != 1) 
				{
					blinkTick = 0;
					prevGaugeZone = gaugeZone;
					gaugeZone = 1;
					// Zone 1 aims the needle at 320, zone 2 at 224 and zone 3 at 128.
					needleTarget = 320;
				}
				if(blinkTick < 20 && blinkTick % 4 >= 2 && prevGaugeZone > gaugeZone) 
				{
					Sprites.drawSprite(Sprites.indicatorIds[1], Sprites.spriteSizes[15][3], 204, 0);
				}
				else 
				{
					Sprites.drawSprite(Sprites.indicatorIds[0], Sprites.spriteSizes[15][3], 204, 0);
				}
				blinkTick++;
			}
			else if(remainingCount == 0) 
			{
				// Reached only when fewer cells than the threshold are empty; for grids under 5
				// cells the threshold is 0, and the first branch takes every count.
				Sprites.drawSprite(Sprites.indicatorIds[2], Sprites.spriteSizes[15][3], 204, 0);
				if(gaugeZone != 3) 
				{
					blinkTick = 0;
					prevGaugeZone = gaugeZone;
					gaugeZone = 3;
					needleTarget = 128;
				}
				if(blinkTick < 20 && blinkTick % 4 >= 2 && prevGaugeZone < gaugeZone) 
				{
					Sprites.drawSprite(Sprites.indicatorIds[1], Sprites.spriteSizes[15][3], 204, 0);
				}
				else 
				{
					Sprites.drawSprite(Sprites.indicatorIds[2], Sprites.spriteSizes[15][3], 204, 0);
				}
				blinkTick++;
			}
			else if(remainingCount <= levelRows * levelCols / 5) 
			{
				if(gaugeZone != 2) 
				{
					blinkTick = 0;
					prevGaugeZone = gaugeZone;
					gaugeZone = 2;
					needleTarget = 224;
				}
				// The middle zone blinks with the indicator of the zone it came from: frame 0 when
				// arriving from zone 1, frame 2 from zone 3.
				if(blinkTick < 20 && blinkTick % 4 >= 2) 
				{
					if(prevGaugeZone < gaugeZone) 
					{
						Sprites.drawSprite(Sprites.indicatorIds[0], Sprites.spriteSizes[15][3], 204, 0);
					}
					else 
					{
						Sprites.drawSprite(Sprites.indicatorIds[2], Sprites.spriteSizes[15][3], 204, 0);
					}
				}
				else 
				{
					Sprites.drawSprite(Sprites.indicatorIds[1], Sprites.spriteSizes[15][3], 204, 0);
				}
				blinkTick++;
			}
			
			// needleAngle starts at 320 and steps by 5, so it stays a multiple of 5 between 125 and
			// 320. Once at its target it jitters by one step.
			if(needleAngle < needleTarget) 
			{
				needleAngle += 5;
			} 
			else 
			{
				needleAngle -= 5;
			}
			
			// The products are shifted right by 16, so table entries act as 16.16 fixed-point
			// fractions. Adding 127 gives the cosine-like partner. With needleAngle at most 320,
			// the index reaches 447 at most, so no wrapping is needed.
			int arrowX = Sprites.images[28].getOffsetY() * Sprites.sinTable[needleAngle] >> 16;
			int arrowY = Sprites.images[28].getOffsetY() * Sprites.sinTable[needleAngle + 127] >> 16;
			
			// Gauge centre: x from two sprite widths, y just above the bottom edge.
			int gaugeCenterX = Sprites.spriteSizes[15][3] + (Sprites.spriteSizes[48][3] >> 1);
			int gaugeCenterY = 204 - (Sprites.spriteSizes[Sprites.indicatorIds[0]][4] >> 2) - 1;
			
			// gauge needle
			graphics.setColor(255, 0, 0);
			// The tip sits at the full offset (arrowX, arrowY) from the centre, and the two base
			// points a quarter of that length out to each side at right angles.
			graphics.fillTriangle(
				gaugeCenterX + (arrowY >> 2), gaugeCenterY - (arrowX >> 2), 
				gaugeCenterX + arrowX, gaugeCenterY + arrowY, 
				gaugeCenterX - (arrowY >> 2), gaugeCenterY + (arrowX >> 2));
		}
	}
	
	/**
	 * Draws the level-complete effect and advances it one step per call; it ends after 121 ticks
	 * or 5 seconds, whichever comes first.
	 */
	public static void drawIntro(Renderer graphics) 
	{
		if(introState == 0 || introState == 3 && introFrame > 20) 
		{
			// The banner width grows by half of itself plus one, running 0, 1, 2, 4, 7, 11, 17,
			// 26, 40, 61, 92, 139, 209, so it passes 176 on the 12th frame and is clamped.
			slideX += (slideX >> 1) + 1;
		}
		if(introTicks <= 120 && System.currentTimeMillis() - startMillis <= 5000L) 
		{
			introTicks++;
			introFrame++;
		}
		else
		{
			introRunning = false;
		}
		if(introState == 0 && slideX >= 176) 
		{
			introState++;
			slideX = 176;
		}
		
		graphics.setColor(-15710893);
		if(introState == 0) 
		{
			graphics.fillRect(0, 102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1), slideX, Sprites.spriteSizes[Sprites.bannerIds[0]][4]);
		}
		else
		{
			graphics.fillRect(0, 102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1), 176, Sprites.spriteSizes[Sprites.bannerIds[0]][4]);
		}
		// Step 1 draws beams from two opposite corners to the centre, switching pairs when
		// introFrame % 20 passes 10.
		if(introState == 1) 
		{
			boltTarget[0] += boltDrift;
			flashColor = MainCanvas.randomBelow(10) < 2 ? -12796429 : -1;
			if(introFrame % 20 > 10)
			{
				Sprites.drawBeam(graphics, 0, 0, 88, 102, boltSize >> 1, 4, flashColor);
				Sprites.drawBeam(graphics, 176, 204, 88, 102, boltSize >> 1, 4, flashColor);
			}
			else
			{
				Sprites.drawBeam(graphics, 176, 0, 88, 102, boltSize >> 1, 4, flashColor);
				Sprites.drawBeam(graphics, 0, 204, 88, 102, boltSize >> 1, 4, flashColor);
			}
		}
		if(introState == 1) 
		{
			// slideAmount climbs 11 a frame and reaches 176 after 16 frames; the next frame draws
			// a full-screen flash and starts step 2 with introFrame at 0.
			if(slideAmount < 176) 
			{
				slideAmount += 11;
				Sprites.drawSpriteAt(graphics, 88, 102, slideAmount);
				return;
			}
			graphics.setColor(-1426063361);
			graphics.fillRect(0, 0, 176, 204);
			graphics.setAlpha(255);
			introState = 2;
			introFrame = 0;
			return;
		}
		if(introState == 2) 
		{
			if(slideAmount > 0) 
			{
				slideAmount -= 22;
				Sprites.drawSpriteAt(graphics, 88, 102, slideAmount);
			}
			boltTarget[0] += boltDrift;
			flashColor = MainCanvas.randomBelow(10) < 2 ? -12796429 : -1;
			// Step 2 runs beams from the banner's edges to the screen sides; a boltSide of 1, 2, 3
			// or 5 from launchBolt swaps which edge pairs with which height.
			if(boltSide != 1 && boltSide != 2 && boltSide != 3 && boltSide != 5)
			{
				Sprites.drawBeam(graphics,
					88 + (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 1) - 14, 
					102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2), 
					176, 
					102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2),
					boltSize >> 1, 4, flashColor);
				Sprites.drawBeam(graphics,
					88 - (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 1) + 14, 
					102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2), 
					0, 
					102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2),
					boltSize >> 1, 4, flashColor);
			}
			else 
			{
				Sprites.drawBeam(graphics,
					88 - (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 1) + 14, 
					102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2), 
					0, 
					102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2),
					boltSize >> 1, 4, flashColor);
				Sprites.drawBeam(graphics,
					88 + (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 1) - 14, 
					102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2), 
					176, 
					102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2),
					boltSize >> 1, 4, flashColor);
			}
			// The fade sprite advances one entry per frame and holds on the last of the 20.
			int i = Math.min(fadeColors.length - 1, introFrame * 30 / 30);
			Sprites.drawSprite(fadeColors[i], 88, 102, 0);
			Sprites.drawEffects(graphics, true);
		}
	}
	
	/**
	 * Outlines the selected piece's hint cells that touch the cursor, flashing between the piece's
	 * two colours; it draws nothing with no selection, for a finished piece, or in tutorial steps
	 * 44, 45, 53 and 54.
	 */
	private static void drawLinks(Renderer graphics)
	{
		if(selectedPiece > 0 && stage != 44 && stage != 53 && stage != 45 && stage != 54 && !pieceDone[selectedPiece - 1])
		{
			drawX = cellWidth;
			drawY = cellHeight;
			if(selectedPiece > 0)
			{
				// outline the hinted neighbours of the cursor
				graphics.setColor(MainCanvas.frameCount % 2 == 0 ? pieceHighlights[selectedPiece - 1] : pieceColors[selectedPiece - 1]);
				// The cell position is (col + 1) * cellWidth, matching cellPositions.
				if(cursorCol > 0 && levelGrid[cursorRow][cursorCol - 1] == selectedPiece * 10 + 1)
				{
					graphics.drawRect((cursorCol - 1) * cellWidth + drawX - (cellSize >> 1), cursorRow * cellHeight + drawY - (cellSize >> 1), cellSize, cellSize);
				}
				if(cursorCol < levelGrid.length - 1 && levelGrid[cursorRow][cursorCol + 1] == selectedPiece * 10 + 1)
				{
					graphics.drawRect((cursorCol + 1) * cellWidth + drawX - (cellSize >> 1), cursorRow * cellHeight + drawY - (cellSize >> 1), cellSize, cellSize);
				}
				if(cursorRow > 0 && levelGrid[cursorRow - 1][cursorCol] == selectedPiece * 10 + 1)
				{
					graphics.drawRect(cursorCol * cellWidth + drawX - (cellSize >> 1), (cursorRow - 1) * cellHeight + drawY - (cellSize >> 1), cellSize, cellSize);
				}
				if(cursorRow < levelGrid.length - 1 && levelGrid[cursorRow + 1][cursorCol] == selectedPiece * 10 + 1)
				{
					graphics.drawRect(cursorCol * cellWidth + drawX - (cellSize >> 1), (cursorRow + 1) * cellHeight + drawY - (cellSize >> 1), cellSize, cellSize);
				}
			}
		}
	}
	
	/**
	 * Draws every piece's wire, its cell markers and the solder particles; it also ages the
	 * particles, so each call advances them one step.
	 */
	private static void drawPaths(Renderer graphics) 
	{
		if(selectedPiece > 0)
		{
			graphics.setColor(pieceColors[selectedPiece - 1]);
		}
		// wire segments between consecutive cells
		for(int piece = 0; piece < pieceCells.length; piece++)
		{
			// A bar joins each entry to the one before it: a thick bar in the flashing colour for
			// finished pieces, then a thinner bar in the piece colour on top. Entries that share
			// neither a row nor a column get no bar.
			for(int cell = 0; cell < pieceCells[piece].length; cell++)
			{
				if(pieceCells[piece][cell][0] != -1 && cell > 0)
				{
					graphics.setColor(0);
					// Going right, the bar starts at the cell left of the current one; going left,
					// at the current cell; either way it spans one cellWidth. Going down it starts
					// at the row above, and going up at the current row.
					if(pieceCells[piece][cell - 1][0] < pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] == pieceCells[piece][cell][1])
					{
						graphics.setColor(MainCanvas.frameCount % 2 == 0 && pieceDone[piece] ? pieceHighlights[piece] : pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0] - 1][0] - (lineWidth >> 1),
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] - lineWidth, cellWidth, lineWidth << 1);
						graphics.setColor(pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0] - 1][0] - (lineWidth >> 1),
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] - (lineWidth >> 1), cellWidth, lineWidth);
					}
					if(pieceCells[piece][cell - 1][0] > pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] == pieceCells[piece][cell][1])
					{
						graphics.setColor(MainCanvas.frameCount % 2 == 0 && pieceDone[piece] ? pieceHighlights[piece] : pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0] - (lineWidth >> 1),
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] - lineWidth, cellWidth, lineWidth << 1);
						graphics.setColor(pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0] - (lineWidth >> 1),
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] - (lineWidth >> 1), cellWidth, lineWidth);
					}
					if(pieceCells[piece][cell - 1][0] == pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] < pieceCells[piece][cell][1])
					{
						graphics.setColor(MainCanvas.frameCount % 2 == 0 && pieceDone[piece] ? pieceHighlights[piece] : pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0] - lineWidth,
								cellPositions[pieceCells[piece][cell][1] - 1][pieceCells[piece][cell][0]][1] + (lineWidth >> 1), lineWidth << 1, cellHeight);
						graphics.setColor(pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0] - (lineWidth >> 1),
								cellPositions[pieceCells[piece][cell][1] - 1][pieceCells[piece][cell][0]][1] + (lineWidth >> 1), lineWidth, cellHeight);
					}
					if(pieceCells[piece][cell - 1][0] == pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] > pieceCells[piece][cell][1])
					{
						graphics.setColor(MainCanvas.frameCount % 2 == 0 && pieceDone[piece] ? pieceHighlights[piece] : pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0] - lineWidth,
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] + (lineWidth >> 1), lineWidth << 1, cellHeight);
						graphics.setColor(pieceColors[piece]);
						graphics.fillRect(cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0] - (lineWidth >> 1),
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] + (lineWidth >> 1), lineWidth, cellHeight);
					}
				}
			}
		}
		// cell markers on the wires
		for(int piece = 0; piece < pieceCells.length; piece++)
		{
			for(int cell = 0; cell < pieceCells[piece].length; cell++)
			{
				if(pieceCells[piece][cell][0] != -1)
				{
					Sprites.drawSprite(Sprites.cellSpriteIds[1], cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0],
							cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1], 0);
					// In erase practice a label bobs over every wire cell.
					if(replayFlag == 0 && (stage == 46 || stage == 55))
					{
						Sprites.drawSprite(Sprites.labelIds[1], cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0],
								cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1] - (Sprites.images[8].getWidth() >> 2) - 12 + shakeOffset, 0);
					}
					if(cell > 0)
					{
						if(pieceCells[piece][cell - 1][0] < pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] == pieceCells[piece][cell][1])
						{
							Sprites.drawSprite(Sprites.cellSpriteIds[1], cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0],
									cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1], 0);
						}
						if(pieceCells[piece][cell - 1][0] > pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] == pieceCells[piece][cell][1])
						{
							Sprites.drawSprite(Sprites.cellSpriteIds[1], cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0],
									cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1], 0);
						}
						if(pieceCells[piece][cell - 1][0] == pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] < pieceCells[piece][cell][1])
						{
							Sprites.drawSprite(Sprites.cellSpriteIds[1], cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0],
									cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1], 0);
						}
						if(pieceCells[piece][cell - 1][0] == pieceCells[piece][cell][0] && pieceCells[piece][cell - 1][1] > pieceCells[piece][cell][1])
						{
							Sprites.drawSprite(Sprites.cellSpriteIds[1], cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][0],
									cellPositions[pieceCells[piece][cell][1]][pieceCells[piece][cell][0]][1], 0);
						}
					}
				}
			}
		}
		// solder particles
		for(int i = 0; i < particleActive.length; i++)
		{
			if(particleActive[i])
			{
				byte frame = particleFrames[particleData[i][2]];
				particleData[i][2]++;
				Sprites.drawSprite(frame + 18, cellPositions[particleData[i][1]][particleData[i][0]][0], cellPositions[particleData[i][1]][particleData[i][0]][1], 0);
				if(particleData[i][2] >= particleFrames.length)
				{
					particleActive[i] = false;
				}
			}
		}
	}
	
	/**
	 * Installs an item list for MainCanvas.state: tutorial messages in state 40, the result and
	 * world menus in 105 and 106, the options menu in 110.
	 */
	private static void setFrames(byte[][] frames) 
	{
		switch(MainCanvas.state)
		{
		case 40:
			currentFrames = frames;
			currentText[0] = "";
			for(int i = 0; i < frames.length; i++)
			{
				messages[i] = MainCanvas.languageTexts[frames[i][0]];
			}
			break;
			
		case 105:
		case 106:
		{
			int length = frames.length;
			currentFrames = frames;
			// Items are spread over the height: 3 items sit 204 / 5 = 40 pixels apart.
			int spacing = 204 / (length + 2);
			MenuScreen.init(MainCanvas.languageTexts, currentFrames, null, menuKinds[MainCanvas.state - 100], (short) 88, (short) 102, 0, length, 3, MainCanvas.menuFont, 0, spacing);
			return;
		}
		
		case 110:
		{
			// the vibration entry only appears on devices that support it
			int count = 0;
			// Three entries are always present, and vibration support makes 4.
			count++;
			count++;
			if(MainCanvas.vibrationSupported)
			{
				count++;
			}
			count++;
			currentFrames = new byte[count][];
			byte[] kinds = new byte[count];
			int index = 0;
			kinds[0] = arrowPattern[0];
			currentFrames[0] = frames[0];
			index++;
			kinds[1] = arrowPattern[1];
			currentFrames[1] = frames[1];
			index++;
			if(MainCanvas.vibrationSupported)
			{
				kinds[2] = arrowPattern[2];
				currentFrames[2] = frames[2];
				index++;
			}
			kinds[index] = arrowPattern[3];
			currentFrames[index] = frames[3];
			index++;
			// Spacing is 204 / (items + 3): 4 items give 29 and 3 give 34.
			int spacing = 204 / (index + 3);
			MenuScreen.init(MainCanvas.languageTexts, currentFrames, kinds, (byte) -1, (short) 88, (short) 102, 0, index, 3, MainCanvas.menuFont, 0, spacing);
			MenuScreen.optionsMode = true;
			// Option value 0 shows on and 1 off.
			MenuScreen.setOptionValue(1, Sound.enabled ? 0 : 1);
			if(MainCanvas.vibrationSupported)
			{
				MenuScreen.setOptionValue(2, MainCanvas.vibrationEnabled ? 0 : 1);
				return;
			}
			break;
		}
		
		default:
			break;
		}
	}
	
	/**
	 * Once boltInterval ms have passed, it spawns a bolt from a screen edge toward the banner and
	 * draws a new interval from MainCanvas.randomBetween(1500, 2500); calls in between only check
	 * the clock.
	 */
	public static void launchBolt() 
	{
		long now;
		if((now = System.currentTimeMillis()) - lastBoltMillis > boltInterval)
		{
			lastBoltMillis = now;
			boltInterval = MainCanvas.randomBetween(1500, 2500);
			// pick the side the bolt comes from
			if((boltSide = MainCanvas.randomBelow(3) + MainCanvas.frameCount % 2 * 3) == 0)
			{
				// On odd frames 3 is added to the side choice, moving it to the lower cases. Side
				// 0 spawns on the top edge, 1 and 2 on the upper left and right edges, and these
				// aim above the banner centre; 3 and 5 use the lower left and right, 4 the bottom,
				// and these aim below it. The target x is 88 plus nextInt() % a quarter of the
				// banner width, so it can land on either side.
				spawnPos[0] = 5 + MainCanvas.randomBelow(83);
				spawnPos[1] = 0;
				boltTarget[0] = 88 + MainCanvas.random.nextInt() % (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 2);
				boltTarget[1] = 102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 2);
			}
			else if(boltSide == 1)
			{
				spawnPos[0] = 0;
				spawnPos[1] = 6 + MainCanvas.randomBelow(96);
				boltTarget[0] = 88 + MainCanvas.random.nextInt() % (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 2);
				boltTarget[1] = 102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1);
			}
			else if(boltSide == 2)
			{
				spawnPos[0] = 176;
				spawnPos[1] = 6 + MainCanvas.randomBelow(96);
				boltTarget[0] = 88 + MainCanvas.random.nextInt() % (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 2);
				boltTarget[1] = 102 - (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1);
			}
			else if(boltSide == 3)
			{
				spawnPos[0] = 0;
				spawnPos[1] = 108 + MainCanvas.randomBelow(96);
				boltTarget[0] = 88 + MainCanvas.random.nextInt() % (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 2);
				boltTarget[1] = 102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1);
			}
			else if(boltSide == 4)
			{
				spawnPos[0] = 5 + MainCanvas.randomBelow(83);
				spawnPos[1] = 204;
				boltTarget[0] = 88 + MainCanvas.random.nextInt() % (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 2);
				boltTarget[1] = 102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1);
			}
			else if(boltSide == 5)
			{
				spawnPos[0] = 176;
				spawnPos[1] = 108 + MainCanvas.randomBelow(96);
				boltTarget[0] = 88 + MainCanvas.random.nextInt() % (Sprites.spriteSizes[Sprites.bannerIds[0]][3] >> 2);
				boltTarget[1] = 102 + (Sprites.spriteSizes[Sprites.bannerIds[0]][4] >> 1);
			}
			boltDrift = MainCanvas.randomBelow(1);
			// The drift is negated when the target lies right of centre.
			if(boltTarget[0] > 88)
			{
				boltDrift = -boltDrift;
			}
			boltSize = MainCanvas.randomBetween(4, 6);
			Sprites.spawnBolt(spawnPos[0], spawnPos[1], boltTarget[0], boltTarget[1], boltDrift, 0, boltSize, true, MainCanvas.randomBetween(1500, 3000));
		}
	}

	// dialog box used by the level result and options screens
	private static void drawFooter(Renderer graphics)
	{
		// Fills the dialog body 11 pixels in from each side of image 25, 25 below its top and 12
		// above its bottom; the frame image is drawn over it afterwards.
		graphics.setColor(2023911);
		graphics.fillRect(88 - (Sprites.images[25].getWidth() >> 1) + 11, 102 - (Sprites.images[25].getHeight() >> 1) + 25, 
				Sprites.images[25].getWidth() - 22, Sprites.images[25].getHeight() - 25 - 12);
		// In result phase 0 the body shows a level title and a second text; the menu phase and the
		// options screen highlight the selected row instead.
		if(introPhase != 1 && MainCanvas.state != 110)
		{
			if(introPhase == 0)
			{
				graphics.setColor(1066323);
				graphics.fillRect(22, 60, 132, 25);
				TextRenderer.draw(graphics, MainCanvas.menuFont, new StringBuffer().append("").append(MainCanvas.languageTexts[15]).append(" ").append(GameState.levelIndex + 1).toString(),
						88, 70, 65, -1);
				TextRenderer.draw(graphics, MainCanvas.menuFont, MainCanvas.languageTexts[16], 88, 82, 65, -1);
			}
		}
		else
		{
			graphics.setColor(-15710893);
			for(int i = 0; i < MenuScreen.itemCount; i++)
			{
				if(i == MenuScreen.selectedIndex)
				{
					graphics.fillRect(88 - (Sprites.images[25].getWidth() >> 1) + 11, MenuScreen.firstItemY + i * MenuScreen.itemSpacing - (MenuScreen.itemSpacing >> 2), 
							Sprites.images[25].getWidth() - 22, MenuScreen.itemSpacing >> 1);
				}
			}
		}
		graphics.drawImage(Sprites.images[25], 88, 102, 3);
		Sprites.drawBeam(graphics, 88 - Sprites.images[25].getOffsetX() + 11, 102 - Sprites.images[25].getOffsetY() + 6, 
				88 + Sprites.images[25].getOffsetX() - 11, 102 - Sprites.images[25].getOffsetY() + 6, 1, 4, MainCanvas.randomBelow(10) < 2 ? -12796429 : -1);
		Sprites.drawBeam(graphics, 88 + Sprites.images[25].getOffsetX() - 11, 102 - Sprites.images[25].getOffsetY() + 6, 
				88 - Sprites.images[25].getOffsetX() + 11, 102 - Sprites.images[25].getOffsetY() + 6, 1, 4, MainCanvas.randomBelow(10) < 2 ? -12796429 : -1);
	}
	
	/**
	 * Starts a particle in the first free slot; when all 8 are busy, the particle is dropped.
	 */
	private static void addParticle(int x, int y) 
	{
		for(int i = 0; i < particleActive.length; i++) 
		{
			if(particleActive[i]) 
			{
				continue;
			}
			particleData[i][0] = x;
			particleData[i][1] = y;
			particleData[i][2] = 0;
			particleActive[i] = true;
			return;
		}
	}
}
