/*
 * Waits for the system's answer to one USB permission request. A matching broadcast unregisters
 * this receiver and clears the bridge's usbReceiver, so another request can begin. If permission
 * was granted, the saved request is sent through handleRequest again. Otherwise an error is sent
 * for it.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.json.JSONObject;

public final class UsbPermissionReceiver extends BroadcastReceiver {
  public final PrinterBridge owner; public final String permissionAction; public final JSONObject request;
  public UsbPermissionReceiver(PrinterBridge owner, String permissionAction, JSONObject request) { this.owner = owner; this.permissionAction = permissionAction; this.request = request; }
  @Override public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Broadcasts with another action are ignored, and the receiver stays registered.
    if (!permissionAction.equals(action)) return;
    try { owner.activity.unregisterReceiver(this); } catch (Exception ignored) {}
    owner.usbReceiver = null;
    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
    if (granted) owner.handleRequest(request.toString());
    else owner.sendResult(request, null, "USB permission was not granted.");
  }
}
