/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public void setCulling(int mode)
    {
    }
}
