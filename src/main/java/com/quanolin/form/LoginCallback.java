/*
 * Receives the login dialog's outcome: pipe-joined credentials, or "[CANCEL]".
 */
package com.quanolin.form;

public interface LoginCallback {
    void onResult(String result);
}
