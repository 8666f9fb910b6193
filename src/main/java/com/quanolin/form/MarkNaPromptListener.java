/*
 * Completes the mark-N/A action for the loaded form once the reason and sign-in dialog returns. A
 * non-cancel result is split on pipes and audit event 2005 is logged. The form then gets an end
 * date and status 3, and the visit gets a start date and status 1 if it had no start date. Finally
 * the state is saved and the screen is redrawn through startFragmentAction. Cancel only clears the
 * exit stage.
 */
package com.quanolin.form;

// Auth required for marking the loaded form N/A.
class MarkNaPromptListener implements ReasonCallback
{
	final Default activity;
	
	MarkNaPromptListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String result) 
	{
		try
		{
			if(result.equals("[CANCEL]"))
			{
				this.activity.clearExitStage();
			}
			else
			{
				// Fields 1 to 3 of the pipe-separated result are reason, user name and signature,
				// e.g. x|late|user1|sig. Fewer fields throw, the catch below only logs, and
				// nothing is marked.
				String reason = result.split("\\|")[1];
				String userName = result.split("\\|")[2];
				String signature = result.split("\\|")[3];
				EventLogger.logEvent(this.activity.context, 2005, this.activity.appState, "mark na action sign and comment form returnstr: " + result, "Mark NA action auth for user: " + userName + ", reason: " + reason + " (signature on file)", "", "", "OnReadyListenerForDialogSetLoadedFormToNAPrompt");
				
				// Mark the loaded form N/A with an end date
				String endDate = AppUtils.getDateString(this.activity.appState, 0, true, false);;			
				AppUtils.setFormField(this.activity.context, this.activity.appState, "enddate", endDate, "");
				AppUtils.setFormStatus(this.activity.context, this.activity.appState, "3", this.activity.appState.subjectVisitSurveyId, "OnReadyListenerForDialogSetLoadedFormToNAPrompt");
				
				// Add a startdate to it if no startdate exists
				String startDate = AppUtils.getStartDate(this.activity.context, this.activity.appState);
				// Here visit status 1 is set only together with a new start date, unlike the
				// whole-visit listener, which always sets it.
				if(startDate.length() == 0)
				{
					AppUtils.setStartDate(this.activity.context, this.activity.appState, AppUtils.getDateString(this.activity.appState, 0, true, false));
					AppUtils.setVisitStatus(this.activity.context, this.activity.appState, "1", "OnReadyListenerForDialogSetLoadedFormToNAPrompt");
				}
		        
				// A failed save is only logged; the redraw below runs either way.
				boolean saved = this.activity.quickSave(); 

				if(!saved) { AppUtils.log(3, "EXCEPTION.OnReadyListenerForDialogSetLoadedFormToNAPrompt.savepassed=false", this.activity.context); } 
				
				this.activity.startFragmentAction("OnReadyListenerForDialogSetLoadedFormToNAPrompt");
			}
		}
		catch (Exception e) 
		{  
			AppUtils.log(3, "EXCEPTION65.OnReadyListenerForDialogSetLoadedFormToNAPrompt: " + e.toString(), this.activity.context);
			e.printStackTrace();
		}
	}

}
