/*
 * Shows a themed dialog with an optional title bar, an optional HTML description and a
 * JavaScript-enabled WebView that loads a URL after its bracketed placeholders are filled with app
 * and device details. onCreate builds the layout from the public width, height, title and
 * description fields, so these must be set before the dialog is shown. onAttachedToWindow then
 * finds the WebView by id and loads the URL. The page reports back through the "androidapp"
 * bridge: a valid registration code becomes "[REG]" plus the code, a close request becomes
 * "[CANCEL]", and either one dismisses the dialog.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogWeb extends Dialog {

	/**
	 * Receives the "[REG]..." or "[CANCEL]" results, so it must be non-null before any key press
	 * or page callback.
	 */
	StatusCallback callback;
	Context context;
	/**
	 * Supplies the background and text colours that onCreate applies.
	 */
	public FormState theme;
	/**
	 * URL template whose [placeholders] are replaced in onAttachedToWindow.
	 */
	private String pageUrl;
	/**
	 * onCreate calls length() on this, so null fails there; an empty string skips the title bar.
	 */
	public String title;
	public String description;
	/**
	 * Base width for the layout: the stack gets 98% of it and the WebView gets that amount minus
	 * 10.
	 */
	public int width;
	/**
	 * The WebView gets 90% of this height.
	 */
	public int height;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			/**
			 * Substitute the [placeholder] tokens in the page URL with app and
			 * device details before loading it.
			 */
			String deviceDesc = "noname";
			// Falls back to "noname" if reading the build fields throws.
			try {
				deviceDesc = Build.MANUFACTURER + " - " + Build.MODEL;
			} catch (Exception e) {
			}
			String url = pageUrl;
			// Each substitution has its own try, so a failing one leaves only its own token in
			// place and the rest are still replaced.
			try {
				url = url.replace("[appname]", context.getString(R.string.app_name));
			} catch (Exception e) {
			}
			try {
				url = url.replace("[appversion]", "2.122");
			} catch (Exception e) {
			}
			try {
				url = url.replace("[devicetype]", "2");
			} catch (Exception e) {
			}
			try {
				url = url.replace("[devicemodel]", deviceDesc);
			} catch (Exception e) {
			}
			try {
				url = url.replace("[opversion]", String.valueOf(Build.VERSION.SDK_INT));
			} catch (Exception e) {
			}
			try {
				url = url.replace("[deviceudid]", AppUtils.getDeviceId(this.context));
			} catch (Exception e) {
			}
			// Relies on onCreate having created the WebView with this id; if it is absent, the
			// resulting exception is caught and logged below.
			WebView webView = findViewById(300025);
			// Wide viewport together with overview mode zooms the page out so that its full width
			// fits the WebView.
			webView.getSettings().setUseWideViewPort(true);
                        webView.getSettings().setLoadWithOverviewMode(true);
			webView.loadUrl(url);
			AppUtils.log(3, "DialogWeb.onattachedtowindow finished", context);
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION.dialogweb.onAttachedToWindow: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	public class WebViewJavaScriptInterface {

		final DialogWeb dialog;

		private Context context;

		/**
		 * Instantiate the interface and set the context
		 */
		@SuppressWarnings("unused")
		public WebViewJavaScriptInterface(DialogWeb dialogWeb, Context context) {
			super();
			dialog = dialogWeb;
			this.context = context;
		}

		@JavascriptInterface
		public void rgo(String param) {
			try {
				// A trailing "-F" switches the app language to French. For example, "ABC-F" sets
				// French and continues as "ABC"; replace removes every "-F" in the string, not
				// only the last one.
				if (param.endsWith("-F")) {
					AppUtils.setLanguage(this.dialog.context, "french");
					param = param.replace("-F", "");
				}
				if (AppUtils.isValidRegistration(param)) {
                                        this.dialog.callback.onResult("[REG]" + param);
                                        this.dialog.dismiss();
                                }
                                else if (param.toLowerCase().contains("close")) {
                                        this.dialog.callback.onResult("[CANCEL]");
                                        this.dialog.dismiss();
                                }
			} catch (Exception ex) {
				AppUtils.log(3, "EXCEPTION.rgo: " + ex.toString(), this.dialog.context);
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		LinearLayout mainStack = new LinearLayout(context);
		mainStack.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mainStack.setOrientation(LinearLayout.VERTICAL);
		// Example: a width of 1000 gives a stack 980 wide.
		mainStack.setLayoutParams(new LinearLayout.LayoutParams(width * 98 / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
		mainStack.setBackgroundColor(theme.backgroundColor);
		// requestWindowFeature has to come before setContentView, which is called at the end of
		// this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (title.length() > 0) {
			mainStack.addView(AppUtils.createTitleBar(context, theme, title, width, 98, true, false));
		}

		if (description.length() > 0) {
			LinearLayout descStack = new LinearLayout(context);
			descStack.setPadding(5, 5, 5, 5);
			descStack.setOrientation(LinearLayout.HORIZONTAL);
			descStack.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView descriptionText = new TextView(context);
			descriptionText.setGravity(Gravity.LEFT);
			descriptionText.setTextColor(theme.textColor);
			descriptionText.setText(Html.fromHtml(description));
			descStack.addView(descriptionText);
			mainStack.addView(descStack);
			mainStack.addView(AppUtils.createSpacer(context, 20, 20));
		} else {
			AppUtils.log(3, "skipping dialogdesc", context);
		}

		LinearLayout webStack = new LinearLayout(context);

		webStack.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		webStack.setPadding(10, 5, 10, 5);

		WebView webView = new WebView(context);

		webView.getSettings().setJavaScriptEnabled(true);
		// Makes rgo callable from page JavaScript as androidapp.rgo(...).
		webView.addJavascriptInterface(new WebViewJavaScriptInterface(this, context), "androidapp");
		// Example: width 1000 and height 800 give a WebView of 970 by 720.
		webView.setLayoutParams(new LinearLayout.LayoutParams(width * 98 / 100 - 10, height * 90 / 100));
		webView.setId(300025);
		webStack.addView(webView);
		mainStack.addView(webStack);
		mainStack.addView(AppUtils.createSpacer(context, 15, 15));
		setContentView(mainStack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, home and call keys all report "[CANCEL]" and close the dialog.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CALL:
			callback.onResult("[CANCEL]");
			dismiss();
			break;
		default:
			break;
		}
		// Returning true consumes every key, including those that do nothing here.
		return true;
	}

	public DialogWeb(Context context, String pageUrl, StatusCallback callback, FormState theme) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.pageUrl = pageUrl;
		this.callback = callback;
		this.theme = theme;
	}

}
