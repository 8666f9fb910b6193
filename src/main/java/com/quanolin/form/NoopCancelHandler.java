/*
 * Dialog cancel listener that does nothing on cancel, so the activity's state stays untouched.
 */
package com.quanolin.form;

import android.content.DialogInterface;

class NoopCancelHandler implements DialogInterface.OnCancelListener {
	final Default activity;
	NoopCancelHandler(Default mainActivity) {
		activity = mainActivity;
	}
	public void onCancel(DialogInterface dialog) {
		// no processing
	}
}
