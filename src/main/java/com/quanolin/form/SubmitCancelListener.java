/*
 * Handles the submit dialog's second button by reporting "[CANCEL]" to the dialog's listener and
 * then dismissing the dialog.
 */
package com.quanolin.form;

import android.view.View;

class SubmitCancelListener implements android.view.View.OnClickListener {
  final SubmitDialog dialog;

  SubmitCancelListener(SubmitDialog submitDialog) {
     dialog=submitDialog;
  }

  public void onClick(View v) {
      dialog.listener.onResult("[CANCEL]");
      dialog.dismiss();
    }
}
