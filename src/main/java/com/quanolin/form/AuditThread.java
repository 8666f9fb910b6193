/*
 * Runs the activity's postAuditTask off the UI thread when started.
 */
package com.quanolin.form;

class AuditThread extends Thread {
	final Default activity;
	AuditThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.postAuditTask();
	}
}
