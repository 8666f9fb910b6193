/*
 * On cancel, reopens the login dialog with the tag "StartSite2", two empty strings and false.
 */
package com.quanolin.form;

import android.content.DialogInterface;

class StartSiteCancelHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	StartSiteCancelHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.showLoginDialog("StartSite2", "", "", false);
	}
}
