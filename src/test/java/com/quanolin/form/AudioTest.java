/*
 * Tests audio recording on Week 1's form, which @Before opens after starting a fresh test server.
 * Each test clicks view 300010 to start or stop recording and waits on activity.recording. It then
 * checks rows in tblsurveymedia, the record icon, the playback list and its seek bar, or a page
 * change during recording. @After stops any audio the header is playing before it closes the
 * server.
 */
package com.quanolin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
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
import java.time.Duration;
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
		activity = FormScreen.openWeekOneForm(context);
	}

	@After
	public void stopServer() {
		// A test may already have closed the form, which leaves no header to stop.
		if (activity.header() != null)
			activity.header().stopAudio();
		server.close();
	}

	/**
	 * Returns the drawable resource behind the record view's background, which tells the on icon
	 * from the off icon.
	 */
	private int recordIcon() {
		return shadowOf(activity.findViewById(300010).getBackground()).getCreatedFromResId();
	}

	@Test
	public void recordingOnAPageIsKeptForSync() throws Exception {
		activity.findViewById(300010).performClick();
		// The wait covers both the flag and the icon, because the icon can change after the flag
		// does.
		Screens.waitUntil(() -> activity.recording && recordIcon() == R.drawable.audiorecord_alert_on, 5000);
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> !activity.recording && recordIcon() == R.drawable.audiorecord_alert_off, 5000);
		// Exactly one row, marked localnew and on page 0, shows that the recording was stored for
		// the next sync.
		assertEquals("1", AppUtils.queryString("select count(1) from tblsurveymedia where localnew='1' and pageindex='0'", context));
		String file = AppUtils.queryString("select filename from tblsurveymedia", context);
		// The stored file name starts with the form's subjectVisitSurveyId followed by _p0_ for
		// page index 0.
		assertTrue(file.startsWith(activity.appState.subjectVisitSurveyId + "_p0_"));
	}

	/** Records on the page for a minute of the app's time (moved on as Mock Time does). */
	private void recordAMinute() throws Exception {
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> activity.recording, 5000);
		// Moving the app's clock one minute between the two clicks gives the recording a
		// one-minute length without any real waiting.
		activity.appState.timeOffsetMinutes += 1;
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> !activity.recording, 5000);
	}

	@Test
	public void pageRecordingsPlayWithTheSeekBarAndCannotBeDeleted() throws Exception {
		recordAMinute();
		recordAMinute();
		// Ordering by starttime picks the first of the two recordings. An empty file is made at
		// its path and registered with ShadowMediaPlayer as 5000 ms long, so the player can open
		// it.
		String name = AppUtils.queryString("select filename from tblsurveymedia order by starttime", context);
		File audio = new File(AppUtils.getVisitDir(context, activity.appState, activity.appState.subjectVisitId) + "/audio/" + name);
		audio.getParentFile().mkdirs();
		audio.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		activity.findViewById(300011).performClick();
		Dialog list = Screens.waitForDialog(null, 5000);
		Screens.writePng(activity, list, new File("target/screens/playback.png"));
		assertNotNull(Screens.findText(list.getWindow().getDecorView(), "Audio recordings"));
		assertNotNull("the second recording's row", list.findViewById(1001));
		assertNotNull(Screens.findText(list.getWindow().getDecorView(), "Length: 1 min 1 sec"));
		list.findViewById(2000).performClick();
		// Tapping view 2000 in the list deletes nothing. It only shows this toast.
		assertEquals("Protocol does not allow deleting audio", ShadowToast.getTextOfLatestToast());
		list.findViewById(1000).performClick();
		Screens.waitUntil(() -> activity.findViewById(300016).getVisibility() == View.VISIBLE, 5000);
		SeekBar bar = (SeekBar) activity.findViewById(300015);
		// The bar's maximum equals the 5000 ms duration given to ShadowMediaPlayer.
		assertEquals(5000, bar.getMax());
		// Held at four fifths while the poller runs, the bar stays under the finger; the play goes there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// Presses at four fifths of the bar's width. The progress at that moment is the value the
		// player must reach after release.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.8f, 5, 0));
		int held = bar.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(held, bar.getProgress());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(held, HeaderFragment2.player.getCurrentPosition());
		// Closing the form takes the header away while the recording plays; its poller ends with it.
		Screens.findText(activity.getWindow().getDecorView(), "Close").performClick();
		Screens.waitUntil(() -> activity.appState.currentScreen.equals("VISITSCHEDULE"), 5000);
		// Idling after the close lets any scheduled poll run with the header gone. The test fails
		// if that throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void pageChangeWhileRecordingClosesTheSegmentAndRedraws() throws Exception {
		activity.findViewById(300010).performClick();
		Screens.waitUntil(() -> activity.recording, 5000);
		// Tapping (760, 980) moves to page 1. Page 0 still counts one media row, so the segment
		// was closed when the page changed.
		FormScreen.tap(activity, 760, 980);
		FormScreen.settle(activity);
		assertEquals("1", activity.appState.pageIndex);
		assertEquals("1", AppUtils.queryString("select count(1) from tblsurveymedia where pageindex='0'", context));
		Screens.writePng(activity, null, new File("target/screens/audio-page2.png"));
	}
}
