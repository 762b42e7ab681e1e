/*
 * A MapView that can ignore touch input. Both constructors enable touch. When it is turned off,
 * onTouchEvent returns false without passing the event to the map's own handling.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.views.MapView;

/**
 * A {@link MapView} whose touch events can be blocked.
 */
public class CustomMapbox extends MapView {

    private boolean touchEnabled;

    public CustomMapbox(Context aContext) 
    {
        super(aContext);
        touchEnabled = true;
    }

    public CustomMapbox(Context aContext, AttributeSet attrs)
    {
        super(aContext, attrs);
        touchEnabled = true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (touchEnabled)
            return super.onTouchEvent(event);
        else
            return false;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

}
