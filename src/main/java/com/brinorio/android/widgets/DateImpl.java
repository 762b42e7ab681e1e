/*
 * Date input whose pending value is held in calendar until update writes it to the item. refresh
 * loads the item's date, and updateField shows it or a "pick date" prompt and enables the buttons
 * by writability. The date button opens a DatePickerDialog seeded with the pending date or today.
 * Picking a date or pressing clear changes calendar, updates the text and runs updateAndValidate.
 * update writes the date or null only when writable, and otherwise returns false without writing.
 */
package com.brinorio.android.widgets;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.TimeFormat;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.Validatable;
import com.brinorio.rhino.ui.DateItem;

import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.DatePicker;

public class DateImpl extends InputWidget<DateItem> {

    private TextView dateField;
    private View dateButton;
    private View clearButton;
    
    /**
     * Null means no date chosen. It is set from the item in refresh, from the dialog, or cleared
     * by the clear button.
     */
    private Calendar calendar;
    
    public DateImpl(WidgetEnvironment environment, DateItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup parent) {
        super.constructView(parent);
        setView(inflateFormComponent(parent, R.layout.form_date));
    }
    
    @Override
    public void setView(View view) {
        dateField = (TextView) view.findViewById(R.id.form_date_field);
        dateButton = view.findViewById(R.id.form_date_button);
        clearButton = view.findViewById(R.id.button_clear);

        clearButton.setOnClickListener(clearListener);
        dateButton.setOnClickListener(buttonListener);
        // The date button must implement Validatable so validation errors highlight it.
        addValidatable((Validatable)dateButton);
        super.setView(view);
    }

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showDialog();
        }

    };

    private final View.OnClickListener clearListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Clearing writes a null date through updateAndValidate, so the item becomes empty for
            // required checks.
            calendar = null;
            updateField();
            updateAndValidate();
        }
    };

    public void showDialog() {
        Calendar cal;
        if (calendar == null) {
            // With no date chosen, the picker opens on the current date instead of an arbitrary
            // default.
            cal = Calendar.getInstance();
        } else {
            cal = calendar;
        }
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0 for January, as the dialog expects, so they pass through
        // unchanged.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        Dialog dialog = new DatePickerDialog(activity, dateListener, year, month, day);
        dialog.show();
    }

    private final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Replaces calendar with a new instance rather than changing the one shown, then
            // refreshes the text before writing and validating.
            calendar = TimeFormat.getDate(year, monthOfYear, dayOfMonth);
            updateField();
            updateAndValidate();
        }
    };

    @Override
    public boolean update(Evaluable scope) throws ScriptError {
        boolean result;
        if (isWritable()) {
            if (calendar != null) {
                item.setDate(scope, calendar.getTime());
            } else {
                item.setDate(scope, null);
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Also re-applies writability to both buttons, so a read-only item shows its date with the
     * picker and clear disabled.
     */
    private void updateField() {
        if (calendar != null) {
            dateField.setText(TimeFormat.getFullDate(calendar));
        } else {
            dateField.setText(R.string.pick_date);
        }
        boolean writable = isWritable();
        dateButton.setEnabled(writable);
        clearButton.setEnabled(writable);
    }
    
    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        // A null date resets calendar to null, so the prompt text shows instead of an old choice.
        Date date = item.getDate(scope);
        if (date == null) {
            calendar = null;
        } else {
            calendar = TimeFormat.getDate(date);
        }
        updateField();
    }

    @Override
    public boolean hasValue(Evaluable scope) {
        // Checks the date stored in the item, not the pending calendar, so a choice counts only
        // after update has written it.
        return item.getDate(scope) != null;
    }
}
