/*
 * Ends a device search at most once. The first run sets the shared finished flag, runs the cleanup
 * and removes it from the bridge's pending searches. Unless the bridge is closed, it then sends
 * the collected devices with a Wi-Fi note as the result for the request.
 */
package app.billing;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiscoveryFinisher implements Runnable {
  public final JSONObject request;
  public final Runnable cleanup;
  public final AtomicBoolean finished;
  public final JSONArray devices;
  public final PrinterBridge bridge;
  public DiscoveryFinisher(PrinterBridge bridge, AtomicBoolean finished, WorkItem cleanup, JSONObject request, JSONArray devices) {
    this.bridge = bridge;
    this.finished = finished;
    this.cleanup = cleanup;
    this.request = request;
    this.devices = devices;
  }
  @Override public void run() {
    // compareAndSet lets only the first caller through, so later runs of this finisher do nothing.
    if (finished.compareAndSet(false, true)) {
      cleanup.run();
      bridge.pendingSearches.remove(cleanup);
      if (!bridge.closed) {
        try {
          JSONObject payload = new JSONObject().put("devices", devices)
            .put("note", "Printers must be on the same Wi-Fi. You can enter a private IP manually.");
          bridge.sendResult(request, payload, null);
        } catch (Exception e) { }
      }
    }
  }
}
