package com.renrolia.circuit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects through MMAPI. Tracks go by byte id: 0 the menu music, 1 the game
 * music, 2 a level cleared, 3 the intro jingle, 4 the ending, 5 a game track, 6 to 8 the intro
 * effects. Each is the WAV resource /id.wav, kept in memory from load until unload. play queues
 * a start that update, called every frame, carries out. A player that cannot be made (no audio
 * device) leaves its track silent and the game goes on.
 */
public final class Sound {
    private static final int TRACKS = 9;
    private static final String[] FILES = {"/0.wav", "/1.wav", "/2.wav", "/3.wav", "/4.wav", "/5.wav", "/6.wav", "/7.wav", "/8.wav"};
    // Player volume in percent for each sound level 0 to 3.
    private static final int[] VOLUMES = {0, 33, 66, 100};

    // Sound on or off, and its level 0 to 3 (0 is silent). Kept in CIRCUITSYS.
    static boolean enabled;
    static int level;
    // True while update is making or starting a player. hideNotify waits for it to clear.
    static volatile boolean busy;

    private static final byte[][] data = new byte[TRACKS][];
    private static final Player[] players = new Player[TRACKS];
    // A player already started once is made anew before its next start, because a stopped
    // player may be closed (MicroEmulator closes it on every stop).
    private static final boolean[] started = new boolean[TRACKS];
    // The ids load was given, most recent last, for prepare.
    private static final byte[] loadOrder = new byte[16];
    private static int loadCount;
    private static int pendingId = -1;
    private static boolean pendingLoop;
    private static int pendingDelay;
    private static int current = -1;
    private static boolean currentLoop;
    private static int resumeId = -1;

    private Sound() {
    }

    /** Reads track id into memory, unless sound is off or it is there already. */
    static synchronized void load(byte id) {
        if (!enabled) {
            return;
        }
        if (data[id] == null) {
            data[id] = read(id);
        }
        loadOrder[loadCount % loadOrder.length] = id;
        ++loadCount;
    }

    /** Makes and prefetches the players of the last count tracks given to load. */
    static synchronized void prepare(int count) {
        if (!enabled) {
            return;
        }
        for (int i = 0; i < count && i < loadCount && i < loadOrder.length; ++i) {
            int id = loadOrder[(loadCount - 1 - i) % loadOrder.length];
            if (players[id] == null && data[id] != null) {
                make(id);
            }
        }
    }

    /**
     * Queues track id to start after delay frames, looped or once. Does nothing while sound is
     * off or at level 0. A track not loaded yet is loaded when it starts.
     */
    static synchronized void play(byte id, boolean loop, int delay) {
        if (!enabled || level == 0) {
            return;
        }
        pendingId = id;
        pendingLoop = loop;
        pendingDelay = delay;
    }

    /** Starts the queued track once its delay has run out. Called every frame. */
    static synchronized void update() {
        if (pendingId < 0) {
            return;
        }
        if (pendingDelay > 0) {
            --pendingDelay;
            return;
        }
        busy = true;
        try {
            start(pendingId, pendingLoop);
        } finally {
            pendingId = -1;
            busy = false;
        }
    }

    static synchronized void stop(byte id) {
        if (pendingId == id) {
            pendingId = -1;
        }
        close(id);
    }

    static synchronized void stopAll() {
        pendingId = -1;
        for (int i = 0; i < TRACKS; ++i) {
            close(i);
        }
    }

    /** Stops track id and drops it from memory. */
    static synchronized void unload(byte id) {
        stop(id);
        data[id] = null;
    }

    /** Stops every track and drops them all from memory. */
    static synchronized void unload() {
        stopAll();
        for (int i = 0; i < TRACKS; ++i) {
            data[i] = null;
        }
        loadCount = 0;
        resumeId = -1;
    }

    /**
     * Sets the level to newLevel (3 is full) and forgets a queued start and the track to resume.
     * The options screen calls it on a sound change, before it stores the new choice.
     */
    static synchronized void reset(int newLevel) {
        pendingId = -1;
        resumeId = -1;
        level = newLevel;
    }

    /** Sound off or level 0 stops everything; otherwise every player takes the level's volume. */
    static synchronized void applySettings() {
        if (!enabled || level == 0) {
            stopAll();
            resumeId = -1;
            return;
        }
        for (int i = 0; i < TRACKS; ++i) {
            if (players[i] != null) {
                setVolume(players[i]);
            }
        }
    }

    /** The MIDlet is hidden: every track stops, and a looped one is kept to resume. */
    static synchronized void pause() {
        resumeId = -1;
        if (pendingId >= 0 && pendingLoop) {
            resumeId = pendingId;
        } else if (current >= 0 && currentLoop) {
            resumeId = current;
        }
        stopAll();
    }

    /** The MIDlet is shown again: the looped track that pause stopped starts again. */
    static synchronized void resume() {
        if (resumeId >= 0) {
            play((byte) resumeId, true, 0);
        }
        resumeId = -1;
    }

    private static void start(int id, boolean loop) {
        if (started[id]) {
            close(id);
        }
        Player p = players[id];
        if (p == null) {
            p = make(id);
        }
        if (p == null) {
            return;
        }
        try {
            setVolume(p);
            if (loop) {
                p.setLoopCount(-1);
            }
            started[id] = true;
            p.start();
            current = id;
            currentLoop = loop;
        } catch (Throwable t) {
            close(id);
        }
    }

    private static Player make(int id) {
        if (data[id] == null) {
            data[id] = read(id);
        }
        if (data[id] == null) {
            return null;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data[id]), "audio/x-wav");
            if (p != null) {
                p.realize();
                p.prefetch();
                setVolume(p);
            }
        } catch (Throwable t) {
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable t2) {}
            }
            p = null;
        }
        players[id] = p;
        started[id] = false;
        return p;
    }

    private static void close(int id) {
        Player p = players[id];
        players[id] = null;
        started[id] = false;
        if (current == id) {
            current = -1;
        }
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable t) {}
            try {
                p.close();
            } catch (Throwable t) {}
        }
    }

    private static void setVolume(Player p) {
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(enabled ? VOLUMES[level] : 0);
            }
        } catch (Throwable t) {}
    }

    private static byte[] read(int id) {
        InputStream in = null;
        try {
            in = Sound.class.getResourceAsStream(FILES[id]);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {}
            }
        }
    }
}
