package com.quanolin.form;

import android.content.DialogInterface;

/**
 * On cancel, calls asyncManualCall(true) first, then restores the run id.
 */
class SyncCancelHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	SyncCancelHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface d) {
		activity.asyncManualCall(true);
		activity.restoreRunId();
	}
}
