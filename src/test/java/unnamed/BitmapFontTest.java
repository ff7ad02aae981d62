/*
 * Checks BitmapFont against the game's own font.image and font.metrics, which are loaded once
 * after the emulator starts. Every drawing goes into a fresh 200 by 60 image filled magenta. Tests
 * compare whole pixel arrays, so two drawings match only when each glyph pixel lands in the same
 * place and colour.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// BitmapFont.drawText: the anchors, textWidth, the palettes and the characters the font lacks.
public class BitmapFontTest {
    private static BitmapFont font = null;

    @BeforeClass
    public static void startEmulator() {
        start();
        Surface image = new Surface("font.image");
        image.load();
        font = new BitmapFont(image, "font.metrics");
    }

    private static int[] drawn(String text, int x, int y, int anchorX, int anchorY) {
        Image image = Image.createImage(200, 60);
        font.drawText(offscreen(image), text, x, y, anchorX, anchorY);
        return pixels(image);
    }

    @Test
    public void anchorsAreLeftCentreRightAndTopBaselineBottom() {
        String text = "Volume: 10";
        int width = font.textWidth(text);
        Image image = Image.createImage(200, 60);
        font.drawText(offscreen(image), text, 20, 10, 0, 0);
        int[] topLeft = pixels(image);
        // Anchor 1 shifts x back by half the width and y up by the ascent. Moving the point
        // forward by the same amounts must therefore reproduce the top-left drawing; for a width
        // of 41, both shifts are 41 >> 1 = 20.
        assertArrayEquals(topLeft, drawn(text, 20 + (width >> 1), 10 + font.ascent, 1, 1));
        assertArrayEquals(topLeft, drawn(text, 20 + width, 10 + font.ascent + font.descent, 2, 2));
        int[] box = bounds(image);
        // the glyphs stay inside the width and the height that the font reports
        assertTrue(box[0] >= 20 && box[2] <= 20 + width && box[1] >= 10 && box[3] <= 10 + font.ascent + font.descent);
    }

    @Test
    public void textWidthIsTheAdvanceOfDrawTextAndLackingCharactersAreSkipped() {
        int[] ab = drawn("AB", 0, 0, 0, 0);
        Image image = Image.createImage(200, 60);
        Surface target = offscreen(image);
        font.drawText(target, "A", 0, 0, 0, 0);
        font.drawText(target, "B", font.textWidth("A"), 0, 0, 0);
        assertArrayEquals(ab, pixels(image));
        assertEquals(font.textWidth("A") + font.textWidth("B"), font.textWidth("AB"));
        // The test expects é to be missing from the font. drawText then skips it without advancing
        // x, so the result equals plain "AB".
        assertArrayEquals(ab, drawn("A\u00e9B", 0, 0, 0, 0));
        assertEquals(font.textWidth("AB"), font.textWidth("A\u00e9B"));
        assertEquals(0, font.textWidth(""));
        // A space is expected to draw nothing visible and only advance, so its image equals the
        // empty string's.
        assertArrayEquals(drawn(" ", 0, 0, 0, 0), drawn("", 0, 0, 0, 0));
    }

    @Test
    public void eachPaletteDrawsTheSameGlyphsInItsOwnColour() {
        int[][] drawings = new int[3][];
        for (int palette = 1; palette <= 3; palette++) {
            font.palette = palette;
            drawings[palette - 1] = drawn("Ready!", 0, 0, 0, 0);
        }
        // The font is shared by every test in the class, and the other tests draw with palette 1.
        font.palette = 1;
        for (int i = 0; i < drawings[0].length; i++) {
            boolean glyph = drawings[0][i] != MAGENTA;
            assertEquals(glyph, drawings[1][i] != MAGENTA);
            assertEquals(glyph, drawings[2][i] != MAGENTA);
        }
        assertFalse(Arrays.equals(drawings[0], drawings[1]));
        assertFalse(Arrays.equals(drawings[1], drawings[2]));
    }
}
