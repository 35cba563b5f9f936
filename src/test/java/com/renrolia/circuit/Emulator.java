package com.renrolia.circuit;

import org.microemu.app.Headless;

/**
 * Test helper: starts MicroEmulator headless once per test JVM, so that the MIDP classes
 * (Image, Font, RecordStore, Display) work as they do on the phone; with startGame, the host
 * starts the Circuit MIDlet as it does on the phone, and the test plays it with keys and taps.
 */
final class Emulator {

    static final int KEY_FIRE = '5', KEY_UP = '2', KEY_DOWN = '8', KEY_LEFT = '4', KEY_RIGHT = '6';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean booted;

    private Emulator() {
    }

    /** Boots the emulator with no MIDlet of ours (its launcher runs instead). */
    static synchronized void boot() {
        if (!booted) {
            Headless.main(new String[] {"--appclassloader", "system"});
            booted = true;
        }
    }

    /** Boots the emulator with the Circuit MIDlet and waits for its game loop. */
    static synchronized void startGame() throws InterruptedException {
        if (!booted) {
            // The JAD gives the MIDlet its attributes, as the jar's manifest does on the phone.
            Headless.main(new String[] {"--appclassloader", "system", Circuit.class.getName(),
                "--propertiesjad", "target/test-classes/circuit.jad"});
            booted = true;
        }
        for (int i = 0; i < 100 && CircuitCanvas.instance == null; i++)
            Thread.sleep(50);
    }

    /** Presses and releases a key, held long enough for the game loop to see it. */
    static void press(int keyCode) throws InterruptedException {
        CircuitCanvas.instance.keyPressed(keyCode);
        Thread.sleep(120);
        CircuitCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses the screen at (x, y) and lets go. */
    static void tap(int x, int y) throws InterruptedException {
        CircuitCanvas.instance.pointerPressed(x, y);
        Thread.sleep(120);
        CircuitCanvas.instance.pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Presses the screen at (x, y1), drags to (x, y2) and lets go there. */
    static void drag(int x, int y1, int y2) throws InterruptedException {
        CircuitCanvas.instance.pointerPressed(x, y1);
        Thread.sleep(120);
        CircuitCanvas.instance.pointerDragged(x, y2);
        Thread.sleep(120);
        CircuitCanvas.instance.pointerReleased(x, y2);
        Thread.sleep(150);
    }

    /** Waits up to ms for the game to reach the state; returns the state it is in. */
    static int awaitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (CircuitCanvas.state != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(100);
        return CircuitCanvas.state;
    }
}
