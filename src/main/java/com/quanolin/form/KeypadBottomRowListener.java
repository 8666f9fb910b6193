/*
 * Touch handler for the 1, 2 and 3 keys: on finger-down it appends its digit to the keypad's
 * display button, unless the dialog's numeric maxLength is already reached, in which case a short
 * toast is shown instead. Release and other touch actions do nothing.
 */
package com.quanolin.form;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class KeypadBottomRowListener implements View.OnTouchListener {
    final KeypadDialog dialog;
    private final Button display;
    private final String digit;

    KeypadBottomRowListener(KeypadDialog keypadDialog, Button displayButton, String keyDigit) {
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
                // An empty display always accepts a key; with maxLength "3" and "123" shown, the
                // press is refused.
                if ((display.getText().toString().length() > 0) && (display.getText().toString().length() >= Integer.parseInt(dialog.maxLength))) {
                    Toast.makeText(dialog.context, "Max length exceeded", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            display.setText(display.getText().toString() + digit);

        }
        // Returns false in every case so the touch is not consumed and the button's own touch
        // handling still runs.
        return false;
    }

}
