package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Yes/No dialog that reports "Yes", "No" or "[CANCEL]" to the callback. Fields such as description
 * and showCancel are read in onCreate, so set them before show().
 */
public class ConfirmDialog extends Dialog implements Runnable {
	
	private Context context;
	ConfirmCallback callback;
	private String text = "null";
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	public boolean showCancel = false;
	public String yesText = "Yes";
	public String noText = "No";
	private int spare = 0;
	/**
	 * A Handler built with no looper argument binds to the thread that creates the dialog. Calling
	 * run() from any thread therefore dismisses on that thread.
	 */
	private Handler handler = new ConfirmDialogHandler(this);
	private FormSettings settings;
	
	public ConfirmDialog(Context context, String ptext, ConfirmCallback callback, FormSettings settings) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.text = ptext;
		this.callback = callback;
		this.settings = settings;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog uses 95 percent of width when wide and 50 percent otherwise.
		int wp = 95;
		if (settings.wideLayout == false) {
			wp = 50;
		}
		
		LinearLayout lo = new LinearLayout(context);
		lo.setOrientation(LinearLayout.VERTICAL);
		lo.setGravity(Gravity.CENTER);
		lo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));		
		lo.setBackgroundColor(settings.backgroundColor);
		lo.setMinimumWidth(width * wp/100);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		lo.addView(AppUtils.createTitleBar(context,settings,title,width,wp,false, false));
		
		lo.addView(AppUtils.createSpacer(context,10,10));
		
		for (int i = 0; i < 1; i++) {
			LinearLayout ls = new LinearLayout(context);
			ls.setPadding(10, 5, 10, 5);
			ls.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.LEFT);
			tv.setTextColor(settings.textColor);
			// The description is parsed as HTML, so markup in it is rendered rather than shown as
			// text.
			tv.setText(Html.fromHtml("<b>" + description + "</b>"));
			ls.addView(tv);
			lo.addView(ls);
		}
		
		// Button width. Narrow: 400 * 50 / 100 / 3 = 66. Wide: 400 * 95 / 100 * 5 / 12 = 158 with
		// integer division.
		int cbwp = (width*wp/100)/3;
		if (settings.wideLayout) {
			cbwp = (width*wp/100)*5/12;
		}
		
		LinearLayout lh = new LinearLayout(context);
		lh.setPadding(5, 5, 5, 5);
		lh.setOrientation(LinearLayout.HORIZONTAL);
		lh.setGravity(Gravity.CENTER);

			LinearLayout ls = new LinearLayout(context);
			ls.setLayoutParams(new LinearLayout.LayoutParams(cbwp,LinearLayout.LayoutParams.WRAP_CONTENT));	
				// Ids 300 and 301 are what ConfirmButtonListener uses to tell yes from no.
				Button btnYes = AppUtils.createButton(context, cbwp, 0, 300, yesText, true, true, true);
				btnYes.setOnClickListener(new ConfirmButtonListener(this));
				ls.addView(btnYes);
			lh.addView(ls);
			
			lh.addView(AppUtils.createSpacer(context, 10, 10));
			
			LinearLayout ls2 = new LinearLayout(context);
			ls2.setLayoutParams(new LinearLayout.LayoutParams(cbwp,LinearLayout.LayoutParams.WRAP_CONTENT));			
				Button btnNo = AppUtils.createButton(context, cbwp, 0, 301, noText, true, true, true);
				btnNo.setOnClickListener(new ConfirmButtonListener(this));
				ls2.addView(btnNo);
			lh.addView(ls2);
			
		lo.addView(lh);
		
		lo.addView(AppUtils.createSpacer(context,15,15));
		
		// The cancel row appears only when showCancel was set before the dialog was first shown.
		if (showCancel) { 
			LinearLayout h3 = new LinearLayout(context);
			h3.setOrientation(LinearLayout.HORIZONTAL);
			h3.setGravity(Gravity.CENTER);
			h3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			Button b3 = new Button(context);
			
			String buttonText3 = AppUtils.formatButtonText("Cancel", AppUtils.cancelPrimaryStyle, AppUtils.cancelSecondaryStyle, true).toString();
			b3.setText(buttonText3);
			
			b3.setGravity(Gravity.CENTER);
			b3.setTextColor(Color.BLUE);
			b3.setOnClickListener(new ConfirmCancelListener(this));
			h3.addView(b3);		
			
			lo.addView(h3);
		}
		
		setContentView(lo);
		setTitle(title);
	}	
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean s = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			s = false;
		}
		return s;
	}

    /**
     * Safe entry point for dismissal from a worker thread; it only posts a message.
     */
    public void run() {
    	handler.sendEmptyMessage(0);
    }
	
}
