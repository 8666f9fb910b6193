/*
 * Touch handler for the keypad's non-digit keys, chosen by label: "space" appends a space, "clear"
 * or "clr" empties the display, and any other label is appended as text. The appending keys
 * respect the dialog's maxLength the same way the digit keys do, while clearing ignores it. Work
 * happens on finger-down only.
 */
package com.quanolin.form;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class KeypadSpecialKeyListener implements View.OnTouchListener {
    final KeypadDialog dialog;
    private final String key;
    private final Button display;

    KeypadSpecialKeyListener(KeypadDialog keypadDialog, String keyLabel, Button displayButton) {
        dialog = keypadDialog;
        key = keyLabel;
        display = displayButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // on release
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //on touch
            if (key.equalsIgnoreCase("space")) {
                if ((dialog.maxLength.length() > 0) && (AppUtils.isNumeric(dialog.maxLength))) {
                    if ((display.getText().toString().length() > 0) && (display.getText().toString().length() >= Integer.parseInt(dialog.maxLength))) {
                        Toast.makeText(dialog.context, "Max length exceeded", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                display.setText(display.getText().toString() + " ");
            }else if ((key.equalsIgnoreCase("clear")) || (key.equalsIgnoreCase("clr"))){
                // Clearing is never blocked by maxLength, so it always frees room for new keys.
                display.setText("");
            }else{
                //check max length
                if ((dialog.maxLength.length() > 0) && (AppUtils.isNumeric(dialog.maxLength))) {
                    if ((display.getText().toString().length() > 0) && (display.getText().toString().length() >= Integer.parseInt(dialog.maxLength))) {
                        Toast.makeText(dialog.context, "Max length exceeded", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                // The "." and "0" keys take this path, since neither matches space or clear.
                display.setText(display.getText().toString() + key);
            }

        }
        // Always false, so the button's own touch handling still runs.
        return false;
    }

}
