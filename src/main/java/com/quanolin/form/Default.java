package com.quanolin.form;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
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
	/** Presses on a dimmed screen are dropped; stage 1 is set when a visit or form opens. */
	boolean screenDimmed = false;
	int stage = 0;
	/** The audio recorder is running. */
	boolean recording = false;
	long lastButtonPress = 0;
	String lastSubjectMessage = "", lockMessage = "", newParticipantId = "";
	private MediaRecorder recorder;
	private String recordFile = "", recordStart = "";
	private long recordStartMillis = 0;
	/** The kiosk visit whose hand-over prompts were passed. */
	private String kioskAuthVisit = "";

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

	/**
	 * Builds the screen that appState names: the header, the subject list (unless hidden) and the
	 * right pane.
	 */
	void startFragmentAction(String whoami) {
		AppUtils.log(3, "startFragmentAction: " + whoami, context);
		if (appState.nextScreen.length() > 0) {
			appState.currentScreen = appState.nextScreen;
			appState.nextScreen = "";
		}
		loadTopFragment();
		boolean hideLeft = appState.leftPanel.equals("HIDELEFT") || appState.currentScreen.equals("SVSNEW");
		findViewById(LEFT_ID).setVisibility(hideLeft ? View.GONE : View.VISIBLE);
		if (!hideLeft)
			getFragmentManager().beginTransaction().replace(LEFT_ID, SubjectLeftFragment.newInstance(true)).commit();
		loadRightFragment();
	}

	/** The header of the screen shown: its title, its action buttons and its menu. */
	void loadTopFragment() {
		String title = appState.studyName + " - " + appState.siteName;
		String actions = "Sync|Add Participant|Recent Visits|Reports|Service";
		String menu = "Log Out";
		if (appState.currentScreen.equals("VISITSCHEDULE")) {
			title = title + " - " + appState.subjectLabel;
			menu = "Back";
		} else if (appState.currentScreen.equals("SVSNEW")) {
			title = title + " - " + appState.subjectLabel;
			actions = "Forms";
			menu = "Close";
		}
		getFragmentManager().beginTransaction().replace(HEADER_ID, HeaderFragment2.newInstance(getResources().getDisplayMetrics().widthPixels, title, actions, menu, "")).commit();
	}

	/** The right pane of the screen shown; the visit schedule goes in with the tag "f3". */
	void loadRightFragment() {
		if (appState.currentScreen.equals("VISITSCHEDULE"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, VisitScheduleFragment.newInstance(), "f3").commit();
		else if (appState.currentScreen.equals("RECENTVISITS"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, RecentVisitFragment.newInstance()).commit();
		else if (appState.currentScreen.equals("REPORTS"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, ReportsFragment.newInstance()).commit();
		else
			getFragmentManager().beginTransaction().replace(RIGHT_ID, RightFragment.newInstance()).commit();
	}

	/** The right pane's width, in pixels. */
	int getNavigationWidth() {
		View right = findViewById(RIGHT_ID);
		return right != null && right.getWidth() > 0 ? right.getWidth() : getResources().getDisplayMetrics().widthPixels * 3 / 4;
	}

	void returnFromLeft(String whoami) {
		AppUtils.log(3, "returnFromLeft: " + whoami, context);
	}

	/** The right pane is ready: the progress dialog closes and input works again. */
	void returnFromRight(String whoami) {
		AppUtils.log(3, "returnFromRight: " + whoami, context);
		screenDimmed = false;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/** Work the header leaves for after it is built: none is pending on these screens. */
	void startBackgroundTask() {
		AppUtils.log(3, "startBackgroundTask: " + appState.currentScreen, context);
	}

	/** A header press: the time of the user's last activity. */
	void registerButtonPress(String whoami) {
		lastButtonPress = System.currentTimeMillis();
	}

	/** What a header button or menu item does, by its label. */
	void headerAction(String label, HeaderFragment2 header) {
		if (label.equals("Sync")) {
			simulateSyncButtonPush("header");
		} else if (label.equals("Add Participant")) {
			showAddParticipant();
		} else if (label.equals("Recent Visits")) {
			appState.nextScreen = "RECENTVISITS";
			startFragmentAction("header");
		} else if (label.equals("Reports")) {
			appState.nextScreen = "REPORTS";
			startFragmentAction("header");
		} else if (label.equals("Back")) {
			appState.nextScreen = "SUBJECTLIST";
			appState.leftPanel = "SUBJECTLIST";
			startFragmentAction("header");
		} else if (label.equals("Log Out")) {
			appState.loggedIn = false;
			loginEngineStarter("||");
		} else if (label.equals("Close") || label.equals("Leave Kiosk Mode")) {
			header.handleEscape();
		} else if (label.equals("300010")) {
			header.updateAudioRecording();
		} else if (label.equals("300013")) {
			appState.eraserActive = !appState.eraserActive;
			header.updateEraserIcon();
		}
	}

	/** A note with an OK button. */
	void showGeneralNote(String title, String message) {
		InfoDialog note = new InfoDialog(this, title, new OkCallback() {
			public void onResult(String result) {
				restoreRunId();
			}
		}, appState, "");
		note.title = title;
		note.description = message;
		note.size = dialogWidth();
		note.show();
	}

	/**
	 * Shows progress and runs the pending step (appState.nextStep, else saveAction) off the UI
	 * thread: loading a visit returns to the schedule, which opens it.
	 */
	void showProgressWithThread(boolean fromForm) {
		final String step = appState.nextStep.length() > 0 ? appState.nextStep : appState.saveAction;
		appState.nextStep = "";
		if (step.equals("LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE") && kioskHandOverNeeded())
			return;
		screenDimmed = true;
		progressDialog = ProgressDialog.show(this, "", "Please wait...");
		new Thread(new Runnable() {
			public void run() {
				if (step.equals("LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE")) {
					loadStaticDatabase();
				} else {
					runOnUiThread(new ExitBackgroundTask(Default.this));
				}
			}
		}).start();
	}

	/**
	 * A kiosk visit (password protected, not complete) is handed to the subject only after the
	 * clinician's password and the subject's PIN: the first time it is chosen, those prompts come
	 * first, and their end asks to hand over again.
	 */
	private boolean kioskHandOverNeeded() {
		VisitScheduleFragment schedule = (VisitScheduleFragment) getFragmentManager().findFragmentByTag("f3");
		String svid = ((String) schedule.rowSubjectVisitIds.get(schedule.selectedPosition)).replace("lock", "");
		String studyVisitId = AppUtils.getSubjectVisitField(context, appState, svid, "studyvisitid");
		appState.kioskMode = AppUtils.getStudyVisitField(context, appState, studyVisitId, "passwordprotected").equals("1")
				&& !"1".equals(AppUtils.getSubjectVisitField(context, appState, svid, "status")) && !appState.skipKioskMode;
		if (!appState.kioskMode || svid.equals(kioskAuthVisit))
			return false;
		kioskAuthVisit = svid;
		schedule.onPatientModeConfirmed();
		return true;
	}

	/** Loads the chosen visit (off the UI thread), then opens it from the schedule. */
	void loadStaticDatabase() {
		VisitScheduleFragment schedule = (VisitScheduleFragment) getFragmentManager().findFragmentByTag("f3");
		schedule.loadVisitInBackground();
		runOnUiThread(new ReloadFragmentTask(this));
	}

	/** The opened visit's form in the right pane, in place of the schedule. */
	void reloadRightFragment() {
		kioskAuthVisit = "";
		appState.nextScreen = "SVSNEW";
		startFragmentAction("reloadRightFragment");
	}

	/** Reads the subject's visits again (off the UI thread). */
	void syncSubjectCache() {
		AppUtils.loadSubject(context, appState);
	}

	/** The subject list's "Add participant": the new id, checked against those on the device. */
	void showAddParticipant() {
		NoteEditDialog dialog = new NoteEditDialog(this, "addparticipant", new NoteCallback() {
			public void onResult(String result) {
				if (!result.equals("[CANCEL]") && !result.equals("[CLEARNOTE]")) {
					newParticipantId = result;
					new SaveParticipantThread(Default.this).start();
				}
			}
		}, appState, "0", "20", "", -1.0F, "showAddParticipant");
		dialog.sourceFieldName = "subject_id";
		dialog.title = "Add participant";
		dialog.description = "Participant ID:";
		dialog.width = dialogWidth();
		dialog.height = dialogHeight();
		dialog.show();
	}

	/**
	 * Creates the participant typed in showAddParticipant at the user's site, with the study's
	 * visits, marked for the next sync; "OK" or why not.
	 */
	String saveNewParticipant() {
		String id = newParticipantId.trim();
		if (id.length() == 0)
			return "Participant ID can't be blank";
		if (!AppUtils.queryString("select count(1) from tblsubject where subjectid=?", context, id).equals("0"))
			return "Record with ID " + id + " already exists";
		String now = AppUtils.getDateString(appState, 0, true, false);
		AppUtils.execSql(context, "insert into tblsubject (subjectid,siteid,active,lastupdate,localnew) values (?,?,'1',?,'1')", id, appState.siteId, now);
		AppUtils.execSql(context, "insert into tblandroid3 (field1,siteid) values (?,?)", id, appState.siteId);
		for (ValueMap visit : appState.study.visits.values()) {
			boolean base = visit.entries.get("studyvisitid").equals(appState.study.baseVisitId);
			AppUtils.execSql(context, "insert into tblsubjectvisit (subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,active,lastupdate,localnew)"
					+ " values (?,?,?,?,?,'','','',?,?,?,'1',?,'1')", id + "_" + visit.entries.get("studyvisitid"), id, visit.entries.get("studyvisitid"),
					visit.entries.get("visitname"), visit.entries.get("itr"), base ? now : "", base ? now : "", base ? "1" : "0", now);
		}
		selectSubject(id);
		return "OK";
	}

	/** The subject chosen from the list: its schedule is shown. */
	void selectSubject(String subjectId) {
		appState.subjectId = subjectId;
		appState.subjectLabel = subjectId;
		appState.pin = subjectId;
		AppUtils.loadSubject(context, appState);
		appState.nextScreen = "VISITSCHEDULE";
	}

	Runnable showFormTask = new Runnable() {
		public void run() {
			startFragmentAction("showFormTask");
		}
	};

	Runnable returnToListTask = new Runnable() {
		public void run() {
			Toast.makeText(context, lastSubjectMessage, Toast.LENGTH_LONG).show();
			startFragmentAction("returnToListTask");
		}
	};

	/** Checks the open visit's soft lock: another device's newer change to it is warned of. */
	void checkSoftLock() {
		lockMessage = AppUtils.getSubjectVisitField(context, appState, appState.subjectVisitId, "status") == null
				? "This visit is no longer on the device." : "";
		if (lockMessage.length() > 0)
			runOnUiThread(new WarningDialogTask(this));
	}

	/**
	 * Starts or stops recording the open form's page: the file goes to the visit's audio folder and,
	 * when it stops, a tblsurveymedia row (sent by the next sync). False when the microphone fails.
	 */
	boolean recordAction(boolean start) {
		try {
			if (start && !recording) {
				String dir = AppUtils.getVisitDir(context, appState, appState.subjectVisitId) + "/audio";
				AppUtils.makeDirs(context, dir);
				recordStart = AppUtils.getDateString(appState, 0, true, true);
				recordFile = appState.subjectVisitSurveyId + "_p" + appState.pageIndex + "_" + System.currentTimeMillis() + ".3gp";
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(dir + "/" + recordFile);
				recorder.prepare();
				recorder.start();
				recordStartMillis = System.currentTimeMillis();
				recording = true;
			} else if (!start && recording) {
				recording = false;
				recorder.stop();
				recorder.release();
				recorder = null;
				String end = AppUtils.getDateString(appState, 0, true, true);
				AppUtils.execSql(context, "insert into tblsurveymedia (mediaid,subjectvisitsurveyid,pageindex,filename,datatype,length,starttime,endtime,deviceid,userid,active,lastupdate,localnew)"
						+ " values (?,?,?,?,'audio',?,?,?,?,?,'1',?,'1')", AppUtils.getDeviceId(context) + "_" + recordStartMillis, appState.subjectVisitSurveyId,
						appState.pageIndex, recordFile, String.valueOf(System.currentTimeMillis() - recordStartMillis), recordStart, end,
						AppUtils.getDeviceId(context), appState.userId, end);
				AppUtils.markVisitChanged(context, appState, appState.subjectVisitId);
			}
			return true;
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.recordAction: " + e, context);
			recording = false;
			return false;
		}
	}

	/**
	 * After a visit's form is submitted: when the visit has no open form left it is complete, and the
	 * study visits that follow it are added to the subject where it has none yet.
	 */
	void addNewVisit() {
		SurveyVisit visit = AppUtils.currentVisit(appState);
		for (Object f : visit.forms.values())
			if (!"1".equals(((SurveyForm) f).fields.get("status")) && !"3".equals(((SurveyForm) f).fields.get("status")))
				return;
		String now = AppUtils.getDateString(appState, 0, true, false);
		AppUtils.execSql(context, "update tblsubjectvisit set status='1', actualenddate=? where subjectvisitid=?", now, appState.subjectVisitId);
		AppUtils.markVisitChanged(context, appState, appState.subjectVisitId);
		for (ValueMap next : appState.study.visits.values()) {
			String studyVisitId = next.entries.get("studyvisitid");
			if (!appState.studyVisitId.equals(next.entries.get("parentstudyvisitid"))
					|| !AppUtils.queryString("select count(1) from tblsubjectvisit where subjectid=? and studyvisitid=?", context, appState.subjectId, studyVisitId).equals("0"))
				continue;
			AppUtils.execSql(context, "insert into tblsubjectvisit (subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,active,lastupdate,localnew)"
					+ " values (?,?,?,?,?,'','','','','','0','1',?,'1')", appState.subjectId + "_" + studyVisitId, appState.subjectId, studyVisitId,
					next.entries.get("visitname"), next.entries.get("itr"), now);
		}
		AppUtils.loadSubject(context, appState);
	}

	/** Saves what is open, then shows the screen that appState names again. */
	void showProgressAndSave(boolean kiosk) {
		if (appState.subjectVisitSurveyId.length() > 0)
			AppUtils.quickSave(context, appState);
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
					appState.passwordHash = parts[1];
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
		appState.studyId = studyId;
		appState.study = AppUtils.loadStudy(context, studyId);
		appState.studyData = appState.study;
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
		appState.leftPanel = "SUBJECTLIST";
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
