package com.quanolin.form;

import android.view.View;

/**
 * Reports "[CANCEL]" to the date dialog's listener, then closes the dialog.
 */
class CancelClickListener2 implements View.OnClickListener {
    final KeyboardDatePickerDialog dialog;

    CancelClickListener2(KeyboardDatePickerDialog datePickerDialog) {
        dialog = datePickerDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.callback.onTextResult("[CANCEL]");
        dialog.dismiss();
    }

}
