/*
 * Exits the app through properExit whatever the dialog returns, logging any exception instead of
 * throwing it.
 */
package com.quanolin.form;

// User clicked OK on the Time Travel violation dialog; exits app.
class TimeTravelViolationListener implements OkCallback
{
	final Default activity;
	
	TimeTravelViolationListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String result) 
	{
		AppUtils.log(3, "STARTING: OnReadyListenerForDialogTimeTravelViolation", this.activity.context);
		try
		{
			this.activity.properExit();
		}
	    catch (Exception e) 
	    {  
	    	AppUtils.log(3, "EXCEPTION.OnReadyListenerForDialogTimeTravelViolation: " + e.toString(), this.activity.context);
	    	e.printStackTrace();
	    }
	}
}
