/*
 * Click handler for the "Data entry error" quick-pick button: it asks the owning ReasonDialog to
 * reveal its reason box prefilled with that text. Any exception from showWithReason is logged and
 * printed, not rethrown.
 */
package com.quanolin.form;

import android.view.View;

class DataEntryErrorListener implements View.OnClickListener 
{
	//Members ------------------------------------------------------------------
	ReasonDialog dialog;
	
	//Constructor --------------------------------------------------------------
	DataEntryErrorListener(ReasonDialog reasonDialog) 
	{ dialog = reasonDialog; }
	
	//Event Handlers -----------------------------------------------------------
	@Override public void onClick(View v)
	{
		AppUtils.log (3, "STARTING: QPListener1", dialog.context);
		try 
		{ dialog.showWithReason("Data entry error"); } 
		catch (Exception e) 
		{
			AppUtils.log(3, "EXCEPTION.QPListener1: " + e.toString(), dialog.context);
			e.printStackTrace();
		}
	}
}
