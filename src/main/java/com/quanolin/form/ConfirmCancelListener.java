/*
 * Reports "[CANCEL]" through the dialog's callback and then dismisses it; ConfirmDialog attaches
 * it to its optional cancel button.
 */
package com.quanolin.form;

import android.view.View;

class ConfirmCancelListener implements View.OnClickListener {
	final ConfirmDialog dialog;
	ConfirmCancelListener(ConfirmDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		dialog.callback.onResult("[CANCEL]");
		dialog.dismiss();
	}

}
