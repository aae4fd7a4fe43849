/*
 * Stand-in for the activation/billing SDK that unnamed.WorkerThread belongs to: its hook on the
 * game canvas, which starts the activation check on a WorkerThread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CanvasHook
{
    public static void attach(Canvas canvas)
    {
        new WorkerThread(new SceneNode()).start();
    }
}
