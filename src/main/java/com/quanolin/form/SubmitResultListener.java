/*
 * Callback through which SubmitDialog's buttons report "[OK]" or "[CANCEL]" before it closes.
 */
package com.quanolin.form;

public interface SubmitResultListener {
    public void onResult(String result);
    
    }
