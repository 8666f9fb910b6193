/*
 * Clears the exit stage, then shows a "Warning" note containing lockMessage. Any failure is logged
 * rather than thrown.
 */
package com.quanolin.form;

class WarningDialogTask implements Runnable {
	final Default activity;
	WarningDialogTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			activity.clearExitStage();
			activity.showGeneralNote("Warning", activity.lockMessage);
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION39: " + ex.toString(), activity.context);
			ex.printStackTrace();
		}
	}
}
