/*
 * Confirms a JavaScript prompt with the text in the dialog's EditText at the moment OK is clicked,
 * so the page receives the edited value and not the original default.
 */
package app.billing;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptClickListener implements DialogInterface.OnClickListener {
        public final JsPromptResult result; public final EditText input;
        public JsPromptClickListener(JsPromptResult result, EditText input) { this.result = result; this.input = input; }
        @Override public void onClick(DialogInterface d, int w) { result.confirm(input.getText().toString()); }
    }
