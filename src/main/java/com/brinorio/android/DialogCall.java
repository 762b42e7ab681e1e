/*
 * Shows an InfoDialogFragment with a title and message and makes the caller wait on it: the show
 * is posted to the UI thread, then block() runs on the calling thread.
 */
package com.brinorio.android;

import android.support.v4.app.FragmentActivity;

import com.brinorio.android.ui.InfoDialogFragment;

public class DialogCall {
  
  private FragmentActivity activity;
  private String title;
  private String message;
  
  public DialogCall(FragmentActivity activity, String title, String message) {
    this.activity = activity;
    this.title = title;
    this.message = message;
  }
  
  public void showAndWait() {
    final InfoDialogFragment fragment = InfoDialogFragment.create(title, message);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        fragment.showDialog(activity, null);
      }
    });
    fragment.block();
  }
  
}
