package com.quanolin.form;

import android.view.View;

/**
 * Refreshes the result label when the Unknown Year box is clicked.
 */
class UnknownYearClickListener implements View.OnClickListener {
	final KeyboardDatePickerDialog dialog;
	
	UnknownYearClickListener(KeyboardDatePickerDialog datePickerDialog)
	{
		dialog = datePickerDialog;		
	}

	@Override
	public void onClick(View v) {
		dialog.updateUnknownDisplay();
	}

}
