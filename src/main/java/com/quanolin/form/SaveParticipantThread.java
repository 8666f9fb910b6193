/*
 * Points appState's navigation at the subject list and saves a new participant off the UI thread.
 * It posts showFormTask on "OK", or stores the reply and posts returnToListTask on anything else.
 */
package com.quanolin.form;

class SaveParticipantThread extends Thread {
	final Default activity;
	SaveParticipantThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.appState.leftPanel = "SUBJECTLIST";
		// hideLeftPane overrides the left panel with "HIDELEFT".
		if (activity.appState.hideLeftPane) {
			activity.appState.leftPanel = "HIDELEFT";
		}
		activity.appState.currentScreen = "SUBJECTLIST";
		activity.appState.returnScreen = "SUBJECTLIST";
		activity.appState.screenParam = "";
		// Stays empty if saveNewParticipant throws, so a failure takes the else branch with an
		// empty lastSubjectMessage.
		String responseText = "";
		try {
			responseText = activity.saveNewParticipant();
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION saveparticipant general error caught", activity.context);
			ex.printStackTrace();
		}
		if (responseText.equals("OK")) {
			activity.runOnUiThread(activity.showFormTask);
		} else {
			activity.lastSubjectMessage = responseText;
			activity.runOnUiThread(activity.returnToListTask);
		}
	}
}
