/*
 * Hosts a packaged web page in a WebView below a native app bar whose only control is a Backup
 * button. If the asset bundle or the vault fails to load, setup stops and a non-cancellable dialog
 * is shown instead. Static helpers decide which URLs stay in the WebView and which go to other
 * apps. isAllowed combines an asset hash check with a lease query. Permission and activity results
 * are routed to the printer bridge, the backup exporter, the file chooser callback or the pending
 * save buffer, and onDestroy tears these helpers down along with the WebView.
 */
package com.brilerel.billingoffline;

import app.billing.BackCallback;
import app.billing.BackupClickListener;
import app.billing.BackupExporter;
import app.billing.BackupVerifyTask;
import app.billing.BillingChromeClient;
import app.billing.BillingLicense;
import app.billing.BillingWebViewClient;
import app.billing.FinishClickListener;
import app.billing.InsetsListener;
import app.billing.LicenseVault;
import app.billing.PrinterBridge;
import app.billing.UiAction;
import app.billing.WebBridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Hosts the packaged billing web app in a single WebView. */
public class MainActivity extends Activity {

  public static final int UNSET = 0;

  public WebView webView;
  public LinearLayout rootLayout;
  public Map<String, byte[]> assetBytes;
  public LicenseVault storage;

  /**
   * Answered exactly once, either by a REQ_FILE result or with null in onDestroy, and cleared
   * right after, so the page's chooser is never answered twice.
   */
  public ValueCallback<Uri[]> filePathCallback;
  public static final int REQ_FILE = 41;
  public static final int REQ_SAVE = 42;
  public static final int REQ_SAVE_FILE = 43;
  private static final int REQ_PRINT_PERMISSION = 73;
  /**
   * Bytes held between starting a REQ_SAVE request and its result; onActivityResult takes them and
   * clears the field whatever the outcome.
   */
  public byte[] pendingSaveData;
  public PrinterBridge printHelper;
  public BackupExporter fileSaver;
  public volatile boolean active = false;
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final AtomicBoolean backupRunning = new AtomicBoolean(false);

  /**
   * Must pass every check in isAppAssetUrl (https, that host, no port, that exact path), so the
   * start page is not treated as an external link.
   */
  private static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // If loading the bundle or building the vault throws, the method returns early, leaving
      // webView, printHelper and fileSaver null; later callbacks check those fields for null.
      assetBytes = BillingLicense.loadBundle(getAssets());
      storage = new LicenseVault(this);
    } catch (Exception e) {
      // Because the dialog cannot be cancelled, its Close button, handled by FinishClickListener,
      // is the only way to dismiss it.
      new AlertDialog.Builder(this)
          .setTitle("Billing files could not be verified")
          .setMessage("Reinstall the official Billing update. Do not uninstall the app or clear its storage; your saved records must be retained.")
          .setCancelable(false)
          .setPositiveButton("Close", new FinishClickListener(this, 0))
          .show();
      return;
    }

    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(Color.rgb(243, 246, 246));
    rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());

    LinearLayout appBar = new LinearLayout(this);
    appBar.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
    appBar.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(this);
    title.setText("One Plus Billing");
    title.setTextColor(Color.rgb(23, 42, 72));
    title.setTextSize(15);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setMinHeight(dpToPx(48)); title.setGravity(Gravity.CENTER_VERTICAL);
    // A width of 0 with weight 1 lets the title fill the spare width, pushing the Backup button to
    // the right end of the bar.
    appBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button b = new Button(this);
    b.setText("Backup"); b.setAllCaps(false); b.setMinHeight(dpToPx(42));
    b.setMinWidth(0); b.setMinimumWidth(0);
    b.setTextSize(14); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    b.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
    b.setTextColor(Color.rgb(49, 92, 245));
    GradientDrawable base = new GradientDrawable();
    base.setColor(Color.rgb(238, 242, 255)); base.setCornerRadius(dpToPx(14));
    base.setStroke(dpToPx(1), Color.rgb(218, 226, 249));
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.rgb(215,225,255)), base, null));
    // Removing the state list animator drops the button's default press elevation, so only the
    // ripple shows feedback.
    b.setStateListAnimator(null); b.setOnClickListener(new BackupClickListener(this));
    appBar.addView(b);
    rootLayout.addView(appBar);

    webView = new WebView(this);
    // A height of 0 with weight 1 gives the WebView all the vertical space left below the app bar.
    rootLayout.addView(webView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(rootLayout);
    // Both helpers are created before the bridge is attached and the page is loaded.
    printHelper = new PrinterBridge(this);
    fileSaver = new BackupExporter(this);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Pages cannot read files by file path; the app page itself is reached through the https asset
    // URL.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setBuiltInZoomControls(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

    // Expose the native bridge to the page's JavaScript.
    webView.addJavascriptInterface(new WebBridge(this), "BillingNative");
    webView.setWebViewClient(new BillingWebViewClient(this));
    webView.setWebChromeClient(new BillingChromeClient(this));

    webView.loadUrl(APP_URL);
  }

  /**
   * Requires an exact match. An explicit port such as 443 makes getPort return 443 and the check
   * fail, and so does any other path. The query and fragment are not checked, so index.html?x=1
   * still matches.
   */
  public static boolean isAppAssetUrl(Uri u) {
    return "https".equals(u.getScheme())
        && "appassets.androidplatform.net".equals(u.getHost())
        && u.getPort() == -1
        && u.getUserInfo() == null
        && "/assets/index.html".equals(u.getPath());
  }

  /**
   * Returns false only for the app page. For every other URL it returns true, meaning the URL is
   * consumed here. Only https, tel, whatsapp and rawbt are handed to another app through
   * ACTION_VIEW. Any other scheme, http included, is dropped without a message.
   */
  public static boolean handleExternalUrl(MainActivity a, Uri u) {
    if (isAppAssetUrl(u)) return false;
    String scheme = u.getScheme();
    if ("https".equals(scheme) || "tel".equals(scheme)
        || "whatsapp".equals(scheme) || "rawbt".equals(scheme))
      try {
        a.startActivity(new Intent(Intent.ACTION_VIEW, u));
      } catch (Exception e) {
        Toast.makeText(a, "No app can open this link", Toast.LENGTH_LONG).show();
      }
    return true;
  }

  /**
   * A 403 response with an empty body and no-store caching.
   */
  public static WebResourceResponse blockedResponse() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Both checks must pass. The && skips the lease query when the hashes fail, and optBoolean gives
   * false if the key is missing. Any exception counts as denial, and every denial posts UiAction 0
   * to the UI thread.
   */
  public final boolean isAllowed() {
    boolean allowed = false;
    try {
      allowed = verifyAssets() && storage.checkLease().optBoolean("allowed");
    } catch (Exception ignored) {}
    if (!allowed) runOnUiThread(new UiAction(this, 0));
    return allowed;
  }

  public final int dpToPx(int dp) {
    // Rounds to the nearest pixel: at density 1.5, 12 dp gives 18.0 + 0.5, which truncates to 18,
    // and 1 dp gives 1.5 + 0.5 = 2.
    return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
  }

  public final boolean verifyAssets() {
    try {
      // Only the first bundle file is hashed.
      for (int i = 0; i < 1; i++) {
        String[] files = BillingLicense.bundleFiles;
        // A fresh digest is used for each file, so hashes never mix state between files.
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = getAssets().open(files[i])) {
          byte[] b = new byte[8192]; int n;
          while ((n = in.read(b)) != -1) d.update(b, 0, n);
        }
        StringBuilder h = new StringBuilder();
        // Masking with 0xff and using %02x gives two lowercase hex characters per byte, for
        // example -1 becomes "ff" and 10 becomes "0a". The 32-byte digest becomes 64 characters
        // for the exact string comparison.
        for (byte x : d.digest()) h.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        if (!BillingLicense.bundleHashes[i].equals(h.toString()))
          return false;
      }
      return true;
    } catch (Exception e) { return false; }
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] result) {
    super.onRequestPermissionsResult(req, perms, result);
    if (printHelper == null) return;

    // The pending request is cleared before it is acted on, so a repeated result finds null and
    // returns.
    if (req == REQ_PRINT_PERMISSION) {
      JSONObject pending = printHelper.pendingPermissionRequest;
      if (pending == null) return;
      printHelper.pendingPermissionRequest = null;
      // An empty result array, as when the request is interrupted, counts as denied. Otherwise
      // every entry must be PERMISSION_GRANTED.
      boolean granted = result.length > 0;
      for (int value : result) granted &= value == PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        printHelper.sendResult(pending, null,
            "Bluetooth permission was not granted. System printing is still available.");
        return;
      }
      // On grant, the saved request is replayed through handleRequest as its JSON text.
      printHelper.handleRequest(pending.toString());
    }
  }

  @Override
  public void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);

    // ── Backup export: write the pending backup file via SAF ──
    if (req == REQ_SAVE_FILE && fileSaver != null) {
      // All three pending fields are read and reset before anything else, so no later result can
      // reuse a finished export.
      byte[] fileData = fileSaver.pendingBytes;
      String fileName = fileSaver.pendingName;
      int requestId = fileSaver.pendingId;
      fileSaver.pendingBytes = null; fileSaver.pendingName = null;
      fileSaver.pendingId = 0;
      if (fileData != null) {
        if (res == RESULT_OK && data != null && data.getData() != null) {
          Uri uri = data.getData();
          // The bytes are written and checked on the exporter's own executor, not on the UI
          // thread.
          fileSaver.executor.execute(new BackupVerifyTask(fileSaver, requestId, uri, fileData, fileName));
        } else {
          // Cancelled: report back to the page.
          fileSaver.saving.set(false);
          try { fileSaver.respond(requestId, new JSONObject()
              .put("saved", false).put("cancelled", true), null); }
          catch (Exception ignored) {}
        }
      }
      return;
    }

    // ── File chooser result ──
    if (req == REQ_FILE && filePathCallback != null) {
      // Only data.getData() is passed, as a one-element array. A result that is not OK gives null.
      Uri[] uris = (res == RESULT_OK && data != null) ? new Uri[]{ data.getData() } : null;
      filePathCallback.onReceiveValue(uris); filePathCallback = null;
    }

    // ── Save / export file ──
    if (req == REQ_SAVE && pendingSaveData != null) {
      // The buffer is cleared before writing, so a failed or cancelled save drops the bytes. A
      // cancel gives no toast.
      byte[] fb = pendingSaveData; pendingSaveData = null;
      if (res == RESULT_OK && data != null) {
        try { try (OutputStream os = getContentResolver().openOutputStream(data.getData())) {
          os.write(fb);
          Toast.makeText(this, "File saved", Toast.LENGTH_SHORT).show(); }
        } catch (Exception ex) {
          Toast.makeText(this, "Could not save file", Toast.LENGTH_LONG).show(); }
      }
    }
  }

  // ── Back button: close modal or exit ──

  @Override
  public void onBackPressed() {
    // webView is null when setup stopped at the dialog, so back simply closes the activity.
    if (webView == null) { finish(); return; }
    // The script returns true when an element with id mbg exists, calling closeModal if it is
    // defined, and false otherwise. BackCallback receives that result.
    webView.evaluateJavascript(
        "(function(){if(document.getElementById('mbg')){if(typeof closeModal==='function')closeModal();return true;}return false;})()",
        new BackCallback(this));
  }

  @Override public void onPause() {
    // Any error thrown by flushLocal is caught inside the page. The result is ignored.
    if (webView != null) webView.evaluateJavascript(
        "try{if(typeof flushLocal==='function')flushLocal()}catch(e){}", null);
    super.onPause();
  }
  @Override public void onDestroy() {
    // Setting the exporter's cancelled flag and clearing its pending bytes before shutting down
    // its executor stops a running export from continuing.
    active = false; executor.shutdownNow();
    if (fileSaver != null) {
      fileSaver.cancelled = true; fileSaver.pendingBytes = null;
      fileSaver.executor.shutdownNow();
    }
    if (printHelper != null) {
      printHelper.closed = true;
      // Run pending callbacks before shutting down.
      for (Runnable r : new ArrayList<Runnable>(printHelper.pendingSearches)) r.run();
      printHelper.pendingSearches.clear();
      if (printHelper.bluetoothTimeout != null) {
        // The timeout is removed from the handler and then run at once, so its callback fires now
        // instead of after the activity is gone.
        printHelper.mainHandler.removeCallbacks(printHelper.bluetoothTimeout);
        printHelper.bluetoothTimeout.run();
      }
      BroadcastReceiver usb = printHelper.usbReceiver;
      if (usb != null) try { printHelper.activity.unregisterReceiver(usb); } catch (Exception ignored) {}
      printHelper.executor.shutdownNow();
      printHelper.closeDocument();
    }
    if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
    // The field is set to null before teardown, so code running later sees no WebView. The view is
    // detached from its parent before destroy, and any exception is ignored.
    WebView destroying = webView; webView = null;
    if (destroying != null) {
      try { ((ViewGroup) destroying.getParent()).removeView(destroying);
          destroying.destroy(); } catch (Exception ignored) {}
    }
    super.onDestroy();
  }
}
