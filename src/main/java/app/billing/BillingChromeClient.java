/*
 * Replaces the WebView's JavaScript alert, confirm and prompt boxes with native dialogs, and
 * routes file picking through the system document picker. Each dialog gives its JsResult to
 * listener objects whose kind number chooses confirm or cancel, so the page's script waits until a
 * button or a cancel settles it. The file chooser keeps one pending callback in the activity's
 * filePathCallback field and starts the picker with request code REQ_FILE.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.brilerel.billingoffline.MainActivity;

public final class BillingChromeClient extends WebChromeClient {
        public static final int DEFAULT_KIND = 0;
        public final MainActivity activity;
        public BillingChromeClient(MainActivity activity) { this.activity = activity; }

        @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton("OK", new JsResultClickListener(result, 0))
                    .setNegativeButton("Cancel", new JsResultClickListener(result, 1))
                    .setOnCancelListener(new JsResultCancelListener(result, 0)).show();
            // Returning true tells the WebView the dialog is handled here, so one of the attached
            // listeners must confirm or cancel the result.
            return true;
        }

        @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton("OK", new JsResultClickListener(result, 2))
                    .setOnCancelListener(new JsResultCancelListener(result, 1)).show();
            return true;
        }

        @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The field starts with the page's default value, and OK sends whatever text it holds
            // at the moment of the click.
            EditText input = new EditText(activity); input.setText(defaultValue);
            new AlertDialog.Builder(activity).setMessage(message).setView(input)
                    .setPositiveButton("OK", new JsPromptClickListener(result, input))
                    .setNegativeButton("Cancel", new ButtonClickListener(result, 1))
                    .setOnCancelListener(new JsResultCancelListener(result, 2)).show();
            return true;
        }

        @Override public boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams params) {
            // A chooser that is still waiting is answered with null first, so its page-side
            // callback is not left open when a new one replaces it.
            if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // If no app accepts the intent, the stored callback is dropped and false tells the
            // WebView the chooser was not shown.
            try { activity.startActivityForResult(intent, MainActivity.REQ_FILE); return true; }
            catch (Exception ex) { activity.filePathCallback = null; return false; }
        }
    }
