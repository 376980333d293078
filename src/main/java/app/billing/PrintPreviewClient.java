/*
 * Drives printing once the hidden WebView has the bill. When the page loads, it checks the licence
 * and gets the print service. It wraps the WebView's adapter in GuardedPrintAdapter, builds paper,
 * orientation, margin and colour from the options JSON, and opens the system print dialog. A
 * main-frame load error or a renderer crash instead closes the bridge's document and sends an
 * error for the same request. Every failure path calls owner.closeDocument before reporting.
 */
package app.billing;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Drives the hidden print WebView. Page load, load error, renderer death and the 20 s timeout share
 * `finished`, so only the first of them acts.
 */
public final class PrintPreviewClient extends WebViewClient {
  public final PrinterBridge owner; public final JSONObject options; public final JSONObject request; public final AtomicBoolean finished;
  public PrintPreviewClient(PrinterBridge owner, JSONObject request, AtomicBoolean finished, JSONObject options) { this.owner = owner; this.request = request; this.finished = finished; this.options = options; }
  @Override public final void onPageFinished(WebView view, String url) {
    if (!finished.compareAndSet(false, true)) return;
    try {
      // The licence is checked after loading, not before, so a licence that lapsed while the page
      // rendered still blocks printing.
      if (!owner.activity.active || !owner.activity.isAllowed()) throw new Exception("License is not active.");
      PrintManager manager = (PrintManager) owner.activity.getSystemService(Context.PRINT_SERVICE);
      if (manager == null) throw new Exception("Android printing is unavailable. Enable a print service in phone settings.");
      PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("Billing document");
      GuardedPrintAdapter wrapper = new GuardedPrintAdapter(this, adapter);
      String paperType = options.optString("paper", "A4");
      // Sizes are in mils: 2283 by 11693 is 58 by 297 mm and 3150 by 11693 is 80 by 297 mm. Any
      // other paper value, or none, gives ISO A4.
      PrintAttributes.MediaSize size = paperType.equals("58") ? new PrintAttributes.MediaSize("BILL58", "58 mm receipt", 2283, 11693) : paperType.equals("80") ? new PrintAttributes.MediaSize("BILL80", "80 mm receipt", 3150, 11693) : PrintAttributes.MediaSize.ISO_A4;
      // Only the exact string "landscape" swaps width and height; anything else keeps portrait.
      if (options.optString("orientation").equals("landscape")) size = size.asLandscape();
      // margin in millimetres, clamped to 0..15, converted to mils
      int margin = (int) Math.round(Math.max(0, Math.min(15, options.optInt("margin", 5))) * 1000.0 / 25.4);
      // Worked margins: the default 5 mm gives round(196.85) = 197 mils per side, and 20 mm is
      // clamped to 15 giving 591. The job is kept on the bridge. Colour is used only when "colour"
      // is exactly "color", otherwise monochrome.
      owner.printJob = manager.print("Billing document", wrapper, new PrintAttributes.Builder().setMediaSize(size).setMinMargins(new PrintAttributes.Margins(margin, margin, margin, margin)).setColorMode(options.optString("colour").equals("color") ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME).build());
      // "dialog-open" means the system dialog was shown, not that anything was printed.
      owner.sendResult(request, PrinterBridge.statusJson("dialog-open"), null);
    } catch (Exception ex) { owner.closeDocument(); owner.sendResult(request, null, "Printing could not start. " + PrinterBridge.errorMessage(ex)); }
  }
  /**
   * Errors on subresources are ignored. A main-frame error reports against this.request, the print
   * request, because the parameter named request shadows the field.
   */
  @Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame() && finished.compareAndSet(false, true)) { owner.closeDocument(); owner.sendResult(this.request, null, "Print preview could not load. Your bill is saved."); } }
  /**
   * Returning true keeps the app process alive after the renderer dies. Like the other paths, it
   * reports only if it is the first to set `finished`.
   */
  @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { if (finished.compareAndSet(false, true)) { owner.closeDocument(); owner.sendResult(request, null, "The print renderer stopped. Your saved bills are retained. Reopen the print preview and try a shorter document."); } return true; }
  // every resource the document asks for is answered with an empty 403
  @Override public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0])); }
}
