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

/**
 * Modal time picker. The result goes to the callback as the picked time, "[CANCEL]" or
 * "[CLEARNOTE]". Public fields such as title and width are read in onCreate, so set them before
 * show().
 */
public class KeyboardDialog extends Dialog {
	
	Context context;
	KeyboardCallback callback;
	private String target = "null";
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";	
	private int spare = 0;
	private String minTime = "";
	private String maxTime = "";
	int minMinutes = 0;
	int maxMinutes = 0;
	boolean is24Hour = false;
	private String timeText = "";
	private String hint = "";
	FormSettings settings;
	
	/**
	 * The picker's start time comes from timeText, not from the target argument. The target
	 * argument stays only if an AM/PM timeText fails to convert to 24-hour form.
	 */
	public KeyboardDialog(Context context, String target, KeyboardCallback callback, FormSettings settings, 
			String minTime, String maxTime, String hint, boolean is24Hour, String timeText) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.target = target;
		this.callback = callback;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.hint = hint;
		this.is24Hour = is24Hour;	
		this.timeText = timeText;
		this.settings = settings;
		setMinMaxMinutes();
		if (this.timeText.toLowerCase().contains("am") || this.timeText.toLowerCase().contains("pm")) {
			try {
				this.target = AppUtils.to24Hour(this.context, this.settings, this.timeText);
			} catch (Exception x) {
				AppUtils.log(3, "EXCEPTION.keyboardtime.parsefail.B: " + this.timeText, this.context);
			}
		} else {
			this.target = this.timeText;
		}
	}
	
	/**
	 * Returns 0 when the string cannot be parsed. The OK listener treats 0 as "no limit", so an
	 * unparsable bound turns that check off.
	 */
	final int toMinutes(String s) {
		AppUtils.log(3, "STARTING: GetMinutesFromTimeStr", context);
		int i = 0;
		try {
			if (s.toLowerCase().contains("am") || s.toLowerCase().contains("pm")) {
				String v = AppUtils.to24Hour(context, settings, s);
				i = AppUtils.minutesOf(context, v);
			} else {
				i = AppUtils.minutesOf(context, s);
			}
		} catch(Exception e){
			AppUtils.log(3, "EXCEPTION.GetMinutesFromTimeStr: " + e.toString(), context);
			e.printStackTrace(); 
		}
		return i;
	}
	
	/**
	 * An empty minTime or maxTime leaves that bound at 0, which means unlimited.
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
		
		// Percent of width the dialog uses, e.g. 400 * 50 / 100 = 200, or 360 when wide.
		int wp = 50;
		if (settings.wideLayout) {
			wp = 90;
		}
		LinearLayout lo = new LinearLayout(context);
		lo.setOrientation(LinearLayout.VERTICAL);
		lo.setLayoutParams(new LinearLayout.LayoutParams(width * wp/100,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		lo.setBackgroundColor(settings.backgroundColor);
		
		// Must stay before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		lo.addView(AppUtils.createTitleBar(context,settings,title,width,wp,false, false));
		
		lo.addView(AppUtils.createSpacer(context,10,10));
		description.length();
		
		LinearLayout l = new LinearLayout(context);
		l.setGravity(Gravity.CENTER);
		
		TimePicker tp = new TimePicker(context);
		// The OK listener finds the picker by this id, so the two must match.
		tp.setId(999);
		
		
		AppUtils.log(3, "targetstr: " + target, context);

		// accepts "HHMM" or "H:MM"
		if (target.length() == 4 && !target.contains(":")) {
			int ch = Integer.parseInt(target.substring(0, 2));
			int cm = Integer.parseInt(target.substring(2, 4));
			AppUtils.log(3, "curhour: " + ch + ", curmin: " + cm, context);
			tp.setCurrentHour(ch);
			tp.setCurrentMinute(cm);
		} else {
			if (target.contains(":")) {
				int ch = Integer.parseInt(target.split(":")[0]);
				int cm = Integer.parseInt(target.split(":")[1]);
				AppUtils.log(3, "curhour: " + ch + ", curmin: " + cm, context);
				tp.setCurrentHour(ch);
				tp.setCurrentMinute(cm);				
			}
		}
		
		if (is24Hour) {
			tp.setIs24HourView(true);
		} else {
			tp.setIs24HourView(false);
		}
		
		lo.addView(tp);
		lo.addView(l);
		lo.addView(AppUtils.createSpacer(context,35,35));
		
		for (int i = 0; i < 1; i++) {
			LinearLayout h = new LinearLayout(context);
			h.setOrientation(LinearLayout.HORIZONTAL);
			h.setGravity(Gravity.CENTER);
			h.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width,wp),LinearLayout.LayoutParams.WRAP_CONTENT));
			
				Button b = new Button(context);
				b.setGravity(Gravity.CENTER);
				
				String buttonText = AppUtils.formatButtonText("OK", AppUtils.okPrimaryStyle, AppUtils.okSecondaryStyle, true).toString();
				
				b.setText(buttonText);
				b.setId(998);
				b.setTextColor(Color.BLUE);
				b.setOnClickListener(new KeyboardOkListener(this));
				h.addView(b);
				
				LinearLayout sp2 = new LinearLayout(context);
				LinearLayout.LayoutParams lop2 = new LinearLayout.LayoutParams(10,10); 
				sp2.setLayoutParams(lop2);
				h.addView(sp2);
				
				Button b2 = new Button(context);
				
				String buttonText2 = AppUtils.formatButtonText("Cancel", AppUtils.cancelPrimaryStyle, AppUtils.cancelSecondaryStyle, true).toString();
				b2.setText(buttonText2);
				
				b2.setGravity(Gravity.CENTER);
				b2.setTextColor(Color.BLUE);
				b2.setOnClickListener(new KeyboardCancelListener(this));
				h.addView(b2);	
				
				LinearLayout sp3 = new LinearLayout(context);
				LinearLayout.LayoutParams lop3 = new LinearLayout.LayoutParams(20,20);
				sp3.setLayoutParams(lop3);
				h.addView(sp3);
								
				Button b3 = new Button(context);
				
				String buttonText3 = AppUtils.formatButtonText("Clear", AppUtils.clearPrimaryStyle, AppUtils.clearSecondaryStyle, true).toString();
				b3.setText(buttonText3);
				
				b3.setGravity(Gravity.CENTER);
				b3.setTextColor(Color.BLUE);
				b3.setOnClickListener(new KeyboardClearListener(this));
				h.addView(b3);				
			
			lo.addView(h);
		}
		lo.addView(AppUtils.createSpacer(context,25,25));
		
		// The scroll view lets the content scroll when it is taller than the window.
		ScrollView sv = new ScrollView(context);
		sv.addView(lo);

		setContentView(sv);
		setTitle(title);
	}
	
	/**
	 * Back, Home and Call are reported as not handled. Every other key is consumed here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			b = false;
		}
		return b;
	}	
	
}
