/*
 * Sends "[CANCEL]" to the time dialog's callback and then dismisses it, so the picker's value is
 * discarded.
 */
package com.quanolin.form;

import android.view.View;

class KeyboardCancelListener implements View.OnClickListener {
	final KeyboardDialog dialog;
	KeyboardCancelListener(KeyboardDialog dialog) {
		this.dialog = dialog;
	}
	public void onClick(View view) {
		dialog.callback.onResult("[CANCEL]");
		dialog.dismiss();
	}
}
