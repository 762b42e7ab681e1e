/*
 * A DialogFragment whose dialog is a title-less window holding only a ProgressBar. The dim choice
 * is stored in the arguments bundle so it survives recreation. show and hide toggle the dialog's
 * visibility without dismissing the fragment, and they do nothing until onCreateDialog has run.
 */
package com.brinorio.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A spinner alone, shown while a script runs; the user cannot cancel it.
 */
public class ProgressIndicatorFragment extends DialogFragment implements DialogFragmentInterface {
    private static final String DIM = "com.brinorio.android.ui.ProgressIndicatorFragment.DIM";

    public static ProgressIndicatorFragment create(boolean dim) {
        ProgressIndicatorFragment frag = new ProgressIndicatorFragment();
        Bundle args = new Bundle();
        args.putBoolean(DIM, dim);
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature has to come before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(getActivity()));
        // Dialog windows dim the screen behind them by default. Clearing the flag leaves it
        // undimmed when dim is false.
        if (!getArguments().getBoolean(DIM)) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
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
