package com.quanolin.form;

/**
 * Closing of a FormView alert. The alert only informs: the form goes on with its work whether or
 * not the alert is still showing, so closing it changes nothing.
 */
class DialogListener implements OkCallback {
	final FormView view;

	DialogListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onResult(String result) {
		AppUtils.log(3, "alert closed: " + result, FormView.context);
	}
}
