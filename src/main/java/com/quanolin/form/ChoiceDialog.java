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
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one button per choice, in map order. The callback gets the chosen key, "" from Clear, and
 * "[CANCEL]" from Close or from back when cancelable.
 */
public class ChoiceDialog extends Dialog {
	public int width = 400;
	public int height = 400;
	public FormSettings theme;
	public String title = "dialog title";
	public String description="dialog desc";
	/**
	 * Insertion order matters: ChoiceItemListener maps a button id back to an entry by position.
	 * Values may be "key|label".
	 */
	LinkedHashMap choices = new LinkedHashMap();
	public boolean closeable = true, clearable = false,cancelable=false;
	private Context context;
	ChoiceCallback callback;

	/**
	 * theme is not set here and must be assigned before onCreate, which reads it. cancelable takes
	 * the value of isMultiLang.
	 */
	public ChoiceDialog(Context context, String whoami, ChoiceCallback callback, LinkedHashMap choices,boolean isMultiLang) {
		super(context,R.style.ThemeDialogCustom);
		this.context = context;
		this.callback = callback;
		this.choices = choices;
		this.cancelable=isMultiLang;
	}

	// on back button android
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when cancelable does back report "[CANCEL]" and close.
		if (this.cancelable && (keyCode == KeyEvent.KEYCODE_BACK)) {
			this.callback.onResult("[CANCEL]");
			this.dismiss();
			return false;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_CALL)) {
			return false;
		}

		return true;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard stays hidden.
		this.getWindow().setSoftInputMode(3);
		try {


		LinearLayout mlt = new LinearLayout(context);
		mlt.setOrientation(LinearLayout.VERTICAL);
		
		// Wide layout uses 90% of the width, otherwise 50%: with 400 that is 360 or 200.
		if(theme.wideLayout) {
		// set parms: lhs defines width; rhs defines height
		LayoutParams mltParams = new LayoutParams(width*9/10,
				LayoutParams.WRAP_CONTENT);
		mlt.setLayoutParams(mltParams);
		} else {
			LayoutParams mltParams = new LayoutParams(width*5/10,
					LayoutParams.WRAP_CONTENT);
			mlt.setLayoutParams(mltParams);
		}
		mlt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		mlt.setBackgroundColor(theme.backgroundColor);

		// title

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
			if (theme.wideLayout)
				mlt.addView(AppUtils.createTitleBar(context, theme, title, width, 90, false, false));
			else
				mlt.addView(AppUtils.createTitleBar(context, theme,title, width, 50, false, false));

			// place spacer
			mlt.addView(AppUtils.createSpacer(context, 10, 10));
			
			// description
			
			if(description.length()>0) {
				LinearLayout lt_title1 = new LinearLayout(context);
				lt_title1.setPadding(10, 5, 10, 5);
				lt_title1.setOrientation(LinearLayout.HORIZONTAL);

				TextView txt1 = new TextView(context);
				txt1.setGravity(Gravity.LEFT);
				// The description is always black, unlike the theme text colour used in the other
				// dialogs.
				txt1.setTextColor(Color.BLACK);
				txt1.setText(Html.fromHtml("<big>"+description+"</big>"));
				lt_title1.addView(txt1);
				mlt.addView(lt_title1);    
			}
			
			
			
			
			LinearLayout ltt = new LinearLayout(context);
			ltt.setOrientation(LinearLayout.VERTICAL);
			
			if(theme.wideLayout) {
				// set parms: lhs defines width; rhs defines height
				LayoutParams ttl = new LayoutParams(width*9/10,
						LayoutParams.WRAP_CONTENT);
				ltt.setLayoutParams(ttl);
				} else {
					LayoutParams ttl = new LayoutParams(width*5/10,
							LayoutParams.WRAP_CONTENT);
					ltt.setLayoutParams(ttl);
				}
			ltt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			ltt.setBackgroundColor(theme.backgroundColor);
			
			
			// Button ids start at 1000 and go up by one per entry, in iteration order.
			int cnt = 0,id=1000;

			for (Iterator it = this.choices.entrySet().iterator(); it
					.hasNext();) {

				String strxxx = ((Map.Entry) it.next()).getValue().toString();
				
				LinearLayout ltn = new LinearLayout(context);
				ltn.setOrientation(LinearLayout.HORIZONTAL);
				ltn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				// Rows and buttons are 85% of the width, or 35% in narrow layout: with 400 that is
				// 340 or 140.
				if(theme.wideLayout) {
				// set parms: lhs defines width; rhs defines height
				LayoutParams ltn_parms = new LayoutParams(width*85/100,
						LayoutParams.WRAP_CONTENT);
				ltn.setLayoutParams(ltn_parms);
				} else {
					LayoutParams ltn_parms = new LayoutParams(width*35/100,
							LayoutParams.WRAP_CONTENT);
					ltn.setLayoutParams(ltn_parms);
				}

				Button b01_center = new Button(context);
				
				
				if(theme.wideLayout) {
					LayoutParams bparms = new LayoutParams(width*85/100,
							LayoutParams.WRAP_CONTENT);
					b01_center.setLayoutParams(bparms);
					} else {
						LayoutParams bparms = new LayoutParams(width*35/100,
								LayoutParams.WRAP_CONTENT);
						b01_center.setLayoutParams(bparms);
					}
				
				b01_center.setGravity(Gravity.CENTER);
				
				// trim display info
				if (strxxx.contains("|"))
					strxxx=strxxx.split("\\|")[1];
				
				// The unbraced nested if adds the note only when the label contains test or
				// playground and the title contains site, ignoring case.
				if(strxxx.toLowerCase().contains("test") || strxxx.toLowerCase().contains("playground"))
				if(this.title.toLowerCase().contains("site"))
					strxxx =strxxx+ "<br></b>Use this site for training/practice.<b>";
				
				b01_center.setText(AppUtils.formatButtonText(strxxx, true, true, true));
				b01_center.setTextColor(theme.buttonTextColor);
				
				if(theme.buttonBackground>0) {
					b01_center.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				b01_center.setId(id);
				b01_center.setOnClickListener(new ChoiceItemListener(this));
				
				ltn.addView(b01_center);
				ltt.addView(ltn);
				
				
				// place 'spacer'
				ltt.addView(AppUtils.createSpacer(context, 20, 20));
				++id;
				++cnt;
			}
			ltt.addView(AppUtils.createSpacer(context, 15, 15));

			// Bottom row: Clear appears only when clearable (default false), Close when closeable
			// (default true).
			LinearLayout lt = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);

			if (this.clearable) {
				LinearLayout lt_a = new LinearLayout(context);
				lt_a.setGravity(Gravity.CENTER);

						
				Button b01_center = new Button(context);
				b01_center.setText(AppUtils
						.formatButtonText("Clear",
								AppUtils.clearPrimaryStyle, AppUtils.clearSecondaryStyle,
								true));
				b01_center.setTextColor(theme.buttonTextColor);
				
				
				if(theme.buttonBackground>0) {
					b01_center.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				b01_center.setGravity(Gravity.CENTER);

				b01_center.setOnClickListener(new ChoiceClearListener(this));
				lt_a.addView(b01_center);
				lt.addView(lt_a);

				lt.addView(AppUtils.createSpacer(context, 25, 25));
			}

			if (this.closeable) {
				LinearLayout lt_b = new LinearLayout(context);
				lt_b.setGravity(Gravity.CENTER);

				Button b01_cancel = new Button(context);
				b01_cancel.setText(AppUtils
						.formatButtonText("Close",
								AppUtils.closePrimaryStyle,
								AppUtils.closeSecondaryStyle, true));
				b01_cancel.setTextColor(theme.buttonTextColor);
				
				if(theme.buttonBackground>0) {
					b01_cancel.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				b01_cancel.setGravity(Gravity.CENTER);

				b01_cancel
						.setOnClickListener(new ChoiceCancelListener(this));
				lt_b.addView(b01_cancel);
				lt.addView(lt_b);
			}

			ltt.addView(lt);
		
		mlt.addView(ltt);

		LinearLayout lwe = new LinearLayout(context);
		lwe.setLayoutParams(new LayoutParams(20, 20));
		mlt.addView(lwe);
		

		ScrollView sc = new ScrollView(context);
		sc.addView(mlt);
		this.setContentView(sc);
		this.setTitle(this.title);

		} catch (Exception e) {
			// Any failure while building shows a short toast; the dialog may then have no content.
			e.printStackTrace();
			Toast.makeText(context, "EXCEPTION 000a11: " + e.toString(), Toast.LENGTH_SHORT)
			.show();
		}

	}

}
