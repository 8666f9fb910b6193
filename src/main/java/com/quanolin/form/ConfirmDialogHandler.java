/*
 * Dismisses its ConfirmDialog on any message it receives, without reporting a result.
 */
package com.quanolin.form;

import android.os.Handler;
import android.os.Message;

class ConfirmDialogHandler extends Handler {
	final ConfirmDialog dialog;
	ConfirmDialogHandler(ConfirmDialog dialog) {
		this.dialog = dialog;
	}
	public void handleMessage(Message msg) {
		dialog.dismiss();
	}
}
