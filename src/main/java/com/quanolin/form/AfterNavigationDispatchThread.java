/*
 * Background thread whose only job is posting the activity's afterNavigationTask to the UI thread.
 */
package com.quanolin.form;

class AfterNavigationDispatchThread extends Thread {
	final Default activity;
	AfterNavigationDispatchThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.afterNavigationTask);
	}
}
