/*
 * Loads every level of 6 worlds of 20 levels through CircuitGame's loadLevel, called by
 * reflection. It checks that each grid is square and that each cell is 0, 127, a start code 1 to
 * 8, or an end code that is a multiple of ten from 10 to 80. It also checks that each colour up to
 * the highest one used has exactly one start and one end.
 */
package com.renrolia.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every level of /stgcoords.dat, read through CircuitGame's own loadLevel, has valid cell codes. */
public class LevelDataTest {

    @BeforeClass
    public static void boot() {
        Emulator.boot();
        // loadLevel finds the file through the running MIDlet's class.
        if (Circuit.midlet == null) {
            // A Circuit is built only when no MIDlet exists yet, so a run that already has one
            // keeps it.
            new Circuit();
        }
    }

    @Test
    public void everyLevelLoadsWithValidCells() throws Exception {
        // invoke with a null receiver means loadLevel is static, and setAccessible lets the test
        // call it whatever its access.
        Method loadLevel = CircuitGame.class.getDeclaredMethod("loadLevel", int.class, int.class);
        loadLevel.setAccessible(true);
        for (int world = 0; world < 6; world++) {
            for (int level = 0; level < 20; level++) {
                String where = "world " + (world + 1) + " level " + (level + 1);
                byte[][] grid = (byte[][]) loadLevel.invoke(null, world, level);
                assertNotNull(where, grid);
                // The arrays are sized 9 so colour codes 1 to 8 index them directly, and slot 0
                // stays unused.
                int[] starts = new int[9];
                int[] ends = new int[9];
                int colours = 0;
                for (int r = 0; r < grid.length; r++) {
                    assertEquals(where + " is square", grid.length, grid[r].length);
                    for (int c = 0; c < grid.length; c++) {
                        int v = grid[r][c];
                        if (v >= 1 && v <= 8) {
                            starts[v]++;
                            colours = Math.max(colours, v);
                        } else if (v >= 10 && v <= 80 && v % 10 == 0) {
                            ends[v / 10]++;
                            colours = Math.max(colours, v / 10);
                        } else {
                            assertTrue(where + " cell code " + v, v == 0 || v == 127);
                        }
                    }
                }
                assertTrue(where + " has colours", colours > 0);
                // Colours must run without gaps from 1 to the highest seen, so a level with
                // colours 1 and 3 but no 2 fails on colour 2's start count of zero.
                for (int k = 1; k <= colours; k++) {
                    assertEquals(where + " starts of colour " + k, 1, starts[k]);
                    assertEquals(where + " ends of colour " + k, 1, ends[k]);
                }
            }
        }
    }
}
