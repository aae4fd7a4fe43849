/*
 * Checks TrackPath on a hand-built corner path: 3 along x, then 4 along z while turning a quarter
 * round y, 7 long in all. It covers mapping a distance to a segment and fraction, interpolated
 * frames, where a polygon in the x-z plane is crossed, and snapping a point onto the path.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TrackPathTest
{
    private static final float E = 1e-3f;

    /** Poses (x, y, z, qx, qy, qz, qw) as the .s3p file stores them, times 1000. */
    static TrackPath track(int[]... poses) throws IOException
    {
        // Writes the layout TrackPath reads: name length, name, pose count, then seven ints a
        // pose.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4);
        out.writeBytes("hero");
        out.writeInt(poses.length);
        for(int[] pose : poses)
        {
            for(int v : pose)
            {
                out.writeInt(v);
            }
        }
        return new TrackPath(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Along x by 3, then along z by 4, turning a quarter round y on the way. */
    private static TrackPath corner() throws IOException
    {
        return track(new int[] {0, 0, 0, 0, 0, 0, 1000}, new int[] {3000, 0, 0, 0, 0, 0, 1000},
            new int[] {3000, 0, 4000, 0, 707, 0, 707});
    }

    @Test
    public void distancesMapToSegmentAndFeedClampedAtBothEnds() throws IOException
    {
        TrackPath path = corner();
        assertEquals("hero", path.name);
        assertEquals(7, path.length, E);
        assertArrayEquals(new float[] {0, 0, 0}, path.locateByDistance(-1), E);
        // 1.5 into the first segment of 3 gives segment 0, fraction 0.5; at 6 the path is 3 into
        // the second segment of 4, so 0.75.
        assertArrayEquals(new float[] {0, 0.5f, 0}, path.locateByDistance(1.5f), E);
        assertArrayEquals(new float[] {1, 0, 0}, path.locateByDistance(3), E);
        assertArrayEquals(new float[] {1, 0.75f, 0}, path.locateByDistance(6), E);
        assertArrayEquals("past the end: the last pose", new float[] {2, 1, 1}, path.locateByDistance(8), E);
    }

    @Test
    public void framesAreThePosesAtTheEndsAndInterpolatedBetween() throws IOException
    {
        TrackPath path = corner();
        float[][] start = path.getFrame(0, 0);
        assertArrayEquals(new float[] {0, 0, 0}, start[0], E);
        assertArrayEquals(new float[] {0, 0, 0, 1}, start[1], E);
        // A distance of 100 is past the end and gives the last pose.
        float[][] end = path.getFrameAtDistance(100);
        assertArrayEquals(new float[] {3, 0, 4}, end[0], E);
        assertArrayEquals(new float[] {0, 0.707f, 0, 0.707f}, end[1], E);
        // At 5, halfway along the second leg, z is 2 and the rotation is half of 90 degrees round
        // y: sin 22.5 = 0.383, cos 22.5 = 0.924.
        float[][] middle = path.getFrameAtDistance(5);
        assertArrayEquals(new float[] {3, 0, 2}, middle[0], E);
        assertArrayEquals("half the turn", new float[] {0, 0.383f, 0, 0.924f}, middle[1], 0.01f);
    }

    @Test
    public void aPolygonIsCrossedBetweenItsEntryAndExitDistances() throws IOException
    {
        TrackPath path = corner();
        float[] range = new float[2];
        // The square spans x 0.5 to 1.5 across the first leg, where distance equals x.
        assertTrue(path.intersectPolygon(square(1, 0, 0.5f), range));
        assertArrayEquals("two crossings", new float[] {0.5f, 1.5f}, range, E);
        assertTrue(path.intersectPolygon(square(0, 0, 1), range));
        assertArrayEquals("from the start inside", new float[] {0, 1}, range, E);
        // Spanning z 3 to 5, it is entered 3 along the second leg, at 3 + 3 = 6, and still holds
        // the end at 7.
        assertTrue(path.intersectPolygon(square(3, 4, 1), range));
        assertArrayEquals("to the end inside", new float[] {6, 7}, range, E);
        assertFalse("none", path.intersectPolygon(square(10, 10, 1), range));
    }

    /** A square of {x, z} corners round (x, z). */
    private static float[][] square(float x, float z, float half)
    {
        return new float[][] {{x - half, z - half}, {x + half, z - half}, {x + half, z + half}, {x - half, z + half}};
    }

    @Test
    public void aPointSnapsToTheNearestPlaceOnTheTrack() throws IOException
    {
        float[] point = {3.5f, 7, 2.1f};
        // The nearest place is (3, 2.1) on the second leg, at 3 + 2.1 = 5.1; the point is moved
        // there in x and z while its y of 7 stays.
        assertEquals(5.1f, corner().snapToTrack(point), 0.05f);
        assertArrayEquals(new float[] {3, 7, 2.1f}, point, 0.05f);
    }
}
