/*
 * Dialog cancel listener that calls the activity's properExit on cancel, rather than only clearing
 * the exit stage.
 */
package com.quanolin.form;

import android.content.DialogInterface;

class CancelCallHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	CancelCallHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.properExit();
	}
}
