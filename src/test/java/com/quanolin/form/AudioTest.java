package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private Default activity;

	@Before
	public void openWeekOneForm() throws Exception {
		server = TestServer.start(context);
		activity = Flows.registered();
		Flows.logIn(activity);
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 86400000L));
		AppUtils.execSql(context, "update tblsubjectvisit set actualstartdate=? where studyvisitid='1'", start);
		Screens.findText(activity.getWindow().getDecorView(), "1001").performClick();
		openVisit();
	}

	@After
	public void stopServer() {
		if (activity.header() != null)
			activity.header().stopAudio();
		server.close();
	}

	private void openVisit() throws Exception {
		Screens.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("f3") != null
				&& ((VisitScheduleFragment) activity.getFragmentManager().findFragmentByTag("f3")).rowSubjectVisitIds.containsKey(1000), 5000);
		activity.findViewById(1000).performClick();
		settle();
	}

	private FormView form() {
		return (FormView) activity.findViewById(1000);
	}

	/** Waits until the form is shown and has finished handling its last tap. */
	private void settle() throws Exception {
		Screens.waitUntil(() -> activity.findViewById(1000) instanceof FormView && form().getWidth() > 0 && form().index == 0, 10000);
		Thread.sleep(50);
		Screens.waitUntil(() -> form().index == 0, 10000);
	}

	/** Taps the form at page coordinates. */
	private void tap(float px, float py) {
		float x = px / activity.appState.scale, y = py / activity.appState.scale;
		long t = SystemClock.uptimeMillis();
		form().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		form().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Dialog tapForDialog(float px, float py) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		tap(px, py);
		return Screens.waitForDialog(before, 5000);
	}

	private void keys(Dialog keypad, String... keys) {
		for (String key : keys) {
			View k = Screens.findText(keypad.getWindow().getDecorView(), key);
			long t = SystemClock.uptimeMillis();
			k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		}
	}

	private int recordIcon() {
		return shadowOf(activity.findViewById(300010).getBackground()).getCreatedFromResId();
	}

	@Test
	public void recordingOnAPageIsKeptForSync() throws Exception {
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> activity.recording && recordIcon() == R.drawable.audiorecord_alert_on, 5000);
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> !activity.recording && recordIcon() == R.drawable.audiorecord_alert_off, 5000);
		assertEquals("1", AppUtils.queryString("select count(1) from tblsurveymedia where localnew='1' and pageindex='0'", context));
		String file = AppUtils.queryString("select filename from tblsurveymedia", context);
		assertTrue(file.startsWith(activity.appState.subjectVisitSurveyId + "_p0_"));
	}

	@Test
	public void pageRecordingsPlayWithTheSeekBarAndCannotBeDeleted() throws Exception {
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> activity.recording, 5000);
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> !activity.recording, 5000);
		String name = AppUtils.queryString("select filename from tblsurveymedia", context);
		File audio = new File(AppUtils.getVisitDir(context, activity.appState, activity.appState.subjectVisitId) + "/audio/" + name);
		audio.getParentFile().mkdirs();
		audio.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		activity.findViewById(300011).performClick();
		Dialog list = Screens.waitForDialog(null, 5000);
		Screens.writePng(activity, list, new File("target/screens/playback.png"));
		list.findViewById(2000).performClick();
		assertEquals("Protocol does not allow deleting audio", ShadowToast.getTextOfLatestToast());
		list.findViewById(1000).performClick();
		Screens.waitUntil(() -> activity.findViewById(300016).getVisibility() == View.VISIBLE, 5000);
		assertEquals(5000, ((SeekBar) activity.findViewById(300015)).getMax());
	}
}
