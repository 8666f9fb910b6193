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

/**
 * Lists the surveys of the current subject visit, each with its status and an action. Every choice
 * goes to listener as a bracketed token, and the dialog then dismisses itself.
 */
public class SurveyListDialog extends Dialog  {
	  public int width=400;
	  public int height=400;
	  public String title="dialog title";
	  public String description="dialog desc";
	  public FormState settings;
	  private Context context;
	  SurveyResultListener listener;    
	  /**
	   * Maps a button's view id (a boxed Integer) to "action|subjectvisitsurveyid|visitsurveyid".
	   * SurveyButtonListener looks it up with the boxed int from getId(), so the keys must stay
	   * Integer or lookups return null.
	   */
	  LinkedHashMap buttonActions = new LinkedHashMap();



	public SurveyListDialog(Context context, String gTitle,SurveyResultListener aListener,FormState aSettings) {

	    super(context, R.style.ThemeDialogCustom);
	    this.context=context;
	    this.listener=aListener;
	    this.settings=aSettings;
	}
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	// Any exception while building is logged and swallowed. setContentView is then skipped and the
	// dialog has no content.
	try {
	    LinearLayout l1=new LinearLayout(context);
	    l1.setOrientation(LinearLayout.VERTICAL);
	    // 95% of width, which is 380 at the default 400.
	    l1.setLayoutParams(new LinearLayout.LayoutParams((width*95)/100,LinearLayout.LayoutParams.WRAP_CONTENT));
	    l1.setGravity(Gravity.CENTER);
	    l1.setBackgroundColor(settings.backgroundColor);
	    // This must stay before setContentView at the end, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // remove a title bar  
	    
	    // ========================================================================================
	    // add the title
	    // ========================================================================================
	      
        l1.addView(AppUtils.createTitleBar(context, settings, title, this.width, 95, false, false));      
	    
        // ---------------------------------------------------------------
	    // add a spacer between the list and the title
	    // ---------------------------------------------------------------
	    l1.addView(AppUtils.createSpacer(context, 10, 10));

	    // ---------------------------------------------------------------
	    // description
	    // ---------------------------------------------------------------

	    if (description.length()>0) {
		    // Reached only for a non-empty description. A null description throws before this and
		    // is caught below.
		    LinearLayout hlayout1=new LinearLayout(context);
		    hlayout1.setPadding(10,5,10,5);
		    hlayout1.setOrientation(LinearLayout.HORIZONTAL);
		    
            TextView desc1=new TextView(context);
            desc1.setGravity(Gravity.LEFT);
      		desc1.setTextColor(Color.BLACK); 
		    desc1.setText(Html.fromHtml("<big>"+description+"</big>"));
		    hlayout1.addView(desc1);
       	    l1.addView(hlayout1);

	    }
	    
	    String ssRoot=AppUtils.getSsRoot(context,false);
	    // Ids start at 1000 and grow only when a button is created, so each button in this dialog
	    // gets its own id.
	    int buttonCurrentId = 1000; 
	    // Set by the first survey, in map iteration order, whose status is not "1", whether or not
	    // it is current. Only that survey may open out of sequence.
	    boolean doneFirstPending=false;
	    
	    // Only the visit whose subjectvisitid equals settings.subjectVisitId is listed. A visit
	    // lacking that value throws NullPointerException, which aborts the whole list.
	    for (Map.Entry me : (Set<Map.Entry>) this.settings.subject.visits.entrySet()) {
			  SurveyVisit bl = (SurveyVisit) me.getValue();
			  String subjectvisitid = (String) bl.fields.get("subjectvisitid");
			  String status = (String) bl.fields.get("status");
			  
			  if (subjectvisitid.equals(this.settings.subjectVisitId)) {

		    	for (Map.Entry m : (Set<Map.Entry>) bl.forms.entrySet()) {
		    		SurveyForm s = (SurveyForm) m.getValue();
                    String subjectvisitsurveyid = (String) s.fields.get("subjectvisitsurveyid");
                    
                    
                    String isRequired = "";
                    String isReq = AppUtils.getSurveyValue(context, settings, subjectvisitsurveyid, "required");
	    	        // getSurveyValue must not return null here. Only "1" marks the survey
	    	        // Required.
	    	        if (isReq.equals("1")) isRequired="Required";	    	    	   
                    
                    String visitsurveyid = (String) s.fields.get("visitsurveyid");
                    String bestsurveyname=AppUtils.getSurveyName(context, settings, subjectvisitsurveyid, "");
                    boolean iscurrentlyloadedsurvey=false;
                    if (subjectvisitsurveyid.equals(this.settings.subjectVisitSurveyId)) iscurrentlyloadedsurvey=true;
                    AppUtils.log(3, "bestsurveyname: "+bestsurveyname+", itr: "+(String) s.fields.get("itr")+", iscurrentlyloadedsurvey: "+String.valueOf(iscurrentlyloadedsurvey),context);

                    boolean canSelect=false;
                    String statusnumber = (String) s.fields.get("status");
                    int strokecolor;
   	    	        // The status text, not the raw number, drives colour and selectability. Only
   	    	        // "Not started" and "In progress" start out selectable for Mark N/A.
   	    	        String statusString=AppUtils.getStatusText(statusnumber);
   	    	        if (statusString.equals("Not started")) {
                        strokecolor=AppUtils.getStatusColor(context, "NEW");
                        canSelect=true;
                    } 
                    else if (statusString.equals("Marked N/A")) {
                        strokecolor=AppUtils.getStatusColor(context, "UNAVAILABLE");
                    }
                    else if (statusString.equals("In progress")) {
                        strokecolor=AppUtils.getStatusColor(context, "INPROGRESS");
                        canSelect=true;
                    }   
                    else if (statusString.equals("Complete")) {
                        strokecolor=AppUtils.getStatusColor(context, "COMPLETE");
                    }   
                    else {
                    	strokecolor=AppUtils.getStatusColor(context, "UNAVAILABLE");
                    }
                    
                    // Don't allow N/A if required, or unless everything is complete
                    if (canSelect) {
                    	if (isRequired.equals("Required")) {
                    		canSelect=false;
                    	}
                    	else {
                    		// Recomputed for every selectable survey. Anything short of exactly
                    		// 100, even 99, blocks N/A.
                    		int totcomplete = AppUtils.getCompletionPercent(context, settings);
                    		if (totcomplete!=100) {
                    			canSelect=false;
                    		}
                    	}
                    }
                    
                    
                    AppUtils.log(3, "dialogformnav looking at: "+bestsurveyname,context);
                    
	    	        LinearLayout l2=null;
	               if (iscurrentlyloadedsurvey) {
  	    	        	l2 = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, Color.GREEN, 0);
  	    	        	 l2.setPadding(10,10,10,10);
                	}
	               else {
   	    	        	l2=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, Color.LTGRAY, 0);
   	    	        	l2.setPadding(10,10,10,10);
	               }
		    	   // Status "7" rows are removed from the layout (GONE, not just invisible) unless
		    	   // showHidden is set.
		    	   if (statusnumber.equals("7") && !settings.adminMode) {
		    		   l2.setVisibility(View.GONE);
 		    	   }
		    	   
		    	   // The box is 80% wide (320 at width 400). Its columns are 30% + 30% + 20% (120
		    	   // + 120 + 80), which fill it exactly.
		    	   LinearLayout boxLayout = AppUtils.createLayout(context, "hor", AppUtils.percentOf(width, 80), 0,Gravity.CENTER, strokecolor, 0);
		    	   
		    	   LinearLayout  l21 = AppUtils.createLayout(context, "hor", AppUtils.percentOf(width, 30), 0, Gravity.CENTER, 0, 0);
		    	   
		    	   String devtext="";
		   		   if ((settings.adminMode) ) {
		   			   // Developer check shown only with showHidden. It tests whether a folder
		   			   // named by the survey's surveyid exists under ssRoot.
		   			   String ssPath=ssRoot+"/"+(String) s.fields.get("surveyid");
		   			   if (!AppUtils.pathExists(ssPath)) {
		   				   devtext="<br><big><b>"+"SS Folder NOT PRESENT"+"</b></big>";
		   			   }
		   			   else {
		   				   devtext="<br><small>"+"SS Folder Present"+"</small>";
		   			   }
		   		   }
		   		   
		   		   
				   TextView c22=new TextView(context);
		   		   if (iscurrentlyloadedsurvey) {
			    	        c22.setText(Html.fromHtml("<big><b>"+bestsurveyname+"</b></big>"+devtext)); 
			    	     }
		   		   else {
		   			  c22.setText(Html.fromHtml(bestsurveyname+devtext));
		 		   	     }
	    	       l21.addView(c22);
	    	   boxLayout.addView(l21);		    	   
		    	   
	    	       LinearLayout l23 = AppUtils.createLayout(context, "hor", AppUtils.percentOf(width, 30), 0, Gravity.CENTER, 0, 0);
		    	   TextView c22a=new TextView(context);
		    	   
		    	   if ("NE4MGP".equals("NE4MGP")) {
		    		   c22a.setText(Html.fromHtml("<i>"+"Status:"+"</i>"+"<br><big>"+statusString+"</big>")); 
		    	   }
		    	   else {
		    		   c22a.setText(Html.fromHtml("<i>"+"Status:"+"</i>"+"<br><big>"+statusString+"</big>"+"<br><font color=red>"+"<i>"+isRequired+"</i>"+"</font>"));
		    	   }
           	       l23.addView(c22a);
		    	   boxLayout.addView(l23);

		    	   
		    	   
		    	   LinearLayout  actionLayout = AppUtils.createLayout(context, "vert", AppUtils.percentOf(width, 20),  0,  Gravity.CENTER, 0, 0);
		    	   // && binds tighter than ||, so showHidden alone enables the action column.
		    	   // Otherwise statuses "6" and "7" get the "Hidden" label.
		    	   if ((!statusnumber.equals("6")) && (!statusnumber.equals("7")) || settings.adminMode) {
		    		   
			    	   if (!iscurrentlyloadedsurvey) {
	
			    		   boolean formbuttonvisible=false;
			    		   
							// What visit?
							String visitid=settings.subjectVisitId;
		
						    // Looked up by settings.visitId, so the result is the same for every
						    // survey row.
						    String formbutton = AppUtils.getSurveyValue(context, settings, visitid, "formbuttonvisible");
						    if (formbutton.equals("1")) {
						    	formbuttonvisible=true;
						    }
		
			    		   // Status "1" always gets Open. The first other non-current survey also
			    		   // gets it through doneFirstPending. Later ones show "Opens in sequence"
			    		   // unless formbuttonvisible or showHidden is set.
			    		   if (statusnumber.equals("1")) formbuttonvisible=true;
			    		   if (!doneFirstPending && !statusnumber.equals("1")) {
			    			   AppUtils.log(3, "a.setting this is firstpending to true",context);
			    			   formbuttonvisible=true;
			    			   doneFirstPending=true;
			    		   }
		    		  
			    		   if ((!formbuttonvisible) && (!settings.adminMode)) {
			    	   			TextView dis=new TextView(context);
		 			    	 	dis.setText(Html.fromHtml("<i>"+"Opens in<br>sequence"+"</i>")); 
		 	 	    			actionLayout.addView(dis);
			    	   		}
			    	   	   else {
			    		   actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
		 	      		   LinearLayout  bLayout = AppUtils.createLayout(context, "vert", 0,  0,  Gravity.CENTER, 0, 0);
		 			       Button button = AppUtils.createButton(context, 0, 0, 0, "Open", true, false, true);
		 			       button.setTextColor(Color.BLUE);
		 			       // Example: the first button gets id 1000 and stores "open|A|B" for ids
		 			       // A and B. A click then sends "[SVSSWITCH]|open|A|B".
		 			       buttonActions.put(buttonCurrentId,"open|"+subjectvisitsurveyid+"|"+visitsurveyid);
		 			       button.setId(buttonCurrentId);
		 			       button.setOnClickListener(new SurveyButtonListener(this));
		 			       bLayout.addView(button);
			 		 	   actionLayout.addView(bLayout);
			    		   actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
			    	   	    // Incremented only after the id is registered, which keeps map keys
			    	   	    // and view ids in step.
			    	   	    buttonCurrentId++;
			    	   		}
			    	   }
			    	   else {
			    		   // The currently open survey still uses up the first-pending slot, so no
			    		   // later survey gets the out-of-sequence Open.
			    		   if (!doneFirstPending && !statusnumber.equals("1")) {
			    			   AppUtils.log(3, "b.setting this is firstpending to true",context);
			    			   doneFirstPending=true;
			    		   }
			    		   actionLayout.addView(AppUtils.createSpacer(context, 15, 15));
			    		   LinearLayout  aLayout = AppUtils.createLayout(context, "vert", 0,  0,  Gravity.CENTER, 0, 0);
				    	   TextView current=new TextView(context);
				    	   current.setGravity(Gravity.CENTER);
		    		   	   current.setTextColor(Color.rgb(0, 102, 0));
		 			       current.setText(Html.fromHtml("<big><i>"+"Currently Open"+"</i></big>")); 
			    		   aLayout.addView(current);
			    		   actionLayout.addView(aLayout);
			    		   actionLayout.addView(AppUtils.createSpacer(context, 15, 15));

			    		   // Mark N/A is offered only on the currently open survey, and only if
			    		   // canSelect survived the checks above.
			    		   if (canSelect) {		    		   
				    		   actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
		                       LinearLayout bLayout = AppUtils.createLayout(context, "vert", 0,  0,  Gravity.CENTER, 0, 0);
			    			   Button button = AppUtils.createButton(context, 0, 0, 0, "Mark N/A", true, false, true);
				    		   button.setTextColor(Color.RED);				    		   
				    		   buttonActions.put(buttonCurrentId,"markna|"+subjectvisitsurveyid+"|"+visitsurveyid);
				    		   button.setId(buttonCurrentId);
				    		   button.setOnClickListener(new SurveyButtonListener(this));
		 				       bLayout.addView(button);
				 			   actionLayout.addView(bLayout);
								actionLayout.addView(AppUtils.createSpacer(context, 5, 5));
				 	    	   buttonCurrentId++;
			    			}   

			    	   		}
		    		   }
		    	   else { 
		   			   TextView dis=new TextView(context);
	 			    	 dis.setText(Html.fromHtml("<i>"+"Hidden"+"</i>")); 
		 	    			actionLayout.addView(dis);
		    	   		}
		    	   
		    	   
		    	   
		    	   boxLayout.addView(actionLayout);
		    	   
	
	
	    	        	
	    	        l2.addView(boxLayout);
	    	        l1.addView(l2);    	        	
	    	        
	    	        l1.addView(AppUtils.createSpacer(context, 15, 15));
			       
		    	    	    	    	        
	    	        l1.addView(AppUtils.createSpacer(context, 15, 15));

 		    }
		    }
		}

			// ---------------------------------------------------------------
		    // add some space after the last form before the buttons
	    	// ---------------------------------------------------------------
		    l1.addView(AppUtils.createSpacer(context, 15, 15));


		    
		    // ========================================================================================
		    // finally, add the buttons
		    // ========================================================================================
			
		    boolean allowMarkRemainingAsNA=true;
				    
		    String visitState = AppUtils.getVisitState(context, settings);
 		    LinearLayout hlayout;
		    // Visit states "", "0", "2" and "5" get a right-aligned row 90% wide (360 at width
		    // 400). Any other state gets a centred row and disallows marking the remaining forms
		    // N/A.
		    if (visitState.equals("") || visitState.equals("0") ||  visitState.equals("2") ||  visitState.equals("5") ) {
			    hlayout=AppUtils.createLayout(context, "hor", (width*90/100), 0, Gravity.RIGHT, 0, 0);
			}
			else {
			    hlayout=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
                allowMarkRemainingAsNA=false;
			}
		    // The mark-remaining-N/A button shows only for a visit that may still be worked on
		    boolean showMarkRemainingAsNA = allowMarkRemainingAsNA;
		    
		    // CLOSE BUTTON
 	        LinearLayout aLayout=new LinearLayout(context);
 	        aLayout.setGravity(Gravity.CENTER);
 	        Button cancel=new Button(context);
		    cancel.setText(AppUtils.formatButtonText("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Close&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;",AppUtils.closePrimaryStyle,AppUtils.closeSecondaryStyle,true));
		    cancel.setGravity(Gravity.CENTER);
		    cancel.setTextColor(Color.BLUE); 
		    cancel.setOnClickListener(new ListCancelClickListener(this));
		    aLayout.addView(cancel);
		    hlayout.addView(aLayout);
		    
		    // MARK REMAINING FORMS AS N/A BUTTON
		    if (showMarkRemainingAsNA) {
				int totcomplete = AppUtils.getCompletionPercent(context, settings);
				if (totcomplete==100) {
				    hlayout.addView(AppUtils.createSpacer(context, AppUtils.percentOf(width, 22), 25));
			        LinearLayout cLayout=new LinearLayout(context);
			        cLayout.setGravity(Gravity.CENTER);

			        Button marknas=new Button(context);
			        marknas.setText(AppUtils.formatButtonText("Mark remaining forms N/A<br>and set Visit to Complete",AppUtils.closePrimaryStyle,AppUtils.closeSecondaryStyle,false));
 			        marknas.setGravity(Gravity.CENTER);
			        marknas.setTextColor(Color.RED);
			        marknas.setOnClickListener(new VisitNaClickListener(this));
			        cLayout.addView(marknas);
				    hlayout.addView(cLayout);
				}
			}		
			
		    l1.addView(hlayout);
		    
		    l1.addView(AppUtils.createSpacer(context, 50, 50));

		    
		    // The list can be longer than the screen. ScrollView takes a single child, so l1 is
		    // wrapped whole.
		    ScrollView sl2=new ScrollView(context);
		    sl2.addView(l1);
		    setContentView(sl2);

	
			
	}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: "+e.toString(),context);
			e.printStackTrace();

		}


	}

	// Back, home and call keys are left unhandled; every other key is consumed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return !(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL);
	}
}
