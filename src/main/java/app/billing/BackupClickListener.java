/*
 * When tapped, starts the page's backup function, unless an element with id mbg exists; in that
 * case it shows the page's toast asking the user to close that window first.
 */
package app.billing;

import android.view.View;

import com.brilerel.billingoffline.MainActivity;

public final class BackupClickListener implements View.OnClickListener {
        public final MainActivity activity;
        public BackupClickListener(MainActivity activity) { this.activity = activity; }
        @Override public void onClick(View v) {
            // The script checks that each function exists before calling it, so a page without
            // them ignores the tap.
            if (activity.webView != null) activity.webView.evaluateJavascript(
                "if(document.getElementById('mbg')){if(typeof toast==='function')toast('Close the open window first.')}else if(typeof backup==='function')backup()",
                null);
        }
    }
