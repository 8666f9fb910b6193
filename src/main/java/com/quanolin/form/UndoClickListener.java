/*
 * Undo button handler: finds the drawing dialog's canvas by id 100 and removes its last stroke;
 * any exception is logged and the dialog stays as it is.
 */
package com.quanolin.form;

import android.view.View;

class UndoClickListener implements View.OnClickListener {
    final KeyboardDrawDialog dialog;

    UndoClickListener(KeyboardDrawDialog drawDialog) {
        dialog = drawDialog;
    }

    @Override
    public void onClick(View v) {
        try{
            DrawingView drawingView = dialog.findViewById(100);
            drawingView.undoLastStroke();

        }catch(Exception e){
            AppUtils.log(3,"EXCEPTION: " + e.toString(),dialog.context);
            e.printStackTrace();
        }
    }


}
