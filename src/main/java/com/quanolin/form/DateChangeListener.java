package com.quanolin.form;

import android.widget.DatePicker;

/**
 * Refreshes the result label when the picked date changes.
 */
class DateChangeListener implements DatePicker.OnDateChangedListener {
	final KeyboardDatePickerDialog context;

	DateChangeListener(KeyboardDatePickerDialog c)
	{
		context = c;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		context.updateUnknownDisplay();
	}

}
