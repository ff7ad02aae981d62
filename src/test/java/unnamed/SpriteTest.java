/*
 * Tests Sprite in a bare world that is set up before each test: empty active, pending and removed
 * lists and a 240x312 field in 16.16 fixed point. Sprites are spawned and launched at whole-pixel
 * positions with 12x12 hit and hurt boxes. The tests then check box overlap, removal after moving
 * off the field, a formation's crystal when its last member dies, and an asteroid splitting into
 * two pending pieces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.sprite;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// Sprite: the overlap test, leaving the world, the formation's crystal and the asteroid's split.
public class SpriteTest {
    // 0.1 s in 16.16
    private static final long TENTH = 6554L;

    @Before
    public void emptyWorld() {
        // Fresh lists for each test, since the tests read these static lists after update.
        GameCanvas.activeSprites = new Vector();
        GameCanvas.pendingSprites = new Vector();
        GameCanvas.removedSprites = new Vector();
        GameCanvas.worldWidth = 240L << 16;
        GameCanvas.worldHeight = 312L << 16;
    }

    /**
     * x, y and speed are whole pixels and are shifted into 16.16 here.
     */
    private static Sprite at(int type, long x, long y, long speed, int angle) {
        Sprite sprite = Sprite.spawn(type, false);
        sprite.launch(1, x << 16, y << 16, speed << 16, angle);
        sprite.setHitBox(12L << 16, 12L << 16);
        sprite.setHurtBox(12L << 16, 12L << 16);
        return sprite;
    }

    @Test
    public void boxesThatTouchAlongAnEdgeOverlap() {
        Sprite a = at(1, 50, 50, 0, 0);
        // 12 px apart, the boxes touch and count as overlapping. 13 px apart, they do not.
        assertTrue(a.overlaps(at(1, 62, 50, 0, 0)));
        assertFalse(a.overlaps(at(1, 63, 50, 0, 0)));
        assertTrue(a.overlapsRect(56L << 16, 70L << 16, 50L << 16, 51L << 16));
        // One 16.16 unit past x = 56 is already outside, so the 12-px box around x = 50 ends at
        // exactly 56.
        assertFalse(a.overlapsRect((56L << 16) + 1, 70L << 16, 50L << 16, 51L << 16));
    }

    @Test
    public void aSpriteLeavesTheWorldOnlyOnTheSideItMovesTowards() {
        // 20 px/s to the right: 2 px a tenth of a second
        Sprite shot = at(1, 243, 100, 20, 0);
        // The shot goes from 243 to 245 and is kept, then to 247 and is removed. Both positions
        // are right of the 240-px edge.
        shot.update(100L, TENTH);
        assertFalse(GameCanvas.removedSprites.contains(shot));
        shot.update(100L, TENTH);
        assertTrue(GameCanvas.removedSprites.contains(shot));
        // an attacker coming in from outside stays
        Sprite attacker = at(1, -24, 100, 20, 0);
        attacker.update(100L, TENTH);
        assertFalse(GameCanvas.removedSprites.contains(attacker));
    }

    @Test
    public void aFormationDropsItsCrystalWhenItsLastMemberDies() throws Exception {
        // Set by reflection because the test cannot reach the field directly.
        Field goal = GameCanvas.class.getDeclaredField("crystalGoal");
        goal.setAccessible(true);
        goal.setInt(null, 5);
        Spawner group = new Spawner();
        Sprite first = at(4, 60, 60, 0, 0);
        Sprite second = at(4, 90, 60, 0, 0);
        first.setBehavior(3, true, 1, 40L << 16);
        second.setBehavior(3, true, 1, 40L << 16);
        first.spawner = group;
        second.spawner = group;
        // The target matches the two members attached to the group.
        group.target = 2;
        // a touch on the head kills the first, a shot the second
        first.dying = true;
        first.update(10L, 655L);
        // After one of the two members dies, sprite(2) is still null.
        assertNull(sprite(2));
        second.hitPoints = 0;
        second.update(10L, 655L);
        // Only the second death, by zero hit points, yields the crystal, and it is placed at that
        // member's x of 90.
        Sprite crystal = sprite(2);
        assertEquals(6, crystal.mode);
        assertEquals(90L << 16, crystal.homeX);
        assertEquals(7, first.type);
        assertEquals(7, second.type);
    }

    @Test
    public void aShotDownAsteroidSplitsIntoTwoSmallerOnes() {
        Sprite rock = at(4, 100, 100, 30, 0);
        rock.setBehavior(11, true, 3, 75L << 16);
        rock.speed = 30L << 16;
        rock.splitLevel = 2;
        // Zero hit points make this update the asteroid's death.
        rock.hitPoints = 0;
        rock.update(10L, 655L);
        assertEquals(7, rock.type);
        assertEquals(2, GameCanvas.pendingSprites.size());
        // Each piece goes one split level down, to 1, at twice the rock's 30 px/s. The pieces take
        // angles -44 and +44 (in 16.16) where the rock's was 0.
        for (int i = 0; i < 2; i++) {
            Sprite piece = (Sprite)GameCanvas.pendingSprites.elementAt(i);
            assertEquals(4, piece.type);
            assertEquals(1, piece.splitLevel);
            assertEquals(2, piece.hitPoints);
            assertEquals(60L << 16, piece.speed);
            assertEquals((i == 0 ? -44L : 44L) << 16, piece.angle);
        }
    }
}
