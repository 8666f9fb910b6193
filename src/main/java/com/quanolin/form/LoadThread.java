/*
 * Runs the activity's syncSubjectCache on a background thread when started.
 */
package com.quanolin.form;

class LoadThread extends Thread {
	final Default activity;
	LoadThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.syncSubjectCache();
	}
}
