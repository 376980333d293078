/*
 * Shared set-up and helpers for the activity tests. Each test gets a launched MainActivity, its
 * shadow WebView and the bridge object the page sees, plus helpers that run the main looper, read
 * the latest dialog, toast or script, and build fake WebView requests.
 */
package com.brilerel.billingoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import app.billing.WebBridge;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started as StartApp starts it, with the page's bridge and the phone's part at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingRun {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  ShadowWebView web;
  WebBridge bridge;

  @Before public void start() {
    controller = StartApp.launch();
    activity = controller.get();
    web = shadowOf(activity.webView);
    // The bridge is found under the JavaScript interface name the page uses.
    bridge = (WebBridge) web.getJavascriptInterface("BillingNative");
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Advances the main looper clock, so posts delayed up to that time run.
   */
  static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  /** Lets the main thread, then the worker, then the main thread again finish what they hold. */
  static void settle(ExecutorService worker) throws Exception {
    idle();
    // Waiting on an empty task means everything queued earlier on a single-threaded worker has
    // run.
    worker.submit(() -> {}).get();
    idle();
  }

  String js() { return web.getLastEvaluatedJavascript(); }

  /** The JSON that the last script handed to one of the page's reply hooks. */
  JSONObject reply() throws Exception {
    String js = js();
    // Takes the text after Reply( and drops the final character, the closing parenthesis; for a
    // script ending BillingTrialReply({"ok":true}) it parses {"ok":true}.
    return new JSONObject(js.substring(js.indexOf("Reply(") + 6, js.length() - 1));
  }

  JSONObject call(String op, String more) throws Exception {
    // The op and the extra text form one JSON object: call("challenge", "") sends
    // {"op":"challenge"}, and any extra text must start with a comma.
    return new JSONObject(bridge.nativeCall("{\"op\":\"" + op + "\"" + more + "}"));
  }

  /** Gives the window focus, as a phone does, then asks for a system print of a bill. */
  void openPrintDocument(String job) {
    ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    activity.printHelper.handleRequest("{\"printerId\":5,\"action\":\"print\",\"job\":\"" + job
        + "\",\"html\":\"<p>Bill</p>\",\"config\":{\"transport\":\"system\"}}");
    idle();
  }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  /** Presses a button of the latest dialog and lets its answer run. */
  static void press(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }

  /**
   * A fake request whose only variable parts are the URL, method and main-frame flag; it is never
   * a redirect, always has a gesture and carries no headers.
   */
  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
