/*
 * Robolectric shadow for every Activity that changes three framework calls. startActivityForResult
 * adds each start to the static starts list and then runs the real method, so Robolectric also
 * sees it. Device.step later drains the list and matches the two records with filterEquals.
 * Managed dialogs live in a per-activity map keyed by id: showDialog creates a dialog once and
 * prepares it on every show, dismissDialog keeps it, and removeDialog drops it.
 * createPendingResult registers a broadcast receiver and returns a PendingIntent aimed at it, so
 * sending that intent calls onActivityResult.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * What the device does and Robolectric does not: a result sent through createPendingResult's
 * PendingIntent (null in Robolectric) reaches the activity's onActivityResult, each showDialog
 * prepares the managed dialog with its arguments (Robolectric prepares it only when it first
 * creates it), and the device knows which activity started which, for its result (Robolectric
 * keeps one list for all). Named in robolectric.properties.
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
    /**
     * The activity this shadow stands for, injected by Robolectric; every delegation and
     * reflective call below targets it.
     */
    @RealObject
    private Activity activity;
    /**
     * Per activity; an id's entry lives from its first successful showDialog until removeDialog,
     * so dismissDialog leaves it ready for reuse.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    /**
     * An activity's start of another, with its request code (-1 for none).
     */
    public static class Start {
        public final Activity caller;
        public final Intent intent;
        public final int requestCode;

        Start(Activity caller, Intent intent, int requestCode) {
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Starts by activities, oldest first; the device takes them.
     */
    public static final List<Start> starts = new ArrayList<Start>();

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        void startActivityForResult(Intent intent, int requestCode, Bundle options);
    }

    @Implementation
    protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Recorded before delegating. The list is static and shared by all activities; the Device
        // constructor clears it.
        starts.add(new Start(activity, intent, requestCode));
        // The real method still runs, so Robolectric's application-wide list gets the intent too,
        // and Device.step skips that copy.
        reflector(ActivityDirect.class, activity).startActivityForResult(intent, requestCode, options);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            // Called only when the id has no dialog yet; a null result caches nothing, so the next
            // showDialog asks again.
            dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        // Runs on every show with this call's args; showing id 1 twice with different bundles
        // creates the dialog once and prepares it twice.
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            // Fails for an id never created here or removed since.
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // An unknown id is ignored; a known one is dismissed and forgotten, so its next showDialog
        // calls onCreateDialog again.
        Dialog dialog = dialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        // Joining the activity's identity hash and the request code gives each activity and code
        // its own action, so code 5 on one activity is kept apart from code 5 on another.
        String action = "com.brinorio.android.DeviceActivity.RESULT." + System.identityHashCode(activity) + "."
                + requestCode;
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // getResultCode is the broadcast's result code, which carries the code given when
                // the PendingIntent is sent; the broadcast intent itself becomes the result data.
                ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                        ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, getResultCode()),
                        ClassParameter.from(Intent.class, result));
            }
        }, new IntentFilter(action));
        // A copy of data serves as the template; the action and the app's package route it to the
        // receiver above.
        return PendingIntent.getBroadcast(activity, requestCode,
                new Intent(data).setAction(action).setPackage(activity.getPackageName()), flags);
    }
}
