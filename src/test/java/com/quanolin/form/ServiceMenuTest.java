/*
 * Tests the Service menu, opened by the "Service" header button, and what it leads to: zipping
 * screenshots, shutdown, annotations, the Auto-Documentator, audit viewing and mock time; it also
 * covers queries and the clock check. loggedIn is not a @Before: tests that need the main screen
 * call it, others open a form directly, start the app with Flows.start or call AppUtils without
 * any activity, so stopServer has to allow a null server. The shown and showing helpers take the
 * newest showing dialog of a class, and serviceMenu waits for a ChoiceDialog newer than the latest
 * dialog seen before the click. File results are read from the app's storage folders and from the
 * server's state folder.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceMenuTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private Default activity;

	/** Registers against the sample server and logs alice in to the main screen. */
	private void loggedIn() throws Exception {
		server = TestServer.start(context);
		activity = Flows.registered();
		Flows.logIn(activity);
	}

	@After
	public void stopServer() {
		// Tests that call AppUtils only never start a server, so it stays null.
		if (server != null)
			server.close();
	}

	private View screen() {
		return activity.getWindow().getDecorView();
	}

	/** The showing dialog of the given class, once one shows. */
	private static <T extends Dialog> T shown(Class<T> type, long millis) throws Exception {
		Screens.waitUntil(() -> showing(type) != null, millis);
		// Scans the list again after the wait has succeeded and returns what that scan finds.
		return showing(type);
	}

	private static <T extends Dialog> T showing(Class<T> type) {
		// Scanning from the end makes the most recently shown dialog win; dialogs no longer
		// showing are passed over even when their class matches.
		List<Dialog> dialogs = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing())
				return type.cast(dialogs.get(i));
		return null;
	}

	/** Presses a header button and waits for the dialog it opens. */
	private ChoiceDialog serviceMenu() throws Exception {
		// Remembering the latest dialog before the click keeps a menu left open earlier from
		// passing for the new one.
		Dialog before = ShadowDialog.getLatestDialog();
		Screens.findText(screen(), "Service").performClick();
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ChoiceDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		return (ChoiceDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Uses the real clock, not the app's mock offset. Worked example: day(1) is tomorrow's date as
	 * yyyy-MM-dd, now plus 86,400,000 ms.
	 */
	private static String day(int offsetDays) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	private String eventsShown() throws Exception {
		EventsDialog events = shown(EventsDialog.class, 5000);
		// The dialog can show before its text is filled, so the wait also requires non-empty text
		// in view 1000.
		Screens.waitUntil(() -> events.findViewById(1000) != null && ((TextView) events.findViewById(1000)).getText().length() > 0, 5000);
		return ((TextView) events.findViewById(1000)).getText().toString();
	}

	@Test
	public void serviceMenuZipsTheScreenshotsAndShutsDown() throws Exception {
		loggedIn();
		// Two page files in folder F1 under the storage directory are expected in the zip under
		// autodoc/F1.
		String folder = AppUtils.storageDir(context, true) + "/F1";
		AppUtils.writeTextFile(context, "page one", folder + "/F1_strings_pg001.txt", false, false);
		AppUtils.writeTextFile(context, "page two", folder + "/F1_strings_pg002.txt", false, false);

		ChoiceDialog menu = serviceMenu();
		Screens.writePng(activity, menu, new File("target/screens/service-menu.png"));
		for (String entry : new String[] { "View Audit", "Mock Time", "Zip Screenshots", "Shutdown" })
			assertNotNull(entry, Screens.findText(menu.getWindow().getDecorView(), entry));
		// On the main screen the menu has no Auto-Documentator entry; the form test below finds it
		// there.
		assertNull(Screens.findText(menu.getWindow().getDecorView(), "Auto-Documentator"));

		Screens.click(menu, "Zip Screenshots");
		File[] zips = new File[1];
		Screens.waitUntil(() -> {
			// Exactly one matching zip must exist and the progress dialog must be hidden; a second
			// zip in the folder keeps the wait failing.
			File[] found = new File(AppUtils.getSdRoot(context, false)).listFiles((d, n) -> n.startsWith("screenshots_") && n.endsWith(".zip"));
			zips[0] = found != null && found.length == 1 ? found[0] : null;
			return zips[0] != null && !activity.progressDialog.isShowing();
		}, 5000);
		try (ZipFile zip = new ZipFile(zips[0])) {
			assertNotNull(zip.getEntry("autodoc/F1/F1_strings_pg001.txt"));
			assertNotNull(zip.getEntry("autodoc/F1/F1_strings_pg002.txt"));
		}

		Screens.click(serviceMenu(), "Shutdown");
		// Shutdown finishes the activity straight away, with no further confirmation to click.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void formEntriesAnnotateDocumentAndSubmit() throws Exception {
		server = TestServer.start(context);
		// Opens the Week 1 form directly instead of logging in; the menu then offers form entries.
		activity = FormScreen.openWeekOneForm(context);
		ChoiceDialog menu = serviceMenu();
		Screens.writePng(activity, menu, new File("target/screens/service-menu-form.png"));
		Screens.click(menu, "Annotations On");
		FormScreen.settle(activity);
		assertTrue(activity.appState.annotationsOn);
		Screens.writePng(activity, null, new File("target/screens/form-annotated.png"));
		Screens.click(serviceMenu(), "Annotations Off");
		FormScreen.settle(activity);
		assertFalse(activity.appState.annotationsOn);

		Screens.click(serviceMenu(), "Auto-Documentator");
		Screens.click(shown(ChoiceDialog.class, 2000), "Document every page of this form");
		File folder = new File(AppUtils.storageDir(context, false) + "/F1");
		// Two pages times three files each (unannotated image, annotated image, strings text)
		// gives the six files waited for, up to 30 s.
		Screens.waitUntil(() -> folder.list() != null && folder.list().length == 6, 30000);
		FormScreen.settle(activity);
		for (String page : new String[] { "001", "002" })
			for (String kind : new String[] { "_unannotated_pg" + page + ".png", "_annotated_pg" + page + ".png", "_strings_pg" + page + ".txt" })
				assertTrue(kind, new File(folder, "Demo_Form_F1" + kind).length() > 0);
		Files.copy(new File(folder, "Demo_Form_F1_annotated_pg002.png").toPath(), new File("target/screens/autodoc-annotated-pg002.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Documenting ends back on page index "0" with annotations off, whatever state it passed
		// through.
		assertEquals("0", activity.appState.pageIndex);
		assertFalse(activity.appState.annotationsOn);
		// Deleting the page 001 files leaves three; the wait for six again shows the run writes
		// the missing page's files anew.
		for (File f : folder.listFiles((d, n) -> n.contains("_pg001")))
			f.delete();
		Screens.click(serviceMenu(), "Auto-Documentator");
		Screens.click(shown(ChoiceDialog.class, 2000), "Document every page of this form");
		Screens.waitUntil(() -> folder.list().length == 6 && "0".equals(activity.appState.pageIndex), 30000);
		FormScreen.settle(activity);

		Screens.click(serviceMenu(), "Zip Screenshots");
		// With no file to watch here, the wait requires the progress dialog hidden and at least
		// one second passed since the click.
		long zipped = System.currentTimeMillis() + 1000;
		Screens.waitUntil(() -> !activity.progressDialog.isShowing() && System.currentTimeMillis() > zipped, 5000);
		FormScreen.settle(activity);
		// A tap at 120,105 on the form opens a dialog, which is cancelled so the form is left
		// unchanged.
		Screens.click(FormScreen.tapForDialog(activity, 120, 105), "Cancel");
		FormScreen.settle(activity);

		Screens.click(serviceMenu(), "Submit currently loaded form now");
		// Submitting F1 moves the app on to form F2.
		Screens.waitUntil(() -> "F2".equals(activity.appState.formId), 10000);
		// The visit's forms.xab must record F1, iteration 1, as required with status 1.
		assertTrue(AppUtils.readTextFile(context, AppUtils.getVisitDir(context, activity.appState, activity.appState.subjectVisitId) + "/forms.xab", true)
				.contains("surveyid=\"F1\" itr=\"1\" required=\"1\" status=\"1\""));
	}

	@Test
	public void auditShowsTodaysEventsAndMockTimeMovesTheAppsDates() throws Exception {
		loggedIn();
		// The login event is awaited first so the audit cannot open before it is written.
		Screens.waitUntil(() -> Screens.eventsText(context).contains("User login ok"), 5000);
		Screens.click(serviceMenu(), "View Audit");
		String events = eventsShown();
		Screens.writePng(activity, showing(EventsDialog.class), new File("target/screens/audit.png"));
		assertTrue(events, events.contains(day(0)) && events.contains("User login ok: alice, Site One, Demo Study"));
		Screens.click(showing(EventsDialog.class), "OK");

		Screens.click(serviceMenu(), "Mock Time");
		TimeShiftDialog mock = shown(TimeShiftDialog.class, 2000);
		Screens.click(mock, "+1 Day");
		Screens.click(mock, "+6 hours");
		Screens.click(mock, "-6 hours");
		Screens.writePng(activity, mock, new File("target/screens/mock-time.png"));
		assertEquals("Add this many days to the system time: 1", ((TextView) mock.findViewById(100)).getText().toString());
		Screens.click(mock, "Close");
		// Net shift is +1 day +6 h -6 h = 1 day = 24 × 60 = 1440 minutes, matching the "1" days
		// shown in the label.
		assertEquals(1440, activity.appState.timeOffsetMinutes);

		Screens.findText(screen(), "Add Participant").performClick();
		NoteEditDialog add = shown(NoteEditDialog.class, 2000);
		((EditText) add.findViewById(1000)).setText("3001");
		Screens.click(add, "OK");
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("VISITSCHEDULE") && "3001".equals(activity.appState.subjectId), 5000);
		// A subject added under the shifted clock gets a visit start dated tomorrow.
		assertTrue(AppUtils.queryString("select actualstartdate from tblsubjectvisit where subjectid='3001' and actualstartdate<>''", context).startsWith(day(1)));

		Screens.click(serviceMenu(), "View Audit");
		events = eventsShown();
		// The audit now shows events of the shifted day: the new subject appears while today's
		// login line does not.
		assertTrue(events, events.contains(day(1) + " ") && events.contains("subject 3001") && !events.contains("User login ok"));
	}

	@Test
	public void queryIsRaisedOnASubjectFilteredByStatusAndSentWithSync() throws Exception {
		loggedIn();
		// The permission check with arguments "2" and "1" must refuse.
		assertFalse("bob may not raise queries", AppUtils.canCreateQuery(context, "2", "1"));
		Screens.findText(screen(), "Queries").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("QUERIES") && Screens.findText(screen(), "New Query") != null, 5000);
		Screens.findText(screen(), "New Query").performClick();
		ChoiceDialog subjects = shown(ChoiceDialog.class, 2000);
		Screens.click(subjects, "1001");
		NoteEditDialog text = shown(NoteEditDialog.class, 2000);
		((EditText) text.findViewById(1000)).setText("Weight & height at Screening look too high");
		Screens.click(text, "OK");
		// The header count going to one shows the query was saved and listed.
		Screens.waitUntil(() -> Screens.findText(screen(), "Queries (1)") != null, 5000);
		Screens.writePng(activity, null, new File("target/screens/queries.png"));
		// The new row is open (resolvestatus 0), from user id 1 and flagged localnew 1 until sync
		// sends it.
		assertEquals("1", AppUtils.queryString("select localnew from tblquery where subjectid='1001' and querytitle='Weight & height at Screening look too high' and resolvestatus='0' and fromuserid='1'", context));

		// The filter button's label tracks the current filter: Resolved hides the open query, Open
		// shows it again.
		Screens.findText(screen(), "Status: All").performClick();
		Screens.click(shown(ChoiceDialog.class, 2000), "Resolved");
		Screens.waitUntil(() -> Screens.findText(screen(), "Queries (0)") != null, 5000);
		Screens.findText(screen(), "Status: Resolved").performClick();
		Screens.click(shown(ChoiceDialog.class, 2000), "Open");
		Screens.waitUntil(() -> Screens.findText(screen(), "Queries (1)") != null, 5000);

		Screens.findText(screen(), "Sync").performClick();
		SyncDialog sync = shown(SyncDialog.class, 5000);
		Flows.waitForSyncEnd(sync);
		assertTrue(sync.progressMessage, sync.showCloseButton);
		// The server keeps the title as XML, so the ampersand arrives escaped; parsing the
		// uploaded file gives the raw title back.
		assertTrue(new String(Files.readAllBytes(new File(server.state, "data/subjects.xml").toPath())).contains("Weight &amp; height at Screening look too high"));
		Element sent = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(server.lastUploaded("queryinfo.xml"))).getElementsByTagName("tblquery").item(0);
		assertEquals("Weight & height at Screening look too high", sent.getAttribute("querytitle"));
		// After a successful sync the local row is no longer flagged as new.
		assertEquals("0", AppUtils.queryString("select localnew from tblquery where subjectid='1001'", context));
	}

	@Test
	public void queryStatusFilterKeepsTheSitesOpenOrResolvedQueries() throws Exception {
		// Five rows: a resolved at site 1, b open at site 1, c with blank status at site 1, d at
		// site 2, e inactive. "All" gives c,b,a: site 2 and inactive rows drop out and newer
		// create dates come first; "Open" keeps blank c with b; "Resolved" keeps only a.
		AppUtils.execSql(context, "insert into tblquery (queryid,siteid,subjectid,resolvestatus,querycreatedate,active) values ('a','1','1001','1','2026-01-01 10:00:00','1')");
		AppUtils.execSql(context, "insert into tblquery (queryid,siteid,subjectid,resolvestatus,querycreatedate,active) values ('b','1','1001','0','2026-01-02 10:00:00','1')");
		AppUtils.execSql(context, "insert into tblquery (queryid,siteid,subjectid,resolvestatus,querycreatedate,active) values ('c','1','1002','','2026-01-03 10:00:00','1')");
		AppUtils.execSql(context, "insert into tblquery (queryid,siteid,subjectid,resolvestatus,querycreatedate,active) values ('d','2','2001','0','2026-01-04 10:00:00','1')");
		AppUtils.execSql(context, "insert into tblquery (queryid,siteid,subjectid,resolvestatus,querycreatedate,active) values ('e','1','1001','0','2026-01-05 10:00:00','0')");
		assertEquals("c,b,a", ids(AppUtils.listQueries(context, "1", "All")));
		assertEquals("c,b", ids(AppUtils.listQueries(context, "1", "Open")));
		assertEquals("a", ids(AppUtils.listQueries(context, "1", "Resolved")));
	}

	/**
	 * Joins the queryid values with commas in list order, so the assertions check the order too.
	 */
	private static String ids(List<ValueMap> rows) {
		StringBuilder s = new StringBuilder();
		for (ValueMap row : rows)
			s.append(s.length() > 0 ? "," : "").append(row.entries.get("queryid"));
		return s.toString();
	}

	@Test
	public void clockTurnedBackShowsTheViolationAndOkExits() throws Exception {
		// A last-seen time one day ahead makes the real clock look turned back.
		String future = String.valueOf(System.currentTimeMillis() + 86400000L);
		AppUtils.saveSetting(context, "lastseentime", future);
		activity = Flows.start();
		InfoDialog violation = shown(InfoDialog.class, 6000);
		Screens.writePng(activity, violation, new File("target/screens/time-travel.png"));
		assertTrue(violation.callback instanceof TimeTravelViolationListener);
		Screens.click(violation, "OK");
		assertTrue(activity.isFinishing());
		// The stored time stays the future value; starting the app did not overwrite it with the
		// earlier real time.
		assertEquals(future, AppUtils.getSetting(context, null, "lastseentime", "test", false));
	}

	@Test
	public void clockCheckAllowsTheToleranceRemembersTheLatestTimeAndIsReset() throws Exception {
		// Worked sequence: now is accepted and stored; 9 minutes back is accepted but the stored
		// value stays now, the highest seen; 11 minutes back is refused; one hour ahead is
		// accepted, so now is then refused as an hour back; after resetTimeCheck a day back is
		// accepted and stored.
		long now = System.currentTimeMillis();
		assertTrue(AppUtils.checkClock(context, now));
		assertEquals(String.valueOf(now), AppUtils.getSetting(context, null, "lastseentime", "test", false));
		assertTrue(AppUtils.checkClock(context, now - 9 * 60000L));
		assertEquals(String.valueOf(now), AppUtils.getSetting(context, null, "lastseentime", "test", false));
		assertFalse(AppUtils.checkClock(context, now - 11 * 60000L));
		assertTrue(AppUtils.checkClock(context, now + 3600000L));
		assertFalse(AppUtils.checkClock(context, now));
		AppUtils.resetTimeCheck(context);
		assertTrue(AppUtils.checkClock(context, now - 86400000L));
		assertEquals(String.valueOf(now - 86400000L), AppUtils.getSetting(context, null, "lastseentime", "test", false));
	}
}
