/*
 * Receives messages posted by LoginDialog.run and, on the handler's thread, removes the
 * "bgCanWeDoOnlineReset=" prefix from the dialog's serverResponse. The message contents are
 * ignored.
 */
package com.quanolin.form;

import android.os.Handler;
import android.os.Message;

class LoginDialogHandler extends Handler {
    final LoginDialog dialog;

    LoginDialogHandler(LoginDialog loginDialog) {
        super();
        this.dialog = loginDialog;

    }

    @Override
    public void handleMessage(final Message msg) {
        AppUtils.log(3, "STARTING.dialoglogin2.handler: ", dialog.context);
        try {
            // A response without the prefix stays as is. replace also removes any later
            // occurrence.
            if (dialog.serverResponse.startsWith("bgCanWeDoOnlineReset=")) {
                dialog.serverResponse = dialog.serverResponse.replace("bgCanWeDoOnlineReset=", "");
            }
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.dialoglogin2.handler: " + ex.toString(), dialog.context);
            ex.printStackTrace();
        }
    }

}
