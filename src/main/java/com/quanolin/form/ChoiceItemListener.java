package com.quanolin.form;

import android.view.View;

import java.util.Iterator;
import java.util.Map;

// choice item' button listener 
	class ChoiceItemListener implements View.OnClickListener {
		final ChoiceDialog dialog;

		ChoiceItemListener(ChoiceDialog basicDialogChoice) { 
			dialog = basicDialogChoice;
		}

		@Override
		public void onClick(View v) {

			// Button id minus 1000 is the entry's position, counted in the same map order used to
			// build the buttons: id 1002 is the third entry.
			int listened = v.getId();

			listened = listened - 1000;

			String str = "";

			int cnt1 = 0;

			iteratorz: for (Iterator it = dialog.choices.entrySet()
					.iterator(); it.hasNext();) {

				String currentVal = ((Map.Entry) it.next()).getValue()
						.toString();

				if (cnt1 == listened) {
					str = currentVal;
					break iteratorz;
				}
				++cnt1;
			}

			
			// Only the part before the first "|" is reported: "A|Label" gives "A".
			if(str.contains("|"))
				str = str.split("\\|")[0];
			
			dialog.callback.onResult(str);

			dialog.dismiss();
		}}
