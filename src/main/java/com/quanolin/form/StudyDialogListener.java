package com.quanolin.form;

// Study dialog result: cancel clears the tokens and shows the login dialog; a choice is passed on to the activity.
class StudyDialogListener implements ChoiceCallback
{
	final Default activity;
	
	StudyDialogListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String choice) 
	{
			// Cancel clears all three tokens before showing the login dialog. Any other value goes
			// unchanged to selectStudy.
			if(choice.equals("[CANCEL]")) // Cancel
			{
				this.activity.appState.userToken = "";
				this.activity.appState.studyToken = "";
				this.activity.appState.siteToken = "";
				this.activity.showLoginDialog("OnReadyListenerForDialogStudy2", "", "", false);
			}
			else
			{
				this.activity.selectStudy(choice);
			}
	}

}
