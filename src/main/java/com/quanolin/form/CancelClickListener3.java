/*
 * Cancel button handler for the drawing dialog: reports "[CANCEL]" to the dialog's note listener,
 * then dismisses the dialog.
 */
package com.quanolin.form;

import android.view.View;

class CancelClickListener3 implements View.OnClickListener {
    final KeyboardDrawDialog dialog;

    CancelClickListener3(KeyboardDrawDialog drawDialog) {
        dialog = drawDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.resultListener.onNoteResult("[CANCEL]");
        dialog.dismiss();
    }

}
