/*
 * Stand-in for HoloEverywhere's TimePickerDialog: an AlertDialog around the stand-in TimePicker
 * that reports the picked time when the user presses OK.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;

import org.holoeverywhere.widget.TimePicker;

public class TimePickerDialog extends AlertDialog {
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    public TimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context);
        final TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(is24HourView);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        setView(picker);
        // Adds only OK, with no Cancel as the platform dialog has; a null listener throws on OK,
        // where the platform skips the call.
        addButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
            }
        }, DialogInterface.BUTTON_POSITIVE);
    }
}
