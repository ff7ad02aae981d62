/*
 * Pins sinFixed and cosFixed in degrees to 16.16 fixed point, where 65536 is 1.0. Negative and
 * over-360 angles wrap around. At 7 degrees the result is 7/15 of the way from 0 to the 15-degree
 * value 16973.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// GameCanvas's fixed-point sine and cosine, which move every sprite.
public class GameCanvasTest {
    @Test
    public void sineAndCosineComeFromTheTableInterpolatedBetweenItsSteps() {
        assertEquals(0L, GameCanvas.sinFixed(0));
        assertEquals(65536L, GameCanvas.sinFixed(90));
        assertEquals(32768L, GameCanvas.sinFixed(30));
        assertEquals(16973L * 7 / 15, GameCanvas.sinFixed(7));
        assertEquals(-32768L, GameCanvas.sinFixed(-30));
        assertEquals(-32768L, GameCanvas.sinFixed(210));
        assertEquals(32768L, GameCanvas.sinFixed(390));
        assertEquals(-16973L, GameCanvas.sinFixed(345));
        assertEquals(65536L, GameCanvas.cosFixed(0));
        assertEquals(-65536L, GameCanvas.cosFixed(180));
        assertEquals(0L, GameCanvas.cosFixed(-90));
    }
}
