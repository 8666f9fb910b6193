/*
 * Handles each Open and Mark N/A button by looking up the clicked view's id in buttonActions,
 * reporting "[SVSSWITCH]|" plus that action, then dismissing.
 */
package com.quanolin.form;

import android.view.View;

class SurveyButtonListener implements android.view.View.OnClickListener {
  final SurveyListDialog dialog;
  
  SurveyButtonListener(SurveyListDialog surveyListDialog) {
     dialog=surveyListDialog;
  }

  public void onClick(View v) {
	  String buttonAction=(String) dialog.buttonActions.get(v.getId());
      dialog.listener.onResult("[SVSSWITCH]|"+buttonAction);
      dialog.dismiss();
    }
}
