package com.quanolin.form;

// SplashDialog option clicked: [LOGIN], [EXIT], or [BACKTOSYNC]; starts sync or login flow accordingly.
class SplashDialogListener implements ChoiceCallback
{
	final Default activity;
	
	SplashDialogListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String result) 
	{
		// Results other than these three do nothing. Both dialogs get
		// "onReadyListenerForDialogSplash2" as the caller tag.
		if(result.equals("[LOGIN]"))
		{
			this.activity.showLoginDialog("onReadyListenerForDialogSplash2", "", "", false);
		}
		else if(result.equals("[EXIT]"))
		{
			this.activity.properExit();
		}
		else if(result.equals("[BACKTOSYNC]"))
		{
			this.activity.showSyncDialog(true, "", "onReadyListenerForDialogSplash2", true, "", false, false);
		}
	}
}
