package com.quanolin.form;

import android.view.View;

/**
 * Refreshes the result label when the Unknown Day box is clicked.
 */
class UnknownDayClickListener implements View.OnClickListener {
	final KeyboardDatePickerDialog context;
	
	UnknownDayClickListener(KeyboardDatePickerDialog c)
	{
		context = c;		
	}

	@Override
	public void onClick(View v) {
		context.updateUnknownDisplay();
	}

}
