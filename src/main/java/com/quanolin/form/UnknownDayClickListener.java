/*
 * Forwards each click on the unknown-day checkbox to the dialog's updateUnknownDisplay, which
 * rebuilds the result text.
 */
package com.quanolin.form;

import android.view.View;

class UnknownDayClickListener implements View.OnClickListener {
	final KeyboardDatePickerDialog dialog;
	
	UnknownDayClickListener(KeyboardDatePickerDialog datePickerDialog)
	{
		dialog = datePickerDialog;		
	}

	@Override
	public void onClick(View v) {
		dialog.updateUnknownDisplay();
	}

}
