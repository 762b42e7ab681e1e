/*
 * Stand-in for HoloEverywhere's Dialog: the platform Dialog.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {
    public Dialog(Context context) {
        super(context);
    }
}
