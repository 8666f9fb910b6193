/*
 * Builds a modal information popup: a title bar, an optional picture chosen by the kind string, an
 * HTML description and one OK button, stacked in a scrollable vertical layout. The caller sets the
 * public title and description fields before showing the dialog, because onCreate reads them when
 * it builds the views. Pressing OK goes through InfoOkListener, which reports "[OK]" to the
 * OkCallback and dismisses the dialog. Background and text colors come from the FormState passed
 * in.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class InfoDialog extends Dialog 
{
	//Members ----------------------------------------------------------------
	public int size = 400;
	public String title = "dialog title";
	public String description = "dialog desc";	
	private String kind = "";	
	private Context context;
	private String whoami;
	
	OkCallback callback;
	public FormState colors;
	
	//Constructor ------------------------------------------------------------
	public InfoDialog(Context argContext, String argWhoami, 
	  OkCallback argCallback, FormState argColors, String argKind) 
	{
		// argWhoami is kept in whoami. title and description are public fields read in onCreate,
		// so set them before showing.
		super(argContext, R.style.ThemeDialogCustom);
		context = argContext;
		whoami = argWhoami;
		callback = argCallback;
		colors = argColors;
		kind = argKind;
	}
	
	//Life-Cycle Events ------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//Main Layout
		LinearLayout linearMain = AppUtils.createLayout(context, "vert", size * 60 / 100, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		linearMain.setBackgroundColor(colors.backgroundColor);

		//Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		linearMain.addView(AppUtils.createTitleBar(context, colors, title, size, 60, false, false));
		linearMain.addView(AppUtils.createSpacer(context, 10, 10));
		linearMain.addView(AppUtils.createSpacer(context, 20, 20));

		//Image
		LinearLayout imgLayout = AppUtils.createLayout(context, "vert", size * 35 / 100, 0, Gravity.CENTER, 0, 0);
		// "[DRAWABLEPAGES]" shows a picture 35% of size wide, "[AUDIORECORD]" a smaller 20% one;
		// any other kind leaves imgLayout empty, though it is still added.
		if (kind.equals("[DRAWABLEPAGES]")) 
		{
			// The height keeps a 961:618 width-to-height ratio; with size 400 the button is 140
			// wide and 140*618/961 = 89 high after integer division.
			Button infoImage = AppUtils.createButton(context, size * 35 / 100, size * 35 / 100 * 618 / 961, 0, "", false, false, false);
			infoImage.setBackgroundResource(R.drawable.popup_drawablepages_info);
			imgLayout.addView(infoImage);
		}
		else if (kind.equals("[AUDIORECORD]")) 
		{		
			// Same ratio at 20%: with size 400 the button is 80 wide and 80*618/961 = 51 high.
			Button infoImage = AppUtils.createButton(context, size * 20 / 100, size * 20 / 100 * 618 / 961, 0, "", false, false, false);
			infoImage.setBackgroundResource(R.drawable.popup_recording_info);
			imgLayout.addView(infoImage);
		}
		linearMain.addView(imgLayout);

		//info text
		linearMain.addView(AppUtils.createSpacer(context, 20, 20));
		LinearLayout textContainer =  AppUtils.createLayout(context, "vert", size * 60 / 100, 0, Gravity.LEFT, 0, 0);

		TextView descriptionView = new TextView(context);
		descriptionView.setPadding(10, 25, 10, 25);
		descriptionView.setTextColor(colors.textColor);
		// The two-character text backslash-n becomes an HTML line break, because HTML treats raw
		// line breaks as spaces; this also rewrites the public field.
		description = description.replace("\\n", "<br>");
		descriptionView.setText(Html.fromHtml("<big>" + description + "</big>"));
		textContainer.addView(descriptionView);
		linearMain.addView(textContainer);

		//Buttons
		LinearLayout buttons = new LinearLayout(context);
		buttons.setPadding(0, 10, 0, 0);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(size * 60 / 100, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button okButton = new Button(context);
		okButton.setGravity(Gravity.CENTER);
		okButton.setText(AppUtils.formatButtonText("OK", AppUtils.infoOkLarge, AppUtils.infoOkBold, true));
		okButton.setTextColor(Color.BLUE);
		okButton.setOnClickListener(new InfoOkListener(this));
		buttons.addView(okButton);

		linearMain.addView(buttons);
		linearMain.addView(AppUtils.createSpacer(context, 20, 20));

		// The ScrollView lets the popup scroll when its content is taller than the window.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(linearMain);
		setContentView(scrollView);
	}
	
	/**
	 * Returns true, marking the key as handled, for every key except back, home and call, which
	 * return false; super.onKeyDown is never called.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) 
		|| (keyCode == KeyEvent.KEYCODE_CALL))
		{ return false; }
		return true;
	}
}
