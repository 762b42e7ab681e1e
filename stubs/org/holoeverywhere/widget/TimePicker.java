/*
 * Stand-in for HoloEverywhere's TimePicker: the platform TimePicker.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class TimePicker extends android.widget.TimePicker {
    public TimePicker(Context context) {
        super(context);
    }
}
