/*
 * Runnable that starts the fragment action named "exitbackgroundthreadtofragaction" on the
 * activity.
 */
package com.quanolin.form;

class ExitBackgroundTask implements Runnable {

	final Default activity;
	ExitBackgroundTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.startFragmentAction("exitbackgroundthreadtofragaction");
	}
}
