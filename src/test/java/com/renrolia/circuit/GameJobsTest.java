/*
 * Plays the game's main jobs in fixed name order on one MIDlet run in the headless emulator, from
 * the splash to quitting. Each job starts in the state the previous one left, so reordering or
 * removing a job breaks the ones after it. Input goes through the Emulator helpers, and the game's
 * state is read from its static fields, private ones by reflection. Persistence is checked by
 * overwriting a field and then rereading the record store with Storage.access mode 1.
 */
package com.renrolia.circuit;

import static com.renrolia.circuit.Emulator.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's jobs, played in order on one run of the MIDlet in the headless emulator: each test
 * starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Runs once, before any job, so every job shares this one boot of the emulator and the MIDlet.
     */
    @BeforeClass
    public static void start() throws Exception {
        // A locale with no language file of its own, so the game asks for the language.
        System.setProperty("microedition.locale", "xx-YY");
        // The locale property is set first so that the MIDlet starts with it.
        startGame();
    }

    @Test
    public void job01SplashLoadsThenAsksTheLanguage() throws Exception {
        // awaitState returns the state reached, so a game stuck elsewhere fails here with its
        // actual state.
        assertEquals(2, awaitState(2, 8000));
        assertFalse(SpriteSheet.loading);
        assertEquals(SpriteSheet.totalCount, SpriteSheet.loadedCount);
    }

    @Test
    public void job02LanguageChoiceLoadsItsStringsAndIsKept() throws Exception {
        // Right moves the choice from language 0 to 1, which the langIndex check below expects.
        press(KEY_RIGHT);
        press(KEY_FIRE);
        assertEquals(3, awaitState(3, 2000));
        assertEquals(1, CircuitCanvas.langIndex);
        String[] spanish = new String[CircuitCanvas.langStrings.length];
        // The Spanish file is loaded separately so that string 11 can be compared with what the
        // game loaded.
        Storage.loadStrings("/es.lng", 0, spanish);
        assertEquals(spanish[11], CircuitCanvas.langStrings[11]);
        // With langIndex set to -1, a 1 after the reread can only come from the saved CIRCUITSYS
        // record.
        CircuitCanvas.langIndex = -1;
        Storage.access("CIRCUITSYS", 1);
        assertEquals(1, CircuitCanvas.langIndex);
    }

    @Test
    public void job03SoundQuestionTurnsSoundOnAtALevel() throws Exception {
        // Right then fire answers yes, and the game starts sound at level 2.
        press(KEY_RIGHT);
        press(KEY_FIRE);
        assertEquals(4, awaitState(4, 2000));
        assertTrue(Sound.enabled);
        assertEquals(2, Sound.level);
    }

    @Test
    public void job04ComicSkipsToTheTitleThenTheMenu() throws Exception {
        // Fire leaves the comic (4) for the title (5), and after a second a second fire reaches
        // the main menu (6).
        press(KEY_FIRE);
        assertEquals(5, awaitState(5, 3000));
        Thread.sleep(1000);
        press(KEY_FIRE);
        assertEquals(6, awaitState(6, 3000));
    }

    @Test
    public void job05MainMenuEntriesOpenTheirScreens() throws Exception {
        // Entry i opens screens[i]: 0 the world list (12), 1 options (7), 2 help (10), 3 about
        // (9), 4 quit (11); each one returns to 6 on the right soft key.
        int[] screens = {12, 7, 10, 9, 11};
        for (int entry = 0; entry < screens.length; entry++) {
            openFromMainMenu(entry, screens[entry]);
            press(SOFT_RIGHT);
            assertEquals(6, awaitState(6, 2000));
        }
    }

    @Test
    public void job06OptionsChangeSoundAndVibrationAndKeepThem() throws Exception {
        openFromMainMenu(1, 7);
        // The first options row is sound: right raises its level from 2 to 3 and leaves sound on.
        press(KEY_RIGHT);
        assertTrue(Sound.enabled);
        assertEquals(3, Sound.level);
        press(KEY_DOWN);
        press(KEY_RIGHT);
        assertFalse(CircuitCanvas.vibrateEnabled);
        // The language row steps through the language files, wrapping at both ends.
        press(KEY_DOWN);
        // One full cycle of right presses, then one of left presses, must return to this same
        // index for the wrap to hold.
        int language = CircuitCanvas.langIndex;
        for (int i = 0; i < CircuitCanvas.langFiles.length; i++)
            press(KEY_RIGHT);
        assertEquals(language, CircuitCanvas.langIndex);
        for (int i = 0; i < CircuitCanvas.langFiles.length; i++)
            press(KEY_LEFT);
        assertEquals(language, CircuitCanvas.langIndex);
        press(SOFT_RIGHT);
        assertEquals(6, awaitState(6, 2000));
        // Both values are overwritten before the reread, so 3 and false prove the options screen
        // saved them.
        Sound.level = 0;
        CircuitCanvas.vibrateEnabled = true;
        Storage.access("CIRCUITSYS", 1);
        assertEquals(3, Sound.level);
        assertFalse(CircuitCanvas.vibrateEnabled);
    }

    @Test
    public void job07HelpTypesItsPagesAndAboutShowsTheVersion() throws Exception {
        openFromMainMenu(2, 10);
        // The array reference is kept so it can be compared with the lines the next page wraps.
        String[] firstPage = TextDraw.lines;
        Thread.sleep(1000);
        assertTrue(scrollAmount() > 0);
        press(KEY_FIRE);
        press(KEY_FIRE);
        assertEquals(10, CircuitCanvas.state);
        // The two fires turn the page while the state stays 10, so TextDraw.lines must now differ
        // in content.
        assertFalse(java.util.Arrays.equals(firstPage, TextDraw.lines));
        press(SOFT_RIGHT);
        openFromMainMenu(3, 9);
        String version = Circuit.midlet.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        // The first About line is built from the JAD's MIDlet-Version.
        assertEquals("CIRCUIT v" + version, BuildInfo.aboutLines[0]);
        // The left soft key does nothing in About, and once let go it does not carry on.
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertEquals(6, awaitState(6, 2000));
        // After 800 ms the state is still 6, so the released left soft key has not gone on acting.
        Thread.sleep(800);
        assertEquals(6, CircuitCanvas.state);
    }

    @Test
    public void job08QuitAnsweredNoReturnsToTheMenu() throws Exception {
        openFromMainMenu(4, 11);
        // The quit dialog opens with row 1 selected, and fire on that row returns to the menu.
        assertEquals(1, CircuitBoard.selectedCell);
        press(KEY_FIRE);
        assertEquals(6, awaitState(6, 2000));
        assertFalse(CircuitCanvas.exiting);
    }

    @Test
    public void job09LockedWorldsAndLevelsRefuse() throws Exception {
        openFromMainMenu(0, 12);
        press(KEY_DOWN);
        press(KEY_FIRE);
        // World 1 starts locked: awaitState(13) times out and returns 12, showing the level list
        // never opened.
        assertEquals(12, awaitState(13, 1000));
        press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(13, awaitState(13, 2000));
        Thread.sleep(500);
        // Scrolled and flung to its end, the list takes a drag up near its bottom edge as a choice
        // among its levels.
        press(KEY_UP);
        Thread.sleep(1500);
        // x is the list's horizontal middle and y its last pixel row. The first drag flings the
        // list towards its top; the second, 800 ms later, is the short drag up from the bottom
        // edge.
        int x = listField("left") + (listField("width") >> 1), y = listField("top") + listField("height") - 1;
        drag(x, y - 10, listField("top") + 10);
        Thread.sleep(800);
        drag(x, y, y - 10);
        assertTrue(CircuitScreen.menu.getSelectedIndex() < 20);
        // Down is pressed until level 0 is selected. One more down moves to a level that fire
        // refuses (13 stays), and up returns to one that opens state 40.
        for (int i = 0; i < 20 && CircuitScreen.menu.getSelectedIndex() != 0; i++)
            press(KEY_DOWN);
        press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(13, awaitState(40, 1000));
        press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(40, awaitState(40, 3000));
    }

    @Test
    public void job10TutorialStepsAdvanceAndTheSkipDialogLeavesIt() throws Exception {
        // subState is the tutorial step, and fire moves it on by exactly one.
        int step = game("subState");
        press(KEY_FIRE);
        assertEquals(step + 1, game("subState"));
        if (step == 50) {
            int[] keys = {KEY_UP, KEY_DOWN, KEY_RIGHT, KEY_LEFT};
            for (int i = 0; i < keys.length; i++)
                press(keys[i]);
            // At step 50 the four arrow keys in turn bring the step to 52.
            assertEquals(52, game("subState"));
        }
        press(SOFT_RIGHT);
        assertEquals(59, game("subState"));
        // Fire on the first choice resumes the step; a tap on the second leaves the tutorial.
        int resumed = game("returnState");
        press(KEY_FIRE);
        assertEquals(resumed, game("subState"));
        press(SOFT_RIGHT);
        press(KEY_DOWN);
        // The tap falls one rowHeight below firstRowY, on the second choice, which ends the
        // tutorial (103) and stores tutorialMode 1.
        tap(120, CircuitBoard.firstRowY + CircuitBoard.rowHeight);
        assertEquals(103, awaitState(103, 2000));
        assertEquals(1, CircuitGame.tutorialMode);
        assertEquals(0, game("subState"));
    }

    @Test
    public void job11WiresDrawnWithKeysAndThePointerClearTheLevel() throws Exception {
        Thread.sleep(1500);
        // World 1 level 1: colour 1 along the bottom row with keys, the others with the pointer.
        drawWithKeys("40 41 42 43 44");
        // Paths are "row col" digit pairs, so "40" is row 4, column 0; the key path completes wire
        // 0 along the bottom row.
        assertTrue(CircuitGame.completed[0]);
        drawWithPointer("14 13 12 11");
        // Erasing the wire's last cell takes it back off the board; taps on its end and on an
        // empty cell before it leave the rest of the wire as it was.
        press(SOFT_LEFT);
        tapCell(2, 1);
        tapCell(0, 0);
        tapCell(1, 1);
        press(SOFT_LEFT);
        // Cell (1,1) reads 0 after the erase, so the wire is redrawn through it in the next path.
        assertEquals(0, cell(1, 1));
        drawWithPointer("12 11 21");
        assertTrue(CircuitGame.completed[2]);
        drawWithPointer("33 34 24 23 22 32 31 30 20 10 00 01 02 03 04");
        assertEquals(CircuitGame.completed.length, CircuitGame.completedCount);
        assertEquals(105, awaitState(105, 8000));
        // A full clear earns 3 medals and unlocks level 1 (cellStates[0][1] becomes 1). Two fires
        // then open that level in play.
        assertEquals(3, CircuitScreen.levelMedals[0][0]);
        assertEquals(1, CircuitScreen.cellStates[0][1]);
        press(KEY_FIRE);
        press(KEY_FIRE);
        assertEquals(102, awaitState(102, 3000));
        assertEquals(1, CircuitScreen.currentLevel);
    }

    @Test
    public void job12PauseMenuOpensFromPlayAndWhenHiddenAndResumes() throws Exception {
        Thread.sleep(1500);
        press(SOFT_RIGHT);
        // The right soft key pauses (110) and fire resumes (102). hideNotify followed by
        // showNotify must also land in the pause menu.
        assertEquals(110, awaitState(110, 2000));
        press(KEY_FIRE);
        assertEquals(102, awaitState(102, 2000));
        CircuitCanvas.instance.hideNotify();
        CircuitCanvas.instance.showNotify();
        assertEquals(110, awaitState(110, 2000));
        press(KEY_FIRE);
        assertEquals(102, awaitState(102, 2000));
        press(SOFT_RIGHT);
        awaitState(110, 2000);
        // Up is pressed until the pause menu's last row is selected, at most 4 times; fire there
        // returns to the main menu.
        for (int i = 0; i < 4 && CircuitBoard.selectedCell != CircuitBoard.cellCount - 1; i++)
            press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(6, awaitState(6, 2000));
    }

    @Test
    public void job13ClearingAWorldsLastLevelCompletesTheWorld() throws Exception {
        // Marking level 19 playable by hand skips playing levels 1 to 18.
        CircuitScreen.cellStates[0][19] = 1;
        playLevel(0, 19, new String[] {"03 04 14 24", "11 21 20 30", "33 23 13", "40 41 31",
            "10 00 01 02 12 22 32 42 43 44 34"});
        assertEquals(12, awaitState(12, 8000));
        // Clearing world 0's last level unlocks world 1 and its first level, and the game goes to
        // the world list (12).
        assertEquals(1, CircuitScreen.rowUnlocked[1]);
        assertEquals(1, CircuitScreen.cellStates[1][0]);
        Thread.sleep(600);
        press(SOFT_RIGHT);
        assertEquals(6, awaitState(6, 2000));
    }

    @Test
    public void job14ProgressIsKeptInItsRecordStore() throws Exception {
        // The two fields are cleared before the reread, so restored values must come from the
        // record saved in job13.
        CircuitScreen.rowUnlocked[1] = 0;
        CircuitScreen.levelMedals[0][19] = 0;
        Storage.access("CIRCUITPLY", 1);
        assertEquals(1, CircuitScreen.rowUnlocked[1]);
        assertEquals(3, CircuitScreen.levelMedals[0][19]);
    }

    @Test
    public void job15ClearingTheLastWorldShowsTheEnding() throws Exception {
        // World 5 and its level 19 are opened by hand so that the final level can be played at
        // once.
        CircuitScreen.rowUnlocked[5] = 1;
        CircuitScreen.cellStates[5][19] = 1;
        // A level list left for the world list shows the next world's own levels.
        openFromMainMenu(0, 12);
        press(KEY_FIRE);
        assertEquals(13, awaitState(13, 2000));
        Thread.sleep(500);
        press(SOFT_RIGHT);
        assertEquals(12, awaitState(12, 2000));
        Thread.sleep(600);
        for (int i = 0; i < 6 && CircuitBoard.selectedCell != 5; i++)
            press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(13, awaitState(13, 2000));
        // flags is the level list's per-row array; each row must be set exactly when that level's
        // cellStates is above 0.
        boolean[] shown = (boolean[]) field(ScrollList.class, "flags").get(CircuitScreen.menu);
        for (int i = 0; i < 20; i++)
            assertEquals(CircuitScreen.cellStates[5][i] > 0, shown[i]);
        Thread.sleep(500);
        press(SOFT_RIGHT);
        assertEquals(12, awaitState(12, 2000));
        Thread.sleep(600);
        press(SOFT_RIGHT);
        playLevel(5, 19, new String[] {"30 20 10", "75 74 73 72 71 70 60 50 51",
            "87 77 78 68 58 48 47 46 56 55 65 64", "57 67 66 76 86 85 84 83 82 81 80",
            "61 62 63 53 54 44", "00 01 02 03 04 05 06 07 08 18 28 27 37 36 35 34 33 43 42",
            "40 41 31 32 22 23 24 25 26 16", "15 14 13 12 11 21"});
        // The last world's last level leads to the ending (107), which is allowed 20 s to return
        // to the main menu.
        assertEquals(107, awaitState(107, 8000));
        assertEquals(6, awaitState(6, 20000));
    }

    @Test
    public void job16QuitAnsweredYesEndsTheMidlet() throws Exception {
        openFromMainMenu(4, 11);
        // Up moves the quit dialog from its preselected row 1 to row 0, which ends the MIDlet.
        press(KEY_UP);
        press(KEY_FIRE);
        Thread.sleep(500);
        assertTrue(CircuitCanvas.exiting);
    }

    /** From the main menu: the world list, the level list, the level played, Next past its result. */
    private static void playLevel(int world, int level, String[] paths) throws Exception {
        // Assumes the main menu. It opens the world and then the level, draws every path, passes
        // the result (105) and the screen after it (106), and after 4.5 s presses fire once more.
        openFromMainMenu(0, 12);
        for (int i = 0; i < 6 && CircuitBoard.selectedCell != world; i++)
            press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(13, awaitState(13, 2000));
        Thread.sleep(500);
        for (int i = 0; i < 20 && CircuitScreen.menu.getSelectedIndex() != level; i++)
            press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(102, awaitState(102, 3000));
        Thread.sleep(1500);
        for (int i = 0; i < paths.length; i++)
            drawWithPointer(paths[i]);
        assertEquals(105, awaitState(105, 8000));
        press(KEY_FIRE);
        press(KEY_FIRE);
        assertEquals(106, awaitState(106, 2000));
        Thread.sleep(4500);
        press(KEY_FIRE);
    }

    private static void openFromMainMenu(int entry, int screen) throws Exception {
        assertEquals(6, awaitState(6, 2000));
        Thread.sleep(300);
        // Down is pressed at most 5 times, once per main menu entry, until the selection is the
        // wanted entry.
        for (int i = 0; i < 5 && CircuitBoard.selectedCell != entry; i++)
            press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(screen, awaitState(screen, 2000));
        Thread.sleep(600);
    }

    private static int scrollAmount() throws Exception {
        // getInt(null) reads a static field; the ScrollList fields in listField are read from the
        // CircuitScreen.menu instance instead.
        return field(CircuitScreen.class, "scrollAmount").getInt(null);
    }

    private static int listField(String name) throws Exception {
        return field(ScrollList.class, name).getInt(CircuitScreen.menu);
    }

    private static int game(String name) throws Exception {
        return field(CircuitGame.class, name).getInt(null);
    }

    private static int cell(int row, int col) throws Exception {
        return ((byte[][]) field(CircuitGame.class, "grid").get(null))[row][col];
    }

    /**
     * setAccessible lets the test read private fields of the game classes.
     */
    private static java.lang.reflect.Field field(Class owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Moves the cursor to each cell of the path ("row col" pairs) and presses 5 there. */
    private static void drawWithKeys(String path) throws Exception {
        String[] cells = path.split(" ");
        for (int i = 0; i < cells.length; i++) {
            // Each coordinate is a single digit, so only rows and columns 0 to 9 can be given.
            int row = cells[i].charAt(0) - '0', col = cells[i].charAt(1) - '0';
            // The row is matched first and then the column, with one press per step and the cursor
            // read again after each press.
            while (game("cursorRow") != row)
                press(game("cursorRow") < row ? KEY_DOWN : KEY_UP);
            while (game("cursorCol") != col)
                press(game("cursorCol") < col ? KEY_RIGHT : KEY_LEFT);
            press(KEY_FIRE);
        }
    }

    /** Taps each cell of the path ("row col" pairs) in turn. */
    private static void drawWithPointer(String path) throws Exception {
        String[] cells = path.split(" ");
        for (int i = 0; i < cells.length; i++)
            tapCell(cells[i].charAt(0) - '0', cells[i].charAt(1) - '0');
    }

    private static void tapCell(int row, int col) throws Exception {
        // The tap point is the board origin plus whole cells; "21" taps (originX + cellW, originY
        // + 2 * cellH).
        tap(game("originX") + col * game("cellW"), game("originY") + row * game("cellH"));
    }
}
