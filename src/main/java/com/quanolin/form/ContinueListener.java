package com.quanolin.form;

import android.view.View;

/**
 * Reformat: asks for the reformat pin first.
 */
class ContinueListener implements View.OnClickListener {
	final SyncDialog dialog;

	ContinueListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.showReformatPinDialog();
	}
}
