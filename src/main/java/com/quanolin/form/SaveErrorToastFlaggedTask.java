/*
 * Shows a long toast about a save exception, then retries saving with
 * saveResultsWithRetries(true). Exceptions are logged and not rethrown.
 */
package com.quanolin.form;

import android.widget.Toast;

class SaveErrorToastFlaggedTask implements Runnable {
	final Default activity;
	SaveErrorToastFlaggedTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			Toast.makeText(activity.context, "An unexpected exception occurred during the save process. Please go into the form to verify answers are preserved, otherwise please inform ExampleCorp of this message.", Toast.LENGTH_LONG).show();
			// Passing true is the only difference from SaveErrorToastTask, which passes false.
			activity.saveResultsWithRetries(true);
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION34: " + ex.toString(), activity.context);
			ex.printStackTrace();
		}
	}
}
