package com.quanolin.form;


/**
 * Answer to the app update note: opens the store.
 */
class StoreLinkCallback implements ChoiceCallback {
	final SyncDialog dialog;

	StoreLinkCallback(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onResult(String result) {
		dialog.resultCallback.onResult("[GOOGLESTORE]");
		dialog.dismiss();
	}
}
