/*
 * Maps the id of the pressed TimeShiftDialog button to a minute delta and applies it through
 * adjustTime. Ids 200-207 are assigned in TimeShiftDialog.onCreate.
 */
package com.quanolin.form;

import android.view.View;

class TimeAdjustClickListener implements View.OnClickListener {
    final TimeShiftDialog dialog;

    TimeAdjustClickListener(TimeShiftDialog timeShiftDialog) {
        this.dialog = timeShiftDialog;

    }

    @Override
    public void onClick(final View v) {
        int mins = 0;
        if (v.getId() == 200) mins = -10080; // one week
        else if (v.getId() == 201) mins = -1440; // one day
        else if (v.getId() == 202) mins = -360; // quarter of the day
        else if (v.getId() == 203) mins = 360;
        else if (v.getId() == 204) mins = 1440;
        else if (v.getId() == 205) mins = 10080;
        else if (v.getId() == 206) mins = -5;
        else if (v.getId() == 207) mins = 5; // time shift in minutes
        // Any other id leaves mins at 0, so nothing changes.
        if (mins != 0) dialog.adjustTime(mins);
    }
}
