/*
 * Shows a long toast about a save exception, then retries saving with
 * saveResultsWithRetries(false). Exceptions are logged and not rethrown.
 */
package com.quanolin.form;

import android.widget.Toast;

class SaveErrorToastTask implements Runnable {
	final Default activity;
	SaveErrorToastTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			Toast.makeText(activity.context, "An unexpected exception occurred during the save process. Please go into the form to verify answers are preserved, otherwise please inform ExampleCorp of this message.", Toast.LENGTH_LONG).show();
			activity.saveResultsWithRetries(false);
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION33: " + ex.toString(), activity.context);
			ex.printStackTrace();
		}
	}
}
