/*
 * Resolves discovered network services one at a time. Each run takes the head of the pending list,
 * sets the resolving flag and hands the entry to NsdManager with a ServiceResolver. That resolver
 * shares the same stopped and resolving flags, seen set, device list and callbacks. If starting
 * the resolve fails, the run clears the flag and posts callbacks[0] on the main handler.
 */
package app.billing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public final class ResolveNextService implements Runnable {
  public final AtomicBoolean stopped;
  public final List pending;
  public final AtomicBoolean resolving;
  public final NsdManager nsdManager;
  public final Set seen;
  public final Runnable[] callbacks;
  public final JSONArray devices;
  public final PrinterBridge bridge;
  public ResolveNextService(PrinterBridge bridge, AtomicBoolean stopped, AtomicBoolean resolving, ArrayList pending, NsdManager nsdManager, Runnable[] callbacks, HashSet seen, JSONArray devices) {
    this.bridge = bridge;
    this.stopped = stopped;
    this.resolving = resolving;
    this.pending = pending;
    this.nsdManager = nsdManager;
    this.callbacks = callbacks;
    this.seen = seen;
    this.devices = devices;
  }
  @Override public void run() {
    // Resolve one service at a time
    if (!stopped.get() && !resolving.get() && !pending.isEmpty()) {
      // Removing index 0 handles entries in the order they were queued. Setting the resolving flag
      // blocks any other run from starting a second resolve until the flag is cleared.
      NsdServiceInfo info = (NsdServiceInfo) pending.remove(0);
      resolving.set(true);
      // If resolveService throws, the flag is reset and callbacks[0] is posted, so the queue is
      // not left stuck with resolving set.
      try { nsdManager.resolveService(info, new ServiceResolver(bridge, resolving, callbacks, stopped, seen, devices)); }
      catch (Exception e) { resolving.set(false); bridge.mainHandler.post(callbacks[0]); }
    }
  }
}
