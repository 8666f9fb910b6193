/*
 * Click handler for a ChoiceDialog's clear button: reports an empty string to the callback, then
 * dismisses the dialog.
 */
package com.quanolin.form;

import android.view.View;

// choice clear button
	class ChoiceClearListener implements View.OnClickListener {
		final ChoiceDialog dialog;

		ChoiceClearListener(ChoiceDialog choiceDialog) { 
			dialog = choiceDialog;
		}

		@Override
		public void onClick(View v) {
			dialog.callback.onResult("");
			dialog.dismiss();
			
		}}
