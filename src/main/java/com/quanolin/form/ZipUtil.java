/*
 * Packs a directory tree into a zip stream and extracts a zip archive into a folder. Zipping
 * recurses so that each entry is named by its path under a root name, and both directions share
 * one buffered copy loop.
 */
package com.quanolin.form;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the export folder and unzips the server's reply.
 */
public class ZipUtil {
	/** Writes every file below dir into out as rootName/relative path, then closes out. */
	public static void zipDirectory(File dir, String rootName, OutputStream out) throws IOException {
		// Closing the ZipOutputStream finishes the archive and also closes out, so callers can't
		// write to out afterwards.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			add(zip, dir, rootName);
		}
	}

	/**
	 * listFiles gives null for a path that isn't a directory, so that path becomes one file entry.
	 * An empty directory gives an empty array and adds no entry. For example, dir/a/b.txt under
	 * root "x" becomes entry x/a/b.txt.
	 */
	private static void add(ZipOutputStream zip, File file, String name) throws IOException {
		File[] files = file.listFiles();
		if (files == null) {
			zip.putNextEntry(new ZipEntry(name));
			try (InputStream in = new FileInputStream(file)) {
				copy(in, zip);
			}
			zip.closeEntry();
			return;
		}
		for (File f : files)
			add(zip, f, name + "/" + f.getName());
	}

	/** Unzips zip into destDir; entries that would land outside it are refused. */
	public static boolean unzip(Context context, File zip, File destDir, String destPath) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// The trailing separator stops a sibling folder such as destDir2 from passing the
			// prefix test.
			String base = destDir.getCanonicalPath() + File.separator;
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				File target = new File(destDir, e.getName());
				// Canonical paths resolve "..", so an entry like ../f fails here and unzip returns
				// false at once. Entries already written stay on disk.
				if (!target.getCanonicalPath().startsWith(base))
					return false;
				if (e.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// File entries can arrive without a directory entry for their parent, so the
				// parent folders are made here.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					copy(in, out);
				}
			}
			return true;
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.unzip: " + e, context);
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads until the stream ends and closes neither stream, so the ZipInputStream stays open
		// for its next entry.
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}
}
