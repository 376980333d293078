/*
 * Small UI or cleanup step chosen by kind: 0 warns about the license and dispatches
 * billing-native-license-invalid in the page, 1 shows a toast and recreates the activity after the
 * renderer is lost, 2 reports an oversized export, and 3 and above close a network or Bluetooth
 * socket.
 */
package app.billing;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import com.brilerel.billingoffline.MainActivity;

import java.net.Socket;

public final class UiAction implements Runnable {
        public final int kind;
        public final Object target;
        public UiAction(Object target, int kind) { this.kind = kind; this.target = target; }
        @Override public void run() { switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                Toast.makeText(activity, "Activate or renew your license. Your records and backup remain available.", Toast.LENGTH_LONG).show();
                // The event is dispatched only while a WebView exists; the toast is shown either
                // way.
                if (activity.webView != null) activity.webView.evaluateJavascript("window.dispatchEvent(new Event(\"billing-native-license-invalid\"))", null);
                return; }
            case 1: {
                Activity activity = ((BillingWebViewClient) target).activity;
                Toast.makeText(activity, "The display was restarted. Your saved records are retained.", Toast.LENGTH_LONG).show();
                activity.recreate();
                return; }
            case 2:
                Toast.makeText(((WebBridge) target).activity, "Export is too large. Export smaller reports or use Windows.", Toast.LENGTH_LONG).show();
                return;
            // Close failures are caught so the runnable does not throw. Kind 3 expects a Socket,
            // and every other kind a BluetoothSocket.
            case 3: { try { ((Socket) target).close(); } catch (Exception ignored) {} return; }
            default: { try { ((BluetoothSocket) target).close(); } catch (Exception ignored) {} return; }
        }}
    }
