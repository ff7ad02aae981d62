/*
 * Starts a round, then pauses it three ways: SOFT_RIGHT, the system's pauseApp, then SOFT_LEFT.
 * After startApp the pause screen stays until FIRE resumes play. DOWN then FIRE cancels the round,
 * which still ends on the record screen.
 */
package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 7: the pause screen, from a soft key or from the system pausing the MIDlet.
public class PauseTest {
    @Test
    public void pauseContinuesOrCancelsTheGame() throws Exception {
        startToMenu(SOFT_RIGHT);
        press(DOWN, FIRE);
        await("Ready!");
        press(FIRE, SOFT_RIGHT);
        await("PAUSE");
        press(FIRE);
        waitFor(() -> !shows("PAUSE"), "the game to continue");
        MIDletBridge.getMIDletAccess().pauseApp();
        await("PAUSE");
        MIDletBridge.getMIDletAccess().startApp();
        press(FIRE);
        waitFor(() -> !shows("PAUSE"), "the game to continue");
        press(SOFT_LEFT);
        await("PAUSE");
        press(DOWN, FIRE);
        await("Game Cancelled");
        waitFor(() -> shows("No new Record.") || shows("A new Record!"), "the end of the game");
    }
}
