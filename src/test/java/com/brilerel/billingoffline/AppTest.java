/*
 * Robolectric tests of MainActivity as the user meets it. They cover the app bar and first page
 * load, refusal when the device has no id or a bundle hash mismatches, request filtering and link
 * handling in the WebViewClient, JavaScript dialogs and the file chooser in the WebChromeClient,
 * and the back, pause and destroy paths. Each test starts from the activity set up by BillingRun,
 * drives a client callback or button directly, then inspects the shadow WebView, the latest dialog
 * or toast, or the next started intent. Scripts are checked by their text, and page replies are
 * fed in through the last evaluation callback.
 */
package com.brilerel.billingoffline;

import static com.brilerel.billingoffline.StartApp.APP_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import app.billing.BillingLicense;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends BillingRun {
  @Test public void startShowsAppBarAndLoadsThePage() {
    // Child 0 of the root layout is the app bar; its children are the title and the Backup button.
    android.view.ViewGroup appBar = (android.view.ViewGroup) activity.rootLayout.getChildAt(0);
    assertEquals("One Plus Billing", ((TextView) appBar.getChildAt(0)).getText().toString());
    assertEquals("Backup", ((TextView) appBar.getChildAt(1)).getText().toString());
    assertEquals(APP_URL, web.getLastLoadedUrl());
    assertNotNull(bridge);
    // A fresh start shows no dialog, because the bundle and device checks passed.
    assertNull(dialog());
  }

  @Test public void deviceWithoutIdGetsTheVerifyDialogWhoseCloseFinishes() {
    // A null ANDROID_ID makes the next launch refuse to build the page and show the same verify
    // dialog as a changed file.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
    MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog dialog = dialog();
    assertEquals("Billing files could not be verified", shadowOf(dialog).getTitle().toString());
    // No WebView is created when the checks fail.
    assertNull(refused.webView);
    press(DialogInterface.BUTTON_POSITIVE);
    // The dialog's positive button ends the activity.
    assertTrue(refused.isFinishing());
  }

  @Test public void aChangedPageIsRefused() throws Exception {
    String hash = BillingLicense.bundleHashes[0];
    // The hash array is static, so replacing entry 0 makes every check in this test see a
    // mismatch.
    BillingLicense.bundleHashes[0] = "0".repeat(64);
    try {
      assertFalse(activity.verifyAssets());
      // The bridge also refuses licence work while the bundle fails, not only page start-up.
      assertEquals("App files could not be verified.", call("challenge", "").getString("error"));
      assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().webView);
      assertEquals("Billing files could not be verified", shadowOf(dialog()).getTitle().toString());
    } finally {
      // Restored in finally because the static array outlives this test.
      BillingLicense.bundleHashes[0] = hash;
    }
  }

  @Test public void thePageIsServedFromMemoryAndEverythingElseBlocked() throws Exception {
    WebViewClient client = web.getWebViewClient();
    // The app URL is answered from the verified in-memory bytes, byte for byte equal to the asset,
    // with caching disabled.
    WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request(APP_URL, "GET", true));
    assertEquals("text/html", page.getMimeType());
    assertEquals(200, page.getStatusCode());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    try (InputStream asset = activity.getAssets().open("index.html")) {
      byte[] bytes = asset.readAllBytes();
      assertArrayEquals(bytes, page.getData().readAllBytes());
      String html = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
      // Every name the native side calls or relies on must appear in the page text; the hook
      // string becomes the failure message.
      for (String hook : new String[] {"function backup(", "function toast(", "function closeModal(", "function flushLocal(",
          "bg.id = 'mbg'", "window.BillingTrialReply =", "window.BillingPrinterReply =", "window.BillingSafetyBackupReply =",
          "'billing-native-license-invalid'", "N.nativeCall(", "N.startTrial(", "N.openPurchase(", "N.printDocument(",
          "N.printerRequest(", "N.saveDocument(", "N.saveSafetyBackup("})
        assertTrue(hook, html.contains(hook));
    }
    assertTrue(activity.verifyAssets());
    // Each case gets 403: the app URL with a query or by POST, the page path on another host, any
    // other asset, a lease read by GET, and an unknown API path by POST.
    for (String[] blocked : new String[][] {{APP_URL + "?x=1", "GET"}, {APP_URL, "POST"},
        {"https://example.com/assets/index.html", "GET"}, {"https://appassets.androidplatform.net/assets/other.js", "GET"},
        {"https://billing-server.example/billing/api/license/lease", "GET"},
        {"https://billing-server.example/billing/api/other", "POST"}})
      assertEquals(blocked[0], 403, client.shouldInterceptRequest(activity.webView, request(blocked[0], blocked[1], false)).getStatusCode());
    // Null means the WebView loads these itself, so a lease POST, a trial preflight and a payment
    // claim reach the network.
    for (String[] open : new String[][] {{"lease", "POST"}, {"trial", "OPTIONS"}})
      assertNull(client.shouldInterceptRequest(activity.webView,
          request("https://billing-server.example/billing/api/license/" + open[0], open[1], false)));
    assertNull(client.shouldInterceptRequest(activity.webView,
        request("https://billing-server.example/billing/api/payments/claim", "POST", false)));
  }

  @Test public void linksGoToAnotherAppOrAreDropped() {
    WebViewClient client = web.getWebViewClient();
    // true means the WebView does not load the link; web and tel: links open in another app
    // through ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/help", "GET", true)));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://example.com/help", started.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:+911234567890"));
    assertEquals("tel:+911234567890", shadowOf(activity).getNextStartedActivity().getDataString());
    // javascript: links are swallowed without starting anything.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, "javascript:alert(1)"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The app page and about:blank load in place.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, APP_URL));
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("about:blank", "GET", false)));
    // Makes startActivity fail when no app resolves the intent, so the toast path runs.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, "whatsapp://send?text=hi"));
    assertEquals("No app can open this link", toast());
  }

  @Test public void pageLifecycleFollowsTheAppPage() {
    WebViewClient client = web.getWebViewClient();
    // The active flag follows whether the page that started is the app URL.
    client.onPageStarted(activity.webView, "https://example.com/", null);
    assertFalse(activity.active);
    client.onPageStarted(activity.webView, APP_URL, null);
    assertTrue(activity.active);

    // A sub-resource error is ignored; only a main-frame error shows the dialog.
    client.onReceivedError(activity.webView, request(APP_URL + "x.png", "GET", false), null);
    assertNull(dialog());
    client.onReceivedError(activity.webView, request(APP_URL, "GET", true), null);
    AlertDialog error = dialog();
    assertEquals("Could not open billing", shadowOf(error).getTitle().toString());
    // Loading another URL first shows that the retry button reloads the app URL itself.
    activity.webView.loadUrl("about:blank");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(APP_URL, web.getLastLoadedUrl());

    // true tells the WebView the renderer loss is handled; the activity drops its WebView, and
    // once the main looper runs it shows the toast and is recreated, so the controller holds a new
    // instance with a new WebView.
    assertTrue(client.onRenderProcessGone(activity.webView, null));
    assertFalse(activity.active);
    assertNull(activity.webView);
    idle();
    assertEquals("The display was restarted. Your saved records are retained.", toast());
    assertTrue(activity.isDestroyed());
    assertNotSame(activity, controller.get());
    assertNotNull(controller.get().webView);
  }

  @Test public void jsDialogsAnswerThePage() {
    WebChromeClient chrome = web.getWebChromeClient();
    List<String> confirmed = new ArrayList<>();
    JsResult.ResultReceiver receiver = result -> confirmed.add(
        result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "ok");
    // Indexes 0 to 3 are plain results for confirm and alert, and 4 to 6 are prompt results.
    JsResult[] results = new JsResult[7];
    for (int i = 0; i < 7; i++) results[i] = i < 4 ? new JsResult(receiver) : new JsPromptResult(receiver);
    assertTrue(chrome.onJsConfirm(activity.webView, APP_URL, "Delete?", results[0]));
    press(DialogInterface.BUTTON_POSITIVE);
    chrome.onJsConfirm(activity.webView, APP_URL, "Delete?", results[1]);
    press(DialogInterface.BUTTON_NEGATIVE);
    chrome.onJsAlert(activity.webView, APP_URL, "Saved", results[2]);
    assertEquals("Saved", message(dialog()));
    press(DialogInterface.BUTTON_POSITIVE);
    chrome.onJsAlert(activity.webView, APP_URL, "Saved", results[3]);
    dialog().cancel();
    chrome.onJsPrompt(activity.webView, APP_URL, "Name?", "Shop", (JsPromptResult) results[4]);
    EditText input = (EditText) shadowOf(dialog()).getView();
    assertEquals("Shop", input.getText().toString());
    input.setText("Corner shop");
    press(DialogInterface.BUTTON_POSITIVE);
    chrome.onJsPrompt(activity.webView, APP_URL, "Name?", "Shop", (JsPromptResult) results[5]);
    press(DialogInterface.BUTTON_NEGATIVE);
    chrome.onJsPrompt(activity.webView, APP_URL, "Name?", "Shop", (JsPromptResult) results[6]);
    dialog().cancel();
    idle();
    // Trace: 0 confirmed, 1 refused, 2 OK, 3 cancelled, 4 OK with the edited text, 5 refused, 6
    // cancelled; so three results confirm, giving ok, ok, Corner shop, and 1, 3, 5 and 6 count as
    // cancelled.
    assertEquals(List.of("ok", "ok", "Corner shop"), confirmed);
    for (int i = 0; i < 7; i++) assertEquals("result " + i, i % 2 == 1 || i == 6, shadowOf(results[i]).wasCancelled());
  }

  @Test public void fileChooserHandsThePickedDocumentToThePage() {
    WebChromeClient chrome = web.getWebChromeClient();
    List<Object> answers = new ArrayList<>();
    // true tells the WebView that the activity shows the chooser and will answer the callback
    // itself.
    assertTrue(chrome.onShowFileChooser(activity.webView, value -> answers.add(value == null ? "none" : ((Uri[]) value)[0]), null));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Uri picked = Uri.parse("content://documents/backup.json");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    // A second chooser and then a third, followed by a cancelled picker, leave both later
    // callbacks answered with null, for three answers in all.
    chrome.onShowFileChooser(activity.webView, value -> answers.add(value == null ? "none" : value), null);
    chrome.onShowFileChooser(activity.webView, value -> answers.add(value == null ? "none" : value), null);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals(List.of(picked, "none", "none"), answers);
    // The stored callback is cleared once answered, so a late result cannot reach it.
    assertNull(activity.filePathCallback);
  }

  @Test public void backupButtonAsksThePageToBackUp() {
    ((android.view.ViewGroup) activity.rootLayout.getChildAt(0)).getChildAt(1).performClick();
    // The script refuses with a toast while the modal background exists, and only otherwise calls
    // backup().
    assertTrue(js().contains("getElementById('mbg')"));
    assertTrue(js().contains("toast('Close the open window first.')"));
    assertTrue(js().endsWith("backup()"));
  }

  @Test public void backClosesTheModalOrGoesBackOrAsksBeforeClosing() {
    activity.onBackPressed();
    // The back key first asks the page to close a modal; the reply true ends the handling there.
    assertTrue(js().contains("closeModal()"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, web.getGoBackInvocations());
    assertNull(dialog());
    web.setCanGoBack(true);
    activity.onBackPressed();
    // With false and history available, the WebView goes back.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, web.getGoBackInvocations());
    web.setCanGoBack(false);
    activity.onBackPressed();
    // With false and no history, a confirmation dialog asks before finishing.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(message(dialog()).startsWith("Close Billing?"));
    assertFalse(activity.isFinishing());
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test public void pauseFlushesAndDestroySettlesWhatIsPending() throws Exception {
    controller.pause();
    // Pausing asks the page to write out its local data.
    assertTrue(js().contains("flushLocal()"));
    List<Object> answers = new ArrayList<>();
    web.getWebChromeClient().onShowFileChooser(activity.webView, value -> answers.add(value == null ? "none" : value), null);
    // A Wi-Fi scan and then an open system print document give destroy work to settle.
    activity.printHelper.handleRequest("{\"printerId\":3,\"action\":\"scan\",\"transport\":\"wifi\"}");
    idle();
    assertTrue(activity.printHelper.wifiSearching);
    openPrintDocument("job-destroy-0000000001");
    assertTrue(activity.printHelper.documentOpen);
    controller.stop().destroy();
    // Destroy answered the waiting chooser with null, ended the search, closed the print document
    // and dropped the WebView.
    assertEquals(List.of("none"), answers);
    assertFalse(activity.printHelper.wifiSearching);
    assertTrue(activity.printHelper.pendingSearches.isEmpty());
    assertFalse(activity.printHelper.documentOpen);
    assertNull(activity.printHelper.printView);
    assertNull(activity.webView);
    // The executor is checked after 7 seconds of main-looper time have passed.
    later(7000);
    assertTrue(activity.printHelper.executor.isShutdown());
  }
}
