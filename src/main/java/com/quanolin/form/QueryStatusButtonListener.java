/*
 * Click handler that asks the hosting Default activity to show the query status filter; any
 * failure, including a host that is not Default, is logged and printed, not thrown.
 */
package com.quanolin.form;

import android.view.View;

class QueryStatusButtonListener implements View.OnClickListener {
    final QueryFragment fragment;
    QueryStatusButtonListener(QueryFragment queryFragment) {
        fragment = queryFragment;
    }
    public void onClick(View v) {
        AppUtils.log(3, "STARTING: WQuery.ButtonListenerStatus", fragment.context);
        try {
            ((Default)fragment.getActivity()).showQueryStatusFilter();
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.WQuery.ButtonListenerStatus: " + ex.toString(), fragment.context);
            ex.printStackTrace();
        }
    }
}
