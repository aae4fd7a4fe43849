/*
 * Stand-in for the activation/billing SDK that unnamed.WorkerThread belongs to: its trace, which
 * keeps the last mark made.
 */
package unnamed;

public final class Trace
{
    public static int lastMark;

    public static void mark(int mark)
    {
        lastMark = mark;
    }
}
