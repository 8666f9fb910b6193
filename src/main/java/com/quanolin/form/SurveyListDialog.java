/*
 * Builds a scrolling dialog with one colored row for each form of the visit whose subjectvisitid
 * equals settings.subjectVisitId. Each row shows the form's name, its status and an action column.
 * Each Open or Mark N/A button gets an id counting up from 1000. buttonActions maps that id to an
 * action string, which SurveyButtonListener sends to listener as "[SVSSWITCH]|action". Close
 * reports "[CANCEL]". In an open visit at 100 percent completion, a further button reports
 * "[VISITNA]". width must be set before the dialog is shown. Any exception while building is
 * logged, and the remaining content is skipped.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SurveyListDialog extends Dialog  {
	  /**
	   * Base for all widths below; the outer layout takes 95 percent, so 400 gives 380.
	   */
	  public int width=400;
	  public int height=400;
	  /**
	   * Title bar text, read once in onCreate.
	   */
	  public String title="dialog title";
	  /**
	   * Shown as a row above the list only when non-empty.
	   */
	  public String description="dialog desc";
	  public FormState settings;
	  private Context context;
	  SurveyResultListener listener;    
	  /**
	   * Raw map from button id to action string, filled during onCreate and read on click. put
	   * autoboxes the int id to Integer, and SurveyButtonListener's get(v.getId()) autoboxes the
	   * same way, so the keys match.
	   */
	  LinkedHashMap buttonActions = new LinkedHashMap();



	public SurveyListDialog(Context context, String gTitle,SurveyResultListener listener,FormState settings) {

	    // Same custom theme as SubmitDialog.
	    super(context, R.style.ThemeDialogCustom);
	    this.context=context;
	    this.listener=listener;
	    this.settings=settings;
	}
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	// Everything that builds the view is inside this try, so a failure part way through leaves the
	// dialog with no content set.
	try {
	    LinearLayout layout=new LinearLayout(context);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setLayoutParams(new LinearLayout.LayoutParams((width*95)/100,LinearLayout.LayoutParams.WRAP_CONTENT));
	    layout.setGravity(Gravity.CENTER);
	    layout.setBackgroundColor(settings.backgroundColor);
	    // Must run before setContentView at the end of the try, as Android requires.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // remove a title bar  
	    
	    // ========================================================================================
	    // add the title
	    // ========================================================================================
	      
        layout.addView(AppUtils.createTitleBar(context, settings, title, this.width, 95, false, false));      
	    
        // ---------------------------------------------------------------
	    // add a spacer between the list and the title
	    // ---------------------------------------------------------------
	    layout.addView(AppUtils.createSpacer(context, 10, 10));

	    // ---------------------------------------------------------------
	    // description
	    // ---------------------------------------------------------------

	    if (description.length()>0) {
		    LinearLayout descriptionRow=new LinearLayout(context);
		    descriptionRow.setPadding(10,5,10,5);
		    descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
		    
            TextView descriptionText=new TextView(context);
            descriptionText.setGravity(Gravity.LEFT);
      		descriptionText.setTextColor(Color.BLACK); 
		    descriptionText.setText(Html.fromHtml("<big>"+description+"</big>"));
		    descriptionRow.addView(descriptionText);
       	    layout.addView(descriptionRow);

	    }
	    
	    // Used only by the adminMode folder check in each row.
	    String ssRoot=AppUtils.getScreenshotRoot(context,false);
	    // Starts at 1000 and rises by one only when a button is added, so each button id maps to
	    // exactly one buttonActions entry.
	    int buttonCurrentId = 1000; 
	    // Marks that the single automatic Open has been given away. Either the first non-current
	    // row whose status is not "1" takes it, or the current row takes it when its status is not
	    // "1".
	    boolean doneFirstPending=false;
	    
	    // Row order, and so which survey counts as first pending, follows the iteration order of
	    // visits and of each visit's forms.
	    for (Map.Entry visitEntry : (Set<Map.Entry>) this.settings.subject.visits.entrySet()) {
			  SurveyVisit visit = (SurveyVisit) visitEntry.getValue();
			  String subjectvisitid = (String) visit.fields.get("subjectvisitid");
			  String status = (String) visit.fields.get("status");
			  
			  // Only the visit matching settings.subjectVisitId contributes rows; every other
			  // visit is skipped.
			  if (subjectvisitid.equals(this.settings.subjectVisitId)) {

		    	for (Map.Entry formEntry : (Set<Map.Entry>) visit.forms.entrySet()) {
		    		SurveyForm form = (SurveyForm) formEntry.getValue();
                    String subjectvisitsurveyid = (String) form.fields.get("subjectvisitsurveyid");
                    
                    
                    String requiredLabel = "";
                    // A value of "1" marks the form Required, which later removes the option to
                    // mark it N/A.
                    String requiredValue = AppUtils.getSurveyValue(context, settings, subjectvisitsurveyid, "required");
	    	        if (requiredValue.equals("1")) requiredLabel="Required";	    	    	   
                    
                    String visitsurveyid = (String) form.fields.get("visitsurveyid");
                    String surveyName=AppUtils.getSurveyName(context, settings, subjectvisitsurveyid, "");
                    boolean isCurrent=false;
                    // The currently loaded survey gets a bold name, and its action column shows
                    // "Currently Open" in place of an Open button.
                    if (subjectvisitsurveyid.equals(this.settings.subjectVisitSurveyId)) isCurrent=true;
                    AppUtils.log(3, "bestsurveyname: "+surveyName+", itr: "+(String) form.fields.get("itr")+", iscurrentlyloadedsurvey: "+String.valueOf(isCurrent),context);

                    boolean canSelect=false;
                    String statusnumber = (String) form.fields.get("status");
                    int statusColor;
   	    	        String statusString=AppUtils.getStatusText(statusnumber);
   	    	        // Only "Not started" and "In progress" start out selectable for N/A. Any
   	    	        // status text not listed here gets the UNAVAILABLE color.
   	    	        if (statusString.equals("Not started")) {
                        statusColor=AppUtils.getStatusColor(context, "NEW");
                        canSelect=true;
                    } 
                    else if (statusString.equals("Marked N/A")) {
                        statusColor=AppUtils.getStatusColor(context, "UNAVAILABLE");
                    }
                    else if (statusString.equals("In progress")) {
                        statusColor=AppUtils.getStatusColor(context, "INPROGRESS");
                        canSelect=true;
                    }   
                    else if (statusString.equals("Complete")) {
                        statusColor=AppUtils.getStatusColor(context, "COMPLETE");
                    }   
                    else {
                    	statusColor=AppUtils.getStatusColor(context, "UNAVAILABLE");
                    }
                    
                    // Don't allow N/A if required, or unless everything is complete
                    if (canSelect) {
                    	if (requiredLabel.equals("Required")) {
                    		canSelect=false;
                    	}
                    	else {
                    		int completionPercent = AppUtils.getCompletionPercent(context, settings);
                    		// Example: a non-required "In progress" survey with completion at 80
                    		// ends with canSelect false. The same survey at exactly 100 keeps it
                    		// true.
                    		if (completionPercent!=100) {
                    			canSelect=false;
                    		}
                    	}
                    }
                    
                    
                    AppUtils.log(3, "dialogformnav looking at: "+surveyName,context);
                    
	    	        LinearLayout surveyRow=null;
	               // The two branches differ only in the color passed to createLayout: GREEN for
	               // the current row, LTGRAY for the others.
	               if (isCurrent) {
  	    	        	surveyRow = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, Color.GREEN, 0);
  	    	        	 surveyRow.setPadding(10,10,10,10);
                	}
	               else {
   	    	        	surveyRow=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, Color.LTGRAY, 0);
   	    	        	surveyRow.setPadding(10,10,10,10);
	               }
		    	   // Status "7" rows are removed from the layout (GONE, not just invisible) unless
		    	   // adminMode is set.
		    	   if (statusnumber.equals("7") && !settings.adminMode) {
		    		   surveyRow.setVisibility(View.GONE);
 		    	   }
		    	   
		    	   // Box colored by status; inside it, the name, status and action cells get 30,
		    	   // 30 and 20 percent of width.
		    	   LinearLayout boxLayout = AppUtils.createLayout(context, "hor", AppUtils.percentOf(width, 80), 0,Gravity.CENTER, statusColor, 0);
		    	   
		    	   LinearLayout  nameCell = AppUtils.createLayout(context, "hor", AppUtils.percentOf(width, 30), 0, Gravity.CENTER, 0, 0);
		    	   
		    	   String folderNote="";
		   		   if ((settings.adminMode) ) {
		   			   // Developer check shown only with adminMode. It tests whether a folder
		   			   // named by the survey's surveyid exists under ssRoot.
		   			   String ssPath=ssRoot+"/"+(String) form.fields.get("surveyid");
		   			   if (!AppUtils.pathExists(ssPath)) {
		   				   folderNote="<br><big><b>"+"SS Folder NOT PRESENT"+"</b></big>";
		   			   }
		   			   else {
		   				   folderNote="<br><small>"+"SS Folder Present"+"</small>";
		   			   }
		   		   }
		   		   
		   		   
				   TextView nameText=new TextView(context);
		   		   if (isCurrent) {
			    	        // The current survey's name is big and bold; the folder note, if any,
			    	        // follows on its own line.
			    	        nameText.setText(Html.fromHtml("<big><b>"+surveyName+"</b></big>"+folderNote)); 
			    	     }
		   		   else {
		   			  nameText.setText(Html.fromHtml(surveyName+folderNote));
		 		   	     }
	    	       nameCell.addView(nameText);
	    	   boxLayout.addView(nameCell);		    	   
		    	   
	    	       LinearLayout statusCell = AppUtils.createLayout(context, "hor", AppUtils.percentOf(width, 30), 0, Gravity.CENTER, 0, 0);
		    	   TextView statusText=new TextView(context);
		    	   
		    	   if ("NE4MGP".equals("NE4MGP")) {
		    		   statusText.setText(Html.fromHtml("<i>"+"Status:"+"</i>"+"<br><big>"+statusString+"</big>")); 
		    	   }
		    	   else {
		    		   statusText.setText(Html.fromHtml("<i>"+"Status:"+"</i>"+"<br><big>"+statusString+"</big>"+"<br><font color=red>"+"<i>"+requiredLabel+"</i>"+"</font>"));
		    	   }
           	       statusCell.addView(statusText);
		    	   boxLayout.addView(statusCell);

		    	   
		    	   
		    	   // Action column: Open, the sequence note, Currently Open with an optional Mark
		    	   // N/A, or Hidden.
		    	   LinearLayout  actionLayout = AppUtils.createLayout(context, "vert", AppUtils.percentOf(width, 20),  0,  Gravity.CENTER, 0, 0);
		    	   // && binds tighter than ||, so adminMode alone enables the action column.
		    	   // Otherwise statuses "6" and "7" get the "Hidden" label.
		    	   if ((!statusnumber.equals("6")) && (!statusnumber.equals("7")) || settings.adminMode) {
		    		   
			    	   // Non-current rows get either an Open button or the sequence note.
			    	   if (!isCurrent) {
	
			    		   boolean formbuttonvisible=false;
			    		   
							// What visit?
							String visitid=settings.subjectVisitId;
		
						    // Looked up by settings.subjectVisitId, so the result is the same for every
						    // survey row.
						    String formButtonSetting = AppUtils.getSurveyValue(context, settings, visitid, "formbuttonvisible");
						    if (formButtonSetting.equals("1")) {
						    	formbuttonvisible=true;
						    }
		
			    		   // Status "1" always gets Open. The first other non-current survey also
			    		   // gets it through doneFirstPending. Later ones show "Opens in sequence"
			    		   // unless formbuttonvisible or adminMode is set.
			    		   if (statusnumber.equals("1")) formbuttonvisible=true;
			    		   if (!doneFirstPending && !statusnumber.equals("1")) {
			    			   AppUtils.log(3, "a.setting this is firstpending to true",context);
			    			   formbuttonvisible=true;
			    			   doneFirstPending=true;
			    		   }
		    		  
			    		   // Under adminMode every non-current row gets Open, including rows with
			    		   // status "6" or "7".
			    		   if ((!formbuttonvisible) && (!settings.adminMode)) {
			    	   			TextView note=new TextView(context);
		 			    	 	note.setText(Html.fromHtml("<i>"+"Opens in<br>sequence"+"</i>")); 
		 	 	    			actionLayout.addView(note);
			    	   		}
			    	   	   else {
			    		   actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
		 	      		   LinearLayout  buttonCell = AppUtils.createLayout(context, "vert", 0,  0,  Gravity.CENTER, 0, 0);
		 			       Button button = AppUtils.createButton(context, 0, 0, 0, "Open", true, false, true);
		 			       button.setTextColor(Color.BLUE);
		 			       // The action has the form open|subjectvisitsurveyid|visitsurveyid. With
		 			       // id 1000 and ids "12" and "3", the entry is 1000 → "open|12|3", sent
		 			       // on click as "[SVSSWITCH]|open|12|3".
		 			       buttonActions.put(buttonCurrentId,"open|"+subjectvisitsurveyid+"|"+visitsurveyid);
		 			       // The id ties the button to its map key; SurveyButtonListener reads it
		 			       // back with getId.
		 			       button.setId(buttonCurrentId);
		 			       button.setOnClickListener(new SurveyButtonListener(this));
		 			       buttonCell.addView(button);
			 		 	   actionLayout.addView(buttonCell);
			    		   actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
			    	   	    buttonCurrentId++;
			    	   		}
			    	   }
			    	   else {
			    		   // The current survey takes the first-pending slot when its status is
			    		   // not "1", so no later row gets the automatic Open.
			    		   if (!doneFirstPending && !statusnumber.equals("1")) {
			    			   AppUtils.log(3, "b.setting this is firstpending to true",context);
			    			   doneFirstPending=true;
			    		   }
			    		   actionLayout.addView(AppUtils.createSpacer(context, 15, 15));
			    		   LinearLayout  currentCell = AppUtils.createLayout(context, "vert", 0,  0,  Gravity.CENTER, 0, 0);
				    	   TextView current=new TextView(context);
				    	   current.setGravity(Gravity.CENTER);
		    		   	   current.setTextColor(Color.rgb(0, 102, 0));
		 			       current.setText(Html.fromHtml("<big><i>"+"Currently Open"+"</i></big>")); 
			    		   currentCell.addView(current);
			    		   actionLayout.addView(currentCell);
			    		   actionLayout.addView(AppUtils.createSpacer(context, 15, 15));

			    		   // Mark N/A appears only on the current row, and only if canSelect
			    		   // survived the required and completion checks.
			    		   if (canSelect) {		    		   
				    		   actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
		                       LinearLayout buttonCell = AppUtils.createLayout(context, "vert", 0,  0,  Gravity.CENTER, 0, 0);
			    			   Button button = AppUtils.createButton(context, 0, 0, 0, "Mark N/A", true, false, true);
				    		   button.setTextColor(Color.RED);				    		   
				    		   // Same three-part format as open, with the action word markna.
				    		   buttonActions.put(buttonCurrentId,"markna|"+subjectvisitsurveyid+"|"+visitsurveyid);
				    		   button.setId(buttonCurrentId);
				    		   button.setOnClickListener(new SurveyButtonListener(this));
		 				       buttonCell.addView(button);
				 			   actionLayout.addView(buttonCell);
								actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
				 	    	   buttonCurrentId++;
			    			}   

			    	   		}
		    		   }
		    	   else { 
		   			   // Reached only for status "6" or "7" without adminMode.
		   			   TextView note=new TextView(context);
	 			    	 note.setText(Html.fromHtml("<i>"+"Hidden"+"</i>")); 
		 	    			actionLayout.addView(note);
		    	   		}
		    	   
		    	   
		    	   
		    	   boxLayout.addView(actionLayout);
		    	   
	
	
	    	        	
	    	        // Each row is followed by two 15-pixel spacers.
	    	        surveyRow.addView(boxLayout);
	    	        layout.addView(surveyRow);    	        	
	    	        
	    	        layout.addView(AppUtils.createSpacer(context, 15, 15));
			       
		    	    	    	    	        
	    	        layout.addView(AppUtils.createSpacer(context, 15, 15));

 		    }
		    }
		}

			// ---------------------------------------------------------------
		    // add some space after the last form before the buttons
	    	// ---------------------------------------------------------------
		    layout.addView(AppUtils.createSpacer(context, 15, 15));


		    
		    // ========================================================================================
		    // finally, add the buttons
		    // ========================================================================================
			
		    boolean allowMarkRemainingAsNA=true;
				    
		    // Visit states "", "0", "2" and "5" right-align the button row across 90 percent of
		    // width and keep the mark-remaining option. Any other state centers the row and drops
		    // that option.
		    String visitState = AppUtils.getVisitState(context, settings);
 		    LinearLayout buttonRow;
		    if (visitState.equals("") || visitState.equals("0") ||  visitState.equals("2") ||  visitState.equals("5") ) {
			    buttonRow=AppUtils.createLayout(context, "hor", (width*90/100), 0, Gravity.RIGHT, 0, 0);
			}
			else {
			    buttonRow=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
                allowMarkRemainingAsNA=false;
			}
		    // The mark-remaining-N/A button shows only for a visit that may still be worked on
		    boolean showMarkRemainingAsNA = allowMarkRemainingAsNA;
		    
		    // CLOSE BUTTON
 	        LinearLayout closeCell=new LinearLayout(context);
 	        closeCell.setGravity(Gravity.CENTER);
 	        Button closeButton=new Button(context);
		    closeButton.setText(AppUtils.formatButtonText("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Close&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;",AppUtils.closeLarge,AppUtils.closeBold,true));
		    closeButton.setGravity(Gravity.CENTER);
		    closeButton.setTextColor(Color.BLUE); 
		    // Close reports "[CANCEL]" and dismisses.
		    closeButton.setOnClickListener(new ListCancelClickListener(this));
		    closeCell.addView(closeButton);
		    buttonRow.addView(closeCell);
		    
		    // MARK REMAINING FORMS AS N/A BUTTON
		    if (showMarkRemainingAsNA) {
				// The button appears only at exactly 100; anything less leaves Close alone in the
				// row.
				int completionPercent = AppUtils.getCompletionPercent(context, settings);
				if (completionPercent==100) {
				    // The gap between the two buttons is 22 percent of width.
				    buttonRow.addView(AppUtils.createSpacer(context, AppUtils.percentOf(width, 22), 25));
			        LinearLayout markRemainingCell=new LinearLayout(context);
			        markRemainingCell.setGravity(Gravity.CENTER);

			        Button markRemainingButton=new Button(context);
			        markRemainingButton.setText(AppUtils.formatButtonText("Mark remaining forms N/A<br>and set Visit to Complete",AppUtils.closeLarge,AppUtils.closeBold,false));
 			        markRemainingButton.setGravity(Gravity.CENTER);
			        markRemainingButton.setTextColor(Color.RED);
			        // Reports "[VISITNA]" and dismisses.
			        markRemainingButton.setOnClickListener(new VisitNaClickListener(this));
			        markRemainingCell.addView(markRemainingButton);
				    buttonRow.addView(markRemainingCell);
				}
			}		
			
		    layout.addView(buttonRow);
		    
		    layout.addView(AppUtils.createSpacer(context, 50, 50));

		    
		    // The list can be longer than the screen. ScrollView takes a single child, so layout is
		    // wrapped whole.
		    ScrollView scrollView=new ScrollView(context);
		    scrollView.addView(layout);
		    setContentView(scrollView);

	
			
	}
		catch (Exception e) {
			// Logged at level 3 with the stack trace printed. Whatever had been built is discarded
			// if setContentView had not yet run.
			AppUtils.log(3, "EXCEPTION: "+e.toString(),context);
			e.printStackTrace();

		}


	}

	// Back, home and call keys are left unhandled; every other key is consumed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same key rule as SubmitDialog, written as one negated expression.
		return !(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL);
	}
}
