/*
 * Sleeps 250 ms off the UI thread, then posts delayedUiTask; an interruption shortens the wait but
 * still posts the task.
 */
package com.quanolin.form;

class DelayedUiThread extends Thread {
	final Default activity;
	DelayedUiThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			Thread.sleep(250L);
		} catch (Exception ex) {
		}
		activity.runOnUiThread(activity.delayedUiTask);
	}
}
