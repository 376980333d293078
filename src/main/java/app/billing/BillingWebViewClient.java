/*
 * Confines the WebView to bundled pages and three server endpoints. Requests to the asset host are
 * answered from the activity's in-memory assetBytes map. POST or OPTIONS calls to the license and
 * payment paths go to the network, and every other request gets the activity's blocked response.
 * Link navigation is handed to the activity's external-URL handler. Page start, load failure and
 * renderer loss update the activity's active flag and WebView field.
 */
package app.billing;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilerel.billingoffline.MainActivity;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BillingWebViewClient extends WebViewClient {
        public final MainActivity activity;
        public BillingWebViewClient(MainActivity activity) { this.activity = activity; }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only subframe about: loads, such as about:blank, stay in the WebView; every other
            // request, main frame or not, is decided by handleExternalUrl.
            if (!request.isForMainFrame() && "about".equals(request.getUrl().getScheme())) return false;
            return MainActivity.handleExternalUrl(activity, request.getUrl());
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This string form of the callback has no about: exception and always defers to
            // handleExternalUrl.
            return MainActivity.handleExternalUrl(activity, Uri.parse(url));
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl(); String asset = null;
            // Bundled assets are served only for exact, query-free paths on the asset host.
            if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getQuery() == null) {
                String path = uri.getPath();
                // Linear search over the map's keys. A path matches only as /assets/ followed by
                // the exact key, so /assets/index.html serves key index.html, while
                // /assets/sub/../index.html matches nothing.
                Iterator iterator = activity.assetBytes.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    if (("/assets/" + name).equals(path)) { asset = name; break; }
                }
            }
            // A matched asset requested with a method other than GET falls through to the server
            // check below; its host differs from the server's, so it ends up blocked.
            if (asset != null && "GET".equals(request.getMethod())) {
                try {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // The type comes from the extension alone: .js and .css get their own types,
                    // and any other name is served as HTML.
                    String mime = asset.endsWith(".js") ? "application/javascript"
                            : asset.endsWith(".css") ? "text/css" : "text/html";
                    return new WebResourceResponse(mime, StandardCharsets.UTF_8.name(), HttpURLConnection.HTTP_OK, "OK", headers,
                            new ByteArrayInputStream(activity.assetBytes.get(asset)));
                } catch (Exception ex) { return MainActivity.blockedResponse(); }
            }
            // Only the license and payment endpoints of the server may reach the network.
            Uri server = Uri.parse("https://billing-server.example/billing");
            String path = uri.getPath();
            String serverPath = server.getPath();
            // Trailing slashes are stripped so the endpoint paths join cleanly; with the server
            // path /billing, the allowed lease path is /billing/api/license/lease.
            String base = (serverPath == null ? "" : serverPath).replaceAll("/+$", "");
            // Returning null lets the WebView fetch normally. The port must equal the parsed
            // server's, which is -1 when neither URL names one, so an explicit :443 does not
            // match.
            if ("https".equals(uri.getScheme()) && server.getHost() != null && server.getHost().equals(uri.getHost())
                    && server.getPort() == uri.getPort() && uri.getUserInfo() == null && uri.getQuery() == null
                    && ((base + "/api/license/lease").equals(path)
                    || (base + "/api/license/trial").equals(path)
                    || (base + "/api/payments/claim").equals(path))
                    && ("POST".equals(request.getMethod()) || "OPTIONS".equals(request.getMethod()))) return null;
            // Everything else is refused here, including GET to an allowed path and any URL with a
            // query string.
            return MainActivity.blockedResponse();
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The active flag follows the page that started most recently; reply tasks check it
            // before injecting script.
            activity.active = MainActivity.isAppAssetUrl(Uri.parse(url));
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures show the dialog. Retry reloads index.html from the asset
            // host through ButtonClickListener kind 0.
            if (request.isForMainFrame()) new AlertDialog.Builder(activity)
                    .setTitle("Could not open billing")
                    .setMessage("This app works offline. Close and reopen it. Do not clear app storage; export a backup first if possible.")
                    .setPositiveButton("Retry", new ButtonClickListener(this, 0)).setNegativeButton("Close", null).show();
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Clearing active and the webView field first makes the queued reply tasks, which
            // compare against them, skip the dead view. Failures while detaching or destroying the
            // view are ignored.
            activity.active = false;
            try { ((ViewGroup) view.getParent()).removeView(view); view.destroy(); } catch (Exception ignored) {}
            activity.webView = null;
            // Returning true reports the crash as handled instead of letting the WebView end the
            // app process; UiAction kind 1 then shows a toast and recreates the activity.
            activity.runOnUiThread(new UiAction(this, 1));
            return true;
        }
    }
