package com.quanolin.form;

import android.content.DialogInterface;

//provides a listener to process a cancellation
class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    final VisitScheduleFragment fragment;
    ResetOnCancelListener(VisitScheduleFragment fragment) {
            this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        //reset the activity's exit stage
        ((Default)fragment.getActivity()).exitStage = 0;
    }

}
