/*
 * Runs a path-connecting puzzle level together with its tutorial, level-clear, world-finale,
 * ending and pause screens. All of it is static state, keyed by GameCanvas state numbers.
 * enterState prepares a state once; state 101 loads the level from /stgcoords.dat and resets every
 * board table. updateState then reads keys and pointer on each update, and render draws the
 * current state; the three share the static fields rather than passing data. During play,
 * handleTap turns the cursor cell into edits on board, paths and moveHistory, and the final
 * connection scores the level, unlocks the next one and moves to state 104. Rendering is not free
 * of side effects: drawCursor rebuilds the next-step marks on board every frame, and drawIntro
 * ends the clear animation that updateState waits for.
 */
package com.renrolia.circuit;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.Painter;

public final class CircuitGame {

	/**
	 * Time the current text box has been shown, in 50 ms units capped at 9999. render recomputes
	 * it from GameCanvas.stateTime each frame, and it is zeroed when the tutorial resumes or a
	 * start dot is added.
	 */
	private static int textTicks;
	/**
	 * Frame counter for the gauge blink; it is reset to 0 whenever gaugeLevel changes, and the
	 * blink frames only show while it is under 20.
	 */
	private static int gaugeBlink = 0;
	/**
	 * Rating tier the gauge in drawCursor shows: 1 for many empty cells, 2 for a few, 3 for at
	 * most one. previousGaugeLevel keeps the tier it came from so the blink can choose its frames
	 * by direction.
	 */
	private static int gaugeLevel = 0;
	private static int previousGaugeLevel = 0;
	/**
	 * Both index Sprites.sinTable. The angle walks 5 steps per frame toward the target, which is
	 * 320, 224 or 128 for tiers 1, 2 and 3.
	 */
	private static int needleTarget;
	private static int needleAngle;
	/**
	 * Per-piece multipliers for the finale orbit. render shifts each left by 6, so piece i starts
	 * pieceOrder[i]*64 steps into the 512-step sine table; for example, 5 gives 320.
	 */
	private static int[] pieceOrder = {5, 3, 7, 1, 4, 2, 6};
	/**
	 * Shared orbit angle and radius scale for the finale. At 512 the pieces orbit at the full 120
	 * by 150 pixel radius, and updateState shrinks it during the first 120 finale ticks.
	 */
	private static int spiral = 768;
	private static boolean trailVisible = true;
	/**
	 * Cell codes, indexed board[row][col]: 0 empty, 1..8 start dot of color c, c*10 goal dot,
	 * c*10+1 a cell the selected path may step onto next, c*10+2 a path cell of an open color,
	 * c*10+5 a path cell of a connected color, and 127 a block. For color 3 the codes are 3, 30,
	 * 31, 32 and 35.
	 */
	private static byte[][] board;
	/**
	 * Used only by the rating thresholds (boardRows * boardCols / 5); drawing, layout and cursor
	 * bounds use board.length for both axes.
	 */
	private static int boardRows = 0;
	private static int boardCols = 0;
	/**
	 * true while taps extend paths and false while they erase. The soft-key label (10 or 9), the
	 * cursor sprite and whether marks are cleared or rebuilt all follow it.
	 */
	private static boolean drawMode = true;
	/**
	 * Fewest moves per world and level. 0 means none recorded, so handleTap stores any count the
	 * first time a level is cleared.
	 */
	public static byte[][] bestMoves = new byte[6][20];
	/**
	 * Path points placed in this attempt. Each placement adds 1, and each filled history entry
	 * removed by an erase takes 1 back.
	 */
	private static int moveCount = 0;
	/**
	 * Text per tutorial line, filled by setSequence from an id table. Entries 0 to 4 are shown in
	 * turn through tutorialTextIndex, while entries 5, 7 and 8 supply the pause dialog's message
	 * and its two choices.
	 */
	private static final String[] tutorialTexts = new String[30];
	/**
	 * The single line handed to Text.wrap. render compares it with the wanted text and rewraps
	 * only on a change, so setting it to "" forces a rewrap.
	 */
	private static String[] messageLines = new String[1];
	private static byte messageLineCount = 0;
	/**
	 * Text ids for the three result rows; updateState maps rows 0, 1 and 2 to next level, replay
	 * and state 6.
	 */
	private static byte[][] resultMenu;
	/**
	 * One icon per pause row, index-aligned with pauseMenu; setSequence drops entry 2 together
	 * with its row when vibration is unsupported.
	 */
	private static byte[] pauseMenuIcons;
	/**
	 * Pause rows. The two-entry rows carry two value texts, and updateState reads Menu.values of
	 * rows 1 and 2 as sound and vibration, with 0 meaning on.
	 */
	private static byte[][] pauseMenu;
	/**
	 * Text id tables for the key and touch tutorials; they differ only in their first two ids.
	 */
	private static byte[][] keyTutorial;
	private static byte[][] touchTutorial;
	/**
	 * Menu title ids indexed by GameCanvas.state - 100, so states 105 and 106 both get 15 and
	 * lower indices hold -1.
	 */
	private static byte[] menuTitles;
	private static byte[][] currentMenu;
	/**
	 * Screen-space polyline that render draws in play and in several tutorial steps, newest point
	 * last. A point with x = -1 stops the drawing at that segment.
	 */
	private static int[][] trail;
	private static int trailLength;
	/**
	 * Per color, two parallel 50-slot arrays of x and y in tap order, with -1 marking a free slot.
	 * markNeighbors and handleTap take the newest filled slot as the path's current end.
	 */
	private static int[][][] moveHistory;
	private static int colorCount;
	/**
	 * 1-based color of the path being drawn or erased, or -1 when none. Arrays are indexed with
	 * selectedColor - 1, so each use guards for > 0 or != -1 first.
	 */
	private static int selectedColor;
	/**
	 * One flag per color. connectedCount tracks the number of true entries, and the level is
	 * cleared when it reaches connected.length.
	 */
	public static boolean[] connected;
	public static int connectedCount;
	/**
	 * Per color, up to 60 [x, y] points in the order they were placed, starting with the start
	 * dot, with -1 marking free slots. drawPaths draws a wire between each consecutive pair.
	 */
	private static int[][][] paths;
	private static boolean pathsChanged;
	/**
	 * Cursor cell, column then row; every key and pointer handler keeps it inside
	 * 0..board.length-1.
	 */
	private static int cursorX;
	private static int cursorY;
	/**
	 * 0 outside the tutorial; 41..49 is the key-control sequence, 50..58 the touch sequence, and
	 * 59 the tutorial pause dialog, which returns to savedTutorialStep.
	 */
	private static int tutorialStep;
	private static int savedTutorialStep;
	/**
	 * 0 while a practice step waits for the player. handleTap stamps the time when the step's task
	 * is done, and 1200 ms later updateState advances the step and clears it. Step 42 instead
	 * waits 4000 ms from the first cursor move.
	 */
	private static long stepTime;
	/**
	 * Progress through step 51's required moves up, down, right, left (0..3); render also uses it
	 * to pick the hand and hint frames.
	 */
	private static int handStep;
	private static int tutorialTextIndex;
	/**
	 * 1 once the tutorial is finished or skipped. While it is 0, handleTap reports finished tasks
	 * through stepTime and the tutorial hand sprites are drawn.
	 */
	public static int tutorialDone;
	/**
	 * Vertical offset of the tutorial hand sprites, stepped in render every seventh frame.
	 */
	private static int bounce;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	/**
	 * Board cell where the selected path currently ends; handleTap requires a goal tap to be
	 * orthogonally next to it.
	 */
	private static int pathEndX;
	private static int pathEndY;
	/**
	 * Pixel center of every cell as [row][col][x, y], filled once per level so drawPaths and the
	 * ripples need no layout math.
	 */
	private static int[][][] cellCenters;
	/**
	 * Diameter of the start and goal dots; pulseSize adds a per-frame pulse for start dots only.
	 */
	private static int dotSize;
	private static int pulseSize;
	private static int cellHeight;
	private static int cellWidth;
	/**
	 * Pixel accumulators shared by drawBoard and drawCursor, and read by drawConnectors. Each
	 * routine resets them to (cellWidth, cellHeight) before walking the grid, so no value carries
	 * over between them.
	 */
	private static int drawX;
	private static int drawY;
	private static int resultStep;
	private static int sparkleX;
	private static int sparkleY;
	private static int sparklePattern;
	/**
	 * Base and flash RGB values per color index c - 1; a connected color alternates to its flash
	 * value on even frames.
	 */
	private static int[] colors;
	private static int[] flashColors;
	/**
	 * Clear-animation stage in drawIntro: 0 while the banner grows, 1 while the flash builds, 2
	 * for the banner with its side bolts.
	 */
	public static int introPhase;
	private static int bannerWidth;
	/**
	 * Bolt endpoints and width come from spawnBolt. boltSide (0..5) records which screen edge the
	 * last bolt started from, and it also picks the side pair drawIntro draws.
	 */
	private static int[] boltStart;
	private static int[] boltEnd;
	private static int boltDrift;
	/**
	 * Set true by state 101 and cleared by drawIntro after 120 frames or 5 s; state 104 waits for
	 * it to turn false.
	 */
	private static boolean introRunning;
	private static int flyTicks;
	private static int flashTicks;
	public static long introStart;
	private static int boltWidth;
	private static int boltSide;
	/**
	 * Sprite ids played one per tick in intro phase 2; the last one stays on once flashTicks
	 * passes the end of the table.
	 */
	private static int[] introFrames;
	/**
	 * An erase tap sets eraseAnim and stamps eraseStart with the frame. drawCursor then plays
	 * eraser frames 1 and 2 for 5 frames each and clears the flag.
	 */
	private static boolean eraseAnim;
	private static int eraseStart;
	/**
	 * Finale stage: 0 orbit, 1 a single white frame, 2 rays and sparkles. A confirm key sets 4,
	 * which leaves the state.
	 */
	private static int finalePhase;
	private static int finaleTicks;
	/**
	 * Ending slide-in: the three image x positions start past the right edge, and each moves
	 * 1/endingEase of its remaining distance per update toward endingTargetX. endingChars is how
	 * many characters of the ending text are drawn.
	 */
	private static int endingStartX;
	private static int endingX1;
	private static int endingX2;
	private static int endingX3;
	private static int endingTargetX;
	private static int endingEase;
	private static int endingChars;
	/**
	 * How far the scenery cover has opened, with 0 meaning closed. It grows by 7 per rendered
	 * frame, and play input starts once it reaches 120.
	 */
	private static int curtain;
	/**
	 * Newest history point found by markNeighbors; its empty neighbors get the next-step marks.
	 */
	private static int lastMoveX;
	private static int lastMoveY;
	private static int panelX;
	private static int panelY;
	/**
	 * Pixel origin used to turn pointer positions into cells.
	 */
	private static int boardLeft;
	private static int boardTop;
	/**
	 * Cell that last played the blocked sound, so repeated taps on the same cell stay silent; the
	 * key branches reset it to -1 on each update.
	 */
	private static int blockedX;
	private static int blockedY;
	/**
	 * Empty-cell count behind the star rating and the gauge, refreshed by countEmpty.
	 */
	private static int emptyCells;
	private static int boltColor;
	/**
	 * Alpha passed to Sprites.drawFlash; it rises by 16 per frame to build the flash and falls by
	 * 32 to fade it.
	 */
	private static int flashAlpha;
	/**
	 * Half of the cell frame's [3] value, used as the inner wire thickness; drawPaths draws a
	 * border twice as thick underneath it.
	 */
	private static int wireWidth;
	/**
	 * spawnBolt fires once lastBoltTime is older than boltInterval, then picks a new interval.
	 */
	private static long lastBoltTime;
	private static long boltInterval;
	/**
	 * Eight ripple slots: ripples[i] holds x, y and a frame counter, and rippleActive marks a slot
	 * as in use.
	 */
	private static boolean[] rippleActive;
	private static int[][] ripples;
	/**
	 * Frame offset for each ripple frame: 20 frames, with each of the 4 offsets shown for 5
	 * frames.
	 */
	private static final byte[] rippleFrames;

	static {
		byte[][] resultItems = {{17}, {18}};
		resultMenu = new byte[][] {{17}, {18}, {23}};
		pauseMenuIcons = new byte[] {-1, 25, 21, -1};
		pauseMenu = new byte[][] {{20}, {4, 5}, {4, 5}, {23}};
		byte[][] shortTutorial = {{1}, {5}, {4}};
		keyTutorial = new byte[][] {{54}, {56}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
		touchTutorial = new byte[][] {{53}, {55}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
		byte[] noTitles = {-1, -1};
		menuTitles = new byte[] {-1, -1, -1, -1, -1, 15, 15};
		trailLength = 0;
		colorCount = 0;
		selectedColor = -1;
		connectedCount = 0;
		pathsChanged = false;
		tutorialStep = 0;
		savedTutorialStep = 0;
		tutorialDone = 0;
		bounce = 0;
		boxY = 75;
		boxWidth = 180;
		boxHeight = 150;
		dotSize = 0;
		resultStep = 0;
		sparkleX = 0;
		sparkleY = 0;
		sparklePattern = 0;
		colors = new int[] {2105472, 16742400, 13369599, 14342103, 976142, 15219461, 1109756, 16580352};
		flashColors = new int[] {6184570, 16301964, 15576573, 16381434, 11526063, 14789273, 12908795, 16185277};
		introPhase = 0;
		bannerWidth = 0;
		boltStart = new int[2];
		boltEnd = new int[2];
		boltDrift = 0;
		introRunning = true;
		flyTicks = 0;
		flashTicks = 0;
		introStart = 0L;
		boltWidth = 0;
		boltSide = 0;
		introFrames = new int[] {52, 52, 53, 53, 53, 53, 53, 52, 52, 52, 54, 54, 54, 51, 51, 51, 54, 54, 54, 51};
		eraseAnim = false;
		eraseStart = 0;
		finalePhase = 0;
		finaleTicks = 0;
		curtain = 0;
		boltColor = 0;
		flashAlpha = 0;
		// Read during class initialization, so Sprites.frameInfo and Sprites.cellFrames must
		// already be filled before this class is first used.
		wireWidth = Sprites.frameInfo[Sprites.cellFrames[0]][3] / 2;
		rippleActive = new boolean[8];
		ripples = new int[8][3];
		rippleFrames = new byte[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};
	}

	/**
	 * Runs when GameCanvas enters a state and prepares only that state's data; updateState and
	 * render assume it has run.
	 */
	static void enterState(int state) {
		switch (state) {
		case 40:
			// The text ids follow the input style, so the key and touch step sequences each get
			// matching lines.
			setSequence(GameCanvas.keyControls ? keyTutorial : touchTutorial);
			Menu.count = 2;
			handStep = 0;
			tutorialTextIndex = 0;
			GameCanvas.stateTime = GameCanvas.now;
			return;

		case 101: {
			// Frees all images before loading the play set, so states that need others (106 and
			// 107) must load their own.
			Sprites.releaseAll();
			Sprites.load(8);
			Sprites.load(10);
			Sprites.load(9);
			Sprites.load(17);
			Sprites.load(2);
			Sprites.load(3);
			Sprites.load(4);
			Sprites.load(7);
			Sprites.load(5);
			Sprites.load(6);
			Sprites.load(11);
			Sprites.load(13);
			Sprites.load(19);
			Sprites.load(23);
			Sprites.load(26);
			Sprites.load(27);
			Sprites.load(28);
			Sprites.load(25);
			Sprites.load(1);
			Sprites.load(24);
			Sprites.finishLoading(true);
			Sound.stopAll();
			Sound.playMusic((byte) 1, true, 0);
			curtain = 0;
			tutorialDone = 0;
			Sprites.resetEffects();
			gaugeBlink = 0;
			gaugeLevel = 3;
			previousGaugeLevel = 3;
			needleTarget = 128;
			needleAngle = 320;
			introPhase = 0;
			bannerWidth = 0;
			// Reads the level file each time a level starts.
			board = loadLevel(Progress.world, Progress.level);
			// colorCount is the largest code other than 127 divided by 10; goals up to 50 give 5
			// colors. Every color up to that count must appear on the board, or connectedCount
			// could never reach connected.length.
			byte maxValue = 0;
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[0].length; j++) {
					if (board[i][j] > maxValue && board[i][j] != 127) {
						maxValue = board[i][j];
					}
				}
			}
			colorCount = maxValue / 10;
			boardRows = board.length;
			boardCols = board[0].length;
			// Up to 60 path points and 50 history entries per color; once a table is full, further
			// points are dropped.
			paths = new int[colorCount][60][2];
			trail = new int[60][2];
			finalePhase = 0;
			introRunning = true;
			flyTicks = 0;
			// dotSize is 1.5 times the cell frame's [3] value, rounded up to even: for 10 it is 10
			// + 5 + 1 = 16.
			dotSize = Sprites.frameInfo[Sprites.cellFrames[0]][3]
					+ (Sprites.frameInfo[Sprites.cellFrames[0]][3] >> 1)
					+ (Sprites.frameInfo[Sprites.cellFrames[0]][3] >> 1) % 2;
			// The pitch splits 240 by 275 pixels into board.length + 1 steps, and centers start
			// one pitch in. A 5 by 5 board gives a 40 by 45 pitch, with centers at x 40..200 and y
			// 45..225.
			cellWidth = 240 / (board.length + 1);
			cellHeight = 275 / (board.length + 1);
			drawX = cellWidth;
			drawY = cellHeight;
			cellCenters = new int[board.length][board.length][2];
			for (int i = 0; i < cellCenters.length; i++) {
				for (int j = 0; j < cellCenters[i].length; j++) {
					cellCenters[i][j][0] = drawX;
					cellCenters[i][j][1] = drawY;
					drawX += cellWidth;
				}
				drawX = cellWidth;
				drawY += cellHeight;
			}
			drawMode = true;
			cursorX = 0;
			// The cursor starts at the bottom-left cell.
			cursorY = board.length - 1;
			moveHistory = new int[colorCount][2][50];
			for (int i = 0; i < moveHistory.length; i++) {
				for (int j = 0; j < moveHistory[i][0].length; j++) {
					moveHistory[i][0][j] = -1;
					moveHistory[i][1][j] = -1;
				}
			}
			pathsChanged = false;
			connected = new boolean[colorCount];
			selectedColor = -1;
			connectedCount = 0;
			pathEndX = 0;
			pathEndY = 0;
			spiral = 512;
			finaleTicks = 0;
			sparkleX = 0;
			sparkleY = 0;
			moveCount = 0;
			// Zeroes every code above 10 that is not a multiple of 10, except blocks. This drops
			// any mark or path codes from the data, leaving only start dots, goals and blocks;
			// connected is reset on the passes whose index is below colorCount.
			for (int i = 0; i < board.length; i++) {
				if (i < colorCount) {
					connected[i] = false;
				}
				for (int j = 0; j < board[i].length; j++) {
					if (board[i][j] > 10 && board[i][j] % 10 != 0 && board[i][j] != 127) {
						board[i][j] = 0;
					}
				}
			}
			for (int i = 0; i < paths.length; i++) {
				for (int j = 0; j < paths[i].length; j++) {
					paths[i][j][0] = -1;
					paths[i][j][1] = -1;
				}
			}
			// countEmpty clears and rebuilds the marks, so emptyCells reflects the fresh board
			// before play starts.
			emptyCells = countEmpty();
			clearMarks();
			eraseAnim = false;
			lastMoveX = 0;
			lastMoveY = 0;
			panelX = 272;
			panelY = 210;
			// Centers the grid. For a 5 by 5 board, boardLeft = 15 + (240 - 200) / 2 = 35 and
			// boardTop = 4 + (300 - 225) / 2 = 41; a pointer at x 80 then maps to column (80 + 20
			// - 35) / 40 = 1.
			boardLeft = 15 + (240 - cellWidth * board.length) / 2;
			boardTop = 4 + (300 - cellHeight * board.length) / 2;
			Menu.chosen = true;
			// tutorialDone was zeroed above, so the first level of the first world always starts
			// the tutorial at step 41 or 50 and skips the rest of this case.
			if (Progress.world == 0 && Progress.level == 0 && tutorialDone == 0) {
				Progress.level = 0;
				tutorialStep = GameCanvas.keyControls ? 41 : 50;
				GameCanvas.setState(40);
				return;
			}
			// A level marked 1 in Progress.unlocked goes to play state 102; the code below still
			// runs afterwards.
			if (Progress.unlocked[Progress.world][Progress.level] == 1) {
				tutorialDone = 1;
				GameCanvas.setState(102);
			}
			if (Sound.enabled) {
				Sound.init();
				Sound.preload((byte) 0);
				Sound.preload((byte) 1);
				Sound.preload((byte) 2);
				Sound.preload((byte) 3);
				Sound.preload((byte) 4);
				Sound.preload((byte) 5);
				Sound.preloadMusic(6);
			}
			// Progress.level is replaced last; the board loaded above stays as it was loaded.
			Progress.level = Progress.selector.pickIndex();
			return;
		}

		case 104:
			// introStart anchors drawIntro's 5 s limit.
			introStart = System.currentTimeMillis();
			Sprites.clearParticles();
			for (int i = 0; i < 32; i++) {
				// 32 particles start from one point, each with random x and y speeds from
				// nextInt() % 2560 and nextInt() % 3072, which can be negative. Each is colored
				// -12796429 when rand(10) is under 2, and -1 otherwise.
				Sprites.addParticle(30720, 38400, Sprites.particleRandom.nextInt() % 2560,
						Sprites.particleRandom.nextInt() % 3072, 0, 0, 10, 10, (byte) 15,
						GameCanvas.rand(10) < 2 ? -12796429 : -1, (byte) 1);
			}
			return;

		case 105:
			resultStep = 0;
			setSequence(resultMenu);
			// Moves the result menu down 18 pixels and shrinks the row spacing by the same amount,
			// after setSequence has laid it out.
			Menu.top += 18;
			Menu.spacing -= 18;
			Storage.write("CIRCUITPLY", 0);
			return;

		// Loads the finale images. This state keeps the Menu layout from the previous state and
		// shifts it 18 pixels, as state 105 does.
		case 106:
			Sprites.releaseAll();
			Sprites.load(7);
			Sprites.load(5);
			Sprites.load(6);
			Sprites.load(19);
			Sprites.load(23);
			Sprites.load(20);
			Sprites.load(21);
			Sprites.load(22);
			Sprites.load(1);
			Sprites.load(24);
			Sprites.finishLoading(true);
			Menu.top += 18;
			Menu.spacing -= 18;
			return;

		case 107:
			Sprites.releaseAll();
			Sprites.load(1);
			Sprites.load(31);
			Sprites.load(32);
			Sprites.load(33);
			Sprites.finishLoading(false);
			// Each ending image starts just past the right edge, at 240 plus its width, so it
			// slides in toward x 120.
			endingX1 = endingStartX = 240 + Sprites.images[31].getWidth();
			endingX2 = endingStartX;
			endingX3 = endingStartX;
			endingTargetX = 120;
			endingChars = 0;
			endingEase = 6;
			Sound.stopAll();
			Sound.playMusic((byte) 4, true, 0);
			GameCanvas.stateTime = System.currentTimeMillis();
			break;

		case 110:
			// setSequence builds the pause rows and fills in their sound and vibration values.
			setSequence(pauseMenu);
			return;

		default:
			break;
		}
	}

	/**
	 * Called once per update. Each case reads input, advances timers and calls setState to move to
	 * the next state.
	 */
	static void updateState() {
		switch (GameCanvas.state) {
		case 40:
			// The three nested labels route tutorial steps into shared practice code. break
			// eraseStep runs the erase practice, break connectStep runs the connect practice, a
			// plain break out of the switch runs the mode-toggle practice, and break steps skips
			// all of them.
			steps: {
				connectStep: {
					eraseStep: {
						switch (tutorialStep) {
						// Text steps: any confirm key advances to the next step and the next
						// tutorial line.
						case 41:
						case 43:
						case 50:
						case 52:
							if (!GameCanvas.isKey((byte) 5, true) && !GameCanvas.isKey((byte) 4, true)
									&& !GameCanvas.isKey((byte) 15, true) && !GameCanvas.isSoftKey(0)) {
								break steps;
							}
							stepTime = 0L;
							tutorialStep++;
							tutorialTextIndex++;
							break steps;

						case 42:
							// Cursor practice ends 4000 ms after the first move by key or pointer,
							// without advancing the text index.
							if (stepTime > 0L && System.currentTimeMillis() - stepTime > 4000L) {
								tutorialStep = 43;
								stepTime = 0L;
								break steps;
							}
							if (GameCanvas.isPointerIn(0, 0, 240, 263, false, true)) {
								if (GameCanvas.pointerX[0] >= boardLeft && GameCanvas.pointerX[0] <= cellWidth * board.length
										&& GameCanvas.pointerY[0] >= boardTop
										&& GameCanvas.pointerY[0] <= cellHeight * board.length) {
									cursorX = (GameCanvas.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
									cursorY = (GameCanvas.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
									if (stepTime == 0L) {
										stepTime = System.currentTimeMillis();
									}
								}
								break steps;
							}
							// Moves at most one cell per update; the first move starts the 4000 ms
							// timer.
							if ((GameCanvas.isKey((byte) 12, true) || GameCanvas.isKey((byte) 0, true)) && cursorY > 0) {
								cursorY--;
							} else if ((GameCanvas.isKey((byte) 18, true) || GameCanvas.isKey((byte) 1, true))
									&& cursorY < board.length - 1) {
								cursorY++;
							} else if ((GameCanvas.isKey((byte) 16, true) || GameCanvas.isKey((byte) 3, true))
									&& cursorX < board.length - 1) {
								cursorX++;
							} else if ((GameCanvas.isKey((byte) 14, true) || GameCanvas.isKey((byte) 2, true))
									&& cursorX > 0) {
								cursorX--;
							} else {
								break steps;
							}
							if (stepTime == 0L) {
								stepTime = System.currentTimeMillis();
							}
							break steps;

						// Connect practice: a board tap is accepted only while no finished task is
						// pending.
						case 44:
							if (stepTime == 0L) {
								touchTutorialBoard();
							}
							break connectStep;

						// Mode steps: confirm flips drawMode, so steps 45 and 54 switch to erase
						// for the erase practice, and steps 47 and 56 switch back for the final
						// practice.
						case 45:
						case 47:
						case 54:
						case 56:
							if (!GameCanvas.isKey((byte) 5, true) && !GameCanvas.isSoftKey(0)) {
								break steps;
							}
							tutorialStep++;
							drawMode = !drawMode;
							tutorialTextIndex++;
							break steps;

						case 46:
							if (stepTime == 0L) {
								touchTutorialBoard();
							}
							break eraseStep;

						case 48:
							if (stepTime == 0L) {
								touchTutorialBoard();
							}
							break;

						// Last text step: marks the tutorial done, saves, and starts play state
						// 103.
						case 49:
						case 58:
							if (!GameCanvas.isKey((byte) 5, true) && !GameCanvas.isKey((byte) 4, true)
									&& !GameCanvas.isKey((byte) 15, true) && !GameCanvas.isSoftKey(0)) {
								break steps;
							}
							tutorialDone = 1;
							tutorialStep = 0;
							Storage.write("CIRCUITPLY", 0);
							GameCanvas.setState(103);
							break steps;

						case 51:
							// Step 51 requires the moves up, down, right, left in that order, with
							// handStep gating each one. Only the final left move ends the step,
							// going to 52 without advancing the text.
							if ((GameCanvas.isKey((byte) 12, true) || GameCanvas.isKey((byte) 0, true)) && cursorY > 0
									&& handStep == 0) {
								cursorY--;
								handStep++;
							}
							if ((GameCanvas.isKey((byte) 18, true) || GameCanvas.isKey((byte) 1, true))
									&& cursorY < board.length - 1 && handStep == 1) {
								cursorY++;
								handStep++;
							}
							if ((GameCanvas.isKey((byte) 16, true) || GameCanvas.isKey((byte) 3, true))
									&& cursorX < board.length - 1 && handStep == 2) {
								cursorX++;
								handStep++;
							}
							if (!GameCanvas.isKey((byte) 14, true) && !GameCanvas.isKey((byte) 2, true) || cursorX <= 0
									|| handStep != 3) {
								break steps;
							}
							cursorX--;
							GameCanvas.stateTime = GameCanvas.now;
							tutorialStep = 52;
							break steps;

						case 53:
							break connectStep;

						case 55:
							break eraseStep;

						case 57:
							break;

						case 59:
							// The back key or right soft key resumes the saved step. A confirm key
							// applies the highlighted choice; otherwise Menu.update moves the
							// highlight and may choose. Choice 0 resumes, and choice 1 ends the
							// tutorial and starts play state 103.
							if (!GameCanvas.isKey((byte) 6, true) && !GameCanvas.isSoftKey(1)) {
								if (!GameCanvas.isKey((byte) 5, true) && !GameCanvas.isSoftKey(0)
										&& !GameCanvas.isKey((byte) 15, true) && !GameCanvas.isKey((byte) 4, true)) {
									Menu.update();
									if (Menu.chosen) {
										if (Menu.selected == 0) {
											textTicks = 0;
											tutorialStep = savedTutorialStep;
										} else if (Menu.selected == 1) {
											tutorialDone = 1;
											tutorialStep = 0;
											if (Menu.selected != 0) {
												GameCanvas.setState(103);
											} else {
												GameCanvas.setState(40);
											}
										}
									}
									break steps;
								}
								if (Menu.selected == 0) {
									textTicks = 0;
									tutorialStep = savedTutorialStep;
									break steps;
								}
								if (Menu.selected == 1) {
									tutorialDone = 1;
									tutorialStep = 0;
									GameCanvas.setState(Menu.selected == 0 ? 40 : 103);
								}
								break steps;
							}
							textTicks = 0;
							tutorialStep = savedTutorialStep;
							break steps;

						default:
							break steps;
						}
						// mode toggle practice
						blockedX = -1;
						blockedY = -1;
						// Until a task is done, the confirm key flips drawMode and the cursor
						// moves one cell per update. A fire key runs handleTap, which sets
						// stepTime when the path connects in steps 48 and 57.
						if (stepTime == 0L) {
							if (GameCanvas.isKey((byte) 5, true) || GameCanvas.isSoftKey(0)) {
								drawMode = !drawMode;
							}
							if ((GameCanvas.isKey((byte) 12, true) || GameCanvas.isKey((byte) 0, true)) && cursorY > 0) {
								cursorY--;
							} else if ((GameCanvas.isKey((byte) 14, true) || GameCanvas.isKey((byte) 2, true))
									&& cursorX > 0) {
								cursorX--;
							} else if ((GameCanvas.isKey((byte) 16, true) || GameCanvas.isKey((byte) 3, true))
									&& cursorX < board.length - 1) {
								cursorX++;
							} else if ((GameCanvas.isKey((byte) 18, true) || GameCanvas.isKey((byte) 1, true))
									&& cursorY < board.length - 1) {
								cursorY++;
							}
							if (!GameCanvas.isKey((byte) 15, true) && !GameCanvas.isKey((byte) 4, true)) {
								break steps;
							}
							handleTap();
							break steps;
						}
						// 1200 ms after the task, the step advances and the text timer restarts.
						if (System.currentTimeMillis() - stepTime > 1200L) {
							stepTime = 0L;
							GameCanvas.stateTime = GameCanvas.now;
							tutorialStep++;
						}
						break steps;
					}
					// erase practice
					blockedX = -1;
					blockedY = -1;
					// Each direction key is checked on its own here, so two keys can move the
					// cursor diagonally in one update. handleTap sets stepTime when path cells are
					// erased in steps 46 and 55.
					if (stepTime == 0L) {
						if ((GameCanvas.isKey((byte) 12, true) || GameCanvas.isKey((byte) 0, true)) && cursorY > 0) {
							cursorY--;
						}
						if ((GameCanvas.isKey((byte) 14, true) || GameCanvas.isKey((byte) 2, true)) && cursorX > 0) {
							cursorX--;
						}
						if ((GameCanvas.isKey((byte) 16, true) || GameCanvas.isKey((byte) 3, true))
								&& cursorX < board.length - 1) {
							cursorX++;
						}
						if ((GameCanvas.isKey((byte) 18, true) || GameCanvas.isKey((byte) 1, true))
								&& cursorY < board.length - 1) {
							cursorY++;
						}
						if (!GameCanvas.isKey((byte) 15, true) && !GameCanvas.isKey((byte) 4, true)) {
							break steps;
						}
						handleTap();
						break steps;
					}
					if (System.currentTimeMillis() - stepTime > 1200L) {
						stepTime = 0L;
						GameCanvas.stateTime = GameCanvas.now;
						tutorialStep++;
					}
					break steps;
				}
				// connect practice
				blockedX = -1;
				blockedY = -1;
				// Same input handling as the erase practice; handleTap stamps stepTime once a
				// start dot becomes the first path point in steps 44 and 53.
				if (stepTime == 0L) {
					if ((GameCanvas.isKey((byte) 12, true) || GameCanvas.isKey((byte) 0, true)) && cursorY > 0) {
						cursorY--;
					}
					if ((GameCanvas.isKey((byte) 14, true) || GameCanvas.isKey((byte) 2, true)) && cursorX > 0) {
						cursorX--;
					}
					if ((GameCanvas.isKey((byte) 16, true) || GameCanvas.isKey((byte) 3, true))
							&& cursorX < board.length - 1) {
						cursorX++;
					}
					if ((GameCanvas.isKey((byte) 18, true) || GameCanvas.isKey((byte) 1, true))
							&& cursorY < board.length - 1) {
						cursorY++;
					}
					if (GameCanvas.isKey((byte) 15, true) || GameCanvas.isKey((byte) 4, true)) {
						handleTap();
					}
				} else if (System.currentTimeMillis() - stepTime > 1200L) {
					stepTime = 0L;
					GameCanvas.stateTime = GameCanvas.now;
					tutorialStep++;
				}
			}
			// The back key opens the tutorial pause dialog from any step before 59, saving the
			// step to return to and resetting the Menu flags.
			if (tutorialStep < 59 && (GameCanvas.isKey((byte) 6, true) || GameCanvas.isSoftKey(1))) {
				Sound.playEffect((byte) 0);
				savedTutorialStep = tutorialStep;
				Menu.chosen = false;
				Menu.cancelled = false;
				Menu.changed = false;
				Menu.selected = 0;
				tutorialStep = 59;
			}
			break;

		case 102:
		case 103:
			if (GameCanvas.isPointer(false, true)) {
				trailLength = trailLength;
			}
			// Input waits until render has fully opened the curtain.
			if (curtain >= 120) {
				// A pointer anywhere above the soft-key bar picks a cell, clamped to the board so
				// taps outside it land on an edge cell.
				if (GameCanvas.isPointerIn(0, 0, 240, 300 - GameCanvas.softBarHeight, false, true)) {
					cursorX = (GameCanvas.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
					cursorY = (GameCanvas.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
					cursorX = Math.min(board.length - 1, Math.max(0, cursorX));
					cursorY = Math.min(board.length - 1, Math.max(0, cursorY));
					handleTap();
				} else {
					blockedX = -1;
					blockedY = -1;
					// Keys: confirm flips the mode, then at most one direction moves the cursor
					// (checked up, left, right, down), and a fire key taps; a tap ends this
					// update.
					if (GameCanvas.isKey((byte) 5, true) || GameCanvas.isSoftKey(0)) {
						drawMode = !drawMode;
					}
					if ((GameCanvas.isKey((byte) 12, true) || GameCanvas.isKey((byte) 0, true)) && cursorY > 0) {
						cursorY--;
					} else if ((GameCanvas.isKey((byte) 14, true) || GameCanvas.isKey((byte) 2, true)) && cursorX > 0) {
						cursorX--;
					} else if ((GameCanvas.isKey((byte) 16, true) || GameCanvas.isKey((byte) 3, true))
							&& cursorX < board.length - 1) {
						cursorX++;
					} else if ((GameCanvas.isKey((byte) 18, true) || GameCanvas.isKey((byte) 1, true))
							&& cursorY < board.length - 1) {
						cursorY++;
					}
					if (GameCanvas.isKey((byte) 15, true) || GameCanvas.isKey((byte) 4, true)) {
						handleTap();
						return;
					}
				}
				// Pausing remembers this state so the resume row can return to it.
				if (GameCanvas.isKey((byte) 6, true) || GameCanvas.isSoftKey(1)) {
					Sound.playEffect((byte) 0);
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.setState(110);
				}
				// Confirm, checked again here, also clears the selection; when the flip lands in
				// draw mode, the cursor cell is tapped at once.
				if (!GameCanvas.isKey((byte) 5, true) && !GameCanvas.isSoftKey(0)) {
					break;
				}
				drawMode = !drawMode;
				selectedColor = -1;
				if (drawMode) {
					handleTap();
					return;
				}
			}
			break;

		case 104:
			// Waits for drawIntro to finish, then saves progress and shows the results.
			if (!introRunning) {
				GameCanvas.setState(105);
				Progress.save();
				return;
			}
			spawnBolt();
			return;

		// resultStep is this screen's substate: 0 shows the rating and waits for a confirm
		// key, and 1 runs the menu.
		case 105:
			if (resultStep == 0) {
				if (!GameCanvas.isKey((byte) 5, true) && !GameCanvas.isKey((byte) 4, true)
						&& !GameCanvas.isKey((byte) 15, true) && !GameCanvas.isSoftKey(0)) {
					break;
				}
				Sound.playEffect((byte) 0);
				resultStep = 1;
				return;
			}
			if (resultStep == 1) {
				Menu.update();
				if (Menu.chosen) {
					if (Menu.selected == 0) {
						// A next level exists only while level + 1 is inside the world's table;
						// after the last level the world finale (106) runs.
						if (Progress.level + 1 < Progress.unlocked[Progress.world].length) {
							Progress.level++;
							GameCanvas.setState(101);
							Menu.chosen = false;
						} else {
							GameCanvas.setState(106);
							Menu.chosen = false;
						}
					}
					if (Menu.selected == 1) {
						GameCanvas.setState(101);
					}
					if (Menu.selected == 2) {
						GameCanvas.setState(6);
						return;
					}
				}
			}
			break;

		case 106:
			// A confirm key ends the finale only after the orbit stage, in phases 1 to 3.
			if (finalePhase > 0 && finalePhase < 4 && (GameCanvas.isKey((byte) 5, true) || GameCanvas.isKey((byte) 4, true)
					|| GameCanvas.isKey((byte) 15, true) || GameCanvas.isSoftKey(0))) {
				finalePhase = 4;
				return;
			}
			if (++finaleTicks <= 120) {
				// The orbit tightens by min(8, spiral / 16 + 1) each tick. From 512 it steps by 8
				// until spiral falls below 112, then by smaller steps, down to 1 per tick below
				// 16.
				spiral -= Math.min(8, spiral / 16 + 1) * 30 / 30;
			}
			// Tick 120 ends the orbit; render's phase 1 then paints one white frame and moves to
			// phase 2.
			if (finaleTicks == 120) {
				finalePhase++;
			}
			if (finalePhase >= 4) {
				// World 5 leads to the ending (107) and the world number stays at 5. Earlier
				// worlds advance to the next world at level 0 and go to state 12.
				GameCanvas.setState(Progress.world == 5 ? 107 : 12);
				if (Progress.world < 5) {
					Progress.world++;
				}
				Progress.level = 0;
				return;
			}
			// Progress is written on every update until the finale is left.
			Storage.write("CIRCUITPLY", 0);
			return;

		case 107:
			if (System.currentTimeMillis() < GameCanvas.stateTime + 18000L) {
				// Each image moves a sixth of its remaining distance per update, the second from
				// 3.6 s and the third from 7.2 s. Integer division stops the move once less than 6
				// pixels remain: at x 125, (120 - 125) / 6 = 0.
				endingX1 += (endingTargetX - endingX1) / endingEase;
				if (System.currentTimeMillis() > GameCanvas.stateTime + 3600L) {
					endingX2 += (endingTargetX - endingX2) / endingEase;
				}
				if (System.currentTimeMillis() > GameCanvas.stateTime + 7200L) {
					endingX3 += (endingTargetX - endingX3) / endingEase;
				}
				// From 10.8 s, one more character of text 62 appears on frames where frame % 15 is
				// 1; after 18 s the game returns to state 6.
				if (System.currentTimeMillis() > GameCanvas.stateTime + 10800L
						&& endingChars < GameCanvas.texts[62].length() && GameCanvas.frame % 15 == 1) {
					endingChars++;
				}
				return;
			}
			GameCanvas.setState(6);
			return;

		case 110:
			spawnBolt();
			Menu.update();
			if (Menu.chosen) {
				// Row 0 resumes the saved state, and the last row (index 2 or 3, depending on
				// vibration support) goes to state 6.
				if (Menu.selected == 0) {
					GameCanvas.setState(GameCanvas.previousState);
				}
				if (Menu.selected == Menu.count - 1) {
					GameCanvas.setState(6);
				}
				Menu.chosen = false;
				return;
			}
			if (Menu.changed) {
				// A value of 0 on row 1 means sound on; changing it either restarts track 1 or
				// stops all sound.
				if (Menu.selected == 1) {
					Sound.enabled = Menu.values[Menu.selected] == 0;
					Sound.currentTrack = Sound.tracks.length - 1;
					if (Sound.enabled) {
						Sound.stopAll();
						Sound.playMusic((byte) 1, true, 0);
					} else {
						Sound.stopAll();
					}
				}
				// Row 2 is the vibration row only when vibration is supported, matching
				// setSequence. Turning it on buzzes for 150 ms, and the setting is saved.
				if (GameCanvas.vibraSupported) {
					if (Menu.selected == 2) {
						if (GameCanvas.vibraOn = Menu.values[2] == 0) {
							GameCanvas.vibrate(150);
						}
						Storage.write("CIRCUITSYS", 0);
					}
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	// Tutorial steps that let the player tap a board cell.
	private static void touchTutorialBoard() {
		// A pointer outside the top 263 pixels only resets the blocked-sound cell.
		if (GameCanvas.isPointerIn(0, 0, 240, 263, false, true)) {
			// The tap must fall within the board bounds; it is then mapped to a cell the same way
			// play does.
			if (GameCanvas.pointerX[0] >= boardLeft && GameCanvas.pointerX[0] <= cellWidth * board.length
					&& GameCanvas.pointerY[0] >= boardTop && GameCanvas.pointerY[0] <= cellHeight * board.length) {
				cursorX = (GameCanvas.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
				cursorY = (GameCanvas.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
				// Tapping a start dot selects its color before handleTap runs.
				if (board[cursorY][cursorX] != 0 && board[cursorY][cursorX] < 10) {
					selectedColor = board[cursorY][cursorX];
				}
				handleTap();
			}
		} else {
			blockedX = -1;
			blockedY = -1;
		}
	}

	/**
	 * Draws the current state. Several cases also advance animation counters here (bounce,
	 * curtain, needle, sparkles, intro), so those counters move once per rendered frame.
	 */
	static void render(Painter g) {
		switch (GameCanvas.state) {
		case 40:
			// bounce climbs by 1 every seventh frame from 0 to 7, then alternates between 6 and 7.
			if (bounce < 7 && GameCanvas.frame % 7 == 0) {
				bounce++;
			} else if (bounce > -7 && GameCanvas.frame % 7 == 0) {
				bounce--;
			}
			Sprites.drawBackdrop(g);
			if (board != null) {
				drawBoard(g);
				if (drawMode) {
					drawConnectors(g);
				}
				drawPaths(g);
				drawCursor(g);
			}
			switch (tutorialStep) {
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
				// Rewraps only when the wanted line changes; the box is one line taller than the
				// wrapped line count.
				if (tutorialTexts[0] != null) {
					if (!messageLines[0].equals(tutorialTexts[tutorialTextIndex])) {
						messageLines[0] = tutorialTexts[tutorialTextIndex].toString();
						messageLineCount = Text.wrap(messageLines, 150, 0);
						boxHeight = Text.lineHeights[0] * (messageLineCount + 1);
					}
					g.setColor(1066323);
					g.fillRoundRect(30, boxY, boxWidth, boxHeight, 15, 15);
					// Elapsed time since stateTime in 50 ms units, capped at 9999, is passed to
					// Text.drawLines; steps reset stateTime to restart it.
					textTicks = (int) Math.min(9999L, (GameCanvas.now - GameCanvas.stateTime) / 50L);
					Text.drawLines(g, 1, messageLines, 37, boxY + 9, boxWidth - 7, Text.fontHeight(1), 4, 16, textTicks, false);
				}
				// Soft-key labels: steps 45 and 54 show 10, and steps 47 and 56 show 9, the same
				// labels play uses for draw and erase mode.
				switch (tutorialStep) {
				case 41:
				case 50:
				case 43:
				case 52:
				case 49:
				case 58:
					Sprites.draw(Sprites.handFrames[1], 30, 207 + bounce, 0);
					GameCanvas.drawSoftKeys(g, 0, 8);
					break;
				case 45:
				case 54:
					Sprites.draw(Sprites.handFrames[1], 30, 207 + bounce, 0);
					GameCanvas.drawSoftKeys(g, 10, 8);
					break;
				case 47:
				case 56:
					Sprites.draw(Sprites.handFrames[1], 30, 207 + bounce, 0);
					GameCanvas.drawSoftKeys(g, 9, 8);
					break;
				default:
					break;
				}
				break;

			case 42:
			case 51:
				// With touch controls, the hand and hint sprites follow handStep.
				if (!GameCanvas.keyControls) {
					if (Sprites.images[9] != null) {
						Sprites.draw(Sprites.hintFrames[handStep], 30,
								150 - Sprites.images[8].getHeight() - Sprites.images[9].getHeight() + bounce, 0);
					}
					Sprites.draw(Sprites.handFrames[handStep], 30, 150 - Sprites.images[8].getHeight() + bounce, 0);
				}
				// fall through
			case 44:
			case 48:
			case 53:
			case 57:
				// Draws the trail from its newest point backward. Each segment gets two offset
				// lines that rotate through four patterns by index, so the line looks jagged.
				g.setColor(7194847);
				g.setClip(0, 0, 240, 300);
				trailVisible = true;
				for (int i = trailLength - 1; i > 0 && trailVisible; i--) {
					if (i > 0) {
						if (trail[i] != null && trail[i - 1] != null && trail[i][0] != -1 && trail[i - 1][0] != -1) {
							g.drawLine(trail[i][0], trail[i][1], trail[i - 1][0], trail[i - 1][1]);
							switch (i % 4) {
							case 0:
								g.drawLine(trail[i][0] + 1, trail[i][1], trail[i - 1][0] + 1, trail[i - 1][1]);
								g.drawLine(trail[i][0] - 2, trail[i][1], trail[i - 1][0] - 2, trail[i - 1][1]);
								break;
							case 1:
								g.drawLine(trail[i][0] - 1, trail[i][1], trail[i - 1][0] - 1, trail[i - 1][1]);
								g.drawLine(trail[i][0], trail[i][1] + 2, trail[i - 1][0], trail[i - 1][1] + 2);
								break;
							case 2:
								g.drawLine(trail[i][0], trail[i][1] + 1, trail[i - 1][0], trail[i - 1][1] + 1);
								g.drawLine(trail[i][0], trail[i][1] - 2, trail[i - 1][0], trail[i - 1][1] - 2);
								break;
							case 3:
								g.drawLine(trail[i][0], trail[i][1] - 1, trail[i - 1][0], trail[i - 1][1] - 1);
								g.drawLine(trail[i][0] + 2, trail[i][1], trail[i - 1][0] + 2, trail[i - 1][1]);
								break;
							default:
								break;
							}
						} else {
							trailVisible = false;
						}
					}
				}
				// fall through
			case 46:
			case 55:
				// Steps 48 and 57 show the live mode label; the other steps here show no left
				// label.
				if (tutorialStep != 48 && tutorialStep != 57) {
					GameCanvas.drawSoftKeys(g, -1, 8);
				} else {
					GameCanvas.drawSoftKeys(g, drawMode ? 10 : 9, 8);
				}
				break;

			case 59: {
				// Lays out the dialog once per message change: the box is twice the wrapped text
				// height and centered at y 150, with two menu rows a quarter box height apart
				// starting just below the center.
				if (!messageLines[0].equals(tutorialTexts[5])) {
					messageLines[0] = tutorialTexts[5];
					messageLineCount = Text.wrap(messageLines, 150, 1);
					boxHeight = Text.lineHeights[0] * (messageLineCount + 1) << 1;
					boxY = 150 - (boxHeight >> 1);
					Menu.spacing = boxHeight >> 2;
					Menu.top = 150 + (Menu.spacing >> 1);
					Menu.count = 2;
				}
				// message window
				g.setColor(1066323);
				g.fillRoundRect(30, boxY, boxWidth, Menu.top + Menu.spacing + Menu.spacing - boxY, 15, 15);
				textTicks = (int) Math.min(9999L, (GameCanvas.now - GameCanvas.stateTime) / 50L);
				Text.drawLines(g, 1, messageLines, 30 + (boxWidth >> 1), boxY + (boxHeight >> 2), boxWidth - 7,
						Text.fontHeight(1), 1, 2, textTicks++, false);
				// A bar marks the selected row; when Text.layout() returns 1, the bar is half as
				// tall.
				int highlightY = Menu.top + (Menu.selected == 1 ? Menu.spacing : 0);
				int highlightHeight = Text.layout() == 1 ? Menu.spacing >> 1 : Menu.spacing;
				g.setColor(-14155777);
				g.fillRect(30, highlightY - (highlightHeight >> 1), boxWidth, highlightHeight);
				// The unselected row is drawn in font 1 and the selected one in font 0.
				Text.drawText(g, Menu.selected == 1 ? 1 : 0, tutorialTexts[7], 120, Menu.top, 3, -1);
				Text.drawText(g, Menu.selected == 0 ? 1 : 0, tutorialTexts[8], 120, Menu.top + Menu.spacing, 3, -1);
				GameCanvas.drawSoftKeys(g, 0, 2);
				break;
			}

			default:
				break;
			}
			// Scenery covers the board from both sides, leaving a gap 2 * curtain wide in the
			// middle; at 7 per frame it is fully open after 18 frames.
			g.setClip(0, 0, 120 - curtain, 300);
			Progress.drawScenery(g);
			g.setClip(120 + curtain, 0, 240, 300);
			Progress.drawScenery(g);
			g.setClip(0, 0, 240, 300);
			if (curtain < 120) {
				curtain += 7;
			}
			break;

		// While the level is loading, only the backdrop and soft keys are drawn.
		case 101:
			Sprites.drawBackdrop(g);
			GameCanvas.drawSoftKeys(g, GameCanvas.leftSoftKey, GameCanvas.rightSoftKey);
			return;

		case 102:
		case 103:
			Sprites.drawBackdrop(g);
			// The drawing order layers the output: dots and cells first, then candidate outlines,
			// then wires, then the cursor and gauge on top.
			if (board != null) {
				drawBoard(g);
			}
			if (drawMode) {
				drawConnectors(g);
			}
			drawPaths(g);
			drawCursor(g);
			g.setColor(7194847);
			g.setClip(0, 0, 240, 300);
			trailVisible = true;
			for (int i = trailLength - 1; i > 0 && trailVisible; i--) {
				if (i > 0) {
					if (trail[i] != null && trail[i - 1] != null && trail[i][0] != -1 && trail[i - 1][0] != -1) {
						g.drawLine(trail[i][0], trail[i][1], trail[i - 1][0], trail[i - 1][1]);
						switch (i % 4) {
						case 0:
							g.drawLine(trail[i][0] + 1, trail[i][1], trail[i - 1][0] + 1, trail[i - 1][1]);
							g.drawLine(trail[i][0] - 2, trail[i][1], trail[i - 1][0] - 2, trail[i - 1][1]);
							break;
						case 1:
							g.drawLine(trail[i][0] - 1, trail[i][1], trail[i - 1][0] - 1, trail[i - 1][1]);
							g.drawLine(trail[i][0], trail[i][1] + 2, trail[i - 1][0], trail[i - 1][1] + 2);
							break;
						case 2:
							g.drawLine(trail[i][0], trail[i][1] + 1, trail[i - 1][0], trail[i - 1][1] + 1);
							g.drawLine(trail[i][0], trail[i][1] - 2, trail[i - 1][0], trail[i - 1][1] - 2);
							break;
						case 3:
							g.drawLine(trail[i][0], trail[i][1] - 1, trail[i - 1][0], trail[i - 1][1] - 1);
							g.drawLine(trail[i][0] + 2, trail[i][1], trail[i - 1][0] + 2, trail[i - 1][1]);
							break;
						default:
							break;
						}
					} else {
						trailVisible = false;
					}
				}
			}
			g.setClip(0, 0, 120 - curtain, 300);
			Progress.drawScenery(g);
			g.setClip(0, 0, 240, 300);
			g.setClip(120 + curtain, 0, 240, 300);
			Progress.drawScenery(g);
			g.setClip(0, 0, 240, 300);
			if (curtain < 120) {
				curtain += 7;
			}
			GameCanvas.drawSoftKeys(g, drawMode ? 10 : 9, 8);
			return;

		case 104:
			if (introRunning) {
				Sprites.drawBackdrop(g);
				g.setClip(0, 0, 240, 300);
				drawBoard(g);
				drawPaths(g);
				drawCursor(g);
				drawIntro(g);
				GameCanvas.drawSoftKeys(g, -1, -1);
				return;
			}
			// Once the intro ends, this state shows the results frame until updateState switches
			// to 105.
			Progress.drawScenery(g);
			drawFrame(g);
			return;

		case 105:
			Progress.drawScenery(g);
			drawFrame(g);
			if (resultStep == 0) {
				// The three stars sit side by side at x 120 - width, 120 and 120 + width. Frame 3
				// is drawn for earned stars and frame 2 for the rest, using the thresholds below.
				short starWidth = Sprites.frameInfo[Sprites.starFrames[Sprites.starSlots[2]]][3];
				int starY = 187 + (Sprites.frameInfo[Sprites.ratingFrames[0]][4] >> 1);
				// Uses the same empty-cell thresholds as the stars saved in handleTap.
				if (emptyCells >= boardRows * boardCols / 5) {
					Sprites.draw(Sprites.ratingFrames[0], 120, 168, 0);
					Sprites.draw(Sprites.starFrames[3], 120 - starWidth, starY, 0);
					Sprites.draw(Sprites.starFrames[2], 120, starY, 0);
					Sprites.draw(Sprites.starFrames[2], starWidth + 120, starY, 0);
				} else if (emptyCells <= 1) {
					Sprites.draw(Sprites.ratingFrames[2], 120, 168, 0);
					Sprites.draw(Sprites.starFrames[3], 120 - starWidth, starY, 0);
					Sprites.draw(Sprites.starFrames[3], 120, starY, 0);
					Sprites.draw(Sprites.starFrames[3], starWidth + 120, starY, 0);
				} else if (emptyCells < boardRows * boardCols / 5 && emptyCells > 1) {
					Sprites.draw(Sprites.ratingFrames[1], 120, 168, 0);
					Sprites.draw(Sprites.starFrames[3], 120 - starWidth, starY, 0);
					Sprites.draw(Sprites.starFrames[3], 120, starY, 0);
					Sprites.draw(Sprites.starFrames[2], starWidth + 120, starY, 0);
				}
			} else if (resultStep == 1) {
				Menu.paint(g, false);
			}
			GameCanvas.drawSoftKeys(g, 0, -1);
			return;

		case 106:
			Progress.drawScenery(g);
			if (finalePhase == 0) {
				// The orbit radius scales with spiral: 120 by 150 pixels at 512, and half that at
				// 256.
				int radiusX = 120 * spiral / 512;
				int radiusY = 150 * spiral / 512;
				for (int i = 0; i < Sprites.pieceFrames.length; i++) {
					int phase = pieceOrder[i] << 6;
					// Sine and cosine come from the same 512-step table, with cosine read 127
					// steps further on. The products are shifted right 16 bits and then offset
					// from the center (120, 150).
					int offsetX = -radiusX * Sprites.sinTable[(phase + spiral) % 512] >> 16;
					int offsetY = -radiusY * Sprites.sinTable[(phase + spiral + 127) % 512] >> 16;
					int x = 120 - offsetX;
					int y = 150 - offsetY;
					if (Progress.world < 5) {
						Sprites.draw(Sprites.pieceFrames[i], x, y, 0);
					} else {
						Sprites.draw(Sprites.worldFrames[i], x, y, 0);
					}
				}
				// After 60 ticks, two bolts cross the center and the flash brightens by 16 alpha
				// per frame.
				if (finaleTicks > 60) {
					flashAlpha += 16;
					Sprites.drawLightning(g, 120, 150, 0, 0, 1, 4, GameCanvas.rand(10) < 2 ? -12796429 : -1);
					Sprites.drawLightning(g, 120, 150, 180, 300, 1, 4, GameCanvas.rand(10) < 2 ? -12796429 : -1);
					Sprites.drawFlash(g, 120, 150, flashAlpha);
				}
			} else if (finalePhase == 1) {
				g.setClip(0, 0, 240, 300);
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 300);
				finalePhase = 2;
			} else if (finalePhase == 2) {
				Sprites.drawRays(g, new int[] {-4915201, -10103082}, 120, 150, 0, 0, 0, 0, 0, 240, 300,
						GameCanvas.frame * 30 / 30);
				if (Sprites.images[24] != null) {
					g.drawImage(Sprites.images[24], 120, 150, 3);
				}
				// Pattern 0 draws three sparkles moving out toward the upper-left, upper-right and
				// lower-right; pattern 1 moves them up, down-left and right. Both move 5 pixels
				// per frame; past x 150 or y 187 they restart and the pattern alternates between 0
				// and 1.
				if (sparklePattern % 4 == 0) {
					Sprites.drawSparkle(g, 120 - sparkleX, 150 - sparkleY, 15, 7, 5, GameCanvas.frame * 6,
							0xff000000 | 66 - (183 + (sparkleX < 183 ? sparkleX : 183)) << 16
							| 16 - (114 + (sparkleX < 114 ? sparkleX : 114)) << 8);
					Sprites.drawSparkle(g, 120 + sparkleX, 150 - sparkleY, 15, 7, 5, GameCanvas.frame * 6,
							0xff000000 | 66 - (183 + (sparkleX < 183 ? sparkleX : 183)) << 14
							| 16 - (114 + (sparkleX < 114 ? sparkleX : 114)) << 8);
					Sprites.drawSparkle(g, 120 + sparkleX, 150 + sparkleY, 15, 7, 5, GameCanvas.frame * 6,
							0xff000000 | 66 - (183 + (sparkleX < 183 ? sparkleX : 183)) << 16
							| 16 - (114 + (sparkleX < 114 ? sparkleX : 114)) << 8);
					sparkleX += 5;
					sparkleY += 5;
				} else if (sparklePattern % 4 == 1) {
					Sprites.drawSparkle(g, 120, 150 - sparkleY, 15, 7, 5, GameCanvas.frame * 6,
							0xff000000 | 66 - (183 + (sparkleX < 183 ? sparkleX : 183)) << 16
							| 16 - (114 + (sparkleX < 114 ? sparkleX : 114)) << 8);
					Sprites.drawSparkle(g, 120 - sparkleX, 150 + sparkleY, 15, 7, 5, GameCanvas.frame * 6,
							0xff000000 | 66 - (183 + (sparkleX < 183 ? sparkleX : 183)) << 14
							| 16 - (114 + (sparkleX < 114 ? sparkleX : 114)) << 8);
					Sprites.drawSparkle(g, 120 + sparkleX, 150, 15, 7, 5, GameCanvas.frame * 6,
							0xff000000 | 66 - (183 + (sparkleX < 183 ? sparkleX : 183)) << 16
							| 16 - (114 + (sparkleX < 114 ? sparkleX : 114)) << 8);
					sparkleX += 5;
					sparkleY += 5;
				}
				if (sparkleX > 150 || sparkleY > 187) {
					sparkleX = 0;
					sparkleY = 0;
					sparklePattern = sparklePattern % 2 <= 0 ? sparklePattern + 1 : 0;
				}
				if (Progress.world < 5) {
					Sprites.draw(Sprites.worldFrames[Progress.world], 120, 150, 0);
				} else {
					g.drawImage(Sprites.images[22], 120, 150, 3);
				}
				if (flashAlpha > 0) {
					flashAlpha -= 32;
					Sprites.drawFlash(g, 120, 150, flashAlpha);
				}
			}
			GameCanvas.drawSoftKeys(g, finalePhase > 0 ? 0 : -1, -1);
			return;

		case 107:
			Progress.drawScenery(g);
			g.drawImage(Sprites.images[31], endingX1, 150, 3);
			g.drawImage(Sprites.images[32], endingX2, 150, 3);
			g.drawImage(Sprites.images[33], endingX3, 150, 3);
			Text.drawText(g, 1, GameCanvas.texts[62], 120 - (Text.stringWidth(1, GameCanvas.texts[62]) >> 1), 225, 64,
					endingChars);
			return;

		case 110:
			Sprites.drawBackdrop(g);
			drawFrame(g);
			Menu.paint(g, false);
			GameCanvas.drawSoftKeys(g, 0, -1);
			return;

		default:
			break;
		}
	}

	/**
	 * Reads every level of every world in file order, because the file has no index, and returns
	 * the one asked for. Each record is a rows byte, a cols byte, then the cells row by row. An
	 * IOException stops reading and leaves the unread levels null.
	 */
	private static byte[][] loadLevel(int world, int level) {
		DataInputStream dataInputStream = new DataInputStream(new DataInputStream(
				Circuit.app.getClass().getResourceAsStream("/stgcoords.dat")));
		byte levels[][][][] = new byte[6][20][][];
		try {
			for (int w = 0; w < Progress.unlocked.length; w++) {
				for (int i = 0; i < Progress.unlocked[w].length; i++) {
					byte rows = dataInputStream.readByte();
					byte cols = dataInputStream.readByte();
					levels[w][i] = new byte[cols][rows];
					for (int k = 0; k < rows; k++) {
						for (int j = 0; j < cols; j++) {
							levels[w][i][k][j] = dataInputStream.readByte();
						}
					}
				}
			}
			dataInputStream.close();
		} catch (IOException ex) {
		}
		return levels[world][level];
	}

	private static void addPathPoint() {
		// Appends the cursor to the selected color's path in its first free slot; when all 60
		// slots are full, the point is dropped. Requires selectedColor > 0.
		for (int i = 0; i < paths[selectedColor - 1].length; i++) {
			if (paths[selectedColor - 1][i][0] == -1 && paths[selectedColor - 1][i][1] == -1) {
				paths[selectedColor - 1][i][0] = cursorX;
				paths[selectedColor - 1][i][1] = cursorY;
				return;
			}
		}
	}

	/**
	 * Maintains the per-color move history, not the drawn trail. Mode 0 appends (x, y) to the
	 * first free slot unless it equals the newest entry. Mode 1 clears entries from the end back
	 * to and including the newest match for (x, y).
	 */
	private static void updateTrail(int color, int x, int y, int mode) {
		switch (mode) {
		case 0:
			for (int k = 0; k < moveHistory[color - 1][0].length; k++) {
				if (k > 0) {
					if (moveHistory[color - 1][0][k] == -1 && moveHistory[color - 1][1][k] == -1) {
						if (moveHistory[color - 1][0][k - 1] == x && moveHistory[color - 1][1][k - 1] == y) {
							return;
						}
						moveHistory[color - 1][0][k] = x;
						moveHistory[color - 1][1][k] = y;
						return;
					}
				} else if (moveHistory[color - 1][0][k] == -1 && moveHistory[color - 1][1][k] == -1) {
					moveHistory[color - 1][0][k] = x;
					moveHistory[color - 1][1][k] = y;
					return;
				}
			}
			return;

		case 1:
			// Walking from the end, each filled entry cleared takes one off moveCount, and if (x,
			// y) is not found the whole history is cleared. For example, with history A, B, C, D,
			// erasing at B clears D, C and B and lowers moveCount by 3.
			for (int k = moveHistory[color - 1][0].length - 1; k >= 0; k--) {
				if (k >= 0) {
					if (moveHistory[color - 1][0][k] == x && moveHistory[color - 1][1][k] == y) {
						if (moveHistory[color - 1][0][k] != -1) {
							moveCount--;
						}
						moveHistory[color - 1][0][k] = -1;
						moveHistory[color - 1][1][k] = -1;
						return;
					}
					if (moveHistory[color - 1][0][k] != -1) {
						moveCount--;
					}
					moveHistory[color - 1][0][k] = -1;
					moveHistory[color - 1][1][k] = -1;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Removes the c*10+1 next-step marks. The tests keep only codes above
	 * 10 that are odd, not a multiple of 5 and not 127, so start dots, goal dots, path cells (+2,
	 * +5) and blocks survive. Nothing happens in erase mode.
	 */
	private static void clearMarks() {
		if (drawMode) {
			for (int i = 0; i < connected.length; i++) {
				for (int j = 0; j < board.length; j++) {
					for (int k = 0; k < board[j].length; k++) {
						if (board[j][k] > 10 && board[j][k] % 5 != 0 && board[j][k] % 2 != 0
								&& board[j][k] % 10 != 0 && board[j][k] != 127) {
							board[j][k] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the newest point in the selected color's history and marks each empty orthogonal
	 * neighbor with c*10+1, which is what lets handleTap extend the path there. Only cells holding 0 are
	 * marked, so other paths and blocks never become candidates. With an empty history the found
	 * point is (-1, -1) and nothing is marked.
	 */
	private static void markNeighbors() {
		if (drawMode && selectedColor > 0) {
			// The newest entry is taken to be the one just before the first free slot. This relies
			// on entries having no gaps, which updateTrail keeps by appending to the first free
			// slot and only clearing from the end.
			for (int i = 0; i < moveHistory[selectedColor - 1][0].length; i++) {
				if (i + 1 < moveHistory[selectedColor - 1][0].length - 1
						&& moveHistory[selectedColor - 1][0][i + 1] == -1) {
					lastMoveX = moveHistory[selectedColor - 1][0][i];
					lastMoveY = moveHistory[selectedColor - 1][1][i];
					break;
				}
			}
			for (int j = 0; j < board.length; j++) {
				for (int k = 0; k < board[j].length; k++) {
					// Only the cell at (lastMoveX, lastMoveY) passes these tests; the other cells
					// are scanned but left unchanged. The right and lower bounds use board.length,
					// so the board is taken as square.
					if (k > 0 && board[j][k - 1] == 0 && k == lastMoveX && j == lastMoveY) {
						board[j][k - 1] = (byte) (selectedColor * 10 + 1);
					}
					if (k < board.length - 1 && board[j][k + 1] == 0 && k == lastMoveX && j == lastMoveY) {
						board[j][k + 1] = (byte) (selectedColor * 10 + 1);
					}
					if (j > 0 && board[j - 1][k] == 0 && k == lastMoveX && j == lastMoveY) {
						board[j - 1][k] = (byte) (selectedColor * 10 + 1);
					}
					if (j < board.length - 1 && board[j + 1][k] == 0 && k == lastMoveX && j == lastMoveY) {
						board[j + 1][k] = (byte) (selectedColor * 10 + 1);
					}
				}
			}
		}
	}

	/**
	 * Applies one tap at the cursor. In draw mode it selects a color, extends its path onto a
	 * marked neighbor, resumes from the path's tail, or connects at the goal. In erase mode it
	 * cuts the tapped path back from the tapped point. It also plays sounds, counts moves, drives
	 * the tutorial timers, and scores the level on the final connection.
	 */
	private static void handleTap() {
		if (drawMode) {
			if (board[cursorY][cursorX] == 127) {
				// A blocked tap sounds only once per cell.
				if (blockedX != cursorX || blockedY != cursorY) {
					Sound.playEffect((byte) 2);
				}
				blockedX = cursorX;
				blockedY = cursorY;
				return;
			}
			if (board[cursorY][cursorX] == 0) {
				selectedColor = -1;
				return;
			}
			// Start dot: selecting an open color rebuilds the marks around its path end and, if
			// the start dot is not yet in its path, adds it as the first point. A connected color
			// is selected, and nothing else happens.
			if (board[cursorY][cursorX] < 10) {
				selectedColor = board[cursorY][cursorX];
				if (!connected[board[cursorY][cursorX] - 1]) {
					// pathEnd is taken from the newest history entry at index 1 or later, so a
					// path holding only its start dot keeps the previous pathEnd.
					for (int i = moveHistory[selectedColor - 1][0].length - 1; i > 0; i--) {
						if (moveHistory[selectedColor - 1][0][i] != -1) {
							pathEndX = moveHistory[selectedColor - 1][0][i];
							pathEndY = moveHistory[selectedColor - 1][1][i];
							break;
						}
					}
					clearMarks();
					markNeighbors();
					selectedColor = board[cursorY][cursorX];
					int i = 0;
					// Walks the filled points: reaching the cursor means the dot is already in the
					// path and nothing is added, while reaching the first free slot adds the start
					// dot.
					while (i < paths[selectedColor - 1].length
							&& (paths[selectedColor - 1][i][0] != cursorX || paths[selectedColor - 1][i][1] != cursorY)) {
						if (paths[selectedColor - 1][i][0] != -1 || paths[selectedColor - 1][i][1] != -1) {
							i++;
							continue;
						}
						addPathPoint();
						updateTrail(selectedColor, cursorX, cursorY, 0);
						markNeighbors();
						moveCount++;
						addRipple(cursorX, cursorY);
						Sound.playEffect((byte) 3);
						// In the tutorial, adding the start dot completes steps 44 and 53.
						if (tutorialDone == 0) {
							if (tutorialStep == 53 || tutorialStep == 44) {
								stepTime = System.currentTimeMillis();
							}
							textTicks = 0;
							return;
						}
						break;
					}
					return;
				}
			} else if (board[cursorY][cursorX] >= 10) {
				if (selectedColor != -1 && !connected[selectedColor - 1]) {
					for (int i = moveHistory[selectedColor - 1][0].length - 1; i >= 0; i--) {
						if (i >= 0 && moveHistory[selectedColor - 1][0][i] != -1) {
							pathEndX = moveHistory[selectedColor - 1][0][i];
							pathEndY = moveHistory[selectedColor - 1][1][i];
							break;
						}
					}
				}
				if (Math.abs(cursorY - pathEndY) > 0 || Math.abs(cursorX - pathEndX) > 0
						|| Math.abs(cursorY - pathEndY) == 1 && Math.abs(cursorX - pathEndX) == 0
						|| Math.abs(cursorY - pathEndY) == 0 || Math.abs(cursorX - pathEndX) == 1) {
					for (int i = 0; i < connected.length; i++) {
						// Tapping any open path cell (+2) switches the selection to that cell's
						// color before the checks below.
						if ((i + 1) * 10 + 2 == board[cursorY][cursorX]) {
							selectedColor = i + 1;
						}
					}
					// A mark of the selected color becomes a path cell, is appended to the path
					// and history, and the marks move to the new end. For example, with color 2
					// selected, tapping a 21 turns it into 22.
					if (board[cursorY][cursorX] == selectedColor * 10 + 1) {
						board[cursorY][cursorX] = (byte) (selectedColor * 10 + 2);
						addRipple(cursorX, cursorY);
						addPathPoint();
						moveCount++;
						Sound.playEffect((byte) 3);
						clearMarks();
						pathEndX = cursorX;
						pathEndY = cursorY;
						updateTrail(selectedColor, cursorX, cursorY, 0);
						markNeighbors();
						return;
					}
					// Tapping the last point of the selected path rebuilds the marks around it so
					// drawing can continue; taps on earlier points change nothing.
					if (board[cursorY][cursorX] == selectedColor * 10 + 2) {
						for (int k = 0; k < paths[selectedColor - 1].length; k++) {
							if (k < paths[selectedColor - 1].length - 1
									&& paths[selectedColor - 1][k][0] == cursorX
									&& paths[selectedColor - 1][k][1] == cursorY
									&& paths[selectedColor - 1][k + 1][0] == -1
									&& paths[selectedColor - 1][k + 1][1] == -1) {
								for (int c = 0; c < connected.length; c++) {
									if ((c + 1) * 10 + 2 == board[cursorY][cursorX]) {
										clearMarks();
										selectedColor = c + 1;
										pathEndX = cursorX;
										pathEndY = cursorY;
										markNeighbors();
									}
								}
							}
						}
						return;
					}
					// Connected path cells (+5) are ignored. Anything other than an adjacent goal
					// of an open, selected color is refused with the blocked sound.
					if (board[cursorY][cursorX] != selectedColor * 10 + 5) {
						if (board[cursorY][cursorX] != selectedColor * 10 || connected[selectedColor - 1]
								|| (Math.abs(cursorY - pathEndY) != 1 || Math.abs(cursorX - pathEndX) != 0)
								&& (Math.abs(cursorY - pathEndY) != 0 || Math.abs(cursorX - pathEndX) != 1)) {
							if (blockedX != cursorX || blockedY != cursorY) {
								Sound.playEffect((byte) 2);
							}
							blockedX = cursorX;
							blockedY = cursorY;
							return;
						}
						// Connecting: the goal joins the path and history, every +2 cell of the
						// color becomes +5, and the selection is cleared. blockedX/Y are set so a
						// repeated tap on the goal stays silent.
						updateTrail(selectedColor, cursorX, cursorY, 0);
						addRipple(cursorX, cursorY);
						addPathPoint();
						moveCount++;
						Sound.playEffect((byte) 3);
						for (int row = 0; row < board.length; row++) {
							for (int col = 0; col < board[row].length; col++) {
								if (board[row][col] == selectedColor * 10 + 2) {
									board[row][col] = (byte) (selectedColor * 10 + 5);
								}
							}
						}
						connected[selectedColor - 1] = true;
						connectedCount++;
						clearMarks();
						selectedColor = -1;
						blockedX = cursorX;
						blockedY = cursorY;
						Sound.playEffect((byte) 5);
						GameCanvas.vibrate(500);
						if (tutorialDone == 0 && (tutorialStep == 57 || tutorialStep == 48)) {
							stepTime = System.currentTimeMillis();
						}
						// Last connection: record the best move count, count the empty cells, and
						// raise (never lower) the stars of a level already starred or unlocked.
						// Then unlock the next level or world, and start the clear animation.
						if (connectedCount == connected.length) {
							if (bestMoves[Progress.world][Progress.level] > moveCount
									|| bestMoves[Progress.world][Progress.level] == 0) {
								bestMoves[Progress.world][Progress.level] = (byte) moveCount;
							}
							emptyCells = countEmpty();
							if (Progress.stars[Progress.world][Progress.level] > 0
									|| Progress.unlocked[Progress.world][Progress.level] == 1) {
								// The thresholds use rows * cols / 5, which is 7 on a 6 by 6
								// board. There, 7 or more empty cells give 1 star, 2 to 6 give 2
								// stars, and 0 or 1 give 3 stars.
								if (emptyCells >= boardRows * boardCols / 5) {
									if (Progress.stars[Progress.world][Progress.level] <= 1) {
										Progress.stars[Progress.world][Progress.level] = 1;
									}
								} else if (emptyCells <= 1) {
									if (Progress.stars[Progress.world][Progress.level] <= 3) {
										Progress.stars[Progress.world][Progress.level] = 3;
									}
								} else if (emptyCells < boardRows * boardCols / 5
										&& Progress.stars[Progress.world][Progress.level] <= 2) {
									Progress.stars[Progress.world][Progress.level] = 2;
								}
							}
							// Worlds have 20 levels; clearing the last level opens the next world
							// and its first level instead, up to world 5.
							if (Progress.level + 1 < 20) {
								Progress.unlocked[Progress.world][Progress.level + 1] = 1;
								Storage.write("CIRCUITPLY", 0);
							} else if (Progress.world < 5) {
								Progress.worldUnlocked[Progress.world + 1] = 1;
								Progress.unlocked[Progress.world + 1][0] = 1;
								Storage.write("CIRCUITPLY", 0);
							}
							Sound.stopAll();
							Sound.playMusic((byte) 2, false, 0);
							GameCanvas.setState(104);
							return;
						}
					}
				}
			}
		} else {
			// Finds the color of the tapped cell. A path cell selects its color. A connected path
			// cell or a goal also disconnects the color and turns its +5 cells back to +2. A start
			// dot disconnects the color without recoloring anything. Blocks and empty cells leave
			// selectedColor as it was.
			for (int i = 0; i < connected.length && 127 != board[cursorY][cursorX]; i++) {
				if ((i + 1) * 10 + 2 == board[cursorY][cursorX]) {
					selectedColor = i + 1;
				} else if ((i + 1) * 10 + 5 == board[cursorY][cursorX]) {
					selectedColor = i + 1;
					if (connected[selectedColor - 1]) {
						connected[selectedColor - 1] = false;
						connectedCount--;
					}
					for (int row = 0; row < board.length; row++) {
						for (int col = 0; col < board[row].length; col++) {
							if (board[row][col] == selectedColor * 10 + 5) {
								board[row][col] = (byte) (selectedColor * 10 + 2);
							}
						}
					}
				} else if ((i + 1) * 10 == board[cursorY][cursorX]) {
					selectedColor = i + 1;
					if (connected[selectedColor - 1]) {
						connected[selectedColor - 1] = false;
						connectedCount--;
					}
					for (int row = 0; row < board.length; row++) {
						for (int col = 0; col < board[row].length; col++) {
							if (board[row][col] == selectedColor * 10 + 5) {
								board[row][col] = (byte) (selectedColor * 10 + 2);
							}
						}
					}
				} else if (i + 1 == board[cursorY][cursorX]) {
					selectedColor = i + 1;
					if (connected[selectedColor - 1]) {
						connected[selectedColor - 1] = false;
						connectedCount--;
					}
				}
			}

			// Cuts the selected path from the tapped point to its end: path cells go back to 0,
			// start and goal dots stay, and every removed point frees its slot. Tapping the start
			// dot therefore removes the whole path.
			if (selectedColor > 0) {
				int[][] path = paths[selectedColor - 1];
				for (int i = 0; i < path.length; i++) {
					if (path[i][0] == cursorX && path[i][1] == cursorY) {
						for (int j = i; j < path.length; j++) {
							if (path[j][0] != -1 && path[j][1] != -1
									&& (board[path[j][1]][path[j][0]] == selectedColor * 10 + 2
											|| board[path[j][1]][path[j][0]] == selectedColor * 10 + 5
											|| board[path[j][1]][path[j][0]] == selectedColor * 10
											|| board[path[j][1]][path[j][0]] == selectedColor)) {
								if (board[path[j][1]][path[j][0]] == selectedColor * 10 + 2
										|| board[path[j][1]][path[j][0]] == selectedColor * 10 + 5) {
									board[path[j][1]][path[j][0]] = 0;
								}
								path[j][0] = -1;
								path[j][1] = -1;
								if (tutorialDone == 0 && (tutorialStep == 55 || tutorialStep == 46)) {
									stepTime = System.currentTimeMillis();
								}
								if (j > 0) {
									pathEndX = path[j - 1][0];
									pathEndY = path[j - 1][1];
								}
							}
						}
					}
				}
				// The history is cut back to the tapped cell unless that cell is a goal or a mark.
				if (board[cursorY][cursorX] != selectedColor * 10 && board[cursorY][cursorX] != selectedColor * 10 + 1) {
					updateTrail(selectedColor, cursorX, cursorY, 1);
				}
				// Tapping a start dot or an empty cell drops the selection; the eraser animation
				// and sound run for every erase that has a color.
				if (board[cursorY][cursorX] < 10 && board[cursorY][cursorX] != -1) {
					selectedColor = -1;
				}
				eraseAnim = true;
				eraseStart = GameCanvas.frame;
				Sound.playEffect((byte) 4);
			}
		}
	}

	/**
	 * Counts cells equal to 0. Marks are cleared first so they count as empty, then rebuilt
	 * afterwards. In erase mode both calls do nothing, so any marks left on the board count as
	 * filled.
	 */
	private static int countEmpty() {
		int count = 0;
		clearMarks();
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] == 0) {
					count++;
				}
			}
		}
		markNeighbors();
		return count;
	}

	/**
	 * Draws the connection lights and every cell; it runs each frame and also sets pulseSize.
	 */
	private static void drawBoard(Painter g) {
		drawX = cellWidth;
		drawY = cellHeight;
		int frameHeight = Sprites.images[10].getHeight();
		// The light strip holds nine equal frames: an open color shows frame 0, and connected
		// color k shows frame k + 1. For k = 2 the strip is drawn one slot left of startX, which
		// places its fourth frame in the clip. The lights end at x 225.
		int slotWidth = Sprites.images[10].getWidth() / 9;
		int startX = 225 - slotWidth * colorCount;
		for (int k = 0; k < connected.length; k++) {
			g.setClip(startX + slotWidth * k, 1, slotWidth, frameHeight);
			// the strip is shifted so the clip shows the lit frame
			if (connected[k]) {
				g.drawImage(Sprites.images[10], startX - slotWidth, 1, 0);
			} else {
				g.drawImage(Sprites.images[10], startX + slotWidth * k, 1, 0);
			}
		}
		if (GameCanvas.isPointer(false, true)) {
			trailLength = trailLength;
		}
		g.setClip(0, 0, 240, 300);
		// Start dots pulse between dotSize and dotSize + dotSize / 3 - 1, one step every two
		// frames; with dotSize 16 the sizes run from 16 to 20.
		pulseSize = dotSize + (GameCanvas.frame >> 1) % (dotSize / 3);
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				switch (board[row][col]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					int color = board[row][col] - 1;
					// A connected color flashes by alternating its base and flash colors on even
					// frames.
					g.setColor(GameCanvas.frame % 2 == 0 && connected[color] ? flashColors[color] : colors[color]);
					g.fillRoundRect(drawX - (pulseSize >> 1), drawY - (pulseSize >> 1), pulseSize, pulseSize, pulseSize,
							pulseSize);
					if (tutorialDone == 0 && (tutorialStep == 44 || tutorialStep == 53)) {
						Sprites.draw(Sprites.handFrames[1], drawX, drawY - (Sprites.images[8].getWidth() >> 2) - 18 + bounce, 0);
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
				case 80: {
					int color = board[row][col] / 10 - 1;
					g.setColor(GameCanvas.frame % 2 == 0 && connected[color] ? flashColors[color] : colors[color]);
					g.fillRoundRect(drawX - (dotSize >> 1), drawY - (dotSize >> 1), dotSize, dotSize, dotSize, dotSize);
					break;
				}

				case 127:
					Sprites.draw(Sprites.blockFrames[(row + col) % 3], drawX, drawY, 0);
					break;

				default:
					break;
				}
				// The cell frame is drawn over every non-block cell, after any dot.
				if (board[row][col] != 127) {
					Sprites.draw(Sprites.cellFrames[0], drawX, drawY, 0);
				}
				drawX += cellWidth;
			}
			drawX = cellWidth;
			drawY += cellHeight;
		}
	}

	/**
	 * Draws the pen or eraser over the cursor cell, then the level label and, in states 101 and
	 * above, the rating gauge. It calls countEmpty every frame, which clears and rebuilds the
	 * draw-mode marks on board.
	 */
	private static void drawCursor(Painter g) {
		drawX = cellWidth;
		drawY = cellHeight;
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				if (cursorX == col && cursorY == row) {
					if (drawMode) {
						g.drawImage(Sprites.images[2], drawX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
								drawY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
					} else if (!eraseAnim) {
						Sprites.draw(Sprites.eraserFrames[0], drawX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
								drawY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
					} else if (GameCanvas.frame - eraseStart < 5) {
						Sprites.draw(Sprites.eraserFrames[1], drawX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
								drawY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
					} else if (GameCanvas.frame - eraseStart >= 5 && GameCanvas.frame - eraseStart < 10) {
						Sprites.draw(Sprites.eraserFrames[2], drawX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
								drawY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
					} else {
						eraseAnim = false;
						eraseStart = 0;
						Sprites.draw(Sprites.eraserFrames[0], drawX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
								drawY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
					}
					break;
				}
				drawX += cellWidth;
			}
			drawX = cellWidth;
			drawY += cellHeight;
		}

		g.drawImage(Sprites.images[28], 143, 300, 33);
		int labelY = 300 - Sprites.images[28].getHalfHeight();
		// The label is the first character of text 63, the world number, "/", the second
		// character, and the level number, both numbers 1-based.
		Text.drawText(g, 0, GameCanvas.texts[63].substring(0, 1) + (Progress.world + 1) + "/"
				+ GameCanvas.texts[63].substring(1, 2) + (Progress.level + 1), 143, labelY, 1, -1);
		// Only states 101 and above draw the gauge, so the tutorial (state 40) shows none.
		if (GameCanvas.state >= 101) {
			if ((emptyCells = countEmpty()) >= boardRows * boardCols / 5) {
				if (gaugeLevel != 1) {
					gaugeBlink = 0;
					previousGaugeLevel = gaugeLevel;
					gaugeLevel = 1;
					needleTarget = 320;
				}
				// For 20 frames after a tier change, the gauge switches to frame 1 on every other
				// pair of frames, but only when the tier moved in the direction each branch
				// checks.
				if (gaugeBlink < 20 && gaugeBlink % 4 >= 2 && previousGaugeLevel > gaugeLevel) {
					Sprites.draw(Sprites.gaugeFrames[1], Sprites.frameInfo[15][3], 300, 0);
				} else {
					Sprites.draw(Sprites.gaugeFrames[0], Sprites.frameInfo[15][3], 300, 0);
				}
				gaugeBlink++;
			} else if (emptyCells <= 1) {
				Sprites.draw(Sprites.gaugeFrames[2], Sprites.frameInfo[15][3], 300, 0);
				if (gaugeLevel != 3) {
					gaugeBlink = 0;
					previousGaugeLevel = gaugeLevel;
					gaugeLevel = 3;
					needleTarget = 128;
				}
				if (gaugeBlink < 20 && gaugeBlink % 4 >= 2 && previousGaugeLevel < gaugeLevel) {
					Sprites.draw(Sprites.gaugeFrames[1], Sprites.frameInfo[15][3], 300, 0);
				} else {
					Sprites.draw(Sprites.gaugeFrames[2], Sprites.frameInfo[15][3], 300, 0);
				}
				gaugeBlink++;
			} else if (emptyCells <= boardRows * boardCols / 5) {
				if (gaugeLevel != 2) {
					gaugeBlink = 0;
					previousGaugeLevel = gaugeLevel;
					gaugeLevel = 2;
					needleTarget = 224;
				}
				if (gaugeBlink < 20 && gaugeBlink % 4 >= 2) {
					if (previousGaugeLevel < gaugeLevel) {
						Sprites.draw(Sprites.gaugeFrames[0], Sprites.frameInfo[15][3], 300, 0);
					} else {
						Sprites.draw(Sprites.gaugeFrames[2], Sprites.frameInfo[15][3], 300, 0);
					}
				} else {
					Sprites.draw(Sprites.gaugeFrames[1], Sprites.frameInfo[15][3], 300, 0);
				}
				gaugeBlink++;
			}
			// The needle always moves exactly 5 steps, so it settles into a 5-step wobble: going
			// from 320 toward 128, it reaches 130 and then alternates between 125 and 130.
			if (needleAngle < needleTarget) {
				needleAngle += 5;
			} else {
				needleAngle -= 5;
			}
			// The needle length is half the dial image height; the triangle's tip points along
			// (sin, cos), and its base spans a quarter of that length to either side.
			int sin = Sprites.images[28].getHalfHeight() * Sprites.sinTable[needleAngle] >> 16;
			int cos = Sprites.images[28].getHalfHeight() * Sprites.sinTable[needleAngle + 127] >> 16;
			int centerX = Sprites.frameInfo[15][3] + (Sprites.frameInfo[48][3] >> 1);
			int centerY = 300 - (Sprites.frameInfo[Sprites.gaugeFrames[0]][4] >> 2) - 2;
			g.setRGB(255, 0, 0);
			g.fillTriangle(centerX + (cos >> 2), centerY - (sin >> 2), centerX + sin, centerY + cos, centerX - (cos >> 2),
					centerY + (sin >> 2));
		}
	}

	/**
	 * Draws and advances the level-clear intro over the board each frame, and ends it by clearing
	 * introRunning after 120 frames or 5 s.
	 */
	public static void drawIntro(Painter g) {
		if (introPhase == 0 || introPhase == 3 && flashTicks > 20) {
			// The banner grows by half its width plus 1 each frame: 0, 1, 2, 4, 7, 11, 17, 26, 40,
			// 61, 92, 139, 209, 314. After 13 frames it is clamped to 240 and phase 1 starts.
			bannerWidth += (bannerWidth >> 1) + 1;
		}
		if (flyTicks <= 120 && System.currentTimeMillis() - introStart <= 5000L) {
			flyTicks++;
			flashTicks++;
		} else {
			introRunning = false;
		}
		if (introPhase == 0 && bannerWidth >= 240) {
			introPhase++;
			bannerWidth = 240;
		}
		g.setColor(-15710893);
		if (introPhase == 0) {
			g.fillRect(0, 150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1), bannerWidth,
					Sprites.frameInfo[Sprites.bannerFrames[0]][4]);
		} else {
			g.fillRect(0, 150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1), 240,
					Sprites.frameInfo[Sprites.bannerFrames[0]][4]);
		}
		if (introPhase == 1) {
			boltEnd[0] += boltDrift;
			boltColor = GameCanvas.rand(10) < 2 ? -12796429 : -1;
			// Diagonal bolts meet at the center and switch pairs every 10 ticks: when flashTicks %
			// 20 is 11 to 19 they come from the top-left and bottom-right corners, and otherwise
			// from the other two.
			if (flashTicks % 20 > 10) {
				Sprites.drawLightning(g, 0, 0, 120, 150, boltWidth >> 1, 4, boltColor);
				Sprites.drawLightning(g, 240, 300, 120, 150, boltWidth >> 1, 4, boltColor);
			} else {
				Sprites.drawLightning(g, 240, 0, 120, 150, boltWidth >> 1, 4, boltColor);
				Sprites.drawLightning(g, 0, 300, 120, 150, boltWidth >> 1, 4, boltColor);
			}
		}
		if (introPhase == 1) {
			// The flash grows by 16 per frame. When it reaches 240 (15 frames from 0), one
			// translucent white frame is drawn, alpha is restored, and phase 2 starts with
			// flashTicks reset.
			if (flashAlpha < 240) {
				flashAlpha += 16;
				Sprites.drawFlash(g, 120, 150, flashAlpha);
				return;
			}
			g.setColor(-1426063361);
			g.fillRect(0, 0, 240, 300);
			g.setAlpha(255);
			introPhase = 2;
			flashTicks = 0;
			return;
		}
		if (introPhase == 2) {
			if (flashAlpha > 0) {
				flashAlpha -= 32;
				Sprites.drawFlash(g, 120, 150, flashAlpha);
			}
			boltEnd[0] += boltDrift;
			boltColor = GameCanvas.rand(10) < 2 ? -12796429 : -1;
			// For sides 1, 2, 3 and 5 from spawnBolt, the upper bolt runs from the banner to the
			// left edge and the lower bolt to the right edge; for the other sides they swap.
			if (boltSide != 1 && boltSide != 2 && boltSide != 3 && boltSide != 5) {
				Sprites.drawLightning(g, 120 + (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) - 20,
						150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 240,
						150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltWidth >> 1, 4, boltColor);
				Sprites.drawLightning(g, 120 - (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) + 20,
						150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 0,
						150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltWidth >> 1, 4, boltColor);
			} else {
				Sprites.drawLightning(g, 120 - (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) + 20,
						150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 0,
						150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltWidth >> 1, 4, boltColor);
				Sprites.drawLightning(g, 120 + (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) - 20,
						150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 240,
						150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltWidth >> 1, 4, boltColor);
			}
			// One intro frame per tick since phase 2 began, holding on the last of the 20.
			int frameIndex = Math.min(introFrames.length - 1, flashTicks * 30 / 30);
			Sprites.draw(introFrames[frameIndex], 120, 150, 0);
			Sprites.drawBolts(g, true);
		}
	}

	/**
	 * Outlines the selected color's marked cells next to the cursor, at the same positions
	 * cellCenters holds. Skipped when no open color is selected and during steps 44, 45, 53 and
	 * 54.
	 */
	private static void drawConnectors(Painter g) {
		if (selectedColor <= 0 || tutorialStep == 44 || tutorialStep == 53 || tutorialStep == 45 || tutorialStep == 54
				|| connected[selectedColor - 1])
			return;
		drawX = cellWidth;
		drawY = cellHeight;
		if (selectedColor > 0) {
			g.setColor(GameCanvas.frame % 2 == 0 ? flashColors[selectedColor - 1] : colors[selectedColor - 1]);
			if (cursorX > 0 && board[cursorY][cursorX - 1] == selectedColor * 10 + 1)
				g.drawRect((cursorX - 1) * cellWidth + drawX - (dotSize >> 1), cursorY * cellHeight + drawY
						- (dotSize >> 1), dotSize, dotSize);
			if (cursorX < board.length - 1 && board[cursorY][cursorX + 1] == selectedColor * 10 + 1)
				g.drawRect((cursorX + 1) * cellWidth + drawX - (dotSize >> 1), cursorY * cellHeight + drawY
						- (dotSize >> 1), dotSize, dotSize);
			if (cursorY > 0 && board[cursorY - 1][cursorX] == selectedColor * 10 + 1)
				g.drawRect(cursorX * cellWidth + drawX - (dotSize >> 1), (cursorY - 1)
						* cellHeight + drawY - (dotSize >> 1), dotSize, dotSize);
			if (cursorY < board.length - 1 && board[cursorY + 1][cursorX] == selectedColor * 10 + 1)
				g.drawRect(cursorX * cellWidth + drawX - (dotSize >> 1), (cursorY + 1)
						* cellHeight + drawY - (dotSize >> 1), dotSize, dotSize);
		}
	}

	/**
	 * Draws each color's wires between consecutive points, then a cell overlay on every point,
	 * then the active ripples.
	 */
	private static void drawPaths(Painter g) {
		if (selectedColor > 0)
			g.setColor(colors[selectedColor - 1]);
		for (int j = 0; j < paths.length; j++) {
			for (int i = 0; i < paths[j].length; i++) {
				if (paths[j][i][0] == -1 || i <= 0)
					continue;
				g.setColor(0);
				// A horizontal segment starts at the left cell's center and is one pitch long; a
				// vertical one starts half a wire below the upper cell's center. Each is drawn as
				// a double-width border, flashing when connected, under a core in the base color.
				if (paths[j][i - 1][0] < paths[j][i][0] && paths[j][i - 1][1] == paths[j][i][1]) {
					g.setColor(GameCanvas.frame % 2 == 0 && connected[j] ? flashColors[j] : colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0] - 1][0] - (wireWidth >> 1),
							cellCenters[paths[j][i][1]][paths[j][i][0]][1] - wireWidth, cellWidth, wireWidth << 1);
					g.setColor(colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0] - 1][0] - (wireWidth >> 1),
							cellCenters[paths[j][i][1]][paths[j][i][0]][1] - (wireWidth >> 1), cellWidth, wireWidth);
				}
				if (paths[j][i - 1][0] > paths[j][i][0] && paths[j][i - 1][1] == paths[j][i][1]) {
					g.setColor(GameCanvas.frame % 2 == 0 && connected[j] ? flashColors[j] : colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0]][0] - (wireWidth >> 1),
							cellCenters[paths[j][i][1]][paths[j][i][0]][1] - wireWidth, cellWidth, wireWidth << 1);
					g.setColor(colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0]][0] - (wireWidth >> 1),
							cellCenters[paths[j][i][1]][paths[j][i][0]][1] - (wireWidth >> 1), cellWidth, wireWidth);
				}
				if (paths[j][i - 1][0] == paths[j][i][0] && paths[j][i - 1][1] < paths[j][i][1]) {
					g.setColor(GameCanvas.frame % 2 == 0 && connected[j] ? flashColors[j] : colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0]][0] - wireWidth,
							cellCenters[paths[j][i][1] - 1][paths[j][i][0]][1] + (wireWidth >> 1), wireWidth << 1,
							cellHeight);
					g.setColor(colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0]][0] - (wireWidth >> 1),
							cellCenters[paths[j][i][1] - 1][paths[j][i][0]][1] + (wireWidth >> 1), wireWidth,
							cellHeight);
				}
				if (paths[j][i - 1][0] == paths[j][i][0] && paths[j][i - 1][1] > paths[j][i][1]) {
					g.setColor(GameCanvas.frame % 2 == 0 && connected[j] ? flashColors[j] : colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0]][0] - wireWidth,
							cellCenters[paths[j][i][1]][paths[j][i][0]][1] + (wireWidth >> 1), wireWidth << 1,
							cellHeight);
					g.setColor(colors[j]);
					g.fillRect(cellCenters[paths[j][i][1]][paths[j][i][0]][0] - (wireWidth >> 1),
							cellCenters[paths[j][i][1]][paths[j][i][0]][1] + (wireWidth >> 1), wireWidth,
							cellHeight);
				}
			}
		}

		for (int k = 0; k < paths.length; k++) {
			for (int j = 0; j < paths[k].length; j++) {
				if (paths[k][j][0] != -1) {
					Sprites.draw(Sprites.cellFrames[1], cellCenters[paths[k][j][1]][paths[k][j][0]][0],
							cellCenters[paths[k][j][1]][paths[k][j][0]][1], 0);
					if (tutorialDone == 0 && (tutorialStep == 46 || tutorialStep == 55)) {
						Sprites.draw(Sprites.handFrames[1], cellCenters[paths[k][j][1]][paths[k][j][0]][0],
								cellCenters[paths[k][j][1]][paths[k][j][0]][1] - (Sprites.images[8].getWidth() >> 2) - 18
										+ bounce, 0);
					}
					if (j > 0) {
						if (paths[k][j - 1][0] < paths[k][j][0] && paths[k][j - 1][1] == paths[k][j][1]) {
							Sprites.draw(Sprites.cellFrames[1], cellCenters[paths[k][j][1]][paths[k][j][0]][0],
									cellCenters[paths[k][j][1]][paths[k][j][0]][1], 0);
						}
						if (paths[k][j - 1][0] > paths[k][j][0] && paths[k][j - 1][1] == paths[k][j][1]) {
							Sprites.draw(Sprites.cellFrames[1], cellCenters[paths[k][j][1]][paths[k][j][0]][0],
									cellCenters[paths[k][j][1]][paths[k][j][0]][1], 0);
						}
						if (paths[k][j - 1][0] == paths[k][j][0] && paths[k][j - 1][1] < paths[k][j][1]) {
							Sprites.draw(Sprites.cellFrames[1], cellCenters[paths[k][j][1]][paths[k][j][0]][0],
									cellCenters[paths[k][j][1]][paths[k][j][0]][1], 0);
						}
						if (paths[k][j - 1][0] == paths[k][j][0] && paths[k][j - 1][1] > paths[k][j][1]) {
							Sprites.draw(Sprites.cellFrames[1], cellCenters[paths[k][j][1]][paths[k][j][0]][0],
									cellCenters[paths[k][j][1]][paths[k][j][0]][1], 0);
						}
					}
				}
			}
		}

		// Each active ripple advances one frame per draw and shows sprite 18 plus its offset;
		// after 20 frames its slot is freed.
		for (int l = 0; l < rippleActive.length; l++) {
			if (rippleActive[l]) {
				byte frameOffset = rippleFrames[ripples[l][2]];
				ripples[l][2]++;
				Sprites.draw(frameOffset + 18, cellCenters[ripples[l][1]][ripples[l][0]][0],
						cellCenters[ripples[l][1]][ripples[l][0]][1], 0);
				if (ripples[l][2] >= rippleFrames.length)
					rippleActive[l] = false;
			}
		}
	}

	/**
	 * Installs a list of text ids for the current state. The tutorial copies the texts and forces
	 * a rewrap, the result and finale screens set up Menu with spacing 300 / (rows + 2), and the
	 * pause screen builds its rows and option values.
	 */
	private static void setSequence(byte[][] items) {
		switch (GameCanvas.state) {
		case 40:
			currentMenu = items;
			messageLines[0] = "";
			for (int i = 0; i < items.length; i++)
				tutorialTexts[i] = GameCanvas.texts[items[i][0]];
			break;

		case 105:
		case 106: {
			int length = items.length;
			currentMenu = items;
			// Three result rows give a spacing of 300 / 5 = 60 pixels.
			int spacing = 300 / (length + 2);
			Menu.setup(GameCanvas.texts, currentMenu, null, menuTitles[GameCanvas.state - 100], (short) 120,
					(short) 150, 0, length, 3, GameCanvas.menuFont, 0, spacing);
			return;
		}

		case 110: {
			// The pause menu always has resume, sound and exit rows, plus a vibration row when
			// supported: 3 or 4 rows, spaced 300 / (rows + 3), which is 42 for 4 rows.
			int rowCount = 0;
			rowCount += 1;
			rowCount += 1;
			if (GameCanvas.vibraSupported)
				rowCount += 1;
			rowCount += 1;
			currentMenu = new byte[rowCount][];
			byte[] icons = new byte[rowCount];
			int rows = 0;

			icons[rows] = pauseMenuIcons[0];
			currentMenu[rows] = items[0];
			rows++;
			icons[rows] = pauseMenuIcons[1];
			currentMenu[rows] = items[1];
			rows++;
			if (GameCanvas.vibraSupported) {
				icons[rows] = pauseMenuIcons[2];
				currentMenu[rows] = items[2];
				rows++;
			}
			icons[rows] = pauseMenuIcons[3];
			currentMenu[rows] = items[3];
			rows++;
			int spacing = 300 / (rows + 3);
			Menu.setup(GameCanvas.texts, currentMenu, icons, (byte) -1, (short) 120, (short) 150, 0, rows, 3,
					GameCanvas.menuFont, 0, spacing);

			Menu.hasOptions = true;
			// Options use 0 for on, matching how updateState reads them.
			Menu.setValue(1, Sound.enabled ? 0 : 1);
			if (GameCanvas.vibraSupported) {
				Menu.setValue(2, GameCanvas.vibraOn ? 0 : 1);
				return;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Called every update in states 104 and 110. Once the interval has passed, it adds one bolt
	 * from a random screen edge toward the banner and picks the next interval of 1500 to 2500 ms.
	 */
	public static void spawnBolt() {
		long currentTime;
		if ((currentTime = System.currentTimeMillis()) - lastBoltTime > boltInterval) {
			lastBoltTime = currentTime;
			boltInterval = GameCanvas.randRange(1500, 2500);
			// The side is rand(3), plus 3 on odd frames: 0 is the top, 1 and 2 the upper left and
			// right edges, 3 and 5 the lower left and right edges, and 4 the bottom. Upper sides
			// aim above the banner's middle and lower sides below it.
			if ((boltSide = GameCanvas.rand(3) + GameCanvas.frame % 2 * 3) == 0) {
				boltStart[0] = 7 + GameCanvas.rand(113);
				boltStart[1] = 0;
				// The end x is 120 plus nextInt() % a quarter of the banner width; the remainder
				// can be negative, so the end lands on either side of center.
				boltEnd[0] = 120 + GameCanvas.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2);
				boltEnd[1] = 150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2);
			} else if (boltSide == 1) {
				boltStart[0] = 0;
				boltStart[1] = 9 + GameCanvas.rand(141);
				boltEnd[0] = 120 + GameCanvas.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2);
				boltEnd[1] = 150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
			} else if (boltSide == 2) {
				boltStart[0] = 240;
				boltStart[1] = 9 + GameCanvas.rand(141);
				boltEnd[0] = 120 + GameCanvas.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2);
				boltEnd[1] = 150 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
			} else if (boltSide == 3) {
				boltStart[0] = 0;
				boltStart[1] = 159 + GameCanvas.rand(141);
				boltEnd[0] = 120 + GameCanvas.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2);
				boltEnd[1] = 150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
			} else if (boltSide == 4) {
				boltStart[0] = 7 + GameCanvas.rand(113);
				boltStart[1] = 300;
				boltEnd[0] = 120 + GameCanvas.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2);
				boltEnd[1] = 150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
			} else if (boltSide == 5) {
				boltStart[0] = 240;
				boltStart[1] = 159 + GameCanvas.rand(141);
				boltEnd[0] = 120 + GameCanvas.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2);
				boltEnd[1] = 150 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
			}
			// The drift is negated when the end lies right of 120, so it points back toward the
			// center.
			boltDrift = GameCanvas.rand(1);
			if (boltEnd[0] > 120) {
				boltDrift = -boltDrift;
			}
			boltWidth = GameCanvas.randRange(4, 6);
			Sprites.addBolt(boltStart[0], boltStart[1], boltEnd[0], boltEnd[1], boltDrift, 0, boltWidth, true,
					GameCanvas.randRange(1500, 3000));
		}
	}

	/**
	 * Draws the panel shared by the results, intro end and pause screens: an inset fill, a bar on
	 * the selected Menu row or the level-cleared text when resultStep is 0, the panel image, and
	 * two bolts across its top.
	 */
	private static void drawFrame(Painter g) {
		g.setColor(2023911);
		g.fillRect(120 - (Sprites.images[25].getWidth() >> 1) + 15, 150 - (Sprites.images[25].getHeight() >> 1) + 37,
				Sprites.images[25].getWidth() - 30, Sprites.images[25].getHeight() - 37 - 18);
		if (resultStep == 1 || GameCanvas.state == 110) {
			g.setColor(-15710893);
			// Each bar is half a row tall and centered on its row's y.
			for (int i = 0; i < Menu.count; i++)
				if (i == Menu.selected)
					g.fillRect(120 - (Sprites.images[25].getWidth() >> 1) + 15,
							Menu.top + i * Menu.spacing - (Menu.spacing >> 2), Sprites.images[25].getWidth() - 30,
							Menu.spacing >> 1);
		} else if (resultStep == 0) {
			g.setColor(1066323);
			g.fillRect(30, 89, 180, 37);
			Text.drawText(g, GameCanvas.menuFont, (new StringBuffer()).append("").append(GameCanvas.texts[15])
					.append(" ").append(Progress.level + 1).toString(), 120, 103, 65, -1);
			Text.drawText(g, GameCanvas.menuFont, GameCanvas.texts[16], 120, 121, 65, -1);
		}
		g.drawImage(Sprites.images[25], 120, 150, 3);
		Sprites.drawLightning(g, 120 - Sprites.images[25].getHalfWidth() + 15, 150 - Sprites.images[25].getHalfHeight() + 9,
				120 + Sprites.images[25].getHalfWidth() - 15, 150 - Sprites.images[25].getHalfHeight() + 9, 1, 4,
				GameCanvas.rand(10) < 2 ? -12796429 : -1);
		Sprites.drawLightning(g, 120 + Sprites.images[25].getHalfWidth() - 15, 150 - Sprites.images[25].getHalfHeight() + 9,
				120 - Sprites.images[25].getHalfWidth() + 15, 150 - Sprites.images[25].getHalfHeight() + 9, 1, 4,
				GameCanvas.rand(10) < 2 ? -12796429 : -1);
	}

	/**
	 * Takes the first free slot of the eight; when all are busy, the ripple is skipped.
	 */
	private static void addRipple(int x, int y) {
		for (int i = 0; i < rippleActive.length; i++) {
			if (!rippleActive[i]) {
				ripples[i][0] = x;
				ripples[i][1] = y;
				ripples[i][2] = 0;
				rippleActive[i] = true;
				return;
			}
		}
	}
}
