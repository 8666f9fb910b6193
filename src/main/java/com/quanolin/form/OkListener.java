package com.quanolin.form;

import android.view.View;
import android.widget.Toast;

//==============================================================================
// OkListener
//==============================================================================

class OkListener implements android.view.View.OnClickListener 
{
	ReasonDialog dialog;
	OkListener(ReasonDialog argDialog) { dialog = argDialog; }
	
	@Override public void onClick(View v) 
	{
		String returnValue, comment, user_name, signature;
		boolean empty_field = false;

		// All three fields are required. An empty result from readInput, including one caused by a
		// read error, counts as missing.
		comment = dialog.readInput("comment");
		user_name = dialog.readInput("user");		     
		signature = dialog.readInput("sign");
		
		String errorMsg = "";
		if (comment.length() == 0) 
		{ empty_field = true;
			if (errorMsg.length() == 0) 
			{ errorMsg = "Comment"; } 
			else 
			{ errorMsg = errorMsg + ", " + "Comment"; }
		}
		if (user_name.length() == 0) 
		{ 
			empty_field = true; 
			if (errorMsg.length() == 0) 
			{ errorMsg = "Username"; } 
			else 
			{ errorMsg = errorMsg + ", " + "Username"; }
		}
		if (signature.length() == 0) 
		{ 
			empty_field = true; 
			if (errorMsg.length() == 0) 
			{ errorMsg = "Signature"; } 
			else 
			{ errorMsg = errorMsg + ", " + "Signature"; }
		}
		
		
		if (empty_field == false) 
		{
			// Pipe-separated result, e.g. "[OK]|Update to data|<user>|<drawing data>".
			returnValue = "[OK]|" + comment + "|" + user_name + "|" + signature;
			dialog.callback.onResult(returnValue);
			dialog.dismiss();
		} 
		else 
		{
			// The dialog stays open. The toast lists the missing fields in check order, e.g.
			// "Comment, Signature".
			Toast.makeText(dialog.context, "The following are required: \n" + 
			  errorMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
}
