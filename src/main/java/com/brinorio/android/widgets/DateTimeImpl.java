/*
 * Lets the user pick a date and a time in two dialogs and writes the combined value into a
 * DateTimeItem. The picker callbacks store the chosen parts in five int fields, where -1 means not
 * chosen. updateFromInput then builds calendar from those parts, writes it through update when
 * both halves or neither are set, and redraws the text fields. refresh goes the other way and
 * loads the item's date into the parts.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.TimeFormat;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.Validatable;
import com.brinorio.rhino.ui.DateTimeItem;

import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;

public class DateTimeImpl extends InputWidget<DateTimeItem> {
    /**
     * Combined value built from the picked parts, and the value update writes to the item; it is
     * null whenever the date or the time is incomplete.
     */
    private Calendar calendar;
    private TextView dateField;
    private View dateButton;
    private TextView timeField;
    private View timeButton;
    private TextView clearButton;

    /**
     * -1 marks a part as not chosen. month uses Calendar.MONTH numbering, because it is read from
     * Calendar and passed to and from the pickers unchanged.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private int hour = -1;
    private int minute = -1;

    private final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
	@Override
	public void onDateSet(DatePicker view, int yearReturned, int monthReturned, int dayReturned) {
	    DateTimeImpl.this.year = yearReturned;
	    DateTimeImpl.this.month = monthReturned;
	    DateTimeImpl.this.day = dayReturned;
	    updateFromInput();
	}
    };

    private final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

	@Override
	public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
	    DateTimeImpl.this.hour = selectedHour;
	    DateTimeImpl.this.minute = selectedMinute;
	    updateFromInput();
	}
    };

    private final android.view.View.OnClickListener dateButtonListener = new android.view.View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    showDateDialog();
	}

    };

    private final android.view.View.OnClickListener timeButtonListener = new android.view.View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    showTimeDialog();
	}

    };

    public DateTimeImpl(WidgetEnvironment environment, DateTimeItem item) {
	super(environment, item);
    }

    private void updateFromInput() {
	// A value is written only when both halves or neither are set: picking 14:30 with no date
	// leaves calendar null, shows the time in timeField and leaves the item unchanged.
	boolean setDate = year != -1 && month != -1 && day != -1;
	boolean setTime = hour != -1 && minute != -1;

	if (setDate && setTime) {
	    // Starts from the current instant; seconds and milliseconds are zeroed, so two picks of
	    // the same minute give equal times.
	    calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    calendar.set(Calendar.MINUTE, minute);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);

	    calendar.set(Calendar.YEAR, year);
	    calendar.set(Calendar.MONTH, month);
	    calendar.set(Calendar.DAY_OF_MONTH, day);
	    updateAndValidate();
	} else if (!setDate && !setTime) {
	    // Clearing every part writes null to the item.
	    calendar = null;
	    updateAndValidate();
	} else {
	    // Half-entered input clears the value locally without writing, so the item keeps its
	    // previous date until the other half is picked.
	    calendar = null;
	}
	updateField();
    }

    @Override
    public void constructView(ViewGroup container) {
	super.constructView(container);
	setView(inflateFormComponent(container, R.layout.form_datetime));
    }

    @Override
    public void setView(View view) {
	dateField = (TextView) view.findViewById(R.id.form_date_field);
	dateButton = view.findViewById(R.id.form_date_button);
	dateButton.setOnClickListener(dateButtonListener);
	timeField = (TextView) view.findViewById(R.id.form_time_field);
	timeButton = view.findViewById(R.id.form_time_button);
	timeButton.setOnClickListener(timeButtonListener);
	clearButton = (TextView) view.findViewById(R.id.button_clear);
	clearButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		DateTimeImpl.this.year = -1;
		DateTimeImpl.this.month = -1;
		DateTimeImpl.this.day = -1;
		DateTimeImpl.this.hour = -1;
		DateTimeImpl.this.minute = -1;
		updateFromInput();
	    }
	});
	// The buttons are registered before super.setView because InputWidget.setView applies the
	// view's current error state to every registered Validatable. The layout's buttons must
	// implement Validatable, or these casts throw.
	this.addValidatable((Validatable) dateButton);
	this.addValidatable((Validatable) timeButton);
	super.setView(view);
    }

    public void showDateDialog() {
	DatePickerDialog d;
	// Opens on today when no date has been picked, otherwise on the picked date.
	if (year == -1) {
	    Calendar calendar = Calendar.getInstance();
	    d = new DatePickerDialog(activity, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
		    calendar.get(Calendar.DAY_OF_MONTH));
	} else {
	    d = new DatePickerDialog(activity, dateListener, year, month, day);
	}
	d.show();
    }

    public void showTimeDialog() {
	TimePickerDialog d;
	if (hour == -1) {
	    Calendar calendar = Calendar.getInstance();
	    // The final true asks for a 24-hour clock, which matches the HOUR_OF_DAY values stored in
	    // hour.
	    d = new TimePickerDialog(activity, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar
		    .get(Calendar.MINUTE), true);
	} else {
	    d = new TimePickerDialog(activity, timeListener, hour, minute, true);
	}
	d.show();
    }

    @Override
    public boolean update(Evaluable scope) throws ScriptError {
	boolean updated = false;
	// Returns false when the item is read-only, so updateAndValidate then skips nextTick and
	// validation.
	if (isWritable()) {
	    if (calendar != null) {
		item.setDate(scope, calendar.getTime());
	    } else {
		item.setDate(scope, null);
	    }
	    updated = true;
	}
	return updated;
    }

    private void updateField() {

	// Only year and hour are checked, because every path that sets a half sets all of its parts
	// together.
	if (year == -1) {
	    dateField.setText(R.string.pick_date);
	} else {
	    Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month);
	    cal.set(Calendar.DAY_OF_MONTH, day);
	    dateField.setText(TimeFormat.getFullDate(cal));
	}

	if (hour == -1) {
	    timeField.setText(R.string.pick_time);
	} else {
	    Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.HOUR_OF_DAY, hour);
	    cal.set(Calendar.MINUTE, minute);
	    timeField.setText(TimeFormat.getTime(cal));
	}

	// The buttons follow writability on every redraw, so a read-only item shows its value but
	// cannot be changed.
	boolean writable = isWritable();
	dateButton.setEnabled(writable);
	timeButton.setEnabled(writable);
	clearButton.setEnabled(writable);
    }

    @Override
    public void refresh(Evaluable scope) {
	super.refresh(scope);
	Date date = item.getDate(scope);
	if (date == null) {
	    // When the item holds null and calendar is already null, the parts are kept, so a
	    // half-entered date or time survives a refresh.
	    if (calendar != null) {
		calendar = null;
		year = month = day = hour = minute = -1;
	    }
	} else {
	    calendar = TimeFormat.getLocalCalendar(date);
	    year = calendar.get(Calendar.YEAR);
	    month = calendar.get(Calendar.MONTH);
	    day = calendar.get(Calendar.DAY_OF_MONTH);
	    hour = calendar.get(Calendar.HOUR_OF_DAY);
	    minute = calendar.get(Calendar.MINUTE);
	}
	updateField();
    }

    @Override
    public boolean hasValue(Evaluable scope) {
        return item.getDate(scope) != null;
    }

}
