/*
 * Shows a confirmation dialog, built in code, that asks whether to submit a completed form: a
 * title bar, a fixed prompt, and one row holding OK/Cancel or Yes/No buttons. The two buttons
 * share this dialog's listener through SubmitOkListener and SubmitCancelListener. Each reports
 * "[OK]" or "[CANCEL]" and then dismisses the dialog. settings supplies the background color and
 * the button wording, and decides whether rows span 90 or 50 percent of width. onCreate reads
 * width and title, so set them before the dialog is first shown.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubmitDialog extends Dialog  {
	  /**
	   * Base for every width computed in onCreate; rows take 90 or 50 percent of it.
	   */
	  public int width=400;
	  public int height=400;
	  /**
	   * Text of the title bar; only the value in place when onCreate runs is shown.
	   */
	  public String title="dialog title";
	  public String description="dialog desc";
	  public FormState settings;
	  private Context context;
	  /**
	   * Package-private so the button listeners can call it; both call it first and then dismiss.
	   */
	  SubmitResultListener listener;    
	    
	  /**
	   * listener must not be null, because both buttons call it without a check. settings must
	   * not be null either, because onCreate reads it.
	   */
	  public SubmitDialog(Context context, String gTitle,SubmitResultListener listener,FormState settings) {
	    // Applies the app's custom dialog theme from resources.
	    super(context, R.style.ThemeDialogCustom);
   	    this.context=context;
	    this.listener=listener;
	    this.settings=settings;
	  	}
	    
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    LinearLayout layout=new LinearLayout(context);
	    layout.setOrientation(LinearLayout.VERTICAL);

	    // With width 400, wideLayout gives 400*90/100 = 360, and otherwise 400*50/100 = 200;
	    // integer division drops any fraction.
	    if (settings.wideLayout) {
	    	layout.setLayoutParams(new LinearLayout.LayoutParams((width*90)/100,LinearLayout.LayoutParams.WRAP_CONTENT));
	    }
	    else {
	        layout.setLayoutParams(new LinearLayout.LayoutParams((width*50)/100,LinearLayout.LayoutParams.WRAP_CONTENT));
	 	}

	    layout.setBackgroundColor(settings.backgroundColor);
	    // Android requires window features to be requested before content is set, so this must
	    // stay ahead of setContentView below.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // remove a title bar  

	    if (settings.wideLayout) {     
	      // The percentage passed matches the layout's, so the title bar is as wide as the rows
	      // beneath it.
	      layout.addView(AppUtils.createTitleBar(context, settings, title, this.width, 90, false, false)); 
	    }
	    else {
	      layout.addView(AppUtils.createTitleBar(context, settings, title, this.width, 50, false, false)); 
	    }

		layout.addView(AppUtils.createSpacer(context, 10, 10));
		
		LinearLayout descriptionRow;
		if (settings.wideLayout) {
			 descriptionRow=AppUtils.createLayout(context, "hor", (width*90/100), 0, Gravity.LEFT, 0, 0);
		}
		else {
			 descriptionRow=AppUtils.createLayout(context, "hor", (width*50/100), 0, Gravity.LEFT, 0, 0);
		}

		TextView descriptionText=new TextView(context);
		descriptionText.setPadding(25,0,25,0);
		descriptionText.setTextColor(Color.BLACK); 
 		// The prompt is fixed text; Html.fromHtml turns the big tag into enlarged styled text.
 		descriptionText.setText(Html.fromHtml("<big>"+"You have completed this form. Would you like to submit it?"+"</big>"));
		
 		descriptionRow.addView(descriptionText);
 		layout.addView(descriptionRow);
 		
 		layout.addView(AppUtils.createSpacer(context, 30, 30));
 		
 		// The loop body runs exactly once, building a single button row.
 		for (int i=0;i<1;i++) {
	 		LinearLayout buttonRow=new LinearLayout(context);
	 		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
	 		buttonRow.setGravity(Gravity.CENTER);
	 		if (settings.wideLayout) {
				// Same 90/50 split as the layout above, here computed through AppUtils.percentOf.
				buttonRow.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width,90),LinearLayout.LayoutParams.WRAP_CONTENT));
	 		}
	 		else {
				buttonRow.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width,50),LinearLayout.LayoutParams.WRAP_CONTENT));
	 		}


		    LinearLayout okCell=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
  		    Button ok=new Button(context);
  		    ok.setGravity(Gravity.CENTER);

  		    if (settings.useYesNo) {
	  		    // The &nbsp; entities pad the short Yes/No labels with non-breaking spaces.
	  		    ok.setText(AppUtils.formatButtonText("&nbsp;Yes&nbsp;",AppUtils.okLarge,AppUtils.okBold,true));
  		    }
  		    else {
	  		    ok.setText(AppUtils.formatButtonText("OK",AppUtils.okLarge,AppUtils.okBold,true));
  		    }

		    ok.setTextColor(Color.BLUE);
		    // A click reports "[OK]" to listener before the dialog is dismissed.
		    ok.setOnClickListener(new SubmitOkListener(this));
		    okCell.addView(ok);
		    buttonRow.addView(okCell);
			// Spacer that separates the two button cells.
			buttonRow.addView(AppUtils.createSpacer(context, 15, 15));
  	
			LinearLayout cancelCell=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
		    Button cancel=new Button(context);
		    
		    if (settings.useYesNo) {
		    	cancel.setText(AppUtils.formatButtonText("&nbsp;&nbsp;No&nbsp;&nbsp;",AppUtils.cancelLarge,AppUtils.cancelBold,true));
		    }
		    else {
		    	cancel.setText(AppUtils.formatButtonText("Cancel",AppUtils.cancelLarge,AppUtils.cancelBold,true));
		    }
		    cancel.setGravity(Gravity.CENTER);
		    cancel.setTextColor(Color.BLUE); 
		    cancel.setOnClickListener(new SubmitCancelListener(this));
		    cancelCell.addView(cancel);
			buttonRow.addView(cancelCell);
			layout.addView(buttonRow);
	 	}		
	
	layout.addView(AppUtils.createSpacer(context, 30, 30));
	setContentView(layout);
	    
	  }
	  	  
	  // Back, home and call keys are left unhandled; every other key is consumed
	  @Override
	  public boolean onKeyDown(int keycode, KeyEvent e) {
	      // Returning true marks every other key as handled, so it travels no further.
	      switch(keycode) {
	          case KeyEvent.KEYCODE_BACK:
	          case KeyEvent.KEYCODE_HOME:
	          case KeyEvent.KEYCODE_CALL:
	        	  return false;
	      }
	      return true;
	  }

	}
