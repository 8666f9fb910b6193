package com.quanolin.form;

/**
 * Hands the time picked in KeyboardDialog to the FormView that opened it; "[CLEARNOTE]" clears the
 * field and "[CANCEL]" leaves it.
 */
class KeyboardListener implements KeyboardCallback {
	final FormView view;

	KeyboardListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onResult(String result) {
		view.applyAnswer(result);
	}
}
