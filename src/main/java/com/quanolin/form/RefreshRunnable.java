/*
 * Runnable that calls the activity's loadTopFragment each time it runs.
 */
package com.quanolin.form;

class RefreshRunnable implements Runnable {
	final Default activity;
	RefreshRunnable(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.loadTopFragment();
	}
}
