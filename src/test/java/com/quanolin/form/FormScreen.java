package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Test helpers for a form on the screen: open Week 1's form, tap the page, wait for the form. */
final class FormScreen {
	private FormScreen() {
	}

	/** A registered device, alice logged in, subject 1001's Week 1 form open (its Screening done a week ago). */
	static Default openWeekOneForm(Context context) throws Exception {
		Default activity = Flows.registered();
		Flows.logIn(activity);
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 86400000L));
		AppUtils.execSql(context, "update tblsubjectvisit set actualstartdate=? where studyvisitid='1'", start);
		Screens.findText(activity.getWindow().getDecorView(), "1001").performClick();
		openVisit(activity);
		return activity;
	}

	/** Opens the schedule's first visit once the schedule is filled. */
	static void openVisit(Default activity) throws Exception {
		Screens.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("f3") != null
				&& ((VisitScheduleFragment) activity.getFragmentManager().findFragmentByTag("f3")).rowSubjectVisitIds.containsKey(1000), 5000);
		activity.findViewById(1000).performClick();
		settle(activity);
	}

	/** Closes the open form and opens the visit again, as it now stands in the study. */
	static void reopenVisit(Default activity) throws Exception {
		Screens.findText(activity.getWindow().getDecorView(), "Close").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("VISITSCHEDULE"), 5000);
		openVisit(activity);
	}

	static FormView form(Default activity) {
		return (FormView) activity.findViewById(1000);
	}

	/** Waits until the form is shown and has finished handling its last tap. */
	static void settle(Default activity) throws Exception {
		Screens.waitUntil(() -> activity.findViewById(1000) instanceof FormView && form(activity).getWidth() > 0 && form(activity).touchStage == 0, 10000);
		Thread.sleep(50);
		Screens.waitUntil(() -> form(activity).touchStage == 0, 10000);
	}

	/** Taps the form at page coordinates. */
	static void tap(Default activity, float px, float py) {
		float x = px / activity.appState.scale, y = py / activity.appState.scale;
		long t = SystemClock.uptimeMillis();
		form(activity).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		form(activity).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static Dialog tapForDialog(Default activity, float px, float py) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		tap(activity, px, py);
		return Screens.waitForDialog(before, 5000);
	}

	/** Presses the keypad's keys by their labels. */
	static void keys(Dialog keypad, String... keys) {
		for (String key : keys) {
			View k = Screens.findText(keypad.getWindow().getDecorView(), key);
			long t = SystemClock.uptimeMillis();
			k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		}
	}

	/** F1's first page answered: age 42 on the keypad, smoker Yes. */
	static void answerFirstPage(Default activity) throws Exception {
		Dialog keypad = tapForDialog(activity, 120, 105);
		keys(keypad, "4", "2");
		Screens.click(keypad, "OK");
		settle(activity);
		tap(activity, 40, 180);
		settle(activity);
	}

	/** F1's second page answered: weight 70. */
	static void enterWeight(Default activity) throws Exception {
		Dialog keypad = tapForDialog(activity, 120, 175);
		keys(keypad, "7", "0");
		Screens.click(keypad, "OK");
		settle(activity);
	}

	/** F1 answered and submitted: F2 opens. */
	static void submitFirstForm(Default activity) throws Exception {
		answerFirstPage(activity);
		tap(activity, 760, 980);
		settle(activity);
		enterWeight(activity);
		Screens.click(tapForDialog(activity, 760, 980), "OK");
		Screens.waitUntil(() -> "F2".equals(activity.appState.formId), 10000);
		settle(activity);
	}
}
