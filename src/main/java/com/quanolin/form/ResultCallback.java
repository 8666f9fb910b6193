package com.quanolin.form;

/**
 * Generic result listener (string result, e.g. a file path or "[OK]").
 */
public interface ResultCallback 
{
	/**
	 * Called with a file path for playback, "[OK]" on close, or "[RELOAD]" after a delete.
	 */
	public void onResult(String result); 
}
