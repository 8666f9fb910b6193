/*
 * Exercises registration and sync against a TestServer started before and closed after each test:
 * registration by code and through the web page, refusal of blank and unknown codes, sending new
 * rows up and bringing data down, a retried multi-part download, device wipe and server-key change
 * through the Reformat PIN prompt, and the app-update prompt. Files under server.state are read to
 * check what the server received, or edited to change what it serves. Sync outcome is read from
 * SyncDialog's progressMessage, showCloseButton and showRetryButton once Flows.waitForSyncEnd
 * returns.
 */
package com.quanolin.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;

	@Before
	public void startServer() throws Exception {
		server = TestServer.start(context);
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void registrationBringsStudyUsersAndSubjects() throws Exception {
		Flows.registered();
		assertTrue(AppUtils.isRegistered(context));
		// Registration must bring two users, the single subject 1001 and the form file F1 for
		// STUDY_1.
		assertEquals("2", AppUtils.queryString("select count(1) from tbluser", context));
		assertEquals("1001", AppUtils.queryString("select subjectid from tblsubject", context));
		assertTrue(new File(AppUtils.getMasterRoot(context) + "/STUDY_1/F1.xab").exists());
	}

	@Test
	public void webRegistrationPageGivesTheCode() throws Exception {
		// The registration page address is the server's sync URL with "/sync" replaced by
		// "/register".
		AppUtils.saveSetting(context, "regpageurl", server.url.replace("/sync", "/register"));
		Default activity = Flows.start();
		Dialog splash = ShadowDialog.getLatestDialog();
		Screens.click(splash, "Sync");
		DialogWeb web = (DialogWeb) Screens.waitForDialog(splash, 5000);
		// Fetches the JavaScript interface the web view 300025 exposes as "androidapp" and calls
		// rgo with the code, as the page would.
		DialogWeb.WebViewJavaScriptInterface page = (DialogWeb.WebViewJavaScriptInterface) shadowOf((WebView) web.findViewById(300025)).getJavascriptInterface("androidapp");
		page.rgo("DEMO-1234");
		SyncDialog sync = (SyncDialog) Screens.waitForDialog(web, 5000);
		Flows.waitForSyncEnd(sync);
		assertTrue(AppUtils.isRegistered(context));
	}

	@Test
	public void registrationRefusesBlankAndUnknownCodes() throws Exception {
		Default activity = Flows.start();
		Dialog splash = ShadowDialog.getLatestDialog();
		Screens.click(splash, "Sync");
		SyncDialog sync = (SyncDialog) Screens.waitForDialog(splash, 5000);
		// With the code field empty the click only shows a toast and starts no sync.
		sync.findViewById(997).performClick();
		assertEquals("Reg code can't be blank", ShadowToast.getTextOfLatestToast());
		((EditText) sync.findViewById(100)).setText("NOPE-0000");
		sync.findViewById(997).performClick();
		Flows.waitForSyncEnd(sync);
		// An unknown code does run a sync, which ends with a message containing "not known" and
		// leaves the device unregistered.
		assertTrue(sync.progressMessage, sync.progressMessage.contains("not known"));
		assertFalse(AppUtils.isRegistered(context));
	}

	@Test
	public void syncSendsNewRowsUpAndBringsDataDown() throws Exception {
		Default activity = Flows.registered();
		// Flagged localnew 1 so sync sends it; afterwards the server's subjects file holds 2002
		// and the local table has two subjects.
		AppUtils.execSql(context, "insert into tblsubject (subjectid,siteid,active,lastupdate,localnew) values ('2002','1','1','2026-12-16 10:00:00','1')");
		activity.simulateSyncButtonPush("test");
		SyncDialog sync = (SyncDialog) ShadowDialog.getLatestDialog();
		Flows.waitForSyncEnd(sync);
		assertTrue(sync.progressMessage, sync.showCloseButton);
		assertTrue(new String(Files.readAllBytes(new File(server.state, "data/subjects.xml").toPath())).contains("2002"));
		assertEquals("2", AppUtils.queryString("select count(1) from tblsubject", context));
	}

	@Test
	public void retriedDownloadKeepsThePartsAlreadyFetched() throws Exception {
		Default activity = Flows.registered();
		// a 100 KB recording in the Screening visit goes up and comes back, so the reply has two parts
		File audio = new File(AppUtils.getMasterRoot(context) + "/STUDY_1/SITE_1/SUBJECT_1001/SV_1/audio/1_1_p0_1.3gp");
		audio.getParentFile().mkdirs();
		byte[] sound = new byte[100000];
		// Seed 1 gives fixed bytes, compared after the round trip.
		new Random(1).nextBytes(sound);
		Files.write(audio.toPath(), sound);
		// Marking the visit and subject as new makes sync send them, and the recording with them.
		AppUtils.execSql(context, "update tblsubjectvisit set localnew='1' where subjectvisitid='1'");
		AppUtils.execSql(context, "update tblsubject set localnew='1' where subjectid='1001'");
		activity.simulateSyncButtonPush("test");
		SyncDialog sync = (SyncDialog) ShadowDialog.getLatestDialog();
		File[] second = new File[1];
		// Waits up to 30 s for reply part 2 to be ready; renaming it away makes fetching part 2
		// fail.
		Screens.waitUntil(() -> (second[0] = readyReplyPart(2)) != null, 30000);
		File held = new File(second[0].getPath() + ".held");
		assertTrue(second[0].renameTo(held));
		Flows.waitForSyncEnd(sync);
		// The failed sync offers Retry and names part 2 in its message.
		assertTrue(sync.progressMessage, sync.showRetryButton && sync.progressMessage.contains("retrieving part 2"));
		assertTrue(held.renameTo(second[0]));
		Screens.click(sync, "Retry");
		Flows.waitForSyncEnd(sync);
		assertTrue(sync.progressMessage, sync.showCloseButton);
		// The recording that came back through the retried download matches the written bytes
		// exactly.
		assertArrayEquals(sound, Files.readAllBytes(audio.toPath()));
	}

	/** The server's reply part of that number, once the reply is ready (its status written), or null. */
	private File readyReplyPart(int number) {
		File[] replies = new File(server.state, "replies").listFiles();
		for (File reply : replies == null ? new File[0] : replies)
			for (File part : reply.listFiles())
				if (part.getName().endsWith(String.format("_sub%03d.part", number)) && new File(reply, "status.txt").exists())
					return part;
		return null;
	}

	@Test
	public void reformatWithThePinWipesTheDevice() throws Exception {
		Default activity = Flows.registered();
		activity.showSyncDialog(false, "", "test", false, "", false, false);
		SyncDialog sync = (SyncDialog) ShadowDialog.getLatestDialog();
		sync.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Screens.click(sync, "Reformat");
		NoteEditDialog pin = (NoteEditDialog) Screens.waitForDialog(sync, 2000);
		((EditText) pin.findViewById(1000)).setText("DEMO-1234");
		Screens.click(pin, "OK");
		Dialog confirm = Screens.waitForDialog(pin, 2000);
		Screens.click(confirm, "Yes, Erase Tablet Database and Reset App");
		assertFalse(AppUtils.isRegistered(context));
		// After the wipe the device is unregistered, the master data folder is gone and the
		// activity finishes.
		assertFalse(new File(AppUtils.getMasterRoot(context)).exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serverKeyIsChangedFromThePinDialog() throws Exception {
		Default activity = Flows.start();
		activity.showSyncDialog(false, "", "test", false, "", false, false);
		SyncDialog sync = (SyncDialog) ShadowDialog.getLatestDialog();
		sync.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Screens.click(sync, "Reformat");
		NoteEditDialog pin = (NoteEditDialog) Screens.waitForDialog(sync, 2000);
		((EditText) pin.findViewById(1000)).setText("serverkey");
		Screens.click(pin, "OK");
		NoteEditDialog key = (NoteEditDialog) Screens.waitForDialog(pin, 2000);
		((EditText) key.findViewById(1000)).setText("abc");
		Screens.click(key, "OK");
		assertEquals("abc", AppUtils.getServerKey(context));
	}

	@Test
	public void newerAppVersionLeadsToTheStore() throws Exception {
		// Raises the app version in the server's study file before registering, so registration
		// sees a newer version.
		Files.write(new File(server.state, "data/study.xml").toPath(), new String(Files.readAllBytes(new File(server.state, "data/study.xml").toPath()))
				.replace("appversion=\"2.122\"", "appversion=\"2.200\"").getBytes());
		Default activity = Flows.start();
		SyncDialog sync = Flows.register(activity, "DEMO-1234");
		Dialog prompt = Screens.waitForDialog(sync, 5000);
		Screens.click(prompt, "Update App");
		Intent store = shadowOf(activity).getNextStartedActivity();
		// Update App starts an activity whose data is a store details URI for this package.
		assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
	}
}
