package com.quanolin.form;

import android.widget.DatePicker;

/**
 * Refreshes the result label when the picked date changes.
 */
class DateChangeListener implements DatePicker.OnDateChangedListener {
	final KeyboardDatePickerDialog dialog;

	DateChangeListener(KeyboardDatePickerDialog datePickerDialog)
	{
		dialog = datePickerDialog;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		dialog.updateUnknownDisplay();
	}

}
