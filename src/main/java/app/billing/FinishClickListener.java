/*
 * Dialog button handler that finishes the given activity; kind 0 and every other kind do the same,
 * so the value passed in does not change the result.
 */
package app.billing;

import android.content.DialogInterface;

import com.brilerel.billingoffline.MainActivity;

public final class FinishClickListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final int kind;
        public FinishClickListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
        @Override public void onClick(DialogInterface dialog, int which) { switch (kind) {
            case 0: { activity.finish(); return; }
            default: { activity.finish(); return; }
        }}
    }
