package com.quanolin.form;

class KioskModeListener implements ChoiceCallback {
	final VisitScheduleFragment fragment;

	KioskModeListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	
	@Override public void onResult (String label) {
		// Any choice except "[CANCEL]" leaves patient mode.
		if (!label.equals("[CANCEL]")) {
			fragment.leavePatientMode();
		}
	}
}
