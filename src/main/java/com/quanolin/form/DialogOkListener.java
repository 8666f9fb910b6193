package com.quanolin.form;

import android.view.View;

// OK/Close button clicked in AudioPlaybackDialog; notifies listener and dismisses.
class DialogOkListener implements View.OnClickListener
{
	final AudioPlaybackDialog dialog;
	
	DialogOkListener(AudioPlaybackDialog dialog)
	{
		this.dialog = dialog;
	}

    @Override
    public void onClick(View v) 
    {
	    // Sends "[OK]", distinct from the file path a play button sends, then closes the dialog.
	    dialog.listener.onResult("[OK]"); dialog.dismiss();
    }
}
