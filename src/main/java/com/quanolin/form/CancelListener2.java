package com.quanolin.form;

import android.view.View;

/**
 * Close after a finished sync: reports "[CANCEL]", which goes back to login, and closes.
 */
class CancelListener2 implements View.OnClickListener {
	final SyncDialog dialog;

	CancelListener2(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.resultCallback.onResult("[CANCEL]");
		dialog.dismiss();
	}
}
