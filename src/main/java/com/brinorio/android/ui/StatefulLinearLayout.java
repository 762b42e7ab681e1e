/*
 * Adds a caller-controlled set of extra drawable states to a LinearLayout, so state-list
 * backgrounds inside it can react to custom attributes. setState adds or removes one state id.
 * Each drawable-state rebuild appends the whole set after the states LinearLayout reports itself.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

public class StatefulLinearLayout extends LinearLayout {

    /**
     * Holds attribute ids, such as a custom state attr, that count as active. A HashSet means the
     * order in which they reach the drawable state is not fixed.
     */
    private Set<Integer> states = new HashSet<Integer>();
    
    public StatefulLinearLayout(Context context) {
        super(context);
    }

    public StatefulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The LinearLayout constructor asks for the state before this class's fields are set.
        if (states == null) {
            return super.onCreateDrawableState(extraSpace);
        }
        
        int[] ourStates = new int[states.size()];
        {
            int i = 0;
            for (int state : states) {
                ourStates[i++] = state;
            }
        }
        
        // Asks for room for our states on top of what the caller reserved. With two active states
        // and extraSpace 0, the array has two free slots for mergeDrawableStates to fill.
        int[] drawableState = super.onCreateDrawableState(extraSpace + ourStates.length);
        mergeDrawableStates(drawableState, ourStates);
        return drawableState;
    }

    /**
     * Changes only the set. The drawable state is not rebuilt until refreshDrawableState is called
     * on this view. Adding a state twice or removing an absent one has no effect.
     */
    public void setState(int state, boolean active) {
        if (active) {
            states.add(state);
        } else {
            states.remove(state);
        }
    }
    
    public boolean getState(int state) {
        return states.contains(state);
    }
}
