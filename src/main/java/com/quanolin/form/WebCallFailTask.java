/*
 * Reports a failed web call to the FormView with id 1000, passing the current webCallId, an empty
 * result and false. Exceptions, including a missing view, are logged.
 */
package com.quanolin.form;

class WebCallFailTask implements Runnable {
	final Default activity;
	WebCallFailTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			((FormView) activity.findViewById(1000))
			.webCallFinalResult(activity.appState.webCallId, "", false);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.ui_bgWebCallInitialize_bad: " + e.toString(), activity.context);
			e.printStackTrace();
		}
	}
}
