/*
 * Takes the result of resolving one discovered service. On failure it clears busy and posts the
 * resolve-next callback from the shared holder, so the next queued service can be tried. On
 * success it posts a ResolveResultHandler with the shared state to the main thread and does not
 * clear busy here.
 */
package app.billing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public final class ServiceResolver implements NsdManager.ResolveListener {
  public final PrinterBridge owner; public final AtomicBoolean busy; public final Runnable[] callbacks; public final Set seen; public final JSONArray results; public final AtomicBoolean finished;
  public ServiceResolver(PrinterBridge owner, AtomicBoolean busy, Runnable[] callbacks, AtomicBoolean finished, Set seen, JSONArray results) { this.owner = owner; this.busy = busy; this.callbacks = callbacks; this.finished = finished; this.seen = seen; this.results = results; }
  @Override public final void onResolveFailed(NsdServiceInfo info, int errorCode) { busy.set(false); owner.mainHandler.post(callbacks[0]); }
  @Override public final void onServiceResolved(NsdServiceInfo info) { owner.mainHandler.post(new ResolveResultHandler(this, finished, info, seen, results, busy, callbacks)); }
}
