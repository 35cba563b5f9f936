package com.renrolia.circuit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the start of the program: it makes the one CircuitCanvas, shows it and runs its
 * game loop on a thread of its own.
 */
public final class Circuit extends MIDlet {

    static Circuit midlet;
    static Circuit instance;
    static String ms_zLanguage;
    static String ms_zCountry;
    static String ms_zMIDletVersion;
    private CircuitCanvas canvas;

    public Circuit() {
        midlet = instance = this;
        ms_zMIDletVersion = getAppProperty("MIDlet-Version");
    }

    protected void startApp() {
        // After a pause the canvas and its thread already run.
        if (canvas == null) {
            canvas = new CircuitCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        CircuitCanvas.exiting = true;
    }

    void quitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Splits the microedition.locale property, such as "en-US", into language and country. */
    static void checkLanguage() {
        String locale = System.getProperty("microedition.locale");
        ms_zLanguage = ms_zCountry = "";
        if (locale == null)
            return;
        int dash = locale.indexOf('-');
        if (dash < 0)
            dash = locale.indexOf('_');
        if (dash < 0) {
            ms_zLanguage = locale.toLowerCase();
        } else {
            ms_zLanguage = locale.substring(0, dash).toLowerCase();
            ms_zCountry = locale.substring(dash + 1).toUpperCase();
        }
    }
}
