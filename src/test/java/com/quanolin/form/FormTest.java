package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {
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

	@Test
	public void numberRadioAndTriggerAreSavedAndThereWhenReopened() throws Exception {
		Screens.writePng(activity, null, new File("target/screens/form.png"));
		assertEquals("F1", activity.appState.formId);
		Dialog keypad = tapForDialog(120, 105);
		keys(keypad, "1", "5", "0");
		Screens.click(keypad, "OK");
		assertTrue(keypad.isShowing());
		keys(keypad, "Clear", "4", "2");
		Screens.click(keypad, "OK");
		settle();
		tap(40, 180);
		settle();
		assertEquals("42", activity.appState.answers.get("age"));
		assertEquals("1", activity.appState.answers.get("smoker"));
		assertEquals("0", AppUtils.findElement(context, form().form, "packs").attributes.get("hidden"));
		Screens.writePng(activity, null, new File("target/screens/form-answered.png"));

		Screens.findText(activity.getWindow().getDecorView(), "Close").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("VISITSCHEDULE"), 5000);
		Screens.waitUntil(() -> AppUtils.readTextFile(context, AppUtils.answersPath(context, activity.appState), true).contains("value=\"42\""), 5000);
		activity.finish();
		activity = Flows.start();
		Screens.click(ShadowDialog.getLatestDialog(), "Log in");
		Flows.logIn(activity);
		Screens.findText(activity.getWindow().getDecorView(), "1001").performClick();
		openVisit();
		assertEquals("42", activity.appState.answers.get("age"));
	}

	private void answerFirstPage() throws Exception {
		Dialog keypad = tapForDialog(120, 105);
		keys(keypad, "4", "2");
		Screens.click(keypad, "OK");
		settle();
		tap(40, 180);
		settle();
	}

	@Test
	public void requiredFieldLeftEmptyStopsTheFormThenNextAndPrevious() throws Exception {
		tap(760, 980);
		settle();
		assertEquals("1", activity.appState.pageIndex);
		tap(40, 980);
		settle();
		assertEquals("0", activity.appState.pageIndex);
		tap(760, 980);
		settle();
		Dialog before = ShadowDialog.getLatestDialog();
		tap(760, 980);
		settle();
		assertEquals(before, ShadowDialog.getLatestDialog());
		Screens.writePng(activity, null, new File("target/screens/form-required.png"));
		enterWeight();
		assertTrue(tapForDialog(760, 980) instanceof SubmitDialog);
	}

	private void enterWeight() throws Exception {
		Dialog keypad = tapForDialog(120, 175);
		keys(keypad, "7", "0");
		Screens.click(keypad, "OK");
		settle();

	}

	@Test
	public void submittedFormLeadsToTheNextWithItsOtherInputs() throws Exception {
		answerFirstPage();
		tap(760, 980);
		settle();
		enterWeight();
		Dialog submit = tapForDialog(760, 980);
		Screens.click(submit, "OK");
		Screens.waitUntil(() -> "F2".equals(activity.appState.formId), 10000);
		settle();
		assertEquals("1", AppUtils.queryString("select count(1) from tblsubjectvisit where studyvisitid='2' and localnew='1'", context));
		assertTrue(AppUtils.readTextFile(context, AppUtils.getVisitDir(context, activity.appState, activity.appState.subjectVisitId) + "/forms.xab", true).contains("surveyid=\"F1\" itr=\"1\" required=\"1\" status=\"1\""));

		Dialog date = tapForDialog(100, 45);
		((DatePicker) date.findViewById(999)).updateDate(2024, 4, 17);
		Screens.click(date, "OK");
		settle();
		assertEquals("2024-05-17", activity.appState.answers.get("d1"));

		Dialog time = tapForDialog(100, 115);
		((TimePicker) time.findViewById(999)).setHour(14);
		((TimePicker) time.findViewById(999)).setMinute(30);
		time.findViewById(998).performClick();
		settle();
		assertEquals("02:30 PM", activity.appState.answers.get("t1"));

		Dialog choice = tapForDialog(100, 185);
		Screens.click(choice, "A");
		settle();
		assertEquals("A", activity.appState.answers.get("p1"));

		Dialog note = tapForDialog(100, 255);
		((EditText) note.findViewById(1000)).setText("a note");
		note.findViewById(998).performClick();
		settle();
		assertEquals("a note", AppUtils.resolveFieldValue(context, activity.appState, "n1", false));

		Dialog draw = tapForDialog(200, 445);
		Screens.sign(draw.findViewById(100));
		Screens.sign(draw.findViewById(100));
		Screens.click(draw, "Undo");
		Screens.click(draw, "Done");
		settle();
		assertEquals(2, activity.appState.answers.get("sig1").split(";").length);
		Dialog draw2 = tapForDialog(200, 445);
		Screens.click(draw2, "Clear");
		Dialog confirm = Screens.waitForDialog(draw2, 5000);
		Screens.click(confirm, "Yes, clear");
		settle();
		assertEquals("", activity.appState.answers.get("sig1"));
		Screens.writePng(activity, null, new File("target/screens/form2.png"));
	}
}
