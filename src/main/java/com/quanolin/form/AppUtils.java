package com.quanolin.form;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's shared helpers: logging, the builders the dialogs lay themselves out with, files, the
 * database, settings and the server.
 */
public class AppUtils {
	static final String TAG = "QuanolinForm";

	/** Style flags for the Clear and Close buttons of the choice dialog: large and bold. */
	static boolean clearPrimaryStyle = true, clearSecondaryStyle = true;
	static boolean closePrimaryStyle = true, closeSecondaryStyle = true;
	static boolean closeButtonBold = true, closeButtonLarge = true;
	static boolean okPrimaryStyle = true, okSecondaryStyle = true;
	static boolean cancelPrimaryStyle = true, cancelSecondaryStyle = true;
	static boolean buttonPadX = true, buttonPadY = true, resetPadX = true, resetPadY = true;
	/** Background of text fields. */
	static int inputBackgroundColor = 0xFFF0F0F0;
	/** Bytes per uploaded part. */
	static final int PART_SIZE = 64 * 1024;

	/** Writes msg to the system log at an android.util.Log priority; never throws. */
	public static void log(int level, String msg, Context context) {
		try {
			Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), TAG, String.valueOf(msg));
		} catch (Throwable t) {
			// logging must not break the caller
		}
	}

	/** An empty view of a fixed size. */
	public static View createSpacer(Context context, int width, int height) {
		LinearLayout spacer = new LinearLayout(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		return spacer;
	}

	/**
	 * A LinearLayout, "hor" or "vert". A width or height of 0 wraps the content; bgColor 0 leaves the
	 * background alone; id 0 sets none.
	 */
	public static LinearLayout createLayout(Context context, String orient, int width, int height, int gravity, int bgColor, int id) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation("hor".equals(orient) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(size(width), size(height)));
		layout.setGravity(gravity);
		if (bgColor != 0)
			layout.setBackgroundColor(bgColor);
		if (id != 0)
			layout.setId(id);
		return layout;
	}

	private static int size(int px) {
		return px == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : px;
	}

	/** A button with styled text (see formatButtonText); 0 for a size wraps it. */
	public static Button createButton(Context context, int width, int height, int id, String text, boolean large, boolean bold, boolean html) {
		Button button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(size(width), size(height)));
		if (id != 0)
			button.setId(id);
		button.setText(formatButtonText(text, large, bold, html));
		return button;
	}

	/** A dialog's title row: the HTML title over widthPercent of the dialog's width. */
	public static View createTitleBar(Context context, FormSettings theme, String title, int dialogWidth, int widthPercent, boolean centered, boolean large) {
		LinearLayout bar = createLayout(context, "hor", dialogWidth * widthPercent / 100, 0,
				centered ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
		bar.setPadding(10, 10, 10, 5);
		TextView text = new TextView(context);
		text.setId(300022);
		text.setTextColor(theme.textColor);
		text.setText(Html.fromHtml(large ? "<big><big><b>" + title + "</b></big></big>" : "<big><b>" + title + "</b></big>"));
		bar.addView(text);
		return bar;
	}

	/**
	 * Button and label text: large wraps it in big, bold in b; with html the text is read as HTML,
	 * otherwise shown as it is.
	 */
	public static CharSequence formatButtonText(String text, boolean large, boolean bold, boolean html) {
		if (!html)
			return text;
		String s = text;
		if (bold)
			s = "<b>" + s + "</b>";
		if (large)
			s = "<big>" + s + "</big>";
		return Html.fromHtml(s);
	}

	/** total * percent / 100. */
	public static int percentOf(int total, int percent) {
		return total * percent / 100;
	}

	/** The text shown for a built-in UI string; the app's strings are English. */
	public static String translate(Context context, String text) {
		return text;
	}

	/** Typed text as the app stores it: without "|", which separates values in results. */
	public static String sanitizeInput(Context context, String text) {
		return text.replace("|", "");
	}

	public static boolean isNumeric(String text) {
		return text != null && text.matches("-?\\d+(\\.\\d+)?");
	}

	/** A part number as three digits: "7" gives "007". */
	public static String padNumber(String number) {
		return String.format(Locale.US, "%03d", Integer.parseInt(number));
	}

	/**
	 * Now, plus the theme's mock time offset and offsetDays, as "yyyy-MM-dd", with withTime
	 * "yyyy-MM-dd HH:mm:ss", and with withMillis too ".SSS".
	 */
	public static String getDateString(FormSettings theme, int offsetDays, boolean withTime, boolean withMillis) {
		String pattern = withTime ? (withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss") : "yyyy-MM-dd";
		long offsetMinutes = offsetDays * 1440L + (theme == null ? 0 : theme.timeOffsetMinutes);
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + offsetMinutes * 60000L));
	}

	/**
	 * The text's bytes in the given charset, hashed with SHA-256 (mode 1), as lowercase hex. Passwords
	 * are compared in this form.
	 */
	public static String encode(Context context, String text, String charset, int mode) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(charset));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			log(3, "EXCEPTION.encode: " + e, context);
			return "";
		}
	}

	// ---- files and folders

	/** The app's data root: main/, exp/, imp/ and events/ are under it. */
	public static String getAppPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/NE4MAXS";
	}

	public static boolean makeDirs(Context context, String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean pathExists(String path) {
		return new File(path).exists();
	}

	public static void copyFile(File src, File dst) throws IOException {
		dst.getParentFile().mkdirs();
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies the folder src into dst, recursively; existing files are replaced. */
	public static boolean copyDirectory(Context context, String src, String dst, boolean importing, boolean exporting) {
		try {
			File from = new File(src);
			makeDirs(context, dst);
			File[] files = from.listFiles();
			if (files == null)
				return false;
			for (File f : files) {
				if (f.isDirectory()) {
					if (!copyDirectory(context, f.getPath(), dst + "/" + f.getName(), importing, exporting))
						return false;
				} else {
					copyFile(f, new File(dst, f.getName()));
				}
			}
			return true;
		} catch (Exception e) {
			log(3, "EXCEPTION.copyDirectory: " + e, context);
			return false;
		}
	}

	public static void deleteRecursive(Context context, File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteRecursive(context, f);
		file.delete();
	}

	/** The whole file as text ("" when it can't be read); with decode, a .xab file is decoded first. */
	public static String readTextFile(Context context, String path, boolean decode) {
		try {
			if (decode && path.toLowerCase().endsWith(".xab"))
				return XabCodec.xabToXmlString(context, path);
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log(3, "EXCEPTION.readTextFile: " + path + ": " + e, context);
			return "";
		}
	}

	/** Writes text to path, creating its folder; false when it can't. */
	public static boolean writeTextFile(Context context, String text, String path, boolean xml, boolean append) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file, append)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (Exception e) {
			log(3, "EXCEPTION.writeTextFile: " + path + ": " + e, context);
			return false;
		}
	}

	/**
	 * Splits file into parts of PART_SIZE bytes beside it, named prefix + padNumber(n) + ".part"
	 * from n = 1; returns the number of parts (at least one).
	 */
	public static int splitFile(File file, String prefix) throws IOException {
		byte[] all = Files.readAllBytes(file.toPath());
		int count = 0;
		int offset = 0;
		do {
			int len = Math.min(PART_SIZE, all.length - offset);
			count++;
			try (OutputStream out = new FileOutputStream(prefix + padNumber(String.valueOf(count)) + ".part")) {
				out.write(all, offset, len);
			}
			offset += len;
		} while (offset < all.length);
		return count;
	}

	// ---- database and settings

	/** Runs one SQL statement, with its values as parameters when given. */
	public static void execSql(Context context, String sql, Object... args) {
		DbHelper db = new DbHelper(context);
		try {
			db.openWritable(context);
			if (args.length == 0)
				db.database.execSQL(sql);
			else
				db.database.execSQL(sql, args);
		} finally {
			db.close();
		}
	}

	/** Runs one SQL statement; failures are logged. */
	public static void runSql(String sql, Context context, boolean quiet) {
		try {
			execSql(context, sql);
		} catch (Exception e) {
			if (!quiet)
				log(3, "EXCEPTION.runSql: " + e, context);
		}
	}

	/** The first column of the first row, or "" when there is no row. */
	public static String queryString(String sql, Context context, String... args) {
		DbHelper db = new DbHelper(context);
		try {
			db.openReadable(context);
			Cursor c = db.database.rawQuery(sql, args);
			try {
				return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	public static void saveSetting(Context context, String key, String value) {
		DbHelper db = new DbHelper(context);
		try {
			db.openWritable(context);
			db.database.delete("tblandroid6", "fieldstr=?", new String[] { key });
			ContentValues row = new ContentValues();
			row.put("fieldstr", key);
			row.put("valstr", value);
			db.database.insert("tblandroid6", null, row);
		} finally {
			db.close();
		}
	}

	/** A stored setting, "" when none. */
	public static String getSetting(Context context, FormState state, String key, String caller, boolean logIt) {
		String value = queryString("select valstr from tblandroid6 where fieldstr=?", context, key);
		if (logIt)
			log(3, caller + ": setting " + key + "=" + value, context);
		return value;
	}

	/**
	 * Resets the app: with database the data tables are emptied; with files the settings go too
	 * (but for the server's address and key and the device id) and the app's data folders are
	 * deleted.
	 */
	public static boolean wipeData(Context context, boolean database, boolean files) {
		try {
			DbHelper db = new DbHelper(context);
			try {
				db.openWritable(context);
				for (String table : DbHelper.TABLES)
					if (database && !table.equals("tblandroid6"))
						db.database.delete(table, null, null);
				if (files)
					db.database.delete("tblandroid6", "fieldstr not in ('serverurl','serverkey','deviceid')", null);
			} finally {
				db.close();
			}
			if (files)
				deleteRecursive(context, new File(getAppPath(context)));
			return true;
		} catch (Exception e) {
			log(3, "EXCEPTION.wipeData: " + e, context);
			return false;
		}
	}

	/**
	 * Loads a database file: every element below the root is a row of the table named by the
	 * element, its attributes the columns.
	 */
	public static boolean loadDatabaseFile(Context context, String path) {
		DbHelper db = new DbHelper(context);
		try {
			Element root = parseXml(readTextFile(context, path, true));
			db.openWritable(context);
			for (Element row : childElements(root)) {
				ContentValues values = new ContentValues();
				NamedNodeMap attrs = row.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++)
					values.put(attrs.item(i).getNodeName().toLowerCase(), attrs.item(i).getNodeValue());
				db.database.insertOrThrow(row.getTagName().toLowerCase(), null, values);
			}
			return true;
		} catch (Exception e) {
			log(3, "EXCEPTION.loadDatabaseFile: " + e, context);
			return false;
		} finally {
			db.close();
		}
	}

	/** The users' names, comma-separated, in order. */
	public static String listUsers(Context context, FormSettings settings, boolean withInactive, boolean withNames) {
		DbHelper db = new DbHelper(context);
		try {
			db.openReadable(context);
			Cursor c = db.database.rawQuery("select username from tbluser where active='1' order by username", null);
			StringBuilder users = new StringBuilder();
			while (c.moveToNext())
				users.append(users.length() > 0 ? "," : "").append(c.getString(0));
			c.close();
			return users.toString();
		} finally {
			db.close();
		}
	}

	/** Users log in with their e-mail address when every user name is one. */
	public static boolean isEmailLogin(Context context, FormSettings settings) {
		String users = listUsers(context, settings, false, false);
		for (String user : users.split(","))
			if (!user.contains("@"))
				return false;
		return true;
	}

	/** An online password reset needs a reset token and the internet. */
	public static boolean canResetOnline(FormSettings settings, Context context, String token) {
		return token.length() > 0 && hasInternet(context);
	}

	/** The master data folder. */
	public static String getMasterRoot(Context context) {
		return getAppPath(context) + "/main";
	}

	/** The folder on shared storage that master data is exported to; made when create is set. */
	public static String getSdRoot(Context context, boolean create) {
		String path = context.getExternalFilesDir(null).getAbsolutePath() + "/NE4MAXS_EXPORT";
		if (create)
			makeDirs(context, path);
		return path;
	}

	/** Forgets the last time the clock check saw, so the next check starts afresh. */
	public static void resetTimeCheck(Context context) {
		saveSetting(context, "lastseentime", "");
	}

	/** A plain line in the event log. */
	public static void logEvent(String text, Context context) {
		EventLogger.logEvent(context, 1000, null, text, text, "", "", "logEvent");
	}

	/**
	 * The user's access rows to a site that are active and not expired, by the device's real clock
	 * (mock time does not count here).
	 */
	public static int countSiteAccess(Context context, String userId, String siteId) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		String n = queryString("select count(1) from tbluseraccess where userid=? and siteid=? and active='1'"
				+ " and expirationdate<>'' and expirationdate>=? and finalexpirationdate<>'' and finalexpirationdate>=?",
				context, userId, siteId, now, now);
		return n.length() == 0 ? 0 : Integer.parseInt(n);
	}

	// ---- device, registration and server

	/** The device's id: Android's id, or one made once and kept in the settings. */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		id = getSetting(context, null, "deviceid", "getDeviceId", false);
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			saveSetting(context, "deviceid", id);
		}
		return id;
	}

	/** The key sent to the server with every request. */
	public static String getServerKey(Context context) {
		return getSetting(context, null, "serverkey", "getServerKey", false);
	}

	/** A registration code: letters, digits and dashes, with at least one digit. */
	public static boolean isValidRegistration(String code) {
		return code != null && code.matches("[A-Za-z0-9-]{4,}") && code.matches(".*\\d.*");
	}

	/** Keeps the language the user chose on the registration page. */
	public static void setLanguage(Context context, String language) {
		saveSetting(context, "language", language);
	}

	/** A device is registered once a registration sync has stored its code. */
	public static boolean isRegistered(Context context) {
		return getSetting(context, null, "regcode", "isRegistered", false).length() > 0;
	}

	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the server (setting serverurl) answers. */
	public static boolean isServerReachable(Context context) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(getSetting(context, null, "serverurl", "isServerReachable", false)).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			log(3, "EXCEPTION.isServerReachable: " + e, context);
			return false;
		}
	}

	/** Sends a key/str message to the server with the device id and server key; returns its reply. */
	public static String sendToServer(String body, Context context, String caller) throws IOException {
		log(3, "sendToServer: " + caller, context);
		String message = "<plist><dict>\n"
				+ "    <key>deviceid</key>\n    <str>" + getDeviceId(context) + "</str>\n"
				+ "    <key>serverkey</key>\n    <str>" + getServerKey(context) + "</str>\n"
				+ body + "</dict></plist>";
		HttpURLConnection c = (HttpURLConnection) new URL(getSetting(context, null, "serverurl", caller, false)).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8).trim();
		}
	}

	public static String requestFromServer(String body, Context context) throws IOException {
		return sendToServer(body, context, "requestFromServer");
	}

	/** Writes a part fetched from the server (base64 text) to path; false for anything else. */
	public static boolean saveServerFile(Context context, String content, String path) {
		try {
			if (content == null || content.toLowerCase().startsWith("error"))
				return false;
			File file = new File(path);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(Base64.decode(content, Base64.DEFAULT));
			}
			return true;
		} catch (Exception e) {
			log(3, "EXCEPTION.saveServerFile: " + e, context);
			return false;
		}
	}

	/**
	 * Ends a sync. A registration stores the device's code from deviceinfo.xab; a self-destruct
	 * wipes the device. Returns "UP" when the server names a newer app version, else "OK".
	 */
	public static String finishSync(Context context, boolean registration, boolean selfDestruct) {
		if (selfDestruct) {
			wipeData(context, true, true);
			return "OK";
		}
		LinkedHashMap<String, ValueMap> device = loadRows(context, getAppPath(context) + "/main/deviceinfo.xab", "deviceid");
		String version = "";
		for (ValueMap row : device.values()) {
			if (registration && row.entries.containsKey("regcode"))
				saveSetting(context, "regcode", row.entries.get("regcode"));
			if (row.entries.containsKey("appversion"))
				version = row.entries.get("appversion");
		}
		return version.length() > 0 && !version.equals(APP_VERSION) ? "UP" : "OK";
	}

	static final String APP_VERSION = "2.122";

	// ---- study, subject, visits, forms and answers

	/** The study's definition from main/STUDY_x/study<x>.xab. */
	public static Study loadStudy(Context context, String studyId) {
		Study study = new Study();
		String path = getMasterRoot(context) + "/STUDY_" + studyId + "/study" + studyId + ".xab";
		try {
			Element root = parseXml(readTextFile(context, path, true));
			study.baseVisitId = root.getAttribute("basevisitid");
			for (Element e : childElements(root)) {
				if (e.getTagName().equals("settings")) {
					for (Element setting : childElements(e))
						study.settings.put(setting.getAttribute("name"), setting.getAttribute("value"));
				} else if (e.getTagName().equals("tblstudyvisit")) {
					ValueMap row = toValueMap(e);
					study.visits.put(row.entries.get("studyvisitid"), row);
				} else if (e.getTagName().equals("tblvisitsurvey")) {
					ValueMap row = toValueMap(e);
					study.visitSurveys.put(row.entries.get("visitsurveyid"), row);
				}
			}
		} catch (Exception e) {
			log(3, "EXCEPTION.loadStudy: " + path + ": " + e, context);
		}
		return study;
	}

	/** The folder of the state's subject under main. */
	public static String getSubjectDir(Context context, FormState state) {
		return getMasterRoot(context) + "/STUDY_" + state.studyId + "/SITE_" + state.siteId + "/SUBJECT_" + state.subjectId;
	}

	/** The folder of one visit of the state's subject: its forms, answers and audio. */
	public static String getVisitDir(Context context, FormState state, String subjectVisitId) {
		return getSubjectDir(context, state) + "/SV_" + subjectVisitId;
	}

	/** Reads the state's subject's visits, each with its forms, from tblsubjectvisit and the visit folders. */
	public static void loadSubject(Context context, FormState state) {
		Subject subject = new Subject();
		DbHelper db = new DbHelper(context);
		try {
			db.openReadable(context);
			Cursor c = db.database.rawQuery("select * from tblsubjectvisit where subjectid=? and active='1' order by cast(itr as integer)", new String[] { state.subjectId });
			while (c.moveToNext()) {
				SurveyVisit visit = new SurveyVisit(context);
				for (int i = 0; i < c.getColumnCount(); i++)
					visit.fields.put(c.getColumnName(i), c.getString(i) == null ? "" : c.getString(i));
				subject.visits.put(visit.fields.get("subjectvisitid"), visit);
			}
			c.close();
		} finally {
			db.close();
		}
		for (Object v : subject.visits.values())
			loadForms(context, state, (SurveyVisit) v);
		state.subject = subject;
	}

	/**
	 * A visit's forms: from its forms.xab once the visit has been worked on, else one new form for
	 * each of the study's visit surveys of that visit.
	 */
	static void loadForms(Context context, FormState state, SurveyVisit visit) {
		String svid = (String) visit.fields.get("subjectvisitid");
		LinkedHashMap<String, ValueMap> rows = loadRows(context, getVisitDir(context, state, svid) + "/forms.xab", "subjectvisitsurveyid");
		if (rows.isEmpty()) {
			for (ValueMap vs : state.study.visitSurveys.values()) {
				if (!vs.entries.get("studyvisitid").equals(visit.fields.get("studyvisitid")))
					continue;
				ValueMap row = new ValueMap();
				row.entries.put("subjectvisitsurveyid", svid + "_" + vs.entries.get("visitsurveyid"));
				row.entries.put("visitsurveyid", vs.entries.get("visitsurveyid"));
				row.entries.put("surveyid", vs.entries.get("surveyid"));
				row.entries.put("itr", vs.entries.get("itr"));
				row.entries.put("required", vs.entries.get("required"));
				row.entries.put("status", "0");
				rows.put(row.entries.get("subjectvisitsurveyid"), row);
			}
		}
		visit.forms.clear();
		for (ValueMap row : rows.values()) {
			SurveyForm form = new SurveyForm();
			form.fields.putAll(row.entries);
			visit.forms.put(row.entries.get("subjectvisitsurveyid"), form);
		}
	}

	/** Writes a visit's forms to its forms.xab and marks the visit for the next sync. */
	static boolean saveForms(Context context, FormState state, SurveyVisit visit) {
		String svid = (String) visit.fields.get("subjectvisitid");
		StringBuilder xml = new StringBuilder("<forms>");
		for (Object f : visit.forms.values())
			xml.append(toXmlRow("tblsubjectvisitsurvey", ((SurveyForm) f).fields));
		markVisitChanged(context, state, svid);
		return writeTextFile(context, xml.append("</forms>").toString(), getVisitDir(context, state, svid) + "/forms.xab", true, false);
	}

	/** Marks a visit and its subject as changed here, so that the next sync sends them. */
	static void markVisitChanged(Context context, FormState state, String subjectVisitId) {
		DbHelper db = new DbHelper(context);
		try {
			db.openWritable(context);
			db.database.execSQL("update tblsubjectvisit set localnew='1', lastupdate=? where subjectvisitid=?", new Object[] { getDateString(state, 0, true, false), subjectVisitId });
			db.database.execSQL("update tblsubject set localnew='1' where subjectid=?", new Object[] { state.subjectId });
		} finally {
			db.close();
		}
	}

	/** The open visit of the state's subject, or null. */
	static SurveyVisit currentVisit(FormState state) {
		return (SurveyVisit) state.subject.visits.get(state.subjectVisitId);
	}

	/** The open form of the open visit, or null. */
	static SurveyForm currentForm(FormState state) {
		SurveyVisit visit = currentVisit(state);
		return visit == null ? null : (SurveyForm) visit.forms.get(state.subjectVisitSurveyId);
	}

	/** Where the open form's answers are kept. */
	static String answersPath(Context context, FormState state) {
		return getVisitDir(context, state, state.subjectVisitId) + "/answers_" + state.subjectVisitSurveyId + ".xab";
	}

	/** Reads the open form's answers into state.answers. */
	public static void loadAnswers(Context context, FormState state) {
		state.answers = new LinkedHashMap<String, String>();
		for (ValueMap row : loadRows(context, answersPath(context, state), "name").values())
			state.answers.put(row.entries.get("name"), row.entries.get("value"));
	}

	/** Writes the open form's answers and its visit's forms; false when they can't be written. */
	public static boolean quickSave(Context context, FormState state) {
		StringBuilder xml = new StringBuilder("<answers>");
		for (java.util.Map.Entry<String, String> a : state.answers.entrySet()) {
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			row.put("name", a.getKey());
			row.put("value", a.getValue());
			xml.append(toXmlRow("answer", row));
		}
		SurveyVisit visit = currentVisit(state);
		return writeTextFile(context, xml.append("</answers>").toString(), answersPath(context, state), true, false)
				&& (visit == null || saveForms(context, state, visit));
	}

	/** One element with the row's values as attributes, escaped. */
	static String toXmlRow(String tag, java.util.Map<?, ?> row) {
		StringBuilder xml = new StringBuilder("<").append(tag);
		for (java.util.Map.Entry<?, ?> e : row.entrySet())
			xml.append(' ').append(e.getKey()).append("=\"").append(escapeXml(String.valueOf(e.getValue()))).append('"');
		return xml.append("/>").toString();
	}

	static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- main screen: subjects and the visit schedule

	static boolean okFirstFlag = true, okSecondFlag = true, cancelFirstFlag = true, cancelSecondFlag = true;

	public static boolean hasValue(String text) {
		return text != null && text.length() > 0;
	}

	/** A date or time as the app stores it: "yyyy-MM-dd[ HH:mm[:ss]]", with a space or a T. */
	public static boolean isValidDate(String text) {
		return parseDate(text) != null;
	}

	static Date parseDate(String text) {
		if (text == null)
			return null;
		String t = text.trim().replace('T', ' ');
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(t, pos);
				if (d != null && pos.getIndex() == t.length())
					return d;
			} catch (Exception e) {
				// next pattern
			}
		}
		return null;
	}

	/** Now, moved by the mock time offset. */
	static long now(FormSettings state) {
		return System.currentTimeMillis() + (state == null ? 0 : state.timeOffsetMinutes * 60000L);
	}

	/** A date as the schedule shows it: "dd MMM yyyy", with the time "dd MMM yyyy HH:mm"; "" when none. */
	public static String formatDate(Context context, String date, boolean withTime, boolean tablet) {
		Date d = parseDate(date);
		if (d == null)
			return "";
		return new SimpleDateFormat(withTime ? (tablet ? "dd MMM yyyy<br>HH:mm" : "dd MMM yyyy HH:mm") : "dd MMM yyyy", Locale.US).format(d);
	}

	/** A window's start or end as the window note shows it. */
	public static String formatWindowDate(Context context, String date) {
		return formatDate(context, date, true, false);
	}

	/** Where now lies against the window start..end: -1 before it, 0 inside, 1 after it. */
	public static int checkWindow(FormState state, Context context, String start, String end) {
		Date from = parseDate(start), to = parseDate(end);
		long now = now(state);
		if (from != null && now < from.getTime())
			return -1;
		if (to != null && now > to.getTime())
			return 1;
		return 0;
	}

	/** The schedule row's colour for a status: NEW, INPROGRESS, EARLY, LATE, COMPLETE. */
	public static String getStatusLabel(Context context, String status) {
		if (status.equals("NEW"))
			return "#4CAF50";
		if (status.equals("INPROGRESS"))
			return "#FFC107";
		if (status.equals("EARLY"))
			return "#9E9E9E";
		if (status.equals("LATE"))
			return "#F44336";
		return "#2196F3";
	}

	/** Text size for a style key: "2reg" 18, "2big" 24, "2xxxl" 36. */
	public static float getTextStyle(Context context, FormState state, String key) {
		return key.equals("2xxxl") ? 36f : key.equals("2big") ? 24f : 18f;
	}

	/** A text size in pixels for the screen's density. */
	public static float scaleSize(Context context, float size) {
		return size * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/** A study setting, "" when the study has none. */
	public static String getStudySetting(Context context, FormState state, String key, String caller, boolean logIt) {
		Object value = state.study.settings.get(key);
		return value == null ? "" : (String) value;
	}

	/** The schedule title's tokens: [SUBJECTID], [SITENAME], [STUDYNAME]; [OPENVISITCOUNT] stays. */
	public static String replaceLabelTokens(Context context, String text, FormState state, boolean html) {
		return text.replace("[SUBJECTID]", state.subjectLabel).replace("[SITENAME]", state.siteName).replace("[STUDYNAME]", state.studyName);
	}

	/** Text with "-|-name-|-" placeholders: each name is replaced by the answer or subject value it names. */
	public static String translateText(Context context, String text, FormState state, boolean html, Object unused1, Object unused2) {
		String[] parts = text.split("-\\|-", -1);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i % 2 == 0) {
				out.append(parts[i]);
			} else {
				String value = state.answers.get(parts[i]);
				out.append(value != null ? value : parts[i].equalsIgnoreCase("subjectid") ? state.subjectId : "");
			}
		}
		return out.toString();
	}

	/** A study visit's attribute ("" when the visit or attribute is missing). */
	public static String getStudyVisitField(Context context, FormState state, String studyVisitId, String attr) {
		ValueMap visit = studyVisitId == null ? null : state.study.visits.get(studyVisitId);
		String value = visit == null ? null : visit.entries.get(attr);
		return value == null ? "" : value;
	}

	public static String getVisitAliasName(Context context, FormState state, String studyVisitId) {
		return getStudyVisitField(context, state, studyVisitId, "visitname");
	}

	public static String getParentStudyVisitId(Context context, FormState state, String studyVisitId) {
		return getStudyVisitField(context, state, studyVisitId, "parentstudyvisitid");
	}

	/** Seconds from the parent visit's start to this visit. */
	public static String getVisitOffset(Context context, FormState state, String studyVisitId) {
		return getStudyVisitField(context, state, studyVisitId, "offset");
	}

	/** The time of day the visit is planned for, "HH:mm". */
	public static String getVisitTime(Context context, FormState state, String studyVisitId) {
		return getStudyVisitField(context, state, studyVisitId, "visittime");
	}

	/** A column of one of the subject's visits, or null when the visit or column is missing. */
	public static String getSubjectVisitField(Context context, FormState state, String subjectVisitId, String column) {
		SurveyVisit visit = (SurveyVisit) state.subject.visits.get(subjectVisitId);
		return visit == null ? null : (String) visit.fields.get(column);
	}

	public static int getVisitCount(Context context, FormState state) {
		return Math.min(250, state.subject.visits.size());
	}

	/** The visit groups of the study, by position. */
	public static LinkedHashMap<Integer, String> getVisitGroups(Context context, FormState state) {
		LinkedHashMap<Integer, String> groups = new LinkedHashMap<Integer, String>();
		for (ValueMap visit : state.study.visits.values()) {
			String group = visit.entries.get("visitgroup");
			if (hasValue(group) && !groups.containsValue(group))
				groups.put(groups.size(), group);
		}
		return groups;
	}

	/**
	 * Schedules a visit from its parent's start: the planned day is offset seconds later at the
	 * visit's time of day, and the window runs from windowbefore seconds before it to windowafter
	 * seconds after it.
	 */
	public static void scheduleVisit(FormState state, Context context, String subjectVisitId, String parentStart, String offset, String time) {
		SurveyVisit visit = (SurveyVisit) state.subject.visits.get(subjectVisitId);
		Date start = parseDate(parentStart);
		if (visit == null || start == null)
			return;
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(start.getTime() + (long) (Double.parseDouble(offset) * 1000)));
		Date planned = parseDate(day + " " + (hasValue(time) ? time : "00:00"));
		String studyVisitId = (String) visit.fields.get("studyvisitid");
		long before = (long) (Double.parseDouble(orZero(getStudyVisitField(context, state, studyVisitId, "windowbefore"))) * 1000);
		long after = (long) (Double.parseDouble(orZero(getStudyVisitField(context, state, studyVisitId, "windowafter"))) * 1000);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String from = f.format(new Date(planned.getTime() - before)), to = f.format(new Date(planned.getTime() + after));
		execSql(context, "update tblsubjectvisit set scheduledstartdate=?, scheduledenddate=? where subjectvisitid=?", from, to, subjectVisitId);
		visit.fields.put("scheduledstartdate", from);
		visit.fields.put("scheduledenddate", to);
	}

	private static String orZero(String number) {
		return isNumeric(number) ? number : "0";
	}

	/**
	 * Whether the chosen row's visit (state.selectedRowKey, its label) is out of its window for
	 * good: before the window opens. After the window a reason lets it open late.
	 */
	public static boolean isOutOfWindow(Context context, FormState state) {
		for (Object v : state.subject.visits.values()) {
			SurveyVisit visit = (SurveyVisit) v;
			String label = hasValue((String) visit.fields.get("aliasname")) ? (String) visit.fields.get("aliasname")
					: getVisitAliasName(context, state, (String) visit.fields.get("studyvisitid"));
			if (label.equals(state.selectedRowKey))
				return checkWindow(state, context, (String) visit.fields.get("scheduledstartdate"), (String) visit.fields.get("scheduledenddate")) < 0;
		}
		return false;
	}

	/** The long-press summary of the chosen visit: its window, status and dates. */
	public static String getOverrideSummary(Context context, FormState state) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null)
			return "No visit is open.";
		return "<b>" + visit.fields.get("aliasname") + "</b><br>Status: " + getStatusText((String) visit.fields.get("status"))
				+ "<br>Window: " + formatDate(context, (String) visit.fields.get("scheduledstartdate"), true, false) + " - "
				+ formatDate(context, (String) visit.fields.get("scheduledenddate"), true, false)
				+ "<br>Started: " + formatDate(context, (String) visit.fields.get("actualstartdate"), true, false)
				+ "<br>Ended: " + formatDate(context, (String) visit.fields.get("actualenddate"), true, false);
	}

	/** The words for a status number: "" and "0" not started, "1" complete, "2" and "5" in progress, "3" N/A. */
	public static String getStatusText(String status) {
		if (status == null || status.equals("") || status.equals("0"))
			return "Not started";
		if (status.equals("1"))
			return "Complete";
		if (status.equals("3"))
			return "Marked N/A";
		if (status.equals("2") || status.equals("5"))
			return "In progress";
		return "Unavailable";
	}

	/**
	 * Opens a visit: the state's visit ids, its first form not yet complete (else its first form)
	 * and that form's answers.
	 */
	public static void loadVisit(Context context, FormState state, String caller, String subjectVisitId, boolean reload, String formId) {
		SurveyVisit visit = (SurveyVisit) state.subject.visits.get(subjectVisitId);
		state.subjectVisitId = subjectVisitId;
		state.studyVisitId = (String) visit.fields.get("studyvisitid");
		state.currentProfile = state.studyVisitId;
		SurveyForm open = null;
		for (Object f : visit.forms.values()) {
			SurveyForm form = (SurveyForm) f;
			if (open == null || (formId.length() > 0 ? formId.equals(form.fields.get("subjectvisitsurveyid"))
					: "1".equals(open.fields.get("status")) && !"1".equals(form.fields.get("status"))))
				open = form;
		}
		if (open == null)
			return;
		state.subjectVisitSurveyId = (String) open.fields.get("subjectvisitsurveyid");
		state.currentForm = state.subjectVisitSurveyId;
		state.visitSurveyId = (String) open.fields.get("visitsurveyid");
		state.formId = (String) open.fields.get("surveyid");
		state.pageIndex = hasValue((String) open.fields.get("pageindex")) ? (String) open.fields.get("pageindex") : "0";
		loadAnswers(context, state);
	}

	/** The active subjects of a site, in order of their id. */
	public static java.util.List<String> listSubjects(Context context, String siteId) {
		java.util.List<String> subjects = new java.util.ArrayList<String>();
		DbHelper db = new DbHelper(context);
		try {
			db.openReadable(context);
			Cursor c = db.database.rawQuery("select subjectid from tblsubject where siteid=? and active='1' order by subjectid", new String[] { siteId });
			while (c.moveToNext())
				subjects.add(c.getString(0));
			c.close();
		} finally {
			db.close();
		}
		return subjects;
	}

	/** A visit's name: its alias, else its study visit's name. */
	public static String getVisitName(Context context, FormState state, String subjectVisitId) {
		String alias = getSubjectVisitField(context, state, subjectVisitId, "aliasname");
		return hasValue(alias) ? alias : getVisitAliasName(context, state, getSubjectVisitField(context, state, subjectVisitId, "studyvisitid"));
	}

	/** The one-column schedule's title row; the schedule writes its text into view 300021. */
	public static LinearLayout makeListHeader(Context context, int topWidth, int colWidth, FormState state) {
		LinearLayout row = createLayout(context, "hor", topWidth, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
		TextView title = new TextView(context);
		title.setId(300021);
		title.setTextColor(android.graphics.Color.BLACK);
		row.addView(title);
		return row;
	}

	/** The four-column schedule's column titles. */
	public static View makeTableHeader(Context context, int topWidth, int colWidth, int narrowColWidth) {
		LinearLayout row = createLayout(context, "hor", topWidth, 0, Gravity.CENTER, 0, 0);
		String[] titles = { "Visit", "Start", "End", "Status" };
		for (int i = 0; i < titles.length; i++) {
			TextView t = new TextView(context);
			t.setLayoutParams(new LinearLayout.LayoutParams(i == 3 ? narrowColWidth : colWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			t.setText(Html.fromHtml("<b>" + titles[i] + "</b>"));
			t.setTextColor(android.graphics.Color.BLACK);
			row.addView(t);
		}
		return row;
	}

	/** The opened visit's state is kept: its forms file is written. */
	public static void syncState(Context context, FormState state) {
		SurveyVisit visit = currentVisit(state);
		if (visit != null)
			saveForms(context, state, visit);
	}

	public static String getCurrentTime(Context context, FormState state) {
		return getDateString(state, 0, true, false);
	}

	/** The visit's first opening is its actual start; it is then in progress. */
	public static void setVisitOpenTime(Context context, FormState state, String time) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null || hasValue((String) visit.fields.get("actualstartdate")))
			return;
		visit.fields.put("actualstartdate", time);
		if (!"1".equals(visit.fields.get("status")))
			visit.fields.put("status", "2");
		execSql(context, "update tblsubjectvisit set actualstartdate=?, status=? where subjectvisitid=?", time, visit.fields.get("status"), state.subjectVisitId);
		markVisitChanged(context, state, state.subjectVisitId);
	}

	/**
	 * A setting of the open visit or form: owner is a study visit id (its tblstudyvisit attribute)
	 * or a form (its SurveyForm value, by subjectvisitsurveyid or survey id); "" when none.
	 */
	public static String getFormSetting(Context context, FormState state, String owner, String key) {
		if (state.study.visits.containsKey(owner))
			return getStudyVisitField(context, state, owner, key);
		SurveyForm form = currentForm(state);
		if (form != null && (owner.equals(form.fields.get("subjectvisitsurveyid")) || owner.equals(form.fields.get("surveyid")))) {
			Object value = form.fields.get(key);
			return value == null ? "" : (String) value;
		}
		return "";
	}

	/** "1" when the open visit runs in kiosk mode. */
	public static String getKioskEnabled(Context context, FormState state) {
		return state.kioskMode ? "1" : "";
	}

	/** The form a single-form device returns to: the visit's first form. */
	public static String getHomeScreen(Context context, FormState state) {
		SurveyVisit visit = currentVisit(state);
		return visit == null || visit.forms.isEmpty() ? "" : (String) ((SurveyForm) visit.forms.values().iterator().next()).fields.get("subjectvisitsurveyid");
	}

	/**
	 * What the user may do on the open form: 0 nothing (an N/A form), 75 only a complete form's
	 * read-only controls, 100 everything.
	 */
	public static int getAccessLevel(Context context, FormState state) {
		SurveyForm form = currentForm(state);
		String status = form == null ? "" : (String) form.fields.get("status");
		return "3".equals(status) ? 0 : "1".equals(status) ? 75 : 100;
	}

	/** A form's header shows the drawing tools when its study visit allows drawing. */
	public static boolean hasDrawingTools(Context context, FormState state) {
		return getStudyVisitField(context, state, state.studyVisitId, "drawing").equals("1");
	}

	/** A form's header shows the audio controls when its study visit records audio. */
	public static boolean isAudioEnabled(Context context, FormState state) {
		return getStudyVisitField(context, state, state.studyVisitId, "audio").equals("1");
	}

	/** A new subject whose first form was left without an answer is dropped again. */
	public static boolean isNewSubjectAborted(Context context, FormState state) {
		return state.answers.isEmpty() && queryString("select localnew from tblsubject where subjectid=?", context, state.subjectId).equals("1")
				&& queryString("select count(1) from tblsubjectvisit where subjectid=? and status<>'0' and studyvisitid<>?", context, state.subjectId, state.study.baseVisitId).equals("0");
	}

	public static void clearNewSubjectAbort(Context context, FormState state) {
		execSql(context, "delete from tblsubjectvisit where subjectid=?", state.subjectId);
		execSql(context, "delete from tblsubject where subjectid=?", state.subjectId);
		execSql(context, "delete from tblandroid3 where field1=?", state.subjectId);
	}

	/** A form is open, so it can be saved. */
	public static boolean canSaveInstance(Context context, FormState state) {
		return currentForm(state) != null;
	}

	/** The open form gets a status ("1" complete), with its end time. */
	public static void markInstance(Context context, FormState state, String status) {
		SurveyForm form = currentForm(state);
		form.fields.put("status", status);
		if (status.equals("1"))
			form.fields.put("enddate", getDateString(state, 0, true, false));
	}

	/** The open form's answers and status are saved where sync picks them up. */
	public static void moveInstance(Context context, FormState state) {
		quickSave(context, state);
	}


	// ---- forms: answers, triggers and drawing (FormView)

	// ---- data files (.xab)

	static Element parseXml(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return doc.getDocumentElement();
	}

	static java.util.List<Element> childElements(Node parent) {
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				list.add((Element) nodes.item(i));
		return list;
	}

	static ValueMap toValueMap(Element e) {
		ValueMap row = new ValueMap();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			row.entries.put(attrs.item(i).getNodeName().toLowerCase(), attrs.item(i).getNodeValue());
		return row;
	}

	/** The rows of a data file (the root's child elements), keyed by the key column; empty if none. */
	static LinkedHashMap<String, ValueMap> loadRows(Context context, String path, String key) {
		LinkedHashMap<String, ValueMap> rows = new LinkedHashMap<String, ValueMap>();
		try {
			if (!pathExists(path))
				return rows;
			for (Element e : childElements(parseXml(readTextFile(context, path, true)))) {
				ValueMap row = toValueMap(e);
				rows.put(row.entries.containsKey(key) ? row.entries.get(key) : String.valueOf(rows.size()), row);
			}
		} catch (Exception e) {
			log(3, "EXCEPTION.loadRows: " + path + ": " + e, context);
		}
		return rows;
	}

	/** Rows with child rows, keyed by the key column. */
	static LinkedHashMap<String, PairOfMaps> loadNestedRows(Context context, String path, String key, String childKey) {
		LinkedHashMap<String, PairOfMaps> rows = new LinkedHashMap<String, PairOfMaps>();
		try {
			if (!pathExists(path))
				return rows;
			for (Element e : childElements(parseXml(readTextFile(context, path, true)))) {
				PairOfMaps row = new PairOfMaps();
				row.attributes.putAll(toValueMap(e).entries);
				for (Element c : childElements(e)) {
					ValueMap child = toValueMap(c);
					row.children.put(child.entries.containsKey(childKey) ? child.entries.get(childKey) : String.valueOf(row.children.size()), child);
				}
				rows.put((String) row.attributes.get(key), row);
			}
		} catch (Exception e) {
			log(3, "EXCEPTION.loadNestedRows: " + path + ": " + e, context);
		}
		return rows;
	}

	/** studyinfo.xab: the studies, by study id. */
	public static LinkedHashMap<String, PairOfMaps> loadStudyInfo(Context context, String path) {
		return loadNestedRows(context, path, "studyid", "");
	}

	/** A study's siteinfo.xab: its sites, by site id. */
	public static LinkedHashMap<String, ValueMap> loadSiteInfo(Context context, String path, FormState state, boolean logIt) {
		return loadRows(context, path, "siteid");
	}

	/** userinfo.xab: the users with their site access rows, by user id. */
	public static LinkedHashMap<String, PairOfMaps> loadUserInfo(Context context, String path) {
		return loadNestedRows(context, path, "userid", "useraccessid");
	}

	public static LinkedHashMap<String, ValueMap> loadSubjectInfo(Context context, String path) {
		return loadRows(context, path, "subjectid");
	}

	public static LinkedHashMap<String, ValueMap> loadSubjectDetailInfo(Context context, String path) {
		return loadRows(context, path, "subjectdetailid");
	}

	public static LinkedHashMap<String, ValueMap> loadSubjectVisitInfo(Context context, String path) {
		return loadRows(context, path, "subjectvisitid");
	}

	/** subjectqueryinfo.xab: the queries with their field rows, by query id. */
	public static LinkedHashMap<String, PairOfMaps> loadSubjectQueryInfo(Context context, String path) {
		return loadNestedRows(context, path, "queryid", "queryfieldid");
	}

	/** One subject's row for the export's subjectinfo.xml. */
	public static String buildSubjectXml(Context context, String subjectId) {
		DbHelper db = new DbHelper(context);
		try {
			db.openReadable(context);
			Cursor c = db.database.rawQuery("select subjectid,siteid,active,lastupdate,localnew from tblsubject where subjectid=?", new String[] { subjectId });
			try {
				if (!c.moveToFirst())
					return "error: no subject " + subjectId;
				StringBuilder xml = new StringBuilder("<tblsubject");
				for (int i = 0; i < c.getColumnCount(); i++)
					xml.append(' ').append(c.getColumnName(i)).append("=\"").append(c.getString(i) == null ? "" : c.getString(i)).append('"');
				return xml.append("/>").toString();
			} finally {
				c.close();
			}
		} catch (Exception e) {
			return "exception: " + e;
		} finally {
			db.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
