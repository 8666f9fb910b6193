/*
 * Handles the login button. It routes "ness:" text to handleCommand and ignores an empty name or
 * password. A name found in tbluser is saved as the last user and its credentials are returned
 * before dismissing; an unknown name opens the picker.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.EditText;

class OkClickListener implements View.OnClickListener {
    final LoginDialog dialog;

    OkClickListener(LoginDialog loginDialog) {
        this.dialog = loginDialog;

    }

    @Override
    public void onClick(final View v) {
        AppUtils.log(3, "STARTING: OKListener", dialog.context);
        try {
            EditText usernameInput = dialog.findViewById(1000);
            EditText passwordInput = dialog.findViewById(2000);
            // Pipes are removed because the result joins fields with them, e.g. " Ann|B " becomes
            // "annb". The password keeps its case.
            String username = usernameInput.getText().toString().replace("|", "").trim().toLowerCase();
            String password = passwordInput.getText().toString().replace("|", "").trim();
            if (username.toLowerCase().startsWith("ness:")) {
                dialog.handleCommand(username);
            } else if (password.toLowerCase().startsWith("ness:")) {
                dialog.handleCommand(password);
            } else if ( username.length()==0 || password.length()==0) {
                //stay silent
            } else {
                //is there such a user?
                String userCount = AppUtils.queryString("select count(1) from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;", dialog.context);
                // The name is quoted with doubled apostrophes and matched ignoring case. A count
                // of "0" means no such user.
                if (userCount.equals("0")) {
                    //there is no such user in table
                    dialog.showUserPicker();
                } else {
                    //the username is within the table users
                    AppUtils.saveSetting(dialog.context, "lastuser", username);
                    String encodedPassword = AppUtils.hashText(dialog.context, password, "UTF-16LE", 1);
                    // The result is username|hash|plain password, delivered before dismiss.
                    dialog.callback.onResult(username + "|" + encodedPassword + "|" + password); dialog.dismiss();
                }
            }
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION.dialoglogin2.OKListener: " + ex.toString(), dialog.context); ex.printStackTrace(); }

    }
}
