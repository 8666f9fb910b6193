/*
 * Shows today's recorded events in a themed, scrollable dialog with one OK button, which reports
 * "[OK]". When the window is attached, a progress dialog appears and a background thread runs
 * run(). run() reads the day's .xab files and collects each humanlog value as HTML in the shared
 * eventsText buffer. It then messages EventsHandler, which fills the TextView with id 1000 built
 * by onCreate and dismisses the progress dialog. Back, home and call keys return false, and the
 * dialog reports no cancel result.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class EventsDialog extends Dialog implements Runnable {
	public int width = 400;
	public int height = 400;
	public FormSettings theme;
	public String title = "dialog title";
	public String description="dialog desc";
	/**
	 * Written by the worker thread. EventsHandler reads it only after the thread's message
	 * arrives.
	 */
	StringBuilder eventsText = new StringBuilder();
	Context context;
	/**
	 * Replaced by the ProgressDialog.show result in onAttachedToWindow. EventsHandler dismisses
	 * that shown instance.
	 */
	ProgressDialog progressDialog;
	ResultCallback2 callback;

	public EventsDialog(Context context, String whoami, ResultCallback2 callback, FormSettings theme) {
		super(context,R.style.ThemeDialogCustom);
		this.context = context;
		this.theme = theme;
		progressDialog = new ProgressDialog(this.context);
		this.callback = callback;

	}

	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The progress dialog is indeterminate and not cancelable (the last two arguments), so it
		// stays up until the handler dismisses it.
		progressDialog = ProgressDialog.show(context, "beep-boop", "", true, false);
		// Loading runs off this thread, and the dialog itself is the Runnable that does it.
		new Thread(this).start();
	}
	

	// builds the layout; the events text is filled in by the handler
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {

			// main linear layout
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// set parms: lhs defines width; rhs defines height
			LayoutParams layoutParams = new LayoutParams(width * 90 / 100,
					LayoutParams.WRAP_CONTENT);
			// The layout width is 90% of width, which is 360 for the default of 400.
			layout.setLayoutParams(layoutParams);
			layout.setBackgroundColor(theme.backgroundColor);
			layout.setGravity(Gravity.CENTER);

			// title

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			layout.addView(AppUtils.createTitleBar(context, theme,
					title, width, 90, false, false));


			// place 'spacer'
			layout.addView(AppUtils.createSpacer(context, 10, 10));
			
			
			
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
				// Unlike in ChoiceDialog, this description row is always added, even when
				// description is empty, and its text is parsed as HTML.
				descriptionText.setText(Html.fromHtml(description));
				descriptionRow.addView(descriptionText);
				layout.addView(descriptionRow);
			
							

			layout.addView(AppUtils.createSpacer(context, 15, 15));

			
			
			TextView eventsView = new TextView(context);
			
			eventsView.setPadding(10,10,10,10);
			
			// EventsHandler finds this view by id 1000 to put the loaded events in. Until then it
			// is empty.
			eventsView.setId(1000);
			
			eventsView.setTextColor(theme.textColor);
			layout.addView(eventsView);
			
			

			layout.addView(AppUtils.createSpacer(context, 15, 15));

			// OK button

			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setPadding(0, 10, 0, 10);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setGravity(Gravity.CENTER);

			LayoutParams buttonRowParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, // width
					LayoutParams.WRAP_CONTENT); // height
			buttonRow.setLayoutParams(buttonRowParams);

			Button okButton = new Button(context);
			okButton.setGravity(Gravity.CENTER);
			okButton.setText(AppUtils.formatButtonText("OK",
					AppUtils.okLarge, AppUtils.okBold, true));
			okButton.setTextColor(Color.BLUE);
			okButton.setOnClickListener(new EventsOkListener(this));
			buttonRow.addView(okButton);
			layout.addView(buttonRow);
			
			
			ScrollView scrollView = new ScrollView(context);

			scrollView.addView(layout);
			
			this.setContentView(scrollView);
			
		} catch (Exception e) {
			AppUtils.log(3,"EXCEPTION: " + e.toString(), context );
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, home and call return false. Any other key returns true, so it counts as handled
		// here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_CALL)) {
			return false;

		}
		return true;

	}

	
	@Override
	public void run() {
		AppUtils.log(3,"STARTING: run", context);

		String currentEvent = "";
		int count = 0;
		try {

			// Events are kept in one folder per day under the app path. makeDirs creates today's
			// folder first, so the listing below works on a folder that exists.
			String eventDir = AppUtils.getAppPath(context) + "/events";

			String day=AppUtils.getDateString(theme, 0, false, false);
			
			AppUtils.makeDirs(context, eventDir+"/"+day);

			File currentDir = new File(eventDir+"/"+day);

			// Only regular files whose names end in .xab, in any letter case, are read. Every
			// other file is skipped.
			for (File file : currentDir.listFiles()) {
				if (file.isFile()) {
					String fileName = file.getName();

					if (fileName.toLowerCase().endsWith(".xab")) {
						currentEvent = AppUtils.readTextFile(context,
								file.getAbsolutePath(), true);
						
						

						String humanLog = currentEvent;
						// Skips the ten characters of humanlog=" so that the text starts at the
						// attribute value. The next quote marks where the value ends.
						humanLog = humanLog.substring(humanLog
								.indexOf("humanlog=\"") + 10);
						
						// Each entry is built from four parts. First the day, then the file name's
						// first eight characters with underscores turned into colons, so
						// "14_05_33..." shows as "14:05:33". Then three non-breaking spaces and
						// the humanlog text, followed by two line breaks.
						eventsText.append(day+" "
								+ fileName.substring(0, 8).replace("_", ":")
								+ "&nbsp;&nbsp;&nbsp;"
								+ humanLog.substring(0,humanLog.indexOf("\""))
								+ "<br><br>");
						
						++count;
					}

				}
				

			}
			
			AppUtils.log(3, "count: "+count, context);
			
			// If nothing was appended, a plain message takes the place of the list.
			if (eventsText.length()<1) {
				eventsText.append("No events recorded yet for today");
			}

		} catch (Exception e) {
			// A failure stops the loop but keeps what was already appended. The handler is still
			// messaged below, so the display update still runs.
			AppUtils.log(3,"EXCEPTION.run: " + e.toString(), context );
			e.printStackTrace();
		}
		

		
		try  {
			// The message only signals that loading is done. The handler reads eventsText
			// directly.
			handler.sendEmptyMessage(0);
			
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.z: " + ex.toString(), context );
		}


	}

	/**
	 * The handler is created during construction, so it is bound to the looper of the thread that
	 * built the dialog, and handleMessage runs there.
	 */
	private Handler handler = new EventsHandler(this); // handler for updating the display

}
