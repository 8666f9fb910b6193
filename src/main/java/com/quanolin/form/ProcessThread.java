package com.quanolin.form;

/**
 * Runs zipScreenshotsWork on this background thread; exceptions are not caught here.
 */
class ProcessThread extends Thread {
	final Default activity;
	ProcessThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.zipScreenshotsWork();
	}
}
