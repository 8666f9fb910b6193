package com.quanolin.form;

/**
 * Receives how the sync dialog closed: "[OK]", "[CANCEL]", "[QUIT]" or "[GOOGLESTORE]".
 */
public interface SyncResultCallback {
	void onResult(String result);
}
