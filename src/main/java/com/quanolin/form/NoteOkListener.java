/*
 * Handles NoteEditDialog's OK button. It reads the field with id 1000, passes the text through
 * sanitizeInput and trims it, then validates it by mask or by a local duplicate check. Valid text
 * is reported and the dialog closes. Otherwise a long toast shows the reason and the dialog stays
 * open.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class NoteOkListener implements View.OnClickListener {
	final NoteEditDialog dialog;

	NoteOkListener(NoteEditDialog noteEditDialog) {
		dialog = noteEditDialog;
	}

	@Override
	public void onClick(View v) {
		

		AppUtils.log(3,"STARTING: DialogBasicNoteEdit.OKListener, srcfieldname: " + dialog.sourceFieldName, dialog.context );

		try {
			EditText noteInput = dialog.findViewById(1000);

			String noteText = noteInput.getText().toString();
			
			noteText = AppUtils.sanitizeInput(dialog.context, noteText).trim();
			

			boolean useMask = dialog.useMaskedInput();

			boolean pass = true;
			String errMsg = "";

			if (useMask) {

				// Strips unfilled '#' placeholders so that the length shows how much was entered.
				// With mask "#.#", "4.#" becomes "4.", which has length 2 and is rejected. "4.5"
				// keeps length 3 and goes on to the digit check of "45".
				noteText = noteText.replace("#", "");

				if (dialog.maskFormat.length() != noteText.length()) {
					pass = false;
					errMsg = "All number positions (#) need to be filled";
				} else {
					if (!AppUtils.isNumeric(noteText.replace(".", ""))) {
						pass = false;
						errMsg = "Please make sure only digits (1-9) have been entered";
					}

				}
			} else {

					// refuse an ID that already exists locally
					if ("subject_id".length()>0) {
						// Only non-empty text without "[" entered for the subject_id field is
						// checked. Single quotes in the text and in the site id are doubled before
						// they go into the query's string literals.
						if (noteText.length() > 0
								&& !noteText.contains("[")
								&& dialog.sourceFieldName.equals("subject_id")) {
	
							String query = "select count(1) from tblandroid3 where field1='"
									+ noteText.replace("'", "''")
									+ "' and siteid='"
									+ String.valueOf(dialog.theme.siteId).replace("'", "''")
									+ "';";
	
							String count = AppUtils
									.queryString(query,
											dialog.context);
	
							AppUtils.log(3,"XQuickEnforceNoLocalDupeFieldStr.test: "
									+ count, dialog.context);
	
							// Any count other than "0" rejects the entry.
							if (!count.equals("0")) {
	
								pass = false;
								errMsg = "Record with ID " + noteText + " already exists";
							}
						}
					}
				
			}

			if (pass) {
			
				
				// In password mode the text is run through hashText with "UTF-16LE" before it is
				// reported.
				if (dialog.inputMode.equals("6")) {
					noteText = AppUtils.hashText(dialog.context, noteText,
							"UTF-16LE", 1);
				}
				
				dialog.callback.onResult(noteText);
				 dialog.dismiss();

			} else {

				 Toast.makeText(dialog.context, errMsg, Toast.LENGTH_LONG).show();

			}
		} catch (Exception ex) {
			// A failure is only logged. No result is reported and the dialog stays open.
			AppUtils.log(3,"EXCEPTION: "+ex.toString(), dialog.context);
			ex.printStackTrace();
		}
	}
}
