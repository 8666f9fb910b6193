package com.quanolin.form;

/**
 * Hands the drawing made in KeyboardDrawDialog to the FormView that opened it: the drawing data is
 * stored for the active draw zone, "[CLEARNOTE]" clears it and "[CANCEL]" leaves it.
 */
class DrawZoneListener implements NoteResultListener {
	final FormView view;

	DrawZoneListener(FormView view) {
		this.view = view;
	}

	@Override
	public void onNoteResult(String result) {
		view.applyAnswer(result);
	}
}
