/*
 * OK button handler for the keypad: copies the display text into dialog.value, validates it, and
 * either shows a short toast and keeps the dialog open or sends the value to resultListener and
 * dismisses.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class KeypadOkListener implements View.OnClickListener {
    final KeypadDialog dialog;

    KeypadOkListener(KeypadDialog keypadDialog) {
        dialog = keypadDialog;
    }

    @Override
    public void onClick(View v) {
        Button display = dialog.findViewById(401);
        dialog.value = display.getText().toString();
        String errorMessage = "";
        // More than 12 characters is refused outright; empty or non-numeric text skips the range
        // check and is accepted.
        if (dialog.value.length() > 12){
            errorMessage = "Please contact Example Support to expand absolute upper bound of numeric keypad";
        }else if ((dialog.value.length() > 0) && (AppUtils.isNumeric(dialog.value))){
            float number = Float.parseFloat(dialog.value);
            if ((AppUtils.isNumeric(dialog.minValue)) && (number < Float.parseFloat(dialog.minValue))) {
                errorMessage = "Minimum value is: " + dialog.minValue;
            }
            // Checked after the minimum, so if both fail the maximum message wins; with maxValue
            // "10", entering "15" gives "Maximum value is: 10".
            if ((AppUtils.isNumeric(dialog.maxValue)) && (number > Float.parseFloat(dialog.maxValue))) {
                errorMessage = "Maximum value is: " + dialog.maxValue;
            }
        }

        //form types 103 and 101 skip the range check
        if ((dialog.settings.questionType == 103) || (dialog.settings.questionType == 101)) {
            // This clears every error, the length one included.
            errorMessage="";
        }

        if (errorMessage.length() > 0){
            Toast.makeText(dialog.context,errorMessage,Toast.LENGTH_SHORT).show();
        }else{
            dialog.resultListener.onKeypadResult(dialog.value);
            dialog.dismiss();
        }
    }
}
