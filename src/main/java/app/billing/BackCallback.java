/*
 * Handles the page's answer to a back press: unless the script returned the string true, the
 * WebView goes back in its history or, with no history left, a dialog asks whether to close the
 * activity.
 */
package app.billing;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import com.brilerel.billingoffline.MainActivity;

public final class BackCallback implements ValueCallback {
        public final MainActivity activity;
        public BackCallback(MainActivity activity) { this.activity = activity; }
        @Override public void onReceiveValue(Object value) {
            String result = (String) value;
            // A null or any other value counts as not handled by the page. If the WebView field
            // has been cleared, the press does nothing.
            if (!"true".equals(result) && activity.webView != null) {
                if (activity.webView.canGoBack()) activity.webView.goBack();
                else new AlertDialog.Builder(activity)
                        .setMessage("Close Billing? Export a backup regularly; records are stored on this device only.")
                        .setPositiveButton("Close", new FinishClickListener(activity, 1)).setNegativeButton("Stay", null).show();
            }
        }
    }
