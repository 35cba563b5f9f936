/*
 * Runs a path-drawing grid puzzle. Each level is a square grid of byte codes read from
 * /stgcoords.dat: 1–8 are piece sources, p*10 their targets, p*10+1 preview cells, p*10+2 trail
 * cells, p*10+5 a solved trail and 127 a block. changeScreen prepares the shared static fields for
 * a Game.state, tick reads input for that state, and render draws it while also advancing several
 * animations; changeScreen(101) has to run before the tutorial (40) or play states (102/103) touch
 * grid, pieceTrail and history. handleSelect carries out each move, keeping grid, pieceTrail and
 * history in step, and once every piece is solved it records the result and switches to 104.
 * States 104 to 107 then run the win banner, the rating and next-level menu, the row-completion
 * scene and the closing scene, with 110 as the pause menu.
 */
package com.renrolia.circuit;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GameGraphics;

/**
 * Every member is static, so the screen holds one puzzle session at a time; fields declared
 * further down belong to the same shared state and are reset by changeScreen rather than by a
 * constructor.
 */
public final class PuzzleScreen {

    /**
     * Text reveal count for the tutorial. Render sets it to the elapsed time in 50 ms steps,
     * capped at 9999, and tick zeroes it when the pause overlay closes.
     */
    private static int timer;
    /**
     * Mood indicator state for drawPieces: mood is 1, 2 or 3 for many, some or no empty cells;
     * prevMood decides which way the blink runs; blinkTimer counts frames since the last change;
     * and the needle eases from needleAngle towards needleTarget.
     */
    private static int blinkTimer = 0, mood = 0, prevMood = 0, needleTarget, needleAngle;
    /**
     * Slot numbers for the seven shard frames of the row-completion scene; each is multiplied by
     * 64 to place its shard on the 512-step circle, so their order sets where each shard starts.
     */
    private static int[] shardSlots = {5, 3, 7, 1, 4, 2, 6};
    /**
     * Orbit scale for the row-completion scene, where 512 means full size. changeScreen(101) sets
     * it to 512, and tick in state 106 lowers it by 24 per tick while it is at least 112, so 512
     * reaches 104 after 17 ticks; from there it falls more slowly, to 83, 65 and 50.
     */
    private static int orbitAngle = 768;
    /**
     * Cleared by the pathPoints drawing loop at the first missing or unset point, which also stops
     * that loop.
     */
    private static boolean solid = true;
    /**
     * Level cells indexed [row][column]: 0 empty, 1–8 a source, p*10 the target of piece p, p*10+1
     * a preview cell the selected piece may enter, p*10+2 a trail cell, p*10+5 a trail cell of a
     * solved piece, 127 a block.
     */
    private static byte[][] grid;
    /**
     * Level size for the rating threshold rows*cols/5, which the result screen, handleSelect and
     * the mood indicator all use.
     */
    private static int gridRows = 0, gridCols = 0;
    /**
     * True while placing trails and false while erasing; the mode key or the left soft key flips
     * it, and pruneCells and markNeighbors act only in draw mode.
     */
    private static boolean drawMode = true;
    /**
     * Fewest moves per [row][slot] of a completed level; 0 means no record yet, which handleSelect
     * replaces with any count.
     */
    public static byte[][] bestMoves = new byte[6][20];
    /**
     * Counts placed trail points for the current level: handleSelect adds one per placement and
     * updateHistory removes one for each non-empty history entry it clears.
     */
    private static int moveCount = 0;
    /**
     * Page texts for the tutorial, copied from Game.texts by setMenu in state 40; render reads
     * entry stepCount for pages, entry 5 for the pause prompt and entries 7 and 8 for its two
     * choices.
     */
    private static final String[] tutorialTexts = new String[30];
    /**
     * Single-element array passed to TextRenderer.wrap; render compares its entry with the wanted
     * page text and rewraps only when the two differ.
     */
    private static String[] currentText = new String[1];
    /**
     * Wrapped line count returned by TextRenderer.wrap, used to size the text box.
     */
    private static byte lineCount = 0;
    /**
     * Rows of the result menu as Game.texts ids. In state 105, choice 0 goes on to the next slot,
     * 1 restarts the level through state 101 and 2 switches to state 6.
     */
    private static byte[][] resultMenu = {{17}, {18}, {23}};
    /**
     * Option labels for the pause rows, in the same order as pauseMenu; -1 marks a row without a
     * label.
     */
    private static byte[] pauseTextLabels = {-1, 25, 21, -1};
    /**
     * Pause rows as tick handles state 110: index 0 resumes, 1 toggles music, 2 toggles vibration
     * and the last row switches to state 6. setMenu drops row 2 when vibration is unsupported,
     * which leaves the last row at index 2.
     */
    private static byte[][] pauseMenu = {{20}, {4, 5}, {4, 5}, {23}};
    /**
     * Text ids for the tutorial on touch devices. Only the first two pages differ from the key
     * version, and changeScreen(40) chooses between them by Game.touchEnabled.
     */
    private static byte[][] tutorialTextsTouch = {{54}, {56}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
    private static byte[][] tutorialTextsKeys = {{53}, {55}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
    /**
     * Menu title ids indexed by Game.state - 100 in setMenu: -1 for states 100 to 104 and 15 for
     * 105 and 106.
     */
    private static byte[] titleIds = {-1, -1, -1, -1, -1, 15, 15};
    private static byte[][] currentRows;
    /**
     * Number of pathPoints entries render connects, walking from index pathLength - 1 down to 0.
     */
    private static int pathLength = 0;
    private static boolean trailDirty = false;
    /**
     * Cursor cell as column and row. Every move bounds both by grid.length, so the board is
     * treated as square.
     */
    private static int cursorX, cursorY;
    /**
     * selection counts the direction steps done in tutorial phase 51 and also picks the key and
     * hand hint frames; stepCount indexes tutorialTexts and advances with each page or mode step.
     */
    private static int selection, stepCount;
    /**
     * 0 while tutorial behaviour may apply: handleSelect starts the tutorial waits, and the draw
     * code shows the hand hints, only when it is 0. Finishing or leaving the tutorial, or loading
     * a level already marked unlocked, sets it to 1.
     */
    public static int replayFlag = 0;
    /**
     * Vertical bob for hint frames. Render in state 40 adds 1 every fourth frame until the value
     * reaches 4, after which it alternates between 3 and 4.
     */
    private static int sinOffset = 0;
    /**
     * Tutorial text box layout: fixed left edge and width, with the height recomputed from the
     * wrapped line count.
     */
    private static int boxY = 36, boxWidth = 96, boxHeight = 73;
    private static int levelTimer = 0, levelTicks = 0, idleTicks = 0;
    /**
     * Piece colours indexed by piece number minus one, so the eight entries cover sources 1 to 8.
     * On even frames a solved piece uses the matching pieceColorsAlt entry instead, which makes it
     * flash.
     */
    private static int[] pieceColors = {2105472, 16742400, 13369599, 14342103, 976142, 15219461, 1109756, 16580352};
    private static int[] pieceColorsAlt = {6184570, 16301964, 15576573, 16381434, 11526063, 14789273, 12908795, 16185277};
    /**
     * Stage and tick count of the row-completion scene (state 106): subStage 0 orbits the shards,
     * 1 whites out for one frame, 2 shows the emblem, and 4 leaves the state.
     */
    private static int subStage = 0, subTicks = 0;
    /**
     * Closing scene: three images start past the right edge and ease towards endingTargetX, each
     * moving its remaining distance divided by endingDivisor per tick; endingChars is the number
     * of text characters shown.
     */
    private static int endingStartX, endingX1, endingX2, endingX3, endingTargetX, endingDivisor, endingChars;
    /**
     * Curtain opening. Render adds 12 per frame while the value is below 64 (0, 12, …, 60, 72), so
     * the two backdrop halves clear in six frames; tick in states 102 and 103 ignores input until
     * it reaches 64.
     */
    private static int scrollOffset = 0;
    /**
     * trailEndX and trailEndY hold the last recorded point of the selected piece, as found by
     * markNeighbors.
     */
    private static int trailEndX, trailEndY, panY, panX;

    // ══════════════════════════════════════════════════════════
    //  CHANGESCREEN
    // ══════════════════════════════════════════════════════════
    static void changeScreen(int screen) {
        // 40 starts the tutorial, 101 loads and resets a level, 104 stamps the banner start time,
        // 105 builds the result menu, 106 and 107 load the row-completion and closing scenes, and
        // 110 builds the pause menu; other values do nothing here.
        switch (screen) {

            case 40 -> {
                // setMenu branches on Game.state, so its tutorial branch only runs if the state is
                // already 40 when this is called.
                setMenu(Game.touchEnabled ? tutorialTextsTouch : tutorialTextsKeys);
                Menu.itemCount = 2;
                selection = 0;
                stepCount = 0;
                // Restarts the text reveal clock that render turns into timer.
                Game.stateStartTime = Game.currentTime;
            }

            case 101 -> {
                // Releases every sprite sheet, then loads the set that the board, trails, HUD and
                // banner draw from, ending the batch with finishLoading.
                Sprites.unloadAll();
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

                Music.stop();
                // Starts looping track 1 for play; the pause menu's music toggle restarts the same
                // track.
                Music.play((byte) 1, true, 0);

                // Closes the curtain so it slides open again, and clears replayFlag before the
                // first-level check below.
                scrollOffset = 0;
                replayFlag = 0;
                Sprites.resetAnimations();

                blinkTimer = 0;
                // Starts at mood 3 with the needle at 320; from the first frame drawPieces swings
                // it 5 per frame towards the target that matches the current empty count.
                mood = 3;
                prevMood = 3;
                needleTarget = 128;
                needleAngle = 320;

                // Rewinds the win banner so drawIntro starts again from a zero-width sweep.
                introStage = 0;
                fadeLevel = 0;

                // Loads the level for the chosen row and slot; everything sized below is derived
                // from this grid.
                grid = loadLevelData(Progress.selectedRow, Progress.currentSlot);
                // The highest target code gives the piece count: targets 10, 20 and 30 make
                // maxCell 30 and pieceCount 3. Blocks (127) are skipped because 127/10 would give
                // 12.
                byte maxCell = 0;

                for (int row = 0; row < grid.length; row++) {
                    for (int col = 0; col < grid[0].length; col++) {
                        if (grid[row][col] > maxCell && grid[row][col] != 127)
                            maxCell = grid[row][col];
                    }
                }
                pieceCount = maxCell / 10;
                gridRows = grid.length;
                gridCols = grid[0].length;

                // Per piece, up to 60 trail points stored as {x, y}, with -1 meaning unused;
                // pathPoints has the same shape without the piece index.
                pieceTrail = new int[pieceCount][60][2];
                pathPoints = new int[60][2];

                subStage = 1;
                Game.frameCount = 0;
                // firstRun and introTicks rearm the win banner that states 104 tick and render run
                // after a solve.
                firstRun = true;
                introTicks = 0;

                // A cell frame height h gives h + h/2, plus 1 when h/2 is odd: h=9 gives 13 and
                // h=10 gives 16. drawBoard takes a modulo by dotSize/3, so this must come out at
                // least 3.
                dotSize = Sprites.frameInfo[Sprites.cellFrames[0]][3] + (Sprites.frameInfo[Sprites.cellFrames[0]][3] >> 1)
                        + (Sprites.frameInfo[Sprites.cellFrames[0]][3] >> 1) % 2;
                // Cell centres sit at multiples of the tile size. With 7 rows the tiles are 128/8
                // = 16 wide and 135/8 = 16 high, so column 0 is centred at x 16 and column 6 at x
                // 112.
                tileWidth = 128 / (grid.length + 1);
                tileHeight = 135 / (grid.length + 1);
                gridStartX = tileWidth;
                gridStartY = tileHeight;

                // Caches each cell centre as gridOffsets[row][col] = {(col+1)*tileWidth,
                // (row+1)*tileHeight}. Both dimensions use grid.length, so drawTrails relies on a
                // square board.
                gridOffsets = new int[grid.length][grid.length][2];
                for (int row = 0; row < gridOffsets.length; row++) {
                    for (int col = 0; col < gridOffsets[row].length; col++) {
                        gridOffsets[row][col][0] = gridStartX;
                        gridOffsets[row][col][1] = gridStartY;
                        gridStartX += tileWidth;
                    }
                    gridStartX = tileWidth;
                    gridStartY += tileHeight;
                }

                drawMode = true;
                cursorX = 0;
                // The cursor starts in the bottom-left cell.
                cursorY = grid.length - 1;
                // For each piece, row 0 holds x and row 1 holds y of up to 50 recorded points in
                // order, with -1 in empty slots; updateHistory appends and cuts, and markNeighbors
                // reads the last point.
                history = new int[pieceCount][2][50];
                for (int row = 0; row < history.length; row++)
                    for (int col = 0; col < history[row][0].length; col++) {
                        history[row][0][col] = -1;
                        history[row][1][col] = -1;
                    }
                trailDirty = false;
                solvedPieces = new boolean[pieceCount];
                selectedPiece = -1;
                solvedCount = 0;
                prevX = 0;
                prevY = 0;
                orbitAngle = 512;
                subTicks = 0;

                levelTimer = 0;
                levelTicks = 0;
                moveCount = 0;

                // Turns any non-target code above 10 back into empty, so a level starts with only
                // sources, targets, blocks and empty cells; multiples of 10 and 127 are kept.
                for (int row = 0; row < grid.length; row++) {
                    if (row < pieceCount)
                        solvedPieces[row] = false;
                    for (int col = 0; col < grid[row].length; col++) {
                        if (grid[row][col] > 10 && grid[row][col] % 10 != 0 && grid[row][col] != 127)
                            grid[row][col] = 0;
                    }
                }

                for (int row = 0; row < pieceTrail.length; row++) {
                    for (int col = 0; col < pieceTrail[row].length; col++) {
                        pieceTrail[row][col][0] = -1;
                        pieceTrail[row][col][1] = -1;
                    }
                }

                // countEmptyCells prunes previews before counting and then calls markNeighbors,
                // which does nothing here because selectedPiece is -1.
                emptyCount = countEmptyCells();
                pruneCells();

                justMoved = false;
                trailEndX = 0;
                trailEndY = 0;
                panY = 133;
                panX = 112;
                // Top-left origin for mapping pointer positions to cells. With 7 rows and 16-pixel
                // tiles, originX is 8 + (128 - 112)/2 = 16 and originY is 2 + (147 - 112)/2 = 19.
                originX = 8 + (128 - tileWidth * grid.length) / 2;
                originY = 2 + (147 - tileHeight * grid.length) / 2;

                Menu.confirmed = true;

                // -- Tutorial only at the very first level --
                if (Progress.selectedRow == 0 && Progress.currentSlot == 0 && replayFlag == 0) {
                    Progress.currentSlot = 0;
                    // replayFlag was just cleared, so this branch runs whenever the first level of
                    // the first row loads; touch devices start at phase 41 and keyed ones at 50.
                    // The return skips the music preload and the slot refresh below.
                    phase = Game.touchEnabled ? 41 : 50;
                    Game.setState(40);
                    return;
                }

                // A level already marked unlocked goes straight to play state 102 with tutorial
                // behaviour off; otherwise the state is left as it is.
                if (Progress.unlocked[Progress.selectedRow][Progress.currentSlot] == 1) {
                    replayFlag = 1;
                    Game.setState(102);
                }

                // Music tracks 0 to 5 are preloaded only when music is on.
                if (Music.enabled) {
                    Music.releaseAll();
                    Music.preload((byte) 0);
                    Music.preload((byte) 1);
                    Music.preload((byte) 2);
                    Music.preload((byte) 3);
                    Music.preload((byte) 4);
                    Music.preload((byte) 5);

                    Music.finishPreload(6);
                }
                // Copies the slot list's selection into currentSlot after the grid has been
                // loaded; later reads such as the HUD label, bestMoves and Progress.values use
                // this value.
                Progress.currentSlot = Progress.slotList.getSelectedIndex();
            }
            // Start time for the 5 s limit that drawIntro applies to the win banner.
            case 104 -> startTime = System.currentTimeMillis();

            case 105 -> {
                // The result screen opens on the rating (introPhase 0); confirm then shows the
                // menu.
                introPhase = 0;
                setMenu(resultMenu);
                // Moves the rows that Menu.init just laid out down by 9 pixels and tightens their
                // spacing, so this has to follow setMenu.
                Menu.itemY += 9;
                Menu.itemSpacing -= 9;
                // Saves the play record, which handleSelect already updated for this solve.
                SaveData.save("CIRCUITPLY", 0);
            }
            case 106 -> {
                // The row-completion scene starts with the shard orbit.
                subStage = 0;
                Sprites.unloadAll();
                Sprites.load(7);
                Sprites.load(5);
                Sprites.load(6);
                Sprites.load(19);
                Sprites.load(23);
                Sprites.load(20);
                Sprites.load(21);
                Sprites.load(22);
                Sprites.load(1);
                Sprites.finishLoading(true);

                Menu.itemY += 9;
                Menu.itemSpacing -= 9;
            }
            case 107 -> {
                Sprites.unloadAll();
                Sprites.load(1);
                Sprites.load(31);
                Sprites.load(32);
                Sprites.load(33);
                Sprites.finishLoading(false);

                // Each closing image starts just past the right edge, centred at 128 plus its
                // width, and eases towards x 64.
                endingX1 = endingStartX = 128 + Sprites.images[31].getWidth();
                endingX2 = endingStartX;
                endingX3 = endingStartX;

                endingTargetX = 64;
                endingChars = 0;
                endingDivisor = 2;

                Music.stop();
                Music.play((byte) 4, true, 0);

                // Uses wall-clock time here, unlike state 40, which uses Game.currentTime; tick in
                // state 107 compares against System.currentTimeMillis.
                Game.stateStartTime = System.currentTimeMillis();
            }
            case 110 -> setMenu(pauseMenu);
        }
    }

    /**
     * Tutorial step within state 40: 41–49 is the touch track, 50–58 the key track and 59 the
     * pause overlay; savedPhase is the step that pause returns to.
     */
    private static int phase = 0, savedPhase = 0;
    /**
     * Wall-clock millis when a tutorial wait started, or 0 while none runs. Phase 42 waits 4 s
     * from the first cursor move, and the practice phases wait 1.2 s after handleSelect stamps it.
     */
    private static long holdStart;

    // ══════════════════════════════════════════════════════════
    //  TICK
    // ══════════════════════════════════════════════════════════
    static void tick() {
        // Reads input and advances timers for the current Game.state; states without a case do
        // nothing here.
        switch (Game.state) {

            case 40 -> {
                switch (phase) {

                    // ── Tutorial pages: confirm to advance ────────
                    case 41, 43, 50, 52 -> {
                        // Page phases: any confirm key or the left soft key moves to the next
                        // phase and the next page text, and clearing holdStart readies the timed
                        // phase that may follow.
                        if (Game.isKeyDown((byte) 5, true) || Game.isKeyDown((byte) 4, true)
                                || Game.isKeyDown((byte) 15, true) || Game.isSoftKeyPressed(0)) {
                            holdStart = 0;
                            phase++;
                            stepCount++;
                        }
                    }
                    // ── Tap/D-pad to pick cell + hold 4s to continue ──
                    case 42 -> {
                        // Once the player has moved the cursor, this phase ends 4 s later,
                        // whatever else happens.
                        if (holdStart > 0 && System.currentTimeMillis() - holdStart > 4000L) {
                            phase = 43;
                            holdStart = 0;
                            break;
                        }
                        // Pointer input counts only inside the top 128 by 129 pixels.
                        if (Game.isPointerInRect(0, 0, 128, 129, false, true)) {
                            // The pointer must lie within the grid span less half a tile on the
                            // far side. With originX 16, tileWidth 16 and 7 columns, x from 16 up
                            // to 119 is accepted.
                            if (Game.pointerX[0] >= originX && Game.pointerX[0] < originX + tileWidth * grid.length - (tileWidth >> 1)
                                    && Game.pointerY[0] >= originY && Game.pointerY[0] < originY + tileHeight * grid.length - (tileHeight >> 1)) {
                                // Adding half a tile before dividing rounds to the nearest centre.
                                // With originX 16 and tileWidth 16, x 23 gives (23+8-16)/16 = 0
                                // and x 24 gives 1.
                                cursorX = (Game.pointerX[0] + (tileWidth >> 1) - originX) / tileWidth;
                                cursorY = (Game.pointerY[0] + (tileHeight >> 1) - originY) / tileHeight;
                                if (holdStart == 0)
                                    holdStart = System.currentTimeMillis();
                            }
                        } else if ((Game.isKeyDown((byte) 12, true) || Game.isKeyDown((byte) 0, true)) && cursorY > 0) {
                            // Key moves are chained with else-if, so at most one direction applies
                            // per tick and none goes past the grid edge; the first move also
                            // starts the 4 s clock.
                            cursorY--;
                            if (holdStart == 0)
                                holdStart = System.currentTimeMillis();
                        } else if ((Game.isKeyDown((byte) 18, true) || Game.isKeyDown((byte) 1, true))
                                && cursorY < grid.length - 1) {
                            cursorY++;
                            if (holdStart == 0)
                                holdStart = System.currentTimeMillis();
                        } else if ((Game.isKeyDown((byte) 16, true) || Game.isKeyDown((byte) 3, true))
                                && cursorX < grid.length - 1) {
                            cursorX++;
                            if (holdStart == 0)
                                holdStart = System.currentTimeMillis();
                        } else if ((Game.isKeyDown((byte) 14, true) || Game.isKeyDown((byte) 2, true)) && cursorX > 0) {
                            cursorX--;
                            if (holdStart == 0)
                                holdStart = System.currentTimeMillis();
                        }
                    }
                    // ── Press each direction in turn ──────────────
                    case 51 -> {
                        // Directions must come in the order up, down, right, left. selection
                        // tracks the one expected next, presses out of order are ignored, and the
                        // left press ends the drill at phase 52.
                        if ((Game.isKeyDown((byte) 12, true) || Game.isKeyDown((byte) 0, true))
                                && cursorY > 0 && selection == 0) {
                            cursorY--;
                            selection++;
                        }
                        if ((Game.isKeyDown((byte) 18, true) || Game.isKeyDown((byte) 1, true))
                                && cursorY < grid.length - 1 && selection == 1) {
                            cursorY++;
                            selection++;
                        }
                        if ((Game.isKeyDown((byte) 16, true) || Game.isKeyDown((byte) 3, true))
                                && cursorX < grid.length - 1 && selection == 2) {
                            cursorX++;
                            selection++;
                        }
                        if ((Game.isKeyDown((byte) 14, true) || Game.isKeyDown((byte) 2, true))
                                && cursorX > 0 && selection == 3) {
                            cursorX--;
                            Game.stateStartTime = Game.currentTime;
                            phase = 52;
                        }
                    }
                    // ── Toggle mode to advance ────────────────────
                    case 45, 47, 54, 56 -> {
                        // Mode pages flip drawMode as they advance. Starting in draw mode, 45/54
                        // switch to erase for the erase practice and 47/56 switch back for the
                        // final draw practice.
                        if (Game.isKeyDown((byte) 5, true) || Game.isSoftKeyPressed(0)) {
                            phase++;
                            drawMode = !drawMode;
                            stepCount++;
                        }
                    }
                    // ── Practice steps: advance 1.2s after a successful move ──
                    case 44, 46, 48, 53, 55, 57 -> {
                        // Practice phases: 44/53 pick a source, 46/55 erase and 48/57 reach a
                        // target. handleSelect stamps holdStart on success, which blocks input
                        // here until the phase advances 1.2 s later. Pointer input is read only on
                        // the touch track and only while no wait runs.
                        if ((phase == 44 || phase == 46 || phase == 48) && holdStart == 0) {
                            if (Game.isPointerInRect(0, 0, 128, 129, false, true)) {
                                if (Game.pointerX[0] >= originX && Game.pointerX[0] < originX + tileWidth * grid.length - (tileWidth >> 1)
                                        && Game.pointerY[0] >= originY && Game.pointerY[0] < originY + tileHeight * grid.length - (tileHeight >> 1)) {
                                    cursorX = (Game.pointerX[0] + (tileWidth >> 1) - originX) / tileWidth;
                                    cursorY = (Game.pointerY[0] + (tileHeight >> 1) - originY) / tileHeight;
                                    // Touching a source cell selects its piece
                                    if (grid[cursorY][cursorX] != 0 && grid[cursorY][cursorX] < 10) {
                                        // Touching a source sets selectedPiece before
                                        // handleSelect, so a later target touch belongs to that
                                        // piece.
                                        selectedPiece = grid[cursorY][cursorX];
                                    }
                                    handleSelect();
                                }
                            } else {
                                touchX = -1;
                                touchY = -1;
                            }
                        }
                        // The touched cell is cleared every tick, whatever handleSelect recorded.
                        touchX = -1;
                        touchY = -1;
                        if (holdStart == 0) {
                            // In the final draw phases the mode key works and moves are exclusive;
                            // in the other practice phases each pressed direction applies in the
                            // same tick.
                            if (phase == 48 || phase == 57) {
                                if (Game.isKeyDown((byte) 5, true) || Game.isSoftKeyPressed(0))
                                    drawMode = !drawMode;
                                if ((Game.isKeyDown((byte) 12, true) || Game.isKeyDown((byte) 0, true)) && cursorY > 0)
                                    cursorY--;
                                else if ((Game.isKeyDown((byte) 14, true) || Game.isKeyDown((byte) 2, true)) && cursorX > 0)
                                    cursorX--;
                                else if ((Game.isKeyDown((byte) 16, true) || Game.isKeyDown((byte) 3, true))
                                        && cursorX < grid.length - 1)
                                    cursorX++;
                                else if ((Game.isKeyDown((byte) 18, true) || Game.isKeyDown((byte) 1, true))
                                        && cursorY < grid.length - 1)
                                    cursorY++;
                            } else {
                                if ((Game.isKeyDown((byte) 12, true) || Game.isKeyDown((byte) 0, true)) && cursorY > 0)
                                    cursorY--;
                                if ((Game.isKeyDown((byte) 14, true) || Game.isKeyDown((byte) 2, true)) && cursorX > 0)
                                    cursorX--;
                                if ((Game.isKeyDown((byte) 16, true) || Game.isKeyDown((byte) 3, true))
                                        && cursorX < grid.length - 1)
                                    cursorX++;
                                if ((Game.isKeyDown((byte) 18, true) || Game.isKeyDown((byte) 1, true))
                                        && cursorY < grid.length - 1)
                                    cursorY++;
                            }
                            if (Game.isKeyDown((byte) 15, true) || Game.isKeyDown((byte) 4, true))
                                handleSelect();
                        } else if (System.currentTimeMillis() - holdStart > 1200L) {
                            // 1.2 s after a success the phase advances and the text clock restarts
                            // for the next page.
                            holdStart = 0;
                            Game.stateStartTime = Game.currentTime;
                            phase++;
                        }
                    }
                    // ── Confirm-only steps ────────────────────────
                    case 49, 58 -> {
                        // Last page: marks the tutorial done, saves and switches to play state
                        // 103.
                        if (Game.isKeyDown((byte) 5, true) || Game.isKeyDown((byte) 4, true)
                                || Game.isKeyDown((byte) 15, true) || Game.isSoftKeyPressed(0)) {
                            replayFlag = 1;
                            phase = 0;
                            SaveData.save("CIRCUITPLY", 0);
                            Game.setState(103);
                        }
                    }
                    // ── Pause menu ────────────────────────────────
                    case 59 -> {
                        // Back or the right soft key resumes at the saved phase. Item 0 also
                        // resumes, and item 1 leaves the tutorial for play state 103 with
                        // replayFlag set.
                        if (Game.isKeyDown((byte) 6, true) || Game.isSoftKeyPressed(1)) {
                            timer = 0;
                            phase = savedPhase;
                        } else if (Game.isKeyDown((byte) 5, true) || Game.isSoftKeyPressed(0)
                                || Game.isKeyDown((byte) 15, true) || Game.isKeyDown((byte) 4, true)) {
                            if (Menu.selected == 0) {
                                timer = 0;
                                phase = savedPhase;
                            } else if (Menu.selected == 1) {
                                replayFlag = 1;
                                phase = 0;
                                Game.setState(Menu.selected == 0 ? 40 : 103);
                            }
                        } else {
                            // Without a direct key press the menu handles its own navigation, and
                            // a confirm there has the same effect as the keys above.
                            Menu.update();
                            if (Menu.confirmed) {
                                if (Menu.selected == 0) {
                                    timer = 0;
                                    phase = savedPhase;
                                } else if (Menu.selected == 1) {
                                    replayFlag = 1;
                                    phase = 0;
                                    Game.setState(Menu.selected != 0 ? 103 : 40);
                                }
                            }
                        }
                    }
                }
                // ── Open pause menu ───────────────────────────
                if (phase < 59) {
                    // Back or the right soft key in any non-pause phase opens the overlay; the
                    // current phase is saved and the menu flags are reset so no earlier confirm
                    // carries over.
                    if (Game.isKeyDown((byte) 6, true) || Game.isSoftKeyPressed(1)) {
                        savedPhase = phase;
                        Menu.confirmed = false;
                        Menu.cancelled = false;
                        Menu.optionChanged = false;
                        Menu.selected = 0;
                        phase = 59;
                    }
                }
            }

            // Play states 102 and 103 share input handling.
            case 102, 103 -> {
                if (Game.isPointerDragged(false, true)) {
                    pathLength = pathLength;
                }
                // No input is taken until the curtain has fully opened.
                if (scrollOffset >= 64) {
                    // A pointer anywhere above the soft keys selects the nearest cell, clamped
                    // into the grid, so a touch outside the board picks an edge cell.
                    if (Game.isPointerInRect(0, 0, 128, 147 - Game.softKeyHeight, false, true)) {
                        cursorX = (Game.pointerX[0] + (tileWidth >> 1) - originX) / tileWidth;
                        cursorY = (Game.pointerY[0] + (tileHeight >> 1) - originY) / tileHeight;
                        cursorX = Math.min(grid.length - 1, Math.max(0, cursorX));
                        cursorY = Math.min(grid.length - 1, Math.max(0, cursorY));
                        handleSelect();
                    } else {
                        touchX = -1;
                        touchY = -1;
                        if (Game.isKeyDown((byte) 5, true) || Game.isSoftKeyPressed(0)) { // 5
                            drawMode = !drawMode;
                        }
                        if ((Game.isKeyDown((byte) 12, true) || Game.isKeyDown((byte) 0, true)) && cursorY > 0) { // up
                            cursorY--;
                        } else if ((Game.isKeyDown((byte) 14, true) || Game.isKeyDown((byte) 2, true)) && cursorX > 0) { // left
                            cursorX--;
                        } else if ((Game.isKeyDown((byte) 16, true) || Game.isKeyDown((byte) 3, true))
                                && cursorX < grid.length - 1) { // right
                            cursorX++;
                        } else if ((Game.isKeyDown((byte) 18, true) || Game.isKeyDown((byte) 1, true))
                                && cursorY < grid.length - 1) { // down
                            cursorY++;
                        }
                        // Select runs handleSelect and returns, so this tick skips the pause and
                        // mode checks below.
                        if (Game.isKeyDown((byte) 15, true) || Game.isKeyDown((byte) 4, true)) {
                            handleSelect();
                            return;
                        }
                    }
                    // Pause stores the play state so that menu item 0 can return to it.
                    if (Game.isKeyDown((byte) 6, true) || Game.isSoftKeyPressed(1)) {
                        Game.previousState = Game.state;
                        Game.setState(110);
                    }
                    // Flipping the mode drops the selection; entering draw mode then runs
                    // handleSelect on whatever is under the cursor.
                    if (Game.isKeyDown((byte) 5, true) || Game.isSoftKeyPressed(0)) {
                        drawMode = !drawMode;
                        selectedPiece = -1;
                        if (drawMode) {
                            handleSelect();
                            return;
                        }
                    }
                }
            }
            // While drawIntro keeps firstRun true the banner plays; the first tick after it clears
            // switches to the result screen and refreshes progress.
            case 104 -> {
                if (!firstRun) {
                    Game.setState(105);
                    Progress.refresh();
                    return;
                }
                // Bolts for the banner are spawned on their own random timer.
                updateBolts();
            }
            case 105 -> {
                // The rating view waits for confirm before showing the menu.
                if (introPhase == 0) {
                    if (Game.isKeyDown((byte) 5, true) || Game.isKeyDown((byte) 4, true)
                            || Game.isKeyDown((byte) 15, true) || Game.isSoftKeyPressed(0))
                        introPhase = 1;
                } else if (introPhase == 1) {
                    Menu.update();
                    if (Menu.confirmed) {
                        if (Menu.selected == 0) {
                            // Choice 0 goes to the next slot of the row when there is one; after
                            // the last slot it plays the row-completion scene.
                            if ((Progress.currentSlot + 1) < Progress.unlocked[Progress.selectedRow].length) {
                                Progress.currentSlot++;
                                Game.setState(101);
                                Menu.confirmed = false;
                            } else {
                                Game.setState(106);
                                Menu.confirmed = false;
                            }
                        }
                        if (Menu.selected == 1)
                            Game.setState(101);
                        if (Menu.selected == 2)
                            Game.setState(6);
                    }
                }
            }
            case 106 -> {
                // Confirm cuts the scene short only while subStage is 1 to 3, that is once the
                // orbit has ended.
                if (subStage > 0 && subStage < 4 && (Game.isKeyDown((byte) 5, true) || Game.isKeyDown((byte) 4, true)
                        || Game.isKeyDown((byte) 15, true) || Game.isSoftKeyPressed(0))) {
                    subStage = 4;
                    return;
                }
                // The orbit shrinks for the first 40 ticks. At tick 40 subStage moves to 1, render
                // then whites out the screen and sets 2, and the scene waits there for confirm.
                subTicks++;
                if (subTicks <= 40) {
                    orbitAngle -= Math.min(8, (orbitAngle / 16) + 1) * 30 / 10;
                }
                if (subTicks == 40) subStage++;
                // After row 5 the closing scene (107) follows; other rows switch to state 12 with
                // the next row selected at slot 0.
                if (subStage >= 4) {
                    Game.setState(Progress.selectedRow == 5 ? 107 : 12);
                    if (Progress.selectedRow < 5) Progress.selectedRow++;
                    Progress.currentSlot = 0;
                    return;
                }
                // Saves on every tick that the scene stays up.
                SaveData.save("CIRCUITPLY", 0);
            }
            case 107 -> {
                if (System.currentTimeMillis() < Game.stateStartTime + 18000L) {
                    // Each image halves its distance to the target every tick. From 168 it goes to
                    // 116, 90, 77, 71, 68, 66 and 65. It then stays one pixel short, because the
                    // halved distance truncates to 0.
                    endingX1 += (endingTargetX - endingX1) / endingDivisor;
                    // The second and third images start 3.6 s and 7.2 s in. Text appears from 10.8
                    // s at one character every five frames, and after 18 s the screen moves to
                    // state 6.
                    if (System.currentTimeMillis() > Game.stateStartTime + 3600L)
                        endingX2 += (endingTargetX - endingX2) / endingDivisor;
                    if (System.currentTimeMillis() > Game.stateStartTime + 7200L)
                        endingX3 += (endingTargetX - endingX3) / endingDivisor;
                    if (System.currentTimeMillis() > Game.stateStartTime + 10800L
                            && endingChars < Game.texts[62].length() && Game.frameCount % 5 == 1)
                        endingChars++;
                    return;
                }
                // After 18 s the closing scene hands over to state 6.
                Game.setState(6);
            }
            // Pause menu: bolts keep spawning while the menu runs.
            case 110 -> {

                updateBolts();
                Menu.update();

                // Item 0 resumes the stored play state and the last item switches to state 6;
                // confirmed is cleared so the choice does not fire again on the next tick.
                if (Menu.confirmed) {
                    if (Menu.selected == 0) {
                        Game.setState(Game.previousState);
                    }
                    if (Menu.selected == Menu.itemCount - 1) {
                        Game.setState(6);
                    }

                    Menu.confirmed = false;
                } else if (Menu.optionChanged) {
                    // Option 1 is the music row and option 2 the vibration row, because setMenu
                    // builds the pause menu in that order. An option value of 0 means on.
                    if (Menu.selected == 1) { // Music toggle
                        Music.enabled = Menu.optionValues[Menu.selected] == 0;
                        // The music volume resets to its top step whenever the toggle changes.
                        Music.volume = Music.volumeSteps.length - 1;
                        if (Music.enabled) {
                            Music.stop();
                            Music.play((byte) 1, true, 0);
                        } else {
                            Music.stop();
                        }
                    }
                    if (Game.vibrationSupported) {
                        if (Menu.selected == 2) { // Vibration toggle
                            // The assignment inside the test stores the new setting and vibrates
                            // for 150 ms only when vibration turns on; the system settings are
                            // saved either way.
                            if (Game.vibrationOn = Menu.optionValues[2] == 0) Game.vibrate(150);
                            SaveData.save("CIRCUITSYS", 0);
                        }
                    }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════
    //  RENDER
    // ══════════════════════════════════════════════════════════
    static void render(GameGraphics g) {

        // Draws the current state. Several branches also advance animation state (sinOffset,
        // scrollOffset, subStage, flashSize), so this must run exactly once per frame.
        switch (Game.state) {

            // Tutorial view: bobs the hint frames, draws the board as in play, then the overlay
            // for the current phase and finally the curtain.
            case 40 -> {
                if (sinOffset < 4 && Game.frameCount % 4 == 0)
                    sinOffset += 1;
                else if (sinOffset > -4 && Game.frameCount % 4 == 0)
                    sinOffset -= 1;

                Sprites.drawBackground(g);

                // grid is null until changeScreen(101) has run once.
                if (grid != null) {
                    drawBoard(g);
                    if (drawMode) drawSelection(g);
                    drawTrails(g);
                    drawPieces(g);
                }

                switch (phase) {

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
                        // tutorialTexts stays empty until setMenu fills it in state 40.
                        if (tutorialTexts[0] != null) {
                            // Text is rewrapped only when the page label changes. This needs
                            // currentText[0] to be non-null, which setMenu ensures by setting it
                            // to "" in state 40.
                            if (!currentText[0].equals(tutorialTexts[stepCount])) {
                                currentText[0] = tutorialTexts[stepCount].toString();
                                lineCount = TextRenderer.wrap(currentText, 80, 0);
                                boxHeight = TextRenderer.lineHeights[0] * (lineCount + 1);
                            }
                            // The box is redrawn every frame; timer is the time since
                            // stateStartTime in 50 ms steps, capped at 9999, and is passed to
                            // drawLines each frame.
                            g.setColor(1066323);
                            g.fillRoundRect(16, boxY, boxWidth, boxHeight, 15, 15);
                            timer = (int) Math.min(9999L, (Game.currentTime - Game.stateStartTime) / 50L);
                            TextRenderer.drawLines(g, 1, currentText, 20, boxY + 4, boxWidth - 4,
                                    TextRenderer.getLineHeight(1), 4, 16, timer, false);
                        }
                        // Confirm pages show the hand frame with soft key 0; mode pages show the
                        // label of the current mode, as play does.
                        if (phase == 41 || phase == 50 || phase == 43 || phase == 52 || phase == 49 || phase == 58) {
                            Sprites.drawFrame(Sprites.handFrames[1], 16, 102 + sinOffset, 0);
                            Game.drawSoftKeys(g, 0, 8);
                        } else if (phase == 45 || phase == 54) {
                            Sprites.drawFrame(Sprites.handFrames[1], 16, 102 + sinOffset, 0);
                            Game.drawSoftKeys(g, 10, 8);
                        } else if (phase == 47 || phase == 56) {
                            Sprites.drawFrame(Sprites.handFrames[1], 16, 102 + sinOffset, 0);
                            Game.drawSoftKeys(g, 9, 8);
                        }
                        break;
                    // The direction drills show the key and hand hints for selection on keyed
                    // devices, then fall through to the path drawing and soft keys.
                    case 42:
                    case 51:
                        if (!Game.touchEnabled) {
                            if (Sprites.images[9] != null) {
                                Sprites.drawFrame(Sprites.keyFrames[selection], 16,
                                        73 - Sprites.images[8].getHeight() - Sprites.images[9].getHeight() + sinOffset, 0);
                            }
                            Sprites.drawFrame(Sprites.handFrames[selection], 16, 73 - Sprites.images[8].getHeight() + sinOffset, 0);
                        }
                        // fall through
                    case 44:
                    case 48:
                    case 53:
                    case 57:
                        g.setColor(7194847);
                        g.setClip(0, 0, 128, 147);
                        solid = true;
                        // Connects pathPoints from the last index down to 0 and stops at the first
                        // missing or -1 point. The two offset lines per segment, chosen by i % 4,
                        // thicken the stroke in a repeating four-step pattern.
                        for (int i = pathLength - 1; i > 0 && solid; i--) {
                            if (i > 0) {
                                if (pathPoints[i] != null && pathPoints[i - 1] != null
                                        && pathPoints[i][0] != -1 && pathPoints[i - 1][0] != -1) {
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1],
                                            pathPoints[i - 1][0], pathPoints[i - 1][1]);

                                    switch (i % 4) {
                                        case 0 -> {
                                            g.drawLine(pathPoints[i][0] + 1, pathPoints[i][1],
                                                    pathPoints[i - 1][0] + 1, pathPoints[i - 1][1]);
                                            g.drawLine(pathPoints[i][0] - 2, pathPoints[i][1],
                                                    pathPoints[i - 1][0] - 2, pathPoints[i - 1][1]);
                                        }
                                        case 1 -> {
                                            g.drawLine(pathPoints[i][0] - 1, pathPoints[i][1],
                                                    pathPoints[i - 1][0] - 1, pathPoints[i - 1][1]);
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] + 2,
                                                    pathPoints[i - 1][0], pathPoints[i - 1][1] + 2);
                                        }
                                        case 2 -> {
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] + 1,
                                                    pathPoints[i - 1][0], pathPoints[i - 1][1] + 1);
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] - 2,
                                                    pathPoints[i - 1][0], pathPoints[i - 1][1] - 2);
                                        }
                                        case 3 -> {
                                            g.drawLine(pathPoints[i][0], pathPoints[i][1] - 1,
                                                    pathPoints[i - 1][0], pathPoints[i - 1][1] - 1);
                                            g.drawLine(pathPoints[i][0] + 2, pathPoints[i][1],
                                                    pathPoints[i - 1][0] + 2, pathPoints[i - 1][1]);
                                        }
                                    }
                                } else {
                                    solid = false;
                                }
                            }
                        }
                        // fall through
                    case 46:
                    case 55:
                        // Only the final draw practice shows the mode label; the other practice
                        // phases show no left soft key.
                        if (phase != 48 && phase != 57)
                            Game.drawSoftKeys(g, -1, 8);
                        else
                            Game.drawSoftKeys(g, drawMode ? 10 : 9, 8);
                        break;

                    // Pause menu
                    case 59: {
                        // Pause overlay: the prompt is wrapped only once, and the box is then
                        // sized to hold the two choices laid out below the centre line.
                        if (!currentText[0].equals(tutorialTexts[5])) {
                            currentText[0] = tutorialTexts[5];
                            lineCount = TextRenderer.wrap(currentText, 80, 1);
                            // With line height h and n lines, the box is 2h(n+1) high and centred
                            // on y 73; the items sit a quarter of the box apart, starting an
                            // eighth of it below the centre.
                            boxHeight = (TextRenderer.lineHeights[0] * (lineCount + 1)) << 1;
                            boxY = 73 - (boxHeight >> 1);
                            Menu.itemSpacing = boxHeight >> 2;
                            Menu.itemY = 73 + (Menu.itemSpacing >> 1);
                            Menu.itemCount = 2;
                        }
                        g.setColor(1066323);
                        g.fillRoundRect(16, boxY, boxWidth, Menu.itemY + Menu.itemSpacing + Menu.itemSpacing - boxY, 15, 15);
                        timer = (int) Math.min(9999L, (Game.currentTime - Game.stateStartTime) / 50L);
                        TextRenderer.drawLines(g, 1, currentText, 16 + (boxWidth >> 1), boxY + (boxHeight >> 2), boxWidth - 4,
                                TextRenderer.getLineHeight(1), 1, 2, timer++, false);
                        // The highlight follows Menu.selected and is half a row tall in text mode
                        // 1.
                        int highlightY = Menu.itemY + (Menu.selected == 1 ? Menu.itemSpacing : 0);
                        int highlightHeight = (TextRenderer.getMode() == 1) ? Menu.itemSpacing >> 1 : Menu.itemSpacing;
                        g.setColor(-14155777);
                        g.fillRect(16, highlightY - (highlightHeight >> 1), boxWidth, highlightHeight);
                        // The font index of each choice depends on Menu.selected; tutorialTexts[7]
                        // sits on row 0 and tutorialTexts[8] on row 1.
                        TextRenderer.drawString(g, Menu.selected == 1 ? 1 : 0, tutorialTexts[7], 64, Menu.itemY, 3, -1);
                        TextRenderer.drawString(g, Menu.selected == 0 ? 1 : 0, tutorialTexts[8], 64,
                                Menu.itemY + Menu.itemSpacing, 3, -1);
                        Game.drawSoftKeys(g, 0, 2);
                        break;
                    }
                    default:
                        break;
                }

                // Slide-out curtain
                g.setClip(0, 0, 64 - scrollOffset, 147);
                // Curtain: the backdrop is drawn twice, clipped to x below 64 - scrollOffset and
                // from 64 + scrollOffset, so the board shows through a gap that widens each frame
                // until both clips are empty.
                Progress.drawBackdrop(g);
                g.setClip(64 + scrollOffset, 0, 128, 147);
                Progress.drawBackdrop(g);
                g.setClip(0, 0, 128, 147);

                if (scrollOffset < 64)
                    scrollOffset += 12;
            }

            // While a level is being set up, only the background and the current soft keys show.
            case 101 -> {
                Sprites.drawBackground(g);
                Game.drawSoftKeys(g, Game.leftSoftKey, Game.rightSoftKey);
            }

            // The play view draws in layers: background, then cells and sources, preview outlines
            // in draw mode, trails, and finally the cursor and HUD.
            case 102, 103 -> {
                Sprites.drawBackground(g);
                if (grid != null)
                    drawBoard(g);
                if (drawMode)
                    drawSelection(g);
                drawTrails(g);
                drawPieces(g);

                g.setColor(7194847);
                g.setClip(0, 0, 128, 147);
                solid = true;
                for (int i = pathLength - 1; i > 0 && solid; i--) {
                    if (i > 0) {
                        if (pathPoints[i] != null && pathPoints[i - 1] != null
                                && pathPoints[i][0] != -1 && pathPoints[i - 1][0] != -1) {
                            g.drawLine(pathPoints[i][0], pathPoints[i][1],
                                    pathPoints[i - 1][0], pathPoints[i - 1][1]);

                            switch (i % 4) {
                                case 0 -> {
                                    g.drawLine(pathPoints[i][0] + 1, pathPoints[i][1],
                                            pathPoints[i - 1][0] + 1, pathPoints[i - 1][1]);
                                    g.drawLine(pathPoints[i][0] - 2, pathPoints[i][1],
                                            pathPoints[i - 1][0] - 2, pathPoints[i - 1][1]);
                                }
                                case 1 -> {
                                    g.drawLine(pathPoints[i][0] - 1, pathPoints[i][1],
                                            pathPoints[i - 1][0] - 1, pathPoints[i - 1][1]);
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] + 2,
                                            pathPoints[i - 1][0], pathPoints[i - 1][1] + 2);
                                }
                                case 2 -> {
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] + 1,
                                            pathPoints[i - 1][0], pathPoints[i - 1][1] + 1);
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] - 2,
                                            pathPoints[i - 1][0], pathPoints[i - 1][1] - 2);
                                }
                                case 3 -> {
                                    g.drawLine(pathPoints[i][0], pathPoints[i][1] - 1,
                                            pathPoints[i - 1][0], pathPoints[i - 1][1] - 1);
                                    g.drawLine(pathPoints[i][0] + 2, pathPoints[i][1],
                                            pathPoints[i - 1][0] + 2, pathPoints[i - 1][1]);
                                }
                            }
                        } else {
                            solid = false;
                        }
                    }
                }
                // Slide-out curtain
                g.setClip(0, 0, 64 - scrollOffset, 147);
                Progress.drawBackdrop(g);
                g.setClip(0, 0, 128, 147);
                g.setClip(64 + scrollOffset, 0, 128, 147);
                Progress.drawBackdrop(g);
                g.setClip(0, 0, 128, 147);

                if (scrollOffset < 64)
                    scrollOffset += 12;

                // The left soft key shows the current mode.
                Game.drawSoftKeys(g, drawMode ? 10 : 9, 8);
            }

            // While firstRun is true the win banner plays over the still board; afterwards the
            // result panel shows until tick switches state.
            case 104 -> {
                if (firstRun) {
                    Sprites.drawBackground(g);
                    g.setClip(0, 0, 128, 147);
                    drawBoard(g);
                    drawTrails(g);
                    drawPieces(g);
                    drawIntro(g);
                    Game.drawSoftKeys(g, -1, -1);
                } else {
                    Progress.drawBackdrop(g);
                    drawHud(g);
                }
            }

            // On a 7 by 7 board the threshold is 49/5 = 9: 9 or more empty cells shows
            // ratingFrames[0] with one starFrames[3], 2 to 8 shows two, and 0 or 1 shows three.
            // handleSelect stores ratings 1, 2 and 3 with the same thresholds.
            case 105 -> {
                Progress.drawBackdrop(g);
                drawHud(g);
                if (introPhase == 0) {
                    // Star spacing w is entry 3 of the frame that starIndex[2] picks; the stars
                    // sit at x 64 - w, 64 and 64 + w.
                    short w = Sprites.frameInfo[Sprites.starFrames[Sprites.starIndex[2]]][3];
                    int bottom = 91 + (Sprites.frameInfo[Sprites.ratingFrames[0]][4] >> 1);
                    if (emptyCount >= gridRows * gridCols / 5) {
                        Sprites.drawFrame(Sprites.ratingFrames[0], 64, 82, 0);
                        Sprites.drawFrame(Sprites.starFrames[3], 64 - w, bottom, 0);
                        Sprites.drawFrame(Sprites.starFrames[2], 64, bottom, 0);
                        Sprites.drawFrame(Sprites.starFrames[2], w + 64, bottom, 0);
                    } else if (emptyCount <= 1) {
                        Sprites.drawFrame(Sprites.ratingFrames[2], 64, 82, 0);
                        Sprites.drawFrame(Sprites.starFrames[3], 64 - w, bottom, 0);
                        Sprites.drawFrame(Sprites.starFrames[3], 64, bottom, 0);
                        Sprites.drawFrame(Sprites.starFrames[3], w + 64, bottom, 0);
                    } else if (emptyCount < gridRows * gridCols / 5 && emptyCount > 1) {
                        Sprites.drawFrame(Sprites.ratingFrames[1], 64, 82, 0);
                        Sprites.drawFrame(Sprites.starFrames[3], 64 - w, bottom, 0);
                        Sprites.drawFrame(Sprites.starFrames[3], 64, bottom, 0);
                        Sprites.drawFrame(Sprites.starFrames[2], w + 64, bottom, 0);
                    }
                } else if (introPhase == 1)
                    Menu.draw(g, false);

                Game.drawSoftKeys(g, 0, -1);
            }

            case 106 -> {
                Progress.drawBackdrop(g);

                if (subStage == 0) {
                    // orbitAngle scales the orbit radii, which are 64 and 73 at 512. sinTable is
                    // indexed modulo 512, and its products are shifted right by 16.
                    int radiusX = 64 * orbitAngle / 512;
                    int radiusY = 73 * orbitAngle / 512;
                    for (int i = 0; i < Sprites.shardFrames.length; i++) {
                        // Each shard starts at shardSlots[i]*64, one of eight evenly spaced positions
                        // on the 512-step circle.
                        int angle = (shardSlots[i] << 6);
                        // The y index is 127 of the 512 steps further on, close to a quarter turn,
                        // so x and y trace an ellipse around (64, 73). The right shift on a
                        // negative product is arithmetic, so the sign is kept.
                        int x = -radiusX * Sprites.sinTable[(angle + orbitAngle) % 512] >> 16;
                        int y = -radiusY * Sprites.sinTable[(angle + orbitAngle + 127) % 512] >> 16;
                        int dx = 64 - x;
                        int dy = 73 - y;
                        // Rows before the last orbit shard frames; the last row orbits emblem
                        // frames.
                        if (Progress.selectedRow < 5)
                            Sprites.drawFrame(Sprites.shardFrames[i], dx, dy, 0);
                        else
                            Sprites.drawFrame(Sprites.emblemFrames[i], dx, dy, 0);
                    }
                    // From tick 21 a flash grows by 25 per frame around the centre.
                    if (subTicks > 20) {
                        flashSize += 25;
                        Sprites.drawFlash(g, 64, 73, flashSize);
                    }
                } else if (subStage == 1) {
                    // Stage 1 lasts one frame: a white screen, after which stage 2 begins.
                    g.setClip(0, 0, 128, 147);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 128, 147);
                    subStage = 2;
                } else if (subStage == 2) {
                    // Rays turn three steps per frame behind the emblem of the row just finished,
                    // or behind images[22] after the last row.
                    Sprites.drawRays(g, new int[]{-4915201, -10103082}, 64, 73, 0, 0, 0, 0, 0, 128, 147,
                            Game.frameCount * 30 / 10);
                    if (Progress.selectedRow < 5)
                        Sprites.drawFrame(Sprites.emblemFrames[Progress.selectedRow], 64, 73, 0);
                    else
                        g.drawImage(Sprites.images[22], 64, 73, 3);
                    // flashSize counts back down by 50 per frame from wherever the flash left it.
                    if (flashSize > 0) {
                        flashSize -= 50;
                        Sprites.drawFlash(g, 64, 73, flashSize);
                    }
                }

                Game.drawSoftKeys(g, subStage > 0 ? 0 : -1, -1);
            }

            // Tick advances the closing scene positions; render only draws them and the text up to
            // endingChars characters. The text is centred by its full width, so its start does not
            // move as it appears.
            case 107 -> {
                Progress.drawBackdrop(g);
                g.drawImage(Sprites.images[31], endingX1, 73, 3);
                g.drawImage(Sprites.images[32], endingX2, 73, 3);
                g.drawImage(Sprites.images[33], endingX3, 73, 3);

                TextRenderer.drawString(g, 1, Game.texts[62],
                        64 - (TextRenderer.stringWidth(1, Game.texts[62]) >> 1), 108, 64, endingChars);
            }
            // Pause menu drawn over the background and the result panel.
            case 110 -> {
                Sprites.drawBackground(g);
                drawHud(g);
                Menu.draw(g, false);
                Game.drawSoftKeys(g, 0, -1);
            }
        }
    }

    // ══════════════════════════════════════════════════════════
    //  LEVEL LOADING
    // ══════════════════════════════════════════════════════════
    private static byte[][] loadLevelData(int stage, int level) {
        // Reads every level of every row in file order, each as a width byte, a height byte and
        // then its cells, and returns only the one asked for, so the whole file is parsed on each
        // level load. The number of levels per row comes from Progress.unlocked.
        DataInputStream in = new DataInputStream(
                new DataInputStream(
                        Circuit.instance.getClass().getResourceAsStream("/stgcoords.dat")));
        byte[][][][] data = new byte[6][20][][];
        // An IOException stops the reading and is ignored, so any level the read had not reached
        // comes back null.
        try {
            for (int row = 0; row < Progress.unlocked.length; row++) {
                for (int slot = 0; slot < Progress.unlocked[row].length; slot++) {
                    byte w = in.readByte();
                    byte h = in.readByte();
                    data[row][slot] = new byte[h][w];
                    for (int y = 0; y < w; y++)
                        for (int x = 0; x < h; x++)
                            data[row][slot][y][x] = in.readByte();
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return data[stage][level];
    }

    // ══════════════════════════════════════════════════════════
    //  HISTORY & TRAIL HELPERS
    // ══════════════════════════════════════════════════════════
    private static void addTrailPoint() {
        // Appends the cursor cell to the first unused slot of the selected piece's trail, dropping
        // the point once all 60 slots are used. selectedPiece must be 1 or more.
        for (int i = 0; i < pieceTrail[selectedPiece - 1].length; i++) {
            if (pieceTrail[selectedPiece - 1][i][0] == -1 && pieceTrail[selectedPiece - 1][i][1] == -1) {
                pieceTrail[selectedPiece - 1][i][0] = cursorX;
                pieceTrail[selectedPiece - 1][i][1] = cursorY;
                return;
            }
        }
    }

    // mode 0 appends a point, mode 1 removes points back to the given one
    private static void updateHistory(int selectedPiece, int x, int y, int mode) {
        switch (mode) {
            case 0 -> {
                // Appends at the first empty slot but skips a point equal to the entry before it,
                // so a repeated touch is not recorded twice; a full history drops the point.
                for (int i = 0; i < history[selectedPiece - 1][0].length; i++) {
                    if (i > 0) {
                        if (history[selectedPiece - 1][0][i] == -1
                                && history[selectedPiece - 1][1][i] == -1) {
                            if (history[selectedPiece - 1][0][i - 1] == x
                                    && history[selectedPiece - 1][1][i - 1] == y) {
                                return;
                            }
                            history[selectedPiece - 1][0][i] = x;
                            history[selectedPiece - 1][1][i] = y;
                            return;
                        }
                    } else if (history[selectedPiece - 1][0][i] == -1
                            && history[selectedPiece - 1][1][i] == -1) {
                        history[selectedPiece - 1][0][i] = x;
                        history[selectedPiece - 1][1][i] = y;
                        return;
                    }
                }
            }
            case 1 -> {
                // Clears entries from the end backwards, up to and including the first entry equal
                // to (x, y), and lowers moveCount once per non-empty entry. A history of
                // (1,6),(1,5),(2,5) cut at (1,5) loses two entries and keeps (1,6); a point that
                // is not present clears everything.
                for (int i = history[selectedPiece - 1][0].length - 1; i >= 0; i--) {
                    if (i >= 0) {
                        if (history[selectedPiece - 1][0][i] == x
                                && history[selectedPiece - 1][1][i] == y) {
                            if (history[selectedPiece - 1][0][i] != -1)
                                moveCount--;
                            history[selectedPiece - 1][0][i] = -1;
                            history[selectedPiece - 1][1][i] = -1;
                            return;
                        } else {
                            if (history[selectedPiece - 1][0][i] != -1)
                                moveCount--;
                            history[selectedPiece - 1][0][i] = -1;
                            history[selectedPiece - 1][1][i] = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns preview codes back into empty cells, in draw mode only. Odd codes above 10 that are
     * not multiples of 5 are the p*10+1 previews, so 31 is cleared while trail 32, solved 35,
     * target 30 and block 127 stay.
     */
    private static void pruneCells() {
        // Clear pending preview cells (values like p*10+1) from the grid
        if (drawMode) {
            for (int k = 0; k < solvedPieces.length; k++) {
                for (int y = 0; y < grid.length; y++) {
                    for (int x = 0; x < grid[y].length; x++) {
                        if (grid[y][x] > 10 && grid[y][x] % 5 != 0 && grid[y][x] % 2 != 0
                                && grid[y][x] % 10 != 0 && grid[y][x] != 127) {
                            grid[y][x] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the last recorded point of the selected piece and gives its empty orthogonal
     * neighbours the preview code: if piece 2 ends at column 3, row 4, those empty neighbours
     * become 21. Nothing happens in erase mode or with no selection, and an empty history yields
     * -1, which matches no cell.
     */
    private static void markNeighbors() {
        if (!drawMode || selectedPiece <= 0)
            return;
        for (int i = 0; i < history[selectedPiece - 1][0].length; i++) {
            // The end point is the entry whose successor is -1.
            if (i + 1 < history[selectedPiece - 1][0].length - 1
                    && history[selectedPiece - 1][0][i + 1] == -1) {
                trailEndX = history[selectedPiece - 1][0][i];
                trailEndY = history[selectedPiece - 1][1][i];
                break;
            }
        }
        // Scans every cell but acts only at the end point; grid.length bounds the columns too.
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                if (x > 0 && grid[y][x - 1] == 0 && x == trailEndX && y == trailEndY)
                    grid[y][x - 1] = (byte) (selectedPiece * 10 + 1);
                if (x < grid.length - 1 && grid[y][x + 1] == 0 && x == trailEndX && y == trailEndY)
                    grid[y][x + 1] = (byte) (selectedPiece * 10 + 1);
                if (y > 0 && grid[y - 1][x] == 0 && x == trailEndX && y == trailEndY)
                    grid[y - 1][x] = (byte) (selectedPiece * 10 + 1);
                if (y < grid.length - 1 && grid[y + 1][x] == 0 && x == trailEndX && y == trailEndY)
                    grid[y + 1][x] = (byte) (selectedPiece * 10 + 1);
            }
        }
    }

    // ══════════════════════════════════════════════════════════
    //  SELECT
    // ══════════════════════════════════════════════════════════
    private static void handleSelect() {
        // Carries out one select at the cursor. In draw mode it picks a source, extends the trail
        // onto a preview, resumes at a trail end or closes on a target; in erase mode it cuts the
        // touched piece's trail back. It also starts the tutorial waits.
        if (drawMode) {

            // Obstacle cell
            if (grid[cursorY][cursorX] == 127) {
                // A block only records the touched cell.
                touchX = cursorX;
                touchY = cursorY;
                return;
            }
            // An empty cell drops the selection.
            if (grid[cursorY][cursorX] == 0) {
                selectedPiece = -1;
                return;
            }

            if (grid[cursorY][cursorX] < 10) {
                // Clicked source (1-9) - show legal moves
                selectedPiece = grid[cursorY][cursorX];
                // For an unsolved source, prevX/prevY first move to its latest history point past
                // index 0.
                if (!solvedPieces[grid[cursorY][cursorX] - 1]) {
                    // Find the last recorded point of this piece
                    for (int i = history[selectedPiece - 1][0].length - 1; i > 0; i--) {
                        if (history[selectedPiece - 1][0][i] != -1) {
                            prevX = history[selectedPiece - 1][0][i];
                            prevY = history[selectedPiece - 1][1][i];
                            break;
                        }
                    }
                    pruneCells();
                    markNeighbors();
                    selectedPiece = grid[cursorY][cursorX];
                    // The source is always the first trail point. On the first select it is added,
                    // together with its history entry, the previews and a move; later selects find
                    // it at index 0 and stop.
                    for (int i = 0; i < pieceTrail[selectedPiece - 1].length; i++) {
                        if (pieceTrail[selectedPiece - 1][i][0] == cursorX && pieceTrail[selectedPiece - 1][i][1] == cursorY) {
                            break;
                        }
                        if (pieceTrail[selectedPiece - 1][i][0] == -1 && pieceTrail[selectedPiece - 1][i][1] == -1) {
                            addTrailPoint();
                            updateHistory(selectedPiece, cursorX, cursorY, 0);
                            markNeighbors();
                            moveCount++;
                            addFx(cursorX, cursorY);

                            // In the tutorial, a source pick in phase 44 or 53 starts the 1.2 s
                            // wait.
                            if (replayFlag == 0) {
                                if (phase == 53 || phase == 44)
                                    holdStart = System.currentTimeMillis();
                                timer = 0;
                                return;
                            }
                            break;
                        }
                    }
                    return;
                }

            } else if (grid[cursorY][cursorX] >= 10) {
                // Find the last recorded point of the selected piece
                if (selectedPiece != -1 && !solvedPieces[selectedPiece - 1]) {
                    // For codes of 10 and above, prevX/prevY first move to the selected piece's
                    // latest history point.
                    for (int i = history[selectedPiece - 1][0].length - 1; i >= 0; i--) {
                        if (i >= 0 && history[selectedPiece - 1][0][i] != -1) {
                            prevX = history[selectedPiece - 1][0][i];
                            prevY = history[selectedPiece - 1][1][i];
                            break;
                        }
                    }
                }
                if (Math.abs(cursorY - prevY) > 0 || Math.abs(cursorX - prevX) > 0
                        || Math.abs(cursorY - prevY) == 1 && Math.abs(cursorX - prevX) == 0
                        || Math.abs(cursorY - prevY) == 0 || Math.abs(cursorX - prevX) == 1) {
                    // Touching another piece's trail cell switches the selection to that piece.
                    for (int i = 0; i < solvedPieces.length; i++) {
                        if ((i + 1) * 10 + 2 == grid[cursorY][cursorX]) {
                            selectedPiece = i + 1;
                        }
                    }

                    // The order matters: the cell becomes a trail cell first, so pruneCells keeps
                    // it while clearing the other previews, and markNeighbors then finds the new
                    // end in history.
                    if (grid[cursorY][cursorX] == selectedPiece * 10 + 1) {
                        // Extend the trail onto a preview cell
                        grid[cursorY][cursorX] = (byte) (selectedPiece * 10 + 2);
                        addFx(cursorX, cursorY);
                        addTrailPoint();
                        moveCount++;
                        pruneCells();
                        // Store trail endpoint
                        prevX = cursorX;
                        prevY = cursorY;
                        updateHistory(selectedPiece, cursorX, cursorY, 0);
                        // Mark preview cells next to the new endpoint
                        markNeighbors();
                        return;
                    }
                    // Only the trail's current end reselects, which requires the next trail slot
                    // to be unused; the previews are then rebuilt around it.
                    if (grid[cursorY][cursorX] == selectedPiece * 10 + 2) {
                        // Reselect a trail at its current endpoint
                        for (int row = 0; row < pieceTrail[selectedPiece - 1].length; row++) {
                            if (row < pieceTrail[selectedPiece - 1].length - 1
                                    && pieceTrail[selectedPiece - 1][row][0] == cursorX
                                    && pieceTrail[selectedPiece - 1][row][1] == cursorY
                                    && pieceTrail[selectedPiece - 1][row + 1][0] == -1
                                    && pieceTrail[selectedPiece - 1][row + 1][1] == -1) {
                                for (int i = 0; i < solvedPieces.length; i++) {
                                    if ((i + 1) * 10 + 2 == grid[cursorY][cursorX]) {
                                        pruneCells();
                                        selectedPiece = i + 1;
                                        prevX = cursorX;
                                        prevY = cursorY;
                                        markNeighbors();
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // Cells of a solved trail are ignored.
                    if (grid[cursorY][cursorX] != selectedPiece * 10 + 5) {
                        // Any other cell is refused unless it is this piece's target, the piece is
                        // unsolved and the cursor is one step up, down, left or right of
                        // prevX/prevY; a refused cell only records touchX/touchY.
                        if (grid[cursorY][cursorX] != selectedPiece * 10 || solvedPieces[selectedPiece - 1]
                                || (Math.abs(cursorY - prevY) != 1 || Math.abs(cursorX - prevX) != 0)
                                && (Math.abs(cursorY - prevY) != 0 || Math.abs(cursorX - prevX) != 1)) {
                            touchX = cursorX;
                            touchY = cursorY;
                            return;
                        }
                        // Trail reached the piece's target cell
                        updateHistory(selectedPiece, cursorX, cursorY, 0);
                        addFx(cursorX, cursorY);
                        addTrailPoint();
                        moveCount++;
                        // Mark all trail cells of the selected piece as solved
                        for (int y = 0; y < grid.length; y++) {
                            for (int x = 0; x < grid[y].length; x++) {
                                if (grid[y][x] == selectedPiece * 10 + 2)
                                    grid[y][x] = (byte) (selectedPiece * 10 + 5);
                            }
                        }

                        // The loop above has turned every p*10+2 cell of this piece into p*10+5,
                        // which pruneCells and later moves leave alone; erasing on one of those
                        // cells or on the target reopens the piece.
                        solvedPieces[selectedPiece - 1] = true;
                        solvedCount++;
                        pruneCells();
                        selectedPiece = -1;
                        touchX = cursorX;
                        touchY = cursorY;
                        Game.vibrate(500);

                        if (replayFlag == 0 && (phase == 57 || phase == 48))
                            holdStart = System.currentTimeMillis();

                        // All pieces solved
                        if (solvedCount == solvedPieces.length) {
                            // All pieces solved: the best move count is replaced when it is lower
                            // or unset.
                            if (bestMoves[Progress.selectedRow][Progress.currentSlot] > moveCount
                                    || bestMoves[Progress.selectedRow][Progress.currentSlot] == 0) {
                                bestMoves[Progress.selectedRow][Progress.currentSlot] = (byte) moveCount;
                            }

                            emptyCount = countEmptyCells();

                            // The rating is written only when the level already has one or is
                            // marked unlocked, and it only rises, because each branch writes only
                            // when the stored value is not higher.
                            if (Progress.values[Progress.selectedRow][Progress.currentSlot] > 0
                                    || Progress.unlocked[Progress.selectedRow][Progress.currentSlot] == 1) {
                                if (emptyCount >= gridRows * gridCols / 5) {
                                    if (Progress.values[Progress.selectedRow][Progress.currentSlot] <= 1)
                                        Progress.values[Progress.selectedRow][Progress.currentSlot] = 1;
                                } else if (emptyCount <= 1) {
                                    if (Progress.values[Progress.selectedRow][Progress.currentSlot] <= 3)
                                        Progress.values[Progress.selectedRow][Progress.currentSlot] = 3;
                                } else if (emptyCount < gridRows * gridCols / 5) {
                                    if (Progress.values[Progress.selectedRow][Progress.currentSlot] <= 2)
                                        Progress.values[Progress.selectedRow][Progress.currentSlot] = 2;
                                }
                            }

                            // Slots 0 to 18 unlock the next slot; slot 19 unlocks the next row and
                            // its first slot, except after row 5.
                            if ((Progress.currentSlot + 1) < 20) {
                                Progress.unlocked[Progress.selectedRow][Progress.currentSlot + 1] = 1;
                                SaveData.save("CIRCUITPLY", 0);
                            } else {
                                if (Progress.selectedRow < 5) {
                                    Progress.rowUnlocked[Progress.selectedRow + 1] = 1;
                                    Progress.unlocked[Progress.selectedRow + 1][0] = 1;
                                    SaveData.save("CIRCUITPLY", 0);
                                }
                            }
                            // The victory track plays once, then the win banner state 104 starts.
                            Music.stop();
                            Music.play((byte) 2, false, 0);

                            Game.setState(104);
                        }
                    }
                }
            }
        } else {
            // Erase mode: cut the touched piece's trail back from the cursor
            for (int i = 0; i < solvedPieces.length && 127 != grid[cursorY][cursorX]; i++) {
                if ((i + 1) * 10 + 2 == grid[cursorY][cursorX]) {
                    selectedPiece = i + 1;
                } else if ((i + 1) * 10 + 5 == grid[cursorY][cursorX]) {
                    selectedPiece = i + 1;
                    if (solvedPieces[selectedPiece - 1]) {
                        solvedPieces[selectedPiece - 1] = false;
                        solvedCount--;
                    }
                    for (int y = 0; y < grid.length; y++) {
                        for (int x = 0; x < grid[y].length; x++) {
                            if (grid[y][x] == selectedPiece * 10 + 5)
                                grid[y][x] = (byte) (selectedPiece * 10 + 2);
                        }
                    }
                } else if ((i + 1) * 10 == grid[cursorY][cursorX]) {
                    selectedPiece = i + 1;
                    if (solvedPieces[selectedPiece - 1]) {
                        solvedPieces[selectedPiece - 1] = false;
                        solvedCount--;
                    }
                    for (int y = 0; y < grid.length; y++) {
                        for (int x = 0; x < grid[y].length; x++) {
                            if (grid[y][x] == selectedPiece * 10 + 5)
                                grid[y][x] = (byte) (selectedPiece * 10 + 2);
                        }
                    }
                } else if (i + 1 == grid[cursorY][cursorX]) {
                    selectedPiece = i + 1;
                    if (solvedPieces[selectedPiece - 1]) {
                        solvedPieces[selectedPiece - 1] = false;
                        solvedCount--;
                    }
                }
            }
            // From the touched point to the end of this piece's trail, each point on one of its
            // cells is removed: trail cells become empty, the source and target keep their codes,
            // and prevX/prevY step back to the point before.
            if (selectedPiece > 0) {
                for (int i = 0; i < pieceTrail[selectedPiece - 1].length; i++) {
                    if (pieceTrail[selectedPiece - 1][i][0] == cursorX && pieceTrail[selectedPiece - 1][i][1] == cursorY) {
                        for (int j = i; j < pieceTrail[selectedPiece - 1].length; j++) {
                            int tx = pieceTrail[selectedPiece - 1][j][0];
                            int ty = pieceTrail[selectedPiece - 1][j][1];
                            if (tx != -1 && ty != -1 && (grid[ty][tx] == selectedPiece * 10 + 2
                                    || grid[ty][tx] == selectedPiece * 10 + 5
                                    || grid[ty][tx] == selectedPiece * 10
                                    || grid[ty][tx] == selectedPiece)) {
                                if (grid[ty][tx] == selectedPiece * 10 + 2 || grid[ty][tx] == selectedPiece * 10 + 5) {
                                    grid[ty][tx] = 0;
                                }
                                pieceTrail[selectedPiece - 1][j][0] = -1;
                                pieceTrail[selectedPiece - 1][j][1] = -1;
                                // Erase practice (46/55) starts its 1.2 s wait on each removed
                                // point.
                                if (replayFlag == 0 && (phase == 55 || phase == 46)) {
                                    holdStart = System.currentTimeMillis();
                                }
                                if (j > 0) {
                                    prevX = pieceTrail[selectedPiece - 1][j - 1][0];
                                    prevY = pieceTrail[selectedPiece - 1][j - 1][1];
                                }
                            }
                        }
                    }
                }
                // History is cut back to the cursor unless the cursor is on the target or a
                // preview; a cut at the source clears all of it, because the source is the first
                // entry.
                if (grid[cursorY][cursorX] != selectedPiece * 10 && grid[cursorY][cursorX] != selectedPiece * 10 + 1) {
                    updateHistory(selectedPiece, cursorX, cursorY, 1);
                }
                // If the cursor cell now holds a code below 10, such as a cell just emptied or a
                // source, the selection is dropped.
                if (grid[cursorY][cursorX] < 10 && grid[cursorY][cursorX] != -1) {
                    selectedPiece = -1;
                }
                // Starts the erase cursor animation, which drawPieces plays over ten frames.
                justMoved = true;
                lastMoveTick = Game.frameCount;
            }
        }
    }

    /**
     * Counts empty cells with previews counted as empty: pruneCells clears them first and
     * markNeighbors afterwards restores those of the selected piece. In erase mode both do
     * nothing, so previews left on the board are not counted.
     */
    private static int countEmptyCells() {
        int empty = 0;
        pruneCells();
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                if (grid[y][x] == 0)
                    empty++;
            }
        }

        markNeighbors();
        return empty;
    }

    // ══════════════════════════════════════════════════════════
    //  DRAWBOARD - progress bar, source dots, targets, obstacles
    // ══════════════════════════════════════════════════════════
    private static void drawBoard(GameGraphics g) {
        // Draws the piece bar, sources, targets, blocks and cell frames, walking from cell centre
        // to cell centre with gridStartX/gridStartY.
        gridStartX = tileWidth;
        gridStartY = tileHeight;

        // images[10] holds nine tiles side by side, drawn right-aligned at x 120 with one slot per
        // piece. Each slot's clip shows one tile: an unsolved piece shows tile 0, and solved piece
        // i shows tile i+1 because the image is drawn one tile left of the bar start.
        int barH = Sprites.images[10].getHeight();
        int barTileW = Sprites.images[10].getWidth() / 9;
        int barStartX = 120 - (barTileW * pieceCount);

        for (int i = 0; i < solvedPieces.length; i++) {
            g.setClip(barStartX + (barTileW * i), 0, barTileW, barH);
            if (solvedPieces[i])
                g.drawImage(Sprites.images[10], barStartX - barTileW, 0, 0);
            else
                g.drawImage(Sprites.images[10], barStartX + (barTileW * i), 0, 0);
        }
        if (Game.isPointerDragged(false, true))
            pathLength = pathLength;
        g.setClip(0, 0, 128, 147);

        // Sources pulse by up to dotSize/3 - 1 pixels, stepping every two frames. For example,
        // dotSize 13 cycles through 13, 14, 15 and 16.
        sourceSize = dotSize + ((Game.frameCount >> 1) % (dotSize / 3));
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                // Sources pulse at sourceSize and targets keep dotSize, and a solved piece flashes
                // its alternate colour on even frames. Blocks pick one of three frames by (x + y)
                // % 3.
                switch (grid[y][x]) {
                    case 1, 2, 3, 4, 5, 6, 7, 8 -> {
                        int idx = grid[y][x] - 1;
                        g.setColor(Game.frameCount % 2 == 0
                                && solvedPieces[idx] ? pieceColorsAlt[idx] : pieceColors[idx]);
                        g.fillRoundRect(gridStartX - (sourceSize >> 1), gridStartY - (sourceSize >> 1), sourceSize, sourceSize,
                                sourceSize, sourceSize);
                        // The tutorial points at sources during the source-pick phases.
                        if (replayFlag == 0 && (phase == 44 || phase == 53)) {
                            Sprites.drawFrame(Sprites.handFrames[1], gridStartX,
                                    gridStartY - (Sprites.images[8].getWidth() >> 2) - 9 + sinOffset, 0);
                        }
                    }
                    case 10, 20, 30, 40, 50, 60, 70, 80 -> {
                        int idx = (grid[y][x] / 10) - 1;
                        g.setColor(Game.frameCount % 2 == 0 && solvedPieces[idx]
                                ? pieceColorsAlt[idx] : pieceColors[idx]);
                        g.fillRoundRect(gridStartX - (dotSize >> 1), gridStartY - (dotSize >> 1), dotSize, dotSize,
                                dotSize, dotSize);
                    }
                    case 127 -> Sprites.drawFrame(Sprites.blockFrames[(y + x) % 3], gridStartX, gridStartY, 0);
                }
                // Every non-block cell gets the cell frame drawn over its dot.
                if (grid[y][x] != 127)
                    Sprites.drawFrame(Sprites.cellFrames[0], gridStartX, gridStartY, 0);
                gridStartX += tileWidth;
            }
            gridStartX = tileWidth;
            gridStartY += tileHeight;
        }
    }

    /**
     * Draws the cursor at its cell, then the level label, and in states from 101 the mood face and
     * needle.
     */
    private static void drawPieces(GameGraphics g) {
        gridStartX = tileWidth;
        gridStartY = tileHeight;
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                // Only the cursor cell is drawn; other cells just advance the x position.
                if (cursorX != x || cursorY != y) {
                    gridStartX += tileWidth;
                    continue;
                }
                // Draw mode uses images[2]. Erase mode uses cursorFrames, showing frame 1 for five
                // frames and frame 2 for the next five after an erase, then going back to 0 and
                // clearing justMoved.
                if (drawMode)
                    g.drawImage(Sprites.images[2], gridStartX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
                            gridStartY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                else {
                    if (!justMoved) {
                        Sprites.drawFrame(Sprites.cursorFrames[0], gridStartX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
                                gridStartY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                    } else if (Game.frameCount - lastMoveTick < 5) {
                        Sprites.drawFrame(Sprites.cursorFrames[1], gridStartX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
                                gridStartY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                    } else if (Game.frameCount - lastMoveTick >= 5 && Game.frameCount - lastMoveTick < 10) {
                        Sprites.drawFrame(Sprites.cursorFrames[2], gridStartX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
                                gridStartY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                    } else {
                        justMoved = false;
                        lastMoveTick = 0;
                        Sprites.drawFrame(Sprites.cursorFrames[0], gridStartX + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1),
                                gridStartY + (Sprites.frameInfo[Sprites.cellFrames[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                    }
                }
                break;
            }
            gridStartX = tileWidth;
            gridStartY += tileHeight;
        }

        g.drawImage(Sprites.images[28], 76, 147, 33);

        // The label is the first character of texts[63] followed by row + 1, a slash, then its
        // second character followed by slot + 1; row 0 and slot 2 give that first character, 1, /,
        // the second character and 3.
        int bottom = 147 - Sprites.images[28].getHalfHeight() - (Sprites.images[28].getHalfHeight() >> 2);
        TextRenderer.drawString(g, 0, Game.texts[63].substring(0, 1) + "" + (Progress.selectedRow + 1) + "/"
                + Game.texts[63].substring(1, 2) + "" + (Progress.currentSlot + 1), 76, bottom, 1, -1);

        // Recounts the empty cells every frame, keeping emptyCount current. The threshold
        // rows*cols/5 or more gives mood 1, none gives mood 3 and the rest mood 2; each change
        // resets blinkTimer and sets a new needle target.
        if (Game.state >= 101) {
            // Mood indicator follows the number of empty cells
            if ((emptyCount = countEmptyCells()) >= gridRows * gridCols / 5) {
                if (mood != 1) {
                    blinkTimer = 0;
                    prevMood = mood;
                    mood = 1;
                    needleTarget = 320;
                }

                // For 20 frames after a change, two frames in every four show moodFrames[1], here
                // only when the mood came down from a higher number.
                if (blinkTimer < 20 && blinkTimer % 4 >= 2 && prevMood > mood)
                    Sprites.drawFrame(Sprites.moodFrames[1], Sprites.frameInfo[15][3], 147, 0);
                else
                    Sprites.drawFrame(Sprites.moodFrames[0], Sprites.frameInfo[15][3], 147, 0);
                blinkTimer++;
            } else if (emptyCount == 0) {
                Sprites.drawFrame(Sprites.moodFrames[2], Sprites.frameInfo[15][3], 147, 0);
                if (mood != 3) {
                    blinkTimer = 0;
                    prevMood = mood;
                    mood = 3;
                    needleTarget = 128;
                }

                if (blinkTimer < 20 && blinkTimer % 4 >= 2 && prevMood < mood)
                    Sprites.drawFrame(Sprites.moodFrames[1], Sprites.frameInfo[15][3], 147, 0);
                else
                    Sprites.drawFrame(Sprites.moodFrames[2], Sprites.frameInfo[15][3], 147, 0);
                blinkTimer++;
            } else if (emptyCount <= gridRows * gridCols / 5) {
                if (mood != 2) {
                    blinkTimer = 0;
                    prevMood = mood;
                    mood = 2;
                    needleTarget = 224;
                }

                // In mood 2 the blink alternates with the face of the mood it came from:
                // moodFrames[0] after mood 1, moodFrames[2] after mood 3.
                if (blinkTimer < 20 && blinkTimer % 4 >= 2) {
                    if (prevMood < mood)
                        Sprites.drawFrame(Sprites.moodFrames[0], Sprites.frameInfo[15][3], 147, 0);
                    else
                        Sprites.drawFrame(Sprites.moodFrames[2], Sprites.frameInfo[15][3], 147, 0);
                } else
                    Sprites.drawFrame(Sprites.moodFrames[1], Sprites.frameInfo[15][3], 147, 0);

                blinkTimer++;
            }

            // The needle moves 5 steps per frame and then jitters around its target. Targets of at
            // most 320 keep needleAngle + 127 below 512, the range used for sinTable elsewhere.
            if (needleAngle < needleTarget)
                needleAngle += 5;
            else
                needleAngle -= 5;

            // Needle vector with length half the height of images[28]: sx comes from the angle and
            // sy from the angle shifted by 127 steps, both scaled by 65536.
            int sx = (Sprites.images[28].getHalfHeight() * Sprites.sinTable[needleAngle]) >> 16;
            int sy = (Sprites.images[28].getHalfHeight() * Sprites.sinTable[needleAngle + 127]) >> 16;

            int ox = Sprites.frameInfo[15][3] + (Sprites.frameInfo[48][3] >> 1);
            int oy = 147 - (Sprites.frameInfo[Sprites.moodFrames[0]][4] >> 2) - 1;

            // Needle
            g.setColor(255, 0, 0);
            // A triangle with its tip at the full vector and its base a quarter of the length to
            // each side, perpendicular to the vector.
            g.fillTriangle(ox + (sy >> 2), oy - (sx >> 2), ox + sx, oy + sy, ox - (sy >> 2), oy + (sx >> 2));
        }
    }

    /**
     * Board geometry: dotSize is set per level from the cell frame, the tile sizes from the row
     * count, gridStartX/gridStartY are the moving draw position reset by each draw method, and
     * originX/originY anchor pointer mapping.
     */
    private static int dotSize = 0, tileWidth, tileHeight, gridStartX, gridStartY, originX, originY;
    private static int[][][] gridOffsets;
    private static int sourceSize;

    /**
     * introPhase is the result screen step, 0 for the rating and 1 for the menu. introStage is the
     * win banner stage in drawIntro (0 sweep, 1 bolts and growing flash, 2 fading flash with edge
     * bolts), and fadeLevel is the sweep width.
     */
    private static int introPhase = 0;
    public static int introStage = 0;
    private static int fadeLevel = 0;
    private static int[] boltStart = new int[2], boltEnd = new int[2];
    private static int boltDir = 0;
    /**
     * True while the win banner plays; drawIntro clears it after 120 ticks or 5 s from startTime,
     * and tick in state 104 then moves on to the result screen.
     */
    private static boolean firstRun = true;
    private static int introTicks = 0, stageTicks = 0;
    public static long startTime = 0;
    private static int boltSize = 0, boltType = 0;

    // Frames shown in sequence while the intro banner is up
    private static int[] introFrameSeq = {52, 52, 53, 53, 53, 53, 53, 52, 52, 52, 54, 54, 54, 51, 51, 51, 54, 54, 54, 51};

    /**
     * Draws one frame of the win banner and advances its stages and tick counts, so it runs once
     * per rendered frame in state 104.
     */
    public static void drawIntro(GameGraphics g) {
        // Three growth steps per frame make the sweep 4, 17, 61 and then 209 wide from 0, so the
        // banner fills in four frames and the check below clamps it to 128.
        if (introStage == 0 || (introStage == 3 && stageTicks > 20)) {
            fadeLevel += (fadeLevel >> 1) + 1; // 1.5x
            fadeLevel += (fadeLevel >> 1) + 1;
            fadeLevel += (fadeLevel >> 1) + 1;
        }

        // Ticks count only while introTicks is 120 or less and within 5 s of startTime; past
        // either limit firstRun clears.
        if (introTicks <= 120 && System.currentTimeMillis() - startTime <= 5000L) {
            introTicks++;
            stageTicks++;
        } else
            firstRun = false;

        if (introStage == 0 && fadeLevel >= 128) {
            introStage++;
            fadeLevel = 128;
        }

        g.setColor(-15710893);
        if (introStage == 0) {
            g.fillRect(0, 73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1), fadeLevel,
                    Sprites.frameInfo[Sprites.bannerFrames[0]][4]);
        } else {
            g.fillRect(0, 73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1), 128,
                    Sprites.frameInfo[Sprites.bannerFrames[0]][4]);
        }

        // Stage 1 flickers pairs of bolts from opposite corners to the centre, swapping diagonals
        // every 10 ticks, with a 2 in 10 chance of the alternate colour.
        if (introStage == 1) {
            boltEnd[0] += (boltDir);
            boltColor = Game.randomInt(10) < 2 ? -12796429 : -1;
            if ((stageTicks % 20) > 10) {
                Sprites.drawLightning(g, 0, 0, 64, 73, boltSize >> 1, 4, boltColor);
                Sprites.drawLightning(g, 128, 147, 64, 73, boltSize >> 1, 4, boltColor);
            } else {
                Sprites.drawLightning(g, 128, 0, 64, 73, boltSize >> 1, 4, boltColor);
                Sprites.drawLightning(g, 0, 147, 64, 73, boltSize >> 1, 4, boltColor);
            }
        }

        if (introStage == 1) {
            // From 0 the flash grows 25 per frame and reaches 150 on the sixth frame; at 128 or
            // more a full-screen fill is drawn once, alpha is reset and stage 2 starts.
            if (flashSize < 128) {
                flashSize += 25;
                Sprites.drawFlash(g, 64, 73, flashSize);
            } else {
                g.setColor(-1426063361);
                g.fillRect(0, 0, 128, 147);
                g.setAlpha(255); // Reset
                introStage = 2;
                stageTicks = 0;
            }
        } else if (introStage == 2) {
            // Stage 2 shrinks the flash by 50 per frame, for example 150, 100, 50 and 0, while
            // bolts run from the banner edges to the screen sides.
            if (flashSize > 0) {
                flashSize -= 50;
                Sprites.drawFlash(g, 64, 73, flashSize);
            }

            boltEnd[0] += boltDir;
            boltColor = Game.randomInt(10) < 2 ? -12796429 : -1;

            // Bolts from the banner edges towards the screen sides
            if (boltType == 1 || boltType == 2 || boltType == 3 || boltType == 5) {
                // boltType, chosen by updateBolts, decides which diagonal the pair of edge bolts
                // takes.
                Sprites.drawLightning(g, 64 - (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) + 10,
                        73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 0,
                        73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltSize >> 1, 4, boltColor);
                Sprites.drawLightning(g, 64 + (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) - 10,
                        73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 128,
                        73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltSize >> 1, 4, boltColor);
            } else {
                Sprites.drawLightning(g, 64 + (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) - 10,
                        73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 128,
                        73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltSize >> 1, 4, boltColor);
                Sprites.drawLightning(g, 64 - (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 1) + 10,
                        73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), 0,
                        73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2), boltSize >> 1, 4, boltColor);
            }

            // The frame index is stageTicks * 3 capped at 19, so ticks 0 to 7 show introFrameSeq
            // frames 52, 53, 53, 52, 54, 51, 54 and 51, and 51 then stays.
            int idx = Math.min(introFrameSeq.length - 1, (stageTicks * 30 / 10));
            Sprites.drawFrame(introFrameSeq[idx], 64, 73, 0);
        }
    }

    /**
     * selectedPiece is 1-based, or -1 for none; arrays indexed by piece use selectedPiece - 1.
     */
    private static int pieceCount = 0, selectedPiece = -1;
    /**
     * solvedCount follows the true entries of solvedPieces; reaching solvedPieces.length ends the
     * level.
     */
    public static int solvedCount = 0;
    private static int[][][] history;
    public static boolean[] solvedPieces;
    private static int[][][] pieceTrail;
    private static boolean justMoved = false;
    private static int lastMoveTick = 0;

    /**
     * Last point of the selected trail; a move onto a target must be one step from it.
     */
    private static int prevX = 0, prevY = 0;

    private static int[][] pathPoints;

    /**
     * flashSize is shared by the win banner and the row-completion scene.
     */
    private static int boltColor = 0, flashSize = 0;

    /**
     * Outlines the selected unsolved piece's preview cells next to the cursor, flashing between
     * its two colours; it is hidden during the tutorial's source-pick phases and first mode pages.
     */
    private static void drawSelection(GameGraphics g) {
        if (selectedPiece > 0 && phase != 44 && phase != 53 && phase != 45 && phase != 54
                && !solvedPieces[selectedPiece - 1]) {
            gridStartX = tileWidth;
            gridStartY = tileHeight;
            if (selectedPiece > 0) {
                // Outline the preview cells next to the cursor
                g.setColor(Game.frameCount % 2 == 0 ? pieceColorsAlt[selectedPiece - 1] : pieceColors[selectedPiece - 1]);
                if (cursorX > 0 && grid[cursorY][cursorX - 1] == selectedPiece * 10 + 1)
                    g.drawRect((cursorX - 1) * tileWidth + gridStartX - (dotSize >> 1), cursorY * tileHeight + gridStartY - (dotSize >> 1), dotSize, dotSize);
                if (cursorX < grid.length - 1 && grid[cursorY][cursorX + 1] == selectedPiece * 10 + 1)
                    g.drawRect((cursorX + 1) * tileWidth + gridStartX - (dotSize >> 1), cursorY * tileHeight + gridStartY - (dotSize >> 1), dotSize, dotSize);
                if (cursorY > 0 && grid[cursorY - 1][cursorX] == selectedPiece * 10 + 1)
                    g.drawRect(cursorX * tileWidth + gridStartX - (dotSize >> 1), (cursorY - 1) * tileHeight + gridStartY - (dotSize >> 1), dotSize, dotSize);
                if (cursorY < grid.length - 1 && grid[cursorY + 1][cursorX] == selectedPiece * 10 + 1)
                    g.drawRect(cursorX * tileWidth + gridStartX - (dotSize >> 1), (cursorY + 1) * tileHeight + gridStartY - (dotSize >> 1), dotSize, dotSize);
            }
        }
    }

    /**
     * Draws the trails in two passes so the cell frames cover the connectors, then advances and
     * draws the placement effects. Each pair of consecutive points is joined by a band one tile
     * long: a wide band in the flashing colour under a narrower one in the piece colour.
     */
    private static void drawTrails(GameGraphics g) {
        if (selectedPiece > 0)
            g.setColor(pieceColors[selectedPiece - 1]);

        // Lines behind blocks
        for (int idx = 0; idx < pieceTrail.length; idx++) {
            for (int i = 0; i < pieceTrail[idx].length; i++) {
                if (pieceTrail[idx][i][0] == -1)
                    continue;
                if (i > 0) {
                    g.setColor(0x000000);
                    if (pieceTrail[idx][i - 1][0] < pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] == pieceTrail[idx][i][1]) {
                        g.setColor(Game.frameCount % 2 == 0 && solvedPieces[idx] ? pieceColorsAlt[idx] : pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0] - 1][0]
                                        - (tileHalf >> 1),
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                        - tileHalf,
                                tileWidth, tileHalf << 1);
                        g.setColor(pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0] - 1][0]
                                        - (tileHalf >> 1),
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                        - (tileHalf >> 1),
                                tileWidth, tileHalf);
                    }
                    if (pieceTrail[idx][i - 1][0] > pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] == pieceTrail[idx][i][1]) {
                        g.setColor(Game.frameCount % 2 == 0 && solvedPieces[idx] ? pieceColorsAlt[idx] : pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0]
                                        - (tileHalf >> 1),
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                        - tileHalf,
                                tileWidth, tileHalf << 1);
                        g.setColor(pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0]
                                        - (tileHalf >> 1),
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                        - (tileHalf >> 1),
                                tileWidth, tileHalf);
                    }
                    if (pieceTrail[idx][i - 1][0] == pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] < pieceTrail[idx][i][1]) {
                        g.setColor(Game.frameCount % 2 == 0 && solvedPieces[idx] ? pieceColorsAlt[idx] : pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0] - tileHalf,
                                gridOffsets[pieceTrail[idx][i][1] - 1][pieceTrail[idx][i][0]][1]
                                        + (tileHalf >> 1),
                                tileHalf << 1,
                                tileHeight);
                        g.setColor(pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0]
                                        - (tileHalf >> 1),
                                gridOffsets[pieceTrail[idx][i][1] - 1][pieceTrail[idx][i][0]][1]
                                        + (tileHalf >> 1),
                                tileHalf,
                                tileHeight);
                    }
                    if (pieceTrail[idx][i - 1][0] == pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] > pieceTrail[idx][i][1]) {
                        g.setColor(Game.frameCount % 2 == 0 && solvedPieces[idx] ? pieceColorsAlt[idx] : pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0] - tileHalf,
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                        + (tileHalf >> 1),
                                tileHalf << 1,
                                tileHeight);
                        g.setColor(pieceColors[idx]);
                        g.fillRect(gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0]
                                        - (tileHalf >> 1),
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                        + (tileHalf >> 1),
                                tileHalf,
                                tileHeight);
                    }
                }
            }
        }
        // Trail cells on top
        for (int idx = 0; idx < pieceTrail.length; idx++) {
            for (int i = 0; i < pieceTrail[idx].length; i++) {
                if (pieceTrail[idx][i][0] == -1)
                    continue;

                // Each point gets a cell frame; the direction checks draw the same frame again on
                // points that follow a neighbour.
                Sprites.drawFrame(Sprites.cellFrames[1],
                        gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0],
                        gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1], 0);
                // The tutorial points at trail cells during erase practice.
                if (replayFlag == 0 && (phase == 46 || phase == 55))
                    Sprites.drawFrame(Sprites.handFrames[1], gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0],
                            gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1]
                                    - (Sprites.images[8].getWidth() >> 2) - 9 + sinOffset, 0);

                if (i > 0) {
                    if (pieceTrail[idx][i - 1][0] < pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] == pieceTrail[idx][i][1]) {
                        Sprites.drawFrame(Sprites.cellFrames[1],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1], 0);
                    }
                    if (pieceTrail[idx][i - 1][0] > pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] == pieceTrail[idx][i][1]) {
                        Sprites.drawFrame(Sprites.cellFrames[1],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1], 0);
                    }
                    if (pieceTrail[idx][i - 1][0] == pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] < pieceTrail[idx][i][1]) {
                        Sprites.drawFrame(Sprites.cellFrames[1],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1], 0);
                    }
                    if (pieceTrail[idx][i - 1][0] == pieceTrail[idx][i][0]
                            && pieceTrail[idx][i - 1][1] > pieceTrail[idx][i][1]) {
                        Sprites.drawFrame(Sprites.cellFrames[1],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][0],
                                gridOffsets[pieceTrail[idx][i][1]][pieceTrail[idx][i][0]][1], 0);
                    }
                }
            }
        }

        // Placement effects
        for (int i = 0; i < fxActive.length; i++) {
            if (fxActive[i]) {
                byte frame = fxAnimSeq[fxData[i][2]];
                // With 20 steps at 3 per frame an effect lasts seven frames, showing sprite frames
                // 18, 18, 19, 19, 20, 21 and 21.
                fxData[i][2] += 3; // advance three steps per frame
                Sprites.drawFrame(frame + 18,
                        gridOffsets[fxData[i][1]][fxData[i][0]][0],
                        gridOffsets[fxData[i][1]][fxData[i][0]][1], 0);
                if (fxData[i][2] >= fxAnimSeq.length) fxActive[i] = false;
            }
        }
    }

    /**
     * Eight effect slots; addFx drops a new effect while all of them are busy.
     */
    private static boolean[] fxActive = new boolean[8];
    private static int[][] fxData = new int[8][3]; // [i][0]=x, [i][1]=y, [i][2]=sequence position

    private static final byte[] fxAnimSeq = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};

    /**
     * Branches on the current Game.state, not on the rows passed in, so it must be called after
     * the state is set.
     */
    private static void setMenu(byte[][] rows) {
        switch (Game.state) {
            // Tutorial: stores the texts and clears currentText, so render's comparison has a
            // value to check and the first page is wrapped.
            case 40 -> {
                currentRows = rows;
                currentText[0] = "";
                for (int i = 0; i < rows.length; i++)
                    tutorialTexts[i] = Game.texts[rows[i][0]];
            }
            case 105, 106 -> {
                int options = rows.length;
                currentRows = rows;
                // The rows share the screen height: 3 result rows give 147/5 = 29 pixels each.
                int rowH = 147 / (options + 2);
                // titleIds is indexed by state - 100, so only states 100..106 fit.
                Menu.init(
                        Game.texts,
                        currentRows,
                        null,
                        titleIds[Game.state - 100],
                        (short) 64,
                        (short) 73,
                        0,
                        options,
                        3,
                        Game.menuFont,
                        0,
                        rowH);
            }
            case 110 -> {
                // Counts the rows: resume, music, the optional vibration row and the last row, so
                // 3 or 4; with 4 rows each is 147/7 = 21 pixels high.
                int options = 0;
                options++;
                options++;
                if (Game.vibrationSupported)
                    options++;
                options++;
                currentRows = new byte[options][];
                byte[] labels = new byte[options];
                int count = 0;
                labels[0] = pauseTextLabels[0];
                currentRows[0] = rows[0];
                count++;
                labels[1] = pauseTextLabels[1];
                currentRows[1] = rows[1];
                count++;
                if (Game.vibrationSupported) {
                    labels[2] = pauseTextLabels[2];
                    currentRows[2] = rows[2];
                    count++;
                }
                // The last row always lands at the final index, 2 without vibration and 3 with it.
                labels[count] = pauseTextLabels[3];
                currentRows[count] = rows[3];
                count++;
                int rowH = 147 / (count + 3);
                Menu.init(
                        Game.texts,
                        currentRows,
                        labels,
                        (byte) -1,
                        (short) 64,
                        (short) 73,
                        0,
                        count,
                        3,
                        Game.menuFont,
                        0,
                        rowH);

                Menu.hasOptions = true;

                // Option values use 0 for on, matching the checks in tick.
                Menu.setOption(1, (Music.enabled ? 0 : 1));

                if (Game.vibrationSupported) {
                    Menu.setOption(2, (Game.vibrationOn ? 0 : 1));
                }
            }
        }
    }

    private static int emptyCount;
    private static int touchX, touchY;
    /**
     * Half the cell frame height, fixed when the class initialises, unlike dotSize, which is
     * recomputed for each level; drawTrails uses it for the band thickness.
     */
    private static int tileHalf = Sprites.frameInfo[Sprites.cellFrames[0]][3] / 2;
    /**
     * Bolt spawn clock: a new bolt comes once more than boltDelay has passed since lastBoltTime.
     */
    private static long lastBoltTime = 0, boltDelay = 0;

    /**
     * Spawns a lightning bolt each time its random delay runs out, from a screen edge towards the
     * banner around (64, 73); drawIntro reuses boltType and boltSize.
     */
    public static void updateBolts() {
        long now = System.currentTimeMillis();

        if (now - lastBoltTime > boltDelay) {
            lastBoltTime = now;
            boltDelay = Game.randomRange(1500, 2500);

            // Odd frames add 3, so the parity of frameCount chooses between types 0–2 and 3–5.
            boltType = Game.randomInt(3) + (Game.frameCount % 2) * 3;

            if (boltType == 0) { // Top
                boltStart[0] = 4 + Game.randomInt(60);
                boltStart[1] = 0;
                // Java's % keeps the sign of the random value, so the bolt end lands within a
                // quarter of entry 3 of the banner frame on either side of x 64.
                boltEnd[0] = 64 + (Game.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2));
                boltEnd[1] = 73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 2);
            } else if (boltType == 1) { // Left
                boltStart[0] = 0;
                boltStart[1] = 4 + Game.randomInt(69);
                boltEnd[0] = 64 + (Game.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2));
                boltEnd[1] = 73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
            } else if (boltType == 2) { // Right
                boltStart[0] = 128;
                boltStart[1] = 4 + Game.randomInt(69);
                boltEnd[0] = 64 + (Game.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2));
                boltEnd[1] = 73 - (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
            } else if (boltType == 3) { // Left below
                boltStart[0] = 0;
                boltStart[1] = 77 + Game.randomInt(143);
                boltEnd[0] = 64 + (Game.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2));
                boltEnd[1] = 73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
            } else if (boltType == 4) { // Bottom
                boltStart[0] = 4 + Game.randomInt(60);
                boltStart[1] = 147;
                boltEnd[0] = 64 + (Game.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2));
                boltEnd[1] = 73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
            } else if (boltType == 5) { // Right below
                boltStart[0] = 128;
                boltStart[1] = 77 + Game.randomInt(143);
                boltEnd[0] = 64 + (Game.random.nextInt() % (Sprites.frameInfo[Sprites.bannerFrames[0]][3] >> 2));
                boltEnd[1] = 73 + (Sprites.frameInfo[Sprites.bannerFrames[0]][4] >> 1);
            }

            boltDir = Game.randomInt(1);
            // boltDir is negated when the end lies right of centre.
            if (boltEnd[0] > 64)
                boltDir = -boltDir;

            boltSize = Game.randomRange(4, 6);

            Sprites.spawnLightning(boltStart[0], boltStart[1], boltEnd[0], boltEnd[1],
                    boltDir,
                    0, boltSize, true, Game.randomRange(1500, 3000));
        }
    }

    /**
     * Draws the result panel: an inner fill, a highlight bar for the menu or pause row, the level
     * title during the rating, the frame image on top, and two lightning lines along its top edge
     * in opposite directions.
     */
    private static void drawHud(GameGraphics g) {
        // Info panel
        g.setColor(2023911);

        g.fillRect((64 - (Sprites.images[25].getWidth() >> 1)) + 8, 73 - (Sprites.images[25].getHeight() >> 1) + 18,
                Sprites.images[25].getWidth() - 16, Sprites.images[25].getHeight() - 18 - 9);
        if (introPhase == 1 || Game.state == 110) {

            g.setColor(-15710893);

            // The bar is half a row tall and centred on the selected item's y.
            for (int i = 0; i < Menu.itemCount; i++) {
                if (i == Menu.selected)
                    g.fillRect((64 - (Sprites.images[25].getWidth() >> 1)) + 8,
                            Menu.itemY + (i * Menu.itemSpacing) - (Menu.itemSpacing >> 2),
                            Sprites.images[25].getWidth() - 16, Menu.itemSpacing >> 1);
            }

        } else if (introPhase == 0) {
            g.setColor(1066323);
            g.fillRect(16, 43, 96, 18);
            TextRenderer.drawString(g, Game.menuFont, "" + Game.texts[15] + " " + (Progress.currentSlot + 1), 64, 50,
                    65, -1);
            TextRenderer.drawString(g, Game.menuFont, Game.texts[16], 64, 58, 65, -1);
        }

        g.drawImage(Sprites.images[25], 64, 73, 3);

        Sprites.drawLightning(g,
                (64 - Sprites.images[25].getHalfWidth()) + 8,
                (73 - Sprites.images[25].getHalfHeight()) + 4,
                (64 + Sprites.images[25].getHalfWidth()) - 8,
                (73 - Sprites.images[25].getHalfHeight()) + 4,
                1, 4, Game.randomInt(10) < 2 ? -12796429 : -1);
        Sprites.drawLightning(g,
                (64 + Sprites.images[25].getHalfWidth()) - 8,
                (73 - Sprites.images[25].getHalfHeight()) + 4,
                (64 - Sprites.images[25].getHalfWidth()) + 8,
                (73 - Sprites.images[25].getHalfHeight()) + 4,
                1, 4, Game.randomInt(10) < 2 ? -12796429 : -1);

    }

    /**
     * Starts an effect at a cell in the first free slot. drawTrails later indexes gridOffsets with
     * x and y, so they must lie inside the board.
     */
    private static void addFx(int x, int y) {
        for (int i = 0; i < fxActive.length; i++) {
            if (!fxActive[i]) {
                fxData[i][0] = x;
                fxData[i][1] = y;
                fxData[i][2] = 0;
                fxActive[i] = true;
                return;
            }
        }
    }
}
