/*
 * Builds a vertical layout 80 percent of width wide with a title bar, a phone number field, a
 * message field and a row with Send and Close. Send passes the number and the message to the
 * platform's default SmsManager with no sent or delivery intents. On success it shows a toast and
 * reports "[OK]" but leaves the dialog open; on any exception it shows the exception's message and
 * reports nothing. Close reports "[CANCEL]" and dismisses.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The service SMS utility: sends a text message from the device, to test its phone line. Reports
 * "[OK]" after sending and "[CANCEL]" on Close.
 */
public class SmsSenderDialog extends Dialog {
	public int width = 400, height = 400;
	public String title = "", description = "";
	private final Context context;
	private final NoteCallback callback;
	private final FormState theme;

	public SmsSenderDialog(Context context, String whoami, NoteCallback callback, FormState theme) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.callback = callback;
		this.theme = theme;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// title and description are read here, so they must be set before show().
		LinearLayout main = AppUtils.createLayout(context, "vert", AppUtils.percentOf(width, 80), 0, Gravity.CENTER_HORIZONTAL, theme.backgroundColor, 0);
		main.addView(AppUtils.createTitleBar(context, theme, title, width, 80, false, false));
		// final so that the Send listener can read the field when it is clicked.
		final EditText number = new EditText(context);
		number.setHint("Phone number");
		number.setId(101);
		main.addView(number);
		final EditText message = new EditText(context);
		message.setHint(description);
		message.setId(102);
		main.addView(message);
		LinearLayout buttons = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
		Button send = AppUtils.createButton(context, 0, 0, 103, "Send", true, true, true);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Only the number is trimmed; the message is sent exactly as typed.
					SmsManager.getDefault().sendTextMessage(number.getText().toString().trim(), null, message.getText().toString(), null, null);
					Toast.makeText(context, "Sent", Toast.LENGTH_SHORT).show();
					// The dialog is not dismissed here, so further messages can be sent.
					callback.onResult("[OK]");
				} catch (Exception e) {
					Toast.makeText(context, "Not sent: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		buttons.addView(send);
		Button close = AppUtils.createButton(context, 0, 0, 104, "Close", true, true, true);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.onResult("[CANCEL]");
				dismiss();
			}
		});
		buttons.addView(close);
		main.addView(buttons);
		setContentView(main);
	}
}
