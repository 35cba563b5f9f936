package com.renrolia.circuit;

import org.microemu.app.Headless;

/**
 * Test helper: starts MicroEmulator headless once per test JVM, so that the MIDP classes
 * (Image, Font, RecordStore, Display) work as they do on the phone.
 */
final class Emulator {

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
}
