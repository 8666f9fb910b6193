/*
 * Runs the activity's zipScreenshotsWork on a background thread when started.
 */
package com.quanolin.form;

class ZipScreenshotsThread extends Thread {
	final Default activity;
	ZipScreenshotsThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.zipScreenshotsWork();
	}
}
