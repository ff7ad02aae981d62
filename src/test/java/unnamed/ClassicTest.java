package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

// Job 5: the Classic game.
public class ClassicTest {
    @Test
    public void theSnakeMovesEatsAndEndsTheRoundWhenItBitesItself() {
        startToMenu(SOFT_RIGHT);
        // DOWN, FIRE picks Classic, the second menu entry.
        press(DOWN, FIRE);
        await("Ready!");
        press(FIRE);
        long start = System.currentTimeMillis();
        // heading up: the head frame mirrored upwards is drawn on the field, an energy item appears
        waitFor(() -> showsFrame(8, false, true), "the snake's head");
        waitFor(() -> sprite(5) != null || sprite(2) != null, "an energy item");
        // a turn back onto itself is ignored, and the snake wraps from the top edge to the bottom
        press(DOWN);
        // The field has rows 0..25. The head reached row 25 by wrapping from row 0.
        waitFor(() -> state("playerY") == 25, "the snake at the bottom row");
        // Direction 3 is still up, because the reverse turn was ignored.
        assertEquals(3L, state("playerDir"));
        // right, down, left, up: a turn a cell, and the head runs into its own body
        press(RIGHT, DOWN, LEFT, UP);
        await("Game Over");
        // the energy alone would have lasted 30 s
        assertTrue(System.currentTimeMillis() - start < 25000L);
        waitFor(() -> shows("No new Record.") || shows("A new Record!"), "the end of the round");
    }
}
