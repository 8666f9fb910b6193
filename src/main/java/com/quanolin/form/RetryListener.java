package com.quanolin.form;

import android.view.View;

/**
 * The Register button: registers with the typed code.
 */
class RetryListener implements View.OnClickListener {
	final SyncDialog dialog;

	RetryListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.onRegisterClicked();
	}
}
