/*
 * Long-press handler for schedule rows. It records the pressed row, turns off auto sync and flags
 * a pending long press. It then has the activity run a progress step that loads the static
 * database and returns to the schedule.
 */
package com.quanolin.form;

import android.view.View;

class RowLongClickListener implements View.OnLongClickListener {
	
	
	final VisitScheduleFragment fragment;
	RowLongClickListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	@Override
	public boolean onLongClick(View v) {
		try {
			// Returning true, even here, consumes the long press so no ordinary click follows it.
			if (((Default) fragment.getActivity()).exitStage > 0){ ((Default) fragment.getActivity()).exitStage--; return true;}
			fragment.selectedPosition = v.getId();
			((Default) fragment.getActivity()).appState.autoSync = false;
			((Default) fragment.getActivity()).appState.selectedRowLabel = fragment.rowLabels.get(fragment.selectedPosition);
			fragment.longPressPending = true;
			((Default) fragment.getActivity()).appState.nextStep="LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE";

			((Default) fragment.getActivity()).showProgressWithThread(false);
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.WSchedule.LongButtonListener: " + e.toString(),fragment.context);
			e.printStackTrace();
		}
		return true;
	}
}
