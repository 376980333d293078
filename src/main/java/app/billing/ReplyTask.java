/*
 * Runnable that delivers a delayed result: kind 0 passes trial-reply JSON text to the page's
 * BillingTrialReply function, and other kinds close an open print document when a fallback fires
 * first.
 */
package app.billing;

import android.webkit.WebView;

import com.brilerel.billingoffline.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ReplyTask implements Runnable {
        public final int kind;
        public final Object target, arg, payload;
        public ReplyTask(Object target, Object arg, Object payload, int kind) {
            this.kind = kind; this.target = target; this.arg = arg; this.payload = payload;
        }
        @Override public void run() { switch (kind) {
            case 0: {
                MainActivity t = (MainActivity) target; WebView w = (WebView) arg; String js = (String) payload;
                // Delivers only if the WebView that asked is still the current one and a bundled
                // page is active, so a reply meant for a replaced view or another page is dropped.
                if (t.webView == w && t.active && !t.isFinishing() && !t.isDestroyed())
                    w.evaluateJavascript("window.BillingTrialReply&&window.BillingTrialReply(" + js + ")", null);
                return; }
            default: {
                PrinterBridge t = (PrinterBridge) target; AtomicBoolean fallback = (AtomicBoolean) arg; JSONObject r = (JSONObject) payload;
                // compareAndSet lets the fallback act at most once; nothing happens if the flag is
                // already set, the printer is closed or no document is open.
                if (!t.closed && t.documentOpen && fallback.compareAndSet(false, true)) {
                    t.closeDocument();
                    t.sendResult(r, null, "Print preview took too long. Your bill is saved. Try again with a shorter document.");
                }
                return; }
        }}
    }
