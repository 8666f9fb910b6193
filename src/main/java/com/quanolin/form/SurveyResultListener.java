/*
 * Callback through which SurveyListDialog reports "[CANCEL]", "[VISITNA]" or "[SVSSWITCH]|action"
 * before it closes.
 */
package com.quanolin.form;

public interface SurveyResultListener {
    public void onResult(String result);
    
    }
