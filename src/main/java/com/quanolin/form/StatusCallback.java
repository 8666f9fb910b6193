package com.quanolin.form;

/**
 * Receives the web registration page's answer: "[REG]" plus the code, or "[CANCEL]".
 */
public interface StatusCallback {
	void onResult(String result);
}
