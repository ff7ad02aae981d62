/*
 * Draws single frames of a sprite sheet into a fresh 100x100 image and checks the painted bounds
 * or pixels. The tests cover where each anchor value puts the frame, how a flip mirrors the pivot,
 * and that a flip mirrors the pixels exactly. One sheet is built before the tests from the sprite
 * image and its offsets table. The pixel test builds its own sheet over the font image with the
 * same offsets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// SpriteSheet.draw: the anchors, the flips and the mirrored pivot.
public class SpriteSheetTest {
    /**
     * Set in startEmulator, after start(), and shared by the tests.
     */
    private static SpriteSheet sheet = null;

    @BeforeClass
    public static void startEmulator() {
        start();
        Surface sprites = new Surface("sprites.image");
        sprites.load();
        sheet = new SpriteSheet(sprites, "sprites.offsets");
    }

    /**
     * Passes the same anchor for both axes, so one value picks the left/top edge (0), the pivot
     * (1) or the right/bottom edge (2) at once.
     */
    private static Image drawn(SpriteSheet from, int x, int y, int anchor, int frame, boolean flipX, boolean flipY) {
        Image image = Image.createImage(100, 100);
        from.draw(offscreen(image), x, y, anchor, anchor, frame, flipX, flipY);
        return image;
    }

    @Test
    public void anchorsPutTheLeftTopEdgeThePivotOrTheRightBottomEdgeAtThePoint() {
        // frame 57, the big asteroid: 36x36, its pivot in the middle
        assertEquals(36, sheet.cellWidths[57]);
        assertArrayEquals(new int[] {50, 50, 86, 86}, bounds(drawn(sheet, 50, 50, 0, 57, false, false)));
        // With the pivot in the middle of the 36-px cell, the cell starts 18 px before the point:
        // 50 - 18 = 32, and 32 + 36 = 68.
        assertArrayEquals(new int[] {32, 32, 68, 68}, bounds(drawn(sheet, 50, 50, 1, 57, false, false)));
        assertArrayEquals(new int[] {14, 14, 50, 50}, bounds(drawn(sheet, 50, 50, 2, 57, false, false)));
    }

    @Test
    public void aFlipMirrorsThePivotSoTheMirroredHeadCoversTheSameCell() {
        // drawSprite: the head at x - 6 unflipped, at x + 5 flipped
        int[] cell = bounds(drawn(sheet, 44, 44, 1, 7, false, false));
        assertArrayEquals(new int[] {44, 44, 56, 56}, cell);
        // Unflipped, the pivot of frame 7 is the cell's left-top corner. Flipped, it mirrors to
        // offset 11 of the 12-px cell, so drawing at 55 gives 55 - 11 = 44 and the same cell.
        assertArrayEquals(cell, bounds(drawn(sheet, 55, 55, 1, 7, true, true)));
        // the planet marker's corner: mirrored, its pivot stays on the point
        assertArrayEquals(new int[] {45, 50, 51, 56}, bounds(drawn(sheet, 50, 50, 1, 0, true, false)));
    }

    @Test
    public void aFlipMirrorsTheFramesPixels() {
        // the frame rectangles over the font's glyphs, which are not symmetric
        Surface font = new Surface("font.image");
        font.load();
        SpriteSheet glyphs = new SpriteSheet(font, "sprites.offsets");
        // Frame 57 is the 36x36 cell from the first test, hence size 36 below.
        int frame = 57;
        // Each drawing puts the frame's left-top at 0,0, so pixel (x, y) is at index y * 100 + x
        // of the 100-px-wide image.
        int[] plain = pixels(drawn(glyphs, 0, 0, 0, frame, false, false));
        int[] flipX = pixels(drawn(glyphs, 0, 0, 0, frame, true, false));
        int[] flipY = pixels(drawn(glyphs, 0, 0, 0, frame, false, true));
        int[] both = pixels(drawn(glyphs, 0, 0, 0, frame, true, true));
        int size = 36;
        boolean differs = false;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int p = plain[y * 100 + x];
                // Column x must reappear at 35 - x, and row y at 35 - y.
                assertEquals(p, flipX[y * 100 + size - 1 - x]);
                assertEquals(p, flipY[(size - 1 - y) * 100 + x]);
                assertEquals(p, both[(size - 1 - y) * 100 + size - 1 - x]);
                differs |= p != flipX[y * 100 + x];
            }
        }
        // Fails if the frame is symmetric in x, because then the mirror checks would pass even
        // without a flip.
        assertTrue(differs);
    }
}
