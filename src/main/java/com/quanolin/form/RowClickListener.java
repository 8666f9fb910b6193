package com.quanolin.form;

import android.view.View;

/**
 * Handles a tap on a visit-schedule row. The view id is used as the row index into the fragment's
 * row lists.
 */
class RowClickListener implements View.OnClickListener {
	final VisitScheduleFragment fragment;

	RowClickListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	@Override
	public void onClick(View v) {
		try {
			// While exitStage is above zero, each tap only counts it down by one and does nothing
			// else.
			if (((Default) fragment.getActivity()).exitStage > 0){ ((Default) fragment.getActivity()).exitStage--; return;}
			fragment.selectedPosition = v.getId();
			AppUtils.log(3, "auto_sync becoming false due to wschedule.buttonlistener",fragment.context);
			((Default) fragment.getActivity()).appState.autoSync = false;
			//first, must prompt for reason if at light window again
			//if so, loadSelectedVisit done from there...
			((Default) fragment.getActivity()).appState.selectedRowLabel = fragment.rowLabels.get(fragment.selectedPosition);
			// Rows whose visit id ends in "lock" get a window check first, unless appState is
			// locked. In the soft case the visit is loaded from the reason callback, not here.
			if (fragment.rowSubjectVisitIds.get(fragment.selectedPosition).endsWith("lock") && !((Default) fragment.getActivity()).appState.locked) {
				if (AppUtils.isOutOfWindow(fragment.context, ((Default) fragment.getActivity()).appState)) {
					//Show NOTE if hard window missing
					String windowMessage = "This visit is out of window, please check the schedule or contact the coordinator for more details.";
					// A non-empty server message replaces the default text. An empty or absent one
					// keeps it.
					if (fragment.rowWindowMessages.containsKey(fragment.selectedPosition)) {
						String serverMessage = fragment.rowWindowMessages.get(fragment.selectedPosition);
						if (serverMessage.length() > 0) {
							windowMessage = "This visit is out of window: <br><br>" + serverMessage;
						}
					}
					// show info window
					((Default) fragment.getActivity()).showGeneralNote("Note", windowMessage);
				} 
				else {
					//If not hard-window missing, then show reasonpanel ready callback loads selectedvisit..
					fragment.showSoftWindowCheck();
				}
				// Return so a "lock" row is never loaded straight from this tap.
				return;
			}
			//Load the Chosen Form
			fragment.loadSelectedVisit();
		}
		catch (Exception e) {
			// Any exception is logged and swallowed, so the tap simply has no effect.
			AppUtils.log(3, "EXCEPTION.ButtonListener: " + e.toString(),fragment.context);
			e.printStackTrace();
		}
	}
}
