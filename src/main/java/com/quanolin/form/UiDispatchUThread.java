package com.quanolin.form;

/**
 * This thread only posts hideProgressTask to the UI thread and does nothing else.
 */
class UiDispatchUThread extends Thread {
	final Default activity;
	UiDispatchUThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.runOnUiThread(activity.hideProgressTask);
	}
}
