/**
 * A flag that threads wait on: set stores it and wakes one waiter, and await returns at once if it
 * is set or else waits (zero means no timeout) until it becomes true.
 */
public final class Signal {
  public Signal(Application application) {
  }

  public final synchronized void set(boolean val) {
    signaled = val;
    notify();
  }

  public final synchronized boolean await(int interval) {
    if (signaled == true) {
      // Already signaled
      return signaled;
    }

    // Keep waiting until signaled
    do {
      try {
        wait(interval);
      } catch (InterruptedException e) {
        // Ignore
      }
    } while (signaled == false);

    return signaled;
  }

  public boolean signaled = false;
}
