/*
 * Filters the soft keyboard's editor actions for a MaskedEditText.
 */
package com.quanolin.form;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class MaskedEditTextEditorListener implements TextView.OnEditorActionListener {
	final MaskedEditText editText;
	MaskedEditTextEditorListener(MaskedEditText editText) {
		this.editText = editText;
	}

	// only the "next" action is passed on to the default handling
	public boolean onEditorAction(TextView v,int actionId, KeyEvent event){
		// Returning true means the TextView skips its own handling, so actions such as Done get
		// none of the default behavior.
		boolean handled = true;
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			handled = false;
			break;
		}
		return handled;
	}
}
