/*
 * Plays from the main menu through the planet map and the stage intro into Action. It then waits
 * for sprites of types 1 and 4.
 */
package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

// Job 6: the Action game.
public class ActionTest {
    @Test
    public void thePlanetMapLeadsToTheFirstStageWhereShotsFlyAndAttackersArrive() {
        startToMenu(SOFT_RIGHT);
        press(FIRE);
        await("Next Destination:");
        press(FIRE);
        await("10 Nuggets.");
        press(FIRE, FIRE);
        waitFor(() -> sprite(1) != null, "a shot");
        waitFor(() -> sprite(4) != null, "an attacker");
    }
}
