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

/**
 * Modal confirmation shown when a form is finished. It reports the choice to listener as "[OK]" or
 * "[CANCEL]" and then dismisses itself.
 */
public class SubmitDialog extends Dialog  {
	  public int width=400;
	  public int height=400;
	  public String title="dialog title";
	  public String description="dialog desc";
	  public FormState settings;
	  private Context context;
	  SubmitResultListener listener;    
	    
	  /**
	   * aListener must not be null, because both buttons call it without a check. aSettings must
	   * not be null either, because onCreate reads it.
	   */
	  public SubmitDialog(Context context, String gTitle,SubmitResultListener aListener,FormState aSettings) {
	    super(context, R.style.ThemeDialogCustom);
   	    this.context=context;
	    this.listener=aListener;
	    this.settings=aSettings;
	  	}
	    
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    LinearLayout l1=new LinearLayout(context);
	    l1.setOrientation(LinearLayout.VERTICAL);

	    // Content width is a share of the width field. Wide gives 90% (360 at the default 400),
	    // otherwise 50% (200). The title, description row and button row use the same share so
	    // they line up.
	    if (settings.wideLayout) {
	    	l1.setLayoutParams(new LinearLayout.LayoutParams((width*90)/100,LinearLayout.LayoutParams.WRAP_CONTENT));
	    }
	    else {
	        l1.setLayoutParams(new LinearLayout.LayoutParams((width*50)/100,LinearLayout.LayoutParams.WRAP_CONTENT));
	 	}

	    l1.setBackgroundColor(settings.backgroundColor);
	    // Window features must be requested before setContentView at the end. Android throws if
	    // this call moves after it.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // remove a title bar  

	    if (settings.wideLayout) {     
	      l1.addView(AppUtils.createTitleBar(context, settings, title, this.width, 90, false, false)); 
	    }
	    else {
	      l1.addView(AppUtils.createTitleBar(context, settings, title, this.width, 50, false, false)); 
	    }

		l1.addView(AppUtils.createSpacer(context, 10, 10));
		
		LinearLayout hlayout1;
		if (settings.wideLayout) {
			 hlayout1=AppUtils.createLayout(context, "hor", (width*90/100), 0, Gravity.LEFT, 0, 0);
		}
		else {
			 hlayout1=AppUtils.createLayout(context, "hor", (width*50/100), 0, Gravity.LEFT, 0, 0);
		}

		TextView desc1=new TextView(context);
		desc1.setPadding(25,0,25,0);
		desc1.setTextColor(Color.BLACK); 
 		desc1.setText(Html.fromHtml("<big>"+"You have completed this form. Would you like to submit it?"+"</big>"));
		
 		hlayout1.addView(desc1);
 		l1.addView(hlayout1);
 		
 		l1.addView(AppUtils.createSpacer(context, 30, 30));
 		
 		// The body runs exactly once and builds the single OK/Cancel row.
 		for (int i=0;i<1;i++) {
	 		LinearLayout l2=new LinearLayout(context);
	 		l2.setOrientation(LinearLayout.HORIZONTAL);
	 		l2.setGravity(Gravity.CENTER);
	 		if (settings.wideLayout) {
				l2.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width,90),LinearLayout.LayoutParams.WRAP_CONTENT));
	 		}
	 		else {
				l2.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width,50),LinearLayout.LayoutParams.WRAP_CONTENT));
	 		}


		    LinearLayout hlayout=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
  		    Button ok=new Button(context);
  		    ok.setGravity(Gravity.CENTER);

  		    // useYesNo changes only the labels. The listeners and the returned tokens stay the
  		    // same.
  		    if (settings.useYesNo) {
	  		    ok.setText(AppUtils.formatButtonText("&nbsp;Yes&nbsp;",AppUtils.okPrimaryStyle,AppUtils.okSecondaryStyle,true));
  		    }
  		    else {
	  		    ok.setText(AppUtils.formatButtonText("OK",AppUtils.okPrimaryStyle,AppUtils.okSecondaryStyle,true));
  		    }

		    ok.setTextColor(Color.BLUE);
		    // Each listener receives this dialog so it can reach listener and dismiss the dialog
		    // after reporting.
		    ok.setOnClickListener(new SubmitOkListener(this));
		    hlayout.addView(ok);
		    l2.addView(hlayout);
			l2.addView(AppUtils.createSpacer(context, 15, 15));
  	
			LinearLayout hlayout2=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
		    Button cancel=new Button(context);
		    
		    if (settings.useYesNo) {
		    	cancel.setText(AppUtils.formatButtonText("&nbsp;&nbsp;No&nbsp;&nbsp;",AppUtils.cancelPrimaryStyle,AppUtils.cancelSecondaryStyle,true));
		    }
		    else {
		    	cancel.setText(AppUtils.formatButtonText("Cancel",AppUtils.cancelPrimaryStyle,AppUtils.cancelSecondaryStyle,true));
		    }
		    cancel.setGravity(Gravity.CENTER);
		    cancel.setTextColor(Color.BLUE); 
		    cancel.setOnClickListener(new SubmitCancelListener(this));
		    hlayout2.addView(cancel);
			l2.addView(hlayout2);
			l1.addView(l2);
	 	}		
	
	l1.addView(AppUtils.createSpacer(context, 30, 30));
	setContentView(l1);
	    
	  }
	  	  
	  // Back, home and call keys are left unhandled; every other key is consumed
	  @Override
	  public boolean onKeyDown(int keycode, KeyEvent e) {
	      switch(keycode) {
	          case KeyEvent.KEYCODE_BACK:
	          case KeyEvent.KEYCODE_HOME:
	          case KeyEvent.KEYCODE_CALL:
	        	  return false;
	      }
	      return true;
	  }

	}
