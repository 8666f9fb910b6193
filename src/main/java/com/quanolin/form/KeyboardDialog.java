/*
 * Shows a time picker dialog with OK, Cancel and Clear buttons and reports the choice through a
 * KeyboardCallback. The constructor turns the min and max time strings into minute limits and
 * takes the start time from timeText, converting AM/PM text to 24-hour form. onCreate seeds the
 * picker from that start time, and KeyboardOkListener later finds the picker by its id, formats
 * the chosen time and checks it against the limits. The package-visible fields are the state those
 * listener classes read.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

public class KeyboardDialog extends Dialog {
	
	/**
	 * Read by KeyboardOkListener for its logging and toasts.
	 */
	Context context;
	KeyboardCallback callback;
	private String initialTime = "null";
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";	
	private int spare = 0;
	private String minTime = "";
	private String maxTime = "";
	/**
	 * Limits in minutes set by setMinMaxMinutes; 0 means no limit, and an empty or unparseable
	 * time string also yields 0.
	 */
	int minMinutes = 0;
	int maxMinutes = 0;
	/**
	 * Chooses the picker's display mode and the result format KeyboardOkListener builds.
	 */
	boolean is24Hour = false;
	private String timeText = "";
	private String hint = "";
	FormSettings settings;
	
	/**
	 * The picker's start time comes from timeText, not from the initialTime argument. The initialTime
	 * argument stays only if an AM/PM timeText fails to convert to 24-hour form.
	 */
	public KeyboardDialog(Context context, String initialTime, KeyboardCallback callback, FormSettings settings, 
			String minTime, String maxTime, String hint, boolean is24Hour, String timeText) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.initialTime = initialTime;
		this.callback = callback;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.hint = hint;
		this.is24Hour = is24Hour;	
		this.timeText = timeText;
		this.settings = settings;
		// Needs context, settings, minTime and maxTime assigned above, since toMinutes logs with
		// context and converts with settings.
		setMinMaxMinutes();
		// timeText must be non-null. Because it is lowercased first, both "9:30 pm" and "9:30 PM"
		// go to to24Hour; any other text is used as is.
		if (this.timeText.toLowerCase().contains("am") || this.timeText.toLowerCase().contains("pm")) {
			try {
				this.initialTime = AppUtils.to24Hour(this.context, this.settings, this.timeText);
			} catch (Exception x) {
				AppUtils.log(3, "EXCEPTION.keyboardtime.parsefail.B: " + this.timeText, this.context);
			}
		} else {
			this.initialTime = this.timeText;
		}
	}
	
	/**
	 * Gets minutes from AppUtils.minutesOf, converting AM/PM strings to 24-hour form first; any
	 * exception is logged and returns 0, so 0 also marks a failed parse.
	 */
	final int toMinutes(String time) {
		AppUtils.log(3, "STARTING: GetMinutesFromTimeStr", context);
		int minutes = 0;
		try {
			if (time.toLowerCase().contains("am") || time.toLowerCase().contains("pm")) {
				String time24 = AppUtils.to24Hour(context, settings, time);
				minutes = AppUtils.minutesOf(context, time24);
			} else {
				minutes = AppUtils.minutesOf(context, time);
			}
		} catch(Exception e){
			AppUtils.log(3, "EXCEPTION.GetMinutesFromTimeStr: " + e.toString(), context);
			e.printStackTrace(); 
		}
		return minutes;
	}
	
	/**
	 * Resets both limits to 0 and fills only those whose string is non-empty; a null string
	 * throws, is caught below and leaves the limits at 0.
	 */
	private void setMinMaxMinutes() {
		AppUtils.log(3, "STARTING: SetMinMaxValMinutes", context);
		try {
			minMinutes = 0;
			maxMinutes = 0;
			if (this.minTime.length() > 0) {
				minMinutes = toMinutes(this.minTime);
				AppUtils.log(3, "minval: " + this.minTime + " turns to " + minMinutes, context);
			}
			if (this.maxTime.length() > 0) {
				maxMinutes = toMinutes(this.maxTime);
				AppUtils.log(3, "maxval: " + this.maxTime + " turns to " + maxMinutes, context);

			}
		} catch(Exception e){
			AppUtils.log(3, "EXCEPTION.SetMinMaxValMinutes: " + e.toString(), context);
			e.printStackTrace(); 
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Narrow dialogs take 50% of width and wide ones 90%: 200 or 360 pixels with the default
		// width of 400.
		int widthPercent = 50;
		if (settings.wideLayout) {
			widthPercent = 90;
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(width * widthPercent/100,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layout.setBackgroundColor(settings.backgroundColor);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		layout.addView(AppUtils.createTitleBar(context,settings,title,width,widthPercent,false, false));
		
		layout.addView(AppUtils.createSpacer(context,10,10));
		description.length();
		
		LinearLayout pickerRow = new LinearLayout(context);
		pickerRow.setGravity(Gravity.CENTER);
		
		TimePicker picker = new TimePicker(context);
		// KeyboardOkListener finds the picker by this id, so the two values must stay equal.
		picker.setId(999);
		
		
		AppUtils.log(3, "targetstr: " + initialTime, context);

		// accepts "HHMM" or "H:MM"
		if (initialTime.length() == 4 && !initialTime.contains(":")) {
			// Example: "0930" gives hour 9 and minute 30 from the two substrings.
			int hour = Integer.parseInt(initialTime.substring(0, 2));
			int minute = Integer.parseInt(initialTime.substring(2, 4));
			AppUtils.log(3, "curhour: " + hour + ", curmin: " + minute, context);
			// setCurrentHour takes an hour from 0 to 23 in either display mode, matching the
			// 24-hour form the constructor produces.
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(minute);
		} else {
			// A string that isn't four characters and has no colon, such as an empty one, skips
			// both branches and leaves the picker at its default time.
			if (initialTime.contains(":")) {
				// Example: "9:30" gives hour 9 and minute 30. Each part must parse as a whole
				// integer, so text like "30 PM" after the colon makes parseInt throw, and onCreate
				// does not catch it.
				int hour = Integer.parseInt(initialTime.split(":")[0]);
				int minute = Integer.parseInt(initialTime.split(":")[1]);
				AppUtils.log(3, "curhour: " + hour + ", curmin: " + minute, context);
				picker.setCurrentHour(hour);
				picker.setCurrentMinute(minute);				
			}
		}
		
		if (is24Hour) {
			picker.setIs24HourView(true);
		} else {
			picker.setIs24HourView(false);
		}
		
		layout.addView(picker);
		layout.addView(pickerRow);
		layout.addView(AppUtils.createSpacer(context,35,35));
		
		for (int i = 0; i < 1; i++) {
			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setGravity(Gravity.CENTER);
			buttonRow.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width,widthPercent),LinearLayout.LayoutParams.WRAP_CONTENT));
			
				Button okButton = new Button(context);
				okButton.setGravity(Gravity.CENTER);
				
				
				okButton.setText(AppUtils.formatButtonText("OK", AppUtils.okLarge, AppUtils.okBold, true).toString());
				okButton.setId(998);
				okButton.setTextColor(Color.BLUE);
				// OK checks the limits and may keep the dialog open, while Cancel and Clear each
				// report a fixed string and dismiss it.
				okButton.setOnClickListener(new KeyboardOkListener(this));
				buttonRow.addView(okButton);
				
				LinearLayout okGap = new LinearLayout(context);
				okGap.setLayoutParams(new LinearLayout.LayoutParams(10,10));
				buttonRow.addView(okGap);
				
				Button cancelButton = new Button(context);
				
				cancelButton.setText(AppUtils.formatButtonText("Cancel", AppUtils.cancelLarge, AppUtils.cancelBold, true).toString());
				
				cancelButton.setGravity(Gravity.CENTER);
				cancelButton.setTextColor(Color.BLUE);
				cancelButton.setOnClickListener(new KeyboardCancelListener(this));
				buttonRow.addView(cancelButton);	
				
				LinearLayout cancelGap = new LinearLayout(context);
				cancelGap.setLayoutParams(new LinearLayout.LayoutParams(20,20));
				buttonRow.addView(cancelGap);
								
				Button clearButton = new Button(context);
				
				clearButton.setText(AppUtils.formatButtonText("Clear", AppUtils.clearLarge, AppUtils.clearBold, true).toString());
				
				clearButton.setGravity(Gravity.CENTER);
				clearButton.setTextColor(Color.BLUE);
				clearButton.setOnClickListener(new KeyboardClearListener(this));
				buttonRow.addView(clearButton);				
			
			layout.addView(buttonRow);
		}
		layout.addView(AppUtils.createSpacer(context,25,25));
		
		// The ScrollView lets the picker and buttons scroll when the dialog is taller than the
		// screen.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);

		setContentView(scrollView);
		setTitle(title);
	}
	
	/**
	 * Same key rule as ConfirmDialog: false for Back, Home and Call, and true, swallowing the key,
	 * for every other key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			handled = false;
		}
		return handled;
	}	
	
}
