/*
 * Stand-in for the activation/billing SDK that unnamed.WorkerThread belongs to: its purchase
 * calls, which buy nothing.
 */
package unnamed;

public final class Pickup
{
    public static void pickup(int item)
    {
    }

    public static void indicatorNumber(String number)
    {
    }
}
