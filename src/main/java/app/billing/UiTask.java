/*
 * Main-thread step chosen by kind: 0 shows a printer result, 1 passes safety-backup JSON to the
 * page, and any other kind opens a checkout URI in an outside app. Both page-facing kinds first
 * check that the activity is still running and its WebView still exists.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brilerel.billingoffline.MainActivity;

import org.json.JSONObject;

public final class UiTask implements Runnable {
        public final int kind;
        public final Object first, second;
        public UiTask(Object first, Object second, int kind) {
            this.kind = kind; this.first = first; this.second = second;
        }
        @Override public void run() { switch (kind) {
            case 0: {
                MainActivity t = (MainActivity) first; JSONObject r = (JSONObject) second;
                if (t.webView != null && !t.isFinishing() && !t.isDestroyed()) {
                    // A failure with no printerId, read as 0 when absent, appears as a native
                    // dialog with the result's error or a default message. Every other result,
                    // whether success or a particular printer's error, goes to
                    // BillingPrinterReply.
                    if (r.optLong("printerId") == 0 && !r.optBoolean("ok"))
                        new AlertDialog.Builder(t).setMessage(r.optString("error", "Printing stopped. Your saved bill is retained.")).setPositiveButton("OK", null).show();
                    else t.webView.evaluateJavascript("window.BillingPrinterReply&&window.BillingPrinterReply(" + r + ")", null);
                }
                return; }
            case 1: {
                MainActivity t = (MainActivity) first; String json = (String) second;
                // Unlike kind 0, this also requires the active flag, so the reply is dropped while
                // a page outside the bundled assets is loaded.
                if (t.webView != null && t.active && !t.isFinishing() && !t.isDestroyed())
                    t.webView.evaluateJavascript("window.BillingSafetyBackupReply&&window.BillingSafetyBackupReply(" + json + ")", null);
                return; }
            default: {
        WebBridge bridge = (WebBridge) first; Uri uri = (Uri) second; Context activity = bridge.activity;
        // ACTION_VIEW leaves the choice of app to the system; if none can handle the URI, the
        // exception is caught and a toast is shown.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception error) { Toast.makeText(activity, "No browser can open checkout", Toast.LENGTH_LONG).show(); }
        return; }
        }}
    }
