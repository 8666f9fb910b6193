/*
 * Receives the user picker's result. Anything but "[CANCEL]" is written into the login name field
 * and the password field is cleared, so the password must be typed for the chosen name.
 */
package com.quanolin.form;

import android.widget.EditText;

class UserSelectListener implements ChoiceCallback {
    final LoginDialog dialog;

    UserSelectListener(LoginDialog loginDialog) {
        this.dialog = loginDialog;

    }

    @Override
    public void onResult(String result) { // callback goes here
        AppUtils.log(3,"STARTING: OnReadyListenerForDialogSelectUserFromList",dialog.context);
        try {
            if (!result.equals("[CANCEL]")) {
                //then the user has selected an item
                EditText usernameInput=dialog.findViewById(1000);usernameInput.setText(result);
                EditText passwordInput=dialog.findViewById(2000);passwordInput.setText("");
            }
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION.OnReadyListenerForDialogSelectUserFromList: " + ex.toString(),dialog.context); ex.printStackTrace(); }
    }
}
