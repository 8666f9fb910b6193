package com.quanolin.form;

import android.view.View;

/**
 * Handler for the mark-remaining-forms-N/A button. It sends "[VISITNA]", then dismisses.
 */
class VisitNaClickListener implements android.view.View.OnClickListener {
	  final SurveyListDialog dialog;

	  VisitNaClickListener(SurveyListDialog gSurveyListDialog) {
	     dialog=gSurveyListDialog;
	  }

	  public void onClick(View v) {
		  String returnval="[VISITNA]";
	      dialog.listener.onResult(returnval);
	      dialog.dismiss();
	    }
	}
