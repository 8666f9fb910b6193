/*
 * Done button handler that hands off to the drawing dialog's onDone, which decides between
 * returning the drawing and cancelling.
 */
package com.quanolin.form;

import android.view.View;

class DoneClickListener implements View.OnClickListener {
    final KeyboardDrawDialog dialog;

    DoneClickListener(KeyboardDrawDialog drawDialog) {
        dialog = drawDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onDone();
    }


}
