/*
 * Clear button handler for the drawing dialog; it only opens the confirmation prompt, so nothing
 * is erased until the user confirms.
 */
package com.quanolin.form;

import android.view.View;

class ClearClickListener2 implements View.OnClickListener {
    final KeyboardDrawDialog dialog;

    ClearClickListener2(KeyboardDrawDialog drawDialog) {
        dialog = drawDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.showClearConfirm();
    }


}
