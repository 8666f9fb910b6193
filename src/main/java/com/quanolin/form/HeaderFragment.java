/*
 * Header pane fragment whose view is only a ScrollView holding an empty TextView. It reads the
 * activity's display size each time its view is created, but nothing is drawn from those values.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class HeaderFragment extends Fragment {
	

	private Context context;
	private int screenWidth;
	private int screenHeight;
	  
    /**
     * The factory takes no arguments, so every instance starts in the same empty state.
     */
    static HeaderFragment newInstance() {
		return new HeaderFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are built on the application context, not on the activity.
		context = getActivity().getApplicationContext();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		//default emptystate
		ScrollView scrollView = new ScrollView(context);
		TextView text = new TextView(context);
		text.setText("");		
		scrollView.addView(text);
		return scrollView;
		
	}

}
