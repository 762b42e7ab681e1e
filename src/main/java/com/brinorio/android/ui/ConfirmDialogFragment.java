/*
 * A yes/no dialog fragment whose texts travel in its arguments and whose answer is kept in a field
 * the caller reads afterward. create puts four strings under class-qualified keys, and
 * onCreateDialog reads them back. When a label is missing it falls back to the app's ok and cancel
 * strings and builds a cancelable alert. The positive button sets the flag, the negative one
 * clears it, and cancelling leaves it unchanged from its starting value of false.
 */
package com.brinorio.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.brinorio.android.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class ConfirmDialogFragment extends BaseDialogFragment
{

    private static final String TITLE =
            "com.brinorio.android.ui.ConfirmDialogFragment.TITLE";
    private static final String MESSAGE =
            "com.brinorio.android.ui.ConfirmDialogFragment.MESSAGE";
    private static final String POSITIVE_LABEL =
            "com.brinorio.android.ui.ConfirmDialogFragment.POSITIVE_LABEL";
    private static final String NEGATIVE_LABEL =
            "com.brinorio.android.ui.ConfirmDialogFragment.NEGATIVE_LABEL";

    private boolean positive = false;

    public ConfirmDialogFragment()
    {
        super("com.brinorio.android.ui.ConfirmDialogFragment.CONFIRM_DIALOG");
    }

    /**
     * @param title If null, there will be no title
     * @param message A short message
     * @param positiveLabel If null, it will be a suitably generic "OK"
     * @param negativeLabel If null, it will be a suitably generic "Cancel"
     */
    public static ConfirmDialogFragment create(String title, String message, String positiveLabel, String negativeLabel)
    {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();

        // The texts go in the arguments bundle, not in fields, because Android recreates fragments
        // through the no-argument constructor and restores only their arguments.
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_LABEL, positiveLabel);
        args.putString(NEGATIVE_LABEL, negativeLabel);
        frag.setArguments(args);

        // The fragment, and so the answer flag, survives configuration changes instead of being
        // rebuilt.
        frag.setRetainInstance(true);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        String positiveLabel = getArguments().getString(POSITIVE_LABEL);
        String negativeLabel = getArguments().getString(NEGATIVE_LABEL);

        if (positiveLabel==null)
            positiveLabel = getString(R.string.ok);

        if (negativeLabel==null)
            negativeLabel = getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Back or an outside tap dismisses without calling either listener, so positive keeps its
        // previous value.
        builder.setCancelable(true);
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Qualified this reaches the fragment from inside the anonymous listener.
                ConfirmDialogFragment.this.positive = true;
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ConfirmDialogFragment.this.positive = false;
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Indicates that the user has selected the positive (right) button, thus confirming
     * the choice
     */
    public boolean isPositive()
    {
        // Meaningful only after the dialog closes. If the same instance is shown again and
        // cancelled, an earlier true is still returned.
        return positive;
    }

}
