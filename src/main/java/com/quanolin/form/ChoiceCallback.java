package com.quanolin.form;

/**
 * Receives a ChoiceDialog's result: the chosen key, "" from Clear, "[CANCEL]" from Close or back.
 */
public interface ChoiceCallback {
	void onResult(String result);
}
