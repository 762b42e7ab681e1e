package com.brinorio.android.ui;

/**
 * A generic interface for something that can be highlighted to indicate a validation error or some
 * other state.
 */
public interface Validatable {

    /**
     * True marks the element as being in error; false clears it.
     */
    public void setError(boolean flag);

}
