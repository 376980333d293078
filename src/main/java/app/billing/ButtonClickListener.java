/*
 * Dialog button handler whose kind chooses the action: 0 reloads the bundled start page through a
 * BillingWebViewClient target, and any other kind cancels a JsPromptResult target.
 */
package app.billing;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
        public final int kind;
        public final Object target;
        public ButtonClickListener(Object target, int kind) { this.kind = kind; this.target = target; }
        @Override public void onClick(DialogInterface d, int w) { switch (kind) {
            // The target's type must match the kind, or the cast fails when the button is clicked.
            case 0: ((BillingWebViewClient) target).activity.webView.loadUrl("https://appassets.androidplatform.net/assets/index.html"); return;
            default: { JsPromptResult result = (JsPromptResult) target; result.cancel(); return; }
        }}
    }
