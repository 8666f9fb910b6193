package com.quanolin.form;

/**
 * Receives the entered text, or "[CANCEL]" or "[CLEARNOTE]" from the other buttons.
 */
public interface NoteCallback {

	/**
	 * Implement this method to receive result 
	 * 
	 * @param result The user's input
	*/

	void onResult(String result);
}
