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
	static boolean clearLarge = true, clearBold = true;
	static boolean closeLarge = true, closeBold = true;
	static boolean syncCloseLarge = true, syncCloseBold = true;
	static boolean okLarge = true, okBold = true;
	static boolean cancelLarge = true, cancelBold = true;
	static boolean loginLarge = true, loginBold = true, resetLarge = true, resetBold = true;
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
	 * Button and label text, read as HTML (line breaks, entities): large wraps it in big, bold in b.
	 * The callers' last flag does not change the text.
	 */
	public static CharSequence formatButtonText(String text, boolean large, boolean bold, boolean unusedFlag) {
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
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(now(theme) + offsetDays * 86400000L));
	}

	/**
	 * The text's bytes in the given charset, hashed with SHA-256 (mode 1), as lowercase hex. Passwords
	 * are compared in this form.
	 */
	public static String hashText(Context context, String text, String charset, int mode) {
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
		String count = queryString("select count(1) from tbluseraccess where userid=? and siteid=? and active='1'"
				+ " and expirationdate<>'' and expirationdate>=? and finalexpirationdate<>'' and finalexpirationdate>=?",
				context, userId, siteId, now, now);
		return count.length() == 0 ? 0 : Integer.parseInt(count);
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
			HttpURLConnection connection = (HttpURLConnection) new URL(getSetting(context, null, "serverurl", "isServerReachable", false)).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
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
		HttpURLConnection connection = (HttpURLConnection) new URL(getSetting(context, null, "serverurl", caller, false)).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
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

	static boolean infoOkLarge = true, infoOkBold = true, reasonCancelLarge = true, reasonCancelBold = true;
	static boolean playbackCloseLarge = true, playbackCloseBold = true;

	public static boolean hasValue(String text) {
		return text != null && text.length() > 0;
	}

	/** A date or time as the app stores it: "yyyy-MM-dd[ HH:mm[:ss]]", with a space or a T. */
	public static boolean isValidDate(String text) {
		return parseDate(null, text) != null;
	}

	static Date parseDate(Context context, String text) {
		if (text == null)
			return null;
		String t = text.trim().replace('T', ' ');
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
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
		Date d = parseDate(context, date);
		if (d == null)
			return "";
		return new SimpleDateFormat(withTime ? (tablet ? "dd MMM yyyy'<br>'HH:mm" : "dd MMM yyyy HH:mm") : "dd MMM yyyy", Locale.US).format(d);
	}

	/** A stored time as a list shows it: with the date "dd MMM yyyy HH:mm:ss", else "HH:mm:ss". */
	public static String formatDateTime(String date, boolean withDate, boolean withSeconds, boolean tablet) {
		Date d = parseDate(null, date);
		if (d == null)
			return "";
		return new SimpleDateFormat((withDate ? "dd MMM yyyy " : "") + (withSeconds ? "HH:mm:ss" : "HH:mm"), Locale.US).format(d);
	}

	/** A window's start or end as the window note shows it. */
	public static String formatWindowDate(Context context, String date) {
		return formatDate(context, date, true, false);
	}

	/** Where now lies against the window start..end: -1 before it, 0 inside, 1 after it. */
	public static int checkWindow(FormState state, Context context, String start, String end) {
		Date from = parseDate(context, start), to = parseDate(context, end);
		long now = now(state);
		if (from != null && now < from.getTime())
			return -1;
		if (to != null && now > to.getTime())
			return 1;
		return 0;
	}

	/** The schedule row's colour for a status: NEW, INPROGRESS, EARLY, LATE, COMPLETE. */
	public static String getStatusColorCode(Context context, String status) {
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
	public static float getTextSizeFor(Context context, FormState state, String key) {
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
				String value = resolveFieldValue(context, state, parts[i], true);
				out.append(value.length() > 0 ? value : parts[i].equalsIgnoreCase("subjectid") ? state.subjectId : "");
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

	/** The schedule's rows: the subject's visits but the base visit and those of status "7". */
	public static int getVisitCount(Context context, FormState state) {
		int count = 0;
		for (Object v : state.subject.visits.values()) {
			SurveyVisit visit = (SurveyVisit) v;
			if (!state.study.baseVisitId.equals(visit.fields.get("studyvisitid")) && !"7".equals(visit.fields.get("status")))
				count++;
		}
		return Math.min(250, count);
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
		Date start = parseDate(context, parentStart);
		if (visit == null || start == null)
			return;
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(start.getTime() + (long) (Double.parseDouble(offset) * 1000)));
		Date planned = parseDate(context, day + " " + (hasValue(time) ? time : "00:00"));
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
	 * Whether the chosen row's visit (state.selectedRowLabel) is out of its window for
	 * good: before the window opens. After the window a reason lets it open late.
	 */
	public static boolean isOutOfWindow(Context context, FormState state) {
		for (Object v : state.subject.visits.values()) {
			SurveyVisit visit = (SurveyVisit) v;
			String label = hasValue((String) visit.fields.get("aliasname")) ? (String) visit.fields.get("aliasname")
					: getVisitAliasName(context, state, (String) visit.fields.get("studyvisitid"));
			if (label.equals(state.selectedRowLabel))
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
		switchForm(state, "", state.subjectVisitSurveyId, context, caller);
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

	/** The open visit's actual start, "" when it has not started. */
	public static String getStartDate(Context context, FormState state) {
		String start = getSubjectVisitField(context, state, state.subjectVisitId, "actualstartdate");
		return start == null ? "" : start;
	}

	/** Sets the open visit's actual start. */
	public static void setStartDate(Context context, FormState state, String date) {
		SurveyVisit visit = currentVisit(state);
		visit.fields.put("actualstartdate", date);
		execSql(context, "update tblsubjectvisit set actualstartdate=? where subjectvisitid=?", date, state.subjectVisitId);
		markVisitChanged(context, state, state.subjectVisitId);
	}

	/** The root of the screenshot folders (one per survey id). */
	public static String getScreenshotRoot(Context context, boolean create) {
		return storageDir(context, create);
	}

	/** A value of one of the open visit's forms, or of the visit itself when id is the visit's; "" when none. */
	public static String getSurveyValue(Context context, FormState state, String id, String column) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null)
			return "";
		Object value = id.equals(state.subjectVisitId) ? visit.fields.get(column)
				: visit.forms.containsKey(id) ? ((SurveyForm) visit.forms.get(id)).fields.get(column) : null;
		return value == null ? "" : (String) value;
	}

	/** The colour of a form's status in the form navigator. */
	public static int getStatusColor(Context context, String status) {
		if (status.equals("NEW"))
			return android.graphics.Color.rgb(76, 175, 80);
		if (status.equals("INPROGRESS"))
			return android.graphics.Color.rgb(255, 193, 7);
		if (status.equals("COMPLETE"))
			return android.graphics.Color.rgb(33, 150, 243);
		return android.graphics.Color.rgb(158, 158, 158);
	}

	/** The share (0-100) of the open visit's required forms that are complete or N/A. */
	public static int getCompletionPercent(Context context, FormState state) {
		SurveyVisit visit = currentVisit(state);
		int required = 0, done = 0;
		for (Object f : visit.forms.values()) {
			SurveyForm form = (SurveyForm) f;
			if ("1".equals(form.fields.get("required"))) {
				required++;
				if ("1".equals(form.fields.get("status")) || "3".equals(form.fields.get("status")))
					done++;
			}
		}
		return required == 0 ? 100 : done * 100 / required;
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
			t.setLayoutParams(new LinearLayout.LayoutParams(i == 0 ? colWidth : narrowColWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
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
	 * What the user may do on the open form: 75 only a complete form's read-only controls, 100
	 * everything (an N/A form too: touching it offers the change back to New).
	 */
	public static int getAccessLevel(Context context, FormState state) {
		SurveyForm form = currentForm(state);
		String status = form == null ? "" : (String) form.fields.get("status");
		return "1".equals(status) ? 75 : 100;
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


	// ---- service menu, events, queries and the clock check

	/** How far the device clock may be behind the latest time the app saw before it counts as turned back. */
	static final long CLOCK_TOLERANCE_MILLIS = 10 * 60000L;

	/**
	 * The clock check: false when now (the device's real clock, in ms) is earlier than the setting
	 * lastseentime by more than the tolerance; otherwise the later of the two is remembered. Mock
	 * time does not enter it.
	 */
	public static boolean checkClock(Context context, long now) {
		String stored = getSetting(context, null, "lastseentime", "checkClock", true);
		long lastSeen = stored.matches("\\d{1,18}") ? Long.parseLong(stored) : 0;
		if (lastSeen - now > CLOCK_TOLERANCE_MILLIS)
			return false;
		if (now > lastSeen)
			saveSetting(context, "lastseentime", String.valueOf(now));
		return true;
	}

	/** Whether the user may raise queries at the site (tbluseraccess.allowcreatequery). */
	public static boolean canCreateQuery(Context context, String userId, String siteId) {
		return !queryString("select count(1) from tbluseraccess where userid=? and siteid=? and active='1' and allowcreatequery='1'",
				context, userId, siteId).equals("0");
	}

	/**
	 * A new open query on the subject, raised by the logged-in user at the user's site and marked for
	 * the next sync; returns its id.
	 */
	public static String createQuery(Context context, FormState state, String subjectId, String text) {
		String id = getDeviceId(context) + "_" + System.currentTimeMillis();
		String now = getDateString(state, 0, true, false);
		execSql(context, "insert into tblquery (queryid,querytitle,querydesc,fromuserid,touserid,siteid,subjectid,studyvisitid,surveyid,subjectvisitsurveyid,comment,signature,resolvestatus,querycreatedate,queryresolvedate,lastdevice,active,lastupdate,localnew)"
				+ " values (?,?,?,?,'',?,?,'','','','','','0',?,'',?,'1',?,'1')", id, text, text, state.userId, state.siteId, subjectId, now,
				getDeviceId(context), now);
		return id;
	}

	/** A query's status as the query screen shows it: resolvestatus "1" is resolved, anything else open. */
	public static String getQueryStatusLabel(String resolveStatus) {
		return "1".equals(resolveStatus) ? "Resolved" : "Open";
	}

	/**
	 * The site's active queries, newest first; status "Open" or "Resolved" keeps only those, any
	 * other value keeps all.
	 */
	public static java.util.List<ValueMap> listQueries(Context context, String siteId, String status) {
		java.util.List<ValueMap> rows = new java.util.ArrayList<ValueMap>();
		DbHelper db = new DbHelper(context);
		try {
			db.openReadable(context);
			Cursor c = db.database.rawQuery("select queryid,subjectid,querytitle,resolvestatus,querycreatedate from tblquery where siteid=? and active='1' order by querycreatedate desc",
					new String[] { siteId });
			while (c.moveToNext()) {
				ValueMap row = new ValueMap();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.entries.put(c.getColumnName(i), c.getString(i) == null ? "" : c.getString(i));
				String label = getQueryStatusLabel(row.entries.get("resolvestatus"));
				if (!status.equals("Open") && !status.equals("Resolved") || status.equals(label))
					rows.add(row);
			}
			c.close();
		} finally {
			db.close();
		}
		return rows;
	}

	/**
	 * Zips every file below the auto-documentator's folder into a new file in the export folder on
	 * shared storage; returns its path, or "" when there is nothing to zip.
	 */
	public static String zipScreenshotFolder(Context context, FormSettings theme) throws IOException {
		File dir = new File(storageDir(context, false));
		if (!hasFiles(dir))
			return "";
		String path = getSdRoot(context, true) + "/screenshots_" + getDateString(theme, 0, true, false).replace(" ", "_").replace(":", "-") + ".zip";
		try (OutputStream out = new FileOutputStream(path)) {
			ZipUtil.zipDirectory(dir, dir.getName(), out);
		}
		return path;
	}

	private static boolean hasFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() || hasFiles(f))
					return true;
		return false;
	}

	// ---- forms: answers, triggers and drawing (FormView)

	/** Pixel format of the form pages and of the pictures decoded for them. */
	public static android.graphics.Bitmap.Config bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;

	/** Digits only, few enough for Integer.parseInt. */
	public static boolean isInteger(String text) {
		return text != null && text.matches("\\d{1,9}");
	}

	/** A number padded to two digits: "7" gives "07". */
	public static String padTwoDigits(String number) {
		return number.length() < 2 ? "0" + number : number;
	}

	/** A colour as the form definition writes it ("#RRGGBB", "#AARRGGBB" or a colour name); fallback when it can't be read. */
	public static int parseColor(Context context, String text, int fallback) {
		if (!hasValue(text))
			return fallback;
		try {
			return android.graphics.Color.parseColor(text.trim());
		} catch (Exception e) {
			log(3, "parseColor: unreadable colour " + text, context);
			return fallback;
		}
	}

	/**
	 * A point map as a Path: SVG path commands M, L, H, V, C, Q and Z (upper case absolute, lower
	 * case relative) in unit-square coordinates, which the caller scales to the field. null when
	 * the text can't be read.
	 */
	public static android.graphics.Path parsePath(Context context, String pointMap, boolean unused1, boolean unused2) {
		if (!hasValue(pointMap))
			return null;
		try {
			java.util.List<String> tokens = new java.util.ArrayList<String>();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[MmLlHhVvCcQqZz]|[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(pointMap);
			while (m.find())
				tokens.add(m.group());
			android.graphics.Path path = new android.graphics.Path();
			float x = 0, y = 0, startX = 0, startY = 0;
			char cmd = 0;
			int i = 0;
			while (i < tokens.size()) {
				String t = tokens.get(i);
				if (Character.isLetter(t.charAt(0))) {
					cmd = t.charAt(0);
					i++;
					if (cmd == 'Z' || cmd == 'z') {
						path.close();
						x = startX;
						y = startY;
					}
					continue;
				}
				boolean rel = Character.isLowerCase(cmd);
				float ox = rel ? x : 0, oy = rel ? y : 0;
				switch (Character.toUpperCase(cmd)) {
				case 'M':
					x = ox + Float.parseFloat(tokens.get(i));
					y = oy + Float.parseFloat(tokens.get(i + 1));
					path.moveTo(x, y);
					startX = x;
					startY = y;
					// further pairs after a move are lines
					cmd = rel ? 'l' : 'L';
					i += 2;
					break;
				case 'L':
					x = ox + Float.parseFloat(tokens.get(i));
					y = oy + Float.parseFloat(tokens.get(i + 1));
					path.lineTo(x, y);
					i += 2;
					break;
				case 'H':
					x = ox + Float.parseFloat(tokens.get(i));
					path.lineTo(x, y);
					i++;
					break;
				case 'V':
					y = oy + Float.parseFloat(tokens.get(i));
					path.lineTo(x, y);
					i++;
					break;
				case 'C':
					path.cubicTo(ox + Float.parseFloat(tokens.get(i)), oy + Float.parseFloat(tokens.get(i + 1)), ox + Float.parseFloat(tokens.get(i + 2)),
							oy + Float.parseFloat(tokens.get(i + 3)), ox + Float.parseFloat(tokens.get(i + 4)), oy + Float.parseFloat(tokens.get(i + 5)));
					x = ox + Float.parseFloat(tokens.get(i + 4));
					y = oy + Float.parseFloat(tokens.get(i + 5));
					i += 6;
					break;
				case 'Q':
					path.quadTo(ox + Float.parseFloat(tokens.get(i)), oy + Float.parseFloat(tokens.get(i + 1)), ox + Float.parseFloat(tokens.get(i + 2)),
							oy + Float.parseFloat(tokens.get(i + 3)));
					x = ox + Float.parseFloat(tokens.get(i + 2));
					y = oy + Float.parseFloat(tokens.get(i + 3));
					i += 4;
					break;
				default:
					log(3, "parsePath: no command before " + t + " in " + pointMap, context);
					return null;
				}
			}
			return path;
		} catch (Exception e) {
			log(3, "EXCEPTION.parsePath: " + pointMap + ": " + e, context);
			return null;
		}
	}

	/**
	 * The largest text size, from startSize down, at which the text (HTML when html is set) fits
	 * in w x h; as a float's text.
	 */
	public static String fitFontSize(String startSize, String text, int w, int h, Context context, boolean html) {
		float size;
		try {
			size = Float.parseFloat(startSize);
		} catch (Exception e) {
			size = getTextSizeFor(context, null, getAnnotationSizeKey(context, null));
		}
		if (!hasValue(text) || w <= 0 || h <= 0)
			return String.valueOf(size);
		android.text.TextPaint paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		CharSequence shown = html ? Html.fromHtml(text.replace("\\n", "<br>")) : text;
		while (size > 6) {
			paint.setTextSize(size);
			android.text.StaticLayout layout = new android.text.StaticLayout(shown, paint, w, android.text.Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			if (layout.getHeight() <= h)
				break;
			size -= 1;
		}
		return String.valueOf(size);
	}

	/** The size key (for getTextSizeFor) of the annotations drawn over a form. */
	public static String getAnnotationSizeKey(Context context, FormState state) {
		return "2reg";
	}

	/**
	 * A stored answer as a text box shows it; with unknownDate a date "yyyy-MM-dd" is shown as
	 * "MM/DD/YYYY".
	 */
	public static String formatValue(Context context, String value, boolean unknownDate) {
		if (value == null)
			return "";
		if (unknownDate && value.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			String[] ymd = value.substring(0, 10).split("-");
			return ymd[1] + "/" + ymd[2] + "/" + ymd[0];
		}
		return value;
	}

	/**
	 * A draw-zone answer (the text form of FreehandDrawing) drawn on a new w x h picture, its
	 * strokes scaled to that size.
	 */
	public static android.graphics.Bitmap loadScaledBitmap(Context context, String data, int w, int h, boolean unused, Palette palette, float strokeWidth) {
		FreehandDrawing drawing = new FreehandDrawing(context, w, h, data, null, true, strokeWidth);
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(w, h, bitmapConfig);
		android.graphics.Canvas canvas = new android.graphics.Canvas(picture);
		for (android.graphics.Path stroke : drawing.strokes.values())
			canvas.drawPath(stroke, drawing.strokePaint);
		return picture;
	}

	/** A copy of the picture turned by degrees. */
	public static android.graphics.Bitmap rotateBitmap(Context context, android.graphics.Bitmap picture, int degrees) {
		android.graphics.Matrix turn = new android.graphics.Matrix();
		turn.postRotate(degrees);
		return android.graphics.Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true);
	}

	/** A label's text as stored in the form definition, made ready for HTML: "[amp]" becomes "&amp;". */
	public static String processText(Context context, String text, boolean unused) {
		return text == null ? "" : text.replace("[amp]", "&amp;");
	}

	/**
	 * A label's text in its textformat: words "bold", "italic", "underline", "upper" and "lower",
	 * separated by spaces or commas; "" leaves it as it is.
	 */
	public static String applyFormat(Context context, String text, String textFormat) {
		for (String f : textFormat.toLowerCase().split("[ ,]+")) {
			if (f.equals("upper"))
				text = text.toUpperCase();
			else if (f.equals("lower"))
				text = text.toLowerCase();
			else if (f.equals("bold"))
				text = "<b>" + text + "</b>";
			else if (f.equals("italic"))
				text = "<i>" + text + "</i>";
			else if (f.equals("underline"))
				text = "<u>" + text + "</u>";
		}
		return text;
	}

	/** A label's or alias's final text, once scripts and references are resolved. */
	public static String prepareText(Context context, String text, String caller) {
		return text == null ? "" : text.trim();
	}

	/** A radio value as the annotation dump lists it. */
	public static String formatCode(String code) {
		return "[" + code + "]";
	}

	/** A trigger condition or action on one line, for the log. */
	public static String describe(ValueMap row) {
		return row.entries.toString();
	}

	/** An answer as it is stored: "&" is kept as "[amp]". */
	public static String encodeAnswer(Context context, String answer, String caller) {
		return answer.replace("&", "[amp]");
	}

	/** The inverse of encodeAnswer. */
	public static String decodeAnswer(Context context, String stored) {
		return stored.replace("[amp]", "&");
	}

	/** The time now, "HH:mm" (where a time picker starts when it has nothing else). */
	public static String currentTimestamp() {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
	}

	/** The style of the form's alert dialogs. */
	public static int dialogTheme(FormState state, int unused1, boolean unused2, boolean unused3) {
		return R.style.ThemeDialogCustom;
	}

	/** A script's result as text: "undefined" and "null" become "". */
	public static String scriptResultText(Context context, String result, String caller) {
		if (result == null || result.equals("undefined") || result.equals("null"))
			return "";
		return result;
	}

	/** 12-hour time "h:mm am" or "h:mm pm" as "HH:mm". */
	public static String to24Hour(Context context, FormSettings settings, String time) throws Exception {
		java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("h:mm a", Locale.US);
		in.setLenient(false);
		return new SimpleDateFormat("HH:mm", Locale.US).format(in.parse(time.trim().toUpperCase(Locale.US)));
	}

	/** Minutes since midnight of "HH:mm". */
	public static int minutesOf(Context context, String time) {
		String[] hm = time.trim().split(":");
		return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim().substring(0, 2));
	}

	/** A date "y-m-d" with month and day padded, so that dates compare as text. */
	public static String normalizeDate(Context context, String date) {
		String[] ymd = date.trim().split("-");
		return ymd[0] + "-" + padTwoDigits(ymd[1].trim()) + "-" + padTwoDigits(ymd[2].trim().split(" ")[0]);
	}

	/**
	 * A date picker's limit as "yyyy-MM-dd": "today" (or "now"), optionally "+N" or "-N" days, a
	 * date "yyyy-MM-dd" (with or without a time) or "MM/DD/YYYY".
	 */
	public static String resolveDateExpression(Context context, String expr, String caller) {
		String e = expr.trim().toLowerCase(Locale.US).replace(" ", "");
		java.util.regex.Matcher rel = java.util.regex.Pattern.compile("(today|now)([-+]\\d+)?").matcher(e);
		if (rel.matches()) {
			int days = rel.group(2) == null ? 0 : Integer.parseInt(rel.group(2).replace("+", ""));
			return getDateString(null, days, false, false);
		}
		if (e.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
			String[] mdy = e.split("/");
			return mdy[2] + "-" + padTwoDigits(mdy[0]) + "-" + padTwoDigits(mdy[1]);
		}
		if (expr.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}.*"))
			return normalizeDate(context, expr.trim().replace('T', ' '));
		log(3, caller + ": unreadable date limit " + expr, context);
		return expr;
	}

	// the SurveyLoader's names: the form definition uses the names as they are

	/** The tag (kind 1) or attribute (kind 2) name looked up in a form definition. */
	public static String xmlName(String name, int kind) {
		return name;
	}

	/** The key a form definition's tag (kind 1) or attribute (kind 2) name is kept under. */
	public static String normalizeName(String name, int kind) {
		return name;
	}

	/** A trigger's conditions in short: how many, in which groups. */
	public static String summarizeConditions(Context context, LinkedHashMap prereqs) {
		java.util.TreeSet<String> groups = new java.util.TreeSet<String>();
		for (Object c : prereqs.values()) {
			String g = ((ValueMap) c).entries.get("groupid");
			groups.add(g == null ? "0" : g);
		}
		return prereqs.size() + " condition(s) in group(s) " + groups;
	}

	/** A trigger's conditions, one line each: group, object type, name, behaviour and value. */
	public static String describeConditions(Context context, LinkedHashMap prereqs) {
		StringBuilder text = new StringBuilder();
		for (Object c : prereqs.values()) {
			java.util.Map<String, String> e = ((ValueMap) c).entries;
			text.append("group ").append(e.containsKey("groupid") ? e.get("groupid") : "0").append(": type ").append(e.get("objecttype"))
					.append(" ").append(e.get("objectname")).append(" behaviour ").append(e.get("objectbehavior"))
					.append(" value ").append(e.get("objectvalue")).append("\n");
		}
		return text.toString();
	}

	// answers and the open form's definition

	/** The open form's definition, or null. */
	static SurveyLoader openLoader(FormState state) {
		SurveyForm form = currentForm(state);
		return form == null ? null : form.form;
	}

	/**
	 * A form of the open visit, named by its subjectvisitsurveyid, visitsurveyid or surveyid; ""
	 * is the open form. null when there is none.
	 */
	static SurveyForm findForm(FormState state, String id) {
		if (!hasValue(id))
			return currentForm(state);
		SurveyVisit visit = currentVisit(state);
		if (visit == null)
			return null;
		for (Object f : visit.forms.values()) {
			SurveyForm form = (SurveyForm) f;
			if (id.equals(form.fields.get("subjectvisitsurveyid")) || id.equals(form.fields.get("visitsurveyid")) || id.equals(form.fields.get("surveyid")))
				return form;
		}
		return null;
	}

	static String formValue(SurveyForm form, String key) {
		Object value = form == null ? null : form.fields.get(key);
		return value == null ? "" : (String) value;
	}

	/** The subject's value of a detail (alias) field: the one kept for the open visit, else the subject's own; null when none. */
	static String aliasValue(FormState state, String name) {
		String shared = null;
		for (Object a : state.subject.details.values()) {
			java.util.Map<String, String> e = ((ValueMap) a).entries;
			if (!name.equals(e.get("demofield")))
				continue;
			String svid = e.get("subjectvisitid") == null ? "" : e.get("subjectvisitid");
			if (svid.equals(state.subjectVisitId))
				return e.get("demovalue") == null ? "" : e.get("demovalue");
			if (svid.length() == 0)
				shared = e.get("demovalue") == null ? "" : e.get("demovalue");
		}
		return shared;
	}

	/** Every element of the open form with that field name, on any page. */
	static java.util.List<FormElement> openElements(FormState state, String field) {
		java.util.List<FormElement> found = new java.util.ArrayList<FormElement>();
		SurveyLoader form = openLoader(state);
		if (form != null && field != null)
			for (Object page : form.pages.values())
				if (((ValueMaps) page).elements.containsKey(field))
					found.add((FormElement) ((ValueMaps) page).elements.get(field));
		return found;
	}

	/**
	 * The open form's answer of a field, "" when none. A field with a detail alias answers with the
	 * subject's alias value, and a name that is no field of the form may name an alias itself.
	 */
	public static String resolveFieldValue(Context context, FormState state, String field, boolean inTrigger) {
		if (field == null)
			return "";
		for (FormElement element : openElements(state, field)) {
			String alias = (String) element.attributes.get("detailalias");
			if (hasValue(alias)) {
				String value = aliasValue(state, alias);
				if (value != null)
					return value;
			}
		}
		String value = state.answers.get(field);
		if (value == null)
			value = aliasValue(state, field);
		return value == null ? "" : value;
	}

	/**
	 * The value a trigger names by key: an answer or alias, else the stored page index of the form
	 * it names; null when neither.
	 */
	public static String getFieldValue(Context context, FormState state, String key) {
		if (state.answers.containsKey(key) || aliasValue(state, key) != null)
			return resolveFieldValue(context, state, key, true);
		SurveyForm form = findForm(state, key);
		return form == null ? null : formValue(form, "pageindex");
	}

	/** Stores an answer of the open form; quickSave writes it. */
	public static void saveAnswer(String field, String value, FormState state, Context context, boolean fromUser, String caller) {
		state.answers.put(field, value);
		log(3, caller + ": answer " + field + " = " + (value.length() > 200 ? value.substring(0, 200) + "..." : value) + (fromUser ? " (user)" : ""), context);
	}

	/** Stores a detail-alias answer as the subject's value (for the open visit when its field is local only). */
	public static void saveAliasAnswer(String alias, String value, FormState state, Context context) {
		String svid = "";
		for (Object a : state.subject.details.values()) {
			java.util.Map<String, String> e = ((ValueMap) a).entries;
			if (alias.equals(e.get("demofield")) && state.subjectVisitId.equals(e.get("subjectvisitid")))
				svid = state.subjectVisitId;
		}
		setSubjectDetail(context, state, alias, value, svid);
	}

	/**
	 * Writes one detail value of the subject: into state.subject.details, the subject's
	 * subjectdetailinfo.xab (which the next sync sends) and tblsubjectdetail.
	 */
	static void setSubjectDetail(Context context, FormState state, String field, String value, String subjectVisitId) {
		String now = getDateString(state, 0, true, true);
		ValueMap kept = null;
		int maxKey = 0;
		for (Object k : state.subject.details.keySet()) {
			ValueMap a = (ValueMap) state.subject.details.get(k);
			maxKey = Math.max(maxKey, (Integer) k);
			if (field.equals(a.entries.get("demofield")) && subjectVisitId.equals(a.entries.get("subjectvisitid")))
				kept = a;
		}
		if (kept == null) {
			kept = new ValueMap();
			kept.entries.put("demofield", field);
			kept.entries.put("localonly", "");
			kept.entries.put("subjectvisitid", subjectVisitId);
			state.subject.details.put(maxKey + 1, kept);
		}
		kept.entries.put("demovalue", value);
		kept.entries.put("lastupdate", now);

		String path = getSubjectDir(context, state) + "/subjectdetailinfo.xab";
		LinkedHashMap<String, ValueMap> rows = loadRows(context, path, "subjectdetailid");
		ValueMap row = null;
		for (ValueMap r : rows.values())
			if (field.equals(r.entries.get("demofield")) && subjectVisitId.equals(r.entries.get("subjectvisitid") == null ? "" : r.entries.get("subjectvisitid")))
				row = r;
		if (row == null) {
			row = new ValueMap();
			row.entries.put("subjectdetailid", "L" + System.currentTimeMillis() + "_" + rows.size());
			row.entries.put("subjectid", state.subjectId);
			row.entries.put("demofield", field);
			row.entries.put("localonly", kept.entries.get("localonly"));
			row.entries.put("subjectvisitid", subjectVisitId);
			rows.put(row.entries.get("subjectdetailid"), row);
		}
		row.entries.put("demovalue", value);
		row.entries.put("lastupdate", now);
		kept.entries.put("subjectdetailid", row.entries.get("subjectdetailid"));
		StringBuilder xml = new StringBuilder("<subjectdetailinfo>");
		for (ValueMap r : rows.values())
			xml.append(toXmlRow("tblsubjectdetail", r.entries));
		writeTextFile(context, xml.append("</subjectdetailinfo>").toString(), path, true, false);

		execSql(context, "delete from tblsubjectdetail where subjectdetailid=?", row.entries.get("subjectdetailid"));
		execSql(context, "insert into tblsubjectdetail (subjectdetailid,subjectid,demofield,demovalue,localonly,subjectvisitid,lastupdate) values (?,?,?,?,?,?,?)",
				row.entries.get("subjectdetailid"), state.subjectId, field, value, row.entries.get("localonly"), subjectVisitId, now);
		execSql(context, "update tblsubject set localnew='1', lastupdate=? where subjectid=?", now, state.subjectId);
	}

	/** Reads the subject's detail values from its subjectdetailinfo.xab into state.subject.details. */
	static void loadAliases(Context context, FormState state) {
		state.subject.details.clear();
		for (ValueMap row : loadRows(context, getSubjectDir(context, state) + "/subjectdetailinfo.xab", "subjectdetailid").values())
			state.subject.details.put(state.subject.details.size() + 1, row);
	}

	/** The user changed the open form: a form not begun is now in progress, from now. */
	public static void markFormChanged(Context context, FormState state, String caller) {
		SurveyForm form = currentForm(state);
		if (form == null)
			return;
		String status = formValue(form, "status");
		if (status.equals("") || status.equals("0")) {
			form.fields.put("status", "2");
			if (!hasValue(formValue(form, "startdate")))
				form.fields.put("startdate", getDateString(state, 0, true, false));
		}
	}

	/** The element of that field name on any page of the form; null if none. */
	public static FormElement findElement(Context context, SurveyLoader form, String fieldName) {
		for (Object page : form.pages.values())
			if (((ValueMaps) page).elements.containsKey(fieldName))
				return (FormElement) ((ValueMaps) page).elements.get(fieldName);
		return null;
	}

	/** The radio list with that radiolistid on any page of the form; null if none. */
	public static FormElement findElementByRadioListId(Context context, SurveyLoader form, String radioListId) {
		for (Object page : form.pages.values())
			for (Object e : ((ValueMaps) page).elements.values())
				if (radioListId.equals(((FormElement) e).attributes.get("radiolistid")))
					return (FormElement) e;
		return null;
	}

	/** Whether the form has a label, graphic or image (no answer field) of that name; see findFormElement. */
	public static boolean hasFormElement(Context context, SurveyLoader form, ValueMaps page, String name) {
		return findFormElement(context, form, page, name) != null;
	}

	/** The label, graphic or image of that name, on the page first, then on any page; null if none. */
	public static FormElement findFormElement(Context context, SurveyLoader form, ValueMaps page, String name) {
		FormElement element = page == null ? null : (FormElement) page.elements.get(name);
		if (element == null)
			element = findElement(context, form, name);
		if (element == null)
			return null;
		String type = (String) element.attributes.get("type");
		return "902".equals(type) || "906".equals(type) || "907".equals(type) ? element : null;
	}

	/**
	 * a op b for op ">", "<", ">=" or "<=": as numbers when both are numbers, else as text (so
	 * dates and times "yyyy-MM-dd HH:mm" compare in order). An empty side fails.
	 */
	public static boolean compareValues(Context context, String op, String a, String b) {
		if (!hasValue(a) || !hasValue(b))
			return false;
		int c = isNumeric(a) && isNumeric(b) ? Double.compare(Double.parseDouble(a), Double.parseDouble(b)) : a.compareTo(b);
		if (op.equals(">"))
			return c > 0;
		if (op.equals("<"))
			return c < 0;
		if (op.equals(">="))
			return c >= 0;
		if (op.equals("<="))
			return c <= 0;
		log(3, "compareValues: unknown operator " + op, context);
		return false;
	}

	/** A tap on a draw zone counts unless it also hit a text box, radio or picture zone, which take it. */
	public static boolean isDrawZoneHit(Context context, String field, HitZone zone, LinkedHashMap hitMatches) {
		if (zone == null)
			return false;
		for (Object z : hitMatches.values()) {
			Integer type = z == null ? null : ((HitZone) z).coords.get("type");
			if (type != null && (type == 901 || type == 904 || type == 909))
				return false;
		}
		return true;
	}

	/** Adds the non-empty items to a choice list, by position. */
	public static void addChoices(Context context, LinkedHashMap choices, String[] items, boolean unused) {
		for (String item : items)
			if (item.trim().length() > 0)
				choices.put(choices.size(), item.trim());
	}

	/** Adds the options of column level of the open form's picker of that name to a choice list. */
	public static void loadHierarchyChoices(Context context, LinkedHashMap choices, String pickerName, FormState state, int level) {
		SurveyLoader form = openLoader(state);
		FormData picker = form == null ? null : (FormData) form.pickers.get(pickerName);
		OptionSet column = picker == null ? null : (OptionSet) picker.columns.get(level);
		if (column == null)
			return;
		for (Object option : column.options.values())
			addChoices(context, choices, new String[] { ((ValueMap) option).entries.get("optionvalue") }, false);
	}

	/** "1" when every required field shown on the open form has an answer, else "0". */
	public static String getValidationCode(Context context, FormState state) {
		SurveyLoader form = openLoader(state);
		if (form == null)
			return "0";
		for (Object page : form.pages.values())
			for (Object e : ((ValueMaps) page).elements.values()) {
				FormElement element = (FormElement) e;
				String type = (String) element.attributes.get("type");
				boolean answered = "901".equals(type) || "905".equals(type) || "908".equals(type) || "909".equals(type);
				if (answered && "1".equals(element.attributes.get("entryrequired")) && !"1".equals(element.attributes.get("hidden"))
						&& resolveFieldValue(context, state, (String) element.attributes.get("fieldname"), true).length() == 0)
					return "0";
			}
		return "1";
	}

	// the open visit's forms and their status

	/**
	 * Opens a form of the open visit, named by id (subjectvisitsurveyid, visitsurveyid or surveyid)
	 * or, when id is "", by its visit survey id: the changes of the form open until now are saved,
	 * the state's ids point at the new form, its definition, answers and the subject's detail
	 * values are read, and the page geometry is set from the definition. false when there is no
	 * such form.
	 */
	public static boolean switchForm(FormState state, String visitSurveyId, String id, Context context, String caller) {
		SurveyForm form = findForm(state, hasValue(id) ? id : visitSurveyId);
		if (form == null || (!hasValue(id) && !hasValue(visitSurveyId))) {
			log(3, caller + ": switchForm found no form " + visitSurveyId + "/" + id, context);
			return false;
		}
		if (currentForm(state) != null && state.saveState == 105)
			quickSave(context, state);
		state.subjectVisitSurveyId = formValue(form, "subjectvisitsurveyid");
		state.visitSurveyId = formValue(form, "visitsurveyid");
		state.formId = formValue(form, "surveyid");
		state.pageIndex = hasValue(formValue(form, "pageindex")) ? formValue(form, "pageindex") : "0";
		if (form.form == null)
			form.form = new SurveyLoader(context, state.formId, getAppPath(context), state.studyId);
		form.form.loadIfNeeded(caller);
		loadAnswers(context, state);
		loadAliases(context, state);
		state.formName = getSurveyName(context, state, state.subjectVisitSurveyId, "");
		state.currentFormName = state.formId;
		state.eventStatus = formValue(form, "status");
		state.saveState = 0;
		String w = (String) form.form.surveyAttributes.get("pagewidth"), h = (String) form.form.surveyAttributes.get("pageheight");
		state.pageWidth = isInteger(w) ? Integer.parseInt(w) : 0;
		state.pageHeight = isInteger(h) ? Integer.parseInt(h) : 0;
		state.pageCount = form.form.pages.size();
		// the Prev/Next buttons sit in the page's bottom corners
		state.screenWidth = state.pageWidth;
		state.screenHeight = state.pageHeight;
		return true;
	}

	/** Sets a form's status ("1" complete, "3" N/A; id as in findForm) and writes the visit's forms; false when there is no such form. */
	public static boolean setFormStatus(Context context, FormState state, String status, String id, String reason) {
		SurveyForm form = findForm(state, id);
		if (form == null) {
			log(3, reason + ": setFormStatus found no form " + id, context);
			return false;
		}
		form.fields.put("status", status);
		if (form == currentForm(state))
			state.eventStatus = status;
		log(3, reason + ": form " + formValue(form, "subjectvisitsurveyid") + " status " + status, context);
		return saveForms(context, state, currentVisit(state));
	}

	/** Sets a value the visit keeps of a form ("enddate", "required", "aliasname"; id as in findForm) and writes the visit's forms. */
	public static void setFormField(Context context, FormState state, String column, String value, String id) {
		SurveyForm form = findForm(state, id);
		if (form == null) {
			log(3, "setFormField found no form " + id, context);
			return;
		}
		form.fields.put(column, value);
		saveForms(context, state, currentVisit(state));
	}

	/** A form's completion: value "1" completes it at timestamp, another value is its status with the end time cleared. */
	public static void setCompletedStatus(Context context, FormState state, String name, String value, String timestamp) {
		SurveyForm form = findForm(state, name);
		if (form == null) {
			log(3, "setCompletedStatus found no form " + name, context);
			return;
		}
		form.fields.put("enddate", timestamp);
		setFormStatus(context, state, value, name, "setCompletedStatus");
	}

	/** Sets a column of a visit of the subject (its tblsubjectvisit row and SurveyVisit.fields) and marks it for sync. */
	static void setVisitField(Context context, FormState state, String subjectVisitId, String column, String value) {
		SurveyVisit visit = (SurveyVisit) state.subject.visits.get(subjectVisitId);
		if (visit == null) {
			log(3, "setVisitField: no visit " + subjectVisitId, context);
			return;
		}
		// column is one of the code's own names, never typed text
		execSql(context, "update tblsubjectvisit set " + column + "=? where subjectvisitid=?", value, subjectVisitId);
		visit.fields.put(column, value);
		markVisitChanged(context, state, subjectVisitId);
	}

	/** The open visit's status ("1" complete). */
	public static void setVisitStatus(Context context, FormState state, String status, String caller) {
		setVisitField(context, state, state.subjectVisitId, "status", status);
	}

	/** The open visit's completion time. */
	public static void saveCompletionTime(Context context, FormState state, String time) {
		setVisitField(context, state, state.subjectVisitId, "actualenddate", time);
	}

	/** The open visit's name. */
	public static void setCurrentVisitAlias(Context context, FormState state, String value) {
		setVisitField(context, state, state.subjectVisitId, "aliasname", value);
	}

	/** Another visit's name. */
	public static void setVisitAlias(Context context, FormState state, String value, String subjectVisitId) {
		setVisitField(context, state, subjectVisitId, "aliasname", value);
	}

	/** The subject's status ("5" started), kept with its detail values. */
	public static void setSubjectStatus(Context context, FormState state, String status, String subjectId, String tag) {
		if (!status.equals(aliasValue(state, "status")))
			setSubjectDetail(context, state, "status", status, "");
	}

	/** One of the subject's own values ("startdate"), kept with its detail values. */
	public static void setSubjectField(Context context, FormState state, String column, String value, String unused) {
		setSubjectDetail(context, state, column, value, "");
	}

	/** A form's sort value, one digit or ""; false when there is no such form. */
	public static boolean setFormSortValue(Context context, FormState state, String id, String value) {
		SurveyForm form = findForm(state, id);
		if (form == null)
			return false;
		form.fields.put("sortvalue", value);
		return saveForms(context, state, currentVisit(state));
	}

	/** A field of the open form becomes required (702) or not (703). */
	public static void setFieldEditState(Context context, FormState state, String field, int code) {
		for (FormElement element : openElements(state, field))
			element.attributes.put("entryrequired", code == 702 ? "1" : "0");
	}

	/** A field of the open form is locked (704) or unlocked (705). */
	public static void setFieldLockState(Context context, FormState state, String field, int code) {
		for (FormElement element : openElements(state, field))
			element.attributes.put("uneditable", code == 704 ? "1" : "0");
	}

	/** Moves a field of the open form: its x or y on the page. */
	public static void setFieldCoordinate(Context context, FormState state, String field, String value, String axis) {
		if (!isInteger(value))
			return;
		for (FormElement element : openElements(state, field)) {
			if (axis.equals("x"))
				element.overrideX = Integer.parseInt(value);
			else
				element.overrideY = Integer.parseInt(value);
		}
	}

	/** Gives a field of the open form a detail alias: its answer is then the subject's value of that alias. */
	public static void setFieldAlias(Context context, FormState state, String field, String alias) {
		SurveyLoader form = openLoader(state);
		if (form == null)
			return;
		for (Object p : form.pages.values()) {
			ValueMaps page = (ValueMaps) p;
			if (page.elements.containsKey(field)) {
				((FormElement) page.elements.get(field)).attributes.put("detailalias", alias);
				((FormElement) page.elements.get(field)).detailAlias = alias;
				page.aliasFields.put(alias, field);
			}
		}
	}

	/** Restyles a field of the open form: see runFormObject. */
	public static void applyFieldStyle(FormState state, String field, String value, Context context) {
		SurveyLoader form = openLoader(state);
		if (form != null)
			runFormObject(context, form, field, value);
	}

	/** Sets an object's value: a label's text, else the answer of that field. */
	public static void applyObjectValue(Context context, FormState state, String name, String value) {
		SurveyLoader form = openLoader(state);
		FormElement element = form == null ? null : findElement(context, form, name);
		if (element != null && "902".equals(element.attributes.get("type"))) {
			element.attributes.put("text", value);
			element.layout = null;
			element.cachedBitmap = null;
		} else {
			saveAnswer(name, value, state, context, false, "applyObjectValue");
		}
	}

	/**
	 * Sets attributes of the form's element of that name, on every page: value is "name=value"
	 * pairs separated by ";". What was worked out from the old values is dropped, so the element is
	 * drawn anew.
	 */
	public static void runFormObject(Context context, SurveyLoader form, String name, String value) {
		for (Object p : form.pages.values()) {
			FormElement element = (FormElement) ((ValueMaps) p).elements.get(name);
			if (element == null)
				continue;
			for (String pair : value.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					element.attributes.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
			}
			element.layout = null;
			element.cachedBitmap = null;
			element.backPath = element.borderPath = element.forePath = null;
			element.backColorValue = element.borderColorValue = element.foreColorValue = element.fillColorValue = element.strokeColor = -1;
			element.fontColorOverride = -1;
			element.strokeWidth = element.borderWidthValue = element.borderStrokeWidth = -1;
		}
	}

	/** Reads the open visit's forms again from its forms.xab, keeping the definitions already loaded. */
	public static void refreshForms(Context context, FormState state) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null)
			return;
		LinkedHashMap<String, SurveyLoader> loaded = new LinkedHashMap<String, SurveyLoader>();
		for (Object f : visit.forms.values())
			loaded.put(formValue((SurveyForm) f, "subjectvisitsurveyid"), ((SurveyForm) f).form);
		saveForms(context, state, visit);
		loadForms(context, state, visit);
		for (Object f : visit.forms.values())
			((SurveyForm) f).form = loaded.get(formValue((SurveyForm) f, "subjectvisitsurveyid"));
		state.eventStatus = formValue(currentForm(state), "status");
	}

	/** Shows a notification now, through NotificationPublisher. */
	public static void scheduleNotification(Context context, FormState state, long id, String title, String text) {
		try {
			android.app.Notification.Builder builder;
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(new android.app.NotificationChannel("forms", "Forms", android.app.NotificationManager.IMPORTANCE_DEFAULT));
				builder = new android.app.Notification.Builder(context, "forms");
			} else {
				builder = new android.app.Notification.Builder(context);
			}
			builder.setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info).setAutoCancel(true);
			android.content.Intent intent = new android.content.Intent(context, NotificationPublisher.class);
			intent.putExtra(NotificationPublisher.notificationIdExtra, (int) id);
			intent.putExtra(NotificationPublisher.notificationExtra, builder.build());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			log(3, "EXCEPTION.scheduleNotification: " + e, context);
		}
	}

	/** The visit survey id of the open visit's form at that position (from 0); "" when none. */
	public static String getVsidAtIndex(Context context, FormState state, int index) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null || index < 0 || index >= visit.forms.size())
			return "";
		return formValue((SurveyForm) new java.util.ArrayList<Object>(visit.forms.values()).get(index), "visitsurveyid");
	}

	/** The subject visit id of the subject's visit at that position (from 0); "" when none. */
	public static String getVisitIdAtIndex(Context context, FormState state, int index) {
		if (index < 0 || index >= state.subject.visits.size())
			return "";
		return (String) new java.util.ArrayList<Object>(state.subject.visits.keySet()).get(index);
	}

	/** The page a form was left on ("" when it has none kept); id as in findForm. */
	public static String getPageIndex(Context context, FormState state, String id, boolean unused, String caller) {
		return formValue(findForm(state, id), "pageindex");
	}

	/** The page a form is on: the open form's page shown, another form's page kept; "" when none. */
	public static String getVisitSurveyPage(Context context, FormState state, String id) {
		SurveyForm form = findForm(state, id);
		return form != null && form == currentForm(state) ? state.pageIndex : formValue(form, "pageindex");
	}

	/** The visit survey id of the open visit's form named by id, survey id or survey name; "" when none. */
	public static String findVisitSurveyId(Context context, FormState state, String name) {
		SurveyForm form = findForm(state, name);
		SurveyVisit visit = currentVisit(state);
		if (form == null && visit != null)
			for (Object f : visit.forms.values())
				if (name.equalsIgnoreCase(getSurveyName(context, state, formValue((SurveyForm) f, "subjectvisitsurveyid"), "")))
					form = (SurveyForm) f;
		return formValue(form, "visitsurveyid");
	}

	/** A study visit's number (its itr); 0 when it has none. */
	public static int getStudyVisitNumber(Context context, FormState state, String studyVisitId) {
		String itr = getStudyVisitField(context, state, studyVisitId, "itr");
		return isInteger(itr) ? Integer.parseInt(itr) : 0;
	}

	/** The open form's name. */
	public static String getCurrentSurveyName(Context context, FormState state) {
		return getSurveyName(context, state, state.subjectVisitSurveyId, "");
	}

	/** Whether the open visit's form of that name (or id) is complete; formInstanceId, when set, picks the form. */
	public static boolean checkSurveyState(Context context, FormState state, String surveyName, String formInstanceId) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null)
			return false;
		for (Object f : visit.forms.values()) {
			SurveyForm form = (SurveyForm) f;
			String svsid = formValue(form, "subjectvisitsurveyid");
			if (hasValue(formInstanceId) && !formInstanceId.equals(svsid))
				continue;
			if ((form == findForm(state, surveyName) || surveyName.equalsIgnoreCase(getSurveyName(context, state, svsid, ""))) && formValue(form, "status").equals("1"))
				return true;
		}
		return false;
	}

	/** A form's name: the visit's alias of it, else the name in its definition, else its survey id (formId as in findForm, else vsid). */
	public static String getSurveyName(Context context, FormState state, String formId, String vsid) {
		SurveyForm form = findForm(state, hasValue(formId) ? formId : vsid);
		if (form == null)
			return hasValue(formId) ? formId : vsid;
		if (hasValue(formValue(form, "aliasname")))
			return formValue(form, "aliasname");
		if (form.form != null && hasValue((String) form.form.surveyAttributes.get("surveyname")))
			return (String) form.form.surveyAttributes.get("surveyname");
		return formValue(form, "surveyid");
	}

	/** The subjectvisitsurveyid of the open visit's first form, other than the open one, neither complete nor N/A; "" when none. */
	public static String getNextIncompleteForm(Context context, FormState state) {
		SurveyVisit visit = currentVisit(state);
		if (visit == null)
			return "";
		for (Object f : visit.forms.values()) {
			SurveyForm form = (SurveyForm) f;
			String status = formValue(form, "status");
			if (form != currentForm(state) && !status.equals("1") && !status.equals("3"))
				return formValue(form, "subjectvisitsurveyid");
		}
		return "";
	}

	/** The form that adds a subject: the first form of the study's base visit; "" when none. */
	public static String getAddNewFormId(Context context, FormState state) {
		for (ValueMap vs : state.study.visitSurveys.values())
			if (state.study.baseVisitId.equals(vs.entries.get("studyvisitid")))
				return vs.entries.get("surveyid") == null ? "" : vs.entries.get("surveyid");
		return "";
	}

	/** Whether page (from 0) can be shown: 0 for a page within the page count that the open form lacks. */
	public static int pageExists(Context context, FormState state, int page) {
		SurveyLoader form = openLoader(state);
		if (form == null || page < 0 || page >= state.pageCount)
			return 1;
		return form.pages.containsKey(String.valueOf(page)) ? 1 : 0;
	}

	/** The open form's status: "1" complete, "3" N/A, "", "0" not begun, "2" or "5" in progress. */
	public static String getSurveyStatus(Context context, FormState state) {
		return formValue(currentForm(state), "status");
	}

	/** The open visit's status: "", "0" or "5" not begun, "2" in progress. */
	public static String getVisitState(Context context, FormState state) {
		String status = getSubjectVisitField(context, state, state.subjectVisitId, "status");
		return status == null ? "" : status;
	}

	/** A flag of the open form's definition (a survey attribute); "" when it has none. */
	static String surveyFlag(FormState state, String key) {
		SurveyLoader form = openLoader(state);
		Object value = form == null ? null : form.surveyAttributes.get(key);
		return value == null ? "" : (String) value;
	}

	/** "1": Next on the last page goes on to the visit's next form (survey attribute "nextformonlastpage"). */
	public static String getFinalFlag(Context context, FormState state) {
		return surveyFlag(state, "nextformonlastpage");
	}

	/** "1": leaving the last page does not wait for the required fields (survey attribute "skipvalidation"). */
	public static String getSkipFlag(Context context, FormState state) {
		return surveyFlag(state, "skipvalidation");
	}

	/** "1": a complete form shows Next on its last page (survey attribute "nextonlastpage"). */
	public static String getNextOnLastPage(Context context, FormState state) {
		return surveyFlag(state, "nextonlastpage");
	}

	/** The form's navigation flag (survey attribute "navigation"). */
	public static String getNavigationFlag(Context context, FormState state) {
		return surveyFlag(state, "navigation");
	}

	/** The form's read mode flag (survey attribute "readmode"). */
	public static String readModeFlag(Context context, FormState state) {
		return surveyFlag(state, "readmode");
	}

	/** Whether the user is to be reminded of the recording: whenever the form records audio. */
	public static boolean isAudioPromptNeeded(Context context, FormState state) {
		return isAudioEnabled(context, state);
	}

	/** The Prev/Next buttons: 12 percent of the width wide (at least 60 pixels), half as high. */
	public static int getNavButtonSize(Context context, int screenWidth, boolean height, boolean rotated, FormState state) {
		int width = Math.max(60, screenWidth * 12 / 100);
		return height ? width / 2 : width;
	}

	/** Quick save, step 1: a form is open and its visit's folder can be written. */
	public static boolean saveAudit(Context context, FormState state) {
		return currentForm(state) != null && makeDirs(context, getVisitDir(context, state, state.subjectVisitId));
	}

	/** Quick save, step 2: the open form keeps the page it is on, and the pages shown are written. */
	public static boolean saveActions(Context context, FormState state) {
		SurveyForm form = currentForm(state);
		if (form == null)
			return false;
		form.fields.put("pageindex", state.pageIndex);
		savePageHistory(context, state);
		return true;
	}

	/** Writes the pages shown (state.recordedPages, "formId,pageIndex") to the open visit's pagehistory.xab. */
	public static void savePageHistory(Context context, FormState state) {
		StringBuilder xml = new StringBuilder("<pagehistory>");
		for (String page : state.recordedPages) {
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			row.put("formid", page.substring(0, Math.max(0, page.lastIndexOf(','))));
			row.put("pageindex", page.substring(page.lastIndexOf(',') + 1));
			xml.append(toXmlRow("page", row));
		}
		writeTextFile(context, xml.append("</pagehistory>").toString(), getVisitDir(context, state, state.subjectVisitId) + "/pagehistory.xab", true, false);
	}

	/**
	 * Records a query's answer change before the answer changes: a new tblqueryfield row of the open
	 * form's latest unresolved query, with the old and new answer and the resolution's comment and
	 * signature ("[OK]|signature|comment|signature").
	 */
	public static void saveQueryAction(Context context, FormState state, String field, String newAnswer, String resolution, String tag) {
		String queryId = queryString("select queryid from tblquery where subjectvisitsurveyid=? and resolvestatus<>'1' and active='1' order by querycreatedate desc limit 1",
				context, state.subjectVisitSurveyId);
		if (queryId.length() == 0) {
			log(3, tag + ": no open query for " + state.subjectVisitSurveyId, context);
			return;
		}
		String[] parts = (resolution + "|||").split("\\|", -1);
		execSql(context, "insert into tblqueryfield (queryfieldid,queryid,fieldname,oldanswer,newanswer,comment,signature,lastdevice,active,lastupdate,localnew) values (?,?,?,?,?,?,?,?,'1',?,'1')",
				"L" + System.currentTimeMillis(), queryId, field, resolveFieldValue(context, state, field, false), newAnswer, parts[2], parts[1],
				state.deviceName, getDateString(state, 0, true, false));
	}

	/** The folder the form screenshots of the auto-documentation go to; made when create is set. */
	public static String storageDir(Context context, boolean create) {
		String path = getAppPath(context) + "/autodoc";
		if (create)
			makeDirs(context, path);
		return path;
	}

	/** The file name stem of a form's screenshots: its name and survey id. */
	public static String buildFileStem(Context context, FormState state, String formName, String suffix) {
		return (formName + "_" + state.formId + suffix).replaceAll("[^A-Za-z0-9_./-]", "_");
	}

	/**
	 * The side margin of a single form page on the screen: the page, scaled to the view's height,
	 * sits in the middle of the display.
	 */
	public static float computeMargin(Context context, FormState state, float displayWidth, float viewHeight) {
		if (state.pageWidth <= 0 || state.pageHeight <= 0)
			return 0;
		return Math.max(0, (displayWidth - viewHeight * state.pageWidth / state.pageHeight) / 2);
	}

	/** A single page, one column and one row, is shown without scrolling. */
	public static boolean isNoScroll(Context context, FormState state) {
		return state.layoutCols <= 1 && state.layoutRows <= 1;
	}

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
