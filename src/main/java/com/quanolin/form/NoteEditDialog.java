package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Edits one text value. OK sends the checked text to NoteCallback, Cancel sends "[CANCEL]" and
 * Clear sends "[CLEARNOTE]".
 */
public class NoteEditDialog extends Dialog {
	public int width = 400;
	public int height = 400;
	public FormSettings theme;
	public String title = "dialog title";
	public String description = "dialog desc";
	NoteCallback callback;
	Context context;
	public String text = "";
	private String whoami;
	String inputMode = "";
	private float textSize = 12;
	public boolean passwordMode = false, clearable = true, cancelable = true;
	String maskFormat = "";
	/**
	 * maxLength is a string; only a numeric value turns on a length filter.
	 */
	public String sourceFieldName = "", maxLength;

	/**
	 * whoami0 is only logged. inputMode must not be null, and "6" turns on password mode.
	 */
	public NoteEditDialog(Context context, String whoami,
			NoteCallback callback, FormSettings theme, String inputMode,
			String maxLength, String maskFormat, float textSize, String whoami0) {

		super(context, R.style.ThemeDialogCustom);

		this.context = context;
		AppUtils.log(3, "STARTING: DialogBasicNoteEdit.whoami: " + whoami0, this.context);
		
		this.whoami = whoami;

		this.callback = callback;
		this.theme = theme;

		this.inputMode = inputMode;

		if (this.inputMode.equals("6")) {
			this.passwordMode = true;
		}

		this.maxLength = maxLength;
		this.maskFormat = maskFormat;
		this.textSize = textSize;

	}

	/**
	 * Builds the masked field from maskFormat with '#' as the placeholder, and returns null if
	 * building throws. Its width is 10 points below percent: with width 400 and percent 50, it
	 * gets percentOf(400, 40).
	 */
	private MaskedEditText getMaskedFieldRef(int percent, int id) {
		AppUtils.log(3,"STARTING: Get3rdPartyMaskedEditTextRawTextRangeObject", this.context );

		MaskedEditText val = null;

		try {

			val = new MaskedEditText(this.context, this.maskFormat, '#');

			val.setSingleLine();
			val.setTextColor(Color.BLUE);

			val.setWidth(AppUtils.percentOf(this.width, percent - 10));

			val.setText(this.text);
			if (val.getText().length() > 0) {
				val.setSelection(val.getText().length());
			}

			val.setId(id);

			// A textSize of -1 keeps the default size.
			if (this.textSize != -1)
				val.setTextSize(this.textSize);

			val.setBackgroundColor(AppUtils.inputBackgroundColor);

			val.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			
			val.setRawInputType(Configuration.KEYBOARD_12KEY);

		} catch (Exception e) {
			AppUtils.log(3,"EXCEPTION.Get3rdPartyMaskedEditTextRawTextRangeObject: " + e.toString(), this.context );
			e.printStackTrace();
			val = null;
		}

		return val;

	}

	/**
	 * True only for the masks "#.#" and "0.0". It rewrites "0.0" to "#.#" as a side effect, so
	 * later checks see "#.#". A null mask is caught and gives false.
	 */
	final boolean useMaskedInput() {

		boolean ret = true;
		
		AppUtils.log(3,"STARTING: Use3rdPartyEditText", this.context );
		
		

		try {
			if (this.maskFormat.equals("#.#")) {
				// already the supported mask
			} else if (this.maskFormat.equals("0.0")) {
				this.maskFormat="#.#";
			} else {
				ret=false;
			}
		} catch (Exception e) {
			AppUtils.log(3,"EXCEPTION.Use3rdPartyEditText: " + e.toString(), this.context );
			e.printStackTrace();
			ret=false;
		}

		return ret;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// sub is the percent taken off the width. It is 50 in narrow layout unless password mode
		// is on without a mask, and 10 otherwise. For width 400 and sub 50, the layout is 200
		// wide.
		int sub = 10;

		if (!theme.wideLayout && (!passwordMode || useMaskedInput())) {
			sub = 50;
		}

		// main linear layout
		LinearLayout mlt = new LinearLayout(context);
		mlt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		mlt.setOrientation(LinearLayout.VERTICAL);
		// set parms: lhs defines width; rhs defines height
		LayoutParams mltParams = new LayoutParams(width * (100 - sub) / 100,
				LayoutParams.WRAP_CONTENT);
		// A password dialog is at least 95% of height tall.
		if (passwordMode) {
			AppUtils.log(3, "password mode on", context);
			mlt.setMinimumHeight(this.height * 95 / 100);
		}
		mlt.setLayoutParams(mltParams);
		mlt.setBackgroundColor(theme.backgroundColor);

		// title

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mlt.addView(AppUtils.createTitleBar(context, theme, title, width, 100 - sub, false, false));

		mlt.addView(AppUtils.createSpacer(context, 20, 20));

		// keyboard
		getWindow().setSoftInputMode(5);

        // description
        
        if(description.length()>0) {
		    LinearLayout lt_title1 = new LinearLayout(context);
		    lt_title1.setPadding(10, 5, 10, 5);
		    lt_title1.setOrientation(LinearLayout.HORIZONTAL);
						// set parms: lhs defines width; rhs defines height
		    LayoutParams ltn_title_parms2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		    lt_title1.setLayoutParams(ltn_title_parms2);

		    TextView txt1 = new TextView(context);
		    txt1.setGravity(Gravity.LEFT);
		    txt1.setTextColor(theme.textColor);
		    txt1.setText(Html.fromHtml(description));
		    lt_title1.addView(txt1);
		    mlt.addView(lt_title1);

            mlt.addView(AppUtils.createSpacer(context, 20, 20));
        }

		// content: input field
		{

			LinearLayout lt_a = new LinearLayout(context);
			lt_a.setGravity(Gravity.CENTER);
			lt_a.setPadding(10, 5, 10, 5);

			// Both branches give the field id 1000, which NoteOkListener reads.
			if (useMaskedInput()) {
				// 3rd party masked edit text
				lt_a.addView(this.getMaskedFieldRef(100 - sub, 1000));
			} else {
				EditText tb_val = new EditText(context);

				AppUtils.log(3, "multiline: " + inputMode, context);

				// inputMode "1" gives a fixed four-line multiline field.
				if (inputMode.equals("1")) {

					LayoutParams lntParam = new LayoutParams(
							LayoutParams.WRAP_CONTENT, // width
							LayoutParams.WRAP_CONTENT); // height
					lt_a.setLayoutParams(lntParam);

					tb_val.setSingleLine(false);

					tb_val.setLines(4);
					
					tb_val.setMinLines(4);
					tb_val.setMaxLines(4);
					

					// Enter inserts a new line instead of running an editor action.
					tb_val.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

					tb_val.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

					tb_val.setHorizontallyScrolling(false);

				} else {

					tb_val.setSingleLine();

					// In narrow layout, the single-line field's container is a third of the width:
					// 400 gives 133.
					if (!theme.wideLayout) {
						LayoutParams lntParam = new LayoutParams(
								width * 1 / 3, LayoutParams.WRAP_CONTENT); // height
						lt_a.setLayoutParams(lntParam);
					}
				}

				tb_val.setTextColor(Color.BLUE);

				tb_val.setWidth(AppUtils.percentOf(this.width, 80));

				// Both phone masks get live number formatting and a 12-key keyboard.
				if (maskFormat.equals("(000)000-0000")
						|| maskFormat.equals("(000)-000-0000")) {
					{
						tb_val.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
						tb_val.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						tb_val.setRawInputType(Configuration.KEYBOARD_12KEY);
					}

				} else if (maskFormat.equals("000-00-0000")) {
					{
						{
							tb_val.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							tb_val.setRawInputType(Configuration.KEYBOARD_12KEY);
						}
					}

				} else if (AppUtils.isNumeric(maxLength)) {
					tb_val.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							Integer.parseInt(maxLength)) });

					tb_val.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				} else {

					// Password fields are capped at 16 characters and shown masked.
					if (passwordMode) {
						int maxPasswordLength = 16;
						tb_val.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								maxPasswordLength) });
						tb_val.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

						new PasswordTransformationMethod();
						tb_val.setTransformationMethod(PasswordTransformationMethod
								.getInstance());

					} else {

						if (inputMode.equals("1")) {
						} else {
							tb_val.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
									| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						}

					}

				}

				// Preset text is shown with the caret placed after it.
				tb_val.setText(this.text);
				if (tb_val.getText().length() > 0) {
					tb_val.setSelection(tb_val.getText().length());
				}

				// NoteOkListener reads this field by id 1000.
				tb_val.setId(1000);

				if (textSize != -1)
					tb_val.setTextSize(textSize);

				tb_val.setBackgroundColor(AppUtils.inputBackgroundColor);

				tb_val.setGravity(Gravity.TOP);

				lt_a.addView(tb_val);

			}

			mlt.addView(lt_a);
		}

		// extra space
		mlt.addView(AppUtils.createSpacer(context, 15, 15));

		// Runs exactly once; it builds the single button row.
		for (int r = 0; r < 1; ++r) {

			LinearLayout lt = new LinearLayout(context);
			lt.setPadding(5, 5, 5, 5);
			lt.setOrientation(LinearLayout.HORIZONTAL);
			lt.setGravity(Gravity.CENTER);

			LayoutParams lparms = new LayoutParams(LayoutParams.WRAP_CONTENT, // width
					LayoutParams.WRAP_CONTENT); // height
			lt.setLayoutParams(lparms);

			Button b01_center = new Button(context);
			b01_center.setGravity(Gravity.CENTER);
			b01_center.setText(AppUtils.formatButtonText("OK",
					AppUtils.okPrimaryStyle, AppUtils.okSecondaryStyle, true));
			
			b01_center.setId(998);
			
			// A buttonBackground of 0 or less keeps the default button look.
			if(theme.buttonBackground>0) {
				b01_center.setBackground(context.getResources().getDrawable(theme.buttonBackground));
			}
			
			b01_center.setTextColor(theme.buttonTextColor);
			b01_center.setOnClickListener(new NoteOkListener(this));
			lt.addView(b01_center);

			LinearLayout lta2 = new LinearLayout(context);
			lta2.setLayoutParams(new LayoutParams(10, 10));
			lt.addView(lta2);

			if (cancelable) {
				Button b01_center2 = new Button(context);
				b01_center2.setText(AppUtils.formatButtonText("Cancel",
						AppUtils.cancelPrimaryStyle, AppUtils.cancelSecondaryStyle, true));
				b01_center2.setGravity(Gravity.CENTER);
				
				if(theme.buttonBackground>0) {
					b01_center2.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				b01_center2.setTextColor(theme.buttonTextColor);
				b01_center2.setOnClickListener(new NoteCancelListener(this));
				lt.addView(b01_center2);
			}

			LinearLayout lta3 = new LinearLayout(context);
			lta3.setLayoutParams(new LayoutParams(20, 20));
			lt.addView(lta3);

			if (clearable) {
				Button b01_center3 = new Button(context);
				b01_center3.setText(AppUtils.formatButtonText("Clear",
						AppUtils.clearPrimaryStyle, AppUtils.clearSecondaryStyle, true));
				b01_center3.setGravity(Gravity.CENTER);
				
				if(theme.buttonBackground>0) {
					b01_center3.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				b01_center3.setTextColor(theme.buttonTextColor);
				b01_center3.setOnClickListener(new NoteClearListener(this));
				lt.addView(b01_center3);
			}

			mlt.addView(lt);

		}

		mlt.addView(AppUtils.createSpacer(context, 15, 15));

		ScrollView sv = new ScrollView(context);
		sv.addView(mlt);
		this.setContentView(sv);

	}


	/**
	 * Same key handling as EventsDialog: false for back, home and call, true otherwise.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_CALL)) {
			return false;

		}

		return true;

	}

}
