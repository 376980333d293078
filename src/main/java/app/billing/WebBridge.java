/*
 * Exposes methods the web page calls through JavascriptInterface. Each entry first requires
 * activity.active, and most add a size limit, an isAllowed() check, verifyAssets(), or several of
 * these. nativeCall answers synchronously with a JSON envelope of ok plus result or error. The
 * other methods return nothing and post work elsewhere: to the UI thread (UiTask, UiAction,
 * WorkItem, ReplyTask), to the printer's handler (PrintTask) or to an executor (BackupTask,
 * TrialTask). Two atomic flags allow one operation at a time: saver.saving for safety backups and
 * activity.backupRunning for trial requests. Each is set here with compareAndSet and released when
 * starting the work fails.
 */
package app.billing;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brilerel.billingoffline.MainActivity;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

// JavaScript interface exposed to the app's web view.
public final class WebBridge {
  public final MainActivity activity;
  public WebBridge(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public String nativeCall(String raw) {
    try {
      // Requests arriving while the activity is inactive, or longer than 16000 characters, are
      // refused before parsing, and this message becomes the error field.
      if (!activity.active || raw.length() > 16000) { throw new Exception("Untrusted request."); }
      JSONObject call = new JSONObject(raw);
      String op = call.getString("op");
      JSONObject data;
      // The info, claimSet and deactivate ops run without verifyAssets, while challenge, activate
      // and authorize require it first.
      if ("info".equals(op)) {
        data = activity.storage.buildStatus();
      } else if ("challenge".equals(op)) {
        if (!activity.verifyAssets()) { throw new Exception("App files could not be verified."); }
        data = activity.storage.createNonce();
      } else if ("activate".equals(op)) {
        if (!activity.verifyAssets()) { throw new Exception("App files could not be verified."); }
        data = activity.storage.activate(call.getString("key"), call.getJSONObject("lease"));
      } else if ("authorize".equals(op)) {
        if (!activity.verifyAssets()) { throw new Exception("App files could not be verified."); }
        data = activity.storage.checkLease();
      } else if ("claimSet".equals(op)) {
        activity.storage.setPaymentClaim(call.optString("claim", ""));
        data = new JSONObject().put("ok", true);
      } else if ("deactivate".equals(op)) {
        // Works on a copy parsed from the current state's JSON text, drops key and lease, then
        // saves it. The storage lock keeps other code synchronized on storage from saving between
        // the read and the write.
        synchronized (activity.storage) {
          JSONObject state = new JSONObject(activity.storage.state.toString());
          state.remove("key");
          state.remove("lease");
          activity.storage.saveState(state);
        }
        data = new JSONObject().put("ok", true);
      } else {
        throw new Exception("Unknown request.");
      }
      // A success reply looks like {"ok":true,"result":{...}}, with the op's own object as result.
      return new JSONObject().put("ok", true).put("result", data).toString();
    } catch (Exception e) {
      try {
        String message = e.getMessage() == null ? "Native check failed." : e.getMessage();
        // If even the error JSON cannot be built, the fixed string below is returned.
        return new JSONObject().put("ok", false).put("error", message).toString();
      } catch (Exception ignored) { return "{\"ok\":false}"; }
    }
  }

  @JavascriptInterface
  public void openPurchase(String rawUrl) {
    if (!activity.active || rawUrl.length() > 2000) { return; }
    // The URL is accepted only with https, the same host and port as the fixed shop address, no
    // user info, no query, and a path equal to the published path without trailing slashes plus
    // "/buy". Unset ports are -1 on both sides and compare equal, and a published path "/x/"
    // requires "/x/buy".
    Uri url = Uri.parse(rawUrl), published = Uri.parse("https://shop.example/billing");
    String path = published.getPath() == null ? "" : published.getPath().replaceAll("/+$", "");
    if (!"https".equals(url.getScheme()) || !Objects.equals(published.getHost(), url.getHost())
        || url.getPort() != published.getPort() || url.getUserInfo() != null
        || url.getQuery() != null || !(path + "/buy").equals(url.getPath())) { return; }
    // A URL that fails any check is dropped silently; one that passes is posted to the UI thread
    // in a UiTask.
    activity.runOnUiThread(new UiTask(this, url, 2));
  }

  @JavascriptInterface
  public void printDocument(String rawHtml) {
    if (!activity.active || !activity.isAllowed()) { return; }
    PrinterBridge printer = activity.printHelper;
    if (printer == null) { return; }
    try {
      // The message uses printerId 0, a random job id and the raw HTML. Posting it as PrintTask
      // kind 1 sends it to that task's default branch.
      JSONObject job = new JSONObject().put("printerId", 0).put("action", "print")
          .put("job", UUID.randomUUID().toString()).put("html", rawHtml);
      printer.mainHandler.post(new PrintTask(printer, job, 1));
    } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public void printerRequest(String message) {
    if (!activity.active || activity.printHelper == null) { return; }
    // Unlicensed requests get a printer-result event with ok false, echoing printerId (0 if
    // absent) so the page can match it. If the message is not valid JSON, nothing is sent.
    if (!activity.isAllowed()) {
      try {
        JSONObject request = new JSONObject(message);
        JSONObject error = new JSONObject().put("event", "printer-result")
            .put("printerId", request.optLong("printerId")).put("ok", false)
            .put("error", "Activate or renew before printing.");
        activity.runOnUiThread(new UiTask(activity, error, 0));
      } catch (Exception ignored) {}
      return;
    }
    activity.printHelper.handleRequest(message);
  }

  // The page encodes the exact local bytes and the user grants document access.
  @JavascriptInterface
  public void saveDocument(String encoded, String requestedName, String mimeType) {
    if (!activity.active) { return; }
    // A JSON file whose name has the backup prefix counts as a rescue save and skips isAllowed(),
    // so backups can still be exported in any licence state.
    boolean rescue = "application/json".equals(mimeType) && requestedName != null
        && requestedName.startsWith("OnePlusBilling-backup-");
    if (!rescue && !activity.isAllowed()) { return; }
    // More than 35,000,000 characters of Base64 are refused with a UiAction instead of being
    // decoded.
    if (encoded.length() > 35_000_000) {
      activity.runOnUiThread(new UiAction(this, 2));
      return;
    }
    // Decoding and the document picker are done by WorkItem kind 0 on the UI thread.
    activity.runOnUiThread(new WorkItem(this, encoded, mimeType, requestedName, 0));
  }

  // Saves the safety backup taken before demo removal or a business reset. Runs without
  // isAllowed(), so such a backup can be saved whatever the licence state.
  @JavascriptInterface
  public void saveSafetyBackup(String requestText) {
    if (!activity.active || activity.fileSaver == null || !activity.verifyAssets()) { return; }
    BackupExporter saver = activity.fileSaver;
    // requestId stays 0 until parsed, and errors raised before then are not reported because
    // respond is called only for a positive id.
    int requestId = 0;
    boolean reservedSlot = false;
    try {
      if (saver.cancelled || requestText == null || requestText.length() > 35_000_500) {
        throw new Exception("Backup is too large. Nothing was removed.");
      }
      JSONObject request = new JSONObject(requestText);
      requestId = request.getInt("id");
      if (requestId < 1) { throw new Exception("Invalid backup request."); }
      // compareAndSet claims the single save slot, and reservedSlot records that this call owns
      // it, so the catch releases only a slot this call took.
      if (!saver.saving.compareAndSet(false, true)) {
        saver.respond(requestId, null, "A backup is already being saved. Nothing was removed.");
        return;
      }
      reservedSlot = true;
      String encoded = request.getString("base64");
      String name = request.getString("name");
      // The name must name one of the two triggers, then a timestamp of digits, T, Z and hyphens,
      // then 8 lowercase hex digits and .json. The 35,000,000 Base64 limit sits under the
      // 35,000,500 request limit to leave room for the JSON wrapper.
      if (!name.matches("OnePlusBilling-backup-before-(?:demo-removal|business-reset)-"
          + "[0-9TZ-]+-[a-f0-9]{8}\\.json") || encoded.length() > 35_000_000) {
        throw new Exception("Invalid safety backup request.");
      }
      // Once execute returns, the slot stays set; this method clears it only when an exception is
      // thrown before or during execute.
      saver.executor.execute(new BackupTask(saver, encoded, name, requestId));
    } catch (Exception e) {
      if (reservedSlot) { saver.saving.set(false); }
      if (requestId > 0) {
        String error = e.getMessage() == null ? "Backup failed. Nothing was removed." : e.getMessage();
        saver.respond(requestId, null, error);
      }
    }
  }

  @JavascriptInterface
  public void startTrial(String requestered) {
    MainActivity activity = this.activity;
    WebView webView = activity.webView;
    int requestId;
    try {
      // Invalid input returns silently with no reply, as does an id below 1.
      if (!activity.active || webView == null || requestered == null || requestered.length() > 128
          || !activity.verifyAssets()) { return; }
      requestId = new JSONObject(requestered).getInt("id");
      if (requestId < 1) { return; }
      // backupRunning serves here as the one-trial-at-a-time flag: a call made while it is set
      // gets an immediate error reply instead of a second request.
      if (!activity.backupRunning.compareAndSet(false, true)) {
        JSONObject reply = new JSONObject().put("id", requestId).put("ok", false)
            .put("error", "A trial request is already running. Please wait.");
        String encoded = reply.toString();
        activity.runOnUiThread(new ReplyTask(activity, webView, encoded, 0));
        return;
      }
    } catch (Exception ignored) {
      return;
    }
    try {
      // If the executor rejects the task, the flag is cleared so a retry is not blocked, and no
      // reply is sent.
      activity.executor.execute(new TrialTask(this, requestId, webView));
    } catch (Exception e) { activity.backupRunning.set(false); }
  }
}
