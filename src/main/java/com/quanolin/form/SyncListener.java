package com.quanolin.form;

import android.view.View;

/**
 * The Sync button: starts the sync.
 */
class SyncListener implements View.OnClickListener {
	final SyncDialog dialog;

	SyncListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.startSync();
	}
}
