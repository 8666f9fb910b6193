/*
 * Drives the logged-in main screen of the Default activity under Robolectric: the subject list, a
 * subject's visit schedule, adding participants, visit-window checks, kiosk hand-over, the visit
 * group filter and the header buttons. Before each test a TestServer starts and a registered
 * activity is built and logged in; after each test the server is closed, so no server outlives its
 * test. The schedule helper rewrites the local visit rows so the Screening visit lies a chosen
 * number of days back before opening subject 1001, which makes the window checks depend on the
 * real clock. Tests click views found by text or id and pump the main looper through
 * Screens.waitUntil until the expected screen, dialog or database value appears.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * The Robolectric application; AppUtils reads and writes the app's database and files through
	 * it, so the SQL here sees what the activity sees.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private Default activity;

	/**
	 * The server is started first so that Flows.registered has a server to register against, and
	 * logging in comes only after registration.
	 */
	@Before
	public void loggedIn() throws Exception {
		server = TestServer.start(context);
		activity = Flows.registered();
		Flows.logIn(activity);
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * The activity's own window root, which Screens.findText searches; dialogs have their own
	 * windows and are not found through it.
	 */
	private View screen() {
		return activity.getWindow().getDecorView();
	}

	/** Opens subject 1001's schedule with its Screening visit done the given days ago. */
	private VisitScheduleFragment schedule(int screeningDaysAgo) throws Exception {
		// The L suffix makes the product a long: 30 days as int would be 2,592,000,000 ms, past
		// the int limit of 2,147,483,647. Worked example: 7 days ago is now minus 604,800,000 ms,
		// formatted as local date and time.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - screeningDaysAgo * 86400000L));
		// Every visit row of subject 1001 gets this start and an empty scheduled window; the test
		// later finds visit 2's window filled in once the schedule opens.
		AppUtils.execSql(context, "update tblsubjectvisit set actualstartdate=?, scheduledstartdate='', scheduledenddate='' where subjectid='1001'", start);
		// Visit 2 is left not started, so its window and lock state are what the tests look at.
		AppUtils.execSql(context, "update tblsubjectvisit set actualstartdate='' where studyvisitid='2'");
		Screens.findText(screen(), "1001").performClick();
		// && binds tighter than ||, so "fragment f3 attached, view 30000 present and its text
		// holds Week" is one alternative beside the two plain label checks.
		Screens.waitUntil(() -> Screens.findText(screen(), "Week 1") != null || Screens.findText(screen(), "Week<br>1") != null
				|| activity.getFragmentManager().findFragmentByTag("f3") != null && activity.findViewById(30000) != null
				&& ((android.widget.TextView) activity.findViewById(30000)).getText().toString().contains("Week"), 5000);
		// Null if no fragment carries the tag "f3".
		return (VisitScheduleFragment) activity.getFragmentManager().findFragmentByTag("f3");
	}

	/**
	 * The cast throws ClassCastException if view 20000's background is not a ColorDrawable.
	 */
	private int rowColour() {
		return ((ColorDrawable) activity.findViewById(20000).getBackground()).getColor();
	}

	@Test
	public void subjectOpensItsScheduleWithTheVisitWindow() throws Exception {
		schedule(7);
		Screens.writePng(activity, null, new File("target/screens/schedule.png"));
		// Compares the full ARGB value, alpha included, so a colour with another alpha fails.
		assertEquals(0xFF4CAF50, rowColour());
		String windowStart = AppUtils.queryString("select scheduledstartdate from tblsubjectvisit where studyvisitid='2'", context);
		// With Screening 7 days back, visit 2's window is expected to open yesterday at 09:00:00;
		// yesterday is computed as now minus 86,400,000 ms.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L)) + " 09:00:00", windowStart);
		assertNull("no placeholder row after Week 1", activity.findViewById(1001));
		String[] titles = { "Visit", "Start", "End", "Status" };
		// Only x (index 0) is compared, so each header title must share its left edge with the
		// grandparent of that column's view (ids 30000 to 30003); vertical position is not
		// checked.
		for (int column = 0; column < 4; column++) {
			int[] title = new int[2], cell = new int[2];
			Screens.findText(screen(), titles[column]).getLocationOnScreen(title);
			((View) activity.findViewById(30000 + column).getParent().getParent()).getLocationOnScreen(cell);
			assertEquals(titles[column] + " over its column", cell[0], title[0]);
		}
	}

	@Test
	public void addParticipantRefusesADuplicateId() throws Exception {
		Screens.findText(screen(), "Add Participant").performClick();
		NoteEditDialog add = (NoteEditDialog) Screens.waitForDialog(null, 2000);
		((EditText) add.findViewById(1000)).setText("2001");
		Screens.click(add, "OK");
		Screens.waitUntil(() -> Screens.findText(screen(), "2001") != null, 5000);
		// The new subject is stored with localnew 1, the flag SyncTest relies on for rows still to
		// be sent.
		assertEquals("1", AppUtils.queryString("select localnew from tblsubject where subjectid='2001'", context));
		Screens.findText(screen(), "Add Participant").performClick();
		// Passing the first dialog makes the wait skip it, so the earlier, already closed dialog
		// cannot pass for the new one.
		NoteEditDialog again = (NoteEditDialog) Screens.waitForDialog(add, 2000);
		((EditText) again.findViewById(1000)).setText("2001");
		Screens.click(again, "OK");
		// The duplicate ends in this toast instead of a second row.
		assertEquals("Record with ID 2001 already exists", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void earlyVisitShowsItsWindowAndLateOneAsksForAReason() throws Exception {
		// Screening today, so visit 2 is not yet in its window.
		VisitScheduleFragment f3 = schedule(0);
		// The row id maps to a subject visit value that ends with "lock" while the visit cannot be
		// started yet.
		assertTrue(f3.rowSubjectVisitIds.get(1000).endsWith("lock"));
		activity.findViewById(1000).performClick();
		Dialog note = Screens.waitForDialog(null, 2000);
		assertNotNull(Screens.findText(note.getWindow().getDecorView(), "Note"));

		Screens.findText(screen(), "Back").performClick();
		// Waiting for view 30000 to disappear makes sure the old schedule is gone, so the next
		// schedule call cannot succeed on its stale views.
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("SUBJECTLIST") && activity.findViewById(30000) == null, 5000);
		// Thirty days back puts visit 2 past its window, so the click asks for a reason instead of
		// showing a note.
		schedule(30);
		activity.findViewById(1000).performClick();
		ReasonDialog reason = (ReasonDialog) Screens.waitForDialog(note, 2000);
		((EditText) reason.findViewById(1000)).setText("Came late");
		// The reason dialog takes a drawn signature on view 3000 besides the typed reason.
		Screens.sign(reason.findViewById(3000));
		Screens.writePng(activity, reason, new File("target/screens/reason.png"));
		Screens.click(reason, "OK");
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("SVSNEW"), 5000);
		// The override reason typed above must appear in the logged event text.
		assertTrue(Screens.eventsText(context).contains("Out of Window Soft Check override for user: alice, reason: Came late"));
		assertEquals("2", AppUtils.queryString("select status from tblsubjectvisit where studyvisitid='2'", context));
	}

	@Test
	public void longPressShowsTheOverrideSummary() throws Exception {
		schedule(7);
		activity.findViewById(1000).performLongClick();
		Dialog note = Screens.waitForDialog(null, 5000);
		assertNotNull(Screens.findText(note.getWindow().getDecorView(), "1001"));
		Screens.click(note, "OK");
		Screens.findText(screen(), "Back").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("SUBJECTLIST"), 5000);
	}

	@Test
	public void visitGroupFilterHidesTheOtherGroups() throws Exception {
		schedule(7);
		Screens.findText(screen(), "Change group").performClick();
		Dialog groups = Screens.waitForDialog(null, 2000);
		Screens.click(groups, "Main");
		// The first wait only proves the filter is set; the row may still be visible, hence the
		// second wait for it to become GONE.
		Screens.waitUntil(() -> activity.appState.visitGroupFilter.equals("Main") && activity.findViewById(1000) != null, 5000);
		Screens.waitUntil(() -> activity.findViewById(1000).getVisibility() == View.GONE, 5000);
	}

	@Test
	public void kioskVisitIsHandedOverWithPasswordAndPin() throws Exception {
		// Marks visit 2 as password protected in the in-memory study before the schedule is built,
		// so clicking it starts the hand-over.
		activity.appState.study.visits.get("2").entries.put("passwordprotected", "1");
		schedule(7);
		// The PIN typed later must match this value.
		activity.appState.pin = "1001-";
		activity.findViewById(1000).performClick();
		Dialog handOver = Screens.waitForDialog(null, 2000);
		Screens.click(handOver, "OK, enter kiosk mode");
		NoteEditDialog password = (NoteEditDialog) Screens.waitForDialog(handOver, 5000);
		((EditText) password.findViewById(1000)).setText("alice123");
		Screens.click(password, "OK");
		NoteEditDialog pin = (NoteEditDialog) Screens.waitForDialog(password, 2000);
		((EditText) pin.findViewById(1000)).setText("1001-");
		Screens.click(pin, "OK");
		// After password and PIN a second hand-over prompt shows, and only its confirmation enters
		// kiosk mode.
		Dialog again = Screens.waitForDialog(pin, 2000);
		Screens.click(again, "OK, enter kiosk mode");
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("SVSNEW"), 5000);
		assertTrue(activity.appState.kioskMode);
		assertTrue(Screens.eventsText(context).contains("Successful subject auth to a kiosk visit"));
	}

	@Test
	public void headerButtonsAndMenuAct() throws Exception {
		Screens.findText(screen(), "Recent Visits").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("RECENTVISITS"), 5000);
		Screens.findText(screen(), "Reports").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("REPORTS"), 5000);
		Screens.findText(screen(), "Sync").performClick();
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SyncDialog, 5000);
		ShadowDialog.getLatestDialog().dismiss();
		Screens.findText(screen(), "Log Out").performClick();
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog, 5000);
		// After Log Out the login dialog shows, the app state is logged out and the header no
		// longer offers Add Participant.
		assertTrue(!activity.appState.loggedIn);
		assertNull("the header is empty", Screens.findText(screen(), "Add Participant"));
		Screens.writePng(activity, ShadowDialog.getLatestDialog(), new File("target/screens/logged-out.png"));
	}
}
