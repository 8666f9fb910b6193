/*
 * Gives a visit schedule dialog a cancel listener whose empty handler lets cancelling dismiss it
 * without changing any state.
 */
package com.quanolin.form;

import android.content.DialogInterface;

//provides a listener to process a cancellation
class NoOpCancelListener6 implements DialogInterface.OnCancelListener {
    final VisitScheduleFragment fragment;
    NoOpCancelListener6(VisitScheduleFragment fragment) {
            this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

}
