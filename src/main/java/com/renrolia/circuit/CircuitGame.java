/*
 * Runs a grid puzzle where each color's start piece must be joined to its end by orthogonal wire
 * cells, with the tutorial, clear animation, menus, finale and credits around it. enterState
 * prepares a state, updateState handles input and timers, and paintState draws; all three switch
 * on the same state numbers and share static fields. Cells are bytes: starts 1 to 8, ends
 * color*10, hints color*10+1, wires color*10+2, finished wires color*10+5, obstacles 127.
 * handleTap applies each tap at the cursor, keeping grid, wireCells and pipePaths in step, and
 * requests state 104 once every color is joined.
 */
package com.renrolia.circuit;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.WrappedGraphics;

public final class CircuitGame {

    /**
     * Zeroed by handleTap and by closing the pause dialog; the label paint recomputes it from the
     * typing clock each time, so these resets only last until the next paint.
     */
    private static int revealCount;

    /**
     * Paints since the rating band last changed. During the first 20 of them, paints where
     * blinkTicks % 4 is 2 or 3 may show a second sprite, giving a short blink.
     */
    private static int blinkTicks = 0;
    /**
     * Rating band worked out by paintCursorAndMeter: 1 for many free cells, 2 for a few, 3 for
     * none. Each level starts at 3.
     */
    private static int ratingState = 0;
    /**
     * Band held before the latest change; comparing it with ratingState tells the blink which
     * sprite to alternate with.
     */
    private static int previousRatingState = 0;
    /**
     * Needle angle the meter heads for: 320 in band 1, 224 in band 2, 128 in band 3.
     */
    private static int meterTarget;
    /**
     * Current needle angle, also the index into SpriteSheet.sineTable. It moves 5 per paint and
     * starts each level at 320, so the needle swings toward 128 first.
     */
    private static int meterPosition;

    /**
     * Wheel slot for each finale sprite; each slot is shifted left by 6, so neighbouring slots lie
     * 64 table entries apart.
     */
    private static int[] wheelOrder = {5, 3, 7, 1, 4, 2, 6};
    /**
     * Drives both the radius and the rotation of the finale wheel; set to 512 when a level loads
     * and lowered during the first 120 ticks of state 106.
     */
    private static int phase = 768;
    private static boolean hasMore = true;

    /**
     * Board cells indexed [row][col]. Code throughout uses grid.length as the bound for columns
     * too, so boards are handled as square.
     */
    private static byte[][] grid;
    /**
     * Board size kept for the free-cell threshold gridRows * gridCols / 5 used by the rating and
     * the medals.
     */
    private static int gridRows = 0;
    private static int gridCols = 0;

    /**
     * True while drawing wires, false while erasing. The select key or button 0 flips it in play
     * and in some tutorial steps.
     */
    private static boolean editMode = true;
    /**
     * Fewest pieces each [world][level] was cleared with, stored as a byte cast of pieceCount; 0
     * means no clear yet.
     */
    public static byte[][] bestPieceCounts = new byte[6][20];

    /**
     * Cells added to paths. editPath decreases it when a path is cut, and it is stored as the
     * level's result.
     */
    private static int pieceCount = 0;

    /**
     * Tutorial texts copied from CircuitCanvas.langStrings by setStageLabels; indexes past the
     * current group list keep whatever an earlier call left there.
     */
    private static final String[] labels = new String[30];
    /**
     * Single-slot holder for the text on screen, passed to TextDraw as an array. Comparing it with
     * the wanted label lets the paint rewrap only when the text changes.
     */
    private static String[] labelBuffer = new String[1];
    /**
     * Line count from the last wrap, used to size the label box.
     */
    private static byte lineCount = 0;

    /**
     * Rows of the result menu as langStrings ids. updateState maps selection 0 to the next level,
     * 1 to reloading this level and 2 to state 6.
     */
    private static byte[][] resultGroups = {{17}, {18}, {23}};
    /**
     * Icon per options row, -1 for none; the entry at index 2 goes with the vibration row and is
     * skipped along with it.
     */
    private static byte[] optionIcons = {-1, 25, 21, -1};
    /**
     * Options rows as langStrings ids: row 0 returns to the previous state, row 1 is read for the
     * sound level, the two-id row for vibration, and the last row requests state 6.
     */
    private static byte[][] optionGroups = {{20}, {7, 8, 9, 10}, {4, 5}, {23}};
    /**
     * Texts for pointer devices: entries 0 to 4 are the pages labelIndex walks through, entry 5 is
     * the pause question and entries 7 and 8 its two answers.
     */
    private static byte[][] pointerTutorialGroups = {{54}, {56}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
    /**
     * Same layout for key-only devices; only the first two pages differ from the pointer list.
     */
    private static byte[][] keyTutorialGroups = {{53}, {55}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
    /**
     * Menu style per state, indexed by state - 100, so entries 5 and 6 serve states 105 and 106.
     */
    private static byte[] menuStyles = {-1, -1, -1, -1, -1, 15, 15};
    /**
     * Row groups last handed to CircuitBoard.setUp; for options it is a new array holding only the
     * rows the device supports.
     */
    private static byte[][] activeGroups;

    private static int[][] pathPoints;
    private static int pathLength = 0;
    /**
     * Per color, the path in drawing order as parallel column [0] and row [1] arrays of 50 slots,
     * -1 when free. editPath appends to and truncates it, and markConnectors reads its head.
     */
    private static int[][][] pipePaths;
    /**
     * Number of colors on the board, derived from the cell values when the level loads.
     */
    private static int colorCount = 0;
    /**
     * Color picked up for drawing or erasing, counted from 1; -1 means none. Arrays indexed by
     * color use heldColor - 1.
     */
    private static int heldColor = -1;
    /**
     * Per color, counted from 0, whether its end was reached; completedCount tracks the number of
     * true entries, and reaching completed.length clears the level.
     */
    public static boolean[] completed;
    public static int completedCount = 0;
    /**
     * Per color, up to 60 visited cells as {col, row} in placement order, {-1, -1} when free.
     * paintPaths draws segments between neighbouring entries, and erase mode clears from a tapped
     * entry to the end.
     */
    private static int[][][] wireCells;
    private static boolean levelComplete = false;

    /**
     * Cursor cell. Key moves stop at the board edges and play-state pointer taps are clamped, so
     * both stay within 0 to grid.length - 1.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Step inside tutorial state 40: 41 to 49 on pointer devices, 50 to 58 on key devices, 59 the
     * pause dialog; 0 otherwise.
     */
    private static int subState = 0;
    /**
     * Step to return to when the pause dialog closes.
     */
    private static int returnState = 0;
    /**
     * Millisecond time a tutorial action or the cursor practice started; 0 means not started.
     * While it is set, the action steps ignore input and advance once the delay runs out.
     */
    private static long holdStart;
    /**
     * Which key-practice move comes next: 0 up, 1 down, 2 right, 3 left. It also indexes
     * keyHintSprites and keySprites.
     */
    private static int tutorialStep;
    /**
     * Index into labels of the page shown; raised each time a page is confirmed.
     */
    private static int labelIndex;
    /**
     * 0 while tutorial timers and markers are live; 1 after the tutorial is finished or left, and
     * for levels whose state is 1. enterState resets it to 0 on every level load.
     */
    public static int tutorialMode = 0;
    /**
     * Vertical bob for tutorial prompt and marker sprites, stepped every 7th paint.
     */
    private static int wobble = 0;
    /**
     * Top of the label box. The pause dialog moves it so its box is centred on y 160; tutorial
     * pages reuse whatever value is left.
     */
    private static int labelY = 80;
    private static int labelWidth = 180;
    private static int labelHeight = 160;
    /**
     * Head of the held color's path, used for the adjacency test when an end piece is tapped.
     * Refreshed from pipePaths or from the last cut.
     */
    private static int lastCol;
    private static int lastRow;

    /**
     * Screen centre of each cell as [row][col][x, y]: column c sits at (c + 1) * cellW and row r
     * at (r + 1) * cellH.
     */
    private static int[][][] cellCenters;
    /**
     * Size of start and end pieces, about one and a half times the socket frame; the level setup
     * in enterState holds the formula.
     */
    private static int pieceSize = 0;
    /**
     * pieceSize plus a repeating offset, used for the pulsing start pieces.
     */
    private static int pulseSize;
    /**
     * Cell spacing: 294 pixels of height and 240 of width split into grid.length + 1 parts, so
     * half a cell stays free on each side of the board.
     */
    private static int cellH;
    private static int cellW;
    /**
     * Scratch coordinates walked cell by cell by paintBoard, paintCursorAndMeter and
     * paintConnectors; each resets them to the first cell before use.
     */
    private static int cellX;
    private static int cellY;

    /**
     * 0 shows the clear result with medals, 1 shows the result menu.
     */
    private static int resultStep = 0;
    /**
     * Sparkle offset from the screen centre in the finale, grown 5 per paint and reset when it
     * passes 150.
     */
    private static int burstX = 0;
    private static int burstY = 0;
    /**
     * Alternates between 0 and 1 each time the sparkle burst resets, switching between its two
     * layouts.
     */
    private static int burstFrame = 0;

    /**
     * Base fill per color, counted from 0, as packed RGB for setColor.
     */
    private static int[] pieceColors = {2105472, 16742400, 13369599, 14342103, 976142, 15219461, 1109756, 16580352};
    /**
     * Alternate fill shown on even paints for completed colors, so finished pieces and wires
     * flicker.
     */
    private static int[] pieceColorsLit = {6184570, 16301964, 15576573, 16381434, 11526063, 14789273, 12908795, 16185277};

    /**
     * Stage of paintIntro: 0 sweeps the bar, 1 flashes and fades in, 2 fades out and plays frames.
     */
    public static int introPhase = 0;
    /**
     * Width of the sweeping bar, grown in paintIntro by half of itself plus one each paint.
     */
    private static int introOffset = 0;
    /**
     * Start and target of the last flyer; during the intro flyerAt[0] also moves by flyerDrift
     * each paint.
     */
    private static int[] flyerFrom = new int[2];
    private static int[] flyerAt = new int[2];
    private static int flyerDrift = 0;
    /**
     * True while the intro runs; once paintIntro clears it, updateState leaves state 104 for 105.
     */
    private static boolean introActive = true;
    /**
     * Paints counted toward the intro's 120-tick limit.
     */
    private static int introTicks = 0;
    /**
     * Paints since the current intro stage began; reset to 0 on entering stage 2, where it indexes
     * introFrameIds.
     */
    private static int introFrames = 0;
    /**
     * Set when state 104 begins; the intro stops 5 s later at the latest.
     */
    public static long startTime = 0L;
    /**
     * Size picked by randomRange(4, 6) for each flyer; halved for the band width in paintIntro.
     */
    private static int flyerSize = 0;
    /**
     * Edge the last flyer came from, 0 to 5; stage 2 of paintIntro picks its band directions from
     * it.
     */
    private static int flyerKind = 0;
    /**
     * Sprite id per paint of the intro's last stage.
     */
    private static int[] introFrameIds = {52, 52, 53, 53, 53, 53, 53, 52, 52, 52, 54, 54, 54, 51, 51, 51, 54, 54, 54, 51};

    /**
     * Erase-mode cursor flash, started by handleTap; flashStart holds the paintCount it began at.
     */
    private static boolean flashActive = false;
    private static int flashStart = 0;
    /**
     * Finale stage: 0 the shrinking wheel, 1 one white frame, 2 the spiral and sparkles, 4 or more
     * leaves the finale.
     */
    private static int fadePhase = 0;
    /**
     * Update ticks spent in the finale; the wheel turns for the first 120 and stage 1 begins on
     * tick 120.
     */
    private static int fadeTicks = 0;

    /**
     * Credit image x positions. Each update closes the gap to slideTargetX by gap / slideDivisor,
     * using integer division.
     */
    private static int slideStartX;
    private static int slideX1;
    private static int slideX2;
    private static int slideX3;
    private static int slideTargetX;
    private static int slideDivisor;
    /**
     * Passed to drawString for the credits text; grows by one every 15 paints after 10.8 s until
     * it reaches the text's length.
     */
    private static int creditIndex;

    /**
     * Half-width of the gap opened in the level background; reset to 0 when a level loads.
     */
    private static int curtain = 0;
    /**
     * Path head found by markConnectors; its empty neighbours become hint cells.
     */
    private static int hintCol;
    private static int hintRow;
    private static int panelX;
    private static int panelY;
    /**
     * Board origin used to turn pointer coordinates into cell indexes.
     */
    private static int originX;
    private static int originY;
    private static int touchCol;
    private static int touchRow;
    /**
     * Empty cells left, counted by countEmpty; fewer free cells give a better rating and medal.
     */
    private static int freeCells;
    /**
     * Colour of the intro bands, chosen anew each paint.
     */
    private static int flashColor = 0;
    /**
     * Fade strength passed to drawFade; stepped up by 16 while fading in and down by 32 while
     * fading out. Shared by the intro and the finale.
     */
    private static int fadeAmount = 0;
    /**
     * Half of boardFrames[0]'s size, read once when the class initializes.
     */
    private static int wireWidth = SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][3] / 2;

    /**
     * Time of the last flyer and the random gap before the next. Both start at 0, so the first
     * spawnFlyers call spawns at once.
     */
    private static long lastFlyerTime;
    private static long flyerInterval;

    /**
     * Eight spark slots; sparkData holds {col, row, frame counter} for each.
     */
    private static boolean[] sparkActive = new boolean[8];
    private static int[][] sparkData = new int[8][3];

    /**
     * Frame offset for each paint of a spark: four frames held for five paints each, 20 paints in
     * all.
     */
    private static final byte[] sparkFrames = {
            0, 0, 0, 0, 0,
            1, 1, 1, 1, 1,
            2, 2, 2, 2, 2,
            3, 3, 3, 3, 3
    };

    /**
     * Sets up a state as it begins: builds the board, loads sprites and sounds and resets counters
     * for 101, and prepares labels, menus, particles or credit slides for 40, 104 to 107 and 110.
     * Other states need nothing here.
     */
    static void enterState(int state) {
        switch (state) {
            case 40:
                // Touch devices get pointerTutorialGroups and key-only devices keyTutorialGroups.
                if (!CircuitCanvas.pointerSupported) {
                    setStageLabels(keyTutorialGroups);
                } else {
                    setStageLabels(pointerTutorialGroups);
                }
                // The pause dialog in this state has two rows.
                CircuitBoard.cellCount = 2;
                tutorialStep = 0;
                labelIndex = 0;
                // Starts the typing clock for the first page; totalPausedMs is reused as that
                // clock throughout the tutorial.
                CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                break;
            case 101:
                // Frees earlier images, loads the set the board, meter and effects draw from, then
                // calls setSpritesReady(true).
                SpriteSheet.clearSprites();
                SpriteSheet.loadSprite(8);
                SpriteSheet.loadSprite(10);
                SpriteSheet.loadSprite(9);
                SpriteSheet.loadSprite(17);
                SpriteSheet.loadSprite(2);
                SpriteSheet.loadSprite(3);
                SpriteSheet.loadSprite(4);
                SpriteSheet.loadSprite(7);
                SpriteSheet.loadSprite(5);
                SpriteSheet.loadSprite(6);
                SpriteSheet.loadSprite(11);
                SpriteSheet.loadSprite(13);
                SpriteSheet.loadSprite(19);
                SpriteSheet.loadSprite(23);
                SpriteSheet.loadSprite(26);
                SpriteSheet.loadSprite(27);
                SpriteSheet.loadSprite(28);
                SpriteSheet.loadSprite(25);
                SpriteSheet.loadSprite(1);
                SpriteSheet.loadSprite(24);
                SpriteSheet.setSpritesReady(true);
                Sound.stopAll();
                Sound.play((byte) 1, true, 0);
                curtain = 0;
                tutorialMode = 0;
                SpriteSheet.resetEffects();
                blinkTicks = 0;
                // Each level starts in rating band 3 with the needle at 320, so the first paints
                // swing it toward 128.
                ratingState = 3;
                previousRatingState = 3;
                meterTarget = 128;
                meterPosition = 320;
                introPhase = 0;
                introOffset = 0;
                // loadLevel builds new arrays on every call, so cell changes from earlier play
                // never carry over.
                grid = loadLevel(CircuitScreen.currentWorld, CircuitScreen.currentLevel);
                // colorCount is the largest non-obstacle value divided by 10, so the highest end
                // piece decides it: ends running up to 40 give 4 colors.
                byte maxValue = 0;
                for (int row = 0; row < grid.length; row++) {
                    for (int col = 0; col < grid[0].length; col++) {
                        if ((grid[row][col] > maxValue) && (grid[row][col] != 127)) {
                            maxValue = grid[row][col];
                        }
                    }
                }
                colorCount = maxValue / 10;
                gridRows = grid.length;
                gridCols = grid[0].length;
                // Each color gets 60 wire nodes and 50 path slots; longer paths stop being
                // recorded.
                wireCells = new int[colorCount][60][2];
                pathPoints = new int[60][2];
                fadePhase = 0;
                introActive = true;
                introTicks = 0;
                // pieceSize is s + s/2, plus 1 when s/2 is odd, with s the socket frame's width: s
                // = 22 gives 22 + 11 + 1 = 34 and s = 20 gives 30. For even s the result is even.
                pieceSize = SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][3] + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][3] >> 1) + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][3] >> 1) % 2;
                // For a 5-row board cellW = 240 / 6 = 40 and cellH = 294 / 6 = 49, so centres run
                // 40 to 200 across and 49 to 245 down.
                cellW = 240 / (grid.length + 1);
                cellH = 294 / (grid.length + 1);
                cellX = cellW;
                cellY = cellH;
                // Centres are stored grid.length by grid.length and filled row by row, advancing x
                // by cellW and resetting it for each row.
                cellCenters = new int[grid.length][grid.length][2];
                for (int row = 0; row < cellCenters.length; row++) {
                    for (int col = 0; col < cellCenters[row].length; col++) {
                        cellCenters[row][col][0] = cellX;
                        cellCenters[row][col][1] = cellY;
                        cellX += cellW;
                    }
                    cellX = cellW;
                    cellY += cellH;
                }
                editMode = true;
                cursorCol = 0;
                // Cursor starts in the bottom-left cell.
                cursorRow = grid.length - 1;
                // Every path slot starts at -1, the free marker editPath looks for.
                pipePaths = new int[colorCount][2][50];
                for (int row = 0; row < pipePaths.length; row++) {
                    for (int col = 0; col < pipePaths[row][0].length; col++) {
                        pipePaths[row][0][col] = -1;
                        pipePaths[row][1][col] = -1;
                    }
                }
                levelComplete = false;
                completed = new boolean[colorCount];
                heldColor = -1;
                completedCount = 0;
                lastCol = 0;
                lastRow = 0;
                phase = 512;
                fadeTicks = 0;
                burstX = 0;
                burstY = 0;
                pieceCount = 0;
                // Clears any hint, wire or finished-wire code the level file holds, values above
                // 10 that are not multiples of 10, leaving starts, ends and obstacles in place.
                for (int row = 0; row < grid.length; row++) {
                    if (row < colorCount) {
                        completed[row] = false;
                    }
                    for (int col = 0; col < grid[row].length; col++) {
                        if (grid[row][col] > 10 && grid[row][col] % 10 != 0 && grid[row][col] != 127) {
                            grid[row][col] = 0;
                        }
                    }
                }
                // Every wire node starts free; recordMove fills the first {-1, -1} slot.
                for (int row = 0; row < wireCells.length; row++) {
                    for (int col = 0; col < wireCells[row].length; col++) {
                        wireCells[row][col][0] = -1;
                        wireCells[row][col][1] = -1;
                    }
                }
                // countEmpty calls clearHints, which reads completed, so this must follow its
                // allocation above.
                freeCells = countEmpty();
                clearHints();
                flashActive = false;
                hintCol = 0;
                hintRow = 0;
                panelX = 290;
                panelY = 210;
                // Origin used for pointer mapping; for 5 rows, cellW 40 and cellH 49 it is 15 + 40
                // / 2 = 35 across and 5 + 75 / 2 = 42 down.
                originX = 15 + (240 - cellW * grid.length) / 2;
                originY = 5 + (320 - cellH * grid.length) / 2;
                CircuitBoard.committed = true;
                // tutorialMode was reset to 0 above, so the first level of the first world always
                // opens the tutorial here, skipping the sound setup and menu read below.
                if (CircuitScreen.currentWorld == 0 && CircuitScreen.currentLevel == 0 && tutorialMode == 0) {
                    CircuitScreen.currentLevel = 0;
                    subState = CircuitCanvas.pointerSupported ? 41 : 50;
                    CircuitCanvas.requestState(40);
                    return;
                }
                // An unlocked level (state 1 in the level list) goes to play state 102 with
                // tutorialMode 1.
                if (CircuitScreen.cellStates[CircuitScreen.currentWorld][CircuitScreen.currentLevel] == 1) {
                    tutorialMode = 1;
                    CircuitCanvas.requestState(102);
                }
                // Sound effects are reloaded only while sound is enabled.
                if (Sound.enabled) {
                    Sound.unload();
                    Sound.load((byte) 0);
                    Sound.load((byte) 1);
                    Sound.load((byte) 2);
                    Sound.load((byte) 3);
                    Sound.load((byte) 4);
                    Sound.load((byte) 5);
                    Sound.prepare(6);
                }
                // currentLevel is read back from the level menu after the board has been built
                // from its earlier value.
                CircuitScreen.currentLevel = CircuitScreen.menu.getSelectedIndex();
                break;
            case 104:
                // The intro's 5 s limit counts from this time.
                startTime = System.currentTimeMillis();
                SpriteSheet.resetParticles();
                for (int i = 0; i < 32; i++) {
                    // Spawns 32 particles at one point with random velocity components;
                    // Random.nextInt() % n keeps the sign, giving ranges of -2559 to 2559 and
                    // -3327 to 3327. A particle takes the alternate colour when randomBelow(10) is
                    // below 2.
                    SpriteSheet.spawnParticle(30720, 40960, SpriteSheet.random.nextInt() % 2560, SpriteSheet.random.nextInt() % 3328, 0, 0, 10, 10, (byte) 15, CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1, (byte) 1);
                }
                break;
            case 105:
                resultStep = 0;
                // setStageLabels switches on CircuitCanvas.state, so the menu is built only when
                // that already reads 105.
                setStageLabels(resultGroups);
                // Moves the first menu row 20 pixels down and shrinks every row by 20.
                CircuitBoard.firstRowY += 20;
                CircuitBoard.rowHeight -= 20;
                Storage.access("CIRCUITPLY", 0);
                break;
            case 106:
                SpriteSheet.clearSprites();
                SpriteSheet.loadSprite(7);
                SpriteSheet.loadSprite(5);
                SpriteSheet.loadSprite(6);
                SpriteSheet.loadSprite(19);
                SpriteSheet.loadSprite(23);
                SpriteSheet.loadSprite(20);
                SpriteSheet.loadSprite(21);
                SpriteSheet.loadSprite(22);
                SpriteSheet.loadSprite(1);
                SpriteSheet.loadSprite(24);
                SpriteSheet.setSpritesReady(true);
                CircuitBoard.firstRowY += 20;
                CircuitBoard.rowHeight -= 20;
                break;
            case 107:
                SpriteSheet.clearSprites();
                SpriteSheet.loadSprite(1);
                SpriteSheet.loadSprite(31);
                SpriteSheet.loadSprite(32);
                SpriteSheet.loadSprite(33);
                SpriteSheet.setSpritesReady(false);
                // All three credit images start at x 240 plus sprite 31's width and ease toward x
                // 120.
                slideX1 = slideStartX = 240 + SpriteSheet.sprites[31].getWidth();
                slideX2 = slideStartX;
                slideX3 = slideStartX;
                slideTargetX = 120;
                creditIndex = 0;
                // With divisor 6, an image at 340 moves to 340 + (120 - 340) / 6 = 304 on the
                // first update; integer division stops it once the gap is under 6, so it rests
                // within 5 pixels of 120.
                slideDivisor = 6;
                Sound.stopAll();
                Sound.play((byte) 4, true, 0);
                // totalPausedMs doubles as the credits clock; the timings in updateState count
                // from here.
                CircuitCanvas.totalPausedMs = System.currentTimeMillis();
                break;
            case 110:
                setStageLabels(optionGroups);
                break;
            default:
                break;
        }
    }

    /**
     * Applies input and timed progress for the current state once per update. Input comes from
     * takeKey and consumeButton, and changes of screen go through requestState.
     */
    static void updateState() {
        switch (CircuitCanvas.state) {
            case 40:
                // Both step lists follow the same course: text page, cursor practice, text, place
                // the first wire from a start piece, text that switches to erase, cut that wire,
                // text that switches back, finish a path, closing text.
                switch (subState) {
                    case 41:
                    case 43:
                    case 50:
                    case 52:
                        // Any confirm turns the page; holdStart is cleared so the next action step
                        // starts waiting afresh.
                        if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
                            holdStart = 0L;
                            subState++;
                            labelIndex++;
                        }
                        break;

                    case 42:
                        // Pointer practice ends 4 s after the first cursor move, since only the
                        // first move sets holdStart.
                        if (holdStart > 0L && System.currentTimeMillis() - holdStart > 4000L) {
                            subState = 43;
                            holdStart = 0L;
                            break;
                        }
                        if (CircuitCanvas.pointerInRect(0, 0, 240, 280, false, true)) {
                            // The pointer must lie between the board origin and cellW *
                            // grid.length; adding half a cell rounds to the nearest centre, e.g. x
                            // 80 with originX 35 and cellW 40 gives (80 + 20 - 35) / 40 = 1.
                            if (CircuitCanvas.pointerX[0] >= originX && CircuitCanvas.pointerX[0] <= cellW * grid.length && CircuitCanvas.pointerY[0] >= originY && CircuitCanvas.pointerY[0] <= cellH * grid.length) {
                                cursorCol = (CircuitCanvas.pointerX[0] + (cellW >> 1) - originX) / cellW;
                                cursorRow = (CircuitCanvas.pointerY[0] + (cellH >> 1) - originY) / cellH;
                                if (holdStart == 0L) {
                                    holdStart = System.currentTimeMillis();
                                }
                            }
                        } else {
                            // An else-if chain, so one key move is taken per update.
                            if ((CircuitCanvas.takeKey((byte) 12, true) || CircuitCanvas.takeKey((byte) 0, true)) && cursorRow > 0) {
                                cursorRow--;
                                if (holdStart == 0L) {
                                    holdStart = System.currentTimeMillis();
                                }
                            } else if ((CircuitCanvas.takeKey((byte) 18, true) || CircuitCanvas.takeKey((byte) 1, true)) && cursorRow < grid.length - 1) {
                                cursorRow++;
                                if (holdStart == 0L) {
                                    holdStart = System.currentTimeMillis();
                                }
                            } else if ((CircuitCanvas.takeKey((byte) 16, true) || CircuitCanvas.takeKey((byte) 3, true)) && cursorCol < grid.length - 1) {
                                cursorCol++;
                                if (holdStart == 0L) {
                                    holdStart = System.currentTimeMillis();
                                }
                            } else if ((CircuitCanvas.takeKey((byte) 14, true) || CircuitCanvas.takeKey((byte) 2, true)) && cursorCol > 0) {
                                cursorCol--;
                                if (holdStart == 0L) {
                                    holdStart = System.currentTimeMillis();
                                }
                            }
                        }
                        break;

                    case 44:
                    case 46:
                        // While a finished action waits out its delay, taps are ignored.
                        if (holdStart == 0L) {
                            if (!CircuitCanvas.pointerInRect(0, 0, 240, 280, false, true)) {
                                touchCol = -1;
                                touchRow = -1;
                            } else if (CircuitCanvas.pointerX[0] >= originX && CircuitCanvas.pointerX[0] <= cellW * grid.length && CircuitCanvas.pointerY[0] >= originY && CircuitCanvas.pointerY[0] <= cellH * grid.length) {
                                cursorCol = (CircuitCanvas.pointerX[0] + (cellW >> 1) - originX) / cellW;
                                cursorRow = (CircuitCanvas.pointerY[0] + (cellH >> 1) - originY) / cellH;
                                // A tapped start piece becomes the held color before handleTap
                                // runs.
                                if (grid[cursorRow][cursorCol] != 0 && grid[cursorRow][cursorCol] < 10) {
                                    heldColor = grid[cursorRow][cursorCol];
                                }
                                handleTap();
                            }
                        }
                        // the key handling below also applies to the pointer steps
                    case 53:
                    case 55:
                        touchCol = -1;
                        touchRow = -1;
                        if (holdStart == 0L) {
                            // Separate ifs here, so two directions can move the cursor in one
                            // update, unlike the play state's chain.
                            if ((CircuitCanvas.takeKey((byte) 12, true) || CircuitCanvas.takeKey((byte) 0, true)) && cursorRow > 0) {
                                cursorRow--;
                            }
                            if ((CircuitCanvas.takeKey((byte) 14, true) || CircuitCanvas.takeKey((byte) 2, true)) && cursorCol > 0) {
                                cursorCol--;
                            }
                            if ((CircuitCanvas.takeKey((byte) 16, true) || CircuitCanvas.takeKey((byte) 3, true)) && cursorCol < grid.length - 1) {
                                cursorCol++;
                            }
                            if ((CircuitCanvas.takeKey((byte) 18, true) || CircuitCanvas.takeKey((byte) 1, true)) && cursorRow < grid.length - 1) {
                                cursorRow++;
                            }
                            if (CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.takeKey((byte) 4, true)) {
                                handleTap();
                            }
                        } else if (System.currentTimeMillis() - holdStart > 1200L) {
                            holdStart = 0L;
                            CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                            subState++;
                        }
                        break;

                    case 45:
                    case 47:
                    case 54:
                    case 56:
                        // Confirming these pages flips the mode: after placing a wire to erase,
                        // after cutting it back to edit.
                        if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.consumeButton(0)) {
                            subState++;
                            editMode = !editMode;
                            labelIndex++;
                        }
                        break;

                    case 48:
                        if (holdStart == 0L) {
                            if (!CircuitCanvas.pointerInRect(0, 0, 240, 280, false, true)) {
                                touchCol = -1;
                                touchRow = -1;
                            } else if (CircuitCanvas.pointerX[0] >= originX && CircuitCanvas.pointerX[0] <= cellW * grid.length && CircuitCanvas.pointerY[0] >= originY && CircuitCanvas.pointerY[0] <= cellH * grid.length) {
                                cursorCol = (CircuitCanvas.pointerX[0] + (cellW >> 1) - originX) / cellW;
                                cursorRow = (CircuitCanvas.pointerY[0] + (cellH >> 1) - originY) / cellH;
                                if (grid[cursorRow][cursorCol] != 0 && grid[cursorRow][cursorCol] < 10) {
                                    heldColor = grid[cursorRow][cursorCol];
                                }
                                handleTap();
                            }
                        }
                        // the key handling below also applies to the pointer step
                    case 57:
                        touchCol = -1;
                        touchRow = -1;
                        if (holdStart == 0L) {
                            // Here the player may switch modes freely while finishing the path.
                            if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.consumeButton(0)) {
                                editMode = !editMode;
                            }
                            if ((CircuitCanvas.takeKey((byte) 12, true) || CircuitCanvas.takeKey((byte) 0, true)) && cursorRow > 0) {
                                cursorRow--;
                            } else if ((CircuitCanvas.takeKey((byte) 14, true) || CircuitCanvas.takeKey((byte) 2, true)) && cursorCol > 0) {
                                cursorCol--;
                            } else if ((CircuitCanvas.takeKey((byte) 16, true) || CircuitCanvas.takeKey((byte) 3, true)) && cursorCol < grid.length - 1) {
                                cursorCol++;
                            } else if ((CircuitCanvas.takeKey((byte) 18, true) || CircuitCanvas.takeKey((byte) 1, true)) && cursorRow < grid.length - 1) {
                                cursorRow++;
                            }
                            if (CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.takeKey((byte) 4, true)) {
                                handleTap();
                            }
                        } else if (System.currentTimeMillis() - holdStart > 1200L) {
                            holdStart = 0L;
                            CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                            subState++;
                        }
                        break;

                    case 49:
                    case 58:
                        // Confirming the closing page ends the tutorial and opens play state 103
                        // on the same board; 103 has no setup in enterState, so the board is not
                        // reloaded.
                        if (!CircuitCanvas.takeKey((byte) 5, true) && !CircuitCanvas.takeKey((byte) 4, true) && !CircuitCanvas.takeKey((byte) 15, true) && !CircuitCanvas.consumeButton(0)) {
                            break;
                        }
                        tutorialMode = 1;
                        subState = 0;
                        Storage.access("CIRCUITPLY", 0);
                        CircuitCanvas.requestState(103);
                        break;

                    case 51:
                        // Each move counts only at its turn: up, down, right, then left. The
                        // cursor starts in the bottom-left cell, so every move in that order has
                        // room.
                        if ((CircuitCanvas.takeKey((byte) 12, true) || CircuitCanvas.takeKey((byte) 0, true)) && cursorRow > 0 && tutorialStep == 0) {
                            cursorRow--;
                            tutorialStep++;
                        }
                        if ((CircuitCanvas.takeKey((byte) 18, true) || CircuitCanvas.takeKey((byte) 1, true)) && cursorRow < grid.length - 1 && tutorialStep == 1) {
                            cursorRow++;
                            tutorialStep++;
                        }
                        if ((CircuitCanvas.takeKey((byte) 16, true) || CircuitCanvas.takeKey((byte) 3, true)) && cursorCol < grid.length - 1 && tutorialStep == 2) {
                            cursorCol++;
                            tutorialStep++;
                        }
                        if ((CircuitCanvas.takeKey((byte) 14, true) || CircuitCanvas.takeKey((byte) 2, true)) && cursorCol > 0 && tutorialStep == 3) {
                            cursorCol--;
                            // Restarts the typing clock for the next page.
                            CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                            subState = 52;
                        }
                        break;

                    case 59:
                        // The back key or button 1 closes the dialog and resumes the saved step.
                        if (!CircuitCanvas.takeKey((byte) 6, true) && !CircuitCanvas.consumeButton(1)) {
                            if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.consumeButton(0) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.takeKey((byte) 4, true)) {
                                // Row 0 resumes the saved step; row 1 leaves the tutorial for play
                                // state 103.
                                if (CircuitBoard.selectedCell == 0) {
                                    revealCount = 0;
                                    subState = returnState;
                                    break;
                                }
                                if (CircuitBoard.selectedCell == 1) {
                                    tutorialMode = 1;
                                    subState = 0;
                                    // Inside this branch selectedCell is 1, so the request is
                                    // always 103.
                                    CircuitCanvas.requestState(CircuitBoard.selectedCell == 0 ? 40 : 103);
                                    break;
                                }
                            } else {
                                // Other input goes to the dialog's menu; a committed choice acts
                                // like the confirm keys above.
                                CircuitBoard.update();
                                if (CircuitBoard.committed) {
                                    if (CircuitBoard.selectedCell == 0) {
                                        revealCount = 0;
                                        subState = returnState;
                                    } else if (CircuitBoard.selectedCell == 1) {
                                        tutorialMode = 1;
                                        subState = 0;
                                        CircuitCanvas.requestState(CircuitBoard.selectedCell == 0 ? 40 : 103);
                                    }
                                }
                            }
                        } else {
                            revealCount = 0;
                            subState = returnState;
                            break;
                        }
                        break;

                    default:
                        break;
                }
                // open the pause dialog from any tutorial step
                if (subState < 59 && (CircuitCanvas.takeKey((byte) 6, true) || CircuitCanvas.consumeButton(1))) {
                    // The menu flags are cleared and row 0 preselected so the dialog opens fresh
                    // each time.
                    returnState = subState;
                    CircuitBoard.committed = false;
                    CircuitBoard.selectionChanged = false;
                    CircuitBoard.valueChanged = false;
                    CircuitBoard.selectedCell = 0;
                    subState = 59;
                }
                break;

            case 102:
            case 103:
                if (CircuitCanvas.pointerTap(false, true)) {
                    pathLength = pathLength;
                }
                // Input waits until the opening curtain is fully open; curtain reaches 126 after 18
                // paints of +7.
                if (curtain >= 120) {
                    // Taps above the button bar pick the nearest cell, clamped to the board, and
                    // act at once.
                    if (CircuitCanvas.pointerInRect(0, 0, 240, 320 - CircuitCanvas.buttonSize, false, true)) {
                        cursorCol = (CircuitCanvas.pointerX[0] + (cellW >> 1) - originX) / cellW;
                        cursorRow = (CircuitCanvas.pointerY[0] + (cellH >> 1) - originY) / cellH;
                        cursorCol = Math.min(grid.length - 1, Math.max(0, cursorCol));
                        cursorRow = Math.min(grid.length - 1, Math.max(0, cursorRow));
                        handleTap();
                    } else {
                        touchCol = -1;
                        touchRow = -1;
                        // Mode toggle in the key path; the second check below also clears
                        // heldColor.
                        if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.consumeButton(0)) {
                            editMode = !editMode;
                        }
                        // An else-if chain, so at most one move per update.
                        if ((CircuitCanvas.takeKey((byte) 12, true) || CircuitCanvas.takeKey((byte) 0, true)) && cursorRow > 0) {
                            cursorRow--;
                        } else if ((CircuitCanvas.takeKey((byte) 14, true) || CircuitCanvas.takeKey((byte) 2, true)) && cursorCol > 0) {
                            cursorCol--;
                        } else if ((CircuitCanvas.takeKey((byte) 16, true) || CircuitCanvas.takeKey((byte) 3, true)) && cursorCol < grid.length - 1) {
                            cursorCol++;
                        } else if ((CircuitCanvas.takeKey((byte) 18, true) || CircuitCanvas.takeKey((byte) 1, true)) && cursorRow < grid.length - 1) {
                            cursorRow++;
                        }
                        // Returning skips the back and mode checks below for this update.
                        if (CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.takeKey((byte) 4, true)) {
                            handleTap();
                            return;
                        }
                    }
                    // Back opens the options menu; its first row returns to the state saved in
                    // previousState.
                    if (CircuitCanvas.takeKey((byte) 6, true) || CircuitCanvas.consumeButton(1)) {
                        CircuitCanvas.previousState = CircuitCanvas.state;
                        CircuitCanvas.requestState(110);
                    }
                    // Besides flipping the mode, this clears heldColor and, when edit mode
                    // results, runs handleTap at the cursor.
                    if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.consumeButton(0)) {
                        editMode = !editMode;
                        heldColor = -1;
                        if (editMode) {
                            handleTap();
                            return;
                        }
                    }

                }
                break;

            case 104:
                // Leaves the clear animation once paintIntro has ended it; until then flyers keep
                // spawning.
                if (!introActive) {
                    CircuitCanvas.requestState(105);
                    CircuitScreen.computeRowTotals();
                    return;
                }
                spawnFlyers();
                break;

            case 105:
                if (resultStep == 0) {
                    if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
                        resultStep = 1;
                        return;
                    }
                } else if (resultStep == 1) {
                    CircuitBoard.update();
                    if (CircuitBoard.committed) {
                        if (CircuitBoard.selectedCell == 0) {
                            // Row 0 goes to the next level while one exists in this world, else to
                            // the world finale 106; with 20 levels, level index 19 leads to 106.
                            if (CircuitScreen.currentLevel + 1 < CircuitScreen.cellStates[CircuitScreen.currentWorld].length) {
                                CircuitScreen.currentLevel++;
                                CircuitCanvas.requestState(101);
                                CircuitBoard.committed = false;
                            } else {
                                CircuitCanvas.requestState(106);
                                CircuitBoard.committed = false;
                            }
                        }

                        if (CircuitBoard.selectedCell == 1) {
                            // currentLevel is unchanged, so the same level reloads.
                            CircuitCanvas.requestState(101);
                        }

                        if (CircuitBoard.selectedCell == 2) {
                            CircuitCanvas.requestState(6);
                            return;
                        }
                    }
                }
                break;

            case 106:
                // A confirm while fadePhase is 1 to 3 ends the finale.
                if (fadePhase > 0 && fadePhase < 4 && (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0))) {
                    fadePhase = 4;
                    return;
                }
                if (++fadeTicks <= 120) {
                    // The step is min(8, phase / 16 + 1); the * 30 / 30 leaves it unchanged. From
                    // 512 it drops 8 per tick down to 112 after 50 ticks, then in smaller steps.
                    phase -= Math.min(8, phase / 16 + 1) * 30 / 30;
                }
                // Only tick 120 advances the stage; after paintState's single white frame moves it
                // to 2, only a confirm brings it to 4.
                if (fadeTicks == 120) {
                    fadePhase++;
                }
                if (fadePhase >= 4) {
                    // World index 5 goes to the credits 107 and keeps its index; earlier worlds go
                    // to state 12 with the next world selected.
                    CircuitCanvas.requestState(CircuitScreen.currentWorld == 5 ? 107 : 12);
                    if (CircuitScreen.currentWorld < 5) {
                        CircuitScreen.currentWorld++;
                    }
                    CircuitScreen.currentLevel = 0;
                } else {
                    Storage.access("CIRCUITPLY", 0);
                }
                break;

            case 107:
                // Credits timing from totalPausedMs: image 1 slides at once, image 2 after 3.6 s,
                // image 3 after 7.2 s, the text grows after 10.8 s, and state 6 follows at 18 s.
                if (System.currentTimeMillis() < CircuitCanvas.totalPausedMs + 18000L) {
                    slideX1 += (slideTargetX - slideX1) / slideDivisor;
                    if (System.currentTimeMillis() > CircuitCanvas.totalPausedMs + 3600L) {
                        slideX2 += (slideTargetX - slideX2) / slideDivisor;
                    }
                    if (System.currentTimeMillis() > CircuitCanvas.totalPausedMs + 7200L) {
                        slideX3 += (slideTargetX - slideX3) / slideDivisor;
                    }
                    // Grows on paints where paintCount % 15 is 1 and stops at the text's length.
                    if (System.currentTimeMillis() > CircuitCanvas.totalPausedMs + 10800L && creditIndex < CircuitCanvas.langStrings[62].length() && CircuitCanvas.paintCount % 15 == 1) {
                        creditIndex++;
                    }
                    return;
                }
                CircuitCanvas.requestState(6);
                break;

            case 110:
                spawnFlyers();
                CircuitBoard.update();
                if (CircuitBoard.committed) {
                    // Row 0 returns to the state that opened the menu; the last row requests state
                    // 6. The row count depends on vibration support, so the last row is 2 or 3.
                    if (CircuitBoard.selectedCell == 0) {
                        CircuitCanvas.requestState(CircuitCanvas.previousState);
                    }
                    if (CircuitBoard.selectedCell == CircuitBoard.cellCount - 1) {
                        CircuitCanvas.requestState(6);
                    }
                    CircuitBoard.committed = false;
                } else if (CircuitBoard.valueChanged) {
                    if (CircuitBoard.selectedCell == 1) {
                        // Sound treats choice 0 as off, while vibration treats choice 0 as on,
                        // matching setValue(2, vibrateEnabled ? 0 : 1).
                        Sound.enabled = CircuitBoard.choiceIndices[CircuitBoard.selectedCell] != 0;
                        Sound.level = CircuitBoard.choiceIndices[CircuitBoard.selectedCell];
                        if (Sound.enabled) {
                            Sound.stopAll();
                            Sound.play((byte) 1, true, 0);
                        } else {
                            Sound.stopAll();
                        }
                    }
                    // Row 2 is the vibration row only when vibration is supported; without it row
                    // 2 is the last row, handled above.
                    if (CircuitCanvas.vibrateSupported) {
                        if (CircuitBoard.selectedCell == 2) {
                            // Assignment inside the test: choice 0 turns vibration on and triggers
                            // vibrate(150), choice 1 turns it off.
                            if (CircuitCanvas.vibrateEnabled = CircuitBoard.choiceIndices[2] == 0) {
                                CircuitCanvas.vibrate(150);
                            }
                            Storage.access("CIRCUITSYS", 0);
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
     * Draws the current state each paint. Board states paint in layers: background, board, hint
     * outlines in edit mode, wires, cursor and meter, then page boxes, transitions and the
     * curtain.
     */
    static void paintState(WrappedGraphics g) {
        switch (CircuitCanvas.state) {
            case 40:
                // Starting at 0, wobble climbs one step every 7 paints up to 7, then alternates
                // between 6 and 7.
                if (wobble < 7 && CircuitCanvas.paintCount % 7 == 0) {
                    wobble++;
                } else if (wobble > -7 && CircuitCanvas.paintCount % 7 == 0) {
                    wobble--;
                }
                SpriteSheet.drawBackground(g);
                // The board exists only after state 101 built it.
                if (grid != null) {
                    paintBoard(g);
                    if (editMode) {
                        paintConnectors(g);
                    }
                    paintPaths(g);
                    paintCursorAndMeter(g);
                }
                switch (subState) {
                    case 41:
                    case 50:
                    case 43:
                    case 52:
                    case 49:
                    case 58:
                    case 45:
                    case 54:
                    case 47:
                    case 56:
                        if (labels[0] != null) {
                            // Rewraps only when the wanted page changes; the box is one line
                            // taller than the wrapped text.
                            if (!labelBuffer[0].equals(labels[labelIndex])) {
                                labelBuffer[0] = labels[labelIndex].toString();
                                lineCount = TextDraw.wrapLines(labelBuffer, 150, 0);
                                labelHeight = TextDraw.fontHeights[0] * (lineCount + 1);
                            }
                            g.setColor(1066323);
                            g.fillRoundRect(30, labelY, labelWidth, labelHeight, 15, 15);
                            // revealCount is the time since totalPausedMs in 50 ms units,
                            // capped at 9999, and is passed to drawTyped every paint.
                            revealCount = (int) Math.min(9999L, (CircuitCanvas.now - CircuitCanvas.totalPausedMs) / 50L);
                            TextDraw.drawTyped(g, 1, labelBuffer, 37, labelY + 10, labelWidth - 7, TextDraw.lineHeight(1), 4, 16, revealCount, false);
                        }
                        // The prompt sprite is the same on every page; only drawTransition's first
                        // argument differs: 0 on plain pages, 10 while in edit mode and 9 in erase
                        // mode, the same values the play state uses.
                        switch (subState) {
                            case 41:
                            case 50:
                                SpriteSheet.drawSprite(SpriteSheet.keySprites[1], 30, 220 + wobble, 0);
                                CircuitCanvas.drawTransition(g, 0, 8);
                                break;
                            case 43:
                            case 52:
                            case 49:
                            case 58:
                                SpriteSheet.drawSprite(SpriteSheet.keySprites[1], 30, 220 + wobble, 0);
                                CircuitCanvas.drawTransition(g, 0, 8);
                                break;
                            case 45:
                            case 54:
                                SpriteSheet.drawSprite(SpriteSheet.keySprites[1], 30, 220 + wobble, 0);
                                CircuitCanvas.drawTransition(g, 10, 8);
                                break;
                            case 47:
                            case 56:
                                SpriteSheet.drawSprite(SpriteSheet.keySprites[1], 30, 220 + wobble, 0);
                                CircuitCanvas.drawTransition(g, 9, 8);
                                break;
                        }
                        break;
                    case 51:
                    case 42:
                        // Key devices see the hint for the pending move, picked by tutorialStep.
                        // These steps fall through to the cases below.
                        if (!CircuitCanvas.pointerSupported) {
                            if (SpriteSheet.sprites[9] != null) {
                                SpriteSheet.drawSprite(SpriteSheet.keyHintSprites[tutorialStep], 30, 160 - SpriteSheet.sprites[8].getHeight() - SpriteSheet.sprites[9].getHeight() + wobble, 0);
                            }
                            SpriteSheet.drawSprite(SpriteSheet.keySprites[tutorialStep], 30, 160 - SpriteSheet.sprites[8].getHeight() + wobble, 0);
                        }

                    // Falls through to the transition choice below.
                    case 53:
                    case 57:
                    case 44:
                    case 48:
                        g.setColor(7194847);
                        g.setClip(0, 0, 240, 320);
                        hasMore = true;
                        for (int i = pathLength - 1; i > 0 && hasMore; i--) {
                            if (i > 0) {
                                if (pathPoints[i] == null || pathPoints[i - 1] == null || pathPoints[i][0] == -1 || pathPoints[i - 1][0] == -1) {
                                    hasMore = false;
                                } else {
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1], pathPoints[i - 1][0], pathPoints[i - 1][1]);
                                    switch (i % 4) {
                                        case 0:
                                            g.drawLine(pathPoints[i][0] + 1, pathPoints[i][1], pathPoints[i - 1][0] + 1, pathPoints[i - 1][1]);
                                            g.drawLine(pathPoints[i][0] - 2, pathPoints[i][1], pathPoints[i - 1][0] - 2, pathPoints[i - 1][1]);
                                            break;

                                        case 1:
                                            g.drawLine(pathPoints[i][0] - 1, pathPoints[i][1], pathPoints[i - 1][0] - 1, pathPoints[i - 1][1]);
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] + 2, pathPoints[i - 1][0], pathPoints[i - 1][1] + 2);
                                            break;

                                        case 2:
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] + 1, pathPoints[i - 1][0], pathPoints[i - 1][1] + 1);
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] - 2, pathPoints[i - 1][0], pathPoints[i - 1][1] - 2);
                                            break;

                                        case 3:
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] - 1, pathPoints[i - 1][0], pathPoints[i - 1][1] - 1);
                                            g.drawLine(pathPoints[i][0] + 2, pathPoints[i][1], pathPoints[i - 1][0] + 2, pathPoints[i - 1][1]);
                                            break;
                                    }
                                }
                            }
                        }

                    case 46:
                    case 55:
                        // Only the finishing steps show the current mode; the other steps in this
                        // chain pass -1.
                        if (subState == 48 || subState == 57) {
                            if (editMode) {
                                CircuitCanvas.drawTransition(g, 10, 8);
                            } else {
                                CircuitCanvas.drawTransition(g, 9, 8);
                            }
                        } else {
                            CircuitCanvas.drawTransition(g, -1, 8);
                        }
                        break;
                    case 59:
                        // Wraps and sizes the dialog once. Example: font height 12 and 3 lines
                        // give labelHeight 12 * 4 * 2 = 96, labelY 112, rowHeight 24, firstRowY
                        // 172 and a box 172 + 48 - 112 = 108 tall.
                        if (!labelBuffer[0].equals(labels[5])) {
                            labelBuffer[0] = labels[5];
                            lineCount = TextDraw.wrapLines(labelBuffer, 150, 1);
                            labelHeight = TextDraw.fontHeights[0] * (lineCount + 1) << 1;
                            labelY = 160 - (labelHeight >> 1);
                            CircuitBoard.rowHeight = labelHeight >> 2;
                            CircuitBoard.firstRowY = 160 + (CircuitBoard.rowHeight >> 1);
                            CircuitBoard.cellCount = 2;
                        }
                        g.setColor(1066323);
                        g.fillRoundRect(30, labelY, labelWidth, CircuitBoard.firstRowY + CircuitBoard.rowHeight + CircuitBoard.rowHeight - labelY, 15, 15);
                        revealCount = (int) Math.min(9999L, (CircuitCanvas.now - CircuitCanvas.totalPausedMs) / 50L);
                        TextDraw.drawTyped(g, 1, labelBuffer, 30 + (labelWidth >> 1), labelY + (labelHeight >> 2), labelWidth - 7, TextDraw.lineHeight(1), 1, 2, revealCount++, false);
                        // Highlight bar over the selected row; it is half a row tall when
                        // TextDraw.mode() is 1.
                        int markerY = CircuitBoard.firstRowY + (CircuitBoard.selectedCell == 1 ? CircuitBoard.rowHeight : 0);
                        int markerHeight = TextDraw.mode() != 1 ? CircuitBoard.rowHeight : CircuitBoard.rowHeight >> 1;
                        g.setColor(-14155777);
                        g.fillRect(30, markerY - (markerHeight >> 1), labelWidth, markerHeight);
                        // The selected row is drawn with font 0 and the other row with font 1.
                        TextDraw.drawString(g, CircuitBoard.selectedCell == 1 ? 1 : 0, labels[7], 120, CircuitBoard.firstRowY, 3, -1);
                        TextDraw.drawString(g, CircuitBoard.selectedCell == 0 ? 1 : 0, labels[8], 120, CircuitBoard.firstRowY + CircuitBoard.rowHeight, 3, -1);
                        CircuitCanvas.drawTransition(g, 0, 2);
                        break;
                    default:
                        break;
                }

                // Curtain: the level background is painted outside a gap 2*curtain wide, centered at
                // x 120. curtain grows 7 per paint until it is at least 120, leaving the board fully
                // visible.
                g.setClip(0, 0, 120 - curtain, 320);
                CircuitScreen.paintBackground(g);
                g.setClip(120 + curtain, 0, 240, 320);
                CircuitScreen.paintBackground(g);
                g.setClip(0, 0, 240, 320);
                if (curtain < 120) {
                    curtain += 7;
                }
                break;

            case 101:
                SpriteSheet.drawBackground(g);
                CircuitCanvas.drawTransition(g, 0, 2);
                break;

            case 102:
            case 103:
                SpriteSheet.drawBackground(g);
                if (grid != null) {
                    paintBoard(g);
                }
                if (editMode) {
                    paintConnectors(g);
                }
                paintPaths(g);
                paintCursorAndMeter(g);
                g.setColor(7194847);
                g.setClip(0, 0, 240, 320);
                hasMore = true;
                for (int i = pathLength - 1; i > 0 && hasMore; i--) {
                    if (i > 0) {
                        if (pathPoints[i] == null || pathPoints[i - 1] == null || pathPoints[i][0] == -1 || pathPoints[i - 1][0] == -1) {
                            hasMore = false;
                        } else {
                            g.drawLine(pathPoints[i][0], pathPoints[i][1], pathPoints[i - 1][0], pathPoints[i - 1][1]);
                            switch (i % 4) {
                                case 0:
                                    g.drawLine(pathPoints[i][0] + 1, pathPoints[i][1], pathPoints[i - 1][0] + 1, pathPoints[i - 1][1]);
                                    g.drawLine(pathPoints[i][0] - 2, pathPoints[i][1], pathPoints[i - 1][0] - 2, pathPoints[i - 1][1]);
                                    break;

                                case 1:
                                    g.drawLine(pathPoints[i][0] - 1, pathPoints[i][1], pathPoints[i - 1][0] - 1, pathPoints[i - 1][1]);
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] + 2, pathPoints[i - 1][0], pathPoints[i - 1][1] + 2);
                                    break;

                                case 2:
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] + 1, pathPoints[i - 1][0], pathPoints[i - 1][1] + 1);
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] - 2, pathPoints[i - 1][0], pathPoints[i - 1][1] - 2);
                                    break;

                                case 3:
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] - 1, pathPoints[i - 1][0], pathPoints[i - 1][1] - 1);
                                    g.drawLine(pathPoints[i][0] + 2, pathPoints[i][1], pathPoints[i - 1][0] + 2, pathPoints[i - 1][1]);
                                    break;
                            }
                        }
                    }
                }
                g.setClip(0, 0, 120 - curtain, 320);
                CircuitScreen.paintBackground(g);
                g.setClip(0, 0, 240, 320);
                g.setClip(120 + curtain, 0, 240, 320);
                CircuitScreen.paintBackground(g);
                g.setClip(0, 0, 240, 320);
                if (curtain < 120) {
                    curtain += 7;
                }

                // First argument shows the mode, 10 for edit and 9 for erase.
                CircuitCanvas.drawTransition(g, editMode ? 10 : 9, 8);
                break;

            case 104:
                // The clear animation draws over the finished board; the paint after it ends shows
                // the result panel instead.
                if (introActive) {
                    SpriteSheet.drawBackground(g);
                    g.setClip(0, 0, 240, 320);
                    paintBoard(g);
                    paintPaths(g);
                    paintCursorAndMeter(g);
                    paintIntro(g);
                    CircuitCanvas.drawTransition(g, -1, -1);
                } else {
                    CircuitScreen.paintBackground(g);
                    paintHud(g);
                }
                break;

            case 105:
                CircuitScreen.paintBackground(g);
                paintHud(g);
                if (resultStep == 0) {
                    // starSize is the star frame's width; the three stars sit at x 120 - starSize,
                    // 120 and 120 + starSize, at y 200 plus half the height of the sprite drawn
                    // above them.
                    short starSize = SpriteSheet.frameSizes[SpriteSheet.iconFrames[SpriteSheet.frameSelect[2]]][3];
                    int starY = 200 + (SpriteSheet.frameSizes[SpriteSheet.spriteIds[0]][4] >> 1);
                    // Same thresholds as the medals in handleTap. The number of iconFrames[3] frames
                    // drawn equals the medal awarded: 1, 3 and 2 in these branches.
                    if (freeCells >= gridRows * gridCols / 5) {
                        SpriteSheet.drawSprite(SpriteSheet.spriteIds[0], 120, 180, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], 120 - starSize, starY, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[2], 120, starY, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[2], starSize + 120, starY, 0);
                    } else if (freeCells <= 1) {
                        SpriteSheet.drawSprite(SpriteSheet.spriteIds[2], 120, 180, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], 120 - starSize, starY, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], 120, starY, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], starSize + 120, starY, 0);
                    } else if (freeCells < gridRows * gridCols / 5 && freeCells > 1) {
                        SpriteSheet.drawSprite(SpriteSheet.spriteIds[1], 120, 180, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], 120 - starSize, starY, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], 120, starY, 0);
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[2], starSize + 120, starY, 0);
                    }
                } else if (resultStep == 1) {
                    // The result menu itself is drawn by CircuitBoard; paintHud above drew the row
                    // highlight.
                    CircuitBoard.render(g, false);
                }
                CircuitCanvas.drawTransition(g, 0, -1);

                break;

            case 106:
                CircuitScreen.paintBackground(g);
                if (fadePhase == 0) {
                    // At phase 512 the radii are 120 and 160, reaching the screen edges; as phase
                    // falls they shrink in proportion.
                    int radiusX = 120 * phase / 512;
                    int radiusY = 160 * phase / 512;
                    for (int idx = 0; idx < SpriteSheet.stageSprites.length; idx++) {
                        // Slots lie 64 entries apart with indexes taken mod 512; adding phase
                        // turns the whole wheel as it shrinks. The y read is 127 entries further
                        // on, close to a quarter of the period.
                        int angle = wheelOrder[idx] << 6;
                        int offsetX = -radiusX * SpriteSheet.sineTable[(angle + phase) % 512] >> 16;
                        int offsetY = -radiusY * SpriteSheet.sineTable[(angle + phase + 127) % 512] >> 16;
                        int x = 120 - offsetX;
                        int y = 160 - offsetY;
                        // Worlds 0 to 4 use stageSprites, the last world altStageSprites.
                        if (CircuitScreen.currentWorld < 5) {
                            SpriteSheet.drawSprite(SpriteSheet.stageSprites[idx], x, y, 0);
                        } else {
                            SpriteSheet.drawSprite(SpriteSheet.altStageSprites[idx], x, y, 0);
                        }
                    }

                    // Once more than 60 ticks have passed, the fade grows 16 per paint and two
                    // bands flash from the centre.
                    if (fadeTicks > 60) {
                        fadeAmount += 16;
                        SpriteSheet.drawBand(g, 120, 160, 0, 0, 1, 4, CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1);
                        SpriteSheet.drawBand(g, 120, 160, 180, 320, 1, 4, CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1);
                        SpriteSheet.drawFade(g, 120, 160, fadeAmount);
                    }
                } else if (fadePhase == 1) {
                    // A single white frame, then stage 2.
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    fadePhase = 2;
                } else if (fadePhase == 2) {
                    SpriteSheet.drawSpiral(g, new int[]{-4915201, -10103082}, 120, 160, 0, 0, 0, 0, 0, 240, 320, CircuitCanvas.paintCount * 30 / 30);
                    if (SpriteSheet.sprites[24] != null) {
                        g.drawImage(SpriteSheet.sprites[24], 120, 160, 3);
                    }
                    // burstX and burstY grow 5 per paint; once burstX passes 150, after 31 paints
                    // from 0, both reset and burstFrame switches layout.
                    if (burstFrame % 4 == 0) {
                        SpriteSheet.drawSparkle(g, 120 - burstX, 160 - burstY, 15, 7, 5, CircuitCanvas.paintCount * 6, 0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16 | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        SpriteSheet.drawSparkle(g, 120 + burstX, 160 - burstY, 15, 7, 5, CircuitCanvas.paintCount * 6, 0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 14 | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        SpriteSheet.drawSparkle(g, 120 + burstX, 160 + burstY, 15, 7, 5, CircuitCanvas.paintCount * 6, 0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16 | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        burstX += 5;
                        burstY += 5;
                    } else if (burstFrame % 4 == 1) {
                        SpriteSheet.drawSparkle(g, 120, 160 - burstY, 15, 7, 5, CircuitCanvas.paintCount * 6, 0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16 | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        SpriteSheet.drawSparkle(g, 120 - burstX, 160 + burstY, 15, 7, 5, CircuitCanvas.paintCount * 6, 0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 14 | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        SpriteSheet.drawSparkle(g, 120 + burstX, 160, 15, 7, 5, CircuitCanvas.paintCount * 6, 0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16 | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        burstX += 5;
                        burstY += 5;
                    }

                    if (burstX > 150 || burstY > 200) {
                        burstX = 0;
                        burstY = 0;
                        burstFrame = burstFrame % 2 <= 0 ? burstFrame + 1 : 0;
                    }

                    // Worlds 0 to 4 show their own altStageSprites entry in the centre; the last
                    // world shows sprite 22.
                    if (CircuitScreen.currentWorld < 5) {
                        SpriteSheet.drawSprite(SpriteSheet.altStageSprites[CircuitScreen.currentWorld], 120, 160, 0);
                    } else {
                        g.drawImage(SpriteSheet.sprites[22], 120, 160, 3);
                    }
                    // The fade built during the wheel drains 32 per paint.
                    if (fadeAmount > 0) {
                        fadeAmount -= 32;
                        SpriteSheet.drawFade(g, 120, 160, fadeAmount);
                    }
                }
                // Transition argument 0 once the wheel is over, -1 during it.
                CircuitCanvas.drawTransition(g, fadePhase > 0 ? 0 : -1, -1);
                break;

            case 107:
                CircuitScreen.paintBackground(g);
                g.drawImage(SpriteSheet.sprites[31], slideX1, 160, 3);
                g.drawImage(SpriteSheet.sprites[32], slideX2, 160, 3);
                g.drawImage(SpriteSheet.sprites[33], slideX3, 160, 3);
                // The credits text is centred on x 120 using its width in font 1.
                TextDraw.drawString(g, 1, CircuitCanvas.langStrings[62], 120 - (TextDraw.stringWidth(1, CircuitCanvas.langStrings[62]) >> 1), 240, 64, creditIndex);
                break;

            case 110:
                SpriteSheet.drawBackground(g);
                paintHud(g);
                CircuitBoard.render(g, false);
                CircuitCanvas.drawTransition(g, 0, -1);
                break;

            default:
                break;
        }
    }

    /**
     * Reads every level in the file, world by world and level by level, and returns the one asked
     * for. Each record is a rows byte, a cols byte, then the cells row by row, so all earlier
     * records must be read to reach the requested one. An IOException stops reading without
     * notice; levels not yet read stay null, so the requested one may come back null.
     */
    private static byte[][] loadLevel(int worldIndex, int levelIndex) {
        DataInputStream stream = new DataInputStream(Circuit.midlet.getClass().getResourceAsStream("/stgcoords.dat"));
        byte[][][][] levels = new byte[6][20][][];
        try {
            for (int world = 0; world < CircuitScreen.cellStates.length; world++) {
                for (int level = 0; level < CircuitScreen.cellStates[world].length; level++) {
                    byte rows = stream.readByte();
                    byte cols;
                    cols = stream.readByte();
                    levels[world][level] = new byte[cols][rows];
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            levels[world][level][r][c] = stream.readByte();
                        }
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
        }

        return levels[worldIndex][levelIndex];
    }

    /**
     * Appends the cursor cell to the held color's wireCells at the first free slot; heldColor must
     * be 1 or more. With all 60 slots used the cell is dropped. It does not check for duplicates.
     */
    private static void recordMove() {
        for (int i = 0; i < wireCells[heldColor - 1].length; i++) {
            if (wireCells[heldColor - 1][i][0] == -1 && wireCells[heldColor - 1][i][1] == -1) {
                wireCells[heldColor - 1][i][0] = cursorCol;
                wireCells[heldColor - 1][i][1] = cursorRow;
                return;
            }
        }
    }

    /**
     * Edits a color's pipePaths list, the ordered cells of its path. Action 0 appends (col,row)
     * at the first free slot, but not when it equals the previous entry; a full list ignores the
     * call. Action 1 truncates: from the last slot backwards it clears every entry up to and
     * including the one holding (col,row), and decrements pieceCount for each filled entry
     * cleared. If (col,row) is not in the list, every entry is cleared. Other actions do
     * nothing.
     */
    private static void editPath(int color, int col, int row, int action) {
        switch (action) {
            case 0:
                for (int i = 0; i < pipePaths[color - 1][0].length; i++) {
                    // Slot 0 is filled without the duplicate check; later slots compare with the
                    // slot before them, so tapping the head again adds nothing.
                    if (i > 0) {
                        if (pipePaths[color - 1][0][i] == -1 && pipePaths[color - 1][1][i] == -1) {
                            if (pipePaths[color - 1][0][i - 1] == col && pipePaths[color - 1][1][i - 1] == row) {
                                break;
                            }
                            pipePaths[color - 1][0][i] = col;
                            pipePaths[color - 1][1][i] = row;
                            break;
                        }
                    } else if (pipePaths[color - 1][0][i] == -1 && pipePaths[color - 1][1][i] == -1) {
                        pipePaths[color - 1][0][i] = col;
                        pipePaths[color - 1][1][i] = row;
                        break;
                    }
                }
                break;
            case 1:
                // Example: slots (0,0), (1,0), (2,0) and a cut at (1,0). Walking back, free slots
                // clear without a decrement, (2,0) clears with one, and (1,0) matches, clears with
                // one and stops, leaving just (0,0) and pieceCount lower by 2.
                for (int i = pipePaths[color - 1][0].length - 1; i >= 0; i--) {
                    if (i >= 0) {
                        if (pipePaths[color - 1][0][i] == col && pipePaths[color - 1][1][i] == row) {
                            if (pipePaths[color - 1][0][i] != -1) {
                                pieceCount--;
                            }
                            pipePaths[color - 1][0][i] = -1;
                            pipePaths[color - 1][1][i] = -1;
                            break;
                        }
                        if (pipePaths[color - 1][0][i] != -1) {
                            pieceCount--;
                        }
                        pipePaths[color - 1][0][i] = -1;
                        pipePaths[color - 1][1][i] = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes hint cells from the board, only in edit mode. Of the codes this class writes, only
     * hints pass every test: wires end in 2 and are even, finished wires and ends are multiples of
     * 5, and starts are below 10.
     */
    private static void clearHints() {
        if (editMode) {
            for (int i = 0; i < completed.length; i++) {
                for (int row = 0; row < grid.length; row++) {
                    for (int col = 0; col < grid[row].length; col++) {
                        if (grid[row][col] > 10 && grid[row][col] % 5 != 0 && grid[row][col] % 2 != 0 && grid[row][col] % 10 != 0 && grid[row][col] != 127) {
                            grid[row][col] = 0;
                        }
                    }

                }

            }

        }
    }

    /**
     * In edit mode with a held color, finds that color's path head in pipePaths, the first slot
     * whose next slot is free, and marks each empty orthogonal neighbour of it as the color's
     * hint. An empty list gives a head of -1, -1, so nothing is marked. Old hints are not removed
     * here; each call site runs clearHints earlier in the same flow.
     */
    private static void markConnectors() {
        if (editMode && heldColor > 0) {
            for (int i = 0; i < pipePaths[heldColor - 1][0].length; i++) {
                if (i + 1 < pipePaths[heldColor - 1][0].length - 1 && pipePaths[heldColor - 1][0][i + 1] == -1) {
                    hintCol = pipePaths[heldColor - 1][0][i];
                    hintRow = pipePaths[heldColor - 1][1][i];
                    break;
                }
            }
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < grid[row].length; col++) {
                    // Each test fires only at the head cell; grid.length serves as the column
                    // bound as well.
                    if (col > 0 && grid[row][col - 1] == 0 && col == hintCol && row == hintRow) {
                        grid[row][col - 1] = (byte) (heldColor * 10 + 1);
                    }
                    if (col < grid.length - 1 && grid[row][col + 1] == 0 && col == hintCol && row == hintRow) {
                        grid[row][col + 1] = (byte) (heldColor * 10 + 1);
                    }
                    if (row > 0 && grid[row - 1][col] == 0 && col == hintCol && row == hintRow) {
                        grid[row - 1][col] = (byte) (heldColor * 10 + 1);
                    }
                    if (row < grid.length - 1 && grid[row + 1][col] == 0 && col == hintCol && row == hintRow) {
                        grid[row + 1][col] = (byte) (heldColor * 10 + 1);
                    }
                }
            }
        }
    }

    /**
     * Applies one tap or select press at the cursor. In edit mode a start piece picks up its color
     * and, the first time, becomes the path's first node; a hint of the held color becomes a wire;
     * the held color's end, one step from the head, completes the color. In erase mode the tapped
     * color is un-completed and its nodes from the tapped one onward are cut. Completing the last
     * color records results and starts state 104.
     */
    private static void handleTap() {
        if (editMode) {
            // Obstacles only record the touched cell.
            if (grid[cursorRow][cursorCol] == 127) {
                touchCol = cursorCol;
                touchRow = cursorRow;
                return;
            }
            // An empty cell drops the held color.
            if (grid[cursorRow][cursorCol] == 0) {
                heldColor = -1;
                return;
            }
            if (grid[cursorRow][cursorCol] < 10) {
                heldColor = grid[cursorRow][cursorCol];
                if (!completed[grid[cursorRow][cursorCol] - 1]) {

                    // Head of this color's path: the last filled pipePaths slot above slot 0; when
                    // only slot 0 is filled, lastCol and lastRow keep their earlier values.
                    for (int i = pipePaths[heldColor - 1][0].length - 1; i > 0; i--) {
                        if (pipePaths[heldColor - 1][0][i] != -1) {
                            lastCol = pipePaths[heldColor - 1][0][i];
                            lastRow = pipePaths[heldColor - 1][1][i];
                            break;
                        }
                    }
                    // Removes any earlier color's hints and marks this color's around its head.
                    clearHints();
                    markConnectors();
                    heldColor = grid[cursorRow][cursorCol];
                    int i = 0;
                    // Scans wireCells for this start; reaching a free slot first means it was
                    // never recorded, so it is added as a wire node and path entry, hints are
                    // marked around it and it counts as one piece.
                    while (i < wireCells[heldColor - 1].length && ((wireCells[heldColor - 1][i][0] != cursorCol || wireCells[heldColor - 1][i][1] != cursorRow))) {
                        if ((wireCells[heldColor - 1][i][0] == -1) && (wireCells[heldColor - 1][i][1] == -1)) {
                            recordMove();
                            editPath(heldColor, cursorCol, cursorRow, 0);
                            markConnectors();
                            pieceCount++;
                            queueSpark(cursorCol, cursorRow);
                            // In the placing step the tutorial's 1.2 s wait begins.
                            if (tutorialMode == 0) {
                                if (subState == 53 || subState == 44) {
                                    holdStart = System.currentTimeMillis();
                                }
                                revealCount = 0;
                            }
                            break;
                        }
                        i++;
                    }

                    return;
                }
            } else if (grid[cursorRow][cursorCol] >= 10) {
                // Refreshes the head, this time including slot 0.
                if (heldColor != -1 && !completed[heldColor - 1]) {
                    for (int i = pipePaths[heldColor - 1][0].length - 1; i >= 0; i--) {
                        if (i >= 0 && pipePaths[heldColor - 1][0][i] != -1) {
                            lastCol = pipePaths[heldColor - 1][0][i];
                            lastRow = pipePaths[heldColor - 1][1][i];
                            break;
                        }
                    }
                }
                if (Math.abs(cursorRow - lastRow) > 0 || Math.abs(cursorCol - lastCol) > 0 || Math.abs(cursorRow - lastRow) == 1 && Math.abs(cursorCol - lastCol) == 0 || Math.abs(cursorRow - lastRow) == 0 || Math.abs(cursorCol - lastCol) == 1) {
                    // A wire of any color selects that color first, so tapping another color's
                    // wire switches to it before the tests below.
                    for (int i = 0; i < completed.length; i++) {
                        if ((i + 1) * 10 + 2 == grid[cursorRow][cursorCol]) {
                            heldColor = i + 1;
                        }
                    }
                    // Growing the path: hints exist only next to the head, so turning one into a
                    // wire extends the path by one orthogonal step and makes it the new head.
                    if (grid[cursorRow][cursorCol] == heldColor * 10 + 1) {
                        grid[cursorRow][cursorCol] = (byte) (heldColor * 10 + 2);
                        queueSpark(cursorCol, cursorRow);
                        recordMove();
                        pieceCount++;
                        clearHints();
                        lastCol = cursorCol;
                        lastRow = cursorRow;
                        editPath(heldColor, cursorCol, cursorRow, 0);
                        markConnectors();
                        return;
                    }
                    // The held color's own wire re-selects it only when it is the newest node, the
                    // one with a free slot after it; either way the tap ends here.
                    if (grid[cursorRow][cursorCol] == heldColor * 10 + 2) {
                        for (int i = 0; i < wireCells[heldColor - 1].length; i++) {
                            if (i < wireCells[heldColor - 1].length - 1 && wireCells[heldColor - 1][i][0] == cursorCol && wireCells[heldColor - 1][i][1] == cursorRow && wireCells[heldColor - 1][i + 1][0] == -1 && wireCells[heldColor - 1][i + 1][1] == -1) {
                                for (int j = 0; j < completed.length; j++) {
                                    if ((j + 1) * 10 + 2 == grid[cursorRow][cursorCol]) {
                                        clearHints();
                                        heldColor = j + 1;
                                        lastCol = cursorCol;
                                        lastRow = cursorRow;
                                        markConnectors();
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // Finished wires cannot be extended.
                    if (grid[cursorRow][cursorCol] == heldColor * 10 + 5) {
                        return;
                    }
                    // Completion needs the held color's end one step from the head: with the head
                    // at column 2, row 3, an end at column 2, row 4 completes, one at column 3,
                    // row 4 does not.
                    if (grid[cursorRow][cursorCol] == heldColor * 10 && !completed[heldColor - 1] && (Math.abs(cursorRow - lastRow) == 1 && Math.abs(cursorCol - lastCol) == 0 || Math.abs(cursorRow - lastRow) == 0 && Math.abs(cursorCol - lastCol) == 1)) {
                        editPath(heldColor, cursorCol, cursorRow, 0);
                        queueSpark(cursorCol, cursorRow);
                        recordMove();
                        pieceCount++;
                        // Every wire of this color becomes a finished wire, which clearHints and
                        // the hint tests leave alone.
                        for (int row = 0; row < grid.length; row++) {
                            for (int col = 0; col < grid[row].length; col++) {
                                if (grid[row][col] == heldColor * 10 + 2) {
                                    grid[row][col] = (byte) (heldColor * 10 + 5);
                                }
                            }

                        }

                        completed[heldColor - 1] = true;
                        // completedCount rises once per color, since an already completed color
                        // fails the test above.
                        completedCount++;
                        clearHints();
                        heldColor = -1;
                        touchCol = cursorCol;
                        touchRow = cursorRow;
                        CircuitCanvas.vibrate(500);
                        if (tutorialMode == 0 && (subState == 57 || subState == 48)) {
                            holdStart = System.currentTimeMillis();
                        }
                        if (completedCount == completed.length) {
                            // bestPieceCounts keeps the fewest pieces used; 0 is no record yet, so
                            // any count replaces it.
                            if (bestPieceCounts[CircuitScreen.currentWorld][CircuitScreen.currentLevel] > pieceCount || bestPieceCounts[CircuitScreen.currentWorld][CircuitScreen.currentLevel] == 0) {
                                bestPieceCounts[CircuitScreen.currentWorld][CircuitScreen.currentLevel] = (byte) pieceCount;
                            }
                            // Counts free cells for the medal and the result screen.
                            freeCells = countEmpty();
                            // Medals are written only once the level is unlocked (state 1) or
                            // already has one, and each branch raises the medal but never lowers
                            // it: holding 3 and earning 1 keeps 3. On a 5x5 board the threshold is
                            // 25 / 5 = 5, so 5 or more free cells earn 1, 0 or 1 earn 3, and 2 to
                            // 4 earn 2.
                            if (CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] > 0 || CircuitScreen.cellStates[CircuitScreen.currentWorld][CircuitScreen.currentLevel] == 1) {

                                if (freeCells >= gridRows * gridCols / 5) {
                                    if (CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] <= 1) {
                                        CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] = 1;
                                    }
                                } else if (freeCells <= 1) {
                                    if (CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] <= 3) {
                                        CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] = 3;
                                    }
                                } else if (freeCells < gridRows * gridCols / 5) {
                                    if (CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] <= 2) {
                                        CircuitScreen.levelMedals[CircuitScreen.currentWorld][CircuitScreen.currentLevel] = 2;
                                    }
                                }
                            }
                            // Unlocks the next level, or the first level of the next world after
                            // level index 19; the last level of world index 5 unlocks nothing.
                            if (CircuitScreen.currentLevel + 1 < 20) {
                                CircuitScreen.cellStates[CircuitScreen.currentWorld][CircuitScreen.currentLevel + 1] = 1;
                                Storage.access("CIRCUITPLY", 0);
                            } else if (CircuitScreen.currentWorld < 5) {
                                CircuitScreen.rowUnlocked[CircuitScreen.currentWorld + 1] = 1;
                                CircuitScreen.cellStates[CircuitScreen.currentWorld + 1][0] = 1;
                                Storage.access("CIRCUITPLY", 0);
                            }
                            // Stops all sound, starts track 2 with its second argument false, and
                            // moves to the clear animation.
                            Sound.stopAll();
                            Sound.play((byte) 2, false, 0);
                            CircuitCanvas.requestState(104);
                            return;
                        } else {
                            return;
                        }
                    }
                    // Any other cell at 10 or more, such as another color's end or an end out of
                    // reach, only records the touch.
                    touchCol = cursorCol;
                    touchRow = cursorRow;
                }
            }
        } else {
            // Finds the tapped cell's color. A finished wire or an end un-completes its color and
            // turns its finished wires back to plain wires so they can be cut; a start
            // un-completes it too; an obstacle stops the search.
            for (int i = 0; i < completed.length; i++) {
                if (127 == grid[cursorRow][cursorCol]) {
                    break;
                }
                if ((i + 1) * 10 + 2 == grid[cursorRow][cursorCol]) {
                    heldColor = i + 1;
                    continue;
                }
                if ((i + 1) * 10 + 5 == grid[cursorRow][cursorCol]) {
                    heldColor = i + 1;
                    if (completed[heldColor - 1]) {
                        completed[heldColor - 1] = false;
                        completedCount--;
                    }
                    for (int row = 0; row < grid.length; row++) {
                        for (int col = 0; col < grid[row].length; col++) {
                            if (grid[row][col] == heldColor * 10 + 5) {
                                grid[row][col] = (byte) (heldColor * 10 + 2);
                            }
                        }

                    }

                    continue;
                }
                if ((i + 1) * 10 == grid[cursorRow][cursorCol]) {
                    heldColor = i + 1;
                    if (completed[heldColor - 1]) {
                        completed[heldColor - 1] = false;
                        completedCount--;
                    }
                    for (int row = 0; row < grid.length; row++) {
                        for (int col = 0; col < grid[row].length; col++) {
                            if (grid[row][col] == heldColor * 10 + 5) {
                                grid[row][col] = (byte) (heldColor * 10 + 2);
                            }
                        }

                    }

                    continue;
                }
                if (i + 1 == grid[cursorRow][cursorCol]) {
                    heldColor = i + 1;
                    if (completed[heldColor - 1]) {
                        completed[heldColor - 1] = false;
                        completedCount--;
                    }
                }
            }

            // heldColor may still be the color held before this tap when the tapped cell belongs
            // to none; then no node matches and nothing is cut.
            if (heldColor > 0) {
                // Value before cutting, for the pipePaths test below.
                int tapped = grid[cursorRow][cursorCol];
                for (int i = 0; i < wireCells[heldColor - 1].length; i++) {
                    if (wireCells[heldColor - 1][i][0] == cursorCol && wireCells[heldColor - 1][i][1] == cursorRow) {
                        // Clears the matched node and every later one; wire cells return to 0 on
                        // the board while start and end pieces keep their value.
                        for (int j = i; j < wireCells[heldColor - 1].length; j++) {
                            if (wireCells[heldColor - 1][j][0] == -1 || wireCells[heldColor - 1][j][1] == -1) {
                                continue;
                            }
                            if (grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] == heldColor * 10 + 2 || grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] == heldColor * 10 + 5 || grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] == heldColor * 10 || grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] == heldColor) {
                                if (grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] == heldColor * 10 + 2 || grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] == heldColor * 10 + 5) {
                                    grid[wireCells[heldColor - 1][j][1]][wireCells[heldColor - 1][j][0]] = 0;
                                }
                                wireCells[heldColor - 1][j][0] = -1;
                                wireCells[heldColor - 1][j][1] = -1;
                                // In the cutting step the tutorial's 1.2 s wait begins.
                                if (tutorialMode == 0 && (subState == 55 || subState == 46)) {
                                    holdStart = System.currentTimeMillis();
                                }
                                if (j > 0) {
                                    lastCol = wireCells[heldColor - 1][j - 1][0];
                                    lastRow = wireCells[heldColor - 1][j - 1][1];
                                }
                            }
                        }

                    }
                }

                // Truncates pipePaths back to the tapped cell when it held the held color's start
                // or one of its wires (read before the loop above emptied it). Endpoints, hints,
                // empty cells and obstacles leave the list alone.
                if (tapped == heldColor || tapped == heldColor * 10 + 2) {
                    editPath(heldColor, cursorCol, cursorRow, 1);
                }
                // Drops the color when the tapped cell now reads below 10: a cut wire (now 0), an
                // empty cell or a start. Tapping an end keeps it held.
                if (grid[cursorRow][cursorCol] < 10 && grid[cursorRow][cursorCol] != -1) {
                    heldColor = -1;
                }
                // Starts the cursor flash in paintCursorAndMeter: two marker frames, five paints each,
                // then flashActive clears itself.
                flashActive = true;
                flashStart = CircuitCanvas.paintCount;
            }
        }
    }

    /**
     * Counts empty cells. Hints are removed first so they count as empty, then rebuilt. In erase
     * mode clearHints does nothing, so hint cells are not counted then. Feeds the rating and the
     * medals, where fewer free cells rate higher.
     */
    private static int countEmpty() {
        // Counts empty cells across the whole board, whatever their surroundings or color.
        int empty = 0;
        clearHints();
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == 0) {
                    empty++;
                }
            }
        }
        markConnectors();
        return empty;
    }

    /**
     * Draws the color slots along the top, then every cell: pulsing start pieces, end pieces,
     * obstacles, and a socket sprite on each non-obstacle cell. Wires and sparks are drawn by
     * paintPaths.
     */
    private static void paintBoard(WrappedGraphics g) {
        cellX = cellW;
        cellY = cellH;

        // Sprite 10 holds nine frames side by side and the slots end at x 225, so frame 0 shows
        // while unlit and frame i + 1 once color i is done. With 3 colors and 16-pixel frames,
        // slot 1 clips at x 193 and a lit draw at 161 shows frame 2.
        int slotHeight = SpriteSheet.sprites[10].getHeight();
        int slotStep = SpriteSheet.sprites[10].getWidth() / 9;
        int slotStart = 225 - slotStep * colorCount;

        // one clipped slot per color; the image offset picks the lit or unlit frame
        for (int i = 0; i < completed.length; i++) {
            g.setClip(slotStart + slotStep * i, 1, slotStep, slotHeight);
            if (completed[i]) {
                g.drawImage(SpriteSheet.sprites[10], slotStart - slotStep, 1, 0);
            } else {
                g.drawImage(SpriteSheet.sprites[10], slotStart + slotStep * i, 1, 0);
            }
        }

        if (CircuitCanvas.pointerTap(false, true)) {
            pathLength = pathLength;
        }
        g.setClip(0, 0, 240, 320);
        // With pieceSize 30, pulseSize runs 30 to 39, rising one step every two paints and then
        // restarting; pieceSize must be at least 3 to keep the divisor above 0.
        pulseSize = pieceSize + (CircuitCanvas.paintCount >> 1) % (pieceSize / 3);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                switch (grid[row][col]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        int color = grid[row][col] - 1;
                        // Completed colors flicker between their two fills on alternate paints.
                        g.setColor(CircuitCanvas.paintCount % 2 == 0 && completed[color] ? pieceColorsLit[color] : pieceColors[color]);
                        g.fillRoundRect(cellX - (pulseSize >> 1), cellY - (pulseSize >> 1), pulseSize, pulseSize, pulseSize, pulseSize);
                        // Marks start pieces during the placing step.
                        if (tutorialMode == 0 && (subState == 44 || subState == 53)) {
                            SpriteSheet.drawSprite(SpriteSheet.keySprites[1], cellX, cellY - (SpriteSheet.sprites[8].getWidth() >> 2) - 20 + wobble, 0);
                        }
                        break;

                    case 10:
                    case 20:
                    case 30:
                    case 40:
                    case 50:
                    case 60:
                    case 70:
                    case 80:
                        int endColor = grid[row][col] / 10 - 1;
                        g.setColor(CircuitCanvas.paintCount % 2 == 0 && completed[endColor] ? pieceColorsLit[endColor] : pieceColors[endColor]);
                        g.fillRoundRect(cellX - (pieceSize >> 1), cellY - (pieceSize >> 1), pieceSize, pieceSize, pieceSize, pieceSize);
                        break;

                    case 127:
                        // Obstacles cycle through three sprites by (row + col) % 3, so orthogonal
                        // neighbours differ.
                        SpriteSheet.drawSprite(SpriteSheet.obstacleSprites[(row + col) % 3], cellX, cellY, 0);
                        break;

                    default:
                        break;
                }
                // Every cell but an obstacle gets the socket sprite over its piece.
                if (grid[row][col] != 127) {
                    SpriteSheet.drawSprite(SpriteSheet.boardFrames[0], cellX, cellY, 0);
                }
                cellX += cellW;
            }
            cellX = cellW;
            cellY += cellH;
        }
    }

    /**
     * Draws the cursor, the world and level label and, in states 101 and above, the rating sprite
     * and needle. It also recomputes freeCells every paint through countEmpty, which strips and
     * re-marks hints on the board.
     */
    private static void paintCursorAndMeter(WrappedGraphics g) {
        cellX = cellW;
        cellY = cellH;
        for (int row = 0; row < grid.length; row++) {
            int col = 0;
            while (col < grid[row].length) {
                if (cursorCol == col && cursorRow == row) {
                    if (editMode) {
                        g.drawImage(SpriteSheet.sprites[2], cellX + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1), cellY + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1) - SpriteSheet.sprites[2].getHeight(), 0);
                        // Only one cell matches, so the row's scan ends here.
                        break;
                    }
                    // The flash shows markerSprites[1] for paints 0 to 4 after flashStart and [2]
                    // for 5 to 9, then clears itself.
                    if (!flashActive) {
                        SpriteSheet.drawSprite(SpriteSheet.markerSprites[0], cellX + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1), cellY + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1) - SpriteSheet.sprites[2].getHeight(), 0);
                    } else if (CircuitCanvas.paintCount - flashStart < 5) {
                        SpriteSheet.drawSprite(SpriteSheet.markerSprites[1], cellX + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1), cellY + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1) - SpriteSheet.sprites[2].getHeight(), 0);
                    } else if (CircuitCanvas.paintCount - flashStart >= 5 && CircuitCanvas.paintCount - flashStart < 10) {
                        SpriteSheet.drawSprite(SpriteSheet.markerSprites[2], cellX + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1), cellY + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1) - SpriteSheet.sprites[2].getHeight(), 0);
                    } else {
                        flashActive = false;
                        flashStart = 0;
                        SpriteSheet.drawSprite(SpriteSheet.markerSprites[0], cellX + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1), cellY + (SpriteSheet.frameSizes[SpriteSheet.boardFrames[0]][2] >> 1) - SpriteSheet.sprites[2].getHeight(), 0);
                    }
                    break;
                }
                cellX += cellW;
                col++;
            }
            cellX = cellW;
            cellY += cellH;
        }

        g.drawImage(SpriteSheet.sprites[28], 143, 320, 33);
        int textY = 320 - SpriteSheet.sprites[28].getHalfHeight();
        // Built from the first character of langStrings[63], the world counted from 1, a slash,
        // its second character and the level counted from 1; world index 0, level index 4 gives
        // the digits 1 and 5.
        TextDraw.drawString(g, 0, new StringBuffer().append(CircuitCanvas.langStrings[63].substring(0, 1)).append(CircuitScreen.currentWorld + 1).append("/").append(CircuitCanvas.langStrings[63].substring(1, 2)).append(CircuitScreen.currentLevel + 1).toString(), 143, textY, 1, -1);

        if (CircuitCanvas.state >= 101) {
            // Rating bands on a 5x5 board with threshold 5: 5 or more free cells give band 1,
            // exactly 0 band 3, 1 to 4 band 2. Unlike the medal, 1 free cell stays in band 2.
            if ((freeCells = countEmpty()) >= gridRows * gridCols / 5) {
                if (ratingState != 1) {
                    blinkTicks = 0;
                    previousRatingState = ratingState;
                    ratingState = 1;
                    meterTarget = 320;
                }
                // When the band drops to 1 from a higher one, the first 20 paints alternate with
                // ratingSprites[1] on paints where blinkTicks % 4 is 2 or 3.
                if (blinkTicks >= 20 || blinkTicks % 4 < 2 || previousRatingState <= ratingState) {
                    SpriteSheet.drawSprite(SpriteSheet.ratingSprites[0], SpriteSheet.frameSizes[15][3], 320, 0);
                } else {
                    SpriteSheet.drawSprite(SpriteSheet.ratingSprites[1], SpriteSheet.frameSizes[15][3], 320, 0);
                }
                blinkTicks++;
            } else if (freeCells == 0) {
                SpriteSheet.drawSprite(SpriteSheet.ratingSprites[2], SpriteSheet.frameSizes[15][3], 320, 0);
                if (ratingState != 3) {
                    blinkTicks = 0;
                    previousRatingState = ratingState;
                    ratingState = 3;
                    meterTarget = 128;
                }
                // Over the band-3 sprite, ratingSprites[1] blinks in the same pattern when coming
                // from a lower band.
                if (blinkTicks < 20 && blinkTicks % 4 >= 2 && previousRatingState < ratingState) {
                    SpriteSheet.drawSprite(SpriteSheet.ratingSprites[1], SpriteSheet.frameSizes[15][3], 320, 0);
                } else {
                    SpriteSheet.drawSprite(SpriteSheet.ratingSprites[2], SpriteSheet.frameSizes[15][3], 320, 0);
                }
                blinkTicks++;
            } else if (freeCells <= gridRows * gridCols / 5) {
                if (ratingState != 2) {
                    blinkTicks = 0;
                    previousRatingState = ratingState;
                    ratingState = 2;
                    meterTarget = 224;
                }
                // Blinks toward ratingSprites[0] when coming from band 1 and toward [2] when
                // coming from band 3.
                if (blinkTicks < 20 && blinkTicks % 4 >= 2) {
                    if (previousRatingState < ratingState) {
                        SpriteSheet.drawSprite(SpriteSheet.ratingSprites[0], SpriteSheet.frameSizes[15][3], 320, 0);
                    } else {
                        SpriteSheet.drawSprite(SpriteSheet.ratingSprites[2], SpriteSheet.frameSizes[15][3], 320, 0);
                    }
                } else {
                    SpriteSheet.drawSprite(SpriteSheet.ratingSprites[1], SpriteSheet.frameSizes[15][3], 320, 0);
                }
                blinkTicks++;
            }
            // The needle never rests: at or past its target it steps back, so it jitters within 5
            // of the target.
            if (meterPosition < meterTarget) {
                meterPosition += 5;
            } else {
                meterPosition -= 5;
            }
            // tipDx and tipDy come from table entries 127 apart, scaled by half the gauge sprite's
            // height with >> 16; the triangle's tip sits at the pivot plus (tipDx, tipDy) and its
            // base points a quarter of that length to either side, perpendicular to it.
            int tipDx = (SpriteSheet.sprites[28].getHalfHeight() * SpriteSheet.sineTable[meterPosition]) >> 16;
            int tipDy = (SpriteSheet.sprites[28].getHalfHeight() * SpriteSheet.sineTable[meterPosition + 127]) >> 16;
            int pivotX = SpriteSheet.frameSizes[15][3] + (SpriteSheet.frameSizes[48][3] >> 1);
            int pivotY = 320 - (SpriteSheet.frameSizes[SpriteSheet.ratingSprites[0]][4] >> 2) - 2;
            g.setRGB(255, 0, 0);
            g.fillTriangle(pivotX + (tipDy >> 2), pivotY - (tipDx >> 2), pivotX + tipDx, pivotY + tipDy, pivotX - (tipDy >> 2), pivotY + (tipDx >> 2));
        }
    }

    /**
     * Level-clear banner. Phase 0 sweeps a bar in; phase 1 flashes bands while the fade grows;
     * phase 2 fades back and plays the introFrameIds sprites. It ends after 120 ticks or 5 s from
     * startTime, whichever comes first.
     */
    public static void paintIntro(WrappedGraphics g) {
        // From 0 the bar grows 1, 2, 4, 7, 11, 17, 26, 40, 61, 92, 139, 209, 314, so it spans the
        // screen after 13 paints and is then held at 240.
        if (introPhase == 0 || introPhase == 3 && introFrames > 20) {
            introOffset += (introOffset >> 1) + 1;
        }
        // introActive false makes updateState move on at its next update.
        if (introTicks <= 120 && System.currentTimeMillis() - startTime <= 5000L) {
            introTicks++;
            introFrames++;
        } else {
            introActive = false;
        }
        if (introPhase == 0 && introOffset >= 240) {
            introPhase++;
            introOffset = 240;
        }
        g.setColor(-15710893);
        if (introPhase == 0) {
            g.fillRect(0, 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1), introOffset, SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4]);
        } else {
            g.fillRect(0, 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1), 240, SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4]);
        }
        if (introPhase == 1) {
            flyerAt[0] += flyerDrift;
            flashColor = CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1;
            // Frames 11 to 19 of every 20 use one pair of corner-to-centre bands, frames 0 to 10
            // the other pair.
            if (introFrames % 20 > 10) {
                SpriteSheet.drawBand(g, 0, 0, 120, 160, flyerSize >> 1, 4, flashColor);
                SpriteSheet.drawBand(g, 240, 320, 120, 160, flyerSize >> 1, 4, flashColor);
            } else {
                SpriteSheet.drawBand(g, 240, 0, 120, 160, flyerSize >> 1, 4, flashColor);
                SpriteSheet.drawBand(g, 0, 320, 120, 160, flyerSize >> 1, 4, flashColor);
            }
        }
        if (introPhase == 1) {
            // From 0, fadeAmount reaches 240 after 15 paints; one full-screen fill then marks the
            // switch to stage 2.
            if (fadeAmount < 240) {
                fadeAmount += 16;
                SpriteSheet.drawFade(g, 120, 160, fadeAmount);
            } else {
                g.setColor(-1426063361);
                g.fillRect(0, 0, 240, 320);
                g.setAlpha(255);
                introPhase = 2;
                introFrames = 0;
            }
        } else if (introPhase == 2) {
            if (fadeAmount > 0) {
                fadeAmount -= 32;
                SpriteSheet.drawFade(g, 120, 160, fadeAmount);
            }
            flyerAt[0] += flyerDrift;
            flashColor = CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1;
            // Flyer kinds 1, 2, 3 and 5 send the bands outward one way from the title's edges,
            // kinds 0 and 4 the mirror way.
            if (flyerKind == 1 || flyerKind == 2 || flyerKind == 3 || flyerKind == 5) {
                SpriteSheet.drawBand(g, 120 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 1) + 20, 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), 0, 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), flyerSize >> 1, 4, flashColor);
                SpriteSheet.drawBand(g, 120 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 1) - 20, 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), 240, 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), flyerSize >> 1, 4, flashColor);
            } else {
                SpriteSheet.drawBand(g, 120 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 1) - 20, 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), 240, 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), flyerSize >> 1, 4, flashColor);
                SpriteSheet.drawBand(g, 120 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 1) + 20, 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), 0, 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2), flyerSize >> 1, 4, flashColor);
            }
            // The index is capped, so the last introFrameIds entry holds after 20 frames.
            int frameIndex = Math.min(introFrameIds.length - 1, introFrames * 30 / 30);
            SpriteSheet.drawSprite(introFrameIds[frameIndex], 120, 160, 0);
            SpriteSheet.paint(g, true);
        }
    }

    /**
     * Outlines the held color's hint cells among the cursor's four neighbours, blinking between
     * the two color tables. Skipped for a completed color and in tutorial steps 44, 53, 45 and 54.
     */
    private static void paintConnectors(WrappedGraphics g) {
        if (heldColor > 0 && subState != 44 && subState != 53 && subState != 45 && subState != 54 && !completed[heldColor - 1]) {
            cellX = cellW;
            cellY = cellH;
            if (heldColor > 0) {
                g.setColor(CircuitCanvas.paintCount % 2 == 0 ? pieceColorsLit[heldColor - 1] : pieceColors[heldColor - 1]);
                if (cursorCol > 0 && grid[cursorRow][cursorCol - 1] == heldColor * 10 + 1) {
                    // With cellX equal to cellW, (cursorCol - 1) * cellW + cellX is cursorCol *
                    // cellW, the left neighbour's centre in cellCenters.
                    g.drawRect((cursorCol - 1) * cellW + cellX - (pieceSize >> 1), cursorRow * cellH + cellY - (pieceSize >> 1), pieceSize, pieceSize);
                }
                if (cursorCol < grid.length - 1 && grid[cursorRow][cursorCol + 1] == heldColor * 10 + 1) {
                    g.drawRect((cursorCol + 1) * cellW + cellX - (pieceSize >> 1), cursorRow * cellH + cellY - (pieceSize >> 1), pieceSize, pieceSize);
                }
                if (cursorRow > 0 && grid[cursorRow - 1][cursorCol] == heldColor * 10 + 1) {
                    g.drawRect(cursorCol * cellW + cellX - (pieceSize >> 1), (cursorRow - 1) * cellH + cellY - (pieceSize >> 1), pieceSize, pieceSize);
                }
                if (cursorRow < grid.length - 1 && grid[cursorRow + 1][cursorCol] == heldColor * 10 + 1) {
                    g.drawRect(cursorCol * cellW + cellX - (pieceSize >> 1), (cursorRow + 1) * cellH + cellY - (pieceSize >> 1), pieceSize, pieceSize);
                }
            }
        }
    }

    /**
     * Draws each color's wire as rectangles between consecutive wireCells nodes, a node sprite on
     * every node, then the active sparks.
     */
    private static void paintPaths(WrappedGraphics g) {
        if (heldColor > 0) {
            g.setColor(pieceColors[heldColor - 1]);
        }
        // wire segments between consecutive cells of each color
        for (int color = 0; color < wireCells.length; color++) {
            for (int node = 0; node < wireCells[color].length; node++) {
                // A node whose previous entry is free matches none of the direction tests, so no
                // segment is drawn across a gap.
                if (wireCells[color][node][0] != -1 && node > 0) {
                    g.setColor(0);
                    // Each direction draws a wide band, lit on even paints when completed, then a
                    // narrow core in the base color; both span one cell pitch from the left or
                    // upper cell's centre.
                    if (wireCells[color][node - 1][0] < wireCells[color][node][0] && wireCells[color][node - 1][1] == wireCells[color][node][1]) {
                        g.setColor(CircuitCanvas.paintCount % 2 == 0 && completed[color] ? pieceColorsLit[color] : pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0] - 1][0] - (wireWidth >> 1),
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] - wireWidth, cellW, wireWidth << 1);
                        g.setColor(pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0] - 1][0] - (wireWidth >> 1),
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] - (wireWidth >> 1), cellW, wireWidth);
                    }
                    if (wireCells[color][node - 1][0] > wireCells[color][node][0] && wireCells[color][node - 1][1] == wireCells[color][node][1]) {
                        g.setColor(CircuitCanvas.paintCount % 2 == 0 && completed[color] ? pieceColorsLit[color] : pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0] - (wireWidth >> 1),
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] - wireWidth, cellW, wireWidth << 1);
                        g.setColor(pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0] - (wireWidth >> 1),
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] - (wireWidth >> 1), cellW, wireWidth);
                    }
                    if (wireCells[color][node - 1][0] == wireCells[color][node][0] && wireCells[color][node - 1][1] < wireCells[color][node][1]) {
                        g.setColor(CircuitCanvas.paintCount % 2 == 0 && completed[color] ? pieceColorsLit[color] : pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0] - wireWidth,
                                cellCenters[wireCells[color][node][1] - 1][wireCells[color][node][0]][1] + (wireWidth >> 1), wireWidth << 1, cellH);
                        g.setColor(pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0] - (wireWidth >> 1),
                                cellCenters[wireCells[color][node][1] - 1][wireCells[color][node][0]][1] + (wireWidth >> 1), wireWidth, cellH);
                    }
                    if (wireCells[color][node - 1][0] == wireCells[color][node][0] && wireCells[color][node - 1][1] > wireCells[color][node][1]) {
                        g.setColor(CircuitCanvas.paintCount % 2 == 0 && completed[color] ? pieceColorsLit[color] : pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0] - wireWidth,
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] + (wireWidth >> 1), wireWidth << 1, cellH);
                        g.setColor(pieceColors[color]);
                        g.fillRect(cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0] - (wireWidth >> 1),
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] + (wireWidth >> 1), wireWidth, cellH);
                    }
                }
            }
        }
        for (int color = 0; color < wireCells.length; color++) {
            for (int node = 0; node < wireCells[color].length; node++) {
                if (wireCells[color][node][0] != -1) {
                    // Node sprite on every recorded cell, starts and ends included.
                    SpriteSheet.drawSprite(SpriteSheet.boardFrames[1], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1], 0);
                    // Marks every node during the cutting step.
                    if (tutorialMode == 0 && (subState == 46 || subState == 55)) {
                        SpriteSheet.drawSprite(SpriteSheet.keySprites[1], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0],
                                cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1] - (SpriteSheet.sprites[8].getWidth() >> 2) - 20 + wobble, 0);
                    }
                    if (node > 0) {
                        if (wireCells[color][node - 1][0] < wireCells[color][node][0] && wireCells[color][node - 1][1] == wireCells[color][node][1]) {
                            SpriteSheet.drawSprite(SpriteSheet.boardFrames[1], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0],
                                    cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1], 0);
                        }
                        if (wireCells[color][node - 1][0] > wireCells[color][node][0] && wireCells[color][node - 1][1] == wireCells[color][node][1]) {
                            SpriteSheet.drawSprite(SpriteSheet.boardFrames[1], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0],
                                    cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1], 0);
                        }
                        if (wireCells[color][node - 1][0] == wireCells[color][node][0] && wireCells[color][node - 1][1] < wireCells[color][node][1]) {
                            SpriteSheet.drawSprite(SpriteSheet.boardFrames[1], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0],
                                    cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1], 0);
                        }
                        if (wireCells[color][node - 1][0] == wireCells[color][node][0] && wireCells[color][node - 1][1] > wireCells[color][node][1]) {
                            SpriteSheet.drawSprite(SpriteSheet.boardFrames[1], cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][0],
                                    cellCenters[wireCells[color][node][1]][wireCells[color][node][0]][1], 0);
                        }
                    }
                }
            }
        }
        // Each active spark advances one sparkFrames entry per paint and draws sprite 18 plus that
        // frame; after 20 paints its slot frees.
        for (int i = 0; i < sparkActive.length; i++) {
            if (sparkActive[i]) {
                byte frame = sparkFrames[sparkData[i][2]];
                sparkData[i][2]++;
                SpriteSheet.drawSprite(frame + 18, cellCenters[sparkData[i][1]][sparkData[i][0]][0], cellCenters[sparkData[i][1]][sparkData[i][0]][1], 0);
                if (sparkData[i][2] >= sparkFrames.length) {
                    sparkActive[i] = false;
                }
            }
        }
    }

    /**
     * Prepares the text or menu for a state, keyed on CircuitCanvas.state rather than an argument:
     * page labels for the tutorial, a CircuitBoard menu for 105 and 106, and the options menu for
     * 110.
     */
    private static void setStageLabels(byte[][] groups) {
        switch (CircuitCanvas.state) {
            case 40:
                activeGroups = groups;
                labelBuffer[0] = "";
                for (int i = 0; i < groups.length; i++) {
                    // Only the first id of each group is used for tutorial pages.
                    labels[i] = CircuitCanvas.langStrings[groups[i][0]];
                }
                break;
            case 105:
            case 106: {
                int length = groups.length;
                activeGroups = groups;
                // Row spacing is 320 / (rows + 2): the three result rows get 64 pixels.
                int spacing = 320 / (length + 2);
                CircuitBoard.setUp(CircuitCanvas.langStrings, activeGroups, null, menuStyles[CircuitCanvas.state - 100], (short) 120, (short) 160, 0, length, 3, CircuitCanvas.lightFont, 0, spacing);
                return;
            }
            case 110: {
                // the vibration option is only listed where it is supported
                int count = 0;
                // Rows: back, sound, vibration when supported, and the last row; 3 or 4 in all.
                count++;
                count++;
                if (CircuitCanvas.vibrateSupported) {
                    count++;
                }
                count++;
                activeGroups = new byte[count][];
                byte[] icons = new byte[count];
                int index = 0;
                icons[0] = optionIcons[0];
                activeGroups[0] = groups[0];
                index++;
                icons[1] = optionIcons[1];
                activeGroups[1] = groups[1];
                index++;
                if (CircuitCanvas.vibrateSupported) {
                    icons[2] = optionIcons[2];
                    activeGroups[2] = groups[2];
                    index++;
                }
                icons[index] = optionIcons[3];
                activeGroups[index] = groups[3];
                index++;
                // Spacing is 320 / (rows + 3): 45 pixels with four rows, 53 with three.
                int spacing = 320 / (index + 3);
                CircuitBoard.setUp(CircuitCanvas.langStrings, activeGroups, icons, (byte) -1, (short) 120, (short) 160, 0, index, 3, CircuitCanvas.lightFont, 0, spacing);
                CircuitBoard.wrapAround = true;
                // Preselects the sound row's choice from Sound.level and the vibration row's from
                // vibrateEnabled, with 0 meaning on.
                CircuitBoard.setValue(1, Sound.level);
                if (CircuitCanvas.vibrateSupported) {
                    CircuitBoard.setValue(2, CircuitCanvas.vibrateEnabled ? 0 : 1);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Spawns one flyer once the random gap since the last has passed, from a screen edge toward
     * the title's upper or lower edge, and keeps its kind and size for paintIntro.
     */
    public static void spawnFlyers() {
        long now;
        if ((now = System.currentTimeMillis()) - lastFlyerTime > flyerInterval) {
            lastFlyerTime = now;
            flyerInterval = CircuitCanvas.randomRange(1500, 2500);
            // Kinds 0 to 2 come on even paints and 3 to 5 on odd ones: 0 from the top, 1 and 2
            // from the left and right upper halves, 3 and 5 from the lower halves, 4 from the
            // bottom.
            if ((flyerKind = CircuitCanvas.randomBelow(3) + CircuitCanvas.paintCount % 2 * 3) == 0) {
                flyerFrom[0] = 7 + CircuitCanvas.randomBelow(113);
                flyerFrom[1] = 0;
                // Target x lies within a quarter of the title width either side of 120, as
                // Random.nextInt() % n ranges over -(n - 1) to n - 1.
                flyerAt[0] = 120 + (CircuitCanvas.random.nextInt() % (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 2));
                flyerAt[1] = 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 2);
            } else if (flyerKind == 1) {
                flyerFrom[0] = 0;
                flyerFrom[1] = 10 + CircuitCanvas.randomBelow(150);
                flyerAt[0] = 120 + (CircuitCanvas.random.nextInt() % (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 2));
                flyerAt[1] = 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1);
            } else if (flyerKind == 2) {
                flyerFrom[0] = 240;
                flyerFrom[1] = 10 + CircuitCanvas.randomBelow(150);
                flyerAt[0] = 120 + (CircuitCanvas.random.nextInt() % (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 2));
                flyerAt[1] = 160 - (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1);
            } else if (flyerKind == 3) {
                flyerFrom[0] = 0;
                flyerFrom[1] = 170 + CircuitCanvas.randomBelow(310);
                flyerAt[0] = 120 + (CircuitCanvas.random.nextInt() % (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 2));
                flyerAt[1] = 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1);
            } else if (flyerKind == 4) {
                flyerFrom[0] = 7 + CircuitCanvas.randomBelow(113);
                flyerFrom[1] = 320;
                flyerAt[0] = 120 + (CircuitCanvas.random.nextInt() % (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 2));
                flyerAt[1] = 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1);
            } else if (flyerKind == 5) {
                flyerFrom[0] = 240;
                flyerFrom[1] = 170 + CircuitCanvas.randomBelow(310);
                flyerAt[0] = 120 + (CircuitCanvas.random.nextInt() % (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][3] >> 2));
                flyerAt[1] = 160 + (SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4] >> 1);
            }
            flyerDrift = CircuitCanvas.randomBelow(1);
            // Flyers aimed right of centre drift the other way.
            if (flyerAt[0] > 120) {
                flyerDrift = -flyerDrift;
            }
            flyerSize = CircuitCanvas.randomRange(4, 6);
            SpriteSheet.spawnFlyer(flyerFrom[0], flyerFrom[1], flyerAt[0], flyerAt[1], flyerDrift, 0, flyerSize, true, CircuitCanvas.randomRange(1500, 3000));
        }
    }

    /**
     * Draws the result or options panel: a filled backing inside sprite 25's frame, then either
     * the selected-row highlight or the level title, then the frame and two bands along its top
     * edge.
     */
    private static void paintHud(WrappedGraphics g) {
        g.setColor(2023911);
        g.fillRect(120 - (SpriteSheet.sprites[25].getWidth() >> 1) + 15, 160 - (SpriteSheet.sprites[25].getHeight() >> 1) + 40, SpriteSheet.sprites[25].getWidth() - 30, SpriteSheet.sprites[25].getHeight() - 40 - 20);
        if (resultStep == 1 || CircuitCanvas.state == 110) {
            g.setColor(-15710893);
            for (int i = 0; i < CircuitBoard.cellCount; i++) {
                if (i == CircuitBoard.selectedCell) {
                    // Highlight bar behind the selected row, half a row tall and centred on it.
                    g.fillRect(120 - (SpriteSheet.sprites[25].getWidth() >> 1) + 15, CircuitBoard.firstRowY + i * CircuitBoard.rowHeight - (CircuitBoard.rowHeight >> 2), SpriteSheet.sprites[25].getWidth() - 30, CircuitBoard.rowHeight >> 1);
                }
            }
        } else if (resultStep == 0) {
            g.setColor(1066323);
            g.fillRect(30, 95, 180, 40);
            // Title text: langStrings[15] with the level counted from 1, then langStrings[16]
            // below it.
            TextDraw.drawString(g, CircuitCanvas.lightFont, new StringBuffer().append("").append(CircuitCanvas.langStrings[15]).append(" ").append(CircuitScreen.currentLevel + 1).toString(), 120, 110, 65, -1);
            TextDraw.drawString(g, CircuitCanvas.lightFont, CircuitCanvas.langStrings[16], 120, 130, 65, -1);
        }
        g.drawImage(SpriteSheet.sprites[25], 120, 160, 3);
        // Two bands run along the panel's top edge, one in each direction.
        SpriteSheet.drawBand(g, 120 - SpriteSheet.sprites[25].getHalfWidth() + 15, 160 - SpriteSheet.sprites[25].getHalfHeight() + 10, 120 + SpriteSheet.sprites[25].getHalfWidth() - 15, 160 - SpriteSheet.sprites[25].getHalfHeight() + 10, 1, 4, CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1);
        SpriteSheet.drawBand(g, 120 + SpriteSheet.sprites[25].getHalfWidth() - 15, 160 - SpriteSheet.sprites[25].getHalfHeight() + 10, 120 - SpriteSheet.sprites[25].getHalfWidth() + 15, 160 - SpriteSheet.sprites[25].getHalfHeight() + 10, 1, 4, CircuitCanvas.randomBelow(10) < 2 ? -12796429 : -1);

    }

    /**
     * Starts a spark at the cell in the first free of eight slots; if all are busy the spark is
     * dropped.
     */
    private static void queueSpark(int col, int row) {
        for (int i = 0; i < sparkActive.length; i++) {
            if (!sparkActive[i]) {
                sparkData[i][0] = col;
                sparkData[i][1] = row;
                sparkData[i][2] = 0;
                sparkActive[i] = true;
                return;
            }
        }
    }
}
