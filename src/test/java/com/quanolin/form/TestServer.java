/*
 * Starts the sync server under stubs as a separate Java process on a free loopback port, waits for
 * it to report that it is listening, and stores its URL in the app setting "serverurl" so that
 * syncs go to it. The returned object owns the child process and the state folder that the server
 * writes into. lastUploaded reads that folder back: it takes the last upload folder, joins its
 * part files and unzips them. close ends the child.
 */
package com.quanolin.form;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Runs the replacement sync server from stubs/ on a free loopback port, and points the app at it. */
final class TestServer implements AutoCloseable {
	final Process process;
	final String url;
	final File state;

	private TestServer(Process process, String url, File state) {
		this.process = process;
		this.url = url;
		this.state = state;
	}

	static TestServer start(Context context) throws Exception {
		int port;
		// Port 0 makes the system choose a free port, which is read and released so that the child
		// process can bind it.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		File state = Files.createTempDirectory("syncstate").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/syncserver/SyncServer.java",
				String.valueOf(port), state.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Output and errors are merged, so if the child exits before printing "listening",
		// readLine gives null and start fails with AssertionError.
		for (String line; (line = out.readLine()) != null;) {
			if (line.contains("listening")) {
				String url = "http://127.0.0.1:" + port + "/sync";
				AppUtils.saveSetting(context, "serverurl", url);
				// This keeps reading the child's output after startup, so a full pipe does not
				// stall the server when it prints more.
				new Thread(() -> {
					try {
						while (out.readLine() != null) {
						}
					} catch (Exception e) {
					}
				}).start();
				return new TestServer(p, url, state);
			}
		}
		throw new AssertionError("sync server did not start");
	}

	/** The file of that name in the last upload the server received (its parts joined and unzipped). */
	byte[] lastUploaded(String name) throws Exception {
		File[] uploads = new File(state, "uploads").listFiles();
		// Folders sort by path name, so "last" means the highest name. If nothing has been
		// uploaded yet, listFiles gives null and the sort throws.
		Arrays.sort(uploads);
		File[] parts = uploads[uploads.length - 1].listFiles();
		// Name order is part order only while all part numbers have the same width.
		Arrays.sort(parts);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		for (File part : parts)
			zip.write(Files.readAllBytes(part.toPath()));
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			// A bare name also matches that file inside any folder, and the first match in the zip
			// wins.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				if (e.getName().equals(name) || e.getName().endsWith("/" + name))
					return in.readAllBytes();
		}
		throw new AssertionError("no " + name + " in the last upload");
	}

	@Override
	public void close() {
		// destroy asks the process to stop but does not wait for it to exit.
		process.destroy();
	}
}
