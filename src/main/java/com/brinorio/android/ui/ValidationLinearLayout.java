package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brinorio.android.R;

/**
 * A LinearLayout (a button made of an icon and text) that adds the state_error drawable state
 * when flagged, so its background can show validation errors.
 */
public class ValidationLinearLayout extends LinearLayout implements Validatable {

    private static final int[] STATE_ERROR = { R.attr.state_error };

    private boolean error;

    public ValidationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        if (error) {
            // One extra slot is asked for, so the array has room for the merged error state.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_ERROR);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    @Override
    public void setError(boolean flag) {
        this.error = flag;
        // This makes onCreateDrawableState run again, so the background picks up the new state.
        refreshDrawableState();
    }
}
