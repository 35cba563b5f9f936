/*
 * Runs the front-end screens: main menu (state 6), options (7), language list (8), a screen of
 * Screen.helpLines text (9), paged credits (10), a two-row quit prompt (11), the save-slot chooser
 * (12) and the level chooser (13). enterState prepares a state's sprites, layout and menu rows
 * through configureMenu, then records the old and new state in GameCanvas. Each frame, update
 * reads input and advances that state's animation, changing state through GameCanvas.setState, and
 * render draws it. All of this shares static fields with Menu, Sprites and GameCanvas, so a
 * state's enterState setup must happen before its update and render read those fields. Progress
 * lives in the unlockedLevels and levelScores tables, which updateProgress sums into per-slot
 * totals.
 */
package com.renrolia.circuit;

import unnamed.Painter;

public final class GameState {
    /**
     * Set false at startup and when leaving state 9; nothing in this class reads it.
     */
    private static boolean helpShown;
    /**
     * Guards the maxScores accumulation in updateProgress, so the 3 points per level are added
     * only on the first call.
     */
    private static boolean totalsReady;
    /**
     * Only element 0 is used: renderPanel counts it up to the number of slots, one per drawn
     * frame.
     */
    private static int[] revealCount;
    /**
     * Indexed [slot][level], 6 slots by 20 levels; 1 marks a playable level, and the last level of
     * a slot being 1 drives both next-slot unlocking and the track flags.
     */
    public static byte[][] unlockedLevels;
    /**
     * 1 marks a slot the state 12 chooser accepts; any other value plays the refusal effect.
     */
    public static byte[] unlockedSlots;
    /**
     * Level picked in state 13; updateProgress unlocks the next slot only when it is 19, the last
     * level.
     */
    public static int selectedIndex;
    public static int activeSlot;
    /**
     * X centres of the four slot-row columns, computed on entering state 12 and used by
     * renderPanel for every row.
     */
    private static int slotIconX;
    private static int slotLabelX;
    private static int scoreIconX;
    private static int scoreTextX;
    /**
     * 0 slides the slot panel in, 1 takes input, 2 slides it out and then enters nextState;
     * slideOffset is the current distance in pixels.
     */
    private static int slidePhase;
    private static int slideOffset;
    /**
     * 0 slides the board in, 1 lets levelGrid take input, 2 collapses the flash rectangle and
     * slides the board out; challengeTick counts update calls within the current phase.
     */
    private static int challengePhase;
    private static int challengeTick;
    /**
     * Horizontal board offset: 120 on entry, down to 0, then up past 240 on the way out.
     */
    private static int slideX;
    /**
     * Size of a corner sprite frame; cornerShiftX and cornerShiftY push the corner sprites out
     * from the screen corners by up to this much.
     */
    private static int cornerWidth;
    private static int cornerHeight;
    private static int cornerShiftX;
    private static int cornerShiftY;
    /**
     * 90 percent of the board frame size, the starting size of the flash rectangle whose
     * flashWidth and flashHeight shrink in phase 2.
     */
    private static int frameWidth;
    private static int frameHeight;
    private static int flashWidth;
    private static int flashHeight;
    /**
     * Reaches 3 points per level, 60 per slot, after the first updateProgress call; shown as the
     * denominator in the slot rows.
     */
    private static byte[] maxScores;
    /**
     * Per slot and level scores; updateProgress sums each slot's row into scores, which stays
     * within a byte at 20 levels of 3 points.
     */
    public static byte[][] levelScores;
    public static byte[] scores;
    /**
     * False means the current credits page must be wrapped again; update does this before
     * computing the scroll.
     */
    private static boolean pageLaidOut;
    /**
     * Title key per state, indexed by GameCanvas.state and passed to Menu.setup, so it must have
     * an entry for every state that configureMenu handles.
     */
    private static byte[] menuTitles;
    /**
     * Row to language index map; with identity rows, the selected row is the language index.
     */
    static final byte[][] languageItems;
    /**
     * Rows of string keys paired by position with mainMenuTargets, the state each row leads to;
     * configureMenu swaps the third and fourth pairs.
     */
    private static byte[][] mainMenuItems;
    private static byte[] mainMenuTargets;
    private static byte[][] slotMenuItems;
    private static byte[] slotMenuTargets;
    /**
     * Parallel to optionItems: music toggle, vibrate toggle, language row. Target -1 marks a row
     * that update handles in place instead of changing state.
     */
    private static byte[] optionIcons;
    private static byte[][] optionItems;
    private static byte[] optionTargets;
    private static byte[][] quitItems;
    /**
     * Rows and targets currently shown, as built by configureMenu; update indexes menuTargets with
     * Menu.selected.
     */
    private static byte[][] menuItems;
    private static byte[] menuTargets;
    /**
     * State entered once the slide-out in state 12 or 13 finishes.
     */
    private static int nextState;
    /**
     * Each page lists string keys drawn one per line; the compact set has 5 pages, the full set 7.
     */
    private static int[][] creditPages;
    private static int[][] compactCreditPages;
    /**
     * Credit set chosen on entering state 10; page is the current index and pages its length.
     */
    private static int[][] creditSet;
    private static int page;
    private static int pages;
    /**
     * Auto-scroll steps since GameCanvas.pausedMillis, at one step per 50 ms, capped at 9999.
     */
    private static int creditScroll;
    /**
     * Main menu row confirmed last, restored as the highlight when the main menu is rebuilt.
     */
    private static int lastMenuSelection;
    static int deviationIndex;
    /**
     * Level chooser for the active slot; it is built on entering state 13 only while null.
     */
    static LevelGrid levelGrid;
    /**
     * Board anchor and bounds; boardRight and boardBottom place the lower-right corner sprites.
     */
    private static int boardX;
    private static int boardY;
    private static int boardLeft;
    private static int boardTop;
    private static int boardRight;
    private static int boardBottom;
    private static int trackX;
    private static int trackY;

    static {
        int[] cycle = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
        helpShown = false;
        totalsReady = false;
        revealCount = new int[30];
        unlockedLevels = new byte[6][20];
        unlockedSlots = new byte[6];
        selectedIndex = 0;
        activeSlot = 0;
        // Reads sprite frame tables during class setup, so Sprites.frames and
        // Sprites.challengeSprites must already be filled when this class is first used.
        cornerWidth = Sprites.frames[Sprites.challengeSprites[2]][3];
        cornerHeight = Sprites.frames[Sprites.challengeSprites[3]][4];
        maxScores = new byte[6];
        levelScores = new byte[6][20];
        scores = new byte[6];
        menuTitles = new byte[]{-1, -1, -1, 2, -1, -1, -1, 24, -1, -1, -1, 1, 12, 14};
        languageItems = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
        mainMenuItems = new byte[][]{{11}, {24}, {28}, {29}, {52}};
        // States reached from the main menu rows in declared order: 12, 7, 9, 10 and 11.
        mainMenuTargets = new byte[]{12, 7, 9, 10, 11};
        slotMenuItems = new byte[0][];
        slotMenuTargets = new byte[0];
        optionIcons = new byte[]{25, 21, 26};
        optionItems = new byte[][]{{6, 7}, {6, 7}, {26}};
        // Only the language row has a target (state 8); the two toggles stay on the options
        // screen.
        optionTargets = new byte[]{-1, -1, 8};
        quitItems = new byte[][]{{4}, {5}};
        creditPages = new int[][]{{30, 0, 31, 32}, {30, 0, 33, 34}, {35, 0, 36, 37}, {35, 0, 38, 39}, {42, 0, 43, 44},
                {42, 0, 45, 46}, {42, 0, 47}};
        compactCreditPages = new int[][]{{30, 0, 31, 32}, {30, 0, 33, 34}, {35, 0, 40, 41}, {42, 0, 48, 49}, {42, 0, 50, 51}};
        page = 0;
        pages = 0;
        (new short[1][])[0] = new short[]{0};
        deviationIndex = 0;
        boardX = 0;
        boardY = 0;
        boardLeft = 0;
        boardTop = 0;
        // The screen size, 240 by 300, used as the default board bounds.
        boardRight = 240;
        boardBottom = 300;
        // Screen centre plus half of a value from the first track sprite frame; renderTrack draws
        // every flag at this x.
        trackX = 120 + (Sprites.frames[Sprites.trackSprites[0]][2] >> 1);
    }

    /**
     * Moves to newState: restores menu music and sprite sets when needed, prepares that state's
     * layout and menu, and only then records previousState and the new state.
     */
    static void enterState(int newState) {
        // Coming back from a state numbered 40 or more with music on frees sounds 3 to 5 and
        // restarts sound 0 looping.
        if (GameCanvas.previousState >= 40 && Sound.musicOn) {
            Sound.unload((byte) 3);
            Sound.unload((byte) 4);
            Sound.unload((byte) 5);
            Sound.stopAll();
            Sound.play((byte) 0, true, 0);
        }
        // Front-end sprite sets are reloaded only when arriving from below 6 or from 40 and above;
        // moves between states 6 to 39 keep what is loaded.
        if (GameCanvas.previousState < 6 || GameCanvas.previousState >= 40) {
            // Set before configureMenu runs, because configureMenu picks its layout from
            // GameCanvas.state.
            GameCanvas.state = newState;
            Sprites.unloadAll();
            Sprites.load(1);
            Sprites.load(7);
            Sprites.load(6);
            Sprites.load(12);
            Sprites.load(13);
            Sprites.load(14);
            Sprites.load(15);
            Sprites.load(16);
            Sprites.load(18);
            Sprites.load(19);
            Sprites.load(6);
            Sprites.finishLoading(true);
        }
        switch (newState) {
            case 6:
                configureMenu(mainMenuItems, mainMenuTargets);
                break;
            case 7:
                configureMenu(optionItems, optionTargets);
                break;
            case 8:
                configureMenu(languageItems, null);
                break;
            case 10:
                {
                    page = 0;
                    // Restarting pausedMillis puts creditScroll back to 0 for the first page.
                    GameCanvas.pausedMillis = GameCanvas.frameNow;
                    // compactCredits selects the 5-page set instead of the 7-page one.
                    pages = (creditSet = GameCanvas.compactCredits ? compactCreditPages : creditPages).length;
                    String[] lines = new String[creditSet[page].length];
                    for (int line = 0; line < creditSet[page].length; line++) {
                        lines[line] = GameCanvas.languageStrings[creditSet[page][line]];
                    }
                    // Lines are wrapped to 225 pixels in font 1, the same width render passes to
                    // drawLines.
                    TextRenderer.wrappedText = TextRenderer.wrap(lines, 225, 1);
                    pageLaidOut = true;
                    break;
                }
            case 11:
                configureMenu(quitItems, null);
                break;
            case 12:
                {
                    // The panel starts 150 pixels below its rest position and update slides it up.
                    slideOffset = 150;
                    slidePhase = 0;
                    // Slot 0 and its first level are always unlocked, even on a fresh save.
                    unlockedSlots[0] = 1;
                    unlockedLevels[0][0] = 1;
                    // Totals are recomputed here, so scores and unlocks reflect the latest
                    // levelScores each time the chooser opens.
                    updateProgress();
                    configureMenu(slotMenuItems, slotMenuTargets);
                    // Column widths are measured from a sample label and a sample value, not from
                    // the texts drawn later.
                    short iconWidth = Sprites.frames[Sprites.slotSprites[0]][3];
                    int labelWidth = TextRenderer.stringWidth(0,
                            new StringBuffer().append(GameCanvas.languageStrings[13]).append(" 0").toString());
                    short valueIconWidth = Sprites.frames[Sprites.slotSprites[2]][3];
                    int valueWidth = TextRenderer.stringWidth(0, "00:00");
                    // spread the free panel width over the four columns
                    int gap = (Screen.panelRect[2] - (iconWidth + labelWidth + valueIconWidth + valueWidth)) / 5;
                    // Edge columns get one and a half gaps, inner ones half a gap. For example, a
                    // 200-pixel panel with widths 20, 60, 16 and 40 gives gap 12 and spans 38, 66,
                    // 22 and 58, so slotIconX is originX + 19 + 6.
                    int iconSpan = iconWidth + (gap + (gap >> 1));
                    int labelSpan = labelWidth + (gap - (gap >> 1));
                    int valueIconSpan = valueIconWidth + (gap - (gap >> 1));
                    int valueSpan = valueWidth + (gap + (gap >> 1));
                    slotIconX = Menu.originX + (iconSpan >> 1) + (gap >> 1);
                    slotLabelX = Menu.originX + iconSpan + (labelSpan >> 1) + (gap >> 1);
                    scoreIconX = Menu.originX + iconSpan + labelSpan + valueIconSpan + (gap >> 1);
                    scoreTextX = Menu.originX + iconSpan + labelSpan + valueIconSpan + (valueSpan >> 1) + (gap >> 1);
                    // This replaces the scoreIconX set two lines up, aligning the icon by half of
                    // its frame's sixth entry.
                    scoreIconX = Menu.originX + iconSpan + labelSpan + valueIconSpan
                            - (Sprites.frames[Sprites.slotSprites[2]][5] >> 1) + (gap >> 1);
                    break;
                }
            case 13:
                {
                    // Board and corners start displaced; update's phase 0 moves them in.
                    slideX = 120;
                    cornerShiftX = cornerWidth;
                    cornerShiftY = cornerHeight;
                    challengePhase = 0;
                    challengeTick = 0;
                    // Board position and bounds are reset only when the current state is already
                    // 13; otherwise the values left in the fields are used.
                    if (GameCanvas.state == 13) {
                        boardX = 120;
                        boardY = 150;
                        boardLeft = 0;
                        boardTop = 0;
                        boardRight = 240;
                        boardBottom = 300;
                    }
                    // The grid sits inside the board frame, inset from its size by 15 and 37
                    // pixels and offset from the board anchor by 7 and 18.
                    int gridWidth = Sprites.frames[0][3] - 15;
                    int gridHeight = Sprites.frames[0][4] - 37;
                    int gridX = boardX - Sprites.frames[Sprites.challengeSprites[0]][5] + 7;
                    int gridY = boardY - Sprites.frames[Sprites.challengeSprites[0]][6] + 18;
                    // The grid is built once and kept while levelGrid is non-null. It is cleared
                    // when a level is started (state 101) or a different slot is picked, so a
                    // return to the same slot reuses the same grid and labels.
                    if (levelGrid == null) {
                        levelGrid = new LevelGrid(gridX, gridY, gridWidth, gridHeight, 1, 0);
                        // 15 is the default label key; 61 replaces it when the widest label would
                        // crowd the row.
                        int labelKey = 15;
                        // switch to the other label text when less than 6 pixels are left
                        if (gridWidth - (TextRenderer.stringWidth(0, new StringBuffer().append(GameCanvas.languageStrings[15]).append(" 100").toString())
                                + Sprites.frames[Sprites.slotSprites[2]][3] * 3 + Sprites.frames[Sprites.slotSprites[0]][3]) < 6) {
                            labelKey = 61;
                        }
                        for (int level = 0; level < 20; level++) {
                            // Each level adds a row that is enabled when unlocked, labelled with
                            // its 1-based number and showing its stored score.
                            levelGrid.addItem(unlockedLevels[activeSlot][level] > 0,
                                    new StringBuffer().append(GameCanvas.languageStrings[labelKey]).append(" ").append(level + 1).toString(),
                                    levelScores[activeSlot][level]);
                        }
                    }
                    // Adds half of frame 4's height to the row height left by the previous menu
                    // setup.
                    Menu.rowHeight += Sprites.frames[4][4] >> 1;
                    frameWidth = Sprites.frames[Sprites.challengeSprites[0]][3] * 90 / 100;
                    frameHeight = Sprites.frames[Sprites.challengeSprites[0]][4] * 90 / 100;
                    flashWidth = frameWidth;
                    flashHeight = frameHeight;
                    break;
                }
            default:
                break;
        }
        // Recorded after the switch, so the cases above still see the old previousState.
        GameCanvas.previousState = GameCanvas.state;
        GameCanvas.state = newState;
    }

    /**
     * Builds the rows for the current GameCanvas.state and hands them to Menu; the case is chosen
     * by GameCanvas.state, not by the items passed in.
     */
    static void configureMenu(byte[][] items, byte[] targets) {
        int length = items.length;
        switch (GameCanvas.state) {
            case 2:
            case 8:
                {
                    int half;
                    // one horizontal row when the names do not fit in a column
                    if ((half = GameCanvas.languageNames.length >> 1) * Sprites.images[13].getWidth() > 263) {
                        menuItems = new byte[1][half];
                        for (int index = 0; index < menuItems[0].length; index++) {
                            menuItems[0][index] = (byte) index;
                        }
                    } else {
                        menuItems = new byte[half][1];
                        for (int index = 0; index < menuItems.length; index++) {
                            menuItems[index][0] = (byte) index;
                        }
                    }
                    int rows = menuItems.length;
                    Menu.setup(GameCanvas.languageNames, menuItems, null, menuTitles[GameCanvas.state], (short) 120, (short) 150, 0, rows, 3, 0, GameCanvas.settingOn, Menu.skin);
                    // With one horizontal row the choice is held in Menu.values[0], and
                    // centerIndex is offset by half the name count; a column uses Menu.selected
                    // instead.
                    if (Menu.count == 1) {
                        Menu.values[0] = (byte) GameCanvas.langIndex;
                        Menu.centerIndex = (byte) ((GameCanvas.languageNames.length >> 1) + GameCanvas.langIndex);
                        Menu.framed = true;
                        return;
                    }
                    Menu.selected = GameCanvas.langIndex;
                    Menu.framed = false;
                    return;
                }
            case 6:
                {
                    int count;
                    // Needs at least 5 items and non-null targets; rows 2 and 3 swap places, and
                    // targets move with them so each row keeps its state.
                    menuItems = new byte[count = items.length][];
                    menuTargets = new byte[count];
                    menuItems[0] = items[0];
                    menuTargets[0] = targets[0];
                    menuItems[1] = items[1];
                    menuTargets[1] = targets[1];
                    menuItems[2] = items[3];
                    menuTargets[2] = targets[3];
                    menuItems[3] = items[2];
                    menuTargets[3] = targets[2];
                    menuItems[4] = items[4];
                    menuTargets[4] = targets[4];
                    Menu.setup(GameCanvas.languageStrings, menuItems, null, menuTitles[GameCanvas.state], (short) 120, (short) 150, lastMenuSelection, 5, 3, 0, GameCanvas.settingOn, Menu.skin);
                    Menu.framed = true;
                    return;
                }
            case 7:
                {
                    // The music row always exists; vibrate and language rows are added only when
                    // vibration is available and more than one language file exists, giving 1 to 3
                    // rows.
                    int count = 0;
                    count++;
                    if (GameCanvas.vibrateAvailable) {
                        count++;
                    }
                    if (GameCanvas.languageFiles.length > 1) {
                        count++;
                    }
                    menuItems = new byte[count][];
                    menuTargets = new byte[count];
                    byte[] icons = new byte[count];
                    int filled = 0;
                    icons[0] = optionIcons[0];
                    menuItems[0] = items[0];
                    menuTargets[0] = targets[0];
                    filled++;
                    if (GameCanvas.vibrateAvailable) {
                        icons[1] = optionIcons[1];
                        menuItems[1] = items[1];
                        menuTargets[1] = targets[1];
                        filled++;
                    }
                    if (GameCanvas.languageFiles.length > 1) {
                        // The language row has no icon (-1); its position depends on whether the
                        // vibrate row was added.
                        icons[filled] = -1;
                        menuItems[filled] = items[2];
                        menuTargets[filled] = targets[2];
                        filled++;
                    }
                    Menu.setup(GameCanvas.languageStrings, menuItems, icons, menuTitles[GameCanvas.state], (short) 120, (short) 150, 0, filled, 3, 0, GameCanvas.settingOn, Menu.skin);
                    Menu.framed = true;
                    int toggles = 0;
                    // Toggle values use 0 for on and 1 for off; update reads them back the same
                    // way.
                    Menu.setValue(0, Sound.musicOn ? 0 : 1);
                    toggles++;
                    if (GameCanvas.vibrateAvailable) {
                        Menu.setValue(1, GameCanvas.vibrateEnabled ? 0 : 1);
                        toggles++;
                    }
                    // coming back from the language list selects the language row
                    if (GameCanvas.previousState == 8) {
                        Menu.selected = toggles;
                        return;
                    }
                    break;
                }
            case 11:
                {
                    int count = items.length;
                    menuItems = items;
                    // Starts on row 1, the row update treats as a return to the main menu rather
                    // than a quit.
                    Menu.setup(GameCanvas.languageStrings, menuItems, null, menuTitles[GameCanvas.state], (short) 120, (short) 150, 1, count, 3, 0, GameCanvas.settingOn, Menu.skin);
                    Menu.framed = true;
                    return;
                }
            case 12:
                {
                    // The slot list skips Menu.setup and sets Menu fields directly, keeping the
                    // active slot highlighted.
                    Menu.selected = activeSlot;
                    byte[][] rows;
                    menuItems = rows = new byte[6][1];
                    Menu.items = rows;
                    Menu.top = 0;
                    Menu.confirmed = false;
                    Menu.scrollTo = false;
                    Menu.valueChanged = false;
                    Menu.scrollMax = 0;
                    Menu.count = 6;
                    // This overrides the 6 set just above with the slot count, which is also 6.
                    Menu.count = unlockedLevels.length;
                    // Seven row heights fit in the panel, so 6 slots leave one row spare.
                    Menu.rowHeight = Screen.panelRect[3] / 7;
                    // Same origin math as renderPanel's panel rectangle, so highlighted rows line
                    // up with the panel.
                    Menu.originY = 300 - Sprites.images[16].getHeight() + Screen.panelRect[1] + TextRenderer.offsets[0];
                    Menu.originX = 120 - Sprites.images[16].getHalfWidth() + Screen.panelRect[0];
                    return;
                }
            default:
                menuItems = items;
                // With null targets the previous menuTargets stay in place.
                if (targets != null) {
                    menuTargets = targets;
                }
                Menu.setup(GameCanvas.languageStrings, menuItems, null, menuTitles[GameCanvas.state], (short) 120, (short) 150, 0, length, 3, 0, GameCanvas.settingOn, Menu.skin);
                Menu.framed = true;
                break;
        }
    }

    /**
     * Draws the current state each frame using the positions and phases that enterState and update
     * leave in the static fields.
     */
    static void render(Painter g) {
        switch (GameCanvas.state) {
            case 6:
                renderBackground(g);
                // Image 14 is drawn only when loaded.
                if (Sprites.images[14] != null) {
                    g.drawImage(Sprites.images[14], 0, 300, 32);
                }
                Sprites.drawButtons(g, true);
                Menu.draw(g, true);
                GameCanvas.drawTransition(g, 0, -1);
                return;
            case 7:
            case 8:
                renderBackground(g);
                Sprites.drawButtons(g, true);
                Menu.draw(g, true);
                GameCanvas.drawTransition(g, 0, 2);
                return;
            case 9:
                {
                    renderBackground(g);
                    int lineHeight = TextRenderer.lineHeight(0);
                    // Centres the block on y 150; 4 lines of height 16 start at 118.
                    int lineY = 150 - (lineHeight * Screen.helpLines.length >> 1);
                    for (int line = 0; line < Screen.helpLines.length; line++) {
                        TextRenderer.drawString(g, 1, Screen.helpLines[line], 120, lineY, 3, -1);
                        lineY += lineHeight;
                    }
                    GameCanvas.drawTransition(g, -1, 2);
                    return;
                }
            case 10:
                {
                    // Measures the page counter so the arrows can be placed just outside it.
                    int counterWidth = TextRenderer.stringWidth(1, new StringBuffer().append(page + 1).append(" / ").append(pages).toString());
                    int lineHeight = TextRenderer.lineHeight(1);
                    renderBackground(g);
                    // creditScroll shifts the text by the auto-scroll amount; drawLines may change
                    // the clip, which is reset below.
                    TextRenderer.drawLines(g, 1, GameCanvas.languageStrings, creditSet[page], 120, 150, 225, TextRenderer.lineHeight(1), 65, 2, creditScroll, false);
                    pageLaidOut = true;
                    TextRenderer.drawString(g, 1, new StringBuffer().append(page + 1).append(" / ").append(pages).toString(), 120, 300 - lineHeight, 3,
                            -1);
                    g.setColor(-5647148);
                    // blinking arrows for the previous and next page
                    if (page > 0 && GameCanvas.frameCount % 15 > 7) {
                        g.fillTriangle(120 - counterWidth - (lineHeight >> 1), 300 - lineHeight, 120 - counterWidth, 300 - lineHeight - (lineHeight >> 1), 120 - counterWidth,
                                300 - (lineHeight >> 1));
                    }
                    if (page < creditSet.length - 1 && GameCanvas.frameCount % 15 > 7) {
                        g.fillTriangle(counterWidth + 120, 300 - lineHeight - (lineHeight >> 1), counterWidth + 120 + (lineHeight >> 1), 300 - lineHeight, counterWidth + 120,
                                300 - (lineHeight >> 1));
                    }
                    g.setClip(0, 0, 240, 300);
                    GameCanvas.drawTransition(g, 4, 2);
                    return;
                }
            case 11:
                renderBackground(g);
                Sprites.drawButtons(g, true);
                Menu.draw(g, true);
                GameCanvas.drawTransition(g, 0, 2);
                return;
            case 12:
                renderBackground(g);
                // During the slide-out to the main menu, image 14 is drawn as well, as the main
                // menu screen shows it.
                if (slidePhase == 2 && nextState == 6 && Sprites.images[14] != null) {
                    g.drawImage(Sprites.images[14], 0, 300, 32);
                }
                // The track moves up while the panel moves down, so both leave the screen as
                // slideOffset grows.
                renderTrack(g, -slideOffset);
                renderPanel(g, slideOffset);
                // Button sprites are offset by slideOffset too, so they slide with the panel; the
                // press state picks the frame.
                Sprites.draw(7 + (GameCanvas.leftButton ? 0 : 1), 3, GameCanvas.bottomY - Sprites.frames[Sprites.buttonSprites[0]][4] + slideOffset, 0);
                Sprites.draw(7 + (GameCanvas.rightButton ? 2 : 3), 240 - Sprites.frames[7][3] - 3, GameCanvas.bottomY - Sprites.frames[Sprites.buttonSprites[0]][4] + slideOffset, 0);
                GameCanvas.drawTransition(g, -1, -1);
                return;
            case 13:
                {
                    int fade;
                    // fade works out to stateFrames times 2, so the background is drawn for the
                    // first 16 frames of the state and throughout phase 2.
                    if ((fade = (GameCanvas.stateFrames << 1) * 30 / 30) < 32 || challengePhase == 2) {
                        renderBackground(g);
                    }
                    if (challengePhase != 0 && challengePhase != 1) {
                        if (challengeTick < 15) {
                            // Over the first 15 ticks of phase 2 the tiles fade out and their
                            // colours blend toward a third colour; at tick 6, tileFade is 20 and
                            // mix is 102 of 256.
                            int tileFade = 32 - 32 * challengeTick / 15;
                            int mix = (challengeTick << 8) / 15;
                            Sprites.drawTiles(g, new int[]{Painter.blend(-2302943, 1724265, mix),
                                    Painter.blend(-3947746, 1724265, mix)}, 120, 150, 0, 30, 30, 0, 0, 240, 300, tileFade);
                        }
                    } else {
                        Sprites.drawTiles(g, new int[]{-2302943, -3947746}, 120, 150, 0, 30, 30, 0, 0, 240, 300, fade);
                    }
                    Sprites.draw(Sprites.challengeSprites[0], boardX + slideX, boardY, 0);
                    Sprites.draw(Sprites.challengeSprites[1], 0 - cornerShiftX, 0 - cornerShiftY, 0);
                    if (challengePhase == 1) {
                        levelGrid.draw(g, 0);
                    } else if (challengePhase == 2 && challengeTick < 15) {
                        if (challengeTick < 7) {
                            // The flash colour blends in over ticks 0 to 6, then is solid.
                            g.setBlendColor(-7798785, -1, (challengeTick << 8) / 7);
                        } else {
                            g.setColor(-1);
                        }
                        // The flash rectangle is centred on the middle of the board frame, so it
                        // shrinks toward that centre as its sizes fall.
                        g.fillRect(boardX - Sprites.frames[Sprites.challengeSprites[0]][5] + (Sprites.frames[Sprites.challengeSprites[0]][3] >> 1) - (flashWidth >> 1),
                                boardY - Sprites.frames[Sprites.challengeSprites[0]][6] + (Sprites.frames[Sprites.challengeSprites[0]][4] >> 1) - (flashHeight >> 1), flashWidth, flashHeight);
                    }
                    Sprites.draw(Sprites.challengeSprites[2], 0 - cornerShiftX, 0 - cornerShiftY, 0);
                    Sprites.draw(Sprites.challengeSprites[3], boardRight + cornerShiftX, boardBottom + cornerShiftY, 0);
                    Sprites.draw(Sprites.challengeSprites[4], boardRight + cornerShiftX, boardBottom + cornerShiftY, 0);
                    GameCanvas.drawTransition(g, 0, 2);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Advances the current state one frame from input and timers and may change state; ends by
     * requesting garbage collection each time.
     */
    static void update() {
        switch (GameCanvas.state) {
            case 6:
                Menu.update();
                // A confirmed row whose target is -1 is ignored.
                if (Menu.confirmed && menuTargets[Menu.selected] != -1) {
                    lastMenuSelection = Menu.selected;
                    GameCanvas.setState(menuTargets[Menu.selected]);
                }
                break;
            case 7:
                // A back key press or button 1 skips the menu and returns to the main menu.
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.consumeButton(1)) {
                    Menu.update();
                    if (Menu.confirmed) {
                        if (menuTargets[Menu.selected] != -1) {
                            GameCanvas.setState(menuTargets[Menu.selected]);
                        }
                        break;
                    }
                    if (Menu.valueChanged) {
                        int row = 0;
                        if (Menu.selected == 0) {
                            // The music row sets musicOn from value 0 and points trackIndex at the
                            // last track before playing or stopping sound.
                            Sound.musicOn = Menu.values[Menu.selected] == 0;
                            Sound.trackIndex = Sound.tracks.length - 1;
                            if (Sound.musicOn) {
                                Sound.stopAll();
                                Sound.play((byte) 0, true, 0);
                            } else {
                                Sound.stopAll();
                            }
                        }
                        row++;
                        if (GameCanvas.vibrateAvailable) {
                            if (Menu.selected == 1) {
                                // Turning vibration on gives a 150 ms pulse as feedback; either
                                // change is saved.
                                if (GameCanvas.vibrateEnabled = Menu.values[1] == 0) {
                                    GameCanvas.vibrate(150);
                                }
                                Storage.save("CIRCUITSYS", 0);
                            }
                            row++;
                        }
                        // This is the language row. Next and previous wrap around the list: with 3
                        // language files, next from 2 gives 0 and previous from 0 gives 2.
                        if (Menu.selected == row) {
                            // Only langIndex changes here; no strings are loaded on this screen.
                            if (Menu.nextPressed) {
                                GameCanvas.langIndex = (GameCanvas.langIndex + 1) % GameCanvas.languageFiles.length;
                                Menu.nextPressed = false;
                                break;
                            }
                            if (Menu.previousPressed) {
                                GameCanvas.langIndex = GameCanvas.langIndex > 0 ? GameCanvas.langIndex - 1 : GameCanvas.languageFiles.length - 1;
                                Menu.previousPressed = false;
                            }
                        }
                    }
                    break;
                }
                Sound.playEffect((byte) 0);
                GameCanvas.setState(6);
                break;
            case 8:
                // Back returns to options without changing the language.
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.consumeButton(1)) {
                    // Keys 5 and 4 and button 0 apply the highlighted language just like confirm
                    // does below.
                    if (!GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeButton(0)) {
                        Menu.update();
                        // In the horizontal layout the centred item follows the new value at once,
                        // without animated scrolling.
                        if (Menu.count == 1 && (Menu.valueChanged || Menu.confirmed)) {
                            Menu.centerIndex = (byte) ((GameCanvas.languageNames.length >> 1) + Menu.values[0]);
                            Menu.scrolling = false;
                        }
                        if (Menu.confirmed) {
                            if (Menu.count == 1) {
                                GameCanvas.langIndex = languageItems[Menu.values[0]][0];
                            } else {
                                GameCanvas.langIndex = languageItems[Menu.selected][0];
                            }
                            // Strings are reloaded from the chosen file and the setting saved
                            // before going back to options.
                            Storage.loadStrings(GameCanvas.languageFiles[GameCanvas.langIndex], 0, GameCanvas.languageStrings);
                            Storage.save("CIRCUITSYS", 0);
                            GameCanvas.setState(7);
                        }
                        break;
                    }
                    if (Menu.count == 1) {
                        GameCanvas.langIndex = languageItems[Menu.values[0]][0];
                    } else {
                        GameCanvas.langIndex = languageItems[Menu.selected][0];
                    }
                    Storage.loadStrings(GameCanvas.languageFiles[GameCanvas.langIndex], 0, GameCanvas.languageStrings);
                    Storage.save("CIRCUITSYS", 0);
                    GameCanvas.setState(7);
                    break;
                }
                Sound.playEffect((byte) 0);
                GameCanvas.setState(7);
                break;
            case 9:
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.consumeButton(1)) {
                    break;
                }
                helpShown = false;
                Sound.playEffect((byte) 0);
                GameCanvas.setState(6);
                break;
            case 10:
                // Back sets the next state but falls through, so the page keys below are still
                // read this frame.
                if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.consumeButton(1)) {
                    Sound.playEffect((byte) 0);
                    GameCanvas.setState(6);
                }
                if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 15, true) || GameCanvas.consumeButton(0)) {
                    // finish the scroll first, then turn the page
                    if (creditScroll < TextRenderer.scrollLimit) {
                        // Moves pausedMillis 9999 ms back, so the scroll computed below becomes
                        // 9999 / 50 = 199 steps.
                        GameCanvas.pausedMillis = GameCanvas.frameNow - 9999L;
                    } else if (page + 1 < creditSet.length) {
                        page++;
                        pageLaidOut = false;
                        GameCanvas.pausedMillis = GameCanvas.frameNow;
                    } else {
                        // Forward from the last page returns to whichever state came before.
                        GameCanvas.setState(GameCanvas.previousState);
                    }
                }
                if ((GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 14, true)) && page > 0) {
                    page--;
                    // A page change clears pageLaidOut for rewrapping below and restarts the
                    // scroll at 0.
                    pageLaidOut = false;
                    GameCanvas.pausedMillis = GameCanvas.frameNow;
                }
                if ((GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 16, true)) && page + 1 < creditSet.length) {
                    page++;
                    pageLaidOut = false;
                    GameCanvas.pausedMillis = GameCanvas.frameNow;
                }
                if (!pageLaidOut) {
                    String[] lines = new String[creditSet[page].length];
                    for (int line = 0; line < creditSet[page].length; line++) {
                        lines[line] = GameCanvas.languageStrings[creditSet[page][line]];
                    }
                    TextRenderer.wrappedText = TextRenderer.wrap(lines, 225, 1);
                    pageLaidOut = true;
                }
                //Auto scroll speed
                creditScroll = (int) Math.min(9999L, (GameCanvas.frameNow - GameCanvas.pausedMillis) / 50L);
                break;
            case 11:
                if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.consumeButton(1)) {
                    Sound.playEffect((byte) 0);
                    GameCanvas.setState(6);
                }
                Menu.update();
                if (Menu.confirmed) {
                    if (Menu.selected == 0) {
                        // Row 0 only sets the quit flag; the state itself stays the same.
                        GameCanvas.quitRequested = true;
                        break;
                    }
                    if (Menu.selected == 1) {
                        GameCanvas.setState(6);
                    }
                }
                break;
            case 12:
                // slide in
                if (slidePhase == 0) {
                    // Each frame removes a quarter of the distance plus 1: 150, 112, 83, 62 and so
                    // on, reaching 0 after 15 frames.
                    if ((slideOffset -= (slideOffset >> 2) + 1) <= 0) {
                        slideOffset = 0;
                        slidePhase = 1;
                    }
                    break;
                }
                if (slidePhase == 1) {
                    Menu.update();
                    //Choose slot
                    if (Menu.confirmed) {
                        // A locked slot plays effect 2 and stays in phase 1.
                        if (unlockedSlots[Menu.selected] == 1) {
                            if (activeSlot != Menu.selected) {
                                // A different slot drops the grid so state 13 rebuilds it with
                                // that slot's levels.
                                levelGrid = null;
                            }
                            activeSlot = Menu.selected;
                            nextState = 13;
                            slidePhase = 2;
                            Sound.playEffect((byte) 0);
                        } else {
                            Sound.playEffect((byte) 2);
                        }
                        // Cleared so a single confirm is handled once.
                        Menu.confirmed = false;
                    }
                    if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.consumeButton(1)) {
                        break;
                    }
                    Sound.playEffect((byte) 0);
                    nextState = 6;
                    slidePhase = 2;
                    break;
                }
                // slide out
                if (slidePhase == 2 && (slideOffset += (slideOffset >> 1) + 1) > 150) {
                    GameCanvas.setState(nextState);
                }
                break;
            case 13:
                challengeTick++;
                if (challengePhase == 0) {
                    // Over 7 ticks the corners move one pixel past their rest spot; slideX reaches
                    // 0 at tick 7 and goes negative at tick 8, which ends the phase.
                    int travelX = cornerWidth + 1;
                    int travelY = cornerHeight + 2;
                    cornerShiftX = cornerWidth - travelX * challengeTick / 7;
                    cornerShiftY = cornerHeight - travelY * challengeTick / 7;
                    if ((slideX = 120 - 120 * challengeTick / 7) < 0) {
                        cornerShiftX = -15;
                        cornerShiftY = -18;
                        slideX = 0;
                        challengePhase = 1;
                        challengeTick = 0;
                    }
                    break;
                }
                if (challengePhase == 1) {
                    cornerShiftX = 0;
                    cornerShiftY = 0;
                    levelGrid.update();
                    if (levelGrid.confirmed) {
                        // A confirm on a locked level only clears the confirm flag.
                        if (unlockedLevels[activeSlot][levelGrid.getSelected()] == 1) {
                            selectedIndex = levelGrid.getSelected();
                            nextState = 101;
                            challengePhase = 2;
                            challengeTick = 0;
                        }
                        levelGrid.confirmed = false;
                    }
                    if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.consumeButton(1)) {
                        break;
                    }
                    Sound.playEffect((byte) 0);
                    nextState = 12;
                    challengePhase = 2;
                    challengeTick = 0;
                    break;
                }
                if (challengePhase == 2) {
                    // collapse the flash rectangle, then slide the board out
                    if (challengeTick < 15) {
                        cornerShiftX = 3;
                        cornerShiftY = 4;
                        if (challengeTick < 7) {
                            flashHeight = Math.max(1, frameHeight - frameHeight * challengeTick / 7);
                            break;
                        }
                        flashHeight = 1;
                        flashWidth = Math.max(1, frameWidth - frameWidth * (challengeTick - 7) / 7);
                        break;
                    }
                    // From tick 15 the corners move out by their full size over 15 ticks, while
                    // the board moves 15 pixels a tick, passing 240 after 17 ticks.
                    cornerShiftX = 3 + cornerWidth * (challengeTick - 15) / 15;
                    cornerShiftY = 4 + cornerHeight * (challengeTick - 15) / 15;
                    if ((slideX += 15) > 240) {
                        if (nextState == 101) {
                            // Starting a level drops the grid, so the next visit rebuilds it with
                            // new unlocks and scores.
                            levelGrid = null;
                        }
                        GameCanvas.setState(nextState);
                    }
                }
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Recomputes each slot's score total from levelScores, fills maxScores once, and unlocks the
     * next slot when its rule holds.
     */
    public static void updateProgress() {
        for (int slot = 0; slot < unlockedLevels.length; slot++) {
            scores[slot] = 0;
            for (int level = 0; level < unlockedLevels[slot].length; level++) {
                scores[slot] = (byte) (scores[slot] + levelScores[slot][level]);
                if (!totalsReady) {
                    maxScores[slot] += 3;
                }
                // The next slot and its first level unlock only when this slot's last level is
                // unlocked, this is not the last slot, the picked level was 19, and every Goals
                // entry is completed; the test repeats for each level with the same result.
                if (unlockedLevels[slot][unlockedLevels[slot].length - 1] == 1 && slot < unlockedLevels.length - 1 && selectedIndex + 1 >= 20 && Goals.completed == Goals.entries.length) {
                    unlockedSlots[slot + 1] = 1;
                    unlockedLevels[slot + 1][0] = 1;
                }
            }
        }
        totalsReady = true;
    }

    /**
     * Draws the slot panel shifted down by offset, with one row per slot holding icon, label,
     * score icon and score text.
     */
    private static void renderPanel(Painter g, int offset) {
        g.setColor(-15642784);
        g.fillRect(120 - Sprites.images[16].getHalfWidth() + Screen.panelRect[0], 300 - Sprites.images[16].getHeight() + Screen.panelRect[1] + offset, Screen.panelRect[2], Screen.panelRect[3]);
        g.drawImage(Sprites.images[16], 120, offset + 300, 33);
        // Row highlight height is three quarters of a row: a 28-pixel row gives 14 + 7 = 21.
        int rowSize = (Menu.rowHeight >> 1) + (Menu.rowHeight >> 2);
        for (int slot = 0; slot < unlockedLevels.length; slot++) {
            // Row centre: with originY 100 and row height 28, slot 2 sits at 100 + 56 - 3 + 10 =
            // 163, plus offset.
            int rowY = Menu.originY + Menu.rowHeight * slot - (Menu.rowHeight >> 3) + (rowSize >> 1) + offset;
            if (slot == Menu.selected) {
                g.setColor(-14155777);
                g.fillRect(120 - Sprites.images[16].getHalfWidth() + Screen.panelRect[0] + 1, rowY - (rowSize >> 1), Screen.panelRect[2] - 2, rowSize);
            }
            // Frame 1 marks an unlocked slot, frame 0 a locked one; the selected row uses font 0
            // and the others font 1.
            Sprites.draw(Sprites.slotSprites[unlockedSlots[slot] == 1 ? 1 : 0], slotIconX, rowY, 0);
            TextRenderer.drawString(g, slot == Menu.selected ? 0 : 1, new StringBuffer().append(GameCanvas.languageStrings[13]).append(" ").append(slot + 1).toString(),
                    slotLabelX, rowY, 3, -1);
            Sprites.draw(Sprites.slotSprites[3], scoreIconX, rowY, 0);
            TextRenderer.drawString(g, slot == Menu.selected ? 0 : 1, new StringBuffer().append(scores[slot]).append("/").append(maxScores[slot]).toString(), scoreTextX, rowY,
                    3, -1);
        }
        if (revealCount[0] < unlockedLevels.length) {
            revealCount[0]++;
        }
        // Restores the full 240 by 300 clip for whatever is drawn next.
        g.setClip(0, 0, 240, 300);
    }

    public static void renderBackground(Painter g) {
        g.drawImage(Sprites.images[1], 0, 0, 0);
    }

    /**
     * Draws the track image and slot flags shifted vertically by offset; nothing is drawn if image
     * 15 is not loaded.
     */
    private static void renderTrack(Painter g, int offset) {
        if (Sprites.images[15] != null) {
            g.drawImage(Sprites.images[15], 120, offset, 1);
            trackY = Sprites.images[15].getHeight() >> 1;
            Sprites.draw(Sprites.trackSprites[0], trackX, trackY + offset, 0);
            // flags of the slots; the selected one blinks
            for (int slot = 0; slot < unlockedLevels.length - 1; slot++) {
                // When the selected slot's last level is unlocked and slot 5 is not selected, its
                // flag blinks and the other four are drawn steadily.
                if (unlockedLevels[Menu.selected][unlockedLevels[Menu.selected].length - 1] == 1 && Menu.selected != 5) {
                    if (Menu.selected == slot) {
                        if (GameCanvas.frameCount % 14 >= 7) {
                            Sprites.draw(Sprites.trackSprites[Menu.selected + 1], trackX, trackY + offset, 0);
                        }
                    } else {
                        Sprites.draw(Sprites.trackSprites[slot + 1], trackX, trackY + offset, 0);
                    }
                } else if (Menu.selected == 5) {
                    if (GameCanvas.frameCount % 14 >= 7) {
                        Sprites.draw(Sprites.trackSprites[1], trackX, trackY + offset, 0);
                        Sprites.draw(Sprites.trackSprites[2], trackX, trackY + offset, 0);
                        Sprites.draw(Sprites.trackSprites[3], trackX, trackY + offset, 0);
                        Sprites.draw(Sprites.trackSprites[4], trackX, trackY + offset, 0);
                        Sprites.draw(Sprites.trackSprites[5], trackX, trackY + offset, 0);
                    }
                } else if (Menu.selected == slot && GameCanvas.frameCount % 14 >= 7) {
                    Sprites.draw(Sprites.trackSprites[slot + 1], trackX, trackY + offset, 0);
                }
            }
        }
    }
}
