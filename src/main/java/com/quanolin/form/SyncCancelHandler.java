package com.quanolin.form;

import android.content.DialogInterface;

/**
 * On cancel, calls setWebCallCancelled(true) first, then clears the exit stage.
 */
class SyncCancelHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	SyncCancelHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.setWebCallCancelled(true);
		activity.clearExitStage();
	}
}
