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
}
