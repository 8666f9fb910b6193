/*
 * Logs its start and runs finishRedrawHook. Any exception is logged and printed instead of
 * escaping into the thread that runs it.
 */
package com.quanolin.form;

class NavigationRedrawTask implements Runnable {
	final Default activity;
	NavigationRedrawTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		AppUtils.log(3, "STARTING: uiDefault_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", activity.context);
		try {
			activity.finishRedrawHook();
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION72: " + ex.toString(), activity.context);
			ex.printStackTrace();
		}
	}
}
