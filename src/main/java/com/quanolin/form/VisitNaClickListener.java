/*
 * Handles the mark-remaining-N/A button by reporting "[VISITNA]" to the survey list's listener and
 * then dismissing the dialog.
 */
package com.quanolin.form;

import android.view.View;

class VisitNaClickListener implements android.view.View.OnClickListener {
	  final SurveyListDialog dialog;

	  VisitNaClickListener(SurveyListDialog surveyListDialog) {
	     dialog=surveyListDialog;
	  }

	  public void onClick(View v) {
	      dialog.listener.onResult("[VISITNA]");
	      dialog.dismiss();
	    }
	}
