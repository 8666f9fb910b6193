/*
 * Forwards each click on the unknown-month checkbox to the dialog's updateUnknownDisplay, which
 * rebuilds the result text.
 */
package com.quanolin.form;

import android.view.View;

class UnknownMonthClickListener implements View.OnClickListener {
final KeyboardDatePickerDialog dialog;
	
	UnknownMonthClickListener(KeyboardDatePickerDialog datePickerDialog)
	{
		dialog = datePickerDialog;		
	}

	@Override
	public void onClick(View v) {
		dialog.updateUnknownDisplay();
	}

}
