/*
 * Shows a ConfirmDialogFragment on the activity's UI thread and then calls block() on it from the
 * calling thread before reading the answer.
 */
package com.brinorio.android;

import android.support.v4.app.FragmentActivity;

import com.brinorio.android.ui.ConfirmDialogFragment;

public class ConfirmDialogCall {
	private FragmentActivity activity;
	private String title;
	private String message;
	private String okLabel;
	private String cancelLabel;


	public ConfirmDialogCall(FragmentActivity activity, String title,
			String message, String okLabel, String cancelLabel) {
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.okLabel = okLabel;
		this.cancelLabel = cancelLabel;
	}


	public boolean showAndWait() {
		final ConfirmDialogFragment fragment = ConfirmDialogFragment
				.create(title, message, okLabel, cancelLabel);

		// The dialog is shown via runOnUiThread because showAndWait itself runs on whatever thread
		// calls it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				fragment.showDialog(activity, null);
			}
		});

		// isPositive() is read only after block() returns.
		fragment.block();

		return fragment.isPositive();
	}

}
