/*
 * Prepares the test environment and launches MainActivity: launch() registers an in-memory
 * provider named AndroidKeyStore, fixes the Android ID, runs the activity through Robolectric's
 * setup() and reports the page start to the WebView client. Because launch() is public and static,
 * other code can call it too. start() then inspects the launched views and writes the rendered
 * window to a PNG file.
 */
package com.brilerel.billingoffline;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.billing.stubs.AndroidKeyStoreStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone does, Robolectric standing in for the phone, prints what the screen
 * shows and draws it to target/screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  /**
   * Only reported to the WebViewClient as the started page. Nothing is loaded from it, so
   * getLastLoadedUrl can show a different value.
   */
  public static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";

  /** The phone's part: its keystore, its device id, the launch, and the WebView starting the page. */
  public static ActivityController<MainActivity> launch() {
    // Must come before setup(), so that an AndroidKeyStore lookup during activity creation finds
    // the provider. A second launch() in the same JVM keeps the first provider and the keys it
    // holds.
    AndroidKeyStoreStandIn.install();
    // A fixed ANDROID_ID, so the device id the app reads is the same on every run.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "5f3c9a0d1e7b2468");
    // setup() drives the activity through create, start, postCreate, resume and visible, so its
    // views exist and are attached to the window.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Robolectric's WebView fetches nothing and fires no client callbacks, so onPageStarted is
    // called by hand here. The null check keeps launch() from throwing if the activity made no
    // WebView.
    if (activity.webView != null)
      shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, APP_URL, null);
    return controller;
  }

  @Test public void start() throws Exception {
    MainActivity activity = launch().get();
    // Assumes the app bar is the first child of rootLayout, with the title at index 0 and the
    // button at index 1. Another order gives a ClassCastException or a NullPointerException.
    android.view.ViewGroup appBar = (android.view.ViewGroup) activity.rootLayout.getChildAt(0);
    System.out.println("Title: " + ((TextView) appBar.getChildAt(0)).getText());
    System.out.println("Button: " + ((TextView) appBar.getChildAt(1)).getText());
    System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
    System.out.println("BillingNative registered: "
        + (shadowOf(activity.webView).getJavascriptInterface("BillingNative") != null));
    View screen = activity.getWindow().getDecorView();
    // The decor view has a size only after visible(). A zero width or height would make
    // createBitmap throw IllegalArgumentException.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder must already exist, or
    // FileOutputStream throws FileNotFoundException.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen drawn to target/screen.png");
  }
}
