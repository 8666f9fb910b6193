/*
 * Waits 50 ms on a background thread, then calls postSplashTask; an interrupted sleep just ends
 * the wait early.
 */
package com.quanolin.form;

class DelayedInitThread extends Thread {
	final Default activity;
	DelayedInitThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			Thread.sleep(50L);
		} catch (Exception ex) {
		}
		activity.postSplashTask();
	}
}
