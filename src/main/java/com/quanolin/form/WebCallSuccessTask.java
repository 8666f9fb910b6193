/*
 * Reports a successful web call to the FormView with id 1000, passing webCallId, the stored
 * webCallResult and true. Failures, such as a missing view, are logged.
 */
package com.quanolin.form;

class WebCallSuccessTask implements Runnable {
	final Default activity;
	WebCallSuccessTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			((FormView) activity.findViewById(1000))
			.webCallFinalResult(activity.appState.webCallId, activity.appState.webCallResult, true);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.ui_bgWebCallInitialize_good: " + e.toString(), activity.context);
			e.printStackTrace();
		}
	}
}
