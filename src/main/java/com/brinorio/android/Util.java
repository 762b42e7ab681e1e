package com.brinorio.android;

import android.content.BroadcastReceiver;
import android.content.Context;

public class Util {
    /**
     * Unregisters the receiver, swallowing any exception so callers need not track registration
     * state.
     */
    public static void safeUnregisterReceiver(Context ctxt, BroadcastReceiver receiver) {
        try {
            ctxt.unregisterReceiver(receiver);
        }
        catch (Exception ex) {
            // Ignored: the receiver may not have been registered yet.
        }
    }
}
