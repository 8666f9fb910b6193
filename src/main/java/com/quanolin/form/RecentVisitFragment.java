/*
 * Fragment whose view is a ScrollView that fills its parent. While building that view,
 * onCreateView stores the application context and the default display's size in fields. Once the
 * activity is created, the fragment calls the Default host's returnFromRight with the tag
 * "wrecentvisit". Both lifecycle methods catch and log any exception instead of letting it escape.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.LinkedHashMap;

public class RecentVisitFragment extends Fragment {
    private LinkedHashMap map = new LinkedHashMap();
    private Context context;
    private int displayWidth;
    private int displayHeight;
    /**
     * Plain factory taking no arguments; context and display size are set later by onCreateView.
     */
    static RecentVisitFragment newInstance() {
        return new RecentVisitFragment();
    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String methodName = "wrecentvisit.onactivitycreated";
        Log.d("robin", "starting: " + methodName);
        // In the fragment lifecycle, onActivityCreated runs after onCreateView, so the view
        // already exists by the time returnFromRight is called.
        try {
            ((Default)getActivity()).returnFromRight("wrecentvisit");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("robin", "EXCEPTION IN " + methodName + ", " + ex.toString());
        }
        Log.d("robin", "ending: " + methodName);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String methodName = "wrecentvisit.oncreateview";
        Log.d("robin", "starting: " + methodName);
        // Stays null if any step below throws, so a failure leaves the fragment with no view.
        View fragmentView = null;
        try {
            // The application context, not the activity, backs the views built here and is kept in
            // a field.
            context = getActivity().getApplicationContext();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            mainLayout.setLayoutParams(params);
            ScrollView scrollView = new ScrollView(context);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            scrollView.setLayoutParams(params);
            fragmentView = scrollView;
            Log.d("robin", "ending: " + methodName);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("robin", "EXCEPTION IN " + methodName + ", " + ex.toString());
        }
        return fragmentView;
    }
}
