/*
 * Stand-in for HoloEverywhere's DatePickerDialog: an AlertDialog around the stand-in DatePicker
 * that reports the picked date when the user presses OK.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;

import org.holoeverywhere.widget.DatePicker;

public class DatePickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear,
            int dayOfMonth) {
        super(context);
        final DatePicker picker = new DatePicker(context);
        picker.updateDate(year, monthOfYear, dayOfMonth);
        setView(picker);
        // Adds only OK, with no Cancel as the platform dialog has; a null listener throws on OK,
        // where the platform skips the call.
        addButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        }, DialogInterface.BUTTON_POSITIVE);
    }
}
