/*
 * Left pane fragment that lists the current site's subjects as a scrolling column of buttons under
 * a "Participants" title. Tapping a button selects that subject on the Default activity and starts
 * the "subjectlist" fragment action. The verbose flag passed to the factory is kept in a static
 * field. When it is set, the activity is notified once the fragment's activity has been created.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SubjectLeftFragment extends Fragment {

	private Context context;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Because this field is static, the latest newInstance call sets verbosity for every instance.
	 */
	private static boolean verbose; 
	
	
	static SubjectLeftFragment newInstance(boolean verboseInput) {
		verbose = verboseInput;
		return new SubjectLeftFragment();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 if (verbose) ((Default) getActivity()).returnFromLeft("XLeft.onActivityCreated");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		ScrollView scrollView = new ScrollView(context);
		// The site's subjects, one button each; a tap opens the subject's visit schedule.
		LinearLayout list = AppUtils.createLayout(context, "vert", LinearLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Kept as final so the click listeners made in the loop can call back into the activity.
		final Default activity = (Default) getActivity();
		TextView title = new TextView(context);
		title.setText(Html.fromHtml("<big><b>Participants</b></big>"));
		title.setTextColor(Color.BLACK);
		list.addView(title);
		// Subjects come from the siteId in the activity's app state at the time the view is
		// created. A later site change shows only after the view is rebuilt.
		for (final String subjectId : AppUtils.listSubjects(context, activity.appState.siteId)) {
			Button subjectButton = AppUtils.createButton(context, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, subjectId, true, true, true);
			subjectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.selectSubject(subjectId);
					activity.startFragmentAction("subjectlist");
				}
			});
			list.addView(subjectButton);
		}
		scrollView.addView(list);
		return scrollView;
		
	}
	
}
