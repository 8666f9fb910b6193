package com.quanolin.form;

import android.view.View;

/**
 * Receives FormView's actions as bracketed strings such as "[UNDIM]" or "[SAVECLOSE]|101".
 */
public interface FormHooks {
	void onUserAction(View v, String action);
}
