package com.quanolin.form;

import android.view.View;

/**
 * Reports "[CLEARNOTE]" to the date dialog's listener, which empties the field, then closes the
 * dialog.
 */
class ClearClickListener implements View.OnClickListener {
    final KeyboardDatePickerDialog dialog;

    ClearClickListener(KeyboardDatePickerDialog datePickerDialog) {
        dialog = datePickerDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.callback.onTextResult("[CLEARNOTE]");
        dialog.dismiss();
    }

}
