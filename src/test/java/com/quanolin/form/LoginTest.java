/*
 * Tests the login dialog of a registered device. Each test gets a fresh test server, and @Before
 * registers the device through Flows, which leaves the login showing. Tests cover a good login
 * with study and site choice, bad credentials and expired access, backing out of the study or site
 * picker, the Sync button, and service commands typed into the user field. logIn fills the two
 * fields, presses the login button and returns the next dialog that appears.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private Default activity;

	@Before
	public void registeredDeviceShowsLogin() throws Exception {
		server = TestServer.start(context);
		activity = Flows.registered();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private LoginDialog loginShown() throws Exception {
		Screens.waitUntil(() -> showingLogin() != null, 5000);
		return showingLogin();
	}

	/**
	 * Searches all shown dialogs for one that is still visible, because after a failed login the
	 * dialog to use may not be the newest.
	 */
	private static LoginDialog showingLogin() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof LoginDialog && d.isShowing())
				return (LoginDialog) d;
		return null;
	}

	private Dialog logIn(String user, String password) throws Exception {
		LoginDialog login = loginShown();
		((EditText) login.findViewById(1000)).setText(user);
		((EditText) login.findViewById(2000)).setText(password);
		login.findViewById(1003).performClick();
		// Returns whatever follows the login: the study list on success, another login dialog for
		// a wrong password, or a user picker for an unknown name.
		return Screens.waitForDialog(login, 5000);
	}

	@Test
	public void loginThenStudyAndSiteOpenTheMainScreen() throws Exception {
		Dialog studies = logIn("alice", "alice123");
		assertTrue(Screens.findText(studies.getWindow().getDecorView(), "Select study") != null);
		// The last user name is saved in settings under "lastuser".
		assertEquals("alice", AppUtils.getSetting(context, null, "lastuser", "test", false));
		Screens.click(studies, "Demo Study");
		Dialog sites = Screens.waitForDialog(studies, 2000);
		Screens.click(sites, "Site One");
		assertTrue(activity.appState.loggedIn);
		assertEquals("1", activity.appState.siteId);
		Screens.waitUntil(() -> Screens.eventsText(context).contains("User login ok: alice, Site One, Demo Study"), 5000);
	}

	@Test
	public void wrongPasswordUnknownUserAndExpiredAccessDoNotLogIn() throws Exception {
		LoginDialog again = (LoginDialog) logIn("alice", "wrong");
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		// The new login dialog after a failed try keeps the typed user name.
		assertEquals("alice", ((EditText) again.findViewById(1000)).getText().toString());

		Dialog picker = logIn("zed", "x");
		// An unknown user name brings up a picker of known users. Choosing "bob" writes that name
		// into the login dialog's user field.
		assertTrue(Screens.findText(picker.getWindow().getDecorView(), "bob") != null);
		Screens.click(picker, "bob");
		assertEquals("bob", ((EditText) again.findViewById(1000)).getText().toString());

		// Gives every access row a past expiration date, so correct credentials now fail with the
		// expiry toast.
		AppUtils.execSql(context, "update tbluseraccess set expirationdate='2020-01-01 00:00:00'");
		logIn("bob", "bob123");
		assertEquals("Your access has expired", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelFromStudyOrSiteGoesBackToLogin() throws Exception {
		Dialog studies = logIn("alice", "alice123");
		Screens.click(studies, "Close");
		Dialog studies2 = logIn("alice", "alice123");
		Screens.click(studies2, "Demo Study");
		Dialog sites = Screens.waitForDialog(studies2, 2000);
		Screens.click(sites, "Close");
		loginShown();
		// Closing the site picker returns to the login and clears the chosen study's token.
		assertEquals("", activity.appState.studyToken);
	}

	@Test
	public void syncButtonOpensSync() throws Exception {
		LoginDialog login = loginShown();
		login.findViewById(1004).performClick();
		assertTrue(Screens.waitForDialog(login, 2000) instanceof SyncDialog);
	}

	@Test
	public void serviceCommandsAndDescriptionLink() throws Exception {
		// A user name with the "ness:" prefix runs a service command instead of logging in.
		// "whatistime" resets the time check, and "export" writes studyinfo.xab under the storage
		// root.
		LoginDialog login = loginShown();
		((EditText) login.findViewById(1000)).setText("ness:whatistime");
		login.findViewById(1003).performClick();
		assertEquals("time check reset", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(1000)).setText("ness:export");
		login.findViewById(1003).performClick();
		assertTrue(new File(AppUtils.getSdRoot(context, false) + "/studyinfo.xab").exists());
		// View 300023 opens the study description link in a browser activity.
		login.findViewById(300023).performClick();
		assertEquals("https://www.survey-portal.example/dash?sc=gp", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}
}
