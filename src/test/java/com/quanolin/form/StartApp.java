package com.quanolin.form;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android would, under Robolectric, and writes what the screen shows to
 * target/screens/start.png. Run through the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	public static void main(String[] args) {
		boolean ok = JUnitCore.runClasses(StartApp.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		if (System.getProperty("serverurl") != null)
			AppUtils.saveSetting(RuntimeEnvironment.getApplication(), "serverurl", System.getProperty("serverurl"));
		Default activity = Robolectric.buildActivity(Default.class).setup().get();
		Dialog shown = Screens.waitForDialog(null, 5000);
		File png = new File("target/screens/start.png");
		Screens.writePng(activity, shown, png);
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
