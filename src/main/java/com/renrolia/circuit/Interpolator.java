package com.renrolia.circuit;

import java.util.Random;

/**
 * Tweens of the intro comic. The static helpers move a point (24.8 fixed point) from where it
 * is toward the end of a path, one step per call: approach at an even pace, approachEased along
 * an easing curve; lerp gives a value at a time. An instance is the comic's ball: its place and
 * scale along a timeline, and timed flash effects by id.
 */
public final class Interpolator {
    private static final Random rng = new Random();
    // Effects running in any instance. An instance may be dropped only when none is.
    private static int running;

    /** The ball's draw scale, 8.8 fixed point: 256 is unit size. */
    int scale;
    private final int hops;
    private final int startScale;
    private final int settleMs;
    private final int top;
    private final int height;
    private final boolean[] effectOn = new boolean[3];
    private final boolean[] effectLit = new boolean[3];
    private final long[] effectStart = new long[3];
    private final int[] effectLength = new int[3];

    /**
     * A ball that makes hops bounces over its timeline inside the band from y top to top +
     * height (its floor). It starts at startScale and shrinks to unit scale over the first
     * settleMs milliseconds, as if it flew in onto the page.
     */
    Interpolator(int hops, int startScale, int settleMs, int top, int height) {
        this.hops = hops;
        this.startScale = startScale;
        this.settleMs = settleMs;
        this.top = top;
        this.height = height;
        this.scale = startScale;
    }

    /** Same as approachEased with curve 0: each call covers 1/steps of the whole path. */
    static int[] approach(int x, int y, int startX, int startY, int endX, int endY, int steps, boolean loop) {
        return approachEased(x, y, startX, startY, endX, endY, steps, (byte) 0, loop);
    }

    /**
     * Moves (x, y) one step straight toward (endX, endY) and returns the new point; it never
     * passes the end. The step is the path length (start to end) divided by speed for curve 0,
     * and grows with the way done (1, ease in), with the way left (2, ease out) or with the
     * smaller of the two (3, ease in and out), plus an eighth of the path, divided by speed.
     * With loop, a point that is at the end goes back to the start.
     */
    static int[] approachEased(int x, int y, int startX, int startY, int endX, int endY, int speed, byte curve, boolean loop) {
        long rx = (long) endX - x;
        long ry = (long) endY - y;
        long left = Math.max(Math.abs(rx), Math.abs(ry));
        if (left == 0) {
            if (loop) {
                return new int[]{startX, startY};
            }
            return new int[]{endX, endY};
        }
        long total = Math.max(Math.abs((long) endX - startX), Math.abs((long) endY - startY));
        if (total < left) {
            total = left;
        }
        long done = total - left;
        long step;
        switch (curve) {
            case 1:
                step = (done + (total >> 3)) / speed;
                break;
            case 2:
                step = (left + (total >> 3)) / speed;
                break;
            case 3:
                step = (Math.min(done, left) + (total >> 3)) / speed;
                break;
            default:
                step = total / speed;
                break;
        }
        if (step < 1) {
            step = 1;
        }
        if (step >= left) {
            return new int[]{endX, endY};
        }
        return new int[]{(int) (x + rx * step / left), (int) (y + ry * step / left)};
    }

    /** The value between from and to at elapsed of duration; from before 0, to from duration on. */
    static long lerp(int from, int to, long elapsed, int duration) {
        if (elapsed <= 0) {
            return from;
        }
        if (elapsed >= duration) {
            return to;
        }
        return from + ((long) to - from) * elapsed / duration;
    }

    /** True when no effect is running, so an instance can be dropped. */
    static boolean canRelease() {
        return running == 0;
    }

    /**
     * The ball's centre in whole pixels at elapsed of duration: it crosses a frame of the given
     * width centred on the 240 px screen from left to right, hopping on the band's floor with
     * hops that shrink to nothing at the end. Also sets scale.
     */
    int[] positionAt(int elapsed, int duration, int width) {
        int t = elapsed < 0 ? 0 : (elapsed > duration ? duration : elapsed);
        int x = (240 - width >> 1) + (int) ((long) width * t / duration);
        // place inside the current hop, 0 to duration - 1
        long hop = (long) t * hops % duration;
        long rise = (long) height * (duration - t) / duration;
        int y = top + height - (int) (4 * rise * hop * (duration - hop) / ((long) duration * duration));
        scale = t >= settleMs ? 256 : startScale - (startScale - 256) * t / settleMs;
        return new int[]{x, y};
    }

    /**
     * Effect id, if it is not running, starts: at once, or with random by a chance of 1 in
     * chance per call. It runs for length ms and is lit in flashes bursts in that time.
     */
    void trigger(int flashes, int id, int chance, int length, boolean random) {
        if (!effectOn[id] && (!random || rng.nextInt(chance) == 0)) {
            effectOn[id] = true;
            effectStart[id] = System.currentTimeMillis();
            effectLength[id] = length;
            ++running;
        }
        step(id, flashes);
    }

    /** Advances the effects from id first up, with flashes bursts each, ending those whose time is up. */
    void update(int flashes, int first) {
        for (int id = first; id < effectOn.length; ++id) {
            step(id, flashes);
        }
    }

    /** True while effect id is running and in one of its lit bursts. */
    boolean isActive(int id) {
        return effectLit[id];
    }

    private void step(int id, int flashes) {
        if (!effectOn[id]) {
            effectLit[id] = false;
            return;
        }
        long t = System.currentTimeMillis() - effectStart[id];
        if (t >= effectLength[id]) {
            effectOn[id] = false;
            effectLit[id] = false;
            --running;
            return;
        }
        // flashes lit phases, each followed by a dark one of the same length
        effectLit[id] = flashes <= 0 || (int) (t * 2 * flashes / effectLength[id]) % 2 == 0;
    }
}
