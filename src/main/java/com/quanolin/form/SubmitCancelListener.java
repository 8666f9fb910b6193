package com.quanolin.form;

import android.view.View;

/**
 * Cancel/No handler. It reports "[CANCEL]" to the dialog's listener, then dismisses.
 */
class SubmitCancelListener implements android.view.View.OnClickListener {
  final SubmitDialog dialog;

  SubmitCancelListener(SubmitDialog gSubmitDialog) {
     dialog=gSubmitDialog;
  }

  public void onClick(View v) {
	  String returnval="[CANCEL]";
      dialog.listener.onResult(returnval);
      dialog.dismiss();
    }
}
