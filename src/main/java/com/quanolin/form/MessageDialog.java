package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An alert: a title, an HTML message and an OK button, which reports "[OK]" to the callback and
 * closes the alert. title, message and widthPx are read in onCreate, so set them before show().
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
	public int widthPx = 400;
	public String title = "dialog title";
	public String message = "";
	private Context context;
	OkCallback callback;
	private FormState colors;

	public MessageDialog(Context context, int theme, OkCallback callback, FormState colors) {
		super(context, theme);
		this.context = context;
		this.callback = callback;
		this.colors = colors;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The alert takes 60 percent of widthPx, 90 percent in a wide layout.
		int widthPercent = colors.wideLayout ? 90 : 60;
		LinearLayout main = AppUtils.createLayout(context, "vert", widthPx * widthPercent / 100, 0, Gravity.CENTER_HORIZONTAL, 0, 0);
		main.setBackgroundColor(colors.backgroundColor);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		main.addView(AppUtils.createTitleBar(context, colors, title, widthPx, widthPercent, false, false));
		main.addView(AppUtils.createSpacer(context, 10, 10));

		TextView text = new TextView(context);
		text.setPadding(10, 10, 10, 10);
		text.setTextColor(colors.textColor);
		text.setText(Html.fromHtml("<big>" + message + "</big>"));
		LinearLayout textRow = AppUtils.createLayout(context, "vert", widthPx * widthPercent / 100, 0, Gravity.LEFT, 0, 0);
		textRow.addView(text);
		main.addView(textRow);
		main.addView(AppUtils.createSpacer(context, 20, 20));

		Button ok = new Button(context);
		ok.setGravity(Gravity.CENTER);
		ok.setText(AppUtils.formatButtonText("OK", AppUtils.okLarge, AppUtils.okBold, true));
		ok.setTextColor(Color.BLUE);
		ok.setOnClickListener(this);
		main.addView(ok);
		main.addView(AppUtils.createSpacer(context, 20, 20));

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(main);
		setContentView(scrollView);
	}

	/** OK. */
	@Override
	public void onClick(View v) {
		callback.onResult("[OK]");
		dismiss();
	}
}
