package com.quanolin.form;

/**
 * Runs loadChosenVisit on this background thread; exceptions are not caught here.
 */
class VisitLoadThread extends Thread {
	final Default activity;
	VisitLoadThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.loadChosenVisit();
	}
}
