/*
 * Shows a scrollable, themed dialog with one button per entry of an ordered map, plus optional
 * Clear and Close buttons, and reports the user's pick through a ChoiceCallback. The caller sets
 * the public fields before the dialog is shown, and onCreate builds the whole view tree from them.
 * Each choice button gets id 1000 plus its position in map order, and ChoiceItemListener turns
 * that id back into a map value. Clear reports an empty string, while Close and a cancelable back
 * press report "[CANCEL]". Each of these paths dismisses the dialog right after calling back.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChoiceDialog extends Dialog {
	public int width = 400;
	public int height = 400;
	public FormSettings theme;
	public String title = "dialog title";
	public String description="dialog desc";
	/**
	 * Ordered map whose values are the choice entries. ChoiceItemListener walks it again on each
	 * click, so its order must still match the order used when the buttons were built.
	 */
	LinkedHashMap choices = new LinkedHashMap();
	/**
	 * closeable adds a Close button and is on by default. clearable adds a Clear button.
	 * cancelable lets the back key report "[CANCEL]".
	 */
	public boolean closeable = true, clearable = false,cancelable=false;
	private Context context;
	/**
	 * Package-private so the listener classes can report results through it.
	 */
	ChoiceCallback callback;

	/**
	 * theme is not set here and must be assigned before onCreate, which reads it.
	 */
	public ChoiceDialog(Context context, String whoami, ChoiceCallback callback, LinkedHashMap choices,boolean cancelable) {
		super(context,R.style.ThemeDialogCustom);
		this.context = context;
		this.callback = callback;
		this.choices = choices;
		this.cancelable=cancelable;
	}

	// on back button android
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With cancelable set, back reports "[CANCEL]" and dismisses the dialog. Otherwise back,
		// home and call return false. Every other key returns true, so it counts as handled here,
		// and the superclass is never called.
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
		// The keyboard stays hidden.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {


		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Wide layout uses 90% of width and narrow layout uses 50%: with the default width of 400
		// that is 360 or 200.
		if(theme.wideLayout) {
		// set parms: lhs defines width; rhs defines height
		LayoutParams layoutParams = new LayoutParams(width*9/10,
				LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		} else {
			LayoutParams layoutParams = new LayoutParams(width*5/10,
					LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
		}
		layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		layout.setBackgroundColor(theme.backgroundColor);

		// title

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
			// Passes 90 to the title bar in wide layout and 50 otherwise, together with the full
			// width.
			if (theme.wideLayout)
				layout.addView(AppUtils.createTitleBar(context, theme, title, width, 90, false, false));
			else
				layout.addView(AppUtils.createTitleBar(context, theme,title, width, 50, false, false));

			// place spacer
			layout.addView(AppUtils.createSpacer(context, 10, 10));
			
			// description
			
			if(description.length()>0) {
				// Only a non-empty description gets a row. Its text is wrapped in <big> and parsed
				// as HTML, so any markup in description is rendered.
				LinearLayout descriptionRow = new LinearLayout(context);
				descriptionRow.setPadding(10, 5, 10, 5);
				descriptionRow.setOrientation(LinearLayout.HORIZONTAL);

				TextView descriptionText = new TextView(context);
				descriptionText.setGravity(Gravity.LEFT);
				descriptionText.setTextColor(Color.BLACK);
				descriptionText.setText(Html.fromHtml("<big>"+description+"</big>"));
				descriptionRow.addView(descriptionText);
				layout.addView(descriptionRow);    
			}
			
			
			
			
			LinearLayout choiceList = new LinearLayout(context);
			choiceList.setOrientation(LinearLayout.VERTICAL);
			
			// The choice list takes the same 90% or 50% width as the outer layout.
			if(theme.wideLayout) {
				// set parms: lhs defines width; rhs defines height
				LayoutParams listParams = new LayoutParams(width*9/10,
						LayoutParams.WRAP_CONTENT);
				choiceList.setLayoutParams(listParams);
				} else {
					LayoutParams listParams = new LayoutParams(width*5/10,
							LayoutParams.WRAP_CONTENT);
					choiceList.setLayoutParams(listParams);
				}
			choiceList.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			choiceList.setBackgroundColor(theme.backgroundColor);
			
			
			// id starts at 1000 and rises by one per choice, which matches the 1000 offset that
			// ChoiceItemListener subtracts.
			int cnt = 0,id=1000;

			for (Iterator it = this.choices.entrySet().iterator(); it
					.hasNext();) {

				// Only the map's values are used. Keys are ignored here and also in
				// ChoiceItemListener.
				String label = ((Map.Entry) it.next()).getValue().toString();
				
				LinearLayout choiceRow = new LinearLayout(context);
				choiceRow.setOrientation(LinearLayout.HORIZONTAL);
				choiceRow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				// Rows and buttons use 85% of width in wide layout and 35% in narrow layout: width
				// 400 gives 340 or 140.
				if(theme.wideLayout) {
				// set parms: lhs defines width; rhs defines height
				LayoutParams rowParams = new LayoutParams(width*85/100,
						LayoutParams.WRAP_CONTENT);
				choiceRow.setLayoutParams(rowParams);
				} else {
					LayoutParams rowParams = new LayoutParams(width*35/100,
							LayoutParams.WRAP_CONTENT);
					choiceRow.setLayoutParams(rowParams);
				}

				Button choiceButton = new Button(context);
				
				
				if(theme.wideLayout) {
					LayoutParams buttonParams = new LayoutParams(width*85/100,
							LayoutParams.WRAP_CONTENT);
					choiceButton.setLayoutParams(buttonParams);
					} else {
						LayoutParams buttonParams = new LayoutParams(width*35/100,
								LayoutParams.WRAP_CONTENT);
						choiceButton.setLayoutParams(buttonParams);
					}
				
				choiceButton.setGravity(Gravity.CENTER);
				
				// trim display info
				if (label.contains("|"))
					label=label.split("\\|")[1];
				
				// At this point a value like "7|Main" shows only "Main", the text between the
				// first and second bar. A label that mentions test or playground, in any letter
				// case, gets a practice note appended, but only when the title contains "site".
				if(label.toLowerCase().contains("test") || label.toLowerCase().contains("playground"))
				if(this.title.toLowerCase().contains("site"))
					label =label+ "<br></b>Use this site for training/practice.<b>";
				
				choiceButton.setText(AppUtils.formatButtonText(label, true, true, true));
				choiceButton.setTextColor(theme.buttonTextColor);
				
				// A buttonBackground of 0 or less keeps the default button look. A positive value
				// is loaded as a drawable resource.
				if(theme.buttonBackground>0) {
					choiceButton.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				choiceButton.setId(id);
				// Each button gets its own ChoiceItemListener, which works out the chosen entry
				// from the id set just above.
				choiceButton.setOnClickListener(new ChoiceItemListener(this));
				
				choiceRow.addView(choiceButton);
				choiceList.addView(choiceRow);
				
				
				// place 'spacer'
				choiceList.addView(AppUtils.createSpacer(context, 20, 20));
				++id;
				++cnt;
			}
			choiceList.addView(AppUtils.createSpacer(context, 15, 15));

			LinearLayout buttonRow = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);

			// Clear is off unless the caller sets clearable, and it reports an empty string
			// through ChoiceClearListener.
			if (this.clearable) {
				LinearLayout clearCell = new LinearLayout(context);
				clearCell.setGravity(Gravity.CENTER);

						
				Button clearButton = new Button(context);
				clearButton.setText(AppUtils
						.formatButtonText("Clear",
								AppUtils.clearLarge, AppUtils.clearBold,
								true));
				clearButton.setTextColor(theme.buttonTextColor);
				
				
				if(theme.buttonBackground>0) {
					clearButton.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				clearButton.setGravity(Gravity.CENTER);

				clearButton.setOnClickListener(new ChoiceClearListener(this));
				clearCell.addView(clearButton);
				buttonRow.addView(clearCell);

				buttonRow.addView(AppUtils.createSpacer(context, 25, 25));
			}

			// Close is on by default and reports "[CANCEL]" through ChoiceCancelListener.
			if (this.closeable) {
				LinearLayout closeCell = new LinearLayout(context);
				closeCell.setGravity(Gravity.CENTER);

				Button closeButton = new Button(context);
				closeButton.setText(AppUtils
						.formatButtonText("Close",
								AppUtils.closeLarge,
								AppUtils.closeBold, true));
				closeButton.setTextColor(theme.buttonTextColor);
				
				if(theme.buttonBackground>0) {
					closeButton.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				closeButton.setGravity(Gravity.CENTER);

				closeButton
						.setOnClickListener(new ChoiceCancelListener(this));
				closeCell.addView(closeButton);
				buttonRow.addView(closeCell);
			}

			choiceList.addView(buttonRow);
		
		layout.addView(choiceList);

		LinearLayout bottomSpacer = new LinearLayout(context);
		bottomSpacer.setLayoutParams(new LayoutParams(20, 20));
		layout.addView(bottomSpacer);
		

		// The whole layout sits in a ScrollView so that a long choice list can scroll.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		this.setContentView(scrollView);
		this.setTitle(this.title);

		} catch (Exception e) {
			// Any failure while building is printed and shown as a short toast. Because
			// setContentView comes last in the try, the content view is then left unset.
			e.printStackTrace();
			Toast.makeText(context, "EXCEPTION 000a11: " + e.toString(), Toast.LENGTH_SHORT)
			.show();
		}

	}

}
