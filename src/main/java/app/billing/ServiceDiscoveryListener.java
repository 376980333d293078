/*
 * Takes NSD discovery callbacks for one service type during a Wi-Fi printer search. Only found
 * services are acted on. Each is posted to the main thread as WorkItem mode 3 with the search's
 * shared finished flag, found list and resolve-next holder, so the list is handled on one thread.
 * Start, stop, loss and failure callbacks do nothing.
 */
package app.billing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
  public final PrinterBridge owner; public final AtomicBoolean finished; public final List foundServices; public final Runnable[] callbacks;
  public ServiceDiscoveryListener(PrinterBridge owner, AtomicBoolean finished, ArrayList foundServices, Runnable[] callbacks) { this.owner = owner; this.finished = finished; this.foundServices = foundServices; this.callbacks = callbacks; }
  @Override public final void onDiscoveryStarted(String serviceType) {}
  @Override public final void onDiscoveryStopped(String serviceType) {}
  @Override public final void onServiceFound(NsdServiceInfo info) { owner.mainHandler.post(new WorkItem(finished, foundServices, info, callbacks, 3)); }
  @Override public final void onServiceLost(NsdServiceInfo info) {}
  @Override public final void onStartDiscoveryFailed(String serviceType, int errorCode) {}
  @Override public final void onStopDiscoveryFailed(String serviceType, int errorCode) {}
}
