package com.quanolin.form;

class SaveParticipantThread extends Thread {
	final Default activity;
	SaveParticipantThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		// The screen state is reset to the subject list before saving, so both outcomes start from
		// it.
		activity.appState.leftPaneMode = "SUBJECTLIST";
		if (activity.appState.hideLeftPane) {
			activity.appState.leftPaneMode = "HIDELEFT";
		}
		activity.appState.currentScreen = "SUBJECTLIST";
		activity.appState.returnScreen = "SUBJECTLIST";
		activity.appState.screenParameter = "";
		String responseText = "";
		try {
			responseText = activity.saveNewParticipant();
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION saveparticipant general error caught", activity.context);
			ex.printStackTrace();
		}
		// If saving throws, responseText stays empty and takes the else branch; only exactly "OK"
		// shows the form.
		if (responseText.equals("OK")) {
			activity.runOnUiThread(activity.showFormTask);
		} else {
			activity.lastSubjectMessage = responseText;
			activity.runOnUiThread(activity.returnToListTask);
		}
	}
}
