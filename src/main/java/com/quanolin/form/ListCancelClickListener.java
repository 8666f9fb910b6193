/*
 * Handles the survey list's Close button by reporting "[CANCEL]" to the dialog's listener and then
 * dismissing the dialog.
 */
package com.quanolin.form;

import android.view.View;

class ListCancelClickListener implements android.view.View.OnClickListener {
	  final SurveyListDialog dialog;

	  ListCancelClickListener(SurveyListDialog surveyListDialog) {
	     dialog=surveyListDialog;
	  }

	  public void onClick(View v) {
	      dialog.listener.onResult("[CANCEL]");
	      dialog.dismiss();
	    }
	}
