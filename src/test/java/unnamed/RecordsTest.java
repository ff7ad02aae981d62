/*
 * Drives the emulated game twice: once with nothing stored, to see the empty-records message and
 * get back to the menu, then after destroying the MIDlet and writing one record, to see that
 * record listed instead.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.Emulator.*;

import org.junit.Test;

// Job 4: the Records screen.
public class RecordsTest {
    @Test
    public void recordsShowsNoRecordsYetOrTheStoredNamesAndScores() throws Exception {
        startToMenu(SOFT_RIGHT);
        press(DOWN, DOWN, FIRE);
        await("No Records yet.");
        press(FIRE);
        await("Options");

        destroy();
        Settings.write(3, "", 0, "Bob", 70);
        startToMenu(SOFT_RIGHT);
        press(DOWN, DOWN, FIRE);
        await("Bob 70");
        assertFalse(shows("Action:"));
        assertFalse(shows("No Records yet."));
    }
}
