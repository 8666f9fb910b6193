/*
 * Applies the group picked in the visit group dialog. exitStage is reset for any answer. A choice
 * other than cancel sets the group filter, switches the panels to the visit schedule and restarts
 * the fragments.
 */
package com.quanolin.form;

class VisitGroupListener implements ChoiceCallback {
	final VisitScheduleFragment fragment;

	VisitGroupListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	@Override
	public void onResult(String groupName) {

		//reset the exit counter
		((Default) fragment.getActivity()).exitStage = 0;
		if (!groupName.equals("[CANCEL]")) {
			// Any label containing "show complete schedule", in any case, maps to the "All Groups"
			// filter. Other labels are stored trimmed.
			if (groupName.toLowerCase().contains("show complete schedule")) {
				((Default) fragment.getActivity()).appState.visitGroupFilter = "All Groups";
			} else {
				((Default) fragment.getActivity()).appState.visitGroupFilter = groupName.trim();
			}
			((Default) fragment.getActivity()).appState.leftPanel = "HIDELEFT"; 
			((Default) fragment.getActivity()).appState.rightMode = "VISITSCHEDULE";
			((Default) fragment.getActivity()).appState.headerMode = "VISITSCHEDULE";
			((Default) fragment.getActivity()).appState.nextStep = "";
			((Default) fragment.getActivity()).startFragmentAction("OnReadyListenerForDialogVisitGroupSelect");
		}
	}
}
