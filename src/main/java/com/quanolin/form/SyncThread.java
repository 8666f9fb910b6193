package com.quanolin.form;

/**
 * Calls postAuditTask from this background thread; exceptions are not caught here.
 */
class SyncThread extends Thread {
	final Default activity;
	SyncThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.postAuditTask();
	}
}
