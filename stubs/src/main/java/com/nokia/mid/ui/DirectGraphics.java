// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws for real
// through the MIDP Graphics it wraps; MIDP has no alpha for shapes, so an alpha of 0 draws
// nothing and any other alpha draws the colour opaque.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argbColor) {
        graphics.setColor(argbColor & 0xFFFFFF);
    }

    /** Fills the polygon of n points read from the two arrays at their offsets. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int n, int argbColor) {
        if (argbColor >>> 24 == 0 || n < 3)
            return;
        graphics.setColor(argbColor & 0xFFFFFF);
        int x0 = xPoints[xOffset];
        int y0 = yPoints[yOffset];
        for (int i = 1; i + 1 < n; i++)
            graphics.fillTriangle(x0, y0, xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
    }
}
