/*
 * Feeds TextInput.poll one update at a time and checks the event it returns and the current
 * character. Each update sets GameCanvas2's private number-key mask and passes the elapsed
 * milliseconds. The tests cover stepping through a key's characters, a character becoming final
 * when the repeat delay runs out, and another key or reset starting a new character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

// TextInput.poll: the 1/2/3 events of multi-tap and their timing against the repeat delay.
public class TextInputTest {
    private final TextInput input = new TextInput();

    // One update: the number key pressed in it (or -1) and the time it took.
    private int poll(int key, long elapsed) throws Exception {
        Field pressed = GameCanvas2.class.getDeclaredField("numKeysPressed");
        pressed.setAccessible(true);
        // Bit key marks that number key as pressed. -1 clears the mask, so no key is down in this
        // update.
        pressed.setInt(null, (key < 0) ? 0 : 1 << key);
        return this.input.poll(elapsed);
    }

    @Test
    public void theSameKeyWithinTheDelayStepsThroughItsLetters() throws Exception {
        this.input.setRepeatDelay(1000L);
        this.input.setChars(2, new char[] {});
        assertEquals(1, poll(2, 50L));
        assertEquals('a', this.input.current());
        assertEquals(0, poll(-1, 500L));
        // 500 + 400 = 900 ms since the last press is under the 1000 ms delay, so the same key
        // steps to its next character and returns 2.
        assertEquals(2, poll(2, 400L));
        assertEquals('b', this.input.current());
        poll(2, 50L);
        assertEquals(2, poll(2, 50L));
        assertEquals('2', this.input.current());
        assertEquals(2, poll(2, 50L));
        assertEquals('a', this.input.current());
    }

    @Test
    public void theDelayRunningOutMakesTheCharacterFinalOnce() throws Exception {
        this.input.setRepeatDelay(1000L);
        assertEquals(1, poll(7, 50L));
        assertEquals(0, poll(-1, 999L));
        // The first 999 ms give nothing. The next 1 ms reaches 1000 ms and gives event 3 once, and
        // a further 2000 ms give 0 again.
        assertEquals(3, poll(-1, 1L));
        assertEquals(0, poll(-1, 2000L));
        // the same key after the delay starts a new character
        assertEquals(1, poll(7, 50L));
        assertEquals('p', this.input.current());
    }

    @Test
    public void anotherKeyOrResetStartsANewCharacter() throws Exception {
        this.input.setRepeatDelay(1000L);
        assertEquals(1, poll(9, 50L));
        // A different key inside the delay returns 1, a new character, instead of 2.
        assertEquals(1, poll(0, 50L));
        assertEquals(' ', this.input.current());
        this.input.reset();
        assertEquals(1, poll(0, 50L));
        this.input.reset();
        assertEquals(0, poll(-1, 5000L));
    }
}
