package com.quanolin.form;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's shared helpers: logging, the builders the dialogs lay themselves out with, files, the
 * database, settings and the server.
 */
public class AppUtils {
	static final String TAG = "QuanolinForm";

	/** Style flags for the Clear and Close buttons of the choice dialog: large and bold. */
	static boolean clearPrimaryStyle = true, clearSecondaryStyle = true;
	static boolean closePrimaryStyle = true, closeSecondaryStyle = true;

	/** Writes msg to the system log at an android.util.Log priority; never throws. */
	public static void log(int level, String msg, Context context) {
		try {
			Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), TAG, String.valueOf(msg));
		} catch (Throwable t) {
			// logging must not break the caller
		}
	}

	/** An empty view of a fixed size. */
	public static View createSpacer(Context context, int width, int height) {
		LinearLayout spacer = new LinearLayout(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		return spacer;
	}

	/**
	 * A LinearLayout, "hor" or "vert". A width or height of 0 wraps the content; bgColor 0 leaves the
	 * background alone; id 0 sets none.
	 */
	public static LinearLayout createLayout(Context context, String orient, int width, int height, int gravity, int bgColor, int id) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation("hor".equals(orient) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(size(width), size(height)));
		layout.setGravity(gravity);
		if (bgColor != 0)
			layout.setBackgroundColor(bgColor);
		if (id != 0)
			layout.setId(id);
		return layout;
	}

	private static int size(int px) {
		return px == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : px;
	}

	/** A button with styled text (see formatButtonText); 0 for a size wraps it. */
	public static Button createButton(Context context, int width, int height, int id, String text, boolean large, boolean bold, boolean html) {
		Button button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(size(width), size(height)));
		if (id != 0)
			button.setId(id);
		button.setText(formatButtonText(text, large, bold, html));
		return button;
	}

	/** A dialog's title row: the HTML title over widthPercent of the dialog's width. */
	public static View createTitleBar(Context context, FormSettings theme, String title, int dialogWidth, int widthPercent, boolean centered, boolean large) {
		LinearLayout bar = createLayout(context, "hor", dialogWidth * widthPercent / 100, 0,
				centered ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
		bar.setPadding(10, 10, 10, 5);
		TextView text = new TextView(context);
		text.setTextColor(theme.textColor);
		text.setText(Html.fromHtml(large ? "<big><big><b>" + title + "</b></big></big>" : "<big><b>" + title + "</b></big>"));
		bar.addView(text);
		return bar;
	}

	/**
	 * Button and label text: large wraps it in big, bold in b; with html the text is read as HTML,
	 * otherwise shown as it is.
	 */
	public static CharSequence formatButtonText(String text, boolean large, boolean bold, boolean html) {
		if (!html)
			return text;
		String s = text;
		if (bold)
			s = "<b>" + s + "</b>";
		if (large)
			s = "<big>" + s + "</big>";
		return Html.fromHtml(s);
	}
}
