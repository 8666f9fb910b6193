package com.quanolin.form;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class KeypadOkListener implements View.OnClickListener {
    final KeypadDialog dialog;

    KeypadOkListener(KeypadDialog d) {
        dialog = d;
    }

    /**
     * A rejected value shows a toast and keeps the dialog open, though dialog.value is updated
     * even then. An empty display passes and is returned as an empty string.
     */
    @Override
    public void onClick(View v) {
        Button valuedisplay = dialog.findViewById(401);
        dialog.value = valuedisplay.getText().toString();
        String errmsg = "";
        if (dialog.value.length() > 12){
            errmsg = "Please contact Example Support to expand absolute upper bound of numeric keypad";
        }else if ((dialog.value.length() > 0) && (AppUtils.isNumeric(dialog.value))){
            float actualvalue = Float.parseFloat(dialog.value);
            if ((AppUtils.isNumeric(dialog.minValue)) && (actualvalue < Float.parseFloat(dialog.minValue))) {
                errmsg = "Minimum value is: " + dialog.minValue;
            }
            // Checked after the minimum, so its message replaces the minimum one if both fail.
            if ((AppUtils.isNumeric(dialog.maxValue)) && (actualvalue > Float.parseFloat(dialog.maxValue))) {
                errmsg = "Maximum value is: " + dialog.maxValue;
            }
        }

        //form types 103 and 101 skip the range check
        if ((dialog.settings.questionType == 103) || (dialog.settings.questionType == 101)) {
            // This also drops the over-12-character error.
            errmsg="";
        }

        if (errmsg.length() > 0){
            Toast.makeText(dialog.context,errmsg,Toast.LENGTH_SHORT).show();
        }else{
            dialog.resultListener.onKeypadResult(dialog.value);
            dialog.dismiss();
        }
    }
}
