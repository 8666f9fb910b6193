package com.quanolin.form;

import android.view.View;

/**
 * Close on the mock time dialog: reports "[OK]" to the callback, then closes. The offset is already
 * in the settings by then.
 */
class CloseClickListener implements View.OnClickListener {
	final TimeShiftDialog dialog;

	CloseClickListener(TimeShiftDialog timeShiftDialog) {
		dialog = timeShiftDialog;
	}

	@Override
	public void onClick(View v) {
		dialog.callback.onResult("[OK]");
		dialog.dismiss();
	}
}
