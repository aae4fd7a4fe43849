/*
 * Loads level 0 as tools/LevelGen builds it and checks three things. Terrain must hold each placed
 * object with the x range where that object meets the hero path. Each object must come back from
 * the right lookup across that range. There must be a floor everywhere but the two pits. A second
 * test checks that a lift off the path leaves every object chunk empty.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TerrainTest
{
    /** What tools/LevelGen.java places on level 0 and where it crosses the hero path (= x). */
    static final Object[][] PLACED = {
        {"bo100", .75f, .85f}, {"bo300", 1.15f, 1.25f}, {"kd1_k1", 1.75f, 1.85f}, {"dk1", 2.525f, 2.675f},
        {"ramp", 3.3f, 3.8f}, {"step", 3.8f, 4.8f}, {"cp", 5.1f, 5.3f}, {"sp", 6f, 6.4f},
        {"plat", 7.05f, 7.85f}, {"enVamp", 8.4f, 8.6f}, {"he", 9.15f, 9.25f}, {"cp_exit", 9.6f, 10f}};

    Terrain world;

    @Test
    public void level0sObjectsJoinWithTheirRangesAndAreFoundInTheChunkOfEachPosition() throws Exception
    {
        Play.level(0, 1);
        Play.pause(); // the game loop leaves the terrain alone while a dialog is up
        world = (Terrain)Play.get("world");
        List<Object> objects = new ArrayList<>();
        // An object can appear in more than one chunk, so repeats are skipped.
        for(String chunks : new String[] {"objectChunks", "billboardChunks", "entityChunks"})
        {
            for(Object[] chunk : (Object[][])Play.get(world, chunks))
            {
                for(Object object : chunk)
                {
                    if(!objects.contains(object))
                    {
                        objects.add(object);
                    }
                }
            }
        }
        objects.addAll(Arrays.asList((Object[])Play.get(world, "pickups")));

        // The first two values of origin (keys for a Track) must lie within 0.01 of the placed
        // entry and exit: bo100, placed at 0.8 with half width 0.05, spans 0.75 to 0.85.
        for(Object[] placed : PLACED)
        {
            assertTrue(placed[0] + " joined at " + placed[1] + "-" + placed[2], objects.stream().anyMatch(object ->
                label(object).equals(placed[0]) && Math.abs(origin(object)[0] - (Float)placed[1]) < .01f
                && Math.abs(origin(object)[1] - (Float)placed[2]) < .01f));
        }
        for(Object object : objects)
        {
            float[] range = object instanceof Track ? ((Track)object).keys : ((Follower)object).getRange();
            // Probes the start, the middle and just below the end, e.g. 0.75, 0.8 and 0.849 for
            // bo100.
            for(float p : new float[] {range[0], (range[0] + range[1]) / 2, range[1] - .001f})
            {
                assertTrue(label(object) + " is found at " + p, foundAt(object, p));
            }
        }
        // Samples 0.025, 0.075, ..., halfway between steps of 0.05, so that none lands on the pit
        // edges 6.4, 6.7, 7.3 and 7.6 that LevelGen leaves between floors.
        for(float p = .025f; p < 10; p += .05f)
        {
            boolean pit = p > 6.4f && p < 6.7f || p > 7.3f && p < 7.6f;
            assertEquals("a floor at " + p, !pit, floorAt(p));
        }
    }

    @Test
    public void aLiftBesideThePathIsLeftOutOfTheLevel() throws Exception
    {
        // src/test/resources/11.s3g: floors, the exit and a lift 3 away from the hero path
        Play.loadTestLevel(11);
        Host.waitForDialog(31);
        world = (Terrain)Play.get("world");
        for(Follower[] chunk : (Follower[][])Play.get(world, "objectChunks"))
        {
            assertEquals("the lift is in no chunk", 0, chunk.length);
        }
    }

    /**
     * Picks the lookup for each kind: entities for an Enemy, pickups for a ModelPart, and objects
     * for other Followers. A Track of type above 2 must be what pickBillboard returns at its own
     * bottom. Any other Track must share its keys array, by identity, with some object's range.
     */
    private boolean foundAt(Object object, float p)
    {
        List<Follower> objects = list(world.getObjectsAt(p)); // also picks p's chunk
        if(object instanceof Enemy)
        {
            return list(world.getEntitiesAt(p)).contains(object);
        }
        if(object instanceof ModelPart)
        {
            return list(world.getPickupsAt(p)).contains(object);
        }
        if(object instanceof Follower)
        {
            return objects.contains(object);
        }
        Track track = (Track)object;
        if(track.type > 2)
        {
            return world.pickBillboard(p, track.bottomAt(p)) == track;
        }
        return objects.stream().anyMatch(follower -> follower.getRange() == track.keys);
    }

    /**
     * A floor is an object with no target, direction 0 and a top of exactly 0 at p.
     */
    private boolean floorAt(float p)
    {
        return list(world.getObjectsAt(p)).stream().anyMatch(object -> object.target == null
            && object.direction == 0 && object.topAt(p) == 0);
    }

    /** The game's lookups return null for nothing found. */
    private static <T> List<T> list(T[] found)
    {
        return found == null ? new ArrayList<>() : Arrays.asList(found);
    }

    private static String label(Object object)
    {
        if(object instanceof Track)
        {
            Track track = (Track)object;
            return track.type == 3 ? "cp" : track.type == 4 ? "cp_exit" : track.direction == 1 ? "ramp" : track.topAt(0) > 0 ? "step" : "floor";
        }
        String name = object instanceof Enemy ? ((Enemy)object).name : ((Follower)object).target.name;
        // Non-tracks take the first PLACED name their name starts with, so "bo100_rot50" gives
        // "bo100"; a name that matches none is returned whole.
        return Arrays.stream(PLACED).map(placed -> (String)placed[0]).filter(name::startsWith).findFirst().orElse(name);
    }

    private static float[] origin(Object object)
    {
        return object instanceof Track ? ((Track)object).keys : ((Follower)object).origin;
    }
}
