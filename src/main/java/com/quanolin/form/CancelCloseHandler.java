/*
 * Dialog cancel listener that clears the activity's exit stage whenever the dialog is cancelled.
 */
package com.quanolin.form;

import android.content.DialogInterface;

class CancelCloseHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	CancelCloseHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.clearExitStage();
	}
}
