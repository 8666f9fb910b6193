package com.quanolin.form;

/**
 * Receives the result of an EventsDialog; its OK button sends "[OK]".
 */
public interface ResultCallback2 {

		/**
		 * Implement this method to receive result
		 * 
		 * @param result: the result
		*/

		void onResult(String result);
}
