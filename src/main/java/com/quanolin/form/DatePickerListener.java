package com.quanolin.form;

/**
 * Hands the date picked in KeyboardDatePickerDialog to the FormView that opened it, which stores
 * it for the active field.
 */
class DatePickerListener implements TextResultListener2 {
	final FormView view;

	DatePickerListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onTextResult(String result) {
		view.applyAnswer(result);
	}
}
