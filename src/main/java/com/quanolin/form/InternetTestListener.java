package com.quanolin.form;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

/**
 * Test Internet: checks the connection and the server off the UI thread and shows the outcome.
 */
class InternetTestListener implements View.OnClickListener {
	final SyncDialog dialog;

	InternetTestListener(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onClick(View v) {
		new Thread(new Runnable() {
			public void run() {
				final String message = !AppUtils.hasInternet(dialog.context) ? "No internet"
						: AppUtils.isServerReachable(dialog.context) ? "Internet and server OK" : "Server unreachable";
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(dialog.context, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
