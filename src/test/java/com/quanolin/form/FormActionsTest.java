package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** What a user does with a form beyond filling it in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormActionsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private Default activity;

	@Before
	public void openWeekOneForm() throws Exception {
		server = TestServer.start(context);
		activity = Flows.registered();
		Flows.logIn(activity);
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 86400000L));
		AppUtils.execSql(context, "update tblsubjectvisit set actualstartdate=? where studyvisitid='1'", start);
		Screens.findText(activity.getWindow().getDecorView(), "1001").performClick();
		openVisit();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private void openVisit() throws Exception {
		Screens.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("f3") != null
				&& ((VisitScheduleFragment) activity.getFragmentManager().findFragmentByTag("f3")).rowSubjectVisitIds.containsKey(1000), 5000);
		activity.findViewById(1000).performClick();
		settle();
	}

	private FormView form() {
		return (FormView) activity.findViewById(1000);
	}

	/** Waits until the form is shown and has finished handling its last tap. */
	private void settle() throws Exception {
		Screens.waitUntil(() -> activity.findViewById(1000) instanceof FormView && form().getWidth() > 0 && form().index == 0, 10000);
		Thread.sleep(50);
		Screens.waitUntil(() -> form().index == 0, 10000);
	}

	/** Taps the form at page coordinates. */
	private void tap(float px, float py) {
		float x = px / activity.appState.scale, y = py / activity.appState.scale;
		long t = SystemClock.uptimeMillis();
		form().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		form().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Dialog tapForDialog(float px, float py) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		tap(px, py);
		return Screens.waitForDialog(before, 5000);
	}

	private void keys(Dialog keypad, String... keys) {
		for (String key : keys) {
			View k = Screens.findText(keypad.getWindow().getDecorView(), key);
			long t = SystemClock.uptimeMillis();
			k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		}
	}

	/** F1 answered and submitted: F2 opens. */
	private void submitFirstForm() throws Exception {
		Dialog keypad = tapForDialog(120, 105);
		keys(keypad, "4", "2");
		Screens.click(keypad, "OK");
		settle();
		tap(40, 180);
		settle();
		tap(760, 980);
		settle();
		Dialog weight = tapForDialog(120, 175);
		keys(weight, "7", "0");
		Screens.click(weight, "OK");
		settle();
		Screens.click(tapForDialog(760, 980), "OK");
		Screens.waitUntil(() -> "F2".equals(activity.appState.formId), 10000);
		settle();
	}

	private Dialog navigator() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		Screens.findText(activity.getWindow().getDecorView(), "Forms").performClick();
		return Screens.waitForDialog(before, 5000);
	}

	private void signReason(Dialog reasonDialog) throws Exception {
		ReasonDialog reason = (ReasonDialog) reasonDialog;
		((EditText) reason.findViewById(1000)).setText("Not done at this visit");
		Screens.sign(reason.findViewById(3000));
		Screens.click(reason, "OK");
	}

	@Test
	public void navigatorMarksAFormNotApplicableAndBackAndSwitchesForms() throws Exception {
		submitFirstForm();
		Dialog nav = navigator();
		Screens.writePng(activity, nav, new File("target/screens/navigator.png"));
		Screens.click(nav, "Mark N/A");
		signReason(Screens.waitForDialog(nav, 5000));
		Screens.waitUntil(() -> "3".equals(AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitSurveyId, "status")), 10000);
		assertTrue(Screens.eventsText(context).contains("Mark NA action auth for user: alice"));
		settle();
		activity.showNotApplicableChangePrompt();
		Screens.click(Screens.waitForDialog(null, 5000), "Change this form back to New");
		assertEquals("0", AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitSurveyId, "status"));
		settle();
		Screens.click(navigator(), "Open");
		Screens.waitUntil(() -> "F1".equals(activity.appState.formId), 10000);
	}

	@Test
	public void restOfTheVisitIsMarkedNotApplicableAndTheVisitComplete() throws Exception {
		submitFirstForm();
		Screens.click(navigator(), "Mark remaining forms N/A<br>and set Visit to Complete");
		signReason(Screens.waitForDialog(null, 5000));
		Screens.waitUntil(() -> "1".equals(AppUtils.queryString("select status from tblsubjectvisit where studyvisitid='2'", context)), 10000);
		assertEquals("3", AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitId + "_3", "status"));
	}

	@Test
	public void fieldTriggerPostsANotification() throws Exception {
		submitFirstForm();
		Dialog choice = tapForDialog(100, 185);
		Screens.click(choice, "A");
		settle();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Dialogs form started", shadowOf(nm).getNotification(42).extras.getString("android.text"));
	}
}
