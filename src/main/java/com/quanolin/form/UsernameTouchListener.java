/*
 * Opens the user picker when the login name field is pressed. Returning true for every event
 * consumes the touch, so the field's own touch handling, such as cursor placement, never runs.
 */
package com.quanolin.form;

import android.view.MotionEvent;
import android.view.View;

class UsernameTouchListener implements View.OnTouchListener {
    final LoginDialog dialog;

    UsernameTouchListener(LoginDialog loginDialog) {
        this.dialog = loginDialog;

    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        AppUtils.log(3,"STARTING: Input1Listener",dialog.context);
        try { switch (event.getAction()) { case MotionEvent.ACTION_DOWN: dialog.showUserPicker(); break; } } catch (Exception ex) { AppUtils.log(3,"EXCEPTION.dialoglogin2.Input1Listener: " + ex.toString(),dialog.context); ex.printStackTrace(); } return true;
    }
}
