/*
 * Stand-in for the activation/billing SDK that unnamed.WorkerThread belongs to: its session,
 * which holds no key, so the activation check is always refused.
 */
package unnamed;

public final class Session
{
    public static final Session instance = new Session();

    public String currentKey()
    {
        return null;
    }
}
