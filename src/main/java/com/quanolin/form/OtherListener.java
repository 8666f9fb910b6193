/*
 * Click handler for the "Other" quick-pick button: it reveals the ReasonDialog's reason box with
 * an empty text, so the user types their own reason. Exceptions from showWithReason are logged and
 * printed, not rethrown.
 */
package com.quanolin.form;

import android.view.View;

//==============================================================================
// OtherListener
//==============================================================================

class OtherListener implements android.view.View.OnClickListener 
{
	//Members ------------------------------------------------------------------
	ReasonDialog dialog;
	
	//Constructor --------------------------------------------------------------
	OtherListener(ReasonDialog reasonDialog) { dialog = reasonDialog; }

	@Override public void onClick(View v) 
	{
		AppUtils.log(3, "STARTING: QPListener3", dialog.context);
		try 
		{ dialog.showWithReason(""); }
		catch (Exception e) 
		{ 
			AppUtils.log(3, "EXCEPTION.QPListener3: " + e.toString(), dialog.context); 
			e.printStackTrace();
		}
	}
	
}
