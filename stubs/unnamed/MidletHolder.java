/* Stand-in for the activation/billing SDK that unnamed.WorkerThread belongs to: keeps the MIDlet. */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MidletHolder
{
    private static MIDlet midlet;

    public static void setMidlet(MIDlet m)
    {
        midlet = m;
    }
}
