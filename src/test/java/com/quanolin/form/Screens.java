package com.quanolin.form;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: run the UI thread until something happens, find views, draw the screen into a PNG. */
final class Screens {
	private Screens() {
	}

	/** Runs the main looper until condition holds. */
	static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + millis + " ms");
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper until the last dialog shown after {@code previous}, progress dialogs
	 * aside, shows; a progress dialog shown over it does not hide it. Without previous only the
	 * last dialog shown counts, so that one left open before does not pass for the new one.
	 */
	static Dialog waitForDialog(Dialog previous, long millis) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= 0 && shown.get(i) != previous; i--)
				if (!(shown.get(i) instanceof ProgressDialog))
					return (found[0] = shown.get(i)).isShowing();
				else if (previous == null)
					return false;
			return false;
		}, millis);
		return found[0];
	}

	/** The first view below root whose text is text (ignoring case), or null. */
	static TextView findText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the view showing text in the dialog. */
	static void click(Dialog dialog, String text) {
		TextView view = findText(dialog.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no \"" + text + "\" on the dialog");
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a stroke across the view, as a finger would. */
	static void sign(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 160, 60, 0));
	}

	/** The text of every event the app logged. */
	static String eventsText(android.content.Context context) {
		StringBuilder all = new StringBuilder();
		File[] days = new File(AppUtils.getAppPath(context) + "/events").listFiles();
		if (days != null)
			for (File day : days)
				for (File f : day.listFiles())
					all.append(AppUtils.readTextFile(context, f.getPath(), true));
		return all.toString();
	}

	/** Draws the activity and the dialog over it, centred, into file. */
	static void writePng(Activity activity, Dialog dialog, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
