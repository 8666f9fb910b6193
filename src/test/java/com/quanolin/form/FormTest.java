/*
 * Tests filling in Week 1's form: keypad numbers, radio answers and triggers, page navigation with
 * a required field, and the F2 inputs (date, time, choice, note, drawing, slider). Each test gets
 * a fresh test server and the form open from @Before. Taps go through FormScreen at page
 * coordinates, and settle waits out each tap. Answers are read back from appState.answers, form
 * elements, the visit's files and the page bitmap.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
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
		activity = FormScreen.openWeekOneForm(context);
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void numberRadioAndTriggerAreSavedAndThereWhenReopened() throws Exception {
		Screens.writePng(activity, null, new File("target/screens/form.png"));
		assertEquals("F1", activity.appState.formId);
		// Tapping (120, 105) opens the keypad for "age". The test types 150 first, and OK leaves
		// the keypad open, so that value is not taken.
		Dialog keypad = FormScreen.tapForDialog(activity, 120, 105);
		FormScreen.keys(keypad, "1", "5", "0");
		Screens.click(keypad, "OK");
		assertTrue(keypad.isShowing());
		FormScreen.keys(keypad, "Clear", "4", "2");
		Screens.click(keypad, "OK");
		FormScreen.settle(activity);
		FormScreen.tap(activity, 40, 180);
		FormScreen.settle(activity);
		assertEquals("42", activity.appState.answers.get("age"));
		assertEquals("1", activity.appState.answers.get("smoker"));
		// The "packs" element has hidden "0" once the smoker answer is "1", so a Yes answer shows
		// it.
		assertEquals("0", AppUtils.findElement(context, FormScreen.form(activity).form, "packs").attributes.get("hidden"));
		Screens.writePng(activity, null, new File("target/screens/form-answered.png"));
		FormScreen.tap(activity, 320, 180);
		FormScreen.settle(activity);
		// Tapping (320, 180) sets smoker to "0". The assertion message says a trigger moved the No
		// option to x 300.
		assertEquals("the trigger moved No to x 300", "0", activity.appState.answers.get("smoker"));

		Screens.findText(activity.getWindow().getDecorView(), "Close").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("VISITSCHEDULE"), 5000);
		// Waits until the saved answers file holds age 42 before finishing the activity, so the
		// restart reads the stored answer and not memory.
		Screens.waitUntil(() -> AppUtils.readTextFile(context, AppUtils.answersPath(context, activity.appState), true).contains("value=\"42\""), 5000);
		// A new activity starts on the splash with "Log in", because the device stays registered.
		activity.finish();
		activity = Flows.start();
		Screens.click(ShadowDialog.getLatestDialog(), "Log in");
		Flows.logIn(activity);
		Screens.findText(activity.getWindow().getDecorView(), "1001").performClick();
		FormScreen.openVisit(activity);
		assertEquals("42", activity.appState.answers.get("age"));
	}

	@Test
	public void requiredFieldLeftEmptyStopsTheFormThenNextAndPrevious() throws Exception {
		FormScreen.tap(activity, 760, 980);
		FormScreen.settle(activity);
		// (760, 980) is Next and (40, 980) is Previous, and each tap moves pageIndex by one.
		assertEquals("1", activity.appState.pageIndex);
		FormScreen.tap(activity, 40, 980);
		FormScreen.settle(activity);
		assertEquals("0", activity.appState.pageIndex);
		FormScreen.tap(activity, 760, 980);
		FormScreen.settle(activity);
		Dialog before = ShadowDialog.getLatestDialog();
		FormScreen.tap(activity, 760, 980);
		FormScreen.settle(activity);
		// On page 1 with the weight still empty, Next opens no dialog, because the same dialog is
		// still the newest.
		assertEquals(before, ShadowDialog.getLatestDialog());
		Screens.writePng(activity, null, new File("target/screens/form-required.png"));
		FormScreen.enterWeight(activity);
		assertTrue(FormScreen.tapForDialog(activity, 760, 980) instanceof SubmitDialog);
	}

	@Test
	public void submittedFormLeadsToTheNextWithItsOtherInputs() throws Exception {
		FormScreen.submitFirstForm(activity);
		assertEquals("1", AppUtils.queryString("select count(1) from tblsubjectvisit where studyvisitid='2' and localnew='1'", context));
		// After F1 is submitted, forms.xab lists F1 with status "1".
		assertTrue(AppUtils.readTextFile(context, AppUtils.getVisitDir(context, activity.appState, activity.appState.subjectVisitId) + "/forms.xab", true).contains("surveyid=\"F1\" itr=\"1\" required=\"1\" status=\"1\""));

		// DatePicker months count from zero, so the month index 4 passed to updateDate is stored
		// as month 05.
		Dialog date = FormScreen.tapForDialog(activity, 100, 45);
		((DatePicker) date.findViewById(999)).updateDate(2024, 4, 17);
		Screens.click(date, "OK");
		FormScreen.settle(activity);
		assertEquals("2024-05-17", activity.appState.answers.get("d1"));

		// Switches the density to xhdpi while the dialog at (400, 45) is built, then switches back
		// to mdpi so later taps keep their scale.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		Dialog unknowns = FormScreen.tapForDialog(activity, 400, 45);
		float labelSize = Screens.findText(unknowns.getWindow().getDecorView(), "Result:").getTextSize();
		// The result view 4444 is 2 px larger than its "Result:" label, compared within 0.01.
		assertEquals("the result is 2 px over its label", labelSize + 2, ((TextView) unknowns.findViewById(4444)).getTextSize(), 0.01f);
		Screens.click(unknowns, "Cancel");
		RuntimeEnvironment.setQualifiers("+mdpi");
		FormScreen.settle(activity);

		// A stored "9:30" makes the picker open at hour 9. Setting it to 14:30 is saved in 12-hour
		// form as "02:30 PM".
		activity.appState.answers.put("t1", "9:30");
		Dialog time = FormScreen.tapForDialog(activity, 100, 115);
		assertEquals(9, (int) ((TimePicker) time.findViewById(999)).getHour());
		((TimePicker) time.findViewById(999)).setHour(14);
		((TimePicker) time.findViewById(999)).setMinute(30);
		time.findViewById(998).performClick();
		FormScreen.settle(activity);
		assertEquals("02:30 PM", activity.appState.answers.get("t1"));

		Dialog choice = FormScreen.tapForDialog(activity, 100, 185);
		Screens.click(choice, "A");
		FormScreen.settle(activity);
		assertEquals("A", activity.appState.answers.get("p1"));
		// The calculated field "calc" joins the pick "A" and the age 42 entered on F1 with "!".
		assertEquals("A!42", activity.appState.answers.get("calc"));

		Dialog note = FormScreen.tapForDialog(activity, 100, 255);
		((EditText) note.findViewById(1000)).setText("a note");
		note.findViewById(998).performClick();
		FormScreen.settle(activity);
		// The note is read back through resolveFieldValue rather than appState.answers.
		assertEquals("a note", AppUtils.resolveFieldValue(context, activity.appState, "n1", false));

		Dialog draw = FormScreen.tapForDialog(activity, 200, 445);
		Screens.sign(draw.findViewById(100));
		Screens.sign(draw.findViewById(100));
		Screens.click(draw, "Undo");
		Screens.click(draw, "Done");
		FormScreen.settle(activity);
		// After two strokes and one Undo, the stored signature splits on ";" into two parts.
		assertEquals(2, activity.appState.answers.get("sig1").split(";").length);
		Dialog draw2 = FormScreen.tapForDialog(activity, 200, 445);
		Screens.click(draw2, "Clear");
		Dialog confirm = Screens.waitForDialog(draw2, 5000);
		// Clearing needs this confirmation, and afterwards the stored value is the empty string.
		Screens.click(confirm, "Yes, clear");
		FormScreen.settle(activity);
		assertEquals("", activity.appState.answers.get("sig1"));

		FormScreen.tap(activity, 630, 730);
		FormScreen.settle(activity);
		// For a range of 10 to 20, the tap at y 730 sets the slider to 18. That is
		// (18-10)/(20-10), four fifths of the range.
		assertEquals("18", activity.appState.answers.get("slider_s1"));
		Bitmap page = FormScreen.form(activity).getBitmap();
		// Light gray marks the filled part. The fill starts at the bottom, so pixel (655, 900) is
		// gray, and the top of the fill lies between y 720 and y 740 in column 630.
		assertEquals("a tall slider fills from the bottom", Color.LTGRAY, page.getPixel(655, 900));
		assertTrue("18 of 10 to 20 fills four fifths", page.getPixel(630, 720) != Color.LTGRAY && page.getPixel(630, 740) == Color.LTGRAY);
		Screens.writePng(activity, null, new File("target/screens/form2.png"));
	}
}
