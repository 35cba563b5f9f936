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

    @BeforeClass
    public static void start() throws Exception {
        // A locale with no language file of its own, so the game asks for the language.
        System.setProperty("microedition.locale", "xx-YY");
        startGame();
    }

    @Test
    public void job01SplashLoadsThenAsksTheLanguage() throws Exception {
        assertEquals(2, awaitState(2, 8000));
        assertFalse(SpriteSheet.loading);
        assertEquals(SpriteSheet.totalCount, SpriteSheet.loadedCount);
    }

    @Test
    public void job02LanguageChoiceLoadsItsStringsAndIsKept() throws Exception {
        press(KEY_RIGHT);
        press(KEY_FIRE);
        assertEquals(3, awaitState(3, 2000));
        assertEquals(1, CircuitCanvas.unusedIndex);
        String[] spanish = new String[CircuitCanvas.langStrings.length];
        Storage.loadStrings("/es.lng", 0, spanish);
        assertEquals(spanish[11], CircuitCanvas.langStrings[11]);
        CircuitCanvas.unusedIndex = -1;
        Storage.access("CIRCUITSYS", 1);
        assertEquals(1, CircuitCanvas.unusedIndex);
    }

    @Test
    public void job03SoundQuestionTurnsSoundOnAtALevel() throws Exception {
        press(KEY_RIGHT);
        press(KEY_FIRE);
        assertEquals(4, awaitState(4, 2000));
        assertTrue(Sound.enabled);
        assertEquals(2, Sound.level);
    }

    @Test
    public void job04ComicSkipsToTheTitleThenTheMenu() throws Exception {
        press(KEY_FIRE);
        assertEquals(5, awaitState(5, 3000));
        Thread.sleep(1000);
        press(KEY_FIRE);
        assertEquals(6, awaitState(6, 3000));
    }

    @Test
    public void job05MainMenuEntriesOpenTheirScreens() throws Exception {
        int[] screens = {12, 7, 10, 9, 11};
        for (int entry = 0; entry < screens.length; entry++) {
            awaitState(6, 2000);
            Thread.sleep(300);
            // The menu reopens on the entry chosen last.
            for (int i = 0; i < 5 && CircuitBoard.selectedCell != entry; i++)
                press(KEY_DOWN);
            press(KEY_FIRE);
            assertEquals(screens[entry], awaitState(screens[entry], 2000));
            press(SOFT_RIGHT);
            if (CircuitCanvas.state == 11 || CircuitCanvas.state == 12)
                CircuitCanvas.requestState(6);
        }
        assertEquals(6, awaitState(6, 2000));
    }

    @Test
    public void job06OptionsChangeSoundAndVibrationAndKeepThem() throws Exception {
        openFromMainMenu(1, 7);
        press(KEY_RIGHT);
        assertTrue(Sound.enabled);
        assertEquals(3, Sound.level);
        press(KEY_DOWN);
        press(KEY_RIGHT);
        assertFalse(CircuitCanvas.vibrateEnabled);
        press(SOFT_RIGHT);
        assertEquals(6, awaitState(6, 2000));
        Sound.level = 0;
        CircuitCanvas.vibrateEnabled = true;
        Storage.access("CIRCUITSYS", 1);
        assertEquals(3, Sound.level);
        assertFalse(CircuitCanvas.vibrateEnabled);
    }

    @Test
    public void job07HelpTypesItsPagesAndAboutShowsTheVersion() throws Exception {
        openFromMainMenu(2, 10);
        String[] firstPage = TextDraw.lines;
        Thread.sleep(1000);
        assertTrue(scrollAmount() > 0);
        press(KEY_FIRE);
        press(KEY_FIRE);
        assertEquals(10, CircuitCanvas.state);
        assertFalse(java.util.Arrays.equals(firstPage, TextDraw.lines));
        press(SOFT_RIGHT);
        openFromMainMenu(3, 9);
        String version = Circuit.midlet.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        assertEquals("CIRCUIT v" + version, BuildInfo.aboutLines[0]);
        press(SOFT_RIGHT);
        assertEquals(6, awaitState(6, 2000));
    }

    @Test
    public void job08QuitAnsweredNoReturnsToTheMenu() throws Exception {
        openFromMainMenu(4, 11);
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
        assertEquals(12, awaitState(13, 1000));
        press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(13, awaitState(13, 2000));
        Thread.sleep(500);
        press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(13, awaitState(40, 1000));
        press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(40, awaitState(40, 3000));
    }

    @Test
    public void job10TutorialStepsAdvanceAndTheSkipDialogLeavesIt() throws Exception {
        int step = game("subState");
        press(KEY_FIRE);
        assertEquals(step + 1, game("subState"));
        if (step == 50) {
            int[] keys = {KEY_UP, KEY_DOWN, KEY_RIGHT, KEY_LEFT};
            for (int i = 0; i < keys.length; i++)
                press(keys[i]);
            assertEquals(52, game("subState"));
        }
        press(SOFT_RIGHT);
        assertEquals(59, game("subState"));
        press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(103, awaitState(103, 2000));
        assertEquals(1, CircuitGame.tutorialMode);
    }

    @Test
    public void job11WiresDrawnWithKeysAndThePointerClearTheLevel() throws Exception {
        Thread.sleep(1500);
        // World 1 level 1: colour 1 along the bottom row with keys, the others with the pointer.
        drawWithKeys("40 41 42 43 44");
        assertTrue(CircuitGame.completed[0]);
        drawWithPointer("14 13 12 11");
        // Erasing the wire's last cell takes it back off the board.
        press(SOFT_LEFT);
        tapCell(1, 1);
        press(SOFT_LEFT);
        assertEquals(0, cell(1, 1));
        drawWithPointer("12 11 21");
        assertTrue(CircuitGame.completed[2]);
        drawWithPointer("33 34 24 23 22 32 31 30 20 10 00 01 02 03 04");
        assertEquals(CircuitGame.completed.length, CircuitGame.completedCount);
        assertEquals(105, awaitState(105, 8000));
        assertEquals(3, CircuitScreen.levelMedals[0][0]);
        assertEquals(1, CircuitScreen.cellStates[0][1]);
        press(KEY_FIRE);
        press(KEY_FIRE);
        assertEquals(102, awaitState(102, 3000));
        assertEquals(1, CircuitScreen.currentLevel);
    }

    private static void openFromMainMenu(int entry, int screen) throws Exception {
        assertEquals(6, awaitState(6, 2000));
        Thread.sleep(300);
        for (int i = 0; i < 5 && CircuitBoard.selectedCell != entry; i++)
            press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(screen, awaitState(screen, 2000));
        Thread.sleep(300);
    }

    private static int scrollAmount() throws Exception {
        return field(CircuitScreen.class, "scrollAmount").getInt(null);
    }

    private static int game(String name) throws Exception {
        return field(CircuitGame.class, name).getInt(null);
    }

    private static int cell(int row, int col) throws Exception {
        return ((byte[][]) field(CircuitGame.class, "grid").get(null))[row][col];
    }

    private static java.lang.reflect.Field field(Class owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Moves the cursor to each cell of the path ("row col" pairs) and presses 5 there. */
    private static void drawWithKeys(String path) throws Exception {
        String[] cells = path.split(" ");
        for (int i = 0; i < cells.length; i++) {
            int row = cells[i].charAt(0) - '0', col = cells[i].charAt(1) - '0';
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
        tap(game("originX") + col * game("cellW"), game("originY") + row * game("cellH"));
    }
}
