/*
 * Stand-in for HoloEverywhere's ProgressDialog: an AlertDialog holding a spinning ProgressBar
 * beside its message.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {
    public ProgressDialog(Context context) {
        super(context);
        setView(new ProgressBar(context));
    }

    /**
     * Ignores indeterminate, which the platform applies to the progress bar.
     */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
