// Stand-in for the licence server, which cannot be reached here: a small HTTP server on 127.0.0.1
// answering the trial, lease and payment-claim paths as the server answers a request it does not
// grant, with a refusal and an "error" text. It never grants anything. The app is pointed at it
// with the setting billing.server = url().
package app.billing.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseServerStandIn implements AutoCloseable {
  private final HttpServer server;

  public LicenseServerStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    for (String path : new String[] {"/billing/api/license/trial", "/billing/api/license/lease", "/billing/api/payments/claim"})
      server.createContext(path, this::refuse);
    server.start();
  }

  /** The value for the app's billing.server setting. */
  public String url() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/billing";
  }

  private void refuse(HttpExchange exchange) throws IOException {
    JSONObject request;
    try {
      request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      request = new JSONObject();
    }
    boolean missing = request.optString("device").isEmpty() || request.optString("nonce").isEmpty();
    String error = missing ? "Device and nonce are required." : "The activation service did not grant this request.";
    byte[] reply = ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(missing ? 400 : 403, reply.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
  }

  @Override public void close() {
    server.stop(0);
  }
}
