/*
 * Clear button handler for NoteEditDialog: reports "[CLEARNOTE]" to the callback, then dismisses
 * the dialog.
 */
package com.quanolin.form;

import android.view.View;

class NoteClearListener implements View.OnClickListener {
	final NoteEditDialog dialog;

	NoteClearListener(NoteEditDialog noteEditDialog) {
		dialog = noteEditDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.callback.onResult("[CLEARNOTE]");
		dialog.dismiss();
	}
}
