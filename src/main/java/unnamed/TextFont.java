/*
 * Holds a MIDP Font made from face, style and size, or the device default. It exposes the font's
 * height, baseline and string width.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// Wrapper around the J2ME Font.
public final class TextFont {
    /**
     * Package-visible so that WrappedGraphics.setFont can pass the native font straight to
     * Graphics.
     */
    Font nativeFont;

    private TextFont(final int face, final int style, final int size) {
        this.nativeFont = Font.getFont(face, style, size);
    }
    
    /**
     * Used by getDefault to wrap an existing font rather than look one up.
     */
    private TextFont(final Font nativeFont) {
        this.nativeFont = nativeFont;
    }
    
    public static TextFont create(final int face, final int style, final int size) {
        return new TextFont(face, style, size);
    }
    
    public static TextFont getDefault() {
        return new TextFont(Font.getDefaultFont());
    }

    public final int getHeight() {
        return this.nativeFont.getHeight();
    }
    
    public final int getBaseline() {
        return this.nativeFont.getBaselinePosition();
    }
    
    public final int stringWidth(final String str) {
        return this.nativeFont.stringWidth(str);
    }
}
