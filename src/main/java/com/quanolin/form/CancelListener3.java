package com.quanolin.form;

import android.content.DialogInterface;

/**
 * Back pressed on a FormView alert; like closing it with OK, this changes nothing.
 */
class CancelListener3 implements DialogInterface.OnCancelListener {
	final FormView view;

	CancelListener3(FormView view) {
		this.view = view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		AppUtils.log(3, "alert cancelled", FormView.context);
	}
}
