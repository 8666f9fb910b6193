package com.quanolin.form;

import android.view.View;

/**
 * Refreshes the result label when the Unknown Month box is clicked.
 */
class UnknownMonthClickListener implements View.OnClickListener {
final KeyboardDatePickerDialog context;
	
	UnknownMonthClickListener(KeyboardDatePickerDialog c)
	{
		context = c;		
	}

	@Override
	public void onClick(View v) {
		context.updateUnknownDisplay();
	}

}
