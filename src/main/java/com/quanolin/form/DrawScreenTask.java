package com.quanolin.form;

/**
 * Runnable that calls the activity's autoDocumentatorNextPage each time it runs.
 */
class DrawScreenTask implements Runnable {
	final Default activity;
	DrawScreenTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.autoDocumentatorNextPage();
	}
}
