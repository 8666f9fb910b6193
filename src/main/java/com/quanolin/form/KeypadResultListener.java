/*
 * Callback a KeypadDialog uses to deliver the entered value or "[CANCEL]".
 */
package com.quanolin.form;

public interface KeypadResultListener {
    public void onKeypadResult(String result);
}
