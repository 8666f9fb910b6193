// A small replacement for the study's sync server, for running and testing the app on this machine.
// It answers the app's sync requests on 127.0.0.1 only (part upload, status poll, part download),
// registers devices by registration code, keeps what a sync sends up, and answers each upload with
// a data zip built from the sample study in its data folder and from what devices have uploaded.
// Run from the project folder: java stubs/syncserver/SyncServer.java [port] [stateDir] [dataDir]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SyncServer {
	static final Pattern FIELD = Pattern.compile("<key>(.*?)</key>\\s*(?:<array>\\s*)?<str>(.*?)</str>", Pattern.DOTALL);
	static final Pattern PART = Pattern.compile("(.+)_sub(\\d+)\\.part");
	static final int PART_SIZE = 64 * 1024;

	static Path state, data, files;
	static final Properties codes = new Properties(), devices = new Properties();
	/** Subjects, subject details, subject visits, media rows, queries and query fields. */
	static List<Row> records;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		state = (args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("syncserver")).toAbsolutePath();
		Path seed = Path.of(args.length > 2 ? args[2] : "stubs/syncserver/data");
		data = state.resolve("data");
		files = state.resolve("files");
		if (!Files.isDirectory(data))
			copyTree(seed, data);
		try (var in = Files.newBufferedReader(data.resolve("regcodes.txt"))) {
			codes.load(in);
		}
		if (Files.exists(state.resolve("devices.txt")))
			try (var in = Files.newBufferedReader(state.resolve("devices.txt"))) {
				devices.load(in);
			}
		records = Row.parse(Files.readString(data.resolve("subjects.xml")), true);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sync", SyncServer::handle);
		server.createContext("/register", SyncServer::page);
		server.start();
		System.out.println("SyncServer state in " + state);
		System.out.println("SyncServer listening on http://127.0.0.1:" + port + "/sync");
	}

	/** The web registration page: the app's page script interface "androidapp" takes the code. */
	static void page(HttpExchange ex) throws IOException {
		byte[] out = ("<html><body><h3>Register this device</h3><input id=\"c\" placeholder=\"Registration code\">"
				+ "<button onclick=\"androidapp.rgo(document.getElementById('c').value)\">Register</button>"
				+ "<button onclick=\"androidapp.rgo('close')\">Close</button></body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** GET answers "OK"; a POST is a list of key/str pairs answered as plain text. */
	static void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			if (ex.getRequestMethod().equals("GET")) {
				reply = "OK";
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> fields = new LinkedHashMap<>();
				Matcher m = FIELD.matcher(body);
				while (m.find())
					fields.put(m.group(1).trim(), m.group(2));
				reply = answer(fields);
			}
		} catch (Exception e) {
			reply = "error: " + e;
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static synchronized String answer(Map<String, String> f) throws Exception {
		if (f.containsKey("webcall")) {
			// a form's web call: "visitcount" is the number of the subject's visits held here
			String command = f.get("webcall").trim(), subject = f.getOrDefault("subjectid", "").trim();
			if (command.equals("visitcount"))
				return String.valueOf(select(records, "tblsubjectvisit", "subjectid", subject).size());
			return "error: unknown web call " + command;
		}
		if (f.containsKey("filename")) {
			Matcher m = partName(f.get("filename"));
			Path dir = inside(state.resolve("uploads"), m.group(1));
			Files.createDirectories(dir);
			Files.write(dir.resolve(m.group(0)), Base64.getMimeDecoder().decode(f.getOrDefault("comparam", "").trim()));
			if (f.getOrDefault("lastfile", "").trim().equals("1"))
				process(m.group(1), dir);
			return "OK";
		}
		if (f.containsKey("filestatus")) {
			String name = partName(f.get("filestatus")).group(1);
			Path status = inside(state.resolve("replies"), name).resolve("status.txt");
			return Files.exists(status) ? Files.readString(status) : "error: nothing was uploaded as " + name;
		}
		if (f.containsKey("fileget")) {
			Matcher m = partName(f.get("fileget"));
			if (!m.group(1).startsWith("s_"))
				return "error: unknown part " + m.group(0);
			Path part = inside(state.resolve("replies"), m.group(1).substring(2)).resolve(m.group(0));
			if (!Files.exists(part))
				return "error: unknown part " + m.group(0);
			return Base64.getMimeEncoder().encodeToString(Files.readAllBytes(part));
		}
		return "error: unknown request " + f.keySet();
	}

	static Matcher partName(String name) {
		Matcher m = PART.matcher(name.trim());
		if (!m.matches())
			throw new IllegalArgumentException("not a part name: " + name.trim());
		return m;
	}

	/** base/name, refused unless it is a direct child of base. */
	static Path inside(Path base, String name) {
		Path p = base.resolve(name).normalize();
		if (!base.normalize().equals(p.getParent()))
			throw new IllegalArgumentException("bad name: " + name);
		return p;
	}

	/**
	 * Joins the uploaded parts, handles the zip and leaves the reply parts and the status
	 * ("OK|n" or an error text) in replies/{exportName}/.
	 */
	static void process(String name, Path dir) throws IOException {
		Path out = inside(state.resolve("replies"), name);
		deleteTree(out);
		Files.createDirectories(out);
		String status;
		try {
			byte[] reply = reply(unzip(join(name, dir)));
			int n = 0;
			for (int off = 0; n == 0 || off < reply.length; off += PART_SIZE)
				Files.write(out.resolve(String.format("s_%s_sub%03d.part", name, ++n)),
						java.util.Arrays.copyOfRange(reply, off, Math.min(reply.length, off + PART_SIZE)));
			status = "OK|" + n;
		} catch (Exception e) {
			String msg = String.valueOf(e.getMessage());
			status = msg.startsWith("error") ? msg : "error: " + e;
		}
		Files.writeString(out.resolve("status.txt"), status);
	}

	static byte[] join(String name, Path dir) throws IOException {
		TreeMap<Integer, Path> parts = new TreeMap<>();
		try (Stream<Path> s = Files.list(dir)) {
			s.forEach(p -> {
				Matcher m = PART.matcher(p.getFileName().toString());
				if (m.matches() && m.group(1).equals(name))
					parts.put(Integer.parseInt(m.group(2)), p);
			});
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 1; i <= parts.lastKey(); i++) {
			if (!parts.containsKey(i))
				throw new IllegalStateException("error: part " + i + " of " + name + " is missing");
			all.write(Files.readAllBytes(parts.get(i)));
		}
		return all.toByteArray();
	}

	/** The upload's files by path, without the leading "root/". */
	static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				String n = e.getName().replace('\\', '/');
				if (!e.isDirectory())
					entries.put(n.startsWith("root/") ? n.substring(5) : n, in.readAllBytes());
			}
		}
		return entries;
	}

	/** Registers the device or keeps its sync, then builds the reply zip. */
	static byte[] reply(Map<String, byte[]> up) throws Exception {
		boolean register = up.containsKey("register.ini");
		byte[] iniBytes = up.get(register ? "register.ini" : "auth.ini");
		if (iniBytes == null)
			throw new IllegalStateException("error: the upload holds no auth.ini");
		Map<String, String> ini = new LinkedHashMap<>();
		for (String line : new String(iniBytes, StandardCharsets.UTF_8).split("\r?\n"))
			if (line.contains("="))
				ini.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		String device = ini.getOrDefault("ANDROIDID", ""), code = ini.getOrDefault("REGCODE", "");
		if (register) {
			String target = codes.getProperty(code);
			if (target == null)
				throw new IllegalStateException("error: registration code " + code + " not known");
			devices.setProperty(device, target.trim() + "," + code);
			try (var w = Files.newBufferedWriter(state.resolve("devices.txt"))) {
				devices.store(w, "deviceid=studyid,siteid,registration code");
			}
		}
		String[] reg = devices.getProperty(device, ",,").split(",", 3);
		if (!devices.containsKey(device) || !reg[2].equals(code))
			throw new IllegalStateException("error: device " + device + " is not registered with code " + code);
		if (!register)
			keep(up);
		return build(register, device, code, reg[0].trim(), reg[1].trim());
	}

	/** Stores what a sync sends up: rows by their ids, SV_ folders under the subject's folder. */
	static void keep(Map<String, byte[]> up) throws IOException {
		Set<Path> replaced = new HashSet<>();
		for (Map.Entry<String, byte[]> e : up.entrySet()) {
			String name = e.getKey(), text = new String(e.getValue(), StandardCharsets.UTF_8);
			String[] p = name.split("/");
			switch (name) {
			case "surveymediainfo.xml" -> upsert(text, false, "tblsurveymedia", "mediaid");
			case "queryinfo.xml" -> upsert(text, true, "tblquery", "queryid");
			case "queryfieldinfo.xml" -> upsert(text, true, "tblqueryfield", "queryfieldid");
			default -> {
				if (p.length < 3 || !p[0].startsWith("STUDY_") || !p[1].startsWith("SITE_"))
					continue;
				String study = p[0].substring(6), site = p[1].substring(5);
				if (p.length == 3 && p[2].equals("subjectinfo.xml"))
					upsert(text, false, "tblsubject", "subjectid", "studyid", study, "siteid", site);
				if (p.length < 4 || !p[2].startsWith("SUBJECT_"))
					continue;
				String subject = p[2].substring(8);
				if (p.length == 4 && p[3].equals("subjectdetailinfo.xml"))
					upsert(text, true, "tblsubjectdetail", "subjectdetailid", "subjectid", subject);
				else if (p.length == 4 && p[3].equals("subjectvisitinfo.xml"))
					upsert(text, false, "tblsubjectvisit", "subjectvisitid", "subjectid", subject);
				else if (p.length > 4 && p[3].startsWith("SV_")) {
					Path sv = files.resolve(String.join("/", p[0], p[1], p[2], p[3])).normalize();
					Path target = files.resolve(name).normalize();
					if (!sv.startsWith(files) || !target.startsWith(sv) || target.equals(sv))
						throw new IllegalStateException("error: bad path in upload: " + name);
					if (replaced.add(sv))
						deleteTree(sv);
					Files.createDirectories(target.getParent());
					Files.write(target, e.getValue());
				}
			}
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n");
		for (Row r : records)
			sb.append(r.xml(null, "/>\n"));
		Files.writeString(data.resolve("subjects.xml"), sb.append("</records>\n").toString());
	}

	/**
	 * Each uploaded row of tag replaces the kept row with the same key; set holds name/value pairs
	 * to force. escaped: the file is a copy of an XML file (subjectdetailinfo) or one whose text the
	 * app escapes (the query files), not one the app concatenates without escaping.
	 */
	static void upsert(String text, boolean escaped, String tag, String key, String... set) {
		for (Row r : Row.parse(text, escaped)) {
			if (!r.tag.equals(tag))
				continue;
			r.a.remove("localnew");
			for (int i = 0; i < set.length; i += 2)
				r.a.put(set[i], set[i + 1]);
			records.removeIf(old -> old.tag.equals(tag) && old.get(key).equals(r.get(key)));
			records.add(r);
		}
	}

	/** The full data zip for a device of study s and site t. */
	static byte[] build(boolean register, String device, String code, String s, String t) throws Exception {
		List<Row> study = Row.parse(Files.readString(data.resolve("study.xml")), true);
		List<Row> users = Row.parse(Files.readString(data.resolve("users.xml")), true);
		Zip z = new Zip();
		if (register)
			z.put("register.ini", "REGISTERED=1\nANDROIDID=" + device + "\nREGCODE=" + code + "\nSTUDYID=" + s + "\nSITEID=" + t + "\n");
		String version = select(study, "tblstudy", "studyid", s).stream().map(r -> r.get("appversion")).findFirst().orElse("");
		z.put("deviceinfo.xab", "<deviceinfo><tbldevice deviceid=\"" + esc(device) + "\" regcode=\"" + esc(code)
				+ "\" studyid=\"" + esc(s) + "\" siteid=\"" + esc(t) + "\" appversion=\"" + esc(version) + "\"/></deviceinfo>");

		StringBuilder sb = new StringBuilder("<userinfo>");
		for (Row u : select(users, "tbluser")) {
			List<Row> access = select(users, "tbluseraccess", "userid", u.get("userid"), "siteid", t);
			if (access.isEmpty())
				continue;
			u.a.put("password", sha256(u.get("password")));
			sb.append(u.xml("userid username password fullname initials active", ">"));
			for (Row a : access)
				sb.append(a.xml("useraccessid userid siteid allowcreatequery allowreceivequery role expirationdate finalexpirationdate active", "/>"));
			sb.append("</tbluser>");
		}
		z.put("userinfo.xab", sb.append("</userinfo>").toString());

		List<Row> studies = select(study, "tblstudy", "studyid", s);
		if (studies.isEmpty())
			throw new IllegalStateException("error: study " + s + " not known");
		Row st = studies.get(0);
		z.put("studyinfo.xab", "<studyinfo>" + st.xml("studyid studyname", "/>") + "</studyinfo>");
		Row head = new Row("study");
		head.a.putAll(st.a);
		sb = new StringBuilder(head.xml("studyid studyname basevisitid", ">")).append("<settings>");
		for (Row r : select(study, "setting", "studyid", s))
			sb.append(r.xml("name value", "/>"));
		sb.append("</settings>");
		for (Row r : select(study, "tblstudyvisit", "studyid", s))
			sb.append(r.xml("studyvisitid visitname itr parentstudyvisitid offset visittime windowbefore windowafter visitgroup passwordprotected audio drawing", "/>"));
		Set<String> forms = new LinkedHashSet<>();
		for (Row r : select(study, "tblvisitsurvey", "studyid", s)) {
			sb.append(r.xml("visitsurveyid studyvisitid surveyid itr required", "/>"));
			forms.add(r.get("surveyid"));
		}
		String sp = "STUDY_" + s + "/";
		z.put(sp + "study" + s + ".xab", sb.append("</study>").toString());
		z.put(sp + "siteinfo.xab", "<siteinfo>" + join(select(study, "tblsite", "studyid", s, "siteid", t), "siteid sitename") + "</siteinfo>");
		for (String form : forms)
			z.put(sp + form + ".xab", Files.readAllBytes(inside(data.resolve("forms"), form + ".xml")));

		String tp = sp + "SITE_" + t + "/";
		List<Row> subjects = select(records, "tblsubject", "studyid", s, "siteid", t);
		z.put(tp + "subjectinfo.xab", "<subjectinfo>" + join(subjects, "subjectid lastupdate") + "</subjectinfo>");
		for (Row subject : subjects) {
			String id = subject.get("subjectid"), jp = tp + "SUBJECT_" + id + "/";
			z.put(jp + "subjectdetailinfo.xab", "<subjectdetailinfo>" + join(select(records, "tblsubjectdetail", "subjectid", id),
					"subjectdetailid subjectid demofield demovalue localonly subjectvisitid lastupdate") + "</subjectdetailinfo>");
			z.put(jp + "subjectvisitinfo.xab", "<subjectvisitinfo>" + join(select(records, "tblsubjectvisit", "subjectid", id),
					"subjectvisitid studyvisitid aliasname itr scheduledstartdate scheduledenddate userscheduledate actualstartdate actualenddate status lastupdate")
					+ "</subjectvisitinfo>");
			sb = new StringBuilder("<subjectqueryinfo>");
			for (Row q : select(records, "tblquery", "subjectid", id)) {
				sb.append(q.xml("queryid querytitle querydesc fromuserid touserid siteid subjectid studyvisitid surveyid subjectvisitsurveyid"
						+ " comment signature resolvestatus querycreatedate queryresolvedate lastdevice active lastupdate", ">"));
				sb.append(join(select(records, "tblqueryfield", "queryid", q.get("queryid")),
						"queryfieldid queryid fieldname oldanswer newanswer comment signature lastdevice active"));
				sb.append("</tblquery>");
			}
			z.put(jp + "subjectqueryinfo.xab", sb.append("</subjectqueryinfo>").toString());
			Path kept = files.resolve(jp).normalize();
			if (kept.startsWith(files) && Files.isDirectory(kept))
				try (Stream<Path> walk = Files.walk(kept)) {
					for (Path f : walk.filter(Files::isRegularFile).sorted().toList())
						z.put(jp + kept.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
				}
		}
		return z.finish();
	}

	/** Rows of tag whose attributes match the name/value pairs. */
	static List<Row> select(List<Row> rows, String tag, String... match) {
		List<Row> out = new ArrayList<>();
		next: for (Row r : rows) {
			if (!r.tag.equals(tag))
				continue;
			for (int i = 0; i < match.length; i += 2)
				if (!r.get(match[i]).equals(match[i + 1]))
					continue next;
			out.add(r);
		}
		return out;
	}

	static String join(List<Row> rows, String columns) {
		StringBuilder sb = new StringBuilder();
		for (Row r : rows)
			sb.append(r.xml(columns, "/>"));
		return sb.toString();
	}

	static String sha256(String password) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_16LE)));
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : walk.toList()) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(dest);
				else
					Files.copy(p, dest);
			}
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir))
			return;
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : walk.sorted(Comparator.reverseOrder()).toList())
				Files.delete(p);
		}
	}

	/** One table row: a tag and its attributes. */
	static class Row {
		static final Pattern START = Pattern.compile("<(tbl\\w+|setting)\\s");
		static final Pattern ATTR = Pattern.compile("\\s(\\w+)=\"");
		final String tag;
		final Map<String, String> a = new LinkedHashMap<>();

		Row(String tag) {
			this.tag = tag;
		}

		String get(String name) {
			return a.getOrDefault(name, "");
		}

		/**
		 * Reads rows tolerantly: a row runs to the next row's start, ends at its last "/>", and
		 * each value runs to the last quote before the next ` name="`, so values the app leaves
		 * unescaped (&, <, ") still come through. escaped: the text is XML-escaped (the server's
		 * own files and the app's query files).
		 */
		static List<Row> parse(String text, boolean escaped) {
			List<Row> rows = new ArrayList<>();
			Matcher m = START.matcher(text);
			List<int[]> starts = new ArrayList<>();
			while (m.find())
				starts.add(new int[] { m.start(), m.end() });
			for (int i = 0; i < starts.size(); i++) {
				String body = text.substring(starts.get(i)[1] - 1, i + 1 < starts.size() ? starts.get(i + 1)[0] : text.length());
				int close = body.lastIndexOf("/>");
				body = body.substring(0, close < 0 ? body.length() : close);
				Row r = new Row(text.substring(starts.get(i)[0] + 1, starts.get(i)[1] - 1));
				Matcher am = ATTR.matcher(body);
				List<int[]> at = new ArrayList<>();
				while (am.find())
					at.add(new int[] { am.start(1), am.end(1), am.end() });
				for (int j = 0; j < at.size(); j++) {
					int end = body.lastIndexOf('"', (j + 1 < at.size() ? at.get(j + 1)[0] : body.length()) - 1);
					String v = end < at.get(j)[2] ? "" : body.substring(at.get(j)[2], end);
					if (escaped)
						v = v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
					r.a.put(body.substring(at.get(j)[0], at.get(j)[1]).toLowerCase(), v);
				}
				rows.add(r);
			}
			return rows;
		}

		/** The row as XML with the given columns (all when null), ended by "/>" or ">". */
		String xml(String columns, String end) {
			StringBuilder sb = new StringBuilder("<").append(tag);
			for (String c : columns == null ? a.keySet().toArray(new String[0]) : columns.split(" "))
				sb.append(' ').append(c).append("=\"").append(esc(get(c))).append('"');
			return sb.append(end).toString();
		}
	}

	/** The reply zip: entries at the top level, each folder entry written once before its files. */
	static class Zip {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream out = new ZipOutputStream(bytes);
		final Set<String> folders = new HashSet<>();

		void put(String name, String text) throws IOException {
			put(name, text.getBytes(StandardCharsets.UTF_8));
		}

		void put(String name, byte[] content) throws IOException {
			for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1))
				if (folders.add(name.substring(0, i + 1))) {
					out.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
					out.closeEntry();
				}
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
			out.closeEntry();
		}

		byte[] finish() throws IOException {
			out.close();
			return bytes.toByteArray();
		}
	}
}
