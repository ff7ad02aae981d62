package unnamed;

// Multi-tap text entry on the number keys: the same key again within the repeat delay steps
// through its characters.
public final class TextInput {
    private static final String[] standardChars = {" 0", ".,?!'-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private char[][] keyChars = new char[10][];
    private long repeatDelay = 0L;
    private int lastKey = -1;
    private int charIndex = 0;
    private long sincePress = 0L;
    private char current = ' ';

    public TextInput() {
        for (int key = 0; key < 10; key++)
            this.keyChars[key] = standardChars[key].toCharArray();
    }

    public final void setRepeatDelay(long repeatDelay) {
        this.repeatDelay = repeatDelay;
    }

    // The given characters follow the key's standard ones in its cycle.
    public final void setChars(int key, char[] chars) {
        // For example, key 2 given {'ä'} cycles a, b, c, 2, ä.
        this.keyChars[key] = new StringBuffer(standardChars[key]).append(chars).toString().toCharArray();
    }

    // Forgets the last key: the next press starts a new character.
    public final void reset() {
        this.lastKey = -1;
    }

    // 1: a new character, 2: the next character of the same key replaces the last one,
    // 3: the repeat delay ran out and the character is final, 0: nothing happened.
    public final int poll(long elapsed) {
        this.sincePress += elapsed;
        for (int key = 0; key < 10; key++) {
            // Only the lowest-numbered key pressed counts in one poll.
            if (GameCanvas2.isNumKeyPressed(key)) {
                boolean repeat = (key == this.lastKey && this.sincePress < this.repeatDelay);
                // The cycle wraps: on key 2 ("abc2"), a fifth press within the delay gives 'a'
                // again.
                this.charIndex = repeat ? (this.charIndex + 1) % this.keyChars[key].length : 0;
                this.lastKey = key;
                this.sincePress = 0L;
                this.current = this.keyChars[key][this.charIndex];
                return repeat ? 2 : 1;
            }
        }
        // 3 is reported once, because lastKey -1 stops it until the next press.
        if (this.lastKey >= 0 && this.sincePress >= this.repeatDelay) {
            this.lastKey = -1;
            return 3;
        }
        return 0;
    }

    public final char current() {
        return this.current;
    }
}
