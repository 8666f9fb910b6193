/*
 * Touch handler for the 4, 5 and 6 keys, behaving like the other digit-row listeners: on
 * finger-down it appends its digit to the shared display button unless maxLength, read from the
 * dialog at each press, is already reached, in which case a toast is shown instead.
 */
package com.quanolin.form;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class KeypadMiddleRowListener implements View.OnTouchListener {
    final KeypadDialog dialog;
    private final Button display;
    private final String digit;

    KeypadMiddleRowListener(KeypadDialog keypadDialog, Button displayButton, String keyDigit) {
        dialog = keypadDialog;
        display = displayButton;
        digit = keyDigit;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // on release
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //on touch
            if ((dialog.maxLength.length() > 0) && (AppUtils.isNumeric(dialog.maxLength)) ) {
                // The limit check skips an empty display, so with maxLength "0" one key is still
                // accepted; with "3" and "456" shown, the next press is refused.
                if ((display.getText().toString().length() > 0) && (display.getText().toString().length() >= Integer.parseInt(dialog.maxLength))) {
                    Toast.makeText(dialog.context, "Max length exceeded", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            display.setText(display.getText().toString() + digit);

        }
        // Always false, so the button's own touch handling still runs.
        return false;
    }

}
