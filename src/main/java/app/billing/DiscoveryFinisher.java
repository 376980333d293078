package app.billing;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ends a discovery and reports the collected devices.
 */
public final class DiscoveryFinisher implements Runnable {
  public final JSONObject callback;
  public final Runnable onDone;
  public final AtomicBoolean finished;
  public final JSONArray devices;
  public final PrinterBridge manager;
  public DiscoveryFinisher(PrinterBridge bridge, AtomicBoolean finished, WorkItem cleanup, JSONObject callback, JSONArray devices) {
    manager = bridge;
    this.finished = finished;
    onDone = cleanup;
    this.callback = callback;
    this.devices = devices;
  }
  @Override public void run() {
    PrinterBridge manager = this.manager;
    AtomicBoolean finished = this.finished;
    Runnable cleanup = onDone;
    JSONObject command = callback;
    JSONArray list = devices;
    // The compare-and-set lets only the first caller finish, so cleanup and the result happen
    // exactly once.
    if (finished.compareAndSet(false, true)) {
      cleanup.run();
      manager.pendingSearches.remove(cleanup);
      // After the bridge is closed, cleanup still runs but no result is sent.
      if (!manager.closed) {
        try {
          JSONObject payload = new JSONObject().put("devices", list)
            .put("note", "Printers must be on the same Wi-Fi. You can enter a private IP manually.");
          manager.sendResult(command, payload, null);
        } catch (Exception e) { }
      }
    }
  }
}
