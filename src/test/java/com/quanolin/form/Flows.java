package com.quanolin.form;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The steps a user takes to reach a job, shared by the tests. */
final class Flows {
	private Flows() {
	}

	/** Starts the app and waits for the splash. */
	static Default start() throws Exception {
		Default activity = Robolectric.buildActivity(Default.class).setup().get();
		Screens.waitForDialog(null, 5000);
		return activity;
	}

	/** From the splash: Sync, type the code, Register; returns the sync dialog when it is done. */
	static SyncDialog register(Default activity, String code) throws Exception {
		Dialog splash = Screens.waitForDialog(null, 5000);
		Screens.click(splash, "Sync");
		SyncDialog sync = (SyncDialog) Screens.waitForDialog(splash, 5000);
		((EditText) sync.findViewById(100)).setText(code);
		sync.findViewById(997).performClick();
		waitForSyncEnd(sync);
		return sync;
	}

	/** Waits until the sync has finished or stopped on an error. */
	static void waitForSyncEnd(SyncDialog sync) throws Exception {
		Screens.waitUntil(() -> sync.showCloseButton || sync.showRetryButton, 30000);
	}

	/** From a registered device's login: alice logs in to the study's site; the main screen shows. */
	static void logIn(Default activity) throws Exception {
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog, 5000);
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(1000)).setText("alice");
		((EditText) login.findViewById(2000)).setText("alice123");
		login.findViewById(1003).performClick();
		Dialog studies = Screens.waitForDialog(login, 5000);
		Screens.click(studies, "Demo Study");
		Dialog sites = Screens.waitForDialog(studies, 2000);
		Screens.click(sites, "Site One");
		Screens.waitUntil(() -> activity.findViewById(300004) != null, 5000);
	}

	/** Starts the app and registers it with the sample code. */
	static Default registered() throws Exception {
		Default activity = start();
		SyncDialog sync = register(activity, "DEMO-1234");
		assertTrue(sync.progressMessage, sync.showCloseButton);
		Screens.click(sync, "Close");
		return activity;
	}
}
