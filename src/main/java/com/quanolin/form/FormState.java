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
	public Object selectedRowLabel = "";
	public String subjectLabel = "";
	/** Kiosk hand-over: the clinician's password hash and the subject's PIN as typed. */
	public String passwordHash = "", pin = "";
	/** The form shown (survey id) and the profile of the header's settings; the audio file to play. */
	public String currentForm = "", currentProfile = "", audioFile = "";
	public int headerColor = android.graphics.Color.rgb(0, 90, 140), buttonTextSize = 18;

	// ---- service menu, queries
	/** The query screen shows "All", "Open" or "Resolved" queries. */
	public String queryStatusFilter = "All";

	// ---- forms (FormView)
	/** The open form's pages in page pixels: size, count, and the strip at the bottom that counts as the button bar. */
	public int pageWidth = 0, pageHeight = 0, pageCount = 0, bottomMargin = 0;
	/** The area the Prev/Next buttons sit in (its bottom corners, page pixels) and the buttons' size. */
	public int screenWidth = 0, screenHeight = 0, navButtonWidth = 0, navButtonHeight = 0;
	/** A touch at x on the view is at x * scale on the page; heightPx is the page height when the page is shown turned. */
	public float scale = 1.0f, heightPx = 0;
	/** Big touch marks. */
	public boolean largeScreen = false;
	/** adminMode shows the hidden fields but "ness_" ones; annotationsOn draws the field names and keeps the text dump. */
	public boolean adminMode = false, annotationsOn = false;
	/** The open form's status as the form view last read it: "1" complete, "3" N/A. */
	public String eventStatus = "";
	/** 105: changed, due for a quick save; 110: locked, left alone. */
	public int saveState = 0;
	/** The trigger types the next trigger run takes. */
	public boolean startTrigger = false, fieldTrigger = false, pageTrigger = false, completeTrigger = false;
	/** The fields chosen in query mode; the trigger report's lines (HTML); "formId,pageIndex" of every page shown. */
	public java.util.Vector<String> queryFields = new java.util.Vector<String>(), messages = new java.util.Vector<String>(),
			recordedPages = new java.util.Vector<String>();
	/** The open form's name (the submit dialog's title), its survey id for form settings, and the screenshot folder. */
	public String formName = "", currentFormName = "", folderName = "";
	/** The visit survey whose page a trigger tests when it names none; the add-subject form while it is open. */
	public String targetVisitSurveyId = "", addNewForm = "", formInstanceId = "", visitSurveyKey = "";
	/** Compared with a trigger value (object type 11). */
	public String visitCode = "";
	/** A pending web call: its target (set while pending), its command and its answer. */
	public String webCallId = "", webcallCommand = "", webCallResult = "";
	/** The "Complete" or "NOT APPLICABLE" veil over the page, and its text. */
	public boolean overlayActive = false;
	public String overlayText = "";
	public boolean practiceSite = false, bitFlipRequested = false, builtinPagesShown = false;
	/** Size argument of the draw-zone dialog. */
	public int drawDialogSize = 0;
	/** Outcomes of a touch for the activity; the form view only sets them. */
	public Boolean pendingSave = false;
	public boolean navBlocked = false, navRequired = false, redrawNeeded = false, navPending = false, navigating = false, forceNav = false,
			navLocked = false, navAllowed = false, submitPending = false, submitDone = false, menuSwitchDone = false, menuSwitchFailed = false,
			saveNeeded = false;
	/** "Yes" or "No": whether the user made the last change; the last answer, alias and field hit, and the last trigger run. */
	public String userEdited = "", lastAnswer = "", lastAliasField = "", lastAliasValue = "", lastHitField = "", lastTriggerId = "";
	/** While set, no work follows a trigger run. */
	public String pendingSurvey = "";
	/** The signer of a query answer change. */
	public String autoSignedValue = "";
	/** The submit dialog asks Yes/No instead of OK/Cancel. */
	public boolean useYesNo = false;
	/** The form screen: the height of the page area and the pages across and down. */
	public float layoutHeight = 0;
	public int layoutCols = 1, layoutRows = 1;
}
