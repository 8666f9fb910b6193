/*
 * Background thread that only posts the activity's hideProgressTask onto the UI thread.
 */
package com.quanolin.form;

class HideProgressDispatchThread extends Thread {
	final Default activity;
	HideProgressDispatchThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.hideProgressTask);
	}
}
