/*
 * Checks that Interpolator's approach and approachEased, called again and again from a path's
 * start, land a position exactly on the path's end without going past it, and that lerp returns
 * its two ends and its midpoint.
 */
package com.renrolia.circuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The comic's moves must end on their targets and never pass them. */
public class InterpolatorTest {

    @Test
    public void approachesReachTheEndWithoutPassingIt() {
        // A path that runs left and down, in 24.8 fixed point: {startX, startY, endX, endY}.
        int[] path = {199 << 8, 188 << 8, 115 << 8, 96 << 8};
        // Curve -1 selects plain approach with a step argument of 16, and curves 0 to 3 go to
        // approachEased as its curve byte with 36.
        for (int curve = -1; curve <= 3; curve++) {
            int[] pos = {path[0], path[1]};
            int calls = 0;
            // The 5000-call cap stops a position that never settles from looping forever, and the
            // array check below then fails.
            while ((pos[0] != path[2] || pos[1] != path[3]) && calls < 5000) {
                pos = curve < 0
                        ? Interpolator.approach(pos[0], pos[1], path[0], path[1], path[2], path[3], 16, false)
                        : Interpolator.approachEased(pos[0], pos[1], path[0], path[1], path[2], path[3], 36, (byte) curve, false);
                // The path runs toward smaller x and y, so a coordinate below its end value means
                // the move went past the end.
                assertTrue("curve " + curve + " passed the end", pos[0] >= path[2] && pos[1] >= path[3]);
                calls++;
            }
            assertArrayEquals("curve " + curve, new int[] {path[2], path[3]}, pos);
        }
    }

    @Test
    public void lerpGivesItsEnds() {
        assertEquals(160, Interpolator.lerp(160, 80, 0, 9000));
        assertEquals(80, Interpolator.lerp(160, 80, 9000, 9000));
        // Half of 9000 is 4500, so this gives the midpoint of 160 and 80, which is 120.
        assertEquals(120, Interpolator.lerp(160, 80, 4500, 9000));
    }
}
