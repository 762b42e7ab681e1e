package com.brinorio.android.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.brinorio.android.DialogListener;
import com.brinorio.log.Logger;

import java.util.concurrent.CountDownLatch;

import org.holoeverywhere.app.DialogFragment;

/**
 * A dialog fragment shown under a fixed tag that a script thread can wait on: block returns once
 * the dialog is dismissed, by a button or by cancelling.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private static final Logger log = Logger.get("BaseDialogFragment");

    private final String tag;
    /**
     * One-shot: after one dismissal, block returns at once even if the dialog is shown again.
     */
    private final CountDownLatch dismissed = new CountDownLatch(1);
    private DialogListener listener;

    protected BaseDialogFragment(String tag) {
        this.tag = tag;
    }

    public void showDialog(FragmentActivity activity, DialogListener listener) {
        this.listener = listener;
        try {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(this, tag);
            // Allows state loss so a dialog can still be requested after the activity has saved
            // its state.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            log.error("Failed to show dialog", e);
            // Counted down when showing fails, so a waiting thread is not left blocked.
            dismissed.countDown();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed.countDown();
        if (listener != null) {
            listener.dialogDismissed(this);
        }
    }

    /**
     * Waits until the dialog is dismissed. Never call it on the UI thread, which shows the dialog.
     */
    public void block() {
        try {
            dismissed.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag.
            Thread.currentThread().interrupt();
        }
    }
}
