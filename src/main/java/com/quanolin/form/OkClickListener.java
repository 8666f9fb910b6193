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
            EditText input1 = (EditText) dialog.findViewById(1000);
            EditText input2 = (EditText) dialog.findViewById(2000);
            String username = input1.getText().toString().replace("|", "").trim().toLowerCase();
            String pwd = input2.getText().toString().replace("|", "").trim();
            if (username.toLowerCase().startsWith("ness:")) {
                dialog.handleCommand(username);
            } else if (pwd.toLowerCase().startsWith("ness:")) {
                dialog.handleCommand(pwd);
            } else if ( username.length()==0 || pwd.length()==0) {
                //stay silent
            } else {
                //is there such a user?
                String countUserInTblUser = AppUtils.queryString("select count(1) from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;", dialog.context);
                if (countUserInTblUser.equals("0")) {
                    //there is no such user in table
                    dialog.showUserPicker();
                } else {
                    //the username is within the table users
                    AppUtils.saveSetting(dialog.context, "lastuser", username);
                    String encodedpass = AppUtils.encode(dialog.context, pwd, "UTF-16LE", 1);
                    dialog.callback.onResult(username + "|" + encodedpass + "|" + pwd); dialog.dismiss();
                }
            }
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION.dialoglogin2.OKListener: " + ex.toString(), dialog.context); ex.printStackTrace(); }

    }
}
