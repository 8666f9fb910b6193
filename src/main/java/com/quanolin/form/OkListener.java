/*
 * Validates and submits ReasonDialog: it reads the reason, user name and signature, then either
 * passes them joined by "|" to the callback and closes the dialog, or shows a toast naming the
 * empty fields and leaves the dialog open.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.Toast;

//==============================================================================
// OkListener
//==============================================================================

class OkListener implements android.view.View.OnClickListener 
{
	ReasonDialog dialog;
	OkListener(ReasonDialog reasonDialog) { dialog = reasonDialog; }
	
	@Override public void onClick(View v) 
	{
		String returnValue, comment, userName, signature;
		boolean missingField = false;

		comment = dialog.readInput("comment");
		userName = dialog.readInput("user");		     
		signature = dialog.readInput("sign");
		
		// Collects the names of empty fields, comma-separated in comment, username, signature
		// order; an empty comment and signature give "Comment, Signature".
		String missingFields = "";
		if (comment.length() == 0) 
		{ missingField = true;
			if (missingFields.length() == 0) 
			{ missingFields = "Comment"; } 
			else 
			{ missingFields = missingFields + ", " + "Comment"; }
		}
		if (userName.length() == 0) 
		{ 
			missingField = true; 
			if (missingFields.length() == 0) 
			{ missingFields = "Username"; } 
			else 
			{ missingFields = missingFields + ", " + "Username"; }
		}
		if (signature.length() == 0) 
		{ 
			missingField = true; 
			if (missingFields.length() == 0) 
			{ missingFields = "Signature"; } 
			else 
			{ missingFields = missingFields + ", " + "Signature"; }
		}
		
		
		if (missingField == false) 
		{
			// For example, comment "Typo" and user "u1" give "[OK]|Typo|u1|" followed by the
			// signature data.
			returnValue = "[OK]|" + comment + "|" + userName + "|" + signature;
			dialog.callback.onResult(returnValue);
			dialog.dismiss();
		} 
		else 
		{
			Toast.makeText(dialog.context, "The following are required: \n" + 
			  missingFields, Toast.LENGTH_SHORT).show();
		}
	}
	
}
