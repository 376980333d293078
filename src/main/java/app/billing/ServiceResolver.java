package app.billing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Bridges one NSD resolve back to the main thread. The callbacks sit in a one-slot array so the
 * failure action can be assigned after this listener is built.
 */
public final class ServiceResolver implements NsdManager.ResolveListener {
  public final PrinterBridge owner; public final AtomicBoolean busy; public final Runnable[] failureCallbacks; public final Set seen; public final JSONArray results; public final AtomicBoolean resolved;
  public ServiceResolver(PrinterBridge owner, AtomicBoolean busy, Runnable[] failureCallbacks, AtomicBoolean resolved, Set seen, JSONArray results) { this.owner = owner; this.busy = busy; this.failureCallbacks = failureCallbacks; this.resolved = resolved; this.seen = seen; this.results = results; }
  /**
   * A failed resolve clears busy first, so the posted failure action sees the resolver as free.
   */
  @Override public final void onResolveFailed(NsdServiceInfo info, int errorCode) { busy.set(false); owner.mainHandler.post(failureCallbacks[0]); }
  /**
   * Results are handled on the main thread, with the same shared flags and collections as the rest
   * of the search.
   */
  @Override public final void onServiceResolved(NsdServiceInfo info) { owner.mainHandler.post(new ResolveResultHandler(this, resolved, info, seen, results, busy, failureCallbacks)); }
}
