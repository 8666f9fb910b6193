package com.quanolin.form;

/**
 * Runs checkSoftLock on this background thread; exceptions are not caught here.
 */
class ReloadThread extends Thread {
	final Default activity;
	ReloadThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.checkSoftLock();
	}
}
