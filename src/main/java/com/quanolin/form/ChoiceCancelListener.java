/*
 * Click handler for a ChoiceDialog's close button: reports "[CANCEL]" to the dialog's callback,
 * then dismisses the dialog.
 */
package com.quanolin.form;

import android.view.View;

// choice cancel button
	class ChoiceCancelListener implements View.OnClickListener {
		final ChoiceDialog dialog;

		ChoiceCancelListener(ChoiceDialog choiceDialog) {
			dialog = choiceDialog;
		}

		@Override
		public void onClick(View v) {

			dialog.callback.onResult("[CANCEL]");
			dialog.dismiss();

		}
	}
