package unnamed;

/**
 * Runs one SceneNode task on its own thread.
 */
public final class WorkerThread extends Thread {
  private SceneNode task = null;
  
  public WorkerThread(SceneNode task) {
    super();
    this.task = task;
  } 

  public final void run() {
    Trace.mark(19);
    Pickup.pickup(0);
    // The indicator is set and trace 5 marked only when the session's current key matches the
    // task's resolved value.
    if (SceneNode.matches(Session.instance.currentKey(), task.resolve(""))) {
      Pickup.indicatorNumber(task.resolve(""));
      Trace.mark(5);
    } else {
      Trace.mark(6);
    }
  }
}
