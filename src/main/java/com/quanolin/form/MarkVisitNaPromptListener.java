/*
 * Marks every open form of the current visit N/A once the reason and sign-in dialog returns a
 * non-cancel result. After logging audit event 2006 from the pipe-separated result, it walks the
 * subject's visits. For the visit whose subjectvisitid matches the app state, it sets an end date
 * and status 3 on each form with an empty, 0, 2 or 5 status and counts those forms. It then makes
 * sure the visit has a start date, sets visit status 1, runs the audit, actions and quick-save
 * chain, redraws through startFragmentAction and shows the count in a toast. Any exception stops
 * the remaining steps and is logged.
 */
package com.quanolin.form;

import android.os.SystemClock;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Auth required for marking the whole current visit N/A.
class MarkVisitNaPromptListener implements ReasonCallback
{
	final Default activity;
	
	MarkVisitNaPromptListener(Default activity)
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
    			// Same format as the single-form listener: fields 1 to 3 are reason, user name and
    			// signature, and a result with fewer fields throws before anything is marked.
    			String reason = result.split("\\|")[1];
    			String userName = result.split("\\|")[2];
    			String signature = result.split("\\|")[3];
        		EventLogger.logEvent(this.activity.context, 2006, this.activity.appState, "mark na whole visit action sign and comment form returnstr: " + result, "Mark NA Whole Visit action auth for user: " + userName + ", reason: " + reason + " (signature on file)", "", "", "OnReadyListenerForDialogSetLoadedVisitToNAPrompt");

    			int markedCount = 0;
    			
    			// All visits are scanned rather than stopping at the first match, so any visit
    			// with the same subjectvisitid also has its forms marked.
    			for (Iterator it = this.activity.appState.subject.visits.entrySet().iterator(); it.hasNext();) 
    			{
    				Map.Entry<String, SurveyVisit> pair = (Map.Entry<String, SurveyVisit>)it.next();
    				SurveyVisit visit = pair.getValue();
    				String visitKey = pair.getKey().toString();
    				String visitId = (String)visit.fields.get("subjectvisitid");
    				// Each visit needs a subjectvisitid; a missing one throws here, and the catch
    				// then skips the saves and the redraw.
    				if(visitId.equals(this.activity.appState.subjectVisitId))
    				{
    					for (Map.Entry formEntry : (Set<Map.Entry>)visit.forms.entrySet()) 
    					{
    						SurveyForm form = (SurveyForm)formEntry.getValue(); 
    						// Each form is changed through its own subjectvisitsurveyid, which is
    						// passed to both setters below.
    						String formId = (String)form.fields.get("subjectvisitsurveyid");
    						String status = (String)form.fields.get("status");
    						// A form with no status counts as empty and is marked.
    						if(status == null){ status = ""; }
    						if(status.equals("") || status.equals("0") || status.equals("2") || status.equals("5"))
    						{
    							// Forms with an empty, 0, 2 or 5 status get an end date and are marked N/A; others are skipped
    	    	    			String endDate = AppUtils.getDateString(this.activity.appState, 0, true, false);;			
    	    	    			AppUtils.setFormField(this.activity.context, this.activity.appState, "enddate", endDate, formId);
    	    	    			AppUtils.setFormStatus(this.activity.context, this.activity.appState, "3", formId, "OnReadyListenerForDialogSetLoadedVisitToNAPrompt");
    	    	    	    	
    	    	    			// E.g. forms with statuses 0, 3 and 5 give a count of 2.
    	    	    			markedCount++;
    						}
    					}
    				}
    			}
    			
				// As in the single-form path, a start date is added only if none exists; the visit
				// status "1" is set either way.
				if (AppUtils.getStartDate(this.activity.context, this.activity.appState).length() == 0)
					AppUtils.setStartDate(this.activity.context, this.activity.appState, AppUtils.getDateString(this.activity.appState, 0, true, false));
				AppUtils.setVisitStatus(this.activity.context, this.activity.appState, "1", "OnReadyListenerForDialogSetLoadedVisitToNAPrompt");

				boolean saved = false; 
		        
		        // Audit, actions and quick save run in that order, each only if the previous one
		        // passed. saved is true only when all three pass, and the logged time covers
		        // all three.
		        long saveMillis = SystemClock.uptimeMillis(); 
		        boolean auditSaved = AppUtils.saveAudit(this.activity.context, this.activity.appState);
		    	if(!auditSaved){AppUtils.log(3, "EXCEPTION at a.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", this.activity.context);} 
		    	else
		    	{
			    	boolean actionsSaved = AppUtils.saveActions(this.activity.context, this.activity.appState);
			    	if(!actionsSaved) {AppUtils.log(3, "EXCEPTION at b2.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", this.activity.context);} 
			    	else
			    	{
				    	boolean quickSaved = AppUtils.quickSave(this.activity.context, this.activity.appState);
				        if(!quickSaved) { AppUtils.log(3, "EXCEPTION at c.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", this.activity.context); } 
				        else
				        {
				        	saved = true;
				        }
			    	}
		    	}
		    	
				saveMillis = SystemClock.uptimeMillis() - saveMillis;
				AppUtils.log(3, "QuickSave took: " + String.valueOf(saveMillis), this.activity.context);
				if(!saved) { AppUtils.log(3, "EXCEPTION.OnReadyListenerForDialogSetLoadedVisitToNAPrompt.savepassed=false", this.activity.context); } 
				
				// The redraw and the toast run whether or not the saves passed.
				this.activity.startFragmentAction("OnReadyListenerForDialogSetLoadedVisitToNAPrompt");

				// The count covers forms in every matching visit; the text calls the visit
				// complete even when the count is 0.
				String message = String.valueOf(markedCount) + " forms marked N/A, and the visit is marked complete.";
				Toast.makeText(this.activity.context, message, Toast.LENGTH_SHORT).show();
				Toast.makeText(this.activity.context, message, Toast.LENGTH_SHORT).show();
    		}
    	}
  		catch (Exception e) 
  		{  
  			AppUtils.log(3, "EXCEPTION65.OnReadyListenerForDialogSetLoadedVisitToNAPrompt: " + e.toString(), this.activity.context);
  			e.printStackTrace();
  		}	
    }

}
