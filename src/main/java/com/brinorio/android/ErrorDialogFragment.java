/*
 * Shows an error dialog whose message is a string resource, optionally followed by exception text.
 * create packs the resource id and exception text into the fragment arguments, and onCreateDialog
 * rebuilds the alert from them. showDialog attaches the fragment and remembers a listener that
 * onDismiss notifies.
 */
package com.brinorio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.brinorio.log.Logger;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

  private static final Logger log = Logger.get("ErrorDialogFragment");

  /**
   * The exception must be non-null, because getNicerException dereferences it; only its text is
   * kept, so the arguments hold just an int and a String.
   */
  public static ErrorDialogFragment create(int errorResource, Throwable exception) {
    ErrorDialogFragment frag = new ErrorDialogFragment();

    Bundle args = new Bundle();
    args.putInt("com.brinorio.android.ErrorDialog.RESOURCE", errorResource);
    args.putString("com.brinorio.android.ErrorDialog.EXCEPTION", getNicerException(exception));
    frag.setArguments(args);

    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int errorResource = getArguments().getInt("com.brinorio.android.ErrorDialog.RESOURCE");
    String exceptionMessage = getArguments().getString("com.brinorio.android.ErrorDialog.EXCEPTION");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.error);
    if (exceptionMessage == null) {
      builder.setMessage(getString(errorResource));
    } else {
      // The exception text follows a blank line, e.g. "Could not save\n\nTimeout".
      builder.setMessage(getString(errorResource) + "\n\n" + exceptionMessage);
    }
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }
    );
    return builder.create();
  }

  /**
   * Held only in this field, not in the arguments; onDismiss skips notification while it is null.
   */
  private DialogListener listener;

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (listener != null) {
      listener.dialogDismissed(this);
    }
  }

  public void showDialog(FragmentActivity activity, DialogListener listener) {
    this.listener = listener;
    try {
      FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
      ft.add(this, "com.brinorio.android.ErrorDialog.ERROR_DIALOG");
      // Allowing state loss lets the add go through after the activity has saved its state; an
      // IllegalStateException is logged, not thrown, and the dialog does not appear.
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      log.error("Failed to show error dialog", e);
    }
  }

  public static String getNicerException(Throwable exception) {
    // Falls back to the simple class name, so an IOException without a message yields
    // "IOException".
    return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
  }

}
