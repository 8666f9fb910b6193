/*
 * Sends "[CLEARNOTE]" to the time dialog's callback and dismisses it, without reading the picker's
 * time.
 */
package com.quanolin.form;

import android.view.View;

class KeyboardClearListener implements View.OnClickListener {
	final KeyboardDialog dialog;
	KeyboardClearListener(KeyboardDialog dialog) {
		this.dialog = dialog;
	}
	public void onClick(View view) {
		dialog.callback.onResult("[CLEARNOTE]");
		dialog.dismiss();
	}		
}
