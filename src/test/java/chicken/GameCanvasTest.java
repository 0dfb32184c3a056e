/*
 * Draws into the canvas's buffer with the timer stopped and reads pixels back, checking line
 * wrapping and the text helpers.
 */
package chicken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.stopClock();
        canvas = Phone.canvas;
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.bufferImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte, so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void wrappedTextAndCountLinesBreakTheSameLines() {
        // five characters a line: "a b" underlined, "ab", "cdefg", "hijkl" cut from its word, "m"
        String text = "`a b|ab cdefg|hijklm";
        // 35 pixels for five characters gives 7 pixels a character.
        assertEquals(5, canvas.countLines(text, 0, 0, 35, 100));
        canvas.bufferGraphics.setClip(0, 0, 35, 50);
        canvas.bufferGraphics.setColor(0);
        // Blackens the area first, so every pixel read comes from this draw.
        canvas.bufferGraphics.fillRect(0, 0, 35, 50);
        canvas.selectFonts(0, 0);
        canvas.setHighlightRange(-1, -1);
        canvas.setHighlightColors(0xFF0000, 0xFF0000);
        canvas.lineSpacingExtra = 0;
        // At 40 pixels high the fifth line does not fit and the call returns true; at 50 pixels
        // everything fits and it returns false.
        assertTrue(canvas.drawWrappedText(text, 0, 0, 35, 40, 0, 0));
        assertFalse(canvas.drawWrappedText(text, 0, 0, 35, 50, 0, 0));
        // the underline runs under the space of "a b", which has no glyph
        assertEquals(0xFF0000, pixel(10, 9));
        assertEquals(0, pixel(10, 5));
        // "ab" breaks at its space, and "hijkl" fills its line
        assertEquals(0xFFFFFF, pixel(10, 15));
        assertEquals(0, pixel(17, 15));
        // This is the fifth cell of the fourth line, filled by the l of hijkl.
        assertEquals(0xFFFFFF, pixel(31, 35));
    }

    @Test
    public void padTextFillsBetweenOrCutsTheValueWithATilde() {
        assertEquals("Ab...7", canvas.padText("Ab", "7", 6, '.'));
        assertEquals("Name12~", canvas.padText("Name", "123456", 7, '.'));
    }

    @Test
    public void formatTimePadsTheSeconds() {
        assertEquals("Time 2:05", canvas.formatTime("Time ", 125L, 9, ' '));
        assertEquals("Time 2:10", canvas.formatTime("Time ", 130L, 9, ' '));
    }
}
