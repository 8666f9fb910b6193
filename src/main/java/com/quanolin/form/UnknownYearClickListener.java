package com.quanolin.form;

import android.view.View;

/**
 * Refreshes the result label when the Unknown Year box is clicked.
 */
class UnknownYearClickListener implements View.OnClickListener {
	final KeyboardDatePickerDialog context;
	
	UnknownYearClickListener(KeyboardDatePickerDialog c)
	{
		context = c;		
	}

	@Override
	public void onClick(View v) {
		context.updateUnknownDisplay();
	}

}
