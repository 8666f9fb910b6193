/*
 * Handles the reset-password button by only showing a short toast. It neither contacts a server
 * nor changes the dialog.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.Toast;

class ResetPasswordClickListener implements View.OnClickListener {
    final LoginDialog dialog;

    ResetPasswordClickListener(LoginDialog loginDialog) {
        this.dialog = loginDialog;

    }

    @Override
    public void onClick(final View v) {
        Toast.makeText(dialog.context, "Please check back later on this option", Toast.LENGTH_SHORT).show();

    }
}
