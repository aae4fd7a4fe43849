/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

/** An animation track; Loader reads its duration from the M3G file. */
public class KeyframeSequence extends Object3D
{
    int duration;

    KeyframeSequence()
    {
    }

    public int getDuration()
    {
        return duration;
    }
}
