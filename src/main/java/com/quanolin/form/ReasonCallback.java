package com.quanolin.form;

//Reason ===================================================================
public interface ReasonCallback 
{
	//Events ---------------------------------------------------------------
	public void onResult(String result);
	
}
