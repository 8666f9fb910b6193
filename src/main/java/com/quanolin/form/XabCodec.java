package com.quanolin.form;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The .xab form of the app's data files. A .xab file holds its XML document as plain UTF-8 text, so
 * each direction is a copy.
 */
public class XabCodec {
	public static String xabToXmlString(Context context, String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static boolean xabToXmlFile(Context context, String src, String dst) throws Exception {
		return copy(src, dst);
	}

	public static String xmlToXabString(Context context, String path) throws Exception {
		return xabToXmlString(context, path);
	}

	public static boolean xmlToXabFile(Context context, String src, String dst) throws Exception {
		return copy(src, dst);
	}

	private static boolean copy(String src, String dst) throws Exception {
		File to = new File(dst);
		to.getParentFile().mkdirs();
		Files.copy(new File(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
