/*
 * Settles a JavaScript alert or confirm from a dialog button. Kind 1 cancels, so the page's
 * confirm() returns false, while kind 0 and every other kind confirm.
 */
package app.billing;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
        public final JsResult result; public final int kind;
        public JsResultClickListener(JsResult result, int kind) { this.result = result; this.kind = kind; }
        @Override public void onClick(DialogInterface d, int w) {
            switch (kind) {
                case 0: result.confirm(); return;
                case 1: result.cancel(); return;
                default: result.confirm(); return;
            }
        }
    }
