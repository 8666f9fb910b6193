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

	/** Runs one SQL statement. */
	public static void execSql(Context context, String sql) {
		DbHelper db = new DbHelper(context);
		try {
			db.openWritable(context);
			db.database.execSQL(sql);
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
