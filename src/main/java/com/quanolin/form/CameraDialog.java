package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

/**
 * Takes a picture with the device's camera, the front one when there is one (a selfie), shown live
 * above a "Take picture" and a "Cancel" button. The picture goes to the listener as a Base64 JPEG,
 * at most MAX_SIDE pixels on its longer side; Cancel reports "[CANCEL]". size, title and message are
 * read in onCreate, so set them before show().
 */
public class CameraDialog extends Dialog implements View.OnClickListener, SurfaceHolder.Callback, Camera.PictureCallback {
	/** Longer side of the picture that is stored. */
	static final int MAX_SIDE = 640;
	public int size = 400;
	public String title = "dialog title";
	public String message = "";
	private Context context;
	private String whoami;
	CameraListener listener;
	private FormState colors;
	private Camera camera = null;
	private Button shoot;
	private boolean reported = false;

	public CameraDialog(Context context, String whoami, CameraListener listener, FormState colors) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.whoami = whoami;
		this.listener = listener;
		this.colors = colors;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog takes 60 percent of size, 90 percent in a wide layout; the preview is square.
		int widthPercent = colors.wideLayout ? 90 : 60;
		int width = size * widthPercent / 100;
		LinearLayout main = AppUtils.createLayout(context, "vert", width, 0, Gravity.CENTER_HORIZONTAL, 0, 0);
		main.setBackgroundColor(colors.backgroundColor);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		main.addView(AppUtils.createTitleBar(context, colors, title, size, widthPercent, false, false));
		if (message.length() > 0) {
			TextView text = new TextView(context);
			text.setPadding(10, 5, 10, 5);
			text.setTextColor(colors.textColor);
			text.setText(Html.fromHtml(message));
			main.addView(text);
		}
		main.addView(AppUtils.createSpacer(context, 10, 10));

		SurfaceView preview = new SurfaceView(context);
		preview.setLayoutParams(new LinearLayout.LayoutParams(width * 90 / 100, width * 90 / 100));
		preview.getHolder().addCallback(this);
		main.addView(preview);
		main.addView(AppUtils.createSpacer(context, 10, 10));

		LinearLayout buttons = AppUtils.createLayout(context, "hor", width, 0, Gravity.CENTER, 0, 0);
		shoot = new Button(context);
		shoot.setId(901);
		shoot.setText(AppUtils.formatButtonText("Take picture", AppUtils.okLarge, AppUtils.okBold, true));
		shoot.setTextColor(Color.BLUE);
		shoot.setOnClickListener(this);
		buttons.addView(shoot);
		buttons.addView(AppUtils.createSpacer(context, 20, 20));
		Button cancel = new Button(context);
		cancel.setId(902);
		cancel.setText(AppUtils.formatButtonText("Cancel", AppUtils.cancelLarge, AppUtils.cancelBold, true));
		cancel.setTextColor(Color.BLUE);
		cancel.setOnClickListener(this);
		buttons.addView(cancel);
		main.addView(buttons);
		main.addView(AppUtils.createSpacer(context, 15, 15));
		setContentView(main);
	}

	/** Take picture (901) or Cancel (902). */
	@Override
	public void onClick(View v) {
		if (v.getId() == 902) {
			report(null);
			return;
		}
		try {
			if (camera == null) {
				AppUtils.log(3, "CameraDialog " + whoami + ": no camera", context);
				return;
			}
			shoot.setEnabled(false);
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.CameraDialog.takePicture: " + e.toString(), context);
			shoot.setEnabled(true);
		}
	}

	/** The JPEG the camera took. */
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (picture == null) {
			AppUtils.log(3, "CameraDialog " + whoami + ": the camera gave no picture", context);
			shoot.setEnabled(true);
			return;
		}
		report(picture);
	}

	/**
	 * Hands a picture to the listener as a Base64 JPEG, scaled down to MAX_SIDE, and closes the
	 * dialog; null reports "[CANCEL]". Only the first call reports.
	 */
	public void report(Bitmap picture) {
		if (reported) {
			return;
		}
		reported = true;
		String result = "[CANCEL]";
		if (picture != null) {
			float scale = Math.min(1f, (float) MAX_SIDE / Math.max(picture.getWidth(), picture.getHeight()));
			Bitmap scaled = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)), Math.max(1, Math.round(picture.getHeight() * scale)), true);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
			result = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
		}
		dismiss();
		listener.onResult(result);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			int id = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					id = i;
					break;
				}
			}
			camera = Camera.open(id);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.CameraDialog.open: " + e.toString(), context);
			release();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		release();
	}

	@Override
	public void onStop() {
		release();
		super.onStop();
	}

	private void release() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				AppUtils.log(3, "EXCEPTION.CameraDialog.release: " + e.toString(), context);
			}
			camera.release();
			camera = null;
		}
	}

	/** Back, Home and Call are not handled here; every other key is consumed. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			return false;
		}
		return true;
	}
}
