/*
 * Shows a themed, scrollable dialog with one input field and reports the entered text, or a marker
 * from Cancel or Clear, through a NoteCallback. The constructor stores the input mode, mask,
 * length and text size settings. onCreate then builds either a masked field, used for mask "#.#"
 * or for "0.0" rewritten to it, or a plain EditText shaped by inputMode, maskFormat, maxLength and
 * password mode. Both kinds of field get id 1000, and NoteOkListener reads that field to validate,
 * optionally hash, and report the text.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

public class NoteEditDialog extends Dialog {
	public int width = 400;
	public int height = 400;
	public FormSettings theme;
	public String title = "dialog title";
	public String description = "dialog desc";
	NoteCallback callback;
	Context context;
	/**
	 * Initial content of the field. The caret is placed at its end.
	 */
	public String text = "";
	private String whoami;
	/**
	 * "1" gives a four-line field and "6" gives password mode. Any other value gives a single-line
	 * field.
	 */
	String inputMode = "";
	/**
	 * A value of -1 leaves the field's default text size in place.
	 */
	private float textSize = 12;
	/**
	 * clearable and cancelable show the Clear and Cancel buttons. Both are on by default.
	 */
	public boolean passwordMode = false, clearable = true, cancelable = true;
	/**
	 * Chooses the field type. "#.#" or "0.0" gives a masked field. The two bracketed patterns give
	 * phone formatting. "000-00-0000" gives a phone keypad.
	 */
	String maskFormat = "";
	/**
	 * sourceFieldName is read only by NoteOkListener, which checks entries for "subject_id"
	 * against local records. maxLength, when numeric, caps the length of the plain field.
	 */
	public String sourceFieldName = "", maxLength;

	/**
	 * caller is only logged. inputMode must not be null, and "6" turns on password mode.
	 */
	public NoteEditDialog(Context context, String whoami,
			NoteCallback callback, FormSettings theme, String inputMode,
			String maxLength, String maskFormat, float textSize, String caller) {

		super(context, R.style.ThemeDialogCustom);

		this.context = context;
		AppUtils.log(3, "STARTING: DialogBasicNoteEdit.whoami: " + caller, this.context);
		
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
	 * Builds the masked field and passes '#', the placeholder that NoteOkListener later strips.
	 * The field gets the given id, the initial text with the caret at its end, and a phone-style
	 * raw input type. Returns null if construction throws.
	 */
	private MaskedEditText createMaskedField(int percent, int id) {
		AppUtils.log(3,"STARTING: Get3rdPartyMaskedEditTextRawTextRangeObject", this.context );

		MaskedEditText field = null;

		try {

			field = new MaskedEditText(this.context, this.maskFormat, '#');

			field.setSingleLine();
			field.setTextColor(Color.BLUE);

			// The field is 10 points narrower than the layout's percent. In narrow layout percent
			// is 50, so the width is percentOf(width, 40).
			field.setWidth(AppUtils.percentOf(this.width, percent - 10));

			field.setText(this.text);
			if (field.getText().length() > 0) {
				field.setSelection(field.getText().length());
			}

			field.setId(id);

			if (this.textSize != -1)
				field.setTextSize(this.textSize);

			field.setBackgroundColor(AppUtils.inputBackgroundColor);

			field.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			
			field.setRawInputType(InputType.TYPE_CLASS_PHONE);

		} catch (Exception e) {
			AppUtils.log(3,"EXCEPTION.Get3rdPartyMaskedEditTextRawTextRangeObject: " + e.toString(), this.context );
			e.printStackTrace();
			field = null;
		}

		return field;

	}

	/**
	 * Returns true for "#.#". For "0.0" it first rewrites maskFormat to "#.#" and then returns
	 * true. Any other mask, or a failure such as a null mask, returns false. Because of the
	 * rewrite, later calls, including NoteOkListener's, see "#.#".
	 */
	final boolean useMaskedInput() {

		boolean useMask = true;
		
		AppUtils.log(3,"STARTING: Use3rdPartyEditText", this.context );
		
		

		try {
			if (this.maskFormat.equals("#.#")) {
				// already the supported mask
			} else if (this.maskFormat.equals("0.0")) {
				this.maskFormat="#.#";
			} else {
				useMask=false;
			}
		} catch (Exception e) {
			AppUtils.log(3,"EXCEPTION.Use3rdPartyEditText: " + e.toString(), this.context );
			e.printStackTrace();
			useMask=false;
		}

		return useMask;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// widthCut is the percent taken off the width. It is 50 in narrow layout unless password mode
		// is on without a mask, and 10 otherwise. For width 400 and widthCut 50, the layout is 200
		// wide.
		int widthCut = 10;

		if (!theme.wideLayout && (!passwordMode || useMaskedInput())) {
			widthCut = 50;
		}

		// main linear layout
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		layout.setOrientation(LinearLayout.VERTICAL);
		// set parms: lhs defines width; rhs defines height
		LayoutParams layoutParams = new LayoutParams(width * (100 - widthCut) / 100,
				LayoutParams.WRAP_CONTENT);
		// Password mode also sets a minimum height of 95% of height, which is 380 for the default
		// of 400.
		if (passwordMode) {
			AppUtils.log(3, "password mode on", context);
			layout.setMinimumHeight(this.height * 95 / 100);
		}
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(theme.backgroundColor);

		// title

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Passes 100 minus widthCut, the same percent of width the layout keeps.
		layout.addView(AppUtils.createTitleBar(context, theme, title, width, 100 - widthCut, false, false));

		layout.addView(AppUtils.createSpacer(context, 20, 20));

		// keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // description
        
        if(description.length()>0) {
		    // The description row and its spacer appear only when description is non-empty. The
		    // text is parsed as HTML.
		    LinearLayout descriptionRow = new LinearLayout(context);
		    descriptionRow.setPadding(10, 5, 10, 5);
		    descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
						// set parms: lhs defines width; rhs defines height
		    LayoutParams descriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		    descriptionRow.setLayoutParams(descriptionParams);

		    TextView descriptionText = new TextView(context);
		    descriptionText.setGravity(Gravity.LEFT);
		    descriptionText.setTextColor(theme.textColor);
		    descriptionText.setText(Html.fromHtml(description));
		    descriptionRow.addView(descriptionText);
		    layout.addView(descriptionRow);

            layout.addView(AppUtils.createSpacer(context, 20, 20));
        }

		// content: input field
		{

			LinearLayout inputRow = new LinearLayout(context);
			inputRow.setGravity(Gravity.CENTER);
			inputRow.setPadding(10, 5, 10, 5);

			// When the mask is used, createMaskedField builds the field at the layout's percent.
			// None of the settings in the else branch apply to it.
			if (useMaskedInput()) {
				// 3rd party masked edit text
				inputRow.addView(this.createMaskedField(100 - widthCut, 1000));
			} else {
				EditText input = new EditText(context);

				AppUtils.log(3, "multiline: " + inputMode, context);

				// Mode "1" gives a fixed four-line box that wraps text instead of scrolling
				// sideways. The keyboard's enter key is not turned into an action.
				if (inputMode.equals("1")) {

					LayoutParams inputRowParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT, // width
							LayoutParams.WRAP_CONTENT); // height
					inputRow.setLayoutParams(inputRowParams);

					input.setSingleLine(false);

					input.setLines(4);
					
					input.setMinLines(4);
					input.setMaxLines(4);
					

					input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

					input.setHorizontallyScrolling(false);

				} else {

					input.setSingleLine();

					// In narrow layout, a single-line field's row is a third of width: 133 for
					// width 400, by integer division.
					if (!theme.wideLayout) {
						LayoutParams inputRowParams = new LayoutParams(
								width * 1 / 3, LayoutParams.WRAP_CONTENT); // height
						inputRow.setLayoutParams(inputRowParams);
					}
				}

				input.setTextColor(Color.BLUE);

				// The plain field asks for 80% of width through percentOf.
				input.setWidth(AppUtils.percentOf(this.width, 80));

				// These checks run in order and only the first match applies: phone patterns, then
				// the 000-00-0000 pattern, then a numeric maxLength, then password or plain text.
				if (maskFormat.equals("(000)000-0000")
						|| maskFormat.equals("(000)-000-0000")) {
					{
						// Phone patterns get live phone-number formatting while the user types,
						// and a phone keypad.
						input.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						input.setRawInputType(InputType.TYPE_CLASS_PHONE);
					}

				} else if (maskFormat.equals("000-00-0000")) {
					{
						{
							input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							input.setRawInputType(InputType.TYPE_CLASS_PHONE);
						}
					}

				} else if (AppUtils.isNumeric(maxLength)) {
					// A numeric maxLength becomes a hard character limit. For example, "20" stops
					// input at 20 characters.
					input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							Integer.parseInt(maxLength)) });

					input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				} else {

					if (passwordMode) {
						// Password entry is capped at 16 characters, and typed characters are
						// shown masked by the password transformation.
						int maxPasswordLength = 16;
						input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								maxPasswordLength) });
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

						new PasswordTransformationMethod();
						input.setTransformationMethod(PasswordTransformationMethod
								.getInstance());

					} else {

						// Mode "1" keeps the multi-line input type set earlier. Other modes get no
						// suggestions and sentence capitalisation.
						if (inputMode.equals("1")) {
						} else {
							input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
									| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						}

					}

				}

				input.setText(this.text);
				if (input.getText().length() > 0) {
					input.setSelection(input.getText().length());
				}

				// This is the same id as the masked field, so NoteOkListener finds either kind of
				// field with findViewById(1000).
				input.setId(1000);

				if (textSize != -1)
					input.setTextSize(textSize);

				input.setBackgroundColor(AppUtils.inputBackgroundColor);

				input.setGravity(Gravity.TOP);

				inputRow.addView(input);

			}

			layout.addView(inputRow);
		}

		// extra space
		layout.addView(AppUtils.createSpacer(context, 15, 15));

		// The loop body runs once and builds the button row. OK is always added, Cancel when
		// cancelable, and Clear when clearable. A theme buttonBackground above 0 is applied to
		// each button.
		for (int r = 0; r < 1; ++r) {

			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setPadding(5, 5, 5, 5);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setGravity(Gravity.CENTER);

			LayoutParams buttonRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, // width
					LayoutParams.WRAP_CONTENT); // height
			buttonRow.setLayoutParams(buttonRowParams);

			Button okButton = new Button(context);
			okButton.setGravity(Gravity.CENTER);
			okButton.setText(AppUtils.formatButtonText("OK",
					AppUtils.okLarge, AppUtils.okBold, true));
			
			okButton.setId(998);
			
			if(theme.buttonBackground>0) {
				okButton.setBackground(context.getResources().getDrawable(theme.buttonBackground));
			}
			
			okButton.setTextColor(theme.buttonTextColor);
			// OK validates before it reports, so the dialog can stay open after a tap. Cancel and
			// Clear always report and close.
			okButton.setOnClickListener(new NoteOkListener(this));
			buttonRow.addView(okButton);

			LinearLayout okGap = new LinearLayout(context);
			okGap.setLayoutParams(new LayoutParams(10, 10));
			buttonRow.addView(okGap);

			if (cancelable) {
				Button cancelButton = new Button(context);
				cancelButton.setText(AppUtils.formatButtonText("Cancel",
						AppUtils.cancelLarge, AppUtils.cancelBold, true));
				cancelButton.setGravity(Gravity.CENTER);
				
				if(theme.buttonBackground>0) {
					cancelButton.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				cancelButton.setTextColor(theme.buttonTextColor);
				cancelButton.setOnClickListener(new NoteCancelListener(this));
				buttonRow.addView(cancelButton);
			}

			LinearLayout cancelGap = new LinearLayout(context);
			cancelGap.setLayoutParams(new LayoutParams(20, 20));
			buttonRow.addView(cancelGap);

			if (clearable) {
				Button clearButton = new Button(context);
				clearButton.setText(AppUtils.formatButtonText("Clear",
						AppUtils.clearLarge, AppUtils.clearBold, true));
				clearButton.setGravity(Gravity.CENTER);
				
				if(theme.buttonBackground>0) {
					clearButton.setBackground(context.getResources().getDrawable(theme.buttonBackground));
				}
				
				clearButton.setTextColor(theme.buttonTextColor);
				clearButton.setOnClickListener(new NoteClearListener(this));
				buttonRow.addView(clearButton);
			}

			layout.addView(buttonRow);

		}

		layout.addView(AppUtils.createSpacer(context, 15, 15));

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		this.setContentView(scrollView);

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, home and call return false. Every other key returns true, so it counts as handled
		// here, and the superclass is not called.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_CALL)) {
			return false;

		}

		return true;

	}

}
