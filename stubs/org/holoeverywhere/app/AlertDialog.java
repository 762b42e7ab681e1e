/*
 * Stand-in for HoloEverywhere's AlertDialog: a platform Dialog showing a message and up to three
 * buttons, built by a Builder with the setters the app calls.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    private final LinearLayout layout;
    private final TextView message;
    private final FrameLayout content;
    private final LinearLayout buttons;

    protected AlertDialog(Context context) {
        super(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        message = new TextView(context);
        message.setVisibility(View.GONE);
        content = new FrameLayout(context);
        buttons = new LinearLayout(context);
        buttons.setGravity(android.view.Gravity.END);
        layout.addView(message);
        layout.addView(content);
        layout.addView(buttons);
        setContentView(layout);
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    protected void setView(View view) {
        content.addView(view);
    }

    protected void addButton(CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, which);
                }
                dismiss();
            }
        });
        buttons.addView(button);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private boolean cancelable = true;
        private final CharSequence[] labels = new CharSequence[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int title) {
            return setTitle(context.getText(title));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(context.getText(message));
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        private Builder button(int index, CharSequence label, DialogInterface.OnClickListener listener) {
            labels[index] = label;
            listeners[index] = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return button(0, label, listener);
        }

        public Builder setNegativeButton(int label, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(label), listener);
        }

        public Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return button(1, label, listener);
        }

        public Builder setNeutralButton(int label, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(label), listener);
        }

        public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return button(2, label, listener);
        }

        public Builder setPositiveButton(int label, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(label), listener);
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            int[] which = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
                    DialogInterface.BUTTON_POSITIVE};
            for (int i = 0; i < 3; i++) {
                if (labels[i] != null) {
                    dialog.addButton(labels[i], listeners[i], which[i]);
                }
            }
            return dialog;
        }
    }
}
