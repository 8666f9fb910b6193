package com.quanolin.form;

import android.view.View;

/**
 * Close on the sync or register screen: reports "[OK]" and closes.
 */
class CloseButtonListener implements View.OnClickListener {
	final SyncDialog dialog;

	CloseButtonListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.resultCallback.onResult("[OK]");
		dialog.dismiss();
	}
}
