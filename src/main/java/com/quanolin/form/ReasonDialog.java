/*
 * Collects a reason, the user name and a handwritten signature in a modal dialog and reports them
 * through a ReasonCallback. onCreate builds the whole view tree in code and gives the reason box,
 * user field and signature pad the fixed ids 1000, 2000 and 3000, which readInput and
 * showWithReason look up later. The quick-pick buttons call showWithReason to fill the reason box;
 * OkListener validates through readInput and sends an "[OK]|..." result, while CancelListener
 * sends "[CANCEL]". The listener classes reach context and callback directly, so those fields are
 * package-visible.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

//==============================================================================
// Reason
//==============================================================================

public class ReasonDialog extends Dialog 
{
	//Members ....................................................................
	public int width = 400;
	/**
	 * height is only used for the reason box's minimum height (height / 7, 57 at the default 400);
	 * width drives the other sizes.
	 */
	public int height = 400;
	/**
	 * Read by onCreate, so a change made after the views are built does not show.
	 */
	public String title = "dialog title";
	/**
	 * An empty description skips the whole description block; otherwise it is rendered as HTML.
	 */
	public String description = "dialog desc";
	private String mode = "all";	
	/**
	 * When true, onCreate builds the quick-pick buttons and starts the reason box hidden.
	 */
	private boolean hideQuickPick = false;
	/**
	 * These ids are set on the reason and quick-pick layouts so that showWithReason can find them
	 * again with findViewById.
	 */
	private int reasonLayoutId = 7778;
	private int quickPickLayoutId = 7779;
	/**
	 * The listener classes use it for logging and toasts.
	 */
	Context context;
	public FormState colors;
	/**
	 * Called by OkListener and CancelListener before they dismiss the dialog.
	 */
	ReasonCallback callback;
	
	//Constructor ................................................................
	public ReasonDialog(Context argContext, String argWhoami, 
	  ReasonCallback argCallback, FormState argColors, 
	  String argMode, boolean argHideQuickPick) 
	{
		// argWhoami is not stored. title and description are public fields that onCreate reads,
		// so set them before the dialog is shown.
		super(argContext, R.style.ThemeDialogCustom);
		context = argContext;
		colors = argColors;
		mode = argMode;
		hideQuickPick = argHideQuickPick;
		callback = argCallback;		
	}
	
	/**
	 * Hides the quick-pick layout, shows the reason layout and writes argReason into the reason
	 * field (id 1000). The quick-pick listeners pass their button text, or "" for Other. The views
	 * are found by id, so onCreate must have run first; any exception is logged and swallowed.
	 */
	public void showWithReason(String argReason) 
	{
		AppUtils.log(3, "STARTING: QPListenerMaster", context);
		try 
		{
			LinearLayout reasonLayout = findViewById(reasonLayoutId); 
			LinearLayout quickPickLayout = findViewById(quickPickLayoutId);
			reasonLayout.setVisibility(View.VISIBLE);
			quickPickLayout.setVisibility(View.GONE);
			((EditText)findViewById(1000)).setText(argReason);			
		} 
		catch (Exception e) 
		{
			AppUtils.log(3, "EXCEPTION.QPListenerMaster: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	@Override public void onAttachedToWindow() 
	{ super.onAttachedToWindow(); }
	
	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppUtils.log(1, "STARTING: onCreate", context);
		try 
		{
			LinearLayout linearMain, reasonLayout, quickpickLayout, 
				userLayout, signatureLayout, buttonRow, 
				descLayout, quickPickButtonRow1, quickPickCell1, quickPickCell2,
				quickPickButtonRow2, quickPickCell3, quickPickCell4;
			Button dataEntryErrorButton, updateDataButton, otherButton, placeholderButton;
			TextView qpHeader;
	
			// Keeps the soft keyboard hidden when the dialog opens, even though the dialog
			// contains text fields.
			getWindow().setSoftInputMode (
			  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			// Base layout
			linearMain = new LinearLayout(context);
			linearMain.setOrientation(LinearLayout.VERTICAL);
			linearMain.setLayoutParams(new LinearLayout.LayoutParams(
	          LinearLayout.LayoutParams.WRAP_CONTENT, 
			  LinearLayout.LayoutParams.WRAP_CONTENT));
			linearMain.setBackgroundColor(colors.backgroundColor);
			linearMain.setGravity(Gravity.CENTER);
	
			// Title
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
			// The title bar is sized from width. The window title is turned off just above this,
			// which must happen before setContentView at the end.
			linearMain.addView(AppUtils.createTitleBar(context, colors, title,  width, 90, false, false));
			linearMain.addView(AppUtils.createSpacer(context, 10, 10));
	
			// Description
			if (description.length() > 0) 
			{
				//Main
				descLayout = new LinearLayout(context);
				descLayout.setGravity(Gravity.LEFT);
				descLayout.setPadding(10, 5, 10, 5);
				descLayout.setOrientation(LinearLayout.HORIZONTAL);
				descLayout.setLayoutParams(new LinearLayout.LayoutParams(
	              LinearLayout.LayoutParams.MATCH_PARENT, 
				  LinearLayout.LayoutParams.WRAP_CONTENT));
	
				TextView descText = new TextView(context);
				descText.setGravity(Gravity.LEFT);
				descText.setTextColor(colors.textColor);
				descText.setText(Html.fromHtml(description));
				descLayout.addView(descText);
	
				linearMain.addView(descLayout);
				linearMain.addView(AppUtils.createSpacer(context, 10, 10));
				linearMain.addView(AppUtils.createSpacer(context, 10, 10));
			}
	
			
			// Reason
			reasonLayout = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 
			  reasonLayoutId);
	
			TextView reasonLabel = new TextView(context);
			reasonLabel.setText(AppUtils.formatButtonText("Reason:", true, true, true));
			reasonLayout.addView(reasonLabel);
	
			EditText reasonEdit = new EditText(context);
			// Id 1000 ties this field to readInput("comment") and to showWithReason, which writes
			// the quick-pick text here.
			reasonEdit.setId(1000);
			reasonEdit.setGravity(Gravity.TOP | Gravity.LEFT);
			// At the default 400 by 400, the box is at least 200 wide and 57 high.
			reasonEdit.setMinimumWidth(width / 2);
			reasonEdit.setMinimumHeight(height / 7);
			reasonEdit.setTextColor(Color.BLUE);
	
			reasonLayout.addView(reasonEdit);
	
			// In quick-pick mode the reason box starts hidden, and showWithReason makes it visible
			// once a quick-pick button is pressed.
			if (hideQuickPick) 
			{
				reasonLayout.setVisibility(View.GONE);
			}
	
			linearMain.addView(reasonLayout);
	
			// Quick-pick reasons
			if (hideQuickPick) 
			{
				// Built only in quick-pick mode, with the id that showWithReason uses to hide it.
				quickpickLayout = AppUtils.createLayout(context, "vert", width / 2, 0, Gravity.CENTER, 0, 
				  quickPickLayoutId);
				
				qpHeader = new TextView(context);
				qpHeader.setGravity(Gravity.LEFT);
				qpHeader.setText(AppUtils.formatButtonText("Quick-Pick Reasons:", true, true, true));
				quickpickLayout.addView(qpHeader);
				quickpickLayout.addView(AppUtils.createSpacer(context, 15, 15));
	
				quickPickButtonRow1 = AppUtils.createLayout(context, "hor", width / 2, 0, Gravity.CENTER, 0, 0);
	
				//Reason 1
				quickPickCell1 = AppUtils.createLayout(context, "hor", width / 4 - 10, 0, Gravity.CENTER, 0, 0);
				// Each cell and button is width / 4 - 10 wide, which is 90 at width 400, so two
				// cells plus the 20 spacer fill the 200-wide row exactly.
				dataEntryErrorButton = AppUtils.createButton(context, width / 4 - 10, 0, 0, "Data entry error", true, false, true);
				dataEntryErrorButton.setTextColor(Color.BLUE);
				dataEntryErrorButton.setOnClickListener(new DataEntryErrorListener(this));
				quickPickCell1.addView(dataEntryErrorButton);
				quickPickButtonRow1.addView(quickPickCell1);
				quickPickButtonRow1.addView(AppUtils.createSpacer(context, 20, 20));
	
				//Reason 2
				quickPickCell2 = AppUtils.createLayout(context, "hor", width / 4 - 10, 0, Gravity.CENTER, 0, 0);
				updateDataButton = AppUtils.createButton(context, width / 4 - 10, 0, 0, "Update to data", true, false, true);
				updateDataButton.setTextColor(Color.BLUE);
				updateDataButton.setOnClickListener(new UpdateDataListener(this));
				quickPickCell2.addView(updateDataButton);
				quickPickButtonRow1.addView(quickPickCell2);
	
				//Row 1
				quickpickLayout.addView(quickPickButtonRow1);
				quickpickLayout.addView(AppUtils.createSpacer(context, 15, 15));
	
				quickPickButtonRow2 = AppUtils.createLayout(context, "hor", width / 2, 0, Gravity.CENTER, 0, 0);
	
				//Reason 3
				quickPickCell3 = AppUtils.createLayout(context, "hor", width / 4 - 10, 0, Gravity.CENTER, 0, 0);
				otherButton = AppUtils.createButton(context, width / 4 - 10, 0, 0, "Other", true, false, true);
				otherButton.setTextColor(Color.BLUE);
				otherButton.setOnClickListener(new OtherListener(this));
				quickPickCell3.addView(otherButton);
				quickPickButtonRow2.addView(quickPickCell3);
				quickPickButtonRow2.addView(AppUtils.createSpacer(context, 20, 20));
	
				//Reason 4
				quickPickCell4 = AppUtils.createLayout(context, "hor", width / 4 - 10, 0, Gravity.CENTER, 0, 0);
				// Filler button with no listener; its cell is made invisible below.
				placeholderButton = AppUtils.createButton(context, width / 4 - 10, 0, 0, "null", true, false, true);
				placeholderButton.setTextColor(Color.BLUE);
				quickPickCell4.addView(placeholderButton);
				// INVISIBLE, unlike GONE, still takes layout space, so "Other" stays in the left
				// column under "Data entry error".
				quickPickCell4.setVisibility(View.INVISIBLE);
				quickPickButtonRow2.addView(quickPickCell4);
	
				//Row 2
				quickpickLayout.addView(quickPickButtonRow2);
				linearMain.addView(quickpickLayout);
			}
	
			linearMain.addView(AppUtils.createSpacer(context, 15, 15));
			
			// Username select
			userLayout = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
			TextView userLabel = new TextView(context);
			userLabel.setText(AppUtils.formatButtonText("Select Username:", true, true, true));
			userLayout.addView(userLabel);
	
			LinearLayout userLayoutBase = AppUtils.createLayout(context, "hor", width / 2, 0, Gravity.CENTER, 0, 0);
			LinearLayout userLayoutCol1 = AppUtils.createLayout(context, "vert", LinearLayout.LayoutParams.MATCH_PARENT, 0, Gravity.CENTER, 0, 0);
			EditText userNameEdit = new EditText(context);
			// Id 2000 ties this field to readInput("user").
			userNameEdit.setId(2000);
			// Disabled, so the user cannot edit the name taken from colors.userName; if that name
			// is empty, OkListener reports Username as missing.
			userNameEdit.setEnabled(false);	
			userNameEdit.setText(colors.userName);
			userLayoutCol1.addView(userNameEdit);
			userLayoutBase.addView(userLayoutCol1);
	
			userLayout.addView(userLayoutBase);
	
			linearMain.addView(userLayout);
			linearMain.addView(AppUtils.createSpacer(context, 15, 15));
	
			// Signature
			signatureLayout = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
			TextView signLabel = new TextView(context);
			signLabel.setText(AppUtils.formatButtonText("Sign Here: </b></big><font color=red>" + 
			  "(To close on-screen keyboard, tap back button below)</font>"+
			  "<big><b>", true, true, true));
			signatureLayout.addView(signLabel);
	
			// White background box
			int signatureWidth = width / 2;
			// The pad is a quarter as high as it is wide: 200 by 50 at the default width of 400.
			int signatureHeight = signatureWidth / 4;
			LinearLayout whitebox = new LinearLayout(context);
			whitebox.setLayoutParams(new LinearLayout.LayoutParams(signatureWidth, signatureHeight));
			whitebox.setGravity(Gravity.CENTER);
			
			// Drawing
			DrawingView signaturePad = new DrawingView(context, null, signatureWidth, 
			  signatureHeight, "", null, false, 2.0F);
			signaturePad.setBackgroundDrawable(context.getResources().getDrawable(
			  R.drawable.whitebox));
			signaturePad.setDrawingCacheEnabled(true);
			// Id 3000 ties the pad to readInput("sign"), which reads its getDrawingData result
			// rather than text.
			signaturePad.setId(3000);
			
			// Add the drawing to the whitebox
			whitebox.addView(signaturePad);
	
			// Add the whitebox to the layout
			signatureLayout.addView(whitebox);
			linearMain.addView(signatureLayout);
			linearMain.addView(AppUtils.createSpacer(context, 15, 15));
	
			// Bottom buttons
			for (int i = 0; i < 1; i++) 
			{
				// The enclosing loop runs once, so exactly one row of OK and Cancel is built.
				buttonRow = new LinearLayout(context);
				buttonRow.setPadding(0, 10, 0, 10);
				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				buttonRow.setGravity(Gravity.CENTER);
				buttonRow.setLayoutParams(new LinearLayout.LayoutParams(
	              LinearLayout.LayoutParams.WRAP_CONTENT, 
				  LinearLayout.LayoutParams.WRAP_CONTENT));
	
				Button okButton = new Button(context);
				okButton.setGravity(Gravity.CENTER);
				okButton.setText(AppUtils.formatButtonText("OK", AppUtils.infoOkLarge, 
				  AppUtils.infoOkBold, true));
				okButton.setTextColor(Color.BLUE);
				// OkListener closes the dialog only when the reason, user name and signature are
				// all non-empty.
				okButton.setOnClickListener(new OkListener(this));
				
				buttonRow.addView(okButton);
				buttonRow.addView(AppUtils.createSpacer(context, 10, 10));
	
				Button cancelButton = new Button(context);
				cancelButton.setText(AppUtils.formatButtonText("Cancel", AppUtils.reasonCancelLarge,
				  AppUtils.reasonCancelBold, true));
				cancelButton.setTextColor(Color.BLUE);
				cancelButton.setGravity(Gravity.CENTER);
				cancelButton.setOnClickListener(new CancelListener(this));
	
				buttonRow.addView(cancelButton);
				linearMain.addView(buttonRow);
			}
			
			ScrollView scrollView = new ScrollView(context);
			scrollView.addView(linearMain);
			setContentView(scrollView);
		} 
		catch (Exception e) 
		{
			// A failure skips the remaining build steps; if it comes before setContentView, the
			// dialog is left with no content.
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	/**
	 * Maps "comment", "user" and "sign" to ids 1000, 2000 and 3000. The two text fields go through
	 * AppUtils.sanitizeInput and are trimmed; the signature comes from the DrawingView. Any
	 * exception is logged and the result stays the empty string, which OkListener treats as a
	 * missing field.
	 */
	final String readInput(String argInput) 
	{
		String value = "";
		try 
		{
			// 1000 = reason text, 2000 = user name, 3000 = signature view
			int id = 0;
			if (argInput.equals("comment")) { id = 1000; } 
			else if (argInput.equals("user")) { id = 2000; } 
			else if (argInput.equals("sign")) { id = 3000; } 
			
			// Ids 1000 and 2000, and id 0 left by any other name, take the text branch; only 3000
			// reaches the signature pad.
			if (id <= 2000) 
			{ 
				String text = ((EditText)findViewById(id)).getText().toString();				
				value = AppUtils.sanitizeInput(context, text).trim();
			} 
			else 
			{ 
				value = ((DrawingView)findViewById(3000)).getDrawingData();
			}
		} 
		catch (Exception e) 
		{
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same key handling as InfoDialog: it returns true, marking the key as handled, for every key
	 * except back, home and call, which return false, and super.onKeyDown is never called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) || 
		  (keyCode == KeyEvent.KEYCODE_HOME) || 
		  (keyCode == KeyEvent.KEYCODE_CALL))
		{ return false; }
		return true;
	}
}
