package com.quanolin.form;


/**
 * Answer to the erase confirmation.
 */
class WipeConfirmCallback implements ChoiceCallback {
	final SyncDialog dialog;

	WipeConfirmCallback(SyncDialog syncDialog) {
		dialog = syncDialog;
	}

	@Override
	public void onResult(String result) {
		// The chosen option's text comes back: only the erase option wipes.
		if (result.startsWith("Yes")) {
			dialog.wipeDevice();
		}
	}
}
