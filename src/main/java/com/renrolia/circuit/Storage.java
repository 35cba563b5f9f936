package com.renrolia.circuit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record stores and the language files. CIRCUITSYS keeps the settings (language index, sound
 * on and its level, vibration on); CIRCUITPLY keeps the progress (worlds unlocked, levels
 * playable, their stars and best move counts, the tutorial flag). Each store holds one record.
 */
public final class Storage {

    /**
     * Mode 1 reads the store called name and sets the fields from it; a store that does not exist
     * yet leaves them as they are. Mode 0 writes the fields into it.
     */
    static void access(String name, int mode) {
        RecordStore store = null;
        try {
            if (mode == 1) {
                store = RecordStore.openRecordStore(name, false);
                if (store.getNumRecords() > 0) {
                    byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    if (name.equals("CIRCUITSYS")) {
                        CircuitCanvas.langIndex = in.readByte();
                        Sound.enabled = in.readBoolean();
                        Sound.level = in.readByte();
                        CircuitCanvas.vibrateEnabled = in.readBoolean();
                    } else {
                        for (int world = 0; world < CircuitScreen.rowUnlocked.length; world++) {
                            CircuitScreen.rowUnlocked[world] = in.readByte();
                            for (int level = 0; level < CircuitScreen.cellStates[world].length; level++) {
                                CircuitScreen.cellStates[world][level] = in.readByte();
                                CircuitScreen.levelMedals[world][level] = in.readByte();
                                CircuitGame.bestPieceCounts[world][level] = in.readByte();
                            }
                        }
                        CircuitGame.tutorialMode = in.readByte();
                    }
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                if (name.equals("CIRCUITSYS")) {
                    out.writeByte(CircuitCanvas.langIndex);
                    out.writeBoolean(Sound.enabled);
                    out.writeByte(Sound.level);
                    out.writeBoolean(CircuitCanvas.vibrateEnabled);
                } else {
                    for (int world = 0; world < CircuitScreen.rowUnlocked.length; world++) {
                        out.writeByte(CircuitScreen.rowUnlocked[world]);
                        for (int level = 0; level < CircuitScreen.cellStates[world].length; level++) {
                            out.writeByte(CircuitScreen.cellStates[world][level]);
                            out.writeByte(CircuitScreen.levelMedals[world][level]);
                            out.writeByte(CircuitGame.bestPieceCounts[world][level]);
                        }
                    }
                    out.writeByte(CircuitGame.tutorialMode);
                }
                byte[] data = bytes.toByteArray();
                store = RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
                }
            }
        } catch (Exception ex) {
            // A missing or unreadable store leaves the fields as they are.
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    /**
     * Reads the UTF-8 language file at path, one string a line, into dest from index offset on,
     * until the file or dest ends.
     */
    static void loadStrings(String path, int offset, String[] dest) {
        try {
            InputStream in = Storage.class.getResourceAsStream(path);
            if (in == null) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // A byte order mark at the start is not part of the first string.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                start = 1;
            }
            int index = offset;
            while (start < text.length() && index < dest.length) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                dest[index++] = line;
                start = end + 1;
            }
        } catch (Exception ex) {
            // A missing or unreadable file leaves dest as it is.
        }
    }
}
