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
		activity = FormScreen.openWeekOneForm(context);
	}

	@After
	public void stopServer() {
		server.close();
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
		FormScreen.submitFirstForm(activity);
		Dialog nav = navigator();
		Screens.writePng(activity, nav, new File("target/screens/navigator.png"));
		Screens.click(nav, "Mark N/A");
		signReason(Screens.waitForDialog(nav, 5000));
		Screens.waitUntil(() -> "3".equals(AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitSurveyId, "status")), 10000);
		assertTrue(Screens.eventsText(context).contains("Mark NA action auth for user: alice"));
		FormScreen.settle(activity);
		activity.showNotApplicableChangePrompt();
		Screens.click(Screens.waitForDialog(null, 5000), "Change this form back to New");
		assertEquals("0", AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitSurveyId, "status"));
		FormScreen.settle(activity);
		Screens.click(navigator(), "Open");
		Screens.waitUntil(() -> "F1".equals(activity.appState.formId), 10000);
	}

	@Test
	public void restOfTheVisitIsMarkedNotApplicableAndTheVisitComplete() throws Exception {
		FormScreen.submitFirstForm(activity);
		Screens.click(navigator(), "Mark remaining forms N/A<br>and set Visit to Complete");
		signReason(Screens.waitForDialog(null, 5000));
		Screens.waitUntil(() -> "1".equals(AppUtils.queryString("select status from tblsubjectvisit where studyvisitid='2'", context)), 10000);
		assertEquals("3", AppUtils.getSurveyValue(context, activity.appState, activity.appState.subjectVisitId + "_3", "status"));
	}

	@Test
	public void fieldTriggerPostsANotification() throws Exception {
		FormScreen.submitFirstForm(activity);
		Dialog choice = FormScreen.tapForDialog(activity, 100, 185);
		Screens.click(choice, "A");
		FormScreen.settle(activity);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Dialogs form started", shadowOf(nm).getNotification(42).extras.getString("android.text"));
	}
}
