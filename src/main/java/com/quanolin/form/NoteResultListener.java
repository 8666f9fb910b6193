/*
 * Callback the drawing dialog uses for drawing data, "[CANCEL]" or "[CLEARNOTE]".
 */
package com.quanolin.form;

public interface NoteResultListener {
    public void onNoteResult(String result);
}
