/*
 * Stacks an input's field and an error line vertically, and keeps the message across recreation.
 * setValidationError creates the TextView on its first call and appends it after the field, so the
 * field stays child 0. The message is saved in a Bundle together with the layout's own state. On
 * restore, the message is applied again and the Validatable is told whether it holds an error.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinorio.android.R;

/**
 * Wraps one input's field (its first child) and shows its validation message below it. The
 * message is kept when the activity is recreated.
 */
public class InputField extends LinearLayout {
    private TextView errorView;
    private String validationError;
    private Validatable validatable;

    public InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public View getField() {
        return getChildAt(0);
    }

    public void setValidatable(Validatable validatable) {
        this.validatable = validatable;
    }

    public String getValidationError() {
        return validationError;
    }

    /**
     * Null clears the message.
     */
    public void setValidationError(String message) {
        validationError = message;
        // Created on the first call, even for null, and then just hidden; later calls reuse it.
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(getResources().getColor(R.color.primary_red));
            addView(errorView);
        }
        errorView.setText(message);
        // GONE rather than INVISIBLE, so a cleared message leaves no empty space below the field.
        errorView.setVisibility(message == null ? GONE : VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putString("error", validationError);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState above.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        String error = bundle.getString("error");
        setValidationError(error);
        // setValidatable must be called before state is restored, or the restored error does not
        // reach it.
        if (validatable != null) {
            validatable.setError(error != null);
        }
    }
}
