package unnamed;

// A formation of attackers: GameCanvas counts its members into target, Sprite counts their
// kills into count and drops the crystal when the two meet.
public final class Spawner {
    public int count = 0;
    /**
     * The number of members counted in by GameCanvas. count has to reach it.
     */
    public int target = 0;
}
