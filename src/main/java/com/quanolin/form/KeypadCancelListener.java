/*
 * Keypad Cancel button: sends "[CANCEL]" to the keypad's result listener, then dismisses the
 * dialog without reading the display.
 */
package com.quanolin.form;

import android.view.View;

class KeypadCancelListener implements View.OnClickListener {
    final KeypadDialog dialog;

    KeypadCancelListener(KeypadDialog keypadDialog) {
        dialog = keypadDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.resultListener.onKeypadResult("[CANCEL]");
        dialog.dismiss();
    }
}
