/*
 * Cancels the pending JavaScript dialog result when its native dialog is dismissed by back or an
 * outside tap. Kinds 0 and 1 cancel a plain JsResult. Any other kind first casts to
 * JsPromptResult, so it must be given a prompt's result.
 */
package app.billing;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
        public final JsResult result; public final int kind;
        public JsResultCancelListener(JsResult result, int kind) { this.result = result; this.kind = kind; }
        @Override public void onCancel(DialogInterface dialog) {
            switch (kind) {
                case 0: result.cancel(); return;
                case 1: result.cancel(); return;
                default: ((JsPromptResult) result).cancel(); return;
            }
        }
    }
