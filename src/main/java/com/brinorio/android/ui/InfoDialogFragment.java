/*
 * Shows a message in an alert dialog with an optional title and one OK button. Title and message
 * travel in the fragment's arguments Bundle, so onCreateDialog can rebuild the dialog from them
 * alone. Waiting and dismissal come from BaseDialogFragment.
 */
package com.brinorio.android.ui;

import android.os.Bundle;

import com.brinorio.android.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * A message with an optional title and one OK button.
 */
public class InfoDialogFragment extends BaseDialogFragment {
    private static final String TITLE = "com.brinorio.android.ui.InfoDialogFragment.TITLE";
    private static final String MESSAGE = "com.brinorio.android.ui.InfoDialogFragment.MESSAGE";

    public InfoDialogFragment() {
        // One fixed tag for every info dialog.
        super("com.brinorio.android.ui.InfoDialogFragment.INFO_DIALOG");
    }

    /**
     * @param title If null, there will be no title
     */
    public static InfoDialogFragment create(String title, String message) {
        InfoDialogFragment frag = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        // A retained instance keeps the same fragment, and so the latch and listener that
        // BaseDialogFragment holds, when the activity is recreated.
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));
        builder.setMessage(getArguments().getString(MESSAGE));
        // No click listener; waiting threads are released only through
        // BaseDialogFragment.onDismiss.
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
