/*
 * Background thread that only posts the activity's splashTask onto the UI thread.
 */
package com.quanolin.form;

class SplashDispatchThread extends Thread {
	final Default activity;
	SplashDispatchThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.splashTask);
	}
}
