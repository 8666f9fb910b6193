/*
 * Handles the subject PIN prompt of a kiosk visit. A cancel clears the pending clinician auth and
 * returns to the user password prompt. Otherwise the entry is compared, ignoring case, with the
 * subject PIN or with the numeric part after a dash. A match resets exitStage and shows the
 * patient mode prompt; a miss logs a failed auth and asks again.
 */
package com.quanolin.form;

import android.widget.Toast;

class SubjectPinListener implements NoteCallback {
	final VisitScheduleFragment fragment;

	SubjectPinListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	
	@Override
	public void onResult(String returnStr) {
		if (returnStr.equals("[CANCEL]")) {
			//Exit Kioskmode
			fragment.clinicianAuthPending = false;
			fragment.showUserPinPrompt();
		}
		else {

			//with a dash delimiter, the numeric part after the dash is accepted as well
			String altPin = ((Default) fragment.getActivity()).appState.pin;
			if (!((Default) fragment.getActivity()).appState.pin.contains(" ") && ((Default) fragment.getActivity()).appState.pin.contains("-")) {
				// A split limit of -1 keeps trailing empty strings, so "AB-" gives an empty tail.
				// If that tail passes isNumeric, the length check falls back to the full PIN.
				if (AppUtils.isNumeric(((Default) fragment.getActivity()).appState.pin.split("-", -1)[1])) {
					altPin = ((Default) fragment.getActivity()).appState.pin.split("-", -1)[1];
					if (altPin.length() == 0 ) {
						altPin = ((Default) fragment.getActivity()).appState.pin;
					} 
				}
			}
			boolean isPinOK = false;
			if ( returnStr.toLowerCase().equals( ((Default) fragment.getActivity()).appState.pin.toLowerCase() )  ||
					returnStr.toLowerCase().equals( altPin.toLowerCase() ) ) {
				
			       isPinOK = true;
			}
			if (isPinOK) {
				EventLogger.logEvent(fragment.context, 2002, ((Default) fragment.getActivity()).appState,
			 			"Successful subject auth to a kiosk visit. subjectid: " + ((Default) fragment.getActivity()).appState.subjectId, 
			 			"Successful subject auth to a kiosk visit, proceeding with ordinary workflow","","","OnReadyListenerForDialogPromptForSubjectPin");
				((Default) fragment.getActivity()).exitStage = 0;
				fragment.showPatientModePrompt();
			}
			else {
				EventLogger.logEvent(fragment.context, 2002, ((Default) fragment.getActivity()).appState,
			 			"Failed subject auth to a kiosk visit. subjectid: " + ((Default) fragment.getActivity()).appState.subjectId, 
			 			"Failed subject auth to a kiosk visit, allowing another try","","","OnReadyListenerForDialogPromptForSubjectPin");
				AppUtils.log(2,"subj pin NOT ok",fragment.context);
				Toast.makeText(fragment.context, "Please try again, or return tablet to Clinician", Toast.LENGTH_LONG).show();
				Toast.makeText(fragment.context , "Please try again, or return tablet to Clinician", Toast.LENGTH_LONG).show();
				fragment.showSubjectPinPrompt();
			}
		}
	
	}
}
