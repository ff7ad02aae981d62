package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// GameCanvas2's record store: a missing store reads as null, a saved record replaces the last.
public class GameCanvas2Test {
    @Test
    public void aSavedRecordReplacesTheLastAndAMissingStoreReadsAsNull() {
        Emulator.start();
        assertNull(GameCanvas2.loadRecord("missing"));
        // The second save replaces the first: nothing of the longer {1, 2} is left in the result.
        GameCanvas2.saveRecord("test", new byte[] {1, 2});
        GameCanvas2.saveRecord("test", new byte[] {3});
        assertArrayEquals(new byte[] {3}, GameCanvas2.loadRecord("test"));
    }
}
