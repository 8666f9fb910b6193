package com.quanolin.form;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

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
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		File state = Files.createTempDirectory("syncstate").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/syncserver/SyncServer.java",
				String.valueOf(port), state.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = out.readLine()) != null;) {
			if (line.contains("listening")) {
				String url = "http://127.0.0.1:" + port + "/sync";
				AppUtils.saveSetting(context, "serverurl", url);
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

	@Override
	public void close() {
		process.destroy();
	}
}
