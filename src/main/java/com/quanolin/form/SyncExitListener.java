/*
 * Acts on the sync dialog's result after clearing the activity's syncDialogShowing flag. Cancel
 * ends the current fragment and restarts login with a study|user|site start command. Quit either
 * reloads the subject list or exits, OK exits only when no study data is loaded, and the store
 * result opens the Google Play intent. Any other result does nothing more.
 */
package com.quanolin.form;

// Sync dialog result: OK / Cancel / Quit / Google Play store; exits, restarts login or returns to the subject list.
class SyncExitListener implements SyncResultCallback
{
	final Default activity;
	
	SyncExitListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String result) 
	{ 
		AppUtils.log(3, "SyncExitCommand: " + result, this.activity.context);
		
		this.activity.syncDialogShowing = false;
		
		// exitOnSyncClose overrides the result: the app exits whatever was chosen.
		if(this.activity.exitOnSyncClose)
		{
			this.activity.properExit();
		} 		
		else if(result.equals("[CANCEL]")) 
	    { 
			this.activity.finishFragmentTerminate("onreadylistenerfordialogsync.[cancel]");
		
		String studyToken = this.activity.appState.studyToken; 
		// The user part is a hash of an empty string rather than the stored user token.
		String userToken = AppUtils.hashText(this.activity.context, "", "UTF-16LE", 1);
		String siteToken = this.activity.appState.siteToken;
		
		String startCommand = studyToken + "|" + userToken + "|" + siteToken;
		
		this.activity.loginEngineStarter(startCommand);
	    
        }
        else if(result.equals("[QUIT]")) 
        { 
              // Only a logged-in user who is already on the subject list stays in the app. All
              // screen fields are set to SUBJECTLIST and the screen param is cleared before
              // saveAndRefresh(false).
              if(this.activity.appState.loggedIn && this.activity.appState.currentScreen.equals("SUBJECTLIST"))
              { 
                    this.activity.appState.lastScreen = "SUBJECTLIST";
                    this.activity.appState.currentScreen = "SUBJECTLIST"; 
                    this.activity.appState.targetScreen = "SUBJECTLIST";
                    this.activity.appState.screenParam = "";
                    this.activity.saveAndRefresh(false);
              }
              else
              {
            	  this.activity.properExit();
              }
        }
       else if(result.equals("[OK]"))
       {
    	   // OK exits when no study data is loaded; otherwise it only ends the current fragment.
    	   if(this.activity.appState.studyData == null) { this.activity.properExit(); } else { this.activity.finishFragmentTerminate("onreadylsitenerfordialogsync.[ok]"); }
       }
       else if(result.equals("[GOOGLESTORE]"))
       {
    	   this.activity.startGooglePlayIntent();
       }
	}
}
