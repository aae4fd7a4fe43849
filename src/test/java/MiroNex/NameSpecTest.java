/*
 * Tests how object names set up followers, model parts, enemies and tracks. Numbers tagged _r and
 * _s give range and speed, prefixes choose the kind, and ramp names set the slope direction. place
 * builds every follower on the same two-key test track before parsing its name. baseSpeed is
 * static and scales every speed, so it is reset before each test.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** How level object names set up movers, doors, springs, checkpoints, keys and enemies. */
public class NameSpecTest
{
    /**
     * Tolerance for float comparisons.
     */
    private static final float E = 1e-4f;

    @Before
    public void speed()
    {
        GameScreen.baseSpeed = 0.5f;
    }

    /** A follower placed as Terrain places one: at height y, crossing the path from 1 to 3. */
    private static <T extends Follower> T place(T follower, String name, float y) throws IOException
    {
        follower.initialValue = y;
        // Center 2 and origin 1 to 3 fix where a horizontal range is centred.
        follower.center = 2;
        follower.origin = new float[] {1, 3};
        follower.track = TrackPathTest.track(new int[] {0, 0, 0, 0, 0, 0, 1000}, new int[] {10000, 0, 0, 0, 0, 0, 1000});
        follower.target = new Mesh();
        follower.target.name = name;
        follower.target.anchor = new TransformAngles();
        follower.parseSpec(name);
        return follower;
    }

    @Test
    public void valuesAreTheDigitsAfterTheirTag()
    {
        // parseValue reads the digits just after the tag and gives 0 when the tag is missing.
        assertEquals(150, Follower.parseValue("floor_vert_r150_s20", "_r"));
        assertEquals(20, Follower.parseValue("floor_vert_r150_s20", "_s"));
        assertEquals(7, Follower.parseValue("dk7", "dk"));
        assertEquals("missing", 0, Follower.parseValue("floor_vert", "_s"));
    }

    @Test
    public void moversRampsDoorsSpringsAndCheckpoints() throws IOException
    {
        Follower horiz = place(new Follower(), "box_horiz_r50_s20", 1);
        assertEquals(2, horiz.mode);
        // For a horizontal mover, r50 spreads 0.5 either side of center 2, giving 1.5 to 2.5.
        assertEquals(1.5f, horiz.minLimit, E);
        assertEquals(2.5f, horiz.maxLimit, E);
        // Worked: 20 / 100 × 0.5 = 0.1.
        assertEquals("baseSpeed x _s", 0.1f, horiz.speed, E);

        Follower vert = place(new Follower(), "box_vert_r30_s20", 1);
        assertEquals(1, vert.mode);
        // For a vertical mover the range is centred on the placement height: 1 ± 0.3.
        assertEquals(0.7f, vert.minLimit, E);
        assertEquals(1.3f, vert.maxLimit, E);

        Follower asc = new Follower();
        asc.rate = 30;
        place(asc, "ramp_asc", 0);
        assertEquals(1, asc.direction);
        assertEquals("ascending ramps turn the slope round", -30, asc.rate, E);
        assertEquals(2, place(new Follower(), "ramp_desc", 0).direction);

        Follower door = place(new Follower(), "dk2_k3_d_vert_r40_s10", 1);
        assertEquals("blocks", 0, door.kind);
        assertFalse("until opened", door.running);
        assertFalse("opens downwards", door.forward);
        // The door's mask is the combined mask of its keys, as the next test shows.
        assertEquals(0x407, door.mask);
        // The anchor is lifted to the placement height, 1.
        assertEquals(1, door.target.anchor.getTranslation()[1], E);

        Follower spring = place(new Follower(), "sp_vert_h25", 0);
        assertEquals(1, spring.kind);
        assertEquals(0.15f, spring.phase, E);

        assertEquals(3, place(new Follower(), "cp1", 0).kind);
        assertEquals(4, place(new Follower(), "cp_exit", 0).kind);
    }

    @Test
    public void theKeysOfADoorTogetherMakeItsMask() throws IOException
    {
        ModelPart first = place(new ModelPart(), "kd2_k1", 0);
        ModelPart second = place(new ModelPart(), "kd2_k2", 0);
        Follower door = place(new Follower(), "dk2_k2_vert_r40_s10", 0);
        assertEquals(0, first.kind);
        assertEquals(0x401, first.mask);
        // The door's mask equals the OR of its two keys' masks.
        assertEquals(door.mask, first.mask | second.mask);
        // he gives a life (kind 1), and bo300 gives kind 3.
        assertEquals("life", 1, place(new ModelPart(), "he", 0).kind);
        assertEquals(3, place(new ModelPart(), "bo300", 0).kind);
    }

    @Test
    public void billboardsFollowTheirSlopeAlongThePath()
    {
        Track track = new Track();
        track.base = 1;
        track.topOffset = 0.5f;
        track.bottomOffset = 0.25f;
        track.topSpan = 4;
        track.bottomSpan = 2;
        track.keys = new float[] {0, 10};
        track.speed = 30;
        track.setFromName("ramp_asc");
        assertEquals(-30, track.speed, E);
        // asc rises linearly over keys 0 to 10: the top is 1 + 0.5 + 4 × 5/10 = 3.5 and the bottom
        // is 1 + 0.25 + 2 × 5/10 = 2.25.
        assertEquals(3.5f, track.topAt(5), E);
        assertEquals(2.25f, track.bottomAt(5), E);
        track.setFromName("ramp_desc");
        // desc falls instead: the full span 1.5 + 4 = 5.5 at 0, and no span at 10, so the bottom
        // is 1.25.
        assertEquals(5.5f, track.topAt(0), E);
        assertEquals(1.25f, track.bottomAt(10), E);
        track.setFromName("cp_exit");
        // cp_exit has no slope, so the top stays at 1 + 0.5.
        assertEquals(1.5f, track.topAt(5), E);
        assertEquals(4, track.type);
    }

    @Test
    public void aMoverTurnsBackAtItsLimitAndAnOpenedDoorStops() throws Exception
    {
        GameScreen.baseSpeed = 1;
        // r10 at height 0.5 gives limits 0.4 and 0.6. s100 with baseSpeed 1 moves one unit per
        // second.
        Follower lift = place(new Follower(), "lift_vert_r10_s100", 0.5f);
        // Moving lastTime back makes update see 50 ms pass, which is 0.05 of movement.
        lift.lastTime = GameScreen.elapsedMs() - 50;
        lift.update();
        assertEquals(0.55f, lift.position, 0.01f);
        lift.lastTime = GameScreen.elapsedMs() - 100;
        // 100 ms more would reach 0.65. The 0.05 past 0.6 folds back to 0.55, and the direction
        // reverses.
        lift.update();
        assertFalse("turned at 0.6", lift.forward);
        assertEquals("folded back", 0.55f, lift.position, 0.01f);
        lift.lastTime = GameScreen.elapsedMs() - 100;
        lift.update();
        assertEquals(0.45f, lift.position, 0.01f);

        Follower door = place(new Follower(), "dk1_k1_vert_r10_s100", 0.5f);
        door.running = true;
        door.lastTime = GameScreen.elapsedMs() - 200;
        // 200 ms gives 0.2 of movement, more than the 0.1 to its limit, so the door stops there.
        door.update();
        assertFalse("stopped at its limit", door.running);
        assertEquals("no longer blocks", 2, door.kind);
    }

    @Test
    public void enemiesAreChosenByTheirNamesFirstPart() throws IOException
    {
        Enemy rotator = place(new Enemy(), "enRotator_horiz_r50_s20", 0);
        // The prefix sets the kind. A rotator's maxSpeed is its speed, a hummer's is ten times its
        // speed, and a vampire gets an alternate target and starts running.
        assertEquals(5, rotator.kind);
        assertEquals(rotator.speed, rotator.maxSpeed, E);
        Enemy hummer = place(new Enemy(), "enHummer_horiz_r50_s20", 0);
        assertEquals(4, hummer.kind);
        assertEquals(10 * hummer.speed, hummer.maxSpeed, E);
        Enemy vampire = place(new Enemy(), "enVamp_horiz_r50_s20", 0);
        assertEquals(10, vampire.kind);
        assertNotNull("animated", vampire.alternateTarget);
        assertTrue(vampire.running);
        assertFalse("can be hurt", vampire.passive);
    }
}
