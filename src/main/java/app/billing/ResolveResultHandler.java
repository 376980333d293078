/*
 * Handles one resolved network service for a ServiceResolver. Unless discovery is done or the
 * bridge is closed, it adds the host as a device entry, then clears the resolving flag and posts
 * callbacks[0] on the main handler. An exception while building the entry is ignored, and the flag
 * is still cleared.
 */
package app.billing;

import android.net.nsd.NsdServiceInfo;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResolveResultHandler implements Runnable {
  public final ServiceResolver resolver;
  public final NsdServiceInfo serviceInfo;
  public final AtomicBoolean done;
  public final Set seen;
  public final JSONArray devices;
  public final AtomicBoolean resolving;
  public final Runnable[] callbacks;
  public ResolveResultHandler(ServiceResolver resolver, AtomicBoolean done, NsdServiceInfo serviceInfo, Set seen, JSONArray devices, AtomicBoolean resolving, Runnable[] callbacks) {
    this.resolver = resolver;
    this.done = done;
    this.serviceInfo = serviceInfo;
    this.seen = seen;
    this.devices = devices;
    this.resolving = resolving;
    this.callbacks = callbacks;
  }
  @Override public void run() {
    PrinterBridge owner = resolver.owner;
    try {
      // Once discovery is over, stop without scheduling the next resolve
      if (done.get() || owner.closed) {
        // Returning here also skips the flag reset below, so resolving stays true and
        // ResolveNextService starts no further resolves.
        return;
      }
      String address = serviceInfo.getHost().getHostAddress();
      if (BillingLicense.isPrivateIpv4(address) && seen.add(address + ":" + serviceInfo.getPort())) {
        // Service types that contain _ipp are tagged as the system transport with a print-service
        // note. All other types are tagged as tcp.
        devices.put(new JSONObject().put("id", address).put("name", serviceInfo.getServiceName())
          .put("host", address).put("port", serviceInfo.getPort())
          .put("transport", serviceInfo.getServiceType().contains("_ipp") ? "system" : "tcp")
          .put("note", serviceInfo.getServiceType().contains("_ipp") ? "Use Android / Canon print service" : "Network print service; confirm ESC/POS support"));
      }
    } catch (Exception ignore) { }
    // This is reached even when building the entry throws, so a failed entry still clears the flag
    // and posts callbacks[0].
    resolving.set(false);
    owner.mainHandler.post(callbacks[0]);
  }
}
