/*
 * Tests what a user does with an open form beyond answering it: the form navigator, N/A marking
 * with a signed reason, built-in help, notification and web-call triggers, and barcode scanning.
 * Each test gets a fresh test server and Week 1's form from @Before. Most tests first submit F1
 * through FormScreen so that F2 is open. A test then drives dialogs through tapForDialog or the
 * header buttons, and checks appState, database rows, the events text and shadow services.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
		activity = FormScreen.openWeekOneForm(context);
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Records the newest dialog before clicking "Forms", so the wait returns the navigator and not
	 * a dialog that was already showing.
	 */
	private Dialog navigator() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		Screens.findText(activity.getWindow().getDecorView(), "Forms").performClick();
		return Screens.waitForDialog(before, 5000);
	}

	/**
	 * A reason dialog needs typed text in view 1000 and a signature on view 3000 before OK is
	 * pressed.
	 */
	private void signReason(Dialog reasonDialog) throws Exception {
		ReasonDialog reason = (ReasonDialog) reasonDialog;
		((EditText) reason.findViewById(1000)).setText("Not done at this visit");
		Screens.sign(reason.findViewById(3000));
		Screens.click(reason, "OK");
	}

	@Test
	public void navigatorMarksAFormNotApplicableAndBackAndSwitchesForms() throws Exception {
		FormScreen.submitFirstForm(activity);
		Dialog nav = navigator();
		Screens.writePng(activity, nav, new File("target/screens/navigator.png"));
		assertNotNull(Screens.findText(nav.getWindow().getDecorView(), "Forms of this visit"));
		Screens.click(nav, "Mark N/A");
		signReason(Screens.waitForDialog(nav, 5000));
		// Status "3" is the value this test expects once the form is marked N/A. The signed action
		// is also written to the events text under the logged-in user.
		Screens.waitUntil(() -> "3".equals(AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitSurveyId, "status")), 10000);
		assertTrue(Screens.eventsText(context).contains("Mark NA action auth for user: alice"));
		FormScreen.settle(activity);
		// paperColor reads the page background (view 300005), which the test expects black for N/A
		// and white for New.
		assertEquals("N/A paper is black", Color.BLACK, paperColor());
		// Tapping (100, 185) on an N/A form opens a dialog whose option sets the status back to
		// "0".
		Screens.click(FormScreen.tapForDialog(activity, 100, 185), "Change this form back to New");
		assertEquals("0", AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitSurveyId, "status"));
		FormScreen.settle(activity);
		assertEquals(Color.WHITE, paperColor());
		Screens.click(navigator(), "Open");
		// The navigator's "Open" returns to F1, and formId changes only once that form has loaded.
		Screens.waitUntil(() -> "F1".equals(activity.appState.formId), 10000);
	}

	private int paperColor() {
		return ((ColorDrawable) activity.findViewById(300005).getBackground()).getColor();
	}

	/**
	 * Looks at every shown dialog, not only the newest, because help dialogs can be stacked under
	 * others. Returns null when no InfoDialog has the title.
	 */
	private InfoDialog shownInfo(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof InfoDialog && ((InfoDialog) d).title.equals(title))
				return (InfoDialog) d;
		return null;
	}

	@Test
	public void builtInHelpOpensForAudioAndForDrawablePages() throws Exception {
		assertNotNull("Week 1 records audio", shownInfo("Audio recording"));
		// Changing the study's visit "2" entries in memory and reopening the visit makes the form
		// show drawing help as well.
		activity.appState.study.visits.get("2").entries.put("drawing", "1");
		FormScreen.reopenVisit(activity);
		Screens.waitUntil(() -> shownInfo("Drawing on pages") != null, 10000);
		Screens.writePng(activity, shownInfo("Drawing on pages"), new File("target/screens/help.png"));
	}

	@Test
	public void restOfTheVisitIsMarkedNotApplicableAndTheVisitComplete() throws Exception {
		FormScreen.submitFirstForm(activity);
		String started = AppUtils.getStartDate(context, activity.appState);
		// A 60-minute clock offset separates completion from the start, so the test can check that
		// actualstartdate keeps its first value.
		activity.appState.timeOffsetMinutes = 60;
		Screens.click(navigator(), "Mark remaining forms N/A\nand set Visit to Complete");
		signReason(Screens.waitForDialog(null, 5000));
		Screens.waitUntil(() -> "1".equals(AppUtils.queryString("select status from tblsubjectvisit where studyvisitid='2'", context)), 10000);
		assertEquals("the visit keeps its start", started, AppUtils.queryString("select actualstartdate from tblsubjectvisit where studyvisitid='2'", context));
		// Form 3 of the visit, named subjectVisitId plus "_3", was never opened and still ends
		// with status "3".
		assertEquals("3", AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitId + "_3", "status"));
	}

	@Test
	public void fieldTriggerPostsANotification() throws Exception {
		FormScreen.submitFirstForm(activity);
		Dialog choice = FormScreen.tapForDialog(activity, 100, 185);
		Screens.click(choice, "A");
		FormScreen.settle(activity);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Picking "A" on F2's field at (100, 185) fires a trigger that posts notification id 42
		// with this text.
		assertEquals("Dialogs form started", shadowOf(nm).getNotification(42).extras.getString("android.text"));
	}

	/**
	 * Counts the app messages that mention WebCallFinalResult, one per web-call answer received.
	 */
	private long webCallAnswers() {
		return activity.appState.messages.stream().filter(m -> m.contains("WebCallFinalResult")).count();
	}

	/** On a visit without audio no redraw cuts short a chain of web calls: one pick makes one call. */
	@Test
	public void webCallSetsItsFieldFromTheServersAnswer() throws Exception {
		// Turning audio off for visit "2" and reopening the visit gives the form a page with no
		// recording redraws.
		activity.appState.study.visits.get("2").entries.put("audio", "0");
		FormScreen.reopenVisit(activity);
		FormScreen.submitFirstForm(activity);
		Screens.click(FormScreen.tapForDialog(activity, 100, 565), "A");
		Screens.waitUntil(() -> "2".equals(activity.appState.answers.get("visits")), 10000);
		// Waits until no progress dialog is showing, so that the call has fully ended before the
		// form is tapped again.
		Screens.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10000);
		FormScreen.settle(activity);
		Screens.click(FormScreen.tapForDialog(activity, 100, 185), "Close");
		FormScreen.settle(activity);
		// After one pick and one dialog closed, exactly one answer has arrived. A second pick,
		// "B", must make it two.
		assertEquals(1, webCallAnswers());
		Screens.click(FormScreen.tapForDialog(activity, 100, 565), "B");
		Screens.waitUntil(() -> webCallAnswers() == 2, 10000);
		FormScreen.settle(activity);
		Screens.findText(activity.getWindow().getDecorView(), "Service").performClick();
		Dialog menu = Screens.waitForDialog(null, 5000);
		Screens.click(menu, "Trigger Reporter has information to see");
		InfoDialog reporter = (InfoDialog) Screens.waitForDialog(menu, 5000);
		Screens.writePng(activity, reporter, new File("target/screens/trigger-reporter.png"));
		// The trigger reporter's text shows the executed trigger with the field name and the value
		// "2" set from the server's answer.
		assertTrue(reporter.description.contains("TriggerExecuting: WebCallFinalResult: visits, 2"));
	}

	@Test
	public void scannedBarcodeFillsItsField() throws Exception {
		FormScreen.submitFirstForm(activity);
		Screens.click(FormScreen.tapForDialog(activity, 100, 635), "A");
		// Picking "A" at (100, 635) starts a scan activity for result. The test then answers it
		// with a fixed code and waits for field "code" to hold that code.
		Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
		FormScreen.settle(activity);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		Screens.waitUntil(() -> "4006381333931".equals(activity.appState.answers.get("code")), 10000);
		FormScreen.settle(activity);
		Screens.writePng(activity, null, new File("target/screens/barcode.png"));
	}
}
