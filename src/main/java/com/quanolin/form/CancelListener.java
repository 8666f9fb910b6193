/*
 * Cancel button handler for ReasonDialog: it reports "[CANCEL]" to the dialog's callback first and
 * then dismisses the dialog, without reading any field.
 */
package com.quanolin.form;

import android.view.View;

//==============================================================================
// CancelListener
//==============================================================================

class CancelListener implements android.view.View.OnClickListener 
{
	ReasonDialog dialog;
	CancelListener(ReasonDialog reasonDialog) { dialog = reasonDialog; }
	
	@Override public void onClick(View v) 
	{
		dialog.callback.onResult("[CANCEL]");  
		dialog.dismiss(); 
	}	
}
