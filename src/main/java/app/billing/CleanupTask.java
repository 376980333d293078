/*
 * Runs on the main thread after the print adapter wrapper finishes; every mode (0, 1 or any other)
 * closes the bridge's open print document.
 */
package app.billing;

public final class CleanupTask implements Runnable {
  public final int mode; public final GuardedPrintAdapter wrapper;
  public CleanupTask(GuardedPrintAdapter wrapper, int mode) { this.mode=mode; this.wrapper=wrapper; }
  @Override public final void run() {
    switch (mode) {
      case 0 -> {
        wrapper.client.owner.closeDocument();
      }
      case 1 -> {
        wrapper.client.owner.closeDocument();
      }
      default -> {
        wrapper.client.owner.closeDocument();
      }
    }
  }
}
