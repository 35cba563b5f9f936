package com.renrolia.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Sound off or at level 0 must leave nothing to start, and with no audio device (as here) the
 * calls must go on silently instead of throwing.
 */
public class SoundTest {

    private static int queued() throws Exception {
        Field f = Sound.class.getDeclaredField("pendingId");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void soundOffOrLevelZeroLeavesNothingToStart() throws Exception {
        Sound.enabled = true;
        Sound.level = 3;
        Sound.play((byte) 0, true, 5);
        Sound.enabled = false;
        Sound.applySettings();
        assertEquals(-1, queued());

        Sound.enabled = true;
        Sound.level = 0;
        Sound.play((byte) 1, true, 0);
        assertEquals(-1, queued());
    }

    @Test
    public void noAudioDeviceDoesNotStopTheGame() {
        Sound.enabled = true;
        Sound.level = 3;
        Sound.unload();
        Sound.load((byte) 0);
        Sound.prepare(1);
        Sound.play((byte) 0, true, 0);
        Sound.update();
        Sound.pause();
        Sound.resume();
        Sound.update();
        Sound.stopAll();
        assertFalse(Sound.busy);
    }
}
