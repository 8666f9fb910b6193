package com.quanolin.form;

/**
 * Receives the result of a TimeShiftDialog; its Close button sends "[OK]".
 */
public interface ActionListener2 {
	void onResult(String result);
}
