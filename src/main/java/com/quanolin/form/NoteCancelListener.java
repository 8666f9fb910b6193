/*
 * Cancel button handler for NoteEditDialog: reports "[CANCEL]" to the callback, then dismisses the
 * dialog.
 */
package com.quanolin.form;

import android.view.View;

class NoteCancelListener implements View.OnClickListener {
	final NoteEditDialog dialog;

	NoteCancelListener(NoteEditDialog noteEditDialog) {
		dialog = noteEditDialog;
	}

	@Override
	public void onClick(View v) {

		dialog.callback.onResult("[CANCEL]");
		dialog.dismiss();

	}
}
