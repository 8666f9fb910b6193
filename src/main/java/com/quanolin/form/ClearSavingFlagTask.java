/*
 * Runnable that sets the activity's screenDimmed flag back to false when run.
 */
package com.quanolin.form;

class ClearSavingFlagTask implements Runnable {
	final Default activity;
	ClearSavingFlagTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.screenDimmed = false;
	}
}
