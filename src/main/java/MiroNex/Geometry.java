package MiroNex;

import java.util.Random;

/**
 * Geometry, the vector, quaternion and ground-plane math shared by the paths, the terrain and the
 * camera.
 * Quaternions are float[]{x, y, z, w}. Euler angles are in degrees and applied in Y, X, Z order
 * (q = qY · qX · qZ): a yaw about Y, then a tilt about the turned X axis, then a roll. Models and
 * cameras face −Z, turned by their quaternion.
 */
public final class Geometry
{
	private static final Random random = new Random();

	private Geometry()
	{
	}

	/**
	 * Build a quaternion from Euler angles in degrees (Y, X, Z order).
	 */
	public static float[] eulerToQuaternion(float x, float y, float z)
	{
		double hx = Math.toRadians(x) / 2, hy = Math.toRadians(y) / 2, hz = Math.toRadians(z) / 2;
		double cx = Math.cos(hx), sx = Math.sin(hx);
		double cy = Math.cos(hy), sy = Math.sin(hy);
		double cz = Math.cos(hz), sz = Math.sin(hz);

		return new float[]{
			(float)(sx * cy * cz + cx * sy * sz),
			(float)(cx * sy * cz - sx * cy * sz),
			(float)(cx * cy * sz - sx * sy * cz),
			(float)(cx * cy * cz + sx * sy * sz)
		};
	}

	/**
	 * Write the Euler angles in degrees (Y, X, Z order) of a quaternion into out; the inverse of
	 * {@link #eulerToQuaternion}. The quaternion need not be of unit length.
	 */
	public static void toEuler(float[] q, float[] out)
	{
		double x = q[0], y = q[1], z = q[2], w = q[3];
		// Rotation matrix entries, kept homogeneous so a scaled quaternion gives the same angles.
		double m13 = 2 * (x * z + w * y);
		double m33 = w * w - x * x - y * y + z * z;
		double m23 = 2 * (y * z - w * x);
		double m21 = 2 * (x * y + w * z);
		double m22 = w * w - x * x + y * y - z * z;
		double cosX = Math.sqrt(m13 * m13 + m33 * m33);

		out[0] = (float)Math.toDegrees(Math.atan2(-m23, cosX));

		if (cosX > 1e-6 * (x * x + y * y + z * z + w * w))
		{
			out[1] = (float)Math.toDegrees(Math.atan2(m13, m33));
			out[2] = (float)Math.toDegrees(Math.atan2(m21, m22));
		}
		else
		{
			// Tilted straight up or down: yaw and roll turn about one axis, so all goes to yaw.
			double m31 = 2 * (x * z - w * y);
			double m11 = w * w + x * x - y * y - z * z;

			out[1] = (float)Math.toDegrees(Math.atan2(-m31, m11));
			out[2] = 0;
		}
	}

	/**
	 * Hamilton product a · b: the rotation b followed by a.
	 */
	public static float[] multiplyQuaternion(float[] a, float[] b)
	{
		return new float[]{
			a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
			a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
			a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
			a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
		};
	}

	/**
	 * Spherical interpolation from q1 (t = 0) to q2 (t = 1) along the shorter arc.
	 */
	public static float[] slerp(float[] q1, float[] q2, float t)
	{
		double dot = q1[0] * q2[0] + q1[1] * q2[1] + q1[2] * q2[2] + q1[3] * q2[3];
		double sign = 1;

		if (dot < 0)
		{
			dot = -dot;
			sign = -1;
		}

		double from, to;

		if (dot > 0.9995)
		{
			// Nearly equal: a straight blend, normalised below.
			from = 1 - t;
			to = t;
		}
		else
		{
			double angle = Math.acos(dot);
			double sin = Math.sin(angle);

			from = Math.sin((1 - t) * angle) / sin;
			to = Math.sin(t * angle) / sin;
		}

		to *= sign;

		float[] result = new float[4];
		double norm = 0;

		for (int i = 0; i < 4; i++)
		{
			result[i] = (float)(from * q1[i] + to * q2[i]);
			norm += result[i] * result[i];
		}

		norm = Math.sqrt(norm);

		for (int i = 0; i < 4; i++)
		{
			result[i] /= norm;
		}

		return result;
	}

	/**
	 * The orientation q turned by Euler angles in degrees about the world axes (the turn is
	 * premultiplied, as CameraRig.faceDirection does).
	 */
	public static float[] offsetAlong(float[] eulerDegrees, float[] q)
	{
		return multiplyQuaternion(eulerToQuaternion(eulerDegrees[0], eulerDegrees[1], eulerDegrees[2]), q);
	}

	/**
	 * Rotate vector v by quaternion q (need not be of unit length).
	 */
	private static float[] rotate(float[] q, float vx, float vy, float vz)
	{
		float[] p = multiplyQuaternion(multiplyQuaternion(q, new float[]{vx, vy, vz, 0}),
			new float[]{-q[0], -q[1], -q[2], q[3]});
		float norm = q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3];

		return new float[]{p[0] / norm, p[1] / norm, p[2] / norm};
	}

	/**
	 * A new position: pos moved d along the facing of q (−Z turned by q).
	 */
	public static float[] project(float[] pos, float[] q, float d)
	{
		float[] facing = rotate(q, 0, 0, -1);

		return new float[]{pos[0] + facing[0] * d, pos[1] + facing[1] * d, pos[2] + facing[2] * d};
	}

	/**
	 * Distance between two 3D points.
	 */
	public static float distance(float[] a, float[] b)
	{
		float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];

		return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Component-wise linear interpolation, a at t = 0 and b at t = 1, into a new array.
	 */
	public static float[] lerp(float[] a, float[] b, float t)
	{
		float[] result = new float[a.length];

		for (int i = 0; i < a.length; i++)
		{
			result[i] = a[i] + (b[i] - a[i]) * t;
		}

		return result;
	}

	/**
	 * A new vector {x, y, z}.
	 */
	public static float[] makeVector(float x, float y, float z)
	{
		return new float[]{x, y, z};
	}

	/**
	 * Whether the closed 2D segments a and b cross; if so the crossing point is written into out.
	 * Parallel segments never cross.
	 */
	public static boolean intersectSegments(float[][] a, float[][] b, float[] out)
	{
		double rx = a[1][0] - a[0][0], ry = a[1][1] - a[0][1];
		double sx = b[1][0] - b[0][0], sy = b[1][1] - b[0][1];
		double denom = rx * sy - ry * sx;

		if (denom == 0)
		{
			return false;
		}

		double qx = b[0][0] - a[0][0], qy = b[0][1] - a[0][1];
		double t = (qx * sy - qy * sx) / denom;
		double u = (qx * ry - qy * rx) / denom;

		if (t < 0 || t > 1 || u < 0 || u > 1)
		{
			return false;
		}

		out[0] = (float)(a[0][0] + t * rx);
		out[1] = (float)(a[0][1] + t * ry);

		return true;
	}

	/**
	 * Whether point {x, z} lies inside the polygon of {x, z} points (even-odd rule).
	 */
	public static boolean pointInPolygon(float[] point, float[][] polygon)
	{
		boolean inside = false;

		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++)
		{
			float[] pi = polygon[i], pj = polygon[j];

			if ((pi[1] > point[1]) != (pj[1] > point[1])
				&& point[0] < (pj[0] - pi[0]) * (point[1] - pi[1]) / (pj[1] - pi[1]) + pi[0])
			{
				inside = !inside;
			}
		}

		return inside;
	}

	/**
	 * Whether 2D point a comes no later than b going round centre by angle (ties count as true).
	 */
	public static boolean compareDepth(float[] a, float[] b, float[] centre)
	{
		return Math.atan2(a[1] - centre[1], a[0] - centre[0]) <= Math.atan2(b[1] - centre[1], b[0] - centre[0]);
	}

	/**
	 * The ground points {x, z} near-left, near-right, far-right and far-left of the view from pos
	 * with orientation q, looking down −Z with a horizontal field of view in degrees.
	 */
	public static float[][] buildFrustum(float[] pos, float[] q, float fovDegrees, float near, float far)
	{
		float spread = (float)Math.tan(Math.toRadians(fovDegrees) / 2);
		float[][] local = {
			{-near * spread, -near},
			{near * spread, -near},
			{far * spread, -far},
			{-far * spread, -far}
		};
		float[][] result = new float[4][];

		for (int i = 0; i < 4; i++)
		{
			float[] p = rotate(q, local[i][0], 0, local[i][1]);

			result[i] = new float[]{pos[0] + p[0], pos[2] + p[2]};
		}

		return result;
	}

	/**
	 * Arc sine in radians.
	 */
	public static double arcSin(double x)
	{
		return Math.asin(x);
	}

	/**
	 * A random integer from min to max, both included.
	 */
	public static int randomInt(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}
}
