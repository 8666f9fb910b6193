package com.quanolin.form;

/**
 * The whole session state of the running app: who is logged in, which study, site, subject, visit and
 * form are open, and which screen comes next.
 */
public class FormState extends FormSettings {
	// device and sync
	/** Test mode: sync starts by itself and the internet test is hidden. */
	public boolean testMode = false;
	public String deviceName = "";
	/** The code the device registered with; sent in auth.ini on every sync. */
	public String registrationCode = "";

	// session
	public boolean loggedIn = false;
	/** The loaded study; null until a study is chosen. */
	public Object studyData = null;
	public String userToken = "", studyToken = "", siteToken = "";
	public String subjectId = "";
	public String userId = "", userName = "", studyName = "", siteName = "";

	// screens: "SUBJECTLIST", "VISITSCHEDULE", "SVSNEW", "HIDELEFT"
	public String currentScreen = "", lastScreen = "", targetScreen = "", screenParam = "";

	// the open study, subject, visit and form
	public String studyId = "";
	public Study study = new Study();
	public Subject subject = new Subject();
	/** The open visit (tblsubjectvisit), its study visit, the open form (subjectvisitsurveyid) and its visit survey. */
	public String subjectVisitId = "", studyVisitId = "", subjectVisitSurveyId = "", visitSurveyId = "";
	/** The open form's survey id, and its page shown (zero-based, as text). */
	public String formId = "", pageIndex = "0";
	/** The open form's answers by field name. */
	public java.util.LinkedHashMap<String, String> answers = new java.util.LinkedHashMap<String, String>();

	// ---- main screen (subjects, visit schedule)
	/** The screen to show next and the left pane ("SUBJECTLIST" or "HIDELEFT"). */
	public String nextScreen = "", leftPanel = "", rightMode = "", headerMode = "", returnScreen = "";
	/** What the progress thread does next, e.g. "LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE"; and how a form is saved. */
	public String nextStep = "", saveAction = "", submitAction = "", saveStatus = "";
	public boolean hideLeftPane = false, kioskMode = false, singleFormMode = false, showActions = true, skipKioskMode = false;
	/** Tablet layout: the schedule's four-column table and its row texts. */
	public boolean tabletMode = true, locked = false, autoSync = false, syncPending = false, visitModified = false, eraserActive = false;
	/** The visit schedule: 0 shows it; the group shown ("All Groups" for all); old completed visits hidden with "1". */
	public int viewMode = 0, dashCount = 0, escapeState = 0;
	public String visitGroupFilter = "All Groups", hideOldCompletedVisits = "";
	/** The chosen row's label, and the subject's label in dialogs. */
	public Object selectedRowKey = "";
	public String subjectLabel = "";
	/** Kiosk hand-over: the clinician's password hash and the subject's PIN as typed. */
	public String passwordHash = "", pin = "";
	/** The form shown (survey id) and the profile of the header's settings; the audio file to play. */
	public String currentForm = "", currentProfile = "", audioFile = "";
	public int headerColor = android.graphics.Color.rgb(0, 90, 140), buttonTextSize = 18;

	// ---- forms (FormView)
}
