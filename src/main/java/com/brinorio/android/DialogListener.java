/*
 * Callback type whose one method receives the dismissed DialogFragment.
 */
package com.brinorio.android;

import org.holoeverywhere.app.DialogFragment;

public interface DialogListener {
  public void dialogDismissed(DialogFragment dialog);
}
