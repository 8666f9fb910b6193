/*
 * Starts the Default activity as Android would and checks the first dialog: a ChoiceDialog whose
 * buttons 1000, 1001 and 1002 read Log in, Sync and Exit, and whose Exit button finishes the
 * activity. No server is started, since only the splash is used.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsSplashWhoseExitEndsTheApp() throws Exception {
		Default activity = Robolectric.buildActivity(Default.class).setup().get();
		Dialog splash = Screens.waitForDialog(null, 5000);
		assertTrue(splash instanceof ChoiceDialog);
		Button login = splash.findViewById(1000), sync = splash.findViewById(1001), exit = splash.findViewById(1002);
		assertEquals("Log in", login.getText().toString());
		assertEquals("Sync", sync.getText().toString());
		assertEquals("Exit", exit.getText().toString());
		exit.performClick();
		assertTrue(activity.isFinishing());
	}
}
