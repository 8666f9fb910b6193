package com.quanolin.form;

// Dialog result listener that restores the run id whatever the result.
class CancelOnlyListener implements OkCallback
{
	final Default activity;
	
	CancelOnlyListener(Default activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(String choice) 
	{
		// Both branches restore the run id; choice only needs to be non-null for equals.
		if(choice.equals("[CANCEL]"))
		{
			this.activity.clearExitStage();
		}
		else
		{
			this.activity.clearExitStage();
		}
	}

}
