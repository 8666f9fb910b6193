/*
 * Shows a yes/no confirmation dialog built in code: a title bar, a bold description, two
 * equal-width buttons and, when showCancel is set, a cancel button. Callers set the public fields
 * before the dialog is first shown, because onCreate reads them once to build the layout. Each
 * button hands a fixed string to the shared callback and dismisses the dialog. run() instead
 * dismisses it through a Handler and reports no result.
 */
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

public class ConfirmDialog extends Dialog implements Runnable {
	
	private Context context;
	ConfirmCallback callback;
	private String text = "null";
	/**
	 * Base width in pixels; onCreate scales it by a percentage for the minimum layout width and
	 * the button widths.
	 */
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	public boolean showCancel = false;
	/**
	 * Labels only: the callback still receives "Yes" or "No", whatever these two fields hold.
	 */
	public String yesText = "Yes";
	public String noText = "No";
	private int spare = 0;
	/**
	 * Built during construction, so it delivers messages on the constructing thread's looper;
	 * run() can be called from another thread and the dismissal still happens there.
	 */
	private Handler handler = new ConfirmDialogHandler(this);
	private FormSettings settings;
	
	public ConfirmDialog(Context context, String text, ConfirmCallback callback, FormSettings settings) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.text = text;
		this.callback = callback;
		this.settings = settings;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int widthPercent = 95;
		// Wide layouts use 95% of width and others 50%, which with the default 400 gives 380 or
		// 200 pixels.
		if (settings.wideLayout == false) {
			widthPercent = 50;
		}
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));		
		layout.setBackgroundColor(settings.backgroundColor);
		layout.setMinimumWidth(width * widthPercent/100);
		
		// Android requires window features to be requested before setContentView, which is called
		// at the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		layout.addView(AppUtils.createTitleBar(context,settings,title,width,widthPercent,false, false));
		
		layout.addView(AppUtils.createSpacer(context,10,10));
		
		for (int i = 0; i < 1; i++) {
			LinearLayout descriptionRow = new LinearLayout(context);
			descriptionRow.setPadding(10, 5, 10, 5);
			descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
			TextView descriptionText = new TextView(context);
			descriptionText.setGravity(Gravity.LEFT);
			descriptionText.setTextColor(settings.textColor);
			// The description is parsed as HTML, so any markup inside it is rendered rather than
			// shown literally.
			descriptionText.setText(Html.fromHtml("<b>" + description + "</b>"));
			descriptionRow.addView(descriptionText);
			layout.addView(descriptionRow);
		}
		
		// Narrow: 200/3 = 66 pixels per button; wide: 380*5/12 = 158, with integer division
		// truncating each step.
		int buttonWidth = (width*widthPercent/100)/3;
		if (settings.wideLayout) {
			buttonWidth = (width*widthPercent/100)*5/12;
		}
		
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setPadding(5, 5, 5, 5);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setGravity(Gravity.CENTER);

			LinearLayout yesCell = new LinearLayout(context);
			yesCell.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth,LinearLayout.LayoutParams.WRAP_CONTENT));	
				// ConfirmButtonListener reports "Yes" only when the clicked view's id is 300;
				// every other id, 301 included, gives "No".
				Button btnYes = AppUtils.createButton(context, buttonWidth, 0, 300, yesText, true, true, true);
				btnYes.setOnClickListener(new ConfirmButtonListener(this));
				yesCell.addView(btnYes);
			buttonRow.addView(yesCell);
			
			buttonRow.addView(AppUtils.createSpacer(context, 10, 10));
			
			LinearLayout noCell = new LinearLayout(context);
			noCell.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth,LinearLayout.LayoutParams.WRAP_CONTENT));			
				Button btnNo = AppUtils.createButton(context, buttonWidth, 0, 301, noText, true, true, true);
				btnNo.setOnClickListener(new ConfirmButtonListener(this));
				noCell.addView(btnNo);
			buttonRow.addView(noCell);
			
		layout.addView(buttonRow);
		
		layout.addView(AppUtils.createSpacer(context,15,15));
		
		// Only when showCancel is true; this button reports "[CANCEL]" instead of "No".
		if (showCancel) { 
			LinearLayout cancelRow = new LinearLayout(context);
			cancelRow.setOrientation(LinearLayout.HORIZONTAL);
			cancelRow.setGravity(Gravity.CENTER);
			cancelRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			Button cancelButton = new Button(context);
			
			cancelButton.setText(AppUtils.formatButtonText("Cancel", AppUtils.cancelLarge, AppUtils.cancelBold, true).toString());
			
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setTextColor(Color.BLUE);
			cancelButton.setOnClickListener(new ConfirmCancelListener(this));
			cancelRow.addView(cancelButton);		
			
			layout.addView(cancelRow);
		}
		
		setContentView(layout);
		setTitle(title);
	}	
    
	/**
	 * Back, Home and Call return false and are left unhandled by this method; every other key
	 * returns true and is swallowed with no action.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			handled = false;
		}
		return handled;
	}

    /**
     * Dismisses through the handler without calling the callback, so no result string is reported
     * this way.
     */
    public void run() {
    	handler.sendEmptyMessage(0);
    }
	
}
