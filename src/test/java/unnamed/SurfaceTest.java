/*
 * Checks Surface's clip on a 100x100 offscreen image. A rectangle that sticks out of the clip
 * keeps only the overlap, one that misses it leaves an empty clip that blocks drawing, and setClip
 * brings drawing back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Surface's clip, which keeps the playing field's drawing inside the field.
public class SurfaceTest {
    @Test
    public void intersectClipKeepsTheOverlapAndAnEmptyOneClipsEverythingAway() {
        start();
        Image image = Image.createImage(100, 100);
        Surface surface = offscreen(image);
        // 80..130 by 90..140 against the 100x100 image leaves 80..100 by 90..100, so the black
        // fill lands only there.
        assertTrue(surface.intersectClip(80, 90, 50, 50));
        surface.setColor(0);
        surface.fillRect(0, 0, 240, 320);
        assertArrayEquals(new int[] {80, 90, 100, 100}, bounds(image));
        // disjoint: nothing is drawn until the clip is set again
        assertFalse(surface.intersectClip(0, 0, 10, 10));
        surface.setColor(0xffffff);
        surface.fillRect(0, 0, 240, 320);
        assertEquals(0, surface.getClipW());
        assertArrayEquals(new int[] {80, 90, 100, 100}, bounds(image));
        surface.setClip(0, 0, 240, 320);
        surface.fillRect(0, 0, 10, 10);
        assertEquals(0xffffff, pixels(image)[0]);
    }
}
