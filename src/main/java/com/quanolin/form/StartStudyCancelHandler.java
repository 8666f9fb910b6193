/*
 * On cancel, reopens the login dialog with the tag "StartStudy2", two empty strings and false.
 */
package com.quanolin.form;

import android.content.DialogInterface;

class StartStudyCancelHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	StartStudyCancelHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.showLoginDialog("StartStudy2", "", "", false);
	}
}
