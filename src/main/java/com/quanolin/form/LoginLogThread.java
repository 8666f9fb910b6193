/*
 * Logs a login-success event with the user, site and study names from appState, off the UI thread.
 */
package com.quanolin.form;

class LoginLogThread extends Thread {
	final Default activity;
	LoginLogThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		AppUtils.logEvent("User login ok: " + activity.appState.userName + ", " + activity.appState.siteName + ", " + activity.appState.studyName, activity.context);
	}
}
