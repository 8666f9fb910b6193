package com.quanolin.form;

/**
 * Calls updateSyncMenuItem(true) from this separate thread; exceptions are not caught here.
 */
class EnableSyncThread extends Thread {
	final Default activity;
	EnableSyncThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.updateSyncMenuItem(true);
	}
}
