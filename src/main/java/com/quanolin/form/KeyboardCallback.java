/*
 * Receives the time dialog's result: a formatted time, "[CANCEL]" or "[CLEARNOTE]".
 */
package com.quanolin.form;

public interface KeyboardCallback {
	public void onResult(String result);
}
