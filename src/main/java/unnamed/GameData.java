/*
 * Holds constant tables shared by any class that implements this interface, such as Sprite. They
 * include a 16.16 sine table, four-direction step arrays, an animation offset cycle, help text
 * pages and per-planet data. Each builder method sets only the nonzero entries and leaves the rest
 * at Java's default of 0 or false.
 */
package unnamed;

// Shared constant tables and help text.
public interface GameData {

    // Sine values in 16.16 fixed point, 15 degrees apart.
    long[] sineTable = buildSineTable();

    // Direction index -> unit step.
    int[] moveDx = buildMoveDx();
    /**
     * Direction 0 steps +x, 1 steps +y, 2 steps -x and 3 steps -y, so each index moves along
     * exactly one axis.
     */
    int[] moveDy = buildMoveDy();

    // Per-direction x sign, same values as moveDx.
    int[] turnDx = buildTurnDx();

    // Frame offsets for a four-step animation cycle.
    int[] bounceOffsets = buildBounceOffsets();

    // Help text lines.
    String[] helpMove = {"Guide the snake", "using the four", "direction keys."};
    String[] helpBite = {"Take care not", "to bite yourself.", "Otherwise the", "current round", "is lost."};
    String[] helpModes = {"You can choose", "between Action", "and Classic."};
    String[] helpAction = {"In Action there", "are tasks to be", "accomplished."};
    String[] helpDefend = {"Press fire to", "defend yourself", "against the", "attackers."};
    String[] helpBonus = {"Collect bonus", "items to improve", "your weapons."};
    String[] helpEnergy = {"Collisions cost", "energy. Collect", "energy capsules", "to have it", "recharged."};
    String[] helpTries = {"You have three", "tries to win", "each planet.", "If you fail the", "game is over."};
    String[] helpClassic = {"In Classic you", "must catch the", "symbols quickly", "before the time", "runs out."};
    String[] helpHighscore = {"The longer you", "stand the better", "your highscore", "will be."};

    // Per planet: where it lies on the planet map and the size of its marker.
    int[] planetX = {0xa5, 0x31, 0xb9, 0x3d, 0x86};
    /**
     * Index i in these three arrays describes the same planet as planetNames[i], so all must keep
     * five entries.
     */
    int[] planetY = {0xdf, 0x84, 0x7c, 0xc4, 0x61};
    int[] planetSize = {0x1a, 0x15, 0x15, 0x15, 0x12};

    // The ten help pages.
    String[][] helpPages = {helpMove, helpBite, helpModes, helpAction, helpDefend, helpBonus, helpEnergy, helpTries, helpClassic, helpHighscore};

    // Planet names.
    String[] planetNames = {"Alpha", "Beta", "Gamma", "Delta", "Epsilon"};

    // Planets with diamonds instead of nuggets, and the 16.16 forward and side offsets of the
    // parallel shots.
    boolean[] diamondPlanets = buildDiamondPlanets();
    /**
     * 196608 is 3.0 in 16.16, so only shot 2 moves 3.0 ahead. The side table puts shots 0 and 1 at
     * -3.0 and +3.0 and shots 3 and 4 at -6.0 and +6.0.
     */
    long[] shotForwardOffsets = buildShotForwardOffsets();
    long[] shotSideOffsets = buildShotSideOffsets();

    // ============================================================

    static long[] buildSineTable() {
        // Entry i holds sin(15*i degrees), with 65536 as 1.0. For example, entry 2 is 30 degrees
        // and holds 32768 (0.5). Entries 0, 12 and 24 (0, 180 and 360 degrees) stay 0.
        long[] t = new long[30];
        t[1]  = 16973;
        t[2]  = 32768;
        t[3]  = 46333;
        t[4]  = 56754;
        t[5]  = 63307;
        t[6]  = 65536;
        t[7]  = 63307;
        t[8]  = 56754;
        t[9]  = 46333;
        t[10] = 32768;
        t[11] = 16973;
        t[13] = -16973;
        t[14] = -32768;
        t[15] = -46333;
        t[16] = -56754;
        t[17] = -63307;
        t[18] = -65536;
        t[19] = -63307;
        t[20] = -56754;
        t[21] = -46333;
        t[22] = -32768;
        t[23] = -16973;
        // Entries 25 to 29 repeat entries 1 to 5 and cover 375 to 435 degrees.
        t[25] = 16973;
        t[26] = 32768;
        t[27] = 46333;
        t[28] = 56754;
        t[29] = 63307;
        return t;
    }

    static int[] buildMoveDx() {
        int[] t = new int[4];
        t[0] = 1;
        t[2] = -1;
        return t;
    }

    static int[] buildMoveDy() {
        int[] t = new int[4];
        t[1] = 1;
        t[3] = -1;
        return t;
    }

    static int[] buildTurnDx() {
        int[] t = new int[4];
        t[0] = 1;
        t[2] = -1;
        return t;
    }

    static int[] buildBounceOffsets() {
        // The cycle 0,1,2,1 makes the frame rise and fall. Sprite picks an entry with age>>7&3, so
        // the offset changes every 128 ms.
        int[] t = new int[4];
        t[1] = 1;
        t[2] = 2;
        t[3] = 1;
        return t;
    }

    static boolean[] buildDiamondPlanets() {
        boolean[] t = new boolean[5];
        // Planets 2 and 4 (Gamma and Epsilon) are the diamond planets.
        t[2] = true;
        t[4] = true;
        return t;
    }

    static long[] buildShotForwardOffsets() {
        long[] t = new long[5];
        t[2] = 196608;
        return t;
    }

    static long[] buildShotSideOffsets() {
        long[] t = new long[5];
        t[0] = -196608;
        t[1] = 196608;
        t[3] = -393216;
        t[4] = 393216;
        return t;
    }
}
