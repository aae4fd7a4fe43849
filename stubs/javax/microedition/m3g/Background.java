/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

/** Holds the colour that Graphics3D.clear fills the target with. */
public class Background extends Object3D
{
    int color;

    public void setColor(int argb)
    {
        color = argb;
    }
}
