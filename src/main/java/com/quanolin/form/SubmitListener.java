package com.quanolin.form;

/**
 * Answer to the SubmitDialog FormView shows on the last page. "[OK]" completes the form through
 * completeForm; "[CANCEL]" leaves it on its last page and ends the touch.
 */
class SubmitListener implements SubmitResultListener {
	final FormView view;
	final boolean skipDoAfterOnTouch;

	SubmitListener(FormView view, boolean skipDoAfterOnTouch) {
		this.view = view;
		this.skipDoAfterOnTouch = skipDoAfterOnTouch;
	}

	@Override
	public void onResult(String result) {
		if (result.equals("[OK]")) {
			view.completeForm(skipDoAfterOnTouch);
		} else {
			view.applyAnswer("[CANCEL]");
		}
	}
}
