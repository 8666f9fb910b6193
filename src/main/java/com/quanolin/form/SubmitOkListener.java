package com.quanolin.form;

import android.view.View;

/**
 * OK/Yes handler. It reports "[OK]" first, then dismisses the dialog.
 */
class SubmitOkListener implements android.view.View.OnClickListener {
  final SubmitDialog dialog;

  SubmitOkListener(SubmitDialog gSubmitDialog) {
     dialog=gSubmitDialog;
  }

  public void onClick(View v) {
	  String returnval="[OK]";
      dialog.listener.onResult(returnval);
      dialog.dismiss();
    }
}
