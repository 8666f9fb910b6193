package com.quanolin.form;

//==============================================================================
// OkCallback
//==============================================================================

public interface OkCallback 
{ public void onResult(String result); }
