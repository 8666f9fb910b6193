/*
 * Callback through which the date picker's OK handler delivers its date text.
 */
package com.quanolin.form;

public interface TextResultListener2 {
    public void onTextResult(String result);
}
