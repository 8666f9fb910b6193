/*
 * Fragment that builds a scrollable page: a horizontal row holding a narrow white strip followed
 * by a vertical, centred main layout, wrapped in a ScrollView that fills its parent. Once the
 * activity is created, the fragment calls the Default host's returnFromRight with the tag
 * "wreports". Unlike the other fragments here, neither lifecycle method catches exceptions, so any
 * failure propagates to the caller.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ReportsFragment extends Fragment {
    private Context context;
    private int displayWidth;
    private int displayHeight;
    static ReportsFragment newInstance() {
        return new ReportsFragment();
    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Default)getActivity()).returnFromRight("wreports");
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        mainLayout.setLayoutParams(params);
        LinearLayout rowLayout = AppUtils.createLayout(context, "hor", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER, 0, 0);
        // A minimum height equal to the display height makes the row, and so the scrolled content,
        // at least one screen tall even when the main layout is empty.
        rowLayout.setMinimumHeight(displayHeight);
        // The width argument of 1 gives a one-unit strip, and its white background sits to the
        // left of the main layout because it is added first.
        LinearLayout margin = AppUtils.createLayout(context, "vert", 1, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT, 0, 0);
        margin.setBackgroundColor(Color.WHITE);
        rowLayout.addView(margin);
        rowLayout.addView(mainLayout);
        ScrollView scrollView = new ScrollView(context);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        scrollView.setLayoutParams(params);
        scrollView.addView(rowLayout);
        return scrollView;
    }
}
