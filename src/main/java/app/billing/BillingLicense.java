/*
 * Guards the billing app in three ways. loadBundle compares each bundled page file with its
 * expected SHA-256 before the page may run. requestTrial posts a device and nonce to the licence
 * server, and verifyActivation and verifyLicense accept a signed lease only for the right key,
 * device, nonce and time window. validatePrinter and isPrivateIpv4 vet printer settings before a
 * print task uses them. Every licence answer is a JSONObject with allowed plus either error, built
 * by refuse, or key and expiresAt, built at the end of verifyLicense. The only shared state is the
 * two public bundle arrays.
 */
package app.billing;

import android.bluetooth.BluetoothAdapter;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the bundled page, the licence server's signed leases and printer settings. The code holds
 * only the public half of the server's signing key.
 */
public final class BillingLicense {
  /** The page's asset names, index.html first, and their SHA-256 in the same order. */
  public static final String[] bundleFiles = {"index.html"};
  /**
   * Entry i is the expected hash of bundleFiles[i], so this array must be at least as long as
   * bundleFiles; the values are compared as exact strings.
   */
  public static final String[] bundleHashes = {"6d696190cce84e4a12b00b8198b823d049e3cce5e3d2090e497cf2f7738d3466"};
  /** The public half of the licence server's P-256 signing key; the private half is not in this project. */
  private static final String SERVER_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEiRWhQn+oEq+bIsaCLS2e6Z0vHuUBU9WhodRyf4HdjI3oaIdoTY4dBnLzdEQvYnV87D9FIO8qvw8LhWim5N28dw==";
  /**
   * 600,000 ms; verifyActivation compares it with the tick elapsed since the nonce was issued, not
   * with wall-clock time.
   */
  private static final long NONCE_LIFETIME = 10 * 60_000;
  /**
   * 300,000 ms of backward wall-clock drift that verifyLicense tolerates before calling the clock
   * set back.
   */
  private static final long CLOCK_SLACK = 5 * 60_000;

  /**
   * Only static members are used, so no instance is ever made.
   */
  private BillingLicense() {}

  /** Reads every bundle file; a missing or changed file throws. */
  public static Map<String, byte[]> loadBundle(AssetManager assets) throws Exception {
    // Insertion order keeps the returned map in bundleFiles order.
    Map<String, byte[]> files = new LinkedHashMap<>();
    for (int i = 0; i < bundleFiles.length; i++) {
      byte[] bytes;
      try (InputStream in = assets.open(bundleFiles[i])) { bytes = readAll(in); }
      // The hex from BackupExporter.sha256Hex is compared with equals, so case and length must
      // match exactly; the first mismatch throws and discards the files already read.
      if (!bundleHashes[i].equals(BackupExporter.sha256Hex(new ByteArrayInputStream(bytes))))
        throw new Exception("Billing file changed: " + bundleFiles[i]);
      files.put(bundleFiles[i], bytes);
    }
    return files;
  }

  /**
   * The trial request body, for example {"device":"d1","nonce":"n1"}.
   */
  public static JSONObject buildActivationRequest(String device, String nonce) throws JSONException {
    return new JSONObject().put("device", device).put("nonce", nonce);
  }

  /** The licence server; the setting billing.server names another one. */
  private static String server() {
    // A JVM system property overrides the default server base; requestTrial appends the API path
    // to whichever is used.
    return System.getProperty("billing.server", "https://billing-server.example/billing");
  }

  /**
   * Asks the licence server for a trial key and lease. A refusal throws with the server's text; a
   * connection failure stays an IOException.
   */
  public static JSONObject requestTrial(String device, String nonce) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(server() + "/api/license/trial").openConnection();
    try {
      // Timeouts are 15 s to connect and 20 s per read, so a dead network ends as an IOException
      // instead of hanging.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(buildActivationRequest(device, nonce).toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      boolean ok = status >= 200 && status < 300;
      // Any 2xx counts as success; other codes read the error stream, which may be null and then
      // yields an empty body.
      InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
      String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
      // A 2xx body that is not JSON throws JSONException to the caller.
      if (ok) return new JSONObject(body);
      String error = null;
      // optString with a null fallback gives null when error is absent; a body that is not JSON is
      // ignored, and both cases fall back to the generic refusal text.
      try { error = new JSONObject(body).optString("error", null); } catch (JSONException ignored) {}
      throw new Exception(error == null || error.isEmpty() ? "The activation service refused the trial." : error);
    } finally {
      // Runs on every path, including the throws above.
      connection.disconnect();
    }
  }

  /**
   * Allows only a lease signed by the licence server for this key and device, inside its issue
   * and expiry times, on a clock that was not set back. Never throws.
   */
  public static JSONObject verifyLicense(String key, JSONObject lease, String device, long now, long lastWall,
      long tick, long lastTick, boolean activating) {
    try {
      // A lease whose payload field is missing, not Base64 or not JSON gives null here.
      JSONObject payload = payloadOf(lease);
      if (payload == null) return refuse("No valid license is stored. Activate online.");
      if (!payload.optString("key").equals(key)) return refuse("This license lease is for another key. Activate online again.");
      if (!payload.optString("device").equals(device)) return refuse("This license is for another device. Activate online on this device.");
      // optLong yields 0 for a missing field, so a lease without expiresAt fails the window check
      // for any positive now.
      long issuedAt = payload.optLong("issuedAt"), expiresAt = payload.optLong("expiresAt");
      // Both ends are inclusive: now equal to issuedAt or to expiresAt passes.
      if (now < issuedAt || now > expiresAt) return refuse("The license lease has expired. Connect and renew it.");
      // Applies only when tick is not below lastTick; then a wall time more than CLOCK_SLACK
      // behind lastWall is refused. Example: lastWall 1,000,000 gives a floor of 700,000, so now
      // 650,000 is refused and 750,000 passes.
      if (!activating && tick >= lastTick && now < lastWall - CLOCK_SLACK)
        return refuse("The phone clock was set back. Correct the date and time, then retry.");
      // The signature covers the exact decoded payload bytes, not re-serialised JSON, so the
      // server's byte layout is what gets checked.
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY))));
      signature.update(Base64.getDecoder().decode(lease.getString("payload")));
      if (!signature.verify(Base64.getDecoder().decode(lease.getString("signature"))))
        return refuse("The license lease is not signed by the activation service. Activate online again.");
      return new JSONObject().put("allowed", true).put("key", key).put("expiresAt", expiresAt);
    } catch (Exception e) {
      return refuse("The license lease is not signed by the activation service. Activate online again.");
    }
  }

  /** Checks a new lease against the nonce that asked for it, at the lease's own issue time. */
  public static JSONObject verifyActivation(String key, JSONObject lease, String device, String nonce, long nonceTime,
      long tick) throws JSONException {
    if (nonce == null || nonce.isEmpty()) return refuse("Request a new activation challenge, then retry.");
    // Example: nonceTime 1,000 and tick 601,000 differ by exactly 600,000 and pass; tick 601,001
    // is refused.
    if (tick - nonceTime > NONCE_LIFETIME) return refuse("The activation challenge expired. Retry.");
    JSONObject payload = payloadOf(lease);
    // When the payload cannot be read, this check is skipped and verifyLicense below refuses it as
    // no valid license.
    if (payload != null && !nonce.equals(payload.optString("nonce")))
      return refuse("This lease answers another activation challenge. Retry.");
    long issuedAt = payload == null ? 0 : payload.optLong("issuedAt");
    // Using issuedAt as now always satisfies the lower bound, and activating true, with zeros for
    // lastWall and lastTick, skips the clock-back check.
    JSONObject result = verifyLicense(key, lease, device, issuedAt, 0, tick, 0, true);
    // trustedNow reports the issue time that served as now for this check.
    if (result.optBoolean("allowed")) result.put("trustedNow", issuedAt);
    return result;
  }

  /** Throws a message for the user unless PrinterCommandTask can use the printer settings. */
  public static void validatePrinter(JSONObject config) throws Exception {
    String transport = config.optString("transport");
    if (transport.equals("tcp")) {
      if (!isPrivateIpv4(config.optString("host")))
        throw new Exception("Enter the printer's private IP address, such as 192.168.1.50.");
      // A missing port defaults to 9100, as in PrinterCommandTask; 0, negatives and values above
      // 65535 are refused.
      int port = config.optInt("port", 9100);
      if (port < 1 || port > 65535) throw new Exception("Enter a printer port from 1 to 65535.");
    } else if (transport.equals("bluetooth")) {
      // checkBluetoothAddress accepts only the colon-separated upper-case form, such as
      // 00:11:22:AA:BB:CC.
      if (!BluetoothAdapter.checkBluetoothAddress(config.optString("target")))
        throw new Exception("Choose a Bluetooth printer from the search results.");
    } else if (transport.equals("usb")) {
      // Any non-empty target passes here; PrinterCommandTask resolves it to a device through
      // PrinterBridge.findUsbDevice.
      if (config.optString("target").isEmpty()) throw new Exception("Choose a USB printer from the search results.");
    } else {
      // A missing transport reads as the empty string and lands here too.
      throw new Exception("This printer connection is not supported on Android.");
    }
  }

  /** True only for a dotted IPv4 address in 10/8, 172.16/12 or 192.168/16. */
  public static boolean isPrivateIpv4(String address) {
    // The pattern fixes exactly four groups of one to three digits, so split below yields four
    // parts and parseInt cannot fail; it also rejects spaces, signs and a trailing dot.
    if (address == null || !address.matches("(\\d{1,3}\\.){3}\\d{1,3}")) return false;
    int[] parts = new int[4];
    String[] text = address.split("\\.");
    for (int i = 0; i < 4; i++) if ((parts[i] = Integer.parseInt(text[i])) > 255) return false;
    return parts[0] == 10 || (parts[0] == 172 && parts[1] >= 16 && parts[1] <= 31)
        || (parts[0] == 192 && parts[1] == 168);
  }

  /**
   * Returns null instead of throwing, so callers treat every unreadable payload the same way.
   */
  private static JSONObject payloadOf(JSONObject lease) {
    try {
      return new JSONObject(new String(Base64.getDecoder().decode(lease.getString("payload")), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  private static JSONObject refuse(String error) {
    JSONObject result = new JSONObject();
    // The returned object always carries allowed false together with the message for the page.
    try { result.put("allowed", false).put("error", error); } catch (JSONException ignored) {}
    return result;
  }

  /**
   * Reads until end of stream in 8 KiB steps; the caller owns and closes the stream.
   */
  private static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
