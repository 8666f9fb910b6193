/*
 * Finds the fragment tagged "f3", casts it to VisitScheduleFragment and calls
 * openVisitInForeground. If that fragment is missing or has another type, the exception is caught
 * and only logged.
 */
package com.quanolin.form;

class ReloadFragmentTask implements Runnable {
	final Default activity;
	ReloadFragmentTask(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		try {
			((VisitScheduleFragment)
				(activity.getFragmentManager().findFragmentByTag("f3"))
			).openVisitInForeground();
		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtils.log(3, "EXCEPTION38: " + ex.toString(), activity.context);
		}
	}
}
