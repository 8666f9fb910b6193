package com.quanolin.form;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Test helpers: run the UI thread until a dialog shows, and draw the screen into a PNG. */
final class Screens {
	private Screens() {
	}

	/** Runs the main looper until a dialog other than {@code previous} is showing. */
	static Dialog waitForDialog(Dialog previous, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != previous && d.isShowing())
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog showed");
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
