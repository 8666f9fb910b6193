package com.quanolin.form;

import android.widget.Toast;

/**
 * Checks the reformat pin.
 */
class ReformatPinCallback implements NoteCallback {
	final SyncDialog dialog;

	ReformatPinCallback(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onResult(String result) {
		if (result.equals("[CANCEL]")) {
			return;
		}
		// The reformat pin is the code the device registered with; "serverkey" opens the server
		// key changer instead.
		String regcode = AppUtils.getSetting(dialog.context, dialog.config, "regcode", "ReformatPinCallback", false);
		if (regcode.length() > 0 && result.equals(regcode)) {
			dialog.showWipeConfirmDialog();
		} else if (result.equals("serverkey")) {
			dialog.showKeyChangerDialog();
		} else {
			Toast.makeText(dialog.context, "Wrong pin", Toast.LENGTH_SHORT).show();
		}
	}
}
