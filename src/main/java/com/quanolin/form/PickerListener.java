package com.quanolin.form;

/**
 * Hands the ChoiceDialog result to the FormView that opened it: the chosen value is stored for the
 * active field, "" clears it and "[CANCEL]" leaves it.
 */
class PickerListener implements ChoiceCallback {
	final FormView view;

	PickerListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onResult(String result) {
		view.applyAnswer(result);
	}
}
