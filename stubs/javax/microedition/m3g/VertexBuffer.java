/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
    }

    public void setDefaultColor(int argb)
    {
    }
}
