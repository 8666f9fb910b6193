/*
 * OK button handler for EventsDialog: reports "[OK]" to its callback, then dismisses the dialog.
 */
package com.quanolin.form;

import android.view.View;

class EventsOkListener implements View.OnClickListener {
	
		final EventsDialog dialog;

		EventsOkListener(EventsDialog eventsDialog) {
			dialog = eventsDialog;
		}
		
		
		
		@Override
		public void onClick(View v) {

			dialog.callback.onResult("[OK]");
			dialog.dismiss();

		
	}}
