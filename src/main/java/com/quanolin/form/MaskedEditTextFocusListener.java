/*
 * Forwards focus changes to an optional outside listener, then places the cursor when the field
 * has focus.
 */
package com.quanolin.form;

import android.view.View;

class MaskedEditTextFocusListener implements View.OnFocusChangeListener {
	final MaskedEditText editText;
	MaskedEditTextFocusListener(MaskedEditText editText) {
		this.editText = editText;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (editText.externalFocusListener != null) {
			editText.externalFocusListener.onFocusChange(v, hasFocus);
		}
		// Checks the field's current focus rather than the hasFocus argument; with a mask or no
		// text, the cursor jumps to firstEmptyPosition.
		if (editText.hasFocus()) {
			if (editText.mask.length() > 0 || !editText.hasText()) {
				editText.ignoreSelection = false;
				editText.setSelection(editText.firstEmptyPosition());
			}
		}
	}
}
