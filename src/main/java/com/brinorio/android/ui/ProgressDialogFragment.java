/*
 * Wraps a holoeverywhere ProgressDialog in a DialogFragment. The message is kept in the arguments
 * bundle, so a recreated fragment rebuilds the same dialog. show and hide toggle the existing
 * dialog without dismissing the fragment, and they do nothing before onCreateDialog has run.
 */
package com.brinorio.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.holoeverywhere.app.ProgressDialog;

/**
 * A progress dialog with a message; the user cannot cancel it.
 */
public class ProgressDialogFragment extends DialogFragment implements DialogFragmentInterface {
    private static final String MESSAGE = "com.brinorio.android.ui.ProgressDialogFragment.MESSAGE";

    public static ProgressDialogFragment create(String message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        // A non-cancelable fragment also blocks dismissal by the back key or by a touch outside
        // the dialog.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(MESSAGE));
        return dialog;
    }

    @Override
    public void show() {
        if (getDialog() != null) {
            getDialog().show();
        }
    }

    @Override
    public void hide() {
        if (getDialog() != null) {
            getDialog().hide();
        }
    }
}
