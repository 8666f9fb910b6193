/*
 * Runs the activity's checkSoftLock on a background thread when started.
 */
package com.quanolin.form;

class SoftLockCheckThread extends Thread {
	final Default activity;
	SoftLockCheckThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.checkSoftLock();
	}
}
