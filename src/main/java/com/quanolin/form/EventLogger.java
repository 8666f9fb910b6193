package com.quanolin.form;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's event and audit trail: one .xab file per event under events/<day>/, sent up with the
 * next sync.
 */
public class EventLogger {
	/** Writes one event; false when it can't be written. */
	public static boolean logEvent(Context context, int code, FormState state, String tech, String human, String key, String value, String caller) {
		long now = AppUtils.now(state);
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
		String file = new SimpleDateFormat("HH_mm_ss_SSS", Locale.US).format(new Date(now));
		String xml = "<event code=\"" + code + "\" time=\"" + day + " " + file.substring(0, 8).replace('_', ':')
				+ "\" user=\"" + esc(state == null ? "" : state.userToken) + "\" subject=\"" + esc(state == null ? "" : state.subjectId)
				+ "\" techlog=\"" + esc(tech) + "\" humanlog=\"" + esc(human) + "\" key=\"" + esc(key)
				+ "\" value=\"" + esc(value) + "\" caller=\"" + esc(caller) + "\"/>";
		String dir = AppUtils.getAppPath(context) + "/events/" + day + "/";
		String name = file;
		for (int i = 1; AppUtils.pathExists(dir + name + ".xab"); i++)
			name = file + "_" + i;
		return AppUtils.writeTextFile(context, xml, dir + name + ".xab", true, false);
	}

	private static String esc(String s) {
		return s == null ? "" : AppUtils.escapeXml(s);
	}
}
