package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

// Job 2: the main menu's cursor and the ten help pages.
public class HelpTest {
    @Test
    public void helpShowsTheTenPagesAndBackReturnsToTheMainMenu() {
        startToMenu(SOFT_RIGHT);
        // DOWN from Quit wraps to Action, then on to Help
        press(UP, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // helpPages[page][0] is a page's first line. FIRE turns the page, and the menu follows the
        // tenth page.
        for (int page = 0; page < 10; page++) {
            await(GameData.helpPages[page][0]);
            press(FIRE);
        }
        await("Options");
        // the cursor is back on Help: DOWN to Quit ends the MIDlet
        press(DOWN, FIRE);
        waitFor(() -> GameCanvas2.finished, "the MIDlet's end");
    }
}
