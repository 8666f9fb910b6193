/*
 * Runs the activity's firstResume on a background thread when started.
 */
package com.quanolin.form;

class DataLoadThread extends Thread {
	final Default activity;
	DataLoadThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.firstResume();
	}
}
