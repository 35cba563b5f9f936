package com.renrolia.circuit;

import java.util.Vector;

import unnamed.TextFont;
import unnamed.WrappedGraphics;

/**
 * Text in the game's two fonts: font 0 is the dark one (selected rows on light bars, the level
 * list), font 1 the light one (menus, hints, help pages, tutorial, ending). Both use the same
 * device face through TextFont, so they share their sizes. Strings are placed by the MIDP anchor
 * bits (1 HCENTER, 2 VCENTER, 8 RIGHT, 32 BOTTOM, 64 BASELINE; left and top otherwise), because
 * WrappedGraphics.drawString always draws from the top-left corner.
 */
public final class TextDraw {

    private static final TextFont[] fonts = new TextFont[2];
    private static final int[] colors = {0x0B2533, 0xFFFFFF};

    /** Height of a line of text in each font. */
    static int[] fontHeights = new int[2];
    /** Width of a wide letter ("M") in each font. */
    static int[] fontWidths = new int[2];
    /** Space kept above the text of a row, per font. */
    static int[] padding = new int[2];

    /** Lines left by the last wrapLines, and how many there are. */
    static String[] lines = new String[0];
    private static String[] wrappedFrom = new String[0];
    static byte lineCount;
    /** Characters in the lines of the last wrapLines: a typewriter reveal of this many shows all. */
    static int revealLength;

    /** 0: the fonts are the device's own, drawn through TextFont (the only kind this build has). */
    private static int fontMode = 0;

    /**
     * Makes font 0 or font 1 and fills its entries in the size tables.
     */
    static void load(int font) {
        // Proportional face, bold, medium size.
        fonts[font] = TextFont.create(64, 1, 0);
        fontHeights[font] = fonts[font].getHeight();
        fontWidths[font] = fonts[font].stringWidth("M");
        padding[font] = fontHeights[font] >> 2;
    }

    static int mode() {
        return fontMode;
    }

    static int lineHeight(int font) {
        return fontHeights[font];
    }

    static int stringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    /**
     * Draws text at (x, y) by the anchor. maxChars -1 draws it all; otherwise only its first
     * maxChars characters, placed where the whole text would be, so typed text does not move.
     */
    static void drawString(WrappedGraphics g, int font, String text, int x, int y, int anchor, int maxChars) {
        if (text == null) {
            return;
        }
        if ((anchor & 0x1) != 0) {
            x -= fonts[font].stringWidth(text) >> 1;
        } else if ((anchor & 0x8) != 0) {
            x -= fonts[font].stringWidth(text);
        }
        if ((anchor & 0x2) != 0) {
            y -= fontHeights[font] >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeights[font];
        } else if ((anchor & 0x40) != 0) {
            y -= fonts[font].getBaseline();
        }
        if (maxChars >= 0 && maxChars < text.length()) {
            text = text.substring(0, maxChars);
        }
        g.setFont(fonts[font]);
        g.setColor(colors[font]);
        g.drawString(text, x, y, 0);
    }

    /**
     * Breaks each text into lines no wider than width in the font, at spaces, keeping words whole
     * (a word wider than width gets a line of its own). Each text starts a new line, and an empty
     * text gives an empty line. The lines are kept for the paragraph forms; returns their count.
     */
    static byte wrapLines(String[] texts, int width, int font) {
        Vector out = new Vector();
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i] == null ? "" : texts[i];
            StringBuffer line = new StringBuffer();
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf(' ', start);
                if (end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                start = end + 1;
                if (word.length() == 0) {
                    continue;
                }
                if (line.length() > 0 && fonts[font].stringWidth(line.toString() + " " + word) > width) {
                    out.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            out.addElement(line.toString());
        }
        String[] made = new String[out.size()];
        int chars = 0;
        for (int i = 0; i < made.length; i++) {
            made[i] = (String) out.elementAt(i);
            chars += made[i].length();
        }
        String[] from = new String[texts.length];
        System.arraycopy(texts, 0, from, 0, texts.length);
        lines = made;
        wrappedFrom = from;
        revealLength = chars;
        lineCount = (byte) made.length;
        return lineCount;
    }

    /**
     * Typewriter paragraph: the texts' wrapped lines, lineHeight apart, each drawn at x by anchor.
     * blockAnchor places the block on y (16 top, 2 centred, 32 bottom), and only the first reveal
     * characters show. With rewrap false, the lines of the last wrapLines are used when they came
     * from the same texts (so a box sized by that wrap fits); otherwise the texts are wrapped at
     * width in this font first.
     */
    static void drawTyped(WrappedGraphics g, int font, String[] texts, int x, int y, int width, int lineHeight, int anchor, int blockAnchor, int reveal, boolean rewrap) {
        if (rewrap || !sameTexts(texts)) {
            wrapLines(texts, width, font);
        }
        // The game loop may wrap again while this paints, so one set of lines is held here.
        String[] shown = lines;
        if ((blockAnchor & 0x2) != 0) {
            y -= shown.length * lineHeight >> 1;
        } else if ((blockAnchor & 0x20) != 0) {
            y -= shown.length * lineHeight;
        }
        for (int i = 0; i < shown.length && reveal > 0; i++) {
            drawString(g, font, shown[i], x, y, anchor, reveal);
            reveal -= shown[i].length();
            y += lineHeight;
        }
    }

    /**
     * drawTyped for the texts strings[indices[0]], strings[indices[1]] and so on (a help page).
     */
    static void drawText(WrappedGraphics g, int font, String[] strings, int[] indices, int x, int y, int width, int lineHeight, int anchor, int blockAnchor, int reveal, boolean rewrap) {
        String[] texts = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            texts[i] = strings[indices[i]];
        }
        drawTyped(g, font, texts, x, y, width, lineHeight, anchor, blockAnchor, reveal, rewrap);
    }

    private static boolean sameTexts(String[] texts) {
        if (texts.length != wrappedFrom.length) {
            return false;
        }
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] == null ? wrappedFrom[i] != null : !texts[i].equals(wrappedFrom[i])) {
                return false;
            }
        }
        return true;
    }
}
