/*
 * Turns each push intent into a start of GcmIntentService, keeping the device awake meanwhile.
 * Each received intent gets a new id, and a timed partial wake lock is stored under that id. The
 * id travels with the intent as an extra. completeWakefulIntent later reads the id back to release
 * and forget the lock. The static map is shared by both paths and is only touched while holding
 * its own lock.
 */
package com.brinorio.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives push messages and hands each to GcmIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "com.brinorio.android.gcm.wakelockid";
    /**
     * Only accessed inside synchronized (wakeLocks), since onReceive and completeWakefulIntent can
     * run on different threads.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Ids start at 1, so the default 0 that getIntExtra returns for an intent without the extra
     * never finds a lock.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy of the push intent, extras included, retargeted to the service in this package.
        Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName()));
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brinorio:push");
        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // The 60-second timeout lets the lock lapse by itself even if completeWakefulIntent is
            // never called.
            lock.acquire(60 * 1000);
            wakeLocks.put(id, lock);
        }
        context.startService(service);
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Releases the wake lock taken for the intent; false when it holds none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.get(id);
            if (lock == null) {
                return false;
            }
            // A timed lock may already have lapsed; the isHeld check avoids releasing a lock that
            // is no longer held.
            if (lock.isHeld()) {
                lock.release();
            }
            wakeLocks.remove(id);
            return true;
        }
    }
}
