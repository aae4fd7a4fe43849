/*
 * Stand-in for the activation/billing SDK that unnamed.WorkerThread belongs to: the task the
 * worker checks. It decodes nothing.
 */
package unnamed;

public final class SceneNode
{
    /** False when either is null, else whether they are equal. */
    public static boolean matches(String a, String b)
    {
        return a != null && b != null && a.equals(b);
    }

    /** Returns its argument unchanged. */
    public String resolve(String s)
    {
        return s;
    }
}
