package com.quanolin.form;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Checks the text in view 1000. On success it reports the text and closes; on failure it shows a
 * toast and the dialog stays open.
 */
class NoteOkListener implements View.OnClickListener {
	final NoteEditDialog dialog;

	NoteOkListener(NoteEditDialog basicNoteEdit) {
		dialog = basicNoteEdit;
	}

	@Override
	public void onClick(View v) {
		

		AppUtils.log(3,"STARTING: DialogBasicNoteEdit.OKListener, srcfieldname: " + dialog.sourceFieldName, dialog.context );

		try {
			EditText myBasicBox = (EditText) dialog.findViewById(1000);

			String myBasicBoxText = myBasicBox.getText().toString();
			
			myBasicBoxText = AppUtils.sanitizeInput(dialog.context, myBasicBoxText).trim();
			

			// This call may rewrite "0.0" to "#.#" before the length is compared.
			boolean useXmask = dialog.useMaskedInput();

			boolean pass = true;
			String errMsg = "";

			if (useXmask) {

				// Unfilled '#' placeholders are dropped, so a partial entry is shorter than the
				// mask. With "#.#", "4.2" passes but "4.#" becomes "4." and fails.
				myBasicBoxText = myBasicBoxText.replace("#", "");

				if (dialog.maskFormat.length() != myBasicBoxText.length()) {
					pass = false;
					errMsg = "All number positions (#) need to be filled";
				} else {
					if (!AppUtils.isNumeric(myBasicBoxText.replace(".", ""))) {
						pass = false;
						errMsg = "Please make sure only digits (1-9) have been entered";
					}

				}
			} else {

					// refuse an ID that already exists locally
					if ("subject_id".length()>0) {
						// Applies only to a non-empty subject_id without "[". Any count other than
						// "0" for the same field1 and siteid rejects the entry. Quotes are doubled
						// inside the literals.
						if (myBasicBoxText.length() > 0
								&& !myBasicBoxText.contains("[")
								&& dialog.sourceFieldName.equals("subject_id")) {
	
							String q = "select count(1) from tblandroid3 where field1='"
									+ myBasicBoxText.replace("'", "''")
									+ "' and siteid='"
									+ String.valueOf(dialog.theme.siteId).replace("'", "''")
									+ "';";
	
							String y = AppUtils
									.queryString(q,
											dialog.context);
	
							AppUtils.log(3,"XQuickEnforceNoLocalDupeFieldStr.test: "
									+ y, dialog.context);
	
							if (!y.equals("0")) {
	
								pass = false;
								errMsg = "Record with ID " + myBasicBoxText + " already exists";
							}
						}
					}
				
			}

			if (pass) {
			
				
				// In password mode the text is run through encodeText with "UTF-16LE" before it is
				// reported.
				if (dialog.inputMode.equals("6")) {
					myBasicBoxText = AppUtils.encode(dialog.context, myBasicBoxText,
							"UTF-16LE", 1);
				}
				
				dialog.callback.onResult(myBasicBoxText);
				 dialog.dismiss();

			} else {

				 Toast.makeText(dialog.context, errMsg, Toast.LENGTH_LONG).show();

			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: "+ex.toString(), dialog.context);
			ex.printStackTrace();
		}
	}
}
