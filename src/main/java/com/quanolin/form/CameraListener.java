package com.quanolin.form;

/**
 * Hands the CameraDialog result to the FormView that opened it: the picture, Base64 encoded, is
 * stored for the active picture zone and "[CANCEL]" leaves the zone as it was.
 */
class CameraListener {
	final FormView view;

	CameraListener(FormView view) {
		this.view = view;
	}

	public void onResult(String result) {
		view.applyAnswer(result);
	}
}
