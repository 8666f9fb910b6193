package com.quanolin.form;

class KioskModeListener implements ChoiceCallback {
	final VisitScheduleFragment fragment;

	KioskModeListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	
	@Override public void onResult (String label) {
		// Any choice except "[CANCEL]" starts loading the visit.
		if (!label.equals("[CANCEL]")) {
			fragment.startVisitLoad();
		}
	}
}
