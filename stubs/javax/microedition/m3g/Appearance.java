/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    public void setTexture(int index, Texture2D texture)
    {
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
    }
}
