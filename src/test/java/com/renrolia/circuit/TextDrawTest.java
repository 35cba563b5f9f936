package com.renrolia.circuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Line wrapping of TextDraw in the game's font. */
public class TextDrawTest {

    @BeforeClass
    public static void boot() {
        Emulator.boot();
        TextDraw.load(0);
        TextDraw.load(1);
    }

    @Test
    public void wrapsFullLinesAtTheWidthAndKeepsWordsWhole() {
        String text = "Join each pair of dots of the same colour with a wire, and never let two wires cross.";
        int width = TextDraw.stringWidth(1, "Join each pair of dots");
        int count = TextDraw.wrapLines(new String[] {text}, width, 1);
        String[] lines = TextDraw.lines;
        assertTrue(count > 2);
        assertEquals(lines.length, count);
        assertEquals(count, TextDraw.lineCount);
        StringBuffer joined = new StringBuffer();
        int chars = 0;
        for (int i = 0; i < count; i++) {
            assertTrue(lines[i], TextDraw.stringWidth(1, lines[i]) <= width);
            // Each line is as full as it can be: the next line's first word would not fit on it.
            if (i + 1 < count) {
                String next = (lines[i + 1] + " ").substring(0, (lines[i + 1] + " ").indexOf(' '));
                assertTrue(TextDraw.stringWidth(1, lines[i] + " " + next) > width);
            }
            joined.append(i == 0 ? "" : " ").append(lines[i]);
            chars += lines[i].length();
        }
        // Breaks fall only on spaces, so the lines put together give the text back.
        assertEquals(text, joined.toString());
        assertEquals(chars, TextDraw.revealLength);
    }

    @Test
    public void eachTextStartsALineAndLongWordsStayWhole() {
        int width = TextDraw.stringWidth(1, "two words");
        int count = TextDraw.wrapLines(new String[] {"TITLE", "", "two words", "Unbreakablewordhere ok"}, width, 1);
        assertEquals(5, count);
        assertArrayEquals(new String[] {"TITLE", "", "two words", "Unbreakablewordhere", "ok"}, TextDraw.lines);
    }
}
