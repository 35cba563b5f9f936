/*
 * Draws into small BitmapImages through WrappedGraphics and reads pixels back. It checks regions
 * drawn with a translucent colour, a mirrored region under a narrow clip, images drawn at alpha 0
 * and 255, and a triangle drawn while two wrappers exist. whiteCanvas gives each image a known
 * white background, and pixel reads one row with getRGB and drops the alpha byte, so colours
 * compare as plain RGB.
 */
package com.renrolia.circuit;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BitmapImage;
import unnamed.WrappedGraphics;

/** What WrappedGraphics draws into images, on its native path and its pixel-copying one. */
public class WrappedGraphicsTest {

    /**
     * Plain RGB values without an alpha byte, matching what pixel returns.
     */
    private static final int WHITE = 0xFFFFFF, RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00,
        YELLOW = 0xFFFF00;

    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    /** Fills the image white and returns the wrapper that draws into it. */
    private static WrappedGraphics whiteCanvas(BitmapImage image) {
        WrappedGraphics g = image.createCanvas();
        // The top byte is set to 0xFF, so the white fill is opaque.
        g.setColor(0xFF000000 | WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return g;
    }

    private static int pixel(BitmapImage image, int x, int y) {
        int[] row = new int[image.getWidth()];
        // Reads only row y, one pixel high, into an array as wide as the image.
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        return row[x] & 0xFFFFFF;
    }

    @Test
    public void translucentRegionsClipAtTheirHeightAndMirrorInsideTheClip() {
        // Source: rows 0-1 red, rows 2-3 blue.
        BitmapImage source = new BitmapImage(8, 4);
        WrappedGraphics s = whiteCanvas(source);
        s.setColor(RED);
        s.fillRect(0, 0, 8, 2);
        s.setColor(BLUE);
        s.fillRect(0, 2, 8, 2);
        BitmapImage target = new BitmapImage(8, 10);
        WrappedGraphics g = whiteCanvas(target);
        // A translucent colour sends images down the pixel-copying path.
        g.setColor(0x80000000);
        g.setClip(0, 0, 8, 10);
        // A region 2 high drawn at y 5 covers rows 5 and 6 only. Row 6 shows red and row 7 stays
        // white, so the source's blue rows below the region are not copied.
        g.drawRegion(source, 0, 0, 8, 2, 0, 0, 5, 0);
        assertEquals(RED, pixel(target, 0, 6));
        assertEquals(WHITE, pixel(target, 0, 7));

        // Mirrored, with the clip cutting off the right half: the row's last columns show.
        BitmapImage strip = new BitmapImage(4, 1);
        WrappedGraphics t = whiteCanvas(strip);
        int[] colours = {RED, GREEN, BLUE, YELLOW};
        for (int i = 0; i < 4; i++) {
            t.setColor(colours[i]);
            t.fillRect(i, 0, 1, 1);
        }
        g.setClip(0, 0, 2, 10);
        // Transform 2 is MIDP's TRANS_MIRROR, and the colour is still translucent. The reversed
        // strip reads yellow, blue, green, red from x 0, and the clip of width 2 keeps only yellow
        // and blue.
        g.drawRegion(strip, 0, 0, 4, 1, 2, 0, 0, 0);
        assertEquals(YELLOW, pixel(target, 0, 0));
        assertEquals(BLUE, pixel(target, 1, 0));
    }

    @Test
    public void alphaZeroHidesImages() {
        BitmapImage red = new BitmapImage(2, 2);
        WrappedGraphics r = whiteCanvas(red);
        r.setColor(RED);
        r.fillRect(0, 0, 2, 2);
        BitmapImage target = new BitmapImage(2, 2);
        WrappedGraphics g = whiteCanvas(target);
        // At alpha 0 the white target must stay untouched, and the same draw at 255 then shows
        // red.
        g.setAlpha(0);
        g.drawImage(red, 0, 0, 0);
        assertEquals(WHITE, pixel(target, 0, 0));
        g.setAlpha(255);
        g.drawImage(red, 0, 0, 0);
        assertEquals(RED, pixel(target, 0, 0));
    }

    @Test
    public void trianglesFillTheSurfaceOfTheirOwnWrapper() {
        BitmapImage first = new BitmapImage(4, 4);
        BitmapImage second = new BitmapImage(4, 4);
        WrappedGraphics a = whiteCanvas(first);
        // A second wrapper is made and left white, so the check below shows the triangle went only
        // to the first image's surface.
        whiteCanvas(second);
        a.setColor(RED);
        // The triangle with corners (0,0), (4,0) and (0,4) covers pixel (0,0).
        a.fillTriangle(0, 0, 4, 0, 0, 4);
        assertEquals(RED, pixel(first, 0, 0));
        assertEquals(WHITE, pixel(second, 0, 0));
    }
}
