/*
 * Click handler for the "Update to data" quick-pick button: it makes the owning ReasonDialog show
 * its reason box prefilled with "Update to data". Any exception from showWithReason is logged and
 * printed instead of escaping the click.
 */
package com.quanolin.form;

import android.view.View;

//==============================================================================
// UpdateDataListener
//==============================================================================

class UpdateDataListener implements android.view.View.OnClickListener 
{
	//Members ------------------------------------------------------------------
	ReasonDialog dialog;
	
	//Constructor --------------------------------------------------------------
	UpdateDataListener(ReasonDialog reasonDialog) { dialog = reasonDialog; }

	//Event Handlers -----------------------------------------------------------
	@Override public void onClick(View v) 
	{
		AppUtils.log(3, "STARTING: QPListener2", dialog.context);
		try 
		{ dialog.showWithReason("Update to data"); } 
		catch (Exception e) 
		{ 
			AppUtils.log(3, "EXCEPTION.QPListener2: " + e.toString(), dialog.context);
			e.printStackTrace();
		}
	}
	
}
