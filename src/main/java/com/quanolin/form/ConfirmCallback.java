/*
 * Receives the string a ConfirmDialog button reports: "Yes", "No" or "[CANCEL]".
 */
package com.quanolin.form;

public interface ConfirmCallback {
	public void onResult(String result);
}
