package com.quanolin.form;

/**
 * Calls updateSyncMenuItem(false) on a background thread when started.
 */
class DisableSyncThread extends Thread {
	final Default activity;
	DisableSyncThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.updateSyncMenuItem(false);
	}
}
