/*
 * Runnable that copies the activity's current progressMessage into its progressDialog when run.
 */
package com.quanolin.form;

class SetMessageTask implements Runnable {
	final Default activity;
	SetMessageTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.progressDialog.setMessage(activity.progressMessage);
	}
}
