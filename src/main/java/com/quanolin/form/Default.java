package com.quanolin.form;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.LinkedHashMap;

/**
 * The app's start and its one activity: it builds the screen (header over a left and a right pane),
 * holds the session state and opens the dialogs and fragments of every job.
 */
public class Default extends Activity {
	/** Container ids; they avoid the ids that the fragments and FormView look up. */
	static final int HEADER_ID = 400001, LEFT_ID = 400002, RIGHT_ID = 400003;

	Context context;
	FormState appState;
	NavigationState navigationState;
	/** The sync dialog is open; while pendingFlag is set, closing it ends the app. */
	boolean syncDialogShowing = false, pendingFlag = false;
	/** Dialog taps still to swallow; dialog results set it back to 0. */
	int exitStage = 0;
	ProgressDialog progressDialog;
	/** The outcome of the last login check: "OK1", or the reason it failed. */
	String loginStatus = "";
	String lastUsername = "";

	Runnable splashTask = new Runnable() {
		public void run() {
			showSplash();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		appState = new FormState();
		navigationState = new NavigationState();
		setContentView(buildScreen());
		new InitialLoadThread(this).start();
		new DelayedInitThread(this).start();
	}

	private LinearLayout buildScreen() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		FrameLayout header = new FrameLayout(this);
		header.setId(HEADER_ID);
		root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout left = new FrameLayout(this);
		left.setId(LEFT_ID);
		body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		FrameLayout right = new FrameLayout(this);
		right.setId(RIGHT_ID);
		body.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
		root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	/** The startup pause, off the UI thread, before the rest of the start goes on. */
	void bgPause3SecThenContinue() throws InterruptedException {
		Thread.sleep(3000L);
		AppUtils.log(3, "FINISHED onCreate.bg", context);
	}

	/** The dialogs' size: most of the screen. */
	private int dialogWidth() {
		return getResources().getDisplayMetrics().widthPixels * 9 / 10;
	}

	private int dialogHeight() {
		return getResources().getDisplayMetrics().heightPixels * 9 / 10;
	}

	void postSplashTask() {
		new UiDispatchSThread(this).start();
	}

	/** The first screen: log in, sync, or exit. */
	void showSplash() {
		LinkedHashMap<String, String> choices = new LinkedHashMap<String, String>();
		choices.put("1", "[LOGIN]|Log in");
		choices.put("2", "[BACKTOSYNC]|Sync");
		choices.put("3", "[EXIT]|Exit");
		ChoiceDialog splash = new ChoiceDialog(this, "splash", new SplashDialogListener(this), choices, false);
		splash.theme = appState;
		splash.title = getString(R.string.app_name);
		splash.description = "";
		splash.closeable = false;
		splash.setOnCancelListener(new CancelCallHandler(this));
		splash.width = dialogWidth();
		splash.height = dialogHeight();
		splash.show();
	}

	// ---- sync

	/**
	 * Opens the sync dialog. An unregistered device with a web registration page (webPage, or the
	 * setting regpageurl) opens that page first; the code it gives fills the registration.
	 */
	void showSyncDialog(final boolean autostart, String webPage, final String tag, final boolean autosync, String regcode, final boolean autosyncOverride, final boolean readonly) {
		appState.registrationCode = AppUtils.getSetting(context, appState, "regcode", tag, false);
		String page = webPage.length() > 0 ? webPage : AppUtils.getSetting(context, appState, "regpageurl", tag, false);
		if (!AppUtils.isRegistered(context) && regcode.length() == 0 && page.length() > 0) {
			DialogWeb web = new DialogWeb(this, page, new StatusCallback() {
				public void onResult(String result) {
					if (result.startsWith("[REG]"))
						showSyncDialog(autostart, "", tag, autosync, result.substring(5), autosyncOverride, readonly);
				}
			}, appState);
			web.title = "Register";
			web.description = "";
			web.width = dialogWidth();
			web.height = dialogHeight();
			web.show();
			return;
		}
		SyncDialog sync = new SyncDialog(this, tag, new SyncExitListener(this), appState, autostart, autosync, regcode, autosyncOverride, readonly);
		sync.dialogWidth = dialogWidth();
		sync.dialogHeight = dialogHeight();
		sync.dialogTitle = "Sync";
		sync.setOnCancelListener(new StudyCancelHandler(this));
		syncDialogShowing = true;
		sync.show();
	}

	/** Opens the sync dialog and starts the sync at once, as if its Sync button was pressed. */
	void simulateSyncButtonPush(String whoami) {
		showSyncDialog(false, "", whoami, true, "", true, false);
	}

	void startGooglePlayIntent() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	/** After a modal job (sync, zip): closes the progress dialog. */
	void finishFragmentTerminate(String whoami) {
		AppUtils.log(3, "finishFragmentTerminate: " + whoami, context);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/** Input works again after a dialog: no taps are swallowed. */
	void restoreRunId() {
		exitStage = 0;
	}

	// ---- screens

	/** Builds the screen that appState names: the header, the subject list and the right pane. */
	void startFragmentAction(String whoami) {
		AppUtils.log(3, "startFragmentAction: " + whoami, context);
		loadTopFragment();
		getFragmentManager().beginTransaction().replace(LEFT_ID, SubjectLeftFragment.newInstance(true)).commit();
		loadRightFragment();
	}

	void loadTopFragment() {
		getFragmentManager().beginTransaction().replace(HEADER_ID, HeaderFragment.newInstance()).commit();
	}

	void loadRightFragment() {
		getFragmentManager().beginTransaction().replace(RIGHT_ID, RightFragment.newInstance()).commit();
	}

	void returnFromLeft(String whoami) {
		AppUtils.log(3, "returnFromLeft: " + whoami, context);
	}

	/** Saves what is open, then shows the screen that appState names again. */
	void showProgressAndSave(boolean kiosk) {
		startFragmentAction("showProgressAndSave");
	}

	// ---- login, study and site

	/** The login dialog; user prefills the name, msg (if any) is shown as its description. */
	void showLoginDialog(String whoami, String user, String msg, boolean flag) {
		LoginDialog login = new LoginDialog(this, whoami, new LoginCallback() {
			public void onResult(String result) {
				if (result.equals("[CANCEL]"))
					showSyncDialog(false, "", "login.sync", false, "", false, false);
				else
					checkLogin(result);
			}
		});
		login.settings = appState;
		login.width = dialogWidth();
		login.height = dialogHeight();
		login.title = getString(R.string.app_name);
		login.description = msg.length() > 0 ? msg : "Please enter your username and password.<br>Help: https://www.survey-portal.example/dash";
		if (user.length() > 0)
			AppUtils.saveSetting(context, "lastuser", user);
		login.show();
	}

	/**
	 * Checks "user|encodedPassword|password" against tbluser off the UI thread: the user must be
	 * active, the password must match and the user needs at least one active, unexpired site access.
	 */
	void checkLogin(String result) {
		final String[] parts = result.split("\\|", -1);
		lastUsername = parts[0];
		progressDialog = ProgressDialog.show(this, "", "Checking login...");
		new Thread(new Runnable() {
			public void run() {
				String userId = AppUtils.queryString("select userid from tbluser where username=? COLLATE NOCASE and password=? and active='1'", context, parts[0], parts[1]);
				if (userId.length() == 0) {
					loginStatus = "Wrong username or password";
				} else if (AppUtils.queryString("select count(1) from tbluseraccess where userid=?", context, userId).equals("0")
						|| accessibleSites(userId).isEmpty()) {
					loginStatus = "Your access has expired";
				} else {
					loginStatus = "OK1";
					appState.userId = userId;
					appState.userName = parts[0];
					appState.userToken = parts[1];
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (!loginStatus.equals("OK1"))
							Toast.makeText(context, loginStatus, Toast.LENGTH_LONG).show();
						new SaveResultCheckTask(Default.this).run();
					}
				});
			}
		}).start();
	}

	/** The studies on the device: "id|name" by position. */
	void startStudySelect() {
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		for (PairOfMaps study : AppUtils.loadStudyInfo(context, AppUtils.getMasterRoot(context) + "/studyinfo.xab").values())
			choices.put(choices.size() + 1, study.attributes.get("studyid") + "|" + study.attributes.get("studyname"));
		showChoices("Select study", choices, new StudyDialogListener(this), new StartStudyCancelHandler(this));
	}

	/** A cancelable choice dialog with the app's theme. */
	private void showChoices(String title, LinkedHashMap<Integer, String> choices, ChoiceCallback callback, DialogInterface.OnCancelListener onCancel) {
		ChoiceDialog dialog = new ChoiceDialog(this, title, callback, choices, true);
		dialog.theme = appState;
		dialog.title = title;
		dialog.description = "";
		dialog.width = dialogWidth();
		dialog.height = dialogHeight();
		dialog.setOnCancelListener(onCancel);
		dialog.show();
	}

	/** The sites of the study that the user may work in. */
	private LinkedHashMap<String, ValueMap> accessibleSites(String userId) {
		LinkedHashMap<String, ValueMap> sites = new LinkedHashMap<String, ValueMap>();
		for (PairOfMaps study : AppUtils.loadStudyInfo(context, AppUtils.getMasterRoot(context) + "/studyinfo.xab").values()) {
			String studyId = (String) study.attributes.get("studyid");
			if (appState.studyToken.length() > 0 && !appState.studyToken.equals(studyId))
				continue;
			for (ValueMap site : AppUtils.loadSiteInfo(context, AppUtils.getMasterRoot(context) + "/STUDY_" + studyId + "/siteinfo.xab", appState, false).values())
				if (AppUtils.countSiteAccess(context, userId, site.entries.get("siteid")) > 0)
					sites.put(site.entries.get("siteid"), site);
		}
		return sites;
	}

	/** The study is chosen: its sites that the user may work in are offered next. */
	void selectStudy(String studyId) {
		appState.studyToken = studyId;
		for (PairOfMaps study : AppUtils.loadStudyInfo(context, AppUtils.getMasterRoot(context) + "/studyinfo.xab").values())
			if (studyId.equals(study.attributes.get("studyid")))
				appState.studyName = (String) study.attributes.get("studyname");
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		for (ValueMap site : accessibleSites(appState.userId).values())
			choices.put(choices.size() + 1, site.entries.get("siteid") + "|" + site.entries.get("sitename"));
		showChoices("Select site", choices, new SiteDialogListener(this), new StartSiteCancelHandler(this));
	}

	/** The site is chosen: the user is logged in there, and the login is logged. */
	void selectSite(String siteId) {
		appState.siteToken = siteId;
		appState.siteId = siteId;
		ValueMap site = accessibleSites(appState.userId).get(siteId);
		appState.siteName = site == null ? "" : site.entries.get("sitename");
		appState.loggedIn = true;
		appState.currentScreen = "SUBJECTLIST";
		new LoginLogThread(this).start();
		startFragmentAction("selectSite");
	}

	/** Goes on with login from "study|user|site": the first token that is missing is asked for. */
	void loginEngineStarter(String command) {
		String[] tokens = command.split("\\|", -1);
		appState.studyToken = tokens[0];
		appState.userToken = tokens[1];
		appState.siteToken = tokens[2];
		if (appState.userToken.length() == 0 || appState.userToken.equals(AppUtils.encode(context, "", "UTF-16LE", 1)))
			showLoginDialog("loginEngineStarter", "", "", false);
		else if (appState.studyToken.length() == 0)
			startStudySelect();
		else if (appState.siteToken.length() == 0)
			selectStudy(appState.studyToken);
		else
			selectSite(appState.siteToken);
	}

	/** Ends the app. */
	void properExit() {
		AppUtils.log(3, "properExit", context);
		finish();
	}
}
