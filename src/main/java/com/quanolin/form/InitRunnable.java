/*
 * Runnable that calls the activity's loadRightFragment each time it runs.
 */
package com.quanolin.form;

class InitRunnable implements Runnable {
	final Default activity;
	InitRunnable(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.loadRightFragment();
	}
}
