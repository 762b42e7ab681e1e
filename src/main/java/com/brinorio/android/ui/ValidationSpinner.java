/*
 * Spinner that can be flagged as having a validation error. While the flag is set, it adds the
 * state_error attribute to its drawable state, so a state-list background can show it. setError
 * stores the flag and asks for the drawable state to be rebuilt.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brinorio.android.R;

import org.holoeverywhere.widget.Spinner;

public class ValidationSpinner extends Spinner implements Validatable {

    private static final int[] STATE_ERROR = { R.attr.state_error };

    private boolean error;
    
    public ValidationSpinner(Context context) {
        super(context);
    }

    public ValidationSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ValidationSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    
    private void init(Context context, AttributeSet attrs) {
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        
        if (error) {
            // Reserves one extra slot for the single state_error entry that mergeDrawableStates
            // writes next.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_ERROR);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }
    
    public boolean hasError() {
        return error;
    }

    @Override
    public void setError(boolean flag) {
        this.error = flag;
        // Needed so onCreateDrawableState runs again and the background reflects the new flag
        // right away.
        refreshDrawableState();
    }
}
