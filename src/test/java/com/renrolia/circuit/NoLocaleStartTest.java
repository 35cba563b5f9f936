package com.renrolia.circuit;

import static com.renrolia.circuit.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first start on a phone that names no language: the game asks for one. */
public class NoLocaleStartTest {

    @Test
    public void firstStartWithNoDeviceLanguageAsksForTheLanguage() throws Exception {
        System.setProperty("microedition.locale", "");
        startGame();
        assertEquals(2, awaitState(2, 8000));
        Thread.sleep(1000);
        assertEquals(2, CircuitCanvas.state);
        assertEquals(0, CircuitCanvas.langIndex);
    }
}
