package com.quanolin.form;

import android.view.View;

/**
 * OK/Yes handler. It reports "[OK]" first, then dismisses the dialog.
 */
class SubmitOkListener implements android.view.View.OnClickListener {
  final SubmitDialog dialog;

  SubmitOkListener(SubmitDialog submitDialog) {
     dialog=submitDialog;
  }

  public void onClick(View v) {
      dialog.listener.onResult("[OK]");
      dialog.dismiss();
    }
}
