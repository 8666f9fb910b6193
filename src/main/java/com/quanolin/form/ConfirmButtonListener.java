package com.quanolin.form;

import android.view.View;

class ConfirmButtonListener implements View.OnClickListener {
	final ConfirmDialog dialog;
	ConfirmButtonListener(ConfirmDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View view) {
		// id 300 is the yes button, anything else counts as no
		if (view.getId() == 300) {
			dialog.callback.onResult("Yes");
		} else {
			dialog.callback.onResult("No");
		}
		dialog.dismiss();
	}
}
