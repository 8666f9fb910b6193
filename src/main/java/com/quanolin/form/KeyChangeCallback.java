/*
 * Saves the key typed in the key changer as the trimmed "serverkey" setting and confirms with a
 * toast, unless the editor was cancelled or cleared.
 */
package com.quanolin.form;

import android.widget.Toast;

/**
 * Stores the server key typed in the key changer.
 */
class KeyChangeCallback implements NoteCallback {
	final SyncDialog dialog;

	KeyChangeCallback(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onResult(String result) {
		if (!result.equals("[CANCEL]") && !result.equals("[CLEARNOTE]")) {
			AppUtils.saveSetting(dialog.context, "serverkey", result.trim());
			Toast.makeText(dialog.context, "Server key saved", Toast.LENGTH_SHORT).show();
		}
	}
}
