/*
 * Performs one of two jobs, fixed by the constructor used. The WebBridge form (kind 0) asks
 * storage for a device and nonce challenge and passes them to BillingLicense.requestTrial. It
 * builds a JSON reply keyed by the request id, clears the activity's backupRunning flag that
 * startTrial set, and posts the reply through a ReplyTask on the UI thread. The BackupExporter
 * form (kind 1) opens a create-document picker for a JSON backup under request code REQ_SAVE_FILE.
 */
package app.billing;

import android.content.Intent;
import android.webkit.WebView;

import com.brilerel.billingoffline.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

/** Background work for the web bridge: starting a trial, or asking where to save a backup. */
public final class TrialTask implements Runnable {
  /**
   * Set only by the constructors: 0 carries a WebBridge and a WebView, and 1 carries a
   * BackupExporter and the suggested file name.
   */
  public final int kind;
  public final Object target;
  public final Object payload;
  public final int requestId;

  public TrialTask(WebBridge target, int requestId, WebView webView) {
    this.kind = 0;
    this.target = target;
    this.requestId = requestId;
    this.payload = webView;
  }

  public TrialTask(BackupExporter target, String expectedName, int requestId) {
    this.kind = 1;
    this.target = target;
    this.payload = expectedName;
    this.requestId = requestId;
  }

  @Override public void run() {
    int requestId = this.requestId;
    Object payload = this.payload;
    Object target = this.target;

    switch (this.kind) {
        case 0: {
          final WebBridge bridge = (WebBridge) target;
          final WebView webView = (WebView) payload;
          final MainActivity activity = bridge.activity;

          JSONObject reply = new JSONObject();
          try {
            JSONObject challenge = activity.storage.buildNonceRequest();
            JSONObject trial = BillingLicense.requestTrial(
                challenge.getString("device"), challenge.getString("nonce"));
            reply.put("id", requestId).put("ok", true).put("result", trial);
          } catch (Exception e) {
            try {
              // An IOException gets the network message. Other exceptions keep their own message,
              // and a null message falls back to the generic retry text.
              String detail = e instanceof IOException
                  ? "Could not reach the activation service. Connect to the internet and retry. [TRIAL-NETWORK]"
                  : e.getMessage();
              reply.put("id", requestId).put("ok", false)
                  .put("error", detail == null ? "Trial could not start. Retry. [TRIAL-NATIVE]" : detail);
            } catch (Exception ignored) {}
          } finally {
            // This runs in finally so the flag clears on success and on failure; otherwise every
            // later startTrial would be refused as already running.
            activity.backupRunning.set(false);
          }
          String encoded = reply.toString();
          // The reply string and the WebView are handed to ReplyTask through runOnUiThread, and
          // nothing touches the WebView on this thread.
          activity.runOnUiThread(new ReplyTask(activity, webView, encoded, 0));
          return;
        }
        default: {
          final BackupExporter exporter = (BackupExporter) target;
          final String expectedName = (String) payload;
          try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, expectedName);
            // The grant flags ask for read and write access to the document the user picks.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            exporter.activity.startActivityForResult(intent, MainActivity.REQ_SAVE_FILE);
          } catch (Exception e) {
            // On failure the pending bytes and the saving flag are reset so another backup can
            // start, and the page is told that nothing was removed.
            exporter.pendingBytes = null;
            exporter.saving.set(false);
            exporter.respond(requestId, null, "Backup could not be saved. Nothing was removed.");
          }
          return;
        }
    }
  }
}
