/*
 * On each broadcast, passes the intent's extras, which may be null, to retry on the sync interface
 * for this context.
 */
package com.brinorio.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AndroidSyncImplementation.AndroidSyncInterface sync = AndroidSyncImplementation.getSyncInterface(context);
    
    sync.retry(intent.getExtras());
  }
}
