/*
 * Holds a MIDP Image, either loaded from a resource or blank and mutable, and caches its size.
 * createCanvas hands out a WrappedGraphics bound to the image's own Graphics, so drawing through
 * it changes the image.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

// Wrapper around the J2ME Image.
public final class BitmapImage
{
    Image img;
    private int width;
    private int height;
    private int halfWidth;
    private int halfHeight;
    
    private BitmapImage(final String name) throws IOException {
        this.img = Image.createImage(name);
        this.width = this.img.getWidth();
        this.height = this.img.getHeight();
        // Only loaded images get half sizes; blank images keep 0.
        this.halfWidth = (short) (this.width >> 1);
        this.halfHeight = (short) (this.height >> 1);
    }
    
    public BitmapImage(final int width, final int height) {
        this.img = Image.createImage(width, height);
        this.width = this.img.getWidth();
        this.height = this.img.getHeight();
    }
    
    public final WrappedGraphics createCanvas() {
        final WrappedGraphics graphics = new WrappedGraphics(this.width, this.height);
        graphics.attach(this.img.getGraphics());
        return graphics;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getHalfHeight() {
        return this.halfHeight;
    }
    
    public final int getHalfWidth() {
        return this.halfWidth;
    }
    
    /**
     * Reads a single row of width pixels at (x, y) into rgb from index 0; the callers shown pass
     * offset 0 and height 1.
     */
    public final void getRGB(final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
        this.img.getRGB(rgb, 0, scanlength, x, y, width, 1);
    }
    
    public static BitmapImage load(final String name) throws IOException {
        return new BitmapImage(name);
    }
}
