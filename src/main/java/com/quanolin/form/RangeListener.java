package com.quanolin.form;

/**
 * Hands the KeypadDialog result to the FormView that opened it: the typed number is stored for the
 * active field and "[CANCEL]" leaves it.
 */
class RangeListener implements KeypadResultListener {
	final FormView view;

	RangeListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onKeypadResult(String result) {
		view.applyAnswer(result);
	}
}
