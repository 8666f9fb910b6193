/*
 * After loading ends, renders the dialog's eventsText as HTML into its view with id 1000, then
 * dismisses the progress dialog. Any failure is logged.
 */
package com.quanolin.form;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

class EventsHandler extends Handler {
	
	final EventsDialog eventsDialog;
	
	EventsHandler(EventsDialog eventsDialog) {
		this.eventsDialog = eventsDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		AppUtils.log(3,"STARTING: handleMessage", eventsDialog.context );
		
		
		
		try {
			
			String eventsHtml = eventsDialog.eventsText.toString();
			
			TextView eventsView = eventsDialog.findViewById(1000);
			
			eventsView.setText(Html.fromHtml(eventsHtml));
			
	
			eventsDialog.progressDialog.dismiss();
		
		} catch (Exception ex) {
			AppUtils.log(3, "EXCEPTION: "+ex.toString(), eventsDialog.context);
			ex.printStackTrace();
		}

		
		
	}
}
