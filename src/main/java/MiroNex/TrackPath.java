package MiroNex;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * TrackPath, a camera path.
 * Paths are stored as a succession of poses (XYZ, quaternion rotation and segment length)
 */
public final class TrackPath
{
    /** Length of the track. */
	public float length;

	/** Name of the track. */
	public String name;

	/** List of the camera poses (XYZ, quaternion rotation and length of the segment to the next pose). */
	private float[][] segments;

	/**
	 * Load a track from a data stream.
	 *
	 * @param input The data stream.
	 */
	public TrackPath(DataInputStream input)
	{
		// An IOException ends loading silently, leaving whatever poses were read so far and the
		// rest of the array zero-filled.
		try
		{
			// Track name
			int length;

			// A zero or negative length skips reading the name bytes, leaving name null.
			if ((length = input.readInt()) > 0)
			{
				byte[] buffer = new byte[length];

				for(int i = 0; i < length; i++)
				{
					buffer[i] = input.readByte();
				}

				// Decoded with the platform default charset.
				name = new String(buffer);
			}

			// Poses count
			int count = input.readInt();

			// All segments
			segments = new float[count][8];

			// Segment : position and orientation
			for(int i = 0; i < count; i++)
			{
				// Slots 0-2 are XYZ and 3-6 the quaternion, each stored as an int scaled by
				// GameScreen.fixedPointScale; slot 7 is filled from the next pose.
				for(int u = 0; u < 7; u++)
				{
					segments[i][u] = (float)input.readInt() / GameScreen.fixedPointScale;
				}

				// Length of the previous segment, added to the total length
				if (i - 1 >= 0)
				{
					// A segment's length is only known once the following pose is read, so it is
					// written back into the previous entry.
					float distance = Geometry.distance(
						new float[]{segments[i][0], segments[i][1], segments[i][2]},
						new float[]{segments[i - 1][0], segments[i - 1][1], segments[i - 1][2]}
					);
					
					// The last pose keeps slot 7 at zero, since no segment follows it.
					segments[i - 1][7] = distance;
					
					this.length += distance;
				}
			}
		}
		catch (IOException e){}
	}

    /**
     * Convert a length from the start of the track to a segment and feed.
     *
     * @param distance The distance from the track start.
     *
     * @return The 0-based index of the segment and the feed.
     */
	public final float[] locateByDistance(float distance)
	{
		int index = 0;

		float upto = 0;

		// Distances at or before the start clamp to segment 0 with feed 0.
		if (distance <= 0)
		{
			return new float[]{0, 0, 0};
		}

		// Accumulates segment lengths until the running total passes the distance, so index ends
		// one past the containing segment.
		while(upto <= distance)
		{
			if (index >= segments.length)
			{
				// Past the end of the track: last segment, feed 1, and a third value of 1 marking
				// the clamp (0 otherwise).
				return new float[]{segments.length - 1, 1, 1};
			}

			upto += segments[index][7];

			index++;
		}

		index--;
		
		float lastSegment;
		float feed;
		
		// lastSegment is the track length at the start of the found segment. Example: lengths 2
		// and 3, distance 3.5 gives upto 5, lastSegment 2, feed (3.5-2)/3 = 0.5.
		if ((lastSegment = upto - segments[index][7]) > 0)
		{
			if (distance < lastSegment)
			{
				feed = 0;
			}
			else
			{
				feed = (distance - lastSegment) / segments[index][7];
			}
		}
		else
		{
			feed = distance / segments[index][7];
		}

		return new float[]{index, feed, 0};
	}

    /**
     * Build a position + rotation set by interpolating a segment feed
     *
     * @param segment The segment index.
     * @param feed    The feed, must be between 0 and 1.
     *
     * @return The position + rotation.
     */
	public final float[][] getFrame(int segment, float feed)
	{
		// The two endpoint shortcuts return exact poses without interpolating, and the second
		// avoids reading segment + 1 past the last pose.
		if(segment == 0 && feed == 0)
		{
			return new float[][]{
				{ segments[0][0], segments[0][1], segments[0][2] },
				{ segments[0][3], segments[0][4], segments[0][5], segments[0][6] }
			};
		}
		
		if(segment == segments.length - 1 && feed == 1)
		{
			return new float[][]{
				{ segments[segments.length - 1][0], segments[segments.length - 1][1], segments[segments.length - 1][2] },
				{ segments[segments.length - 1][3], segments[segments.length - 1][4], segments[segments.length - 1][5], segments[segments.length - 1][6] }
			};
		}

		float[] fromPosition = new float[]{segments[segment][0], segments[segment][1], segments[segment][2]};
		float[] fromRotation = new float[]{segments[segment][3], segments[segment][4], segments[segment][5], segments[segment][6]};
		
		// Needs segment + 1 to exist, so segment must be below the last index unless feed is 1
		// there.
		float[] toPosition = new float[]{segments[segment + 1][0], segments[segment + 1][1], segments[segment + 1][2]};
		float[] toRotation = new float[]{segments[segment + 1][3], segments[segment + 1][4], segments[segment + 1][5], segments[segment + 1][6]};
		
		return new float[][]{
			Geometry.lerp(fromPosition, toPosition, feed),
			Geometry.slerp(fromRotation, toRotation, feed)
		};
	}

    /**
     * Find the overlap between this track and a polygon.
     *
     * @param polygon The polygon, as XZ points.
     * @param into    Place the start/end of the overlap in this array.
     *
     * @return True if the track crosses the polygon.
     */
	public final boolean intersectPolygon(float[][] polygon, float[] into)
	{
		float[] impact = new float[2];
		int length = 0;

		// Track segments are tested in the XZ plane only; Y is ignored.
		for(int start = 0; start < segments.length - 1; start++)
		{
			float[][] lineA = {
				{segments[start][0],     segments[start][2]},
				{segments[start + 1][0], segments[start + 1][2]}
			};

			for(int index = 0; index < polygon.length; index++)
			{
				float[][] lineB;
				
				// The last polygon edge wraps back to the first point to close the polygon.
				if(index + 1 == polygon.length)
				{
					lineB = new float[][]{ polygon[index], polygon[0] };
				}
				else
				{
					lineB = new float[][]{ polygon[index], polygon[index + 1] };
				}

				float[] measured = new float[2];
				
				if (Geometry.intersectSegments(lineA, lineB, measured))
				{
					float total = (float)Math.sqrt((lineA[0][0] - lineA[1][0]) * (lineA[0][0] - lineA[1][0]) + (lineA[0][1] - lineA[1][1]) * (lineA[0][1] - lineA[1][1]));
					float overlap = (float)Math.sqrt((lineA[0][0] - measured[0]) * (lineA[0][0] - measured[0]) + (lineA[0][1] - measured[1]) * (lineA[0][1] - measured[1]));
				
					float feed = overlap / total;
					// Converts the hit to a distance from the track start, using the stored
					// segment length scaled by the fraction along the segment.
					impact[length] = lengthUpTo(start) + segments[start][7] * feed;
				
					// A hit equal to the previous one, such as at a shared vertex, does not
					// advance the count.
					if(impact[0] != impact[1])
					{
						length++;
					}

					if(length == 2)
					{
						// Results are always ordered start then end.
						if(impact[0] > impact[1])
						{
							float hold = impact[0];
						
							impact[0] = impact[1];
							impact[1] = hold;
						}
						
						into[0] = impact[0];
						into[1] = impact[1];
						
						return true;
					}
				}
			}
		}
		
		// With a single crossing, the other end of the overlap is the track start or end,
		// whichever lies inside the polygon.
		if(length == 1)
		{
			if(Geometry.pointInPolygon(
				new float[]{segments[0][0], segments[0][2]},
				polygon
			))
			{
				impact[1] = impact[0];
				impact[0] = 0;
			}
			else if(Geometry.pointInPolygon(
				new float[]{segments[segments.length - 1][0], segments[segments.length - 1][2]},
				polygon)
			)
			{
				impact[1] = this.length;
			}
			else
			{
				impact[0] = 0;
			}
		}
		
		into[0] = impact[0];
		into[1] = impact[1];
		
		if(length != 0)
		{
			return true;
		}
				
		return false;
	}

    /**
     * Translate a XZ position to the closest point on the track.
     *
     * @param target Modified to be the new position.
     *
     * @return The length upto this position.
     */
	public final float snapToTrack(float[] target)
	{
		float closest = Float.MAX_VALUE;
		int index = 0;
		
		for(int i = 0; i < segments.length; i++)
		{
			// Nearest pose is picked by Manhattan distance in XZ.
			float distance = Math.abs(segments[i][0] - target[0]) + Math.abs(segments[i][2] - target[2]);
				
			if(closest > distance)
			{
				closest = distance;
				index = i;
			}
		}

		float below = 0;
		
		if(index > 0)
		{
			// Searches from the pose before to the pose after the nearest one, since the closest
			// point may lie on either adjacent segment.
			below = lengthUpTo(index - 1);
		}
		else
		{
			below = lengthUpTo(index);
		}
		
		float above = 0;
			
		if(index == segments.length - 1)
		{
			above = lengthUpTo(index);
		}
		else
		{
			above = lengthUpTo(index + 1);
		}
		
		closest = Float.MAX_VALUE;
		
		float exact = 0.0f;
		// Search step in track length units; finer values cost more frame evaluations.
		float fraction = 0.05f;
		
		while(below < above)
		{
			float[][] frame = getFrameAtDistance(below);
			
			if(closest > Math.abs(frame[0][0] - target[0]) + Math.abs(frame[0][2] - target[2]))
			{
				closest = Math.abs(frame[0][0] - target[0]) + Math.abs(frame[0][2] - target[2]);
				exact = below;
			}
			
			below += fraction;
		}
		
		float[][] frame = getFrameAtDistance(exact);
		
		target[0] = frame[0][0];
		target[2] = frame[0][2];
		
		return exact;
	}

    /**
     * Wrapper around {@link #getFrame} which accepts a distance from the track start.
     *
     * @param length The distance from the track start.
     *
     * @return The position + rotation.
     */
	public final float[][] getFrameAtDistance(float length)
	{
		float[] place = locateByDistance(length);
		
		return getFrame((int)place[0], place[1]);
	}

	/**
	 * Find the length of the track section up to but not including a specific segment.
	 *
	 * @param segment The 0-based segment index.
	 *
	 * @return The length upto the segment.
	 */
	private float lengthUpTo(int segment)
	{
		float distance = 0;
		
		for(int i = 0; i < segment; i++)
		{
			distance += segments[i][7];
		}
		
		return distance;
	}
}
