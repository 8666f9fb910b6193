/*
 * Opens the visit group chooser on the schedule fragment. While the Default activity's exitStage
 * counter is above zero, a click only lowers it by one; otherwise the counter is reset to three
 * before the chooser is shown.
 */
package com.quanolin.form;

import android.view.View;

class ChangeGroupClickListener implements View.OnClickListener {
	final VisitScheduleFragment fragment;

	ChangeGroupClickListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	@Override
	public void onClick(View v) {
		try {
			if (((Default) fragment.getActivity()).exitStage > 0){ ((Default) fragment.getActivity()).exitStage--; return;}
			((Default) fragment.getActivity()).exitStage = 3; 
			fragment.showVisitGroupSelect();
			
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.VisitGroupListener: " + e.toString(),fragment.context);
			e.printStackTrace();
		}
	}
}
