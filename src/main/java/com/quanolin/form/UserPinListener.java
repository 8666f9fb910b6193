/*
 * Handles the clinician password prompt of a kiosk visit by hashing the entry and comparing it
 * with the stored password hash. The first success, while clinicianAuthPending is false, only sets
 * that flag and resets exitStage, so the visit list can be left. A success with the flag already
 * set moves on to the subject PIN prompt. A wrong password logs a failure and reopens the prompt,
 * and a cancel only resets exitStage.
 */
package com.quanolin.form;

import android.widget.Toast;

class UserPinListener implements NoteCallback {
	final VisitScheduleFragment fragment;

	UserPinListener(VisitScheduleFragment fragment){
		this.fragment=fragment;
	}
	
	@Override
	public void onResult(String returnStr) {
		if (returnStr.equals("[CANCEL]")) {
			//Cancelled the prompt
			((Default) fragment.getActivity()).exitStage = 0;
					
		}
		else {
			// The hash is taken over the UTF-16LE bytes of the entry. The stored passwordHash must
			// be made with the same encoding and hashText arguments, or it will never match.
			String hashed = AppUtils.hashText(fragment.context, returnStr, "UTF-16LE", 1);
			boolean isPassOK = ((Default) fragment.getActivity()).appState.passwordHash.equals(hashed);
			if (isPassOK) {
				if (!fragment.clinicianAuthPending) {
					EventLogger.logEvent(fragment.context, 2001, ((Default) fragment.getActivity()).appState,
				 			"Successful user auth to a kiosk visit, however returning to visit list. subjectid: " + ((Default) fragment.getActivity()).appState.subjectId, 
				 			"Successful user auth to a kiosk visit, however returning to visit list","","","OnReadyListenerForDialogPromptForUserPin");
					fragment.clinicianAuthPending = true;
					((Default) fragment.getActivity()).exitStage = 0; //unlocks exit
					return;
				}
				EventLogger.logEvent(fragment.context, 2001, ((Default) fragment.getActivity()).appState,
			 			"Successful user auth to a kiosk visit. subjectid: " + ((Default) fragment.getActivity()).appState.subjectId, 
			 			"Successful user auth to a kiosk visit, proceeding to subject auth","","","OnReadyListenerForDialogPromptForUserPin");
				fragment.showSubjectPinPrompt();
			}
			else {
				EventLogger.logEvent(fragment.context, 2001, ((Default) fragment.getActivity()).appState,
			 			"Failed user auth to a kiosk visit. subjectid: " + ((Default) fragment.getActivity()).appState.subjectId, 
			 			"Failed user auth to a kiosk visit, allowing another try","","","OnReadyListenerForDialogPromptForUserPin");
				AppUtils.log(2,"pass NOT ok",fragment.context);
				Toast.makeText(fragment.context, "Password not correct", Toast.LENGTH_LONG).show();
				fragment.showUserPinPrompt();
				return;
			}
		}
	}
}
