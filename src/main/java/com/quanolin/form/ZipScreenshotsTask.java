/*
 * Calls finishFragmentTerminate with the label "ZipScreenshots", logging and printing any
 * exception instead of letting it escape.
 */
package com.quanolin.form;

class ZipScreenshotsTask implements Runnable {
	final Default activity;
	ZipScreenshotsTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			activity.finishFragmentTerminate("ZipScreenshots");
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.log(3, "EXCEPTION38: " + ex.toString(), activity.context);
		}
	}
}
