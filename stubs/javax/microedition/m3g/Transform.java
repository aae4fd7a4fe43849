/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major; the post* methods multiply on the right (M = M * T), as in M3G. */
public class Transform
{
    private final float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for(int i = 0; i < 16; i++)
        {
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        for(int r = 0; r < 4; r++)
        {
            m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
        }
    }

    /** Rotation by the quaternion (qx, qy, qz, qw), normalized first. */
    public void postRotateQuat(float qx, float qy, float qz, float qw)
    {
        float n = (float)Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        float x = qx / n, y = qy / n, z = qz / n, w = qw / n;
        float[] rot = {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)
        };
        for(int r = 0; r < 4; r++)
        {
            float a = m[r * 4], b = m[r * 4 + 1], c = m[r * 4 + 2];
            for(int col = 0; col < 3; col++)
            {
                m[r * 4 + col] = a * rot[col] + b * rot[3 + col] + c * rot[6 + col];
            }
        }
    }

    /** Replaces each 4-component vector of the array with M times it. */
    public void transform(float[] vectors)
    {
        for(int i = 0; i + 3 < vectors.length; i += 4)
        {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for(int r = 0; r < 4; r++)
            {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }
}
