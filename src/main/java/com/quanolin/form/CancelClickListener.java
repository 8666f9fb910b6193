/*
 * Reports a cancel to the login dialog's callback as the sentinel "[CANCEL]", then closes that
 * dialog.
 */
package com.quanolin.form;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final LoginDialog dialog;

    CancelClickListener(LoginDialog loginDialog) {
        this.dialog = loginDialog;

    }

    @Override
    public void onClick(final View v) {
        // callback goes here
        dialog.callback.onResult("[CANCEL]"); dialog.dismiss();
    }
}
