package com.quanolin.form;

/**
 * This thread only posts afterNavigationTask to the UI thread and does nothing else.
 */
class UiDispatchTThread extends Thread {
	final Default activity;
	UiDispatchTThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.afterNavigationTask);
	}
}
