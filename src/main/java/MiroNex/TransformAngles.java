/*
 * Holds a translation and a rotation quaternion and rebuilds an M3G Transform from them after
 * every change. It also tracks Euler angles, reduced with % 360, for incremental rotation. Setters
 * that take a quaternion derive the angles through Geometry.toEuler, while rotateX and rotateY
 * change one angle and rebuild the quaternion through Geometry.eulerToQuaternion. Arrays passed in
 * or returned are held by reference, so editing them outside changes state without rebuilding the
 * transform.
 */
package MiroNex;

import javax.microedition.m3g.Transform;

public final class TransformAngles
{
    private float angleX;
    private float angleY;
    private float angleZ;
    private float[] quaternion = {
        0.0F, 0.0F, 0.0F, 1.0F
    };
    private float[] translation = {
        0.0F, 0.0F, 0.0F
    };
    private Transform transform;

    public TransformAngles()
    {
        transform = new Transform();
        rebuild();
    }

    public final void setEuler(float x, float y, float z)
    {
        // Passing through setQuaternion means the stored angles come from converting the
        // quaternion back, not from x, y and z directly.
        quaternion = Geometry.eulerToQuaternion(x, y, z);
        setQuaternion(quaternion);
        rebuild();
    }

    public final void setTranslation(float vec[])
    {
        translation = vec;
        rebuild();
    }

    public final void setTranslationY(float x)
    {
        translation[1] = x;
        rebuild();
    }

    public final void setQuaternion(float quat[])
    {
        quaternion = quat;
        float euler[] = new float[3];
        Geometry.toEuler(quat, euler);
        // Float % keeps the sign; for example, -370 becomes -10.
        angleX = euler[0] % 360F;
        angleY = euler[1] % 360F;
        angleZ = euler[2] % 360F;
        rebuild();
    }

    public final void set(float trans[], float quat[])
    {
        translation = trans;
        quaternion = quat;
        float euler[] = new float[3];
        Geometry.toEuler(quat, euler);
        angleX = euler[0] % 360F;
        angleY = euler[1] % 360F;
        angleZ = euler[2] % 360F;
        rebuild();
    }

    public final void rotateX(float delta)
    {
        angleX += delta;
        angleX %= 360F;
        quaternion = Geometry.eulerToQuaternion(angleX, angleY, angleZ);
        rebuild();
    }

    public final void rotateY(float delta)
    {
        angleY += delta;
        angleY %= 360F;
        quaternion = Geometry.eulerToQuaternion(angleX, angleY, angleZ);
        rebuild();
    }

    private void rebuild()
    {
        // Translation is applied after the rotation in the resulting matrix, so the object turns
        // about its own origin and is then placed.
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postRotateQuat(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
    }

    public final float[] getQuaternion()
    {
        return quaternion;
    }

    public final float[] getTranslation()
    {
        return translation;
    }

    public final Transform getTransform()
    {
        return transform;
    }

    /**
     * Returns a new Transform holding only the rotation, without the translation.
     */
    public final Transform createTransform()
    {
        Transform tr = new Transform();
        tr.postRotateQuat(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
        return tr;
    }
}
