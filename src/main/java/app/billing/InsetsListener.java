/*
 * Turns each window-insets dispatch into padding on the view this listener is set on.
 */
package app.billing;

import android.view.View;
import android.view.WindowInsets;

/** Pads the root layout by the system bar insets so the app bar and page stay clear of them. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    // The same insets go back unconsumed, so child views still receive them.
    return insets;
  }
}
