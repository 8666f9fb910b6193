package com.quanolin.form;

/**
 * Hands the NoteEditDialog result to the FormView that opened it: the text is stored for the
 * active field, "[CLEARNOTE]" clears it and "[CANCEL]" leaves it.
 */
class NoteListener implements NoteCallback {
	final FormView view;

	NoteListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onResult(String result) {
		view.applyAnswer(result);
	}
}
