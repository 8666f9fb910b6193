package com.quanolin.form;

import android.view.View;

/**
 * Close that quits: reports "[QUIT]" and closes.
 */
class QuitListener implements View.OnClickListener {
	final SyncDialog dialog;

	QuitListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.resultCallback.onResult("[QUIT]");
		dialog.dismiss();
	}
}
