package com.quanolin.form;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

/**
 * The app's start and its one activity: it builds the screen (header over a left and a right pane),
 * holds the session state and opens the dialogs and fragments of every job.
 */
public class Default extends Activity {
	/** Container ids; they avoid the ids that the fragments and FormView look up. */
	static final int HEADER_ID = 400001, LEFT_ID = 400002, RIGHT_ID = 400003;

	Context context;
	FormState appState;
	NavigationState navigationState;

	Runnable splashTask = new Runnable() {
		public void run() {
			showSplash();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		appState = new FormState();
		navigationState = new NavigationState();
		setContentView(buildScreen());
		new InitialLoadThread(this).start();
		new DelayedInitThread(this).start();
	}

	private LinearLayout buildScreen() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		FrameLayout header = new FrameLayout(this);
		header.setId(HEADER_ID);
		root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout left = new FrameLayout(this);
		left.setId(LEFT_ID);
		body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		FrameLayout right = new FrameLayout(this);
		right.setId(RIGHT_ID);
		body.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
		root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	/** The startup pause, off the UI thread, before the rest of the start goes on. */
	void bgPause3SecThenContinue() throws InterruptedException {
		Thread.sleep(3000L);
		AppUtils.log(3, "FINISHED onCreate.bg", context);
	}

	void postSplashTask() {
		new UiDispatchSThread(this).start();
	}

	/** The first screen: log in, sync, or exit. */
	void showSplash() {
		LinkedHashMap<String, String> choices = new LinkedHashMap<String, String>();
		choices.put("1", "[LOGIN]|Log in");
		choices.put("2", "[BACKTOSYNC]|Sync");
		choices.put("3", "[EXIT]|Exit");
		ChoiceDialog splash = new ChoiceDialog(this, "splash", new ChoiceCallback() {
			public void onResult(String result) {
				if (result.equals("[EXIT]"))
					properExit();
			}
		}, choices, false);
		splash.theme = appState;
		splash.title = getString(R.string.app_name);
		splash.description = "";
		splash.closeable = false;
		splash.setOnCancelListener(new CancelCallHandler(this));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		splash.width = dm.widthPixels;
		splash.height = dm.heightPixels;
		splash.show();
	}

	/** Ends the app. */
	void properExit() {
		AppUtils.log(3, "properExit", context);
		finish();
	}
}
