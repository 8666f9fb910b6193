/*
 * Runs saveResultsWithRetries(false) with no toast, logging and printing any exception instead of
 * propagating it.
 */
package com.quanolin.form;

class SaveRetryTask implements Runnable {
	final Default activity;
	SaveRetryTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			activity.saveResultsWithRetries(false);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.log(3, "EXCEPTION31: " + ex.toString(), activity.context);
		}
	}
}
