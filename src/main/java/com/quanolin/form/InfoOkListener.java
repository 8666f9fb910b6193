/*
 * OK button handler for InfoDialog: it sends "[OK]" to the dialog's OkCallback first, then
 * dismisses the dialog.
 */
package com.quanolin.form;

import android.view.View;

//==============================================================================
// InfoOkListener
//==============================================================================

class InfoOkListener implements android.view.View.OnClickListener 
{
	InfoDialog dialog;
	InfoOkListener(InfoDialog infoDialog) { dialog = infoDialog; }
	
	@Override public void onClick(View v) 
	{ 
		dialog.callback.onResult("[OK]");  
		dialog.dismiss(); 
	}
}
