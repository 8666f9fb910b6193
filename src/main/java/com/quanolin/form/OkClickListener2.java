/*
 * OK button handler for the date-picker dialog, with two modes chosen by allowUnknowns. With
 * unknowns allowed it reads the text shown in view 4444, strips formatting tags and checks it
 * before delivering; otherwise it builds a hyphen-separated year-month-day string from the
 * DatePicker with id 999. On success the text goes to dialog.callback and the dialog is dismissed.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

class OkClickListener2 implements View.OnClickListener {
    final KeyboardDatePickerDialog dialog;

    OkClickListener2(KeyboardDatePickerDialog datePickerDialog) {
        dialog = datePickerDialog;
    }

    @Override
    public void onClick(View v) {
        AppUtils.log(3,"STARTING: OKListener",dialog.context);
        try {
            if (dialog.allowUnknowns){
                TextView resultView = dialog.findViewById(4444);
                String date = resultView.getText().toString();
                // The shown text may carry big and bold markup; only these four exact tags are
                // removed.
                date = date.replace("<big>","");
                date = date.replace("</big>","");
                date = date.replace("<b>","");
                date = date.replace("</b>","");
                if (!dialog.isDateValid(date)){
                    Toast.makeText(dialog.context,"Please check the date is within the min and max values",Toast.LENGTH_LONG).show();
                    // A failed range check shows a long toast and keeps the dialog open.
                    return;
                }
                if (dialog.hideUnknownsOption){
                    if (!dialog.isSmartUnknownValid(date)){
                        // Returns without a toast of its own, keeping the dialog open.
                        return;
                    }
                }
                dialog.callback.onTextResult(date);
                dialog.dismiss();

            }else {
                DatePicker datePicker = dialog.findViewById(999);
                // DatePicker months count from 0, so 1 is added; month index 0 becomes 1 before
                // padding.
                int month = (datePicker.getMonth() + 1);
                int day = datePicker.getDayOfMonth();
                int year = datePicker.getYear();
                String monthText = String.valueOf(month);
                monthText = AppUtils.padTwoDigits(monthText);
                String dayText = String.valueOf(day);
                dayText = AppUtils.padTwoDigits(dayText);
                String date = year + "-" + monthText + "-" + dayText;
                dialog.callback.onTextResult(date);
                dialog.dismiss();
            }

        }catch(Exception e){
            // Any exception, such as a view id not being found, is logged and the dialog stays
            // open.
            AppUtils.log(3,"EXCEPTION.OKListener: " + e.toString(),dialog.context);
            e.printStackTrace();
        }

    }
}
