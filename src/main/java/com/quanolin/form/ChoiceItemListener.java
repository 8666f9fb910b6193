/*
 * Click handler for a choice button: subtracts 1000 from the button id to get a position, walks
 * the choice map in order to that value, reports the part before its first bar, and dismisses.
 */
package com.quanolin.form;

import android.view.View;

import java.util.Iterator;
import java.util.Map;

// choice item' button listener 
	class ChoiceItemListener implements View.OnClickListener {
		final ChoiceDialog dialog;

		ChoiceItemListener(ChoiceDialog choiceDialog) { 
			dialog = choiceDialog;
		}

		@Override
		public void onClick(View v) {

			int position = v.getId();

			position = position - 1000;

			// If no entry matches the position, an empty string is reported.
			String choice = "";

			int index = 0;

			search: for (Iterator it = dialog.choices.entrySet()
					.iterator(); it.hasNext();) {

				String currentVal = ((Map.Entry) it.next()).getValue()
						.toString();

				if (index == position) {
					choice = currentVal;
					break search;
				}
				++index;
			}

			
			if(choice.contains("|"))
				choice = choice.split("\\|")[0];
			
			dialog.callback.onResult(choice);

			dialog.dismiss();
		}}
