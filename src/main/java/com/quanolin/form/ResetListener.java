/*
 * Retry for the sync dialog: clears its flags, turns progress text, the in-progress flag and the
 * percent bar back on, then restarts the background task.
 */
package com.quanolin.form;

import android.view.View;

/**
 * Retry: runs the step that failed again.
 */
class ResetListener implements View.OnClickListener {
	final SyncDialog dialog;

	ResetListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.clearFlags();
		dialog.showProgressText = true;
		dialog.syncInProgress = true;
		dialog.showPercentBar = true;
		dialog.startBackgroundTask();
	}
}
