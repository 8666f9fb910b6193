package com.quanolin.form;

import android.content.DialogInterface;

/**
 * With exitOnSyncClose set, cancelling exits; otherwise it clears syncDialogShowing and finishes the
 * fragment work.
 */
class StudyCancelHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	StudyCancelHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		if (activity.exitOnSyncClose) {
			activity.properExit();
		} else {
			activity.syncDialogShowing = false;
			activity.finishFragmentTerminate("startdialogsync.cancel()");
		}
	}
}
