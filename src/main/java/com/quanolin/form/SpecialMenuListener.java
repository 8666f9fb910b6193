/*
 * Routes the special menu's chosen text to an activity action. Choices are tested in order and the
 * first match wins. Most tests are case-insensitive substring matches, the last two are
 * case-sensitive, and anything unmatched clears the exit stage, as cancel does.
 */
package com.quanolin.form;

// SpecialMenu item selected (shutdown, mock time, auto-doc, annotations, trigger reporter, etc.).
class SpecialMenuListener implements ChoiceCallback
{
	final Default activity;
	
	SpecialMenuListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String choice) 
	{
			if(choice.equals("[CANCEL]"))
			{
				this.activity.clearExitStage();
			}
			
			else if(choice.toLowerCase().contains("shutdown"))
        	{
    			this.activity.properExit();
        	}
			else if(choice.toLowerCase().contains("submit currently loaded form now"))
			{
       			// The loaded form view is found by view id 1000, and touchStage is set to 1 before
       			// completeForm(true) is called.
       			FormView formView = this.activity.findViewById(1000);
	       		formView.touchStage = 1;
	       		formView.completeForm(true);
			}
			else if(choice.toLowerCase().contains("view audit"))
			{
				this.activity.showAuditReview();
			}
			else if(choice.toLowerCase().contains("documentator"))
			{
				this.activity.showAutoDocumentatorMenu();
			}
			else if(choice.toLowerCase().contains("mock"))
        	{
        		this.activity.showMockTimeDialog();
        	}
			else if(choice.toLowerCase().contains("annotations"))
			{
				// Toggles annotations, then redraws so the change shows.
				if(this.activity.appState.annotationsOn){ this.activity.appState.annotationsOn = false; }
				else{ this.activity.appState.annotationsOn = true; }
				this.activity.startFragmentAction( "OnReadyListenerForDialogSpecialMenu.annotations");
			}
        	else if(choice.contains("Trigger Reporter has information to see"))
        	{
        		// Unlike the earlier tests, this one and the next must match in case.
        		this.activity.showTriggerReporterInfo();
        	}
        	else if(choice.contains("Zip Screenshots"))
        	{
        		this.activity.zipScreenshots();
        	}
        	else
        	{
        		this.activity.clearExitStage();
        	}
	}

}
