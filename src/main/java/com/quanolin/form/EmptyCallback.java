package com.quanolin.form;


/**
 * The SMS utility's result needs no answer.
 */
class EmptyCallback implements NoteCallback {
	final SyncDialog dialog;

	EmptyCallback(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onResult(String result) {
	}
}
