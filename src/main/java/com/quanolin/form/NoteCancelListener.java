package com.quanolin.form;

import android.view.View;

class NoteCancelListener implements View.OnClickListener {
	final NoteEditDialog dialog;

	/**
	 * Cancel reports "[CANCEL]", then closes.
	 */
	NoteCancelListener(NoteEditDialog basicNoteEdit) {
		dialog = basicNoteEdit;
	}

	@Override
	public void onClick(View v) {

		dialog.callback.onResult("[CANCEL]");
		dialog.dismiss();

	}
}
