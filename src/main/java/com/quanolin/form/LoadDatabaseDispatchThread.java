/*
 * Background thread that only posts the activity's loadDatabaseTask onto the UI thread.
 */
package com.quanolin.form;

class LoadDatabaseDispatchThread extends Thread {
	final Default activity;
	LoadDatabaseDispatchThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.loadDatabaseTask);
	}
}
