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
	Palette palette;
	/** The sync dialog is open; while exitOnSyncClose is set, closing it ends the app. */
	boolean syncDialogShowing = false, exitOnSyncClose = false;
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
	/** The progress dialog's text, set off the UI thread and shown by updateUiTask. */
	String progressMessage = "";
	Runnable updateUiTask = new SetMessageTask(this);
	private MediaRecorder recorder;
	private String recordFile = "", recordStart = "", recordPage = "";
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
		palette = new Palette();
		setContentView(buildScreen());
		new InitialLoadThread(this).start();
		new DelayedInitThread(this).start();
	}

	private boolean resumed = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (!resumed) {
			resumed = true;
			new DataLoadThread(this).start();
		}
	}

	/** The first resume: the database (made on first use) and the app's folders are ready before they are needed. */
	void firstResume() {
		AppUtils.makeDirs(context, AppUtils.getMasterRoot(context));
		AppUtils.getSetting(context, appState, "lastsynctime", "firstResume", true);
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
		if (!AppUtils.checkClock(context, System.currentTimeMillis()))
			runOnUiThread(new Runnable() {
				public void run() {
					showTimeTravelViolation();
				}
			});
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
		new SplashDispatchThread(this).start();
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
		sync.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				new EnableSyncThread(Default.this).start();
			}
		});
		syncDialogShowing = true;
		new DisableSyncThread(this).start();
		sync.show();
	}

	/** Opens the sync dialog and starts the sync at once, as if its Sync button was pressed. */
	void simulateSyncButtonPush(String whoami) {
		showSyncDialog(false, "", whoami, true, "", true, false);
	}

	void startGooglePlayIntent() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	/** The header's Sync button is usable only while no sync runs; called off the UI thread. */
	void updateSyncMenuItem(final boolean enabled) {
		runOnUiThread(new Runnable() {
			public void run() {
				View sync = findLabel(findViewById(HEADER_ID), "Sync");
				if (sync != null)
					sync.setEnabled(enabled);
			}
		});
	}

	/** The view below root that shows label, or null. */
	private static View findLabel(View root, String label) {
		if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(label))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findLabel(((ViewGroup) root).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * After a modal job (sync, zip): closes the progress dialog; when logged in, the subject's data
	 * is read again and the panes show it. An open form keeps its visit as it is.
	 */
	void finishFragmentTerminate(String whoami) {
		AppUtils.log(3, "finishFragmentTerminate: " + whoami, context);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (appState.loggedIn && !appState.currentScreen.equals("SVSNEW")) {
			new LoadThread(this).start();
			new DelayedUiThread(this).start();
		}
	}

	/** The header again, a moment after a modal job. */
	Runnable delayedUiTask = new RefreshRunnable(this);

	/** The right pane again, once the data is read. */
	Runnable loadDatabaseTask = new InitRunnable(this);

	/** Input works again after a dialog: no taps are swallowed. */
	void clearExitStage() {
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

	/** The header of the screen shown: its title, its action buttons and its menu; empty while logged out. */
	void loadTopFragment() {
		if (!appState.loggedIn) {
			getFragmentManager().beginTransaction().replace(HEADER_ID, HeaderFragment.newInstance()).commit();
			return;
		}
		String title = appState.studyName + " - " + appState.siteName;
		String actions = "Sync|Add Participant|Recent Visits|Reports|Queries|Service";
		String menu = "Log Out";
		if (appState.currentScreen.equals("VISITSCHEDULE")) {
			title = title + " - " + appState.subjectLabel;
			menu = "Back";
		} else if (appState.currentScreen.equals("SVSNEW")) {
			title = title + " - " + appState.subjectLabel;
			actions = "Forms|Service";
			menu = "Close";
		}
		getFragmentManager().beginTransaction().replace(HEADER_ID, HeaderFragment2.newInstance(getResources().getDisplayMetrics().widthPixels, title, actions, menu, "")).commit();
	}

	/**
	 * The right pane of the screen shown; the visit schedule goes in with the tag "f3". The pane's
	 * old fragment goes first: the schedule's rows and the form share view ids.
	 */
	void loadRightFragment() {
		android.app.Fragment old = getFragmentManager().findFragmentById(RIGHT_ID);
		if (old != null) {
			getFragmentManager().beginTransaction().remove(old).commit();
			getFragmentManager().executePendingTransactions();
		}
		if (appState.currentScreen.equals("VISITSCHEDULE"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, VisitScheduleFragment.newInstance(), "f3").commit();
		else if (appState.currentScreen.equals("SVSNEW"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, SvsFragment.newInstance(appState.pageWidth, appState.pageHeight, getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels * 9 / 10)).commit();
		else if (appState.currentScreen.equals("RECENTVISITS"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, RecentVisitFragment.newInstance()).commit();
		else if (appState.currentScreen.equals("REPORTS"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, ReportsFragment.newInstance()).commit();
		else if (appState.currentScreen.equals("QUERIES"))
			getFragmentManager().beginTransaction().replace(RIGHT_ID, QueryFragment.newInstance()).commit();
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
		} else if (label.equals("Queries")) {
			appState.nextScreen = "QUERIES";
			startFragmentAction("header");
		} else if (label.equals("Service")) {
			showSpecialMenu();
		} else if (label.equals("Forms")) {
			appState.nextStep = "SVS_MENU_SHOW_FORM_NAVIGATOR";
			showProgressWithThread(true);
		} else if (label.equals("Back")) {
			appState.nextScreen = "SUBJECTLIST";
			appState.leftPanel = "SUBJECTLIST";
			startFragmentAction("header");
		} else if (label.equals("Log Out")) {
			appState.loggedIn = false;
			appState.currentScreen = "LOGGEDOUT";
			appState.leftPanel = "HIDELEFT";
			startFragmentAction("logout");
			loginEngineStarter("||");
		} else if (label.equals("Close") || label.equals("Leave Kiosk Mode")) {
			header.handleEscape();
		} else if (label.equals("300010")) {
			header.updateAudioRecording();
		} else if (label.equals("300011")) {
			showAudioPlayback(header);
		} else if (label.equals("300013")) {
			appState.eraserActive = !appState.eraserActive;
			header.updateEraserIcon();
		}
	}

	/** A note with an OK button. */
	void showGeneralNote(String title, String message) {
		InfoDialog note = new InfoDialog(this, title, new OkCallback() {
			public void onResult(String result) {
				clearExitStage();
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
		showPleaseWait();
		if (step.equals("SVS_WEBCALL")) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new SyncCancelHandler(this));
		}
		new Thread(new Runnable() {
			public void run() {
				if (step.equals("LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE")) {
					new VisitLoadThread(Default.this).start();
				} else if (step.startsWith("SVSSAVE")) {
					appState.saveAction = "";
					saveResultsWithRetries(step.equals("SVSSAVEKIOSK"));
				} else if (step.equals("SVS_MENU_SHOW_FORM_NAVIGATOR")) {
					runOnUiThread(new Runnable() {
						public void run() {
							returnFromRight("navigator");
							showFormNavigator();
						}
					});
				} else if (step.equals("SVS_WEBCALL")) {
					webCallCancelled = false;
					webCall();
				} else {
					runOnUiThread(new ExitBackgroundTask(Default.this));
				}
			}
		}).start();
	}

	/** "Please wait..." in place of any progress dialog still showing, so that one close ends it. */
	private void showPleaseWait() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(this, "", "Please wait...");
	}

	/**
	 * A kiosk visit (password protected, not complete) is handed to the subject only after the
	 * clinician's password and the subject's PIN: the first time it is chosen, those prompts come
	 * first, and their end asks to hand over again.
	 */
	private boolean kioskHandOverNeeded() {
		VisitScheduleFragment schedule = (VisitScheduleFragment) getFragmentManager().findFragmentByTag("f3");
		String subjectVisitId = schedule.rowSubjectVisitIds.get(schedule.selectedPosition).replace("lock", "");
		String studyVisitId = AppUtils.getSubjectVisitField(context, appState, subjectVisitId, "studyvisitid");
		appState.kioskMode = AppUtils.getStudyVisitField(context, appState, studyVisitId, "passwordprotected").equals("1")
				&& !"1".equals(AppUtils.getSubjectVisitField(context, appState, subjectVisitId, "status")) && !appState.skipKioskMode;
		if (!appState.kioskMode || subjectVisitId.equals(kioskAuthVisit))
			return false;
		kioskAuthVisit = subjectVisitId;
		schedule.onPatientModeConfirmed();
		return true;
	}

	/** Loads the chosen visit (off the UI thread), then opens it from the schedule. */
	void loadChosenVisit() {
		((VisitScheduleFragment) getFragmentManager().findFragmentByTag("f3")).loadVisitInBackground();
		runOnUiThread(new ReloadFragmentTask(this));
	}

	/** The opened visit's form in the right pane, in place of the schedule. */
	void reloadRightFragment() {
		kioskAuthVisit = "";
		new SoftLockCheckThread(this).start();
		appState.nextScreen = "SVSNEW";
		startFragmentAction("reloadRightFragment");
	}

	/** Reads the subject's visits again (off the UI thread), then shows them. */
	void syncSubjectCache() {
		if (appState.subjectId.length() > 0)
			AppUtils.loadSubject(context, appState);
		new LoadDatabaseDispatchThread(this).start();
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
			boolean baseVisit = visit.entries.get("studyvisitid").equals(appState.study.baseVisitId);
			AppUtils.execSql(context, "insert into tblsubjectvisit (subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,active,lastupdate,localnew)"
					+ " values (?,?,?,?,?,'','','',?,?,?,'1',?,'1')", id + "_" + visit.entries.get("studyvisitid"), id, visit.entries.get("studyvisitid"),
					visit.entries.get("visitname"), visit.entries.get("itr"), baseVisit ? now : "", baseVisit ? now : "", baseVisit ? "1" : "0", now);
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
				recordPage = appState.pageIndex;
				recordFile = appState.subjectVisitSurveyId + "_p" + recordPage + "_" + System.currentTimeMillis() + ".3gp";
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
						recordPage, recordFile, String.valueOf(System.currentTimeMillis() - recordStartMillis), recordStart, end,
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
		for (Object form : visit.forms.values())
			if (!"1".equals(((SurveyForm) form).fields.get("status")) && !"3".equals(((SurveyForm) form).fields.get("status")))
				return;
		String now = AppUtils.getDateString(appState, 0, true, false);
		AppUtils.execSql(context, "update tblsubjectvisit set status='1', actualenddate=? where subjectvisitid=?", now, appState.subjectVisitId);
		AppUtils.markVisitChanged(context, appState, appState.subjectVisitId);
		for (ValueMap studyVisit : appState.study.visits.values()) {
			String studyVisitId = studyVisit.entries.get("studyvisitid");
			if (!appState.studyVisitId.equals(studyVisit.entries.get("parentstudyvisitid"))
					|| !AppUtils.queryString("select count(1) from tblsubjectvisit where subjectid=? and studyvisitid=?", context, appState.subjectId, studyVisitId).equals("0"))
				continue;
			AppUtils.execSql(context, "insert into tblsubjectvisit (subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,active,lastupdate,localnew)"
					+ " values (?,?,?,?,?,'','','','','','0','1',?,'1')", appState.subjectId + "_" + studyVisitId, appState.subjectId, studyVisitId,
					studyVisit.entries.get("visitname"), studyVisit.entries.get("itr"), now);
		}
		AppUtils.loadSubject(context, appState);
	}

	/** The recordings of the open page; the one chosen plays in the header with its seek bar. */
	void showAudioPlayback(final HeaderFragment2 header) {
		AudioPlaybackDialog dialog = new AudioPlaybackDialog(this, "", new ResultCallback() {
			public void onResult(String result) {
				if (result.equals("[RELOAD]")) {
					showAudioPlayback(header);
				} else if (!result.equals("[OK]")) {
					appState.audioFile = result;
					header.playAudio();
				}
			}
		}, appState);
		dialog.title = "Audio recordings";
		dialog.description = "The recordings of this page:";
		dialog.width = dialogWidth();
		dialog.height = dialogHeight();
		dialog.show();
	}

	/** The header of the screen shown, or null. */
	HeaderFragment2 header() {
		android.app.Fragment fragment = getFragmentManager().findFragmentById(HEADER_ID);
		return fragment instanceof HeaderFragment2 ? (HeaderFragment2) fragment : null;
	}

	/** The form's right pane, or null. */
	SvsFragment form() {
		android.app.Fragment fragment = getFragmentManager().findFragmentById(RIGHT_ID);
		return fragment instanceof SvsFragment ? (SvsFragment) fragment : null;
	}

	/** The header's record icon follows the recorder. */
	void refreshFormStatus() {
		if (header() != null)
			header().updateAudioIcon(false);
	}

	/** The header's eraser icon follows the drawing mode. */
	void refreshFormNavigation() {
		if (header() != null && findViewById(300013) != null)
			header().updateEraserIcon();
	}

	/** The form has redrawn: the screen takes input again. */
	void undimScreen(String whoami) {
		returnFromRight(whoami);
	}

	/** The form asks to be saved and closed, as the header's Close does. */
	void sendSignalForSaveClose(String action, String whoami) {
		header().sendSignalForSaveClose(action, whoami);
	}

	/** The built-in help for drawing on pages. */
	void showDrawablePagesInfo() {
		showInfo("Drawing on pages", "Draw on the page with a finger; the eraser and undo buttons are in the header.", "[DRAWABLEPAGES]");
	}

	/** The built-in help for audio recording. */
	void showAudioRecordInfo() {
		showInfo("Audio recording", "Tap the record button in the header to record while you fill in the form.", "[AUDIORECORD]");
	}

	private void showInfo(String title, String text, String kind) {
		InfoDialog info = new InfoDialog(this, title, new OkCallback() {
			public void onResult(String result) {
				clearExitStage();
			}
		}, appState, kind);
		info.title = title;
		info.description = text;
		info.size = dialogWidth();
		info.show();
	}

	/** A page change while recording: the recording is processed before the page redraws. */
	void startAudioProcessing() {
		showPleaseWait();
		new AudioProcessThread(this).start();
	}

	/**
	 * Closes the recording's segment (a new one starts for the page that comes), waits for input to
	 * settle, then lets the form redraw.
	 */
	void bgInputDelayThenRedraw() {
		try {
			if (recording) {
				recordAction(false);
				recordAction(true);
			}
			Thread.sleep(250L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		runOnUiThread(new NavigationRedrawTask(this));
		new AfterNavigationDispatchThread(this).start();
	}

	/** The form redraws after its page change. */
	void finishRedrawHook() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (form() != null)
			form().finishBeforeRedraw();
	}

	/** An N/A form can be changed back to a new one; the form is then shown again. */
	void showNotApplicableChangePrompt() {
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		choices.put(1, "[NEW]|Change this form back to New");
		ChoiceDialog dialog = new ChoiceDialog(this, "nachange", new ChoiceCallback() {
			public void onResult(String result) {
				if (result.equals("[NEW]")) {
					AppUtils.setFormStatus(context, appState, "0", appState.subjectVisitSurveyId, "showNotApplicableChangePrompt");
					AppUtils.quickSave(context, appState);
					startFragmentAction("showNotApplicableChangePrompt");
				}
			}
		}, choices, true);
		dialog.theme = appState;
		dialog.setOnCancelListener(new NoopCancelHandler(this));
		dialog.title = "This form is marked N/A";
		dialog.description = "";
		dialog.width = dialogWidth();
		dialog.height = dialogHeight();
		dialog.show();
	}

	static final int SCAN_REQUEST = 4711;

	/** A barcode scanner app on the device scans; its value goes to the form's barcode field. */
	void scanWithCamera() {
		try {
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(context, "No barcode scanner on this device", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null && findViewById(1000) instanceof FormView)
			((FormView) findViewById(1000)).sendBarcodeResult(data.getStringExtra("SCAN_RESULT"));
	}

	/** The three save steps in order, each only when the one before passed. */
	boolean quickSave() {
		return AppUtils.saveAudit(context, appState) && AppUtils.saveActions(context, appState) && AppUtils.quickSave(context, appState);
	}

	private int saveTries = 0;

	/**
	 * Saves the open form (off the UI thread), then goes to the next screen; a failed save is tried
	 * again up to three times, the last ones with a warning.
	 */
	void saveResultsWithRetries(final boolean kiosk) {
		if (quickSave()) {
			saveTries = 0;
			runOnUiThread(new ClearSavingFlagTask(this));
			runOnUiThread(new ExitBackgroundTask(this));
		} else if (++saveTries <= 3) {
			final Runnable retry = saveTries == 1 ? (kiosk ? new SaveRetryFlaggedTask(this) : new SaveRetryTask(this))
					: (kiosk ? new SaveErrorToastFlaggedTask(this) : new SaveErrorToastTask(this));
			new Thread(new Runnable() {
				public void run() {
					runOnUiThread(retry);
				}
			}).start();
		} else {
			saveTries = 0;
			runOnUiThread(new ExitBackgroundTask(this));
		}
	}

	/** The open visit's forms: open another, mark the open one N/A, or the rest of the visit. */
	void showFormNavigator() {
		SurveyListDialog navigator = new SurveyListDialog(this, "Forms of this visit", new SurveyResultListener() {
			public void onResult(String result) {
				String[] parts = result.split("\\|");
				if (result.equals("[VISITNA]")) {
					showReason("Mark remaining forms N/A", new MarkVisitNaPromptListener(Default.this));
				} else if (result.startsWith("[SVSSWITCH]|open|")) {
					form().switchForm(parts[2], "navigator");
				} else if (result.startsWith("[SVSSWITCH]|markna|")) {
					showReason("Mark this form N/A", new MarkNaPromptListener(Default.this));
				} else {
					clearExitStage();
				}
			}
		}, appState);
		navigator.title = "Forms of this visit";
		navigator.description = AppUtils.getVisitName(context, appState, appState.subjectVisitId);
		navigator.width = dialogWidth();
		navigator.height = dialogHeight();
		navigator.setOnCancelListener(new ExitCancelHandler(this));
		navigator.show();
	}

	/** Asks for the reason, the user and a signature; the answer goes to callback. */
	private void showReason(String title, ReasonCallback callback) {
		ReasonDialog reason = new ReasonDialog(this, AppUtils.getDateString(appState, 0, true, false), callback, appState, "onlyloggedinuser", false);
		reason.width = dialogWidth();
		reason.height = dialogHeight();
		reason.title = title;
		reason.description = "<big>Please give the reason and sign:</big>";
		reason.show();
	}

	/** The form's web call, to the server (off the UI thread); its answer goes back to the form. */
	void webCall() {
		try {
			appState.webCallResult = AppUtils.sendToServer("    <key>webcall</key>\n    <str>" + appState.webcallCommand + "</str>\n    <key>subjectid</key>\n    <str>"
					+ appState.subjectId + "</str>\n", context, "webCall");
			if (!webCallCancelled)
				runOnUiThread(appState.webCallResult.toLowerCase().startsWith("error") ? new WebCallFailTask(this) : new WebCallSuccessTask(this));
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.webCall: " + e, context);
			appState.webCallResult = "";
			runOnUiThread(new WebCallFailTask(this));
		}
		new HideProgressDispatchThread(this).start();
	}

	Runnable hideProgressTask = new Runnable() {
		public void run() {
			returnFromRight("hideProgressTask");
		}
	};

	/** After a page change: the header's record and eraser icons follow the form again. */
	Runnable afterNavigationTask = new Runnable() {
		public void run() {
			refreshFormStatus();
			refreshFormNavigation();
		}
	};

	/** A manual call (the form's web call) cancelled from its progress dialog: its answer is dropped. */
	void setWebCallCancelled(boolean cancel) {
		webCallCancelled = cancel;
	}

	private boolean webCallCancelled = false;

	/** Saves what is open, then shows the screen that appState names again. */
	void saveAndRefresh(boolean kiosk) {
		if (appState.subjectVisitSurveyId.length() > 0)
			AppUtils.quickSave(context, appState);
		startFragmentAction("showProgressAndSave");
	}

	// ---- login, study and site

	/** The login dialog; user prefills the name, message (if any) is shown as its description. */
	void showLoginDialog(String whoami, String user, String message, boolean flag) {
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
		login.description = message.length() > 0 ? message : "Please enter your username and password.<br>Help: https://www.survey-portal.example/dash";
		if (user.length() > 0)
			AppUtils.saveSetting(context, "lastuser", user);
		login.show();
	}

	/**
	 * Checks "user|encodedPassword|password" against tbluser off the UI thread: the user must be
	 * active, the password must match and the user needs at least one active, unexpired site access.
	 */
	void checkLogin(String credentials) {
		final String[] parts = credentials.split("\\|", -1);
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
						new LoginResultTask(Default.this).run();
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
		if (appState.userToken.length() == 0 || appState.userToken.equals(AppUtils.hashText(context, "", "UTF-16LE", 1)))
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

	// ---- service menu, events, mock time, queries, clock check

	/** The auto-documentator is going through the open form's pages; the annotation setting and page to restore after it. */
	private boolean autoDocumenting = false, annotationsBeforeAutoDoc = false;
	private String pageBeforeAutoDoc = "0";

	/** The service menu. The entries that act on a form are offered while one is open. */
	void showSpecialMenu() {
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		choices.put(choices.size() + 1, "View Audit");
		choices.put(choices.size() + 1, "Mock Time");
		if (appState.currentScreen.equals("SVSNEW")) {
			choices.put(choices.size() + 1, "Submit currently loaded form now");
			choices.put(choices.size() + 1, "Auto-Documentator");
			choices.put(choices.size() + 1, appState.annotationsOn ? "Annotations Off" : "Annotations On");
		}
		if (!appState.messages.isEmpty())
			choices.put(choices.size() + 1, "Trigger Reporter has information to see");
		choices.put(choices.size() + 1, "Zip Screenshots");
		choices.put(choices.size() + 1, "Shutdown");
		showChoices("Service", choices, new SpecialMenuListener(this), new CancelCloseHandler(this));
	}

	/** Today's events: the log is shown from the UI thread once posted (postAuditTask). */
	void showAuditReview() {
		new AuditThread(this).start();
	}

	void postAuditTask() {
		runOnUiThread(auditTask);
	}

	Runnable auditTask = new Runnable() {
		public void run() {
			EventsDialog events = new EventsDialog(Default.this, "audit", new ResultCallback2() {
				public void onResult(String result) {
					clearExitStage();
				}
			}, appState);
			events.title = "Audit";
			events.description = "The events logged on this device today.";
			events.width = dialogWidth();
			events.height = dialogHeight();
			events.setOnCancelListener(new CancelBackHandler(Default.this));
			events.show();
		}
	};

	/** Mock time: the minutes added to the time the app reads; on Close the screen is drawn again with it. */
	void showMockTimeDialog() {
		TimeShiftDialog dialog = new TimeShiftDialog(this, "mocktime", new ActionListener2() {
			public void onResult(String result) {
				clearExitStage();
				startFragmentAction("showMockTimeDialog");
			}
		}, appState);
		dialog.title = "Mock Time";
		dialog.description = "Moves the time the app uses; the device clock stays as it is.";
		dialog.width = dialogWidth();
		dialog.height = dialogHeight();
		dialog.setOnCancelListener(new ResetCancelHandler(this));
		dialog.show();
	}

	/** Starts (or stops) writing every page of the open form, plain and annotated, to the auto-documentator's folder. */
	void showAutoDocumentatorMenu() {
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		choices.put(1, autoDocumenting ? "[STOP]|Stop" : "[START]|Document every page of this form");
		showChoices("Auto-Documentator", choices, new ChoiceCallback() {
			public void onResult(String result) {
				clearExitStage();
				if (result.equals("[START]")) {
					autoDocumenting = true;
					annotationsBeforeAutoDoc = appState.annotationsOn;
					pageBeforeAutoDoc = appState.pageIndex;
					appState.folderName = appState.formId;
					appState.pageIndex = "0";
					getWindow().getDecorView().post(new DrawScreenTask(Default.this));
				} else if (result.equals("[STOP]")) {
					autoDocumenting = false;
				}
			}
		}, new StopCancelHandler(this));
	}

	/** Writes the form's current page, then goes on with the next one; after the last the form is shown as before. */
	void autoDocumentatorNextPage() {
		View view = findViewById(1000);
		if (autoDocumenting && view instanceof FormView) {
			((FormView) view).autoDocument(this);
			int next = Integer.parseInt(appState.pageIndex) + 1;
			if (autoDocumenting && next < appState.pageCount) {
				appState.pageIndex = String.valueOf(next);
				view.post(new DrawScreenTask(this));
				return;
			}
		}
		autoDocumenting = false;
		appState.annotationsOn = annotationsBeforeAutoDoc;
		appState.pageIndex = pageBeforeAutoDoc;
		startFragmentAction("autoDocumentatorNextPage");
	}

	/** The trigger reporter's lines from the form's trigger runs. */
	void showTriggerReporterInfo() {
		StringBuilder lines = new StringBuilder();
		for (String line : appState.messages)
			lines.append(line).append("<br>");
		InfoDialog info = new InfoDialog(this, "triggerreporter", new CancelOnlyListener(this), appState, "");
		info.title = "Trigger Reporter";
		info.description = lines.toString();
		info.size = dialogWidth();
		info.setOnCancelListener(new HideCancelHandler(this));
		info.show();
	}

	/** Zips the auto-documentator's pictures into the export folder, off the UI thread. */
	void zipScreenshots() {
		progressDialog = ProgressDialog.show(this, "", "Zipping screenshots...");
		new ZipScreenshotsThread(this).start();
	}

	void zipScreenshotsWork() {
		try {
			AppUtils.log(3, "zipScreenshots: " + AppUtils.zipScreenshotFolder(context, appState), context);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.zipScreenshotsWork: " + e, context);
		}
		runOnUiThread(new ZipScreenshotsTask(this));
	}

	/** A new query: the participant is chosen, then the query's text is typed; the query goes up with the next sync. */
	void startQuery() {
		if (!AppUtils.canCreateQuery(context, appState.userId, appState.siteId)) {
			Toast.makeText(context, "You may not raise queries at this site", Toast.LENGTH_LONG).show();
			return;
		}
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		for (String subject : AppUtils.listSubjects(context, appState.siteId))
			choices.put(choices.size() + 1, subject);
		showChoices("New query: participant", choices, new ChoiceCallback() {
			public void onResult(String subjectId) {
				if (subjectId.equals("[CANCEL]") || subjectId.length() == 0)
					clearExitStage();
				else
					askQueryText(subjectId);
			}
		}, new QuitCancelHandler(this));
	}

	private void askQueryText(final String subjectId) {
		NoteEditDialog dialog = new NoteEditDialog(this, "query", new NoteCallback() {
			public void onResult(String result) {
				clearExitStage();
				if (!result.equals("[CANCEL]") && !result.equals("[CLEARNOTE]") && result.length() > 0) {
					AppUtils.createQuery(context, appState, subjectId, result);
					startFragmentAction("startQuery");
				}
			}
		}, appState, "1", "250", "", -1.0F, "startQuery");
		dialog.title = "New query: participant " + subjectId;
		dialog.description = "Query:";
		dialog.width = dialogWidth();
		dialog.height = dialogHeight();
		dialog.show();
	}

	/** Which queries the query screen lists: all, the open ones or the resolved ones. */
	void showQueryStatusFilter() {
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		choices.put(1, "All");
		choices.put(2, "Open");
		choices.put(3, "Resolved");
		showChoices("Query status", choices, new ChoiceCallback() {
			public void onResult(String result) {
				clearExitStage();
				if (!result.equals("[CANCEL]") && result.length() > 0) {
					appState.queryStatusFilter = result;
					startFragmentAction("showQueryStatusFilter");
				}
			}
		}, new NavCancelHandler(this));
	}

	/** The device clock is earlier than the app has seen it: OK ends the app. */
	void showTimeTravelViolation() {
		if (isFinishing())
			return;
		InfoDialog violation = new InfoDialog(this, "timetravel", new TimeTravelViolationListener(this), appState, "");
		violation.title = "Time travel violation";
		violation.description = "The device's date and time are earlier than the last time this app saw. Please set the correct date and time, then start the app again.";
		violation.size = dialogWidth();
		violation.setCancelable(false);
		violation.show();
	}
}
