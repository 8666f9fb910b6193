/*
 * Logs its start, then runs bgPause3SecThenContinue on this background thread. Any exception is
 * logged and printed, so it does not end the thread uncaught.
 */
package com.quanolin.form;

class InitialLoadThread extends Thread {
	final Default activity;
	InitialLoadThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		AppUtils.log(3, "STARTING onCreate.bg: ", activity.context);
		try {
			activity.bgPause3SecThenContinue();
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION onCreate.bg: " + ex.toString(), activity.context);
			ex.printStackTrace();
		}
	}
}
