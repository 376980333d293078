/*
 * Exercises the licence side of the app: licence info, activation nonces, leases the server never
 * signed, the sealed payment claim, deactivation, the page-origin check, trial requests, the
 * purchase link, the print gate, and the static lease and printer-setting validators. Most tests
 * go through call or the bridge from BillingRun and then read the returned JSON, the last reply,
 * the last script or the last toast. Every lease built here carries a signature the server did not
 * produce, so a check that passes leads on to the "not signed" error. Which error appears first
 * shows the order in which the checks run.
 */
package com.brilerel.billingoffline;

import static app.billing.BillingLicense.isPrivateIpv4;
import static app.billing.BillingLicense.validatePrinter;
import static app.billing.BillingLicense.verifyActivation;
import static app.billing.BillingLicense.verifyLicense;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.billing.BackupExporter;
import app.billing.LicenseVault;
import app.billing.stubs.LicenseServerStandIn;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class LicenseTest extends BillingRun {
  /**
   * NOW is a fixed epoch time in milliseconds. DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a
   * lease from NOW to NOW + DAY is valid for exactly one day.
   */
  static final long NOW = 1_800_000_000_000L, DAY = 86_400_000L;

  /**
   * Tests that point billing.server at their own address set a JVM-wide property, so it is cleared
   * after every test to keep it out of the next one.
   */
  @After public void defaultServer() { System.clearProperty("billing.server"); }

  /**
   * The expected device id is "android-" followed by the SHA-256 hex of a fixed string, computed
   * with the app's own BackupExporter.sha256Hex so that the test and the app derive it the same
   * way.
   */
  static String device() throws Exception {
    return "android-" + BackupExporter.sha256Hex(new ByteArrayInputStream(
        "com.brilerel.billingoffline:5f3c9a0d1e7b2468".getBytes(StandardCharsets.UTF_8)));
  }

  /** A well-formed lease whose signature is not the licence server's. */
  static JSONObject lease(String key, String device, String nonce, long issuedAt, long expiresAt) throws Exception {
    // The payload holds the five fields the verifiers compare, and it is sent as Base64 of its
    // UTF-8 JSON text.
    String payload = new JSONObject().put("key", key).put("device", device).put("nonce", nonce)
        .put("issuedAt", issuedAt).put("expiresAt", expiresAt).toString();
    return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)))
        .put("signature", Base64.getEncoder().encodeToString(new byte[70]));
  }

  /**
   * optBoolean treats a missing "allowed" as false, so a verdict without the flag still counts as
   * refused. optString gives the error text, or an empty string when there is none.
   */
  static String error(JSONObject verdict) {
    assertFalse(verdict.optBoolean("allowed"));
    return verdict.optString("error");
  }

  /**
   * With nothing stored, info still reports this device's id and an empty key, and its nested
   * check verdict is refused.
   */
  @Test public void infoShowsThisDeviceAndNoLicence() throws Exception {
    JSONObject info = call("info", "").getJSONObject("result");
    assertEquals(device(), info.getString("device"));
    assertEquals("", info.getString("key"));
    assertEquals("No valid license is stored. Activate online.", error(info.getJSONObject("check")));
  }

  /**
   * A nonce is 64 lowercase hex characters, which is 32 bytes. Two calls in a row must differ.
   */
  @Test public void eachChallengeIsANewNonce() throws Exception {
    String first = call("challenge", "").getJSONObject("result").getString("nonce");
    String second = call("challenge", "").getJSONObject("result").getString("nonce");
    assertTrue(first.matches("[0-9a-f]{64}"));
    assertNotEquals(first, second);
  }

  /**
   * The extra fields are passed as a JSON fragment that starts with a comma, the same form the
   * other calls here use. The second attempt with the same lease fails on the nonce rather than on
   * the signature. This shows the nonce was used up by the failed first attempt, and nothing was
   * stored.
   */
  @Test public void aLeaseTheServerDidNotSignIsRefusedAndSpendsTheNonce() throws Exception {
    String nonce = call("challenge", "").getJSONObject("result").getString("nonce");
    String activate = ",\"key\":\"OPB-1234\",\"lease\":" + lease("OPB-1234", device(), nonce, NOW, NOW + DAY);
    JSONObject first = call("activate", activate).getJSONObject("result");
    assertTrue(error(first).contains("not signed by the activation service"));
    assertEquals("Request a new activation challenge, then retry.", error(call("activate", activate).getJSONObject("result")));
    assertFalse(activity.storage.state.has("key"));
  }

  /**
   * authorize gives the same refusal text as the info check when no lease is stored.
   */
  @Test public void authorizeRefusesWithoutALicence() throws Exception {
    assertEquals("No valid license is stored. Activate online.", error(call("authorize", "").getJSONObject("result")));
  }

  /**
   * A valid claim here is 64 lowercase hex characters. The stored prefs must not contain it in
   * plain text, yet a freshly built LicenseVault reads it back, which proves it was persisted and
   * unsealed. A short uppercase value is refused.
   */
  @Test public void aPaymentClaimIsSealedAndSurvivesANewVault() throws Exception {
    String claim = "ab".repeat(32);
    assertTrue(call("claimSet", ",\"claim\":\"" + claim + "\"").getBoolean("ok"));
    assertFalse(activity.storage.prefs.getString("sealed", "").contains(claim));
    assertEquals(claim, new LicenseVault(activity).state.getString("paymentClaim"));
    assertEquals(claim, call("info", "").getJSONObject("result").getString("paymentClaim"));
    assertEquals("Invalid payment claim.", call("claimSet", ",\"claim\":\"AB12\"").getString("error"));
  }

  @Test public void deactivateDropsKeyAndLeaseButKeepsTheClaim() throws Exception {
    // The lease's issuedAt equals its expiresAt. Deactivation must remove it whatever its content.
    activity.storage.saveState(new JSONObject().put("key", "OPB-1").put("lease", lease("OPB-1", device(), "n", NOW, NOW))
        .put("paymentClaim", "cd".repeat(32)));
    assertTrue(call("deactivate", "").getBoolean("ok"));
    JSONObject state = new LicenseVault(activity).state;
    assertFalse(state.has("key") || state.has("lease"));
    assertEquals("cd".repeat(32), state.getString("paymentClaim"));
  }

  /**
   * "grant" is not a known request. Once the web view starts loading a foreign page, even a known
   * request such as info is refused as untrusted.
   */
  @Test public void callsAreRefusedOffTheAppPage() throws Exception {
    assertEquals("Unknown request.", call("grant", "").getString("error"));
    web.getWebViewClient().onPageStarted(activity.webView, "https://example.com/", null);
    assertEquals("Untrusted request.", call("info", "").getString("error"));
  }

  /**
   * The configured server refuses the trial. The reply keeps the caller's id 7 and is sent through
   * a script guarded by "window.BillingTrialReply&&", so a page without that handler does not
   * fail.
   */
  @Test public void aTrialTheServerRefusesReachesThePage() throws Exception {
    try (LicenseServerStandIn server = new LicenseServerStandIn()) {
      System.setProperty("billing.server", server.url());
      bridge.startTrial("{\"id\":7}");
      settle(activity.executor);
      JSONObject reply = reply();
      assertTrue(js().startsWith("window.BillingTrialReply&&"));
      assertEquals(7, reply.getInt("id"));
      assertFalse(reply.getBoolean("ok"));
      assertEquals("The activation service did not grant this request.", reply.getString("error"));
    }
  }

  @Test public void oneTrialRunsAtATimeAndNoServerIsANetworkError() throws Exception {
    int closedPort;
    // Binding port 0 picks a free loopback port. Closing the socket right away leaves a port where
    // nothing listens, so the trial's connection is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closedPort = socket.getLocalPort(); }
    System.setProperty("billing.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/billing");
    CountDownLatch busy = new CountDownLatch(1);
    // This blocks the executor, so trial 1 is queued and cannot finish before trial 2 arrives.
    activity.executor.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) {} });
    bridge.startTrial("{\"id\":1}");
    bridge.startTrial("{\"id\":2}");
    // Trial 2 is refused at once while trial 1 is still only queued. The in-progress mark is
    // therefore taken when startTrial is called, not when the task runs.
    assertEquals("{\"id\":2,\"ok\":false,\"error\":\"A trial request is already running. Please wait.\"}", reply().toString());
    busy.countDown();
    settle(activity.executor);
    assertEquals(1, reply().getInt("id"));
    assertTrue(reply().getString("error").endsWith("[TRIAL-NETWORK]"));
    // After the failed trial, the shared backupRunning flag is released again.
    assertFalse(activity.backupRunning.get());
  }

  @Test public void purchaseOpensOnlyThePublishedCheckout() {
    // The checkout link must match exactly. It is refused when it adds a query, uses another host,
    // states the default port, adds a trailing slash, or uses http instead of https. None of these
    // may start an activity.
    for (String refused : new String[] {"https://shop.example/billing/buy?ref=1", "https://evil.example/billing/buy",
        "https://shop.example:443/billing/buy", "https://shop.example/billing/buy/", "http://shop.example/billing/buy"}) {
      bridge.openPurchase(refused);
      assertNull(refused, shadowOf(activity).getNextStartedActivity());
    }
    bridge.openPurchase("https://shop.example/billing/buy");
    assertEquals("https://shop.example/billing/buy", shadowOf(activity).getNextStartedActivity().getDataString());
    // With checkActivities on, Robolectric only starts intents that some activity resolves. None
    // does, so the exact link now produces the no-browser toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.openPurchase("https://shop.example/billing/buy");
    assertEquals("No browser can open checkout", toast());
  }

  @Test public void theLicenceGateRefusesPrintingAndTellsThePage() throws Exception {
    // With no licence, a print request only shows a toast, fires the
    // billing-native-license-invalid event to the page and opens no print document.
    bridge.printDocument("<p>Bill</p>");
    idle();
    assertEquals("Activate or renew your license. Your records and backup remain available.", toast());
    assertTrue(js().contains("new Event(\"billing-native-license-invalid\")"));
    assertFalse(activity.printHelper.documentOpen);
    // A printer request is refused too, and the refusal still carries printerId 12 so the page can
    // match it.
    bridge.printerRequest("{\"printerId\":12,\"action\":\"info\"}");
    idle();
    JSONObject reply = reply();
    assertEquals(12, reply.getLong("printerId"));
    assertEquals("Activate or renew before printing.", reply.getString("error"));
  }

  @Test public void leaseRules() throws Exception {
    String device = device();
    JSONObject lease = lease("K", device, "n1", NOW, NOW + DAY);
    // The arguments after the device are the expected nonce, the challenge time and the current
    // time. An empty nonce means no challenge was taken. An age of 600,001 ms is over the limit,
    // while 1,000 ms is not. A different nonce is refused. Only a matching nonce reaches the
    // signature check.
    assertTrue(error(verifyActivation("K", lease, device, "", 0, 1000)).contains("new activation challenge"));
    assertTrue(error(verifyActivation("K", lease, device, "n1", 1000, 1000 + 600_001)).contains("expired"));
    assertTrue(error(verifyActivation("K", lease, device, "n2", 1000, 2000)).contains("another activation challenge"));
    assertTrue(error(verifyActivation("K", lease, device, "n1", 1000, 2000)).contains("not signed"));
    // A null lease and a payload that is not Base64 both count as having no licence.
    assertTrue(error(verifyLicense("K", null, device, NOW, 0, 0, 0, false)).contains("No valid license"));
    assertTrue(error(verifyLicense("K", new JSONObject().put("payload", "%%"), device, NOW, 0, 0, 0, false)).contains("No valid license"));
    assertTrue(error(verifyLicense("K2", lease, device, NOW, 0, 0, 0, false)).contains("another key"));
    assertTrue(error(verifyLicense("K", lease, "android-other", NOW, 0, 0, 0, false)).contains("another device"));
    // NOW - 1 is before issuedAt and NOW + DAY + 1 is past expiresAt, so both are refused. NOW
    // itself passes these checks and reaches the signature check.
    assertTrue(error(verifyLicense("K", lease, device, NOW - 1, 0, 0, 0, false)).contains("expired"));
    assertTrue(error(verifyLicense("K", lease, device, NOW + DAY + 1, 0, 0, 0, false)).contains("expired"));
    // lastWall is 43,200,000 ms after NOW. A current time of NOW therefore steps the clock back by
    // twelve hours.
    long lastWall = NOW + DAY / 2;
    // With 50 against 40 and false, the step back is refused. Passing true, or 30 against 40,
    // skips that check. A step back of only 60,000 ms is tolerated, so each of these reaches the
    // signature check instead.
    assertTrue(error(verifyLicense("K", lease, device, NOW, lastWall, 50, 40, false)).contains("clock was set back"));
    assertTrue(error(verifyLicense("K", lease, device, NOW, lastWall, 50, 40, true)).contains("not signed"));
    assertTrue(error(verifyLicense("K", lease, device, NOW, lastWall, 30, 40, false)).contains("not signed"));
    assertTrue(error(verifyLicense("K", lease, device, lastWall - 60_000, lastWall, 50, 40, false)).contains("not signed"));
  }

  @Test public void printerSettingsRules() throws Exception {
    // A tcp port may be left out or set as high as 65535. A Bluetooth target is six uppercase hex
    // pairs, and a USB target is a device path.
    validatePrinter(new JSONObject("{\"transport\":\"tcp\",\"host\":\"192.168.1.50\"}"));
    validatePrinter(new JSONObject("{\"transport\":\"tcp\",\"host\":\"172.31.0.9\",\"port\":65535}"));
    validatePrinter(new JSONObject("{\"transport\":\"bluetooth\",\"target\":\"00:11:22:AA:BB:CC\"}"));
    validatePrinter(new JSONObject("{\"transport\":\"usb\",\"target\":\"/dev/bus/usb/001/002\"}"));
    // Refused: a host name, port 0, port 65536, a short lowercase MAC address, USB without a
    // target, and an unknown transport.
    for (String refused : new String[] {"{\"transport\":\"tcp\",\"host\":\"printer.local\"}",
        "{\"transport\":\"tcp\",\"host\":\"10.0.0.5\",\"port\":0}", "{\"transport\":\"tcp\",\"host\":\"10.0.0.5\",\"port\":65536}",
        "{\"transport\":\"bluetooth\",\"target\":\"00:11:22:aa:bb\"}", "{\"transport\":\"usb\"}", "{\"transport\":\"serial\"}"}) {
      // fail throws an AssertionError, which is an Error rather than an Exception. It escapes this
      // catch, so a setting that is wrongly accepted still fails the test.
      try { validatePrinter(new JSONObject(refused)); fail(refused); } catch (Exception expected) { assertNotNull(expected.getMessage()); }
    }
    // These are the first and last addresses of the private ranges. The rejected list steps one
    // past each edge and adds malformed input: an octet of 256, three or five parts, IPv6, empty
    // and null.
    for (String yes : new String[] {"10.0.0.1", "10.255.255.255", "172.16.0.1", "172.31.255.255", "192.168.0.1"})
      assertTrue(yes, isPrivateIpv4(yes));
    for (String no : new String[] {"9.255.255.255", "11.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1", "192.168.1.256",
        "192.168.1", "192.168.1.1.1", "fe80::1", "", null})
      assertFalse(no, isPrivateIpv4(no));
  }
}
