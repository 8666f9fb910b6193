/*
 * Takes the reply of the soft out-of-window reason dialog. A cancel keeps the schedule as it is.
 * Any other reply is logged as an override event, and then the selected visit is loaded.
 */
package com.quanolin.form;

class SoftCheckListener implements ReasonCallback{
	final VisitScheduleFragment fragment;

	SoftCheckListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	@Override
	public void onResult(String returnStr) {
		try {
			//if [CANCEL] then do nothing
			if (returnStr.equals("[CANCEL]")) { 
				//stay on wschedule
			}
			else {
				// Parts 1 to 3 are read, so the reply needs at least four pipe-separated parts, as
				// in "x|reason|user|sig". With fewer parts the code throws, and the catch logs it
				// without loading.
				String reason = returnStr.split("\\|")[1];
				String userName = returnStr.split("\\|")[2];
				String signature = returnStr.split("\\|")[3];

				EventLogger.logEvent(fragment.context, 2004, ((Default) fragment.getActivity()).appState,
			 			"window softcheck override returnstr: " + returnStr, 
			 			"Out of Window Soft Check override for user: " + userName + ", reason: " + reason + 
			 			" (signature on file)",
			 			"" ,"","OnReadyListenerForDialogWindowSoftCheck");
				
				fragment.loadSelectedVisit();
		}
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(),fragment.context);
			e.printStackTrace();
		}

	}
}
