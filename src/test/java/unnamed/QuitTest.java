package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import core.DCEGameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 9: Quit ends the MIDlet; when the system destroys it, the game saves its settings first.
public class QuitTest {
    @Test
    public void quitEndsTheMidletAndDestroyingItSavesTheSettings() throws Exception {
        // SOFT_RIGHT answers the sound question so that the volume starts at 0.
        startToMenu(SOFT_RIGHT);
        // UP from Action wraps to Quit
        press(UP, FIRE);
        // Kept before the wait, so the condition can tell when the emulator has left this
        // instance.
        DCEGameMIDlet midlet = DCEGameMIDlet.instance;
        waitFor(() -> GameCanvas2.finished && MIDletBridge.getCurrentMIDlet() != midlet, "the MIDlet's end");

        startToMenu(SOFT_RIGHT);
        // Options, the volume from 0 to 1, not saved by Back: destroying the MIDlet saves it
        press(DOWN, DOWN, DOWN, FIRE);
        await("Delete Records");
        press(DOWN, RIGHT);
        await("Volume: 1");
        // Back was never pressed, so the saved 1 can only come from this destroy.
        destroy();
        assertEquals(1, Settings.read().volume);
    }
}
