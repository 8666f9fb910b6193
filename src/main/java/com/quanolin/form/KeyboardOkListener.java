/*
 * Reads the time from the dialog's picker and formats it as 24-hour hour:minute text or as 12-hour
 * text with an AM or PM suffix. Unless the question type is exempt, it checks that time against
 * the dialog's minute limits. A valid time goes to the callback and closes the dialog; a time
 * outside the limits shows a toast and leaves the dialog open.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

class KeyboardOkListener implements View.OnClickListener {
	final KeyboardDialog dialog;
	KeyboardOkListener(KeyboardDialog dialog) {
		this.dialog = dialog;
	}	
	public void onClick(View view) {
		AppUtils.log(3, "STARTING: OKListener", dialog.context);
		try {
			TimePicker timePicker = dialog.findViewById(999);
			String hourText = "";
			String minuteText = "";
			String amPm = "";
			int hour = timePicker.getCurrentHour();
			int minute = timePicker.getCurrentMinute();

			//parse hour and minute strings
			if (dialog.is24Hour == false) {
				//no 24 hour view - window should display AM/PM
				amPm = "AM";
				// Maps 0–23 to 12-hour form: hour 0 gives "12" AM, 12 gives "12" PM and 13 gives
				// "1" PM before padding.
				if (hour >= 12) {
					amPm = "PM";
					hour = hour - 12;
					if (hour == 0) {
						hourText = "12";
					} else {
						hourText = String.valueOf(hour);
					}
				} else {
					if (hour == 0) {
						hourText = "12";
					} else {
						hourText = String.valueOf(hour);
					}
				}
				hourText = AppUtils.padTwoDigits(hourText);
				minuteText = String.valueOf(minute);
				minuteText = AppUtils.padTwoDigits(minuteText);
				minuteText = minuteText + " " + amPm;
			} else {
				hourText = String.valueOf(hour);
				hourText = AppUtils.padTwoDigits(hourText);
				minuteText = String.valueOf(minute);
				minuteText = AppUtils.padTwoDigits(minuteText);
			}						
			// In 12-hour mode the AM or PM suffix rides on minuteText, so toMinutes converts this
			// text back through to24Hour before comparing.
			String selected = hourText + ":" + minuteText;
			
			// limits are not checked for data types 101 and 103
			if (dialog.settings.questionType != 103 && dialog.settings.questionType != 101) {
				int mins = dialog.toMinutes(selected);
				// Both checks use strict comparisons, so a time equal to a limit passes; a limit
				// of 0 or a selection counted as 0 minutes skips the check.
				if (mins > 0 && dialog.minMinutes > 0 && dialog.minMinutes > mins) {
					Toast.makeText(dialog.context, "Please choose a time above the minumum limit", Toast.LENGTH_SHORT).show();
					return;
				}
				if (mins > 0 && dialog.maxMinutes > 0 && dialog.maxMinutes < mins) {
					Toast.makeText(dialog.context, "Please choose a time below the maximum limit", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			dialog.callback.onResult(selected);
			dialog.dismiss();
		} catch (Exception e) {
			// Any failure, a missing picker included, is only logged: the callback is not called
			// and the dialog stays open.
			AppUtils.log(3, "EXCEPTION.OKListener: " + e.toString(), dialog.context);
			e.printStackTrace();
		}
	}
}
