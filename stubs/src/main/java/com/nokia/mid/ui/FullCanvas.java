// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that
// asks for the whole screen. The host sends the soft keys as key codes -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
