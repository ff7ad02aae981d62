package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

// Jobs 1 and 3: the sound question, the title, the main menu and the Options screen.
public class StartOptionsTest {
    // From the main menu: Options, then the volume one step up and Back.
    private static void volumeUpAndBack() {
        press(DOWN, DOWN, DOWN, FIRE);
        await("Delete Records");
        // the cursor starts on Back: DOWN wraps to the volume
        press(DOWN, RIGHT, DOWN, DOWN, FIRE);
        await("Classic");
    }

    @Test
    public void soundAnswerSetsTheVolumeThatOptionsChangesAndSavesAndDeleteClearsTheRecords() throws Exception {
        startToMenu(SOFT_RIGHT);
        volumeUpAndBack();
        // SOFT_RIGHT started the volume at 0, so one step up saves 1.
        assertEquals(1, Settings.read().volume);

        destroy();
        // Stored volume 3: one step up gives the 4 below, and the names survive.
        Settings.write(3, "Ann", 50, "Bob", 70);
        startToMenu(SOFT_LEFT);
        volumeUpAndBack();
        Settings settings = Settings.read();
        assertEquals(4, settings.volume);
        assertEquals("Ann", settings.actionName);

        // Options, Delete Records: the item under "Yes" keeps the records, "Yes" clears them
        press(FIRE, UP, FIRE);
        await("Really?");
        press(FIRE);
        await("Delete Records");
        assertEquals("Bob", Settings.read().classicName);
        // the cursor is back on Delete Records
        press(FIRE);
        await("Really?");
        press(UP, FIRE);
        await("Delete Records");
        settings = Settings.read();
        // Deleting the records keeps the volume.
        assertEquals(4, settings.volume);
        assertEquals("", settings.actionName);
        assertEquals(0, settings.actionScore);
        assertEquals("", settings.classicName);
        assertEquals(0, settings.classicScore);
    }
}
