/*
 * Runs saveResultsWithRetries(true) with no toast, logging and printing any exception instead of
 * propagating it.
 */
package com.quanolin.form;

class SaveRetryFlaggedTask implements Runnable {
	final Default activity;
	SaveRetryFlaggedTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			activity.saveResultsWithRetries(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.log(3, "EXCEPTION32: " + ex.toString(), activity.context);
		}
	}
}
