/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

/** Keeps its userID and the objects loaded together with it, which find searches. */
public abstract class Object3D
{
    int userID;
    Object3D[] loadedWith = {this};

    public Object3D find(int userID)
    {
        for(int i = 0; i < loadedWith.length; i++)
        {
            if(loadedWith[i].userID == userID)
            {
                return loadedWith[i];
            }
        }
        return null;
    }

    /** There is nothing to animate: no geometry is kept. */
    public void animate(int time)
    {
    }
}
