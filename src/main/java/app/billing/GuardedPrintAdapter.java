/*
 * Wraps the WebView's print adapter so exceptions from its callbacks become failure messages for
 * the print framework. onFinish posts a document close to the main thread on every path: after a
 * normal return, after a swallowed Exception, and before rethrowing any other Throwable. The
 * CleanupTask mode records which of the three happened, though each mode runs the same close.
 */
package app.billing;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

public final class GuardedPrintAdapter extends PrintDocumentAdapter {
  public final PrintPreviewClient client; public final PrintDocumentAdapter delegate;
  public GuardedPrintAdapter(PrintPreviewClient client, PrintDocumentAdapter delegate) { this.client = client; this.delegate = delegate; }
  @Override public final void onFinish() { try { delegate.onFinish(); } catch (Exception ignored) { client.owner.mainHandler.post(new CleanupTask(this, 0)); return; } catch (Throwable fatal) { client.owner.mainHandler.post(new CleanupTask(this, 1)); throw fatal; } client.owner.mainHandler.post(new CleanupTask(this, 2)); }
  /**
   * The failure goes through the callback, so the print dialog gets an answer instead of never
   * hearing back from the layout.
   */
  @Override public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) { try { delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras); } catch (Exception ex) { callback.onLayoutFailed("Could not lay out the bill. Try a smaller report."); } }
  /**
   * An exception from the delegate's onStart is dropped and no failure is reported.
   */
  @Override public final void onStart() { try { delegate.onStart(); } catch (Exception ignored) {} }
  /**
   * As with layout, the exception becomes onWriteFailed, so the framework is told the write ended.
   */
  @Override public final void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) { try { delegate.onWrite(pages, destination, cancellationSignal, callback); } catch (Exception ex) { callback.onWriteFailed("Could not prepare the bill for printing."); } }
}
