package com.quanolin.form;

/**
 * Runs loadChosenVisit on this background thread; exceptions are not caught here.
 */
class CloseThread extends Thread {
	final Default activity;
	CloseThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.loadChosenVisit();
	}
}
