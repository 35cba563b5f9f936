/*
 * Exercises Storage.access against the MIDP record stores CIRCUITSYS, which holds the language,
 * sound and vibration settings, and CIRCUITPLY, which holds unlocks, cell states, medals, best
 * piece counts and tutorial mode. Each round trip deletes the store, sets the static fields,
 * writes with mode 0, changes the fields, reads with mode 1 and expects the saved values back. A
 * read from a store that does not exist must leave the fields as they are.
 */
package com.renrolia.circuit;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Round trips of the settings and progress stores through Storage. */
public class StorageTest {

    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    /**
     * deleteRecordStore throws when the store does not exist, so any failure is ignored and each
     * test starts with no store either way.
     */
    private static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            // not there yet
        }
    }

    @Test
    public void settingsRoundTrip() {
        delete("CIRCUITSYS");
        CircuitCanvas.langIndex = 2;
        Sound.enabled = true;
        Sound.level = 3;
        CircuitCanvas.vibrateEnabled = false;
        Storage.access("CIRCUITSYS", 0);
        // Every field is changed before the read, so the values checked afterwards can only have
        // come back from the store.
        CircuitCanvas.langIndex = 0;
        Sound.enabled = false;
        Sound.level = 1;
        CircuitCanvas.vibrateEnabled = true;
        Storage.access("CIRCUITSYS", 1);
        assertEquals(2, CircuitCanvas.langIndex);
        assertEquals(true, Sound.enabled);
        assertEquals(3, Sound.level);
        assertEquals(false, CircuitCanvas.vibrateEnabled);
        // A second write replaces the record instead of adding one.
        CircuitCanvas.langIndex = -1;
        Storage.access("CIRCUITSYS", 0);
        CircuitCanvas.langIndex = 1;
        Storage.access("CIRCUITSYS", 1);
        // The read gives -1 rather than the 2 saved first, so it sees the latest write.
        assertEquals(-1, CircuitCanvas.langIndex);
    }

    @Test
    public void progressRoundTrip() {
        delete("CIRCUITPLY");
        // World 5 and level 19 are the highest indices LevelDataTest loads, so this covers the far
        // corner of each array. [0][7] adds a second medal at a different index.
        CircuitScreen.rowUnlocked[5] = 1;
        CircuitScreen.cellStates[5][19] = 1;
        CircuitScreen.levelMedals[5][19] = 3;
        CircuitScreen.levelMedals[0][7] = 2;
        CircuitGame.bestPieceCounts[5][19] = 42;
        CircuitGame.tutorialMode = 1;
        Storage.access("CIRCUITPLY", 0);
        CircuitScreen.rowUnlocked[5] = 0;
        CircuitScreen.cellStates[5][19] = 0;
        CircuitScreen.levelMedals[5][19] = 0;
        CircuitScreen.levelMedals[0][7] = 0;
        CircuitGame.bestPieceCounts[5][19] = 0;
        CircuitGame.tutorialMode = 0;
        Storage.access("CIRCUITPLY", 1);
        assertEquals(1, CircuitScreen.rowUnlocked[5]);
        assertEquals(1, CircuitScreen.cellStates[5][19]);
        assertEquals(3, CircuitScreen.levelMedals[5][19]);
        assertEquals(2, CircuitScreen.levelMedals[0][7]);
        assertEquals(42, CircuitGame.bestPieceCounts[5][19]);
        assertEquals(1, CircuitGame.tutorialMode);
    }

    @Test
    public void missingStoresLeaveDefaults() {
        delete("CIRCUITSYS");
        delete("CIRCUITPLY");
        CircuitCanvas.langIndex = -1;
        Sound.level = 2;
        // The non-default -1 and 2 and the zeros set here must survive reads of missing stores
        // unchanged.
        CircuitScreen.levelMedals[1][1] = 0;
        CircuitGame.bestPieceCounts[1][1] = 0;
        Storage.access("CIRCUITSYS", 1);
        Storage.access("CIRCUITPLY", 1);
        assertEquals(-1, CircuitCanvas.langIndex);
        assertEquals(2, Sound.level);
        assertEquals(0, CircuitScreen.levelMedals[1][1]);
        assertEquals(0, CircuitGame.bestPieceCounts[1][1]);
    }
}
