package com.quanolin.form;

/**
 * This thread only posts loadDatabaseTask to the UI thread and does nothing else.
 */
class UiDispatchWThread extends Thread {
	final Default activity;
	UiDispatchWThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.loadDatabaseTask);
	}
}
