package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

// Job 8: a new record's name typed with the number keys, saved and read back after a restart.
public class NewRecordTest {
    // Steers the snake onto energy items until it scores: straight on until the item's row or
    // column is the next cell, then a turn towards the item.
    private static void scoreInClassic() throws Exception {
        while (state("score") == 0) {
            Sprite item = sprite(2);
            int dir = (int)state("playerDir");
            if (item != null && item.mode == 1) {
                // +20 and +26 keep the remainder non-negative when a move leaves the 20x26 field
                // at the left or the top: -1 + 20 = 19.
                int nextX = (int)(state("playerX") + GameData.moveDx[dir] + 20) % 20;
                int nextY = (int)(state("playerY") + GameData.moveDy[dir] + 26) % 26;
                int key = 0;
                // Odd directions move vertically, so the turn is sideways. Even directions move
                // horizontally, so the turn is up or down.
                if ((dir & 1) == 1 && nextY == item.cellY && nextX != item.cellX) key = item.cellX > nextX ? RIGHT : LEFT;
                if ((dir & 1) == 0 && nextX == item.cellX && nextY != item.cellY) key = item.cellY > nextY ? DOWN : UP;
                if (key != 0) {
                    press(key);
                    waitFor(() -> state("playerDir") != dir, "the turn");
                }
            }
            sleep(10);
        }
    }

    @Test
    public void aNewRecordIsNamedSavedAndShownAfterARestart() throws Exception {
        startToMenu(SOFT_RIGHT);
        press(DOWN, FIRE);
        await("Ready!");
        press(FIRE);
        scoreInClassic();
        press(SOFT_LEFT);
        await("PAUSE");
        press(DOWN, FIRE);
        await("A new Record!");

        // Finished with an empty name does nothing
        press(SOFT_RIGHT);
        sleep(300);
        assertTrue(shows("A new Record!"));
        assertNull(Settings.read());

        // '#' makes the next letter a capital, 5: "J"; 2 twice within the delay: "b";
        // 8 at once: a new letter "t", deleted with LEFT
        press('#', '5');
        // 1200 ms lets the repeat delay run out, so the next '2' starts a new letter.
        sleep(1200);
        press('2', '2', '8', LEFT, SOFT_RIGHT);
        await("Classic:");
        Settings settings = Settings.read();
        assertEquals("Jb", settings.classicName);
        assertTrue(settings.classicScore > 0);

        // Back, UP twice from Classic to Quit; a new start shows the record
        press(FIRE, UP, UP, FIRE);
        // startToMenu restarts the MIDlet, so the record shown must come from the store.
        startToMenu(SOFT_RIGHT);
        press(DOWN, DOWN, FIRE);
        await("Jb " + settings.classicScore);
    }
}
