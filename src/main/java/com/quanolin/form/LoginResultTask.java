/*
 * Runs after a login attempt: dismisses the progress dialog if it is showing, then goes on to
 * study selection or reopens the login dialog.
 */
package com.quanolin.form;

class LoginResultTask implements Runnable {
	final Default activity;
	LoginResultTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		if (activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
		// Only the exact status "OK1" counts as success. Any other value reopens the login dialog
		// prefilled with lastUsername.
		if (activity.loginStatus.equals("OK1")) {
			activity.startStudySelect();
		} else {
			activity.showLoginDialog("uiTryUserExit.SimpleFail", activity.lastUsername, "", false);
		}
	}
}
