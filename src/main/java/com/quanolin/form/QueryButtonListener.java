/*
 * Click handler that asks the hosting Default activity to start a query, logging the start and any
 * exception; the fragment is held only for its activity and context.
 */
package com.quanolin.form;

import android.view.View;

class QueryButtonListener implements View.OnClickListener {
    final QueryFragment fragment;
    QueryButtonListener(QueryFragment queryFragment) {
        fragment = queryFragment;
    }
    public void onClick(View v) {
        AppUtils.log(3, "STARTING: WQuery.ButtonListener", fragment.context);
        try {
            ((Default)fragment.getActivity()).startQuery();
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.WQuery.ButtonListener: " + ex.toString(), fragment.context);
            ex.printStackTrace();
        }
    }
}
