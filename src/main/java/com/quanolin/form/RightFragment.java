/*
 * Right pane fragment that fills the screen with a vertical LinearLayout holding one white button
 * sized to the whole display. No click handler is set, so the pane shows only a blank white
 * surface.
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
import android.widget.Button;
import android.widget.LinearLayout;

public class RightFragment extends Fragment {
	
	private Context context;
	private int screenWidth;
	private int screenHeight;
	
	
	
    static RightFragment newInstance() {
		return new RightFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		LinearLayout mainLayout = new LinearLayout(context); 
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER);		
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams (
	    		screenWidth,
	    		screenHeight
	        ));  
		
		// The loop bound is one, so exactly one button is added.
		for (int i = 0; i < 1; i++) {
			Button button = new Button(context);
			// buttonWidth takes the smaller screen side, e.g. 800 on a 1280x800 display. The
			// button's layout params below use the full width and height instead, so this value
			// does not change the button.
			int buttonWidth =  (screenWidth > screenHeight) ? screenHeight : screenWidth;
			button.setLayoutParams(new LinearLayout.LayoutParams (
				screenWidth,
				screenHeight
			)); 
			button.setGravity(Gravity.CENTER);
			button.setBackgroundColor(Color.WHITE);
			mainLayout.addView(button);
		}
		return mainLayout;
		
	}
    
}
