/*
 * Receives the answer from the clear-confirmation prompt and, on a yes, tells the drawing dialog's
 * note listener to clear the note and closes the dialog.
 */
package com.quanolin.form;

class ConfirmClearListener implements ConfirmCallback {
    final KeyboardDrawDialog dialog;

    ConfirmClearListener(KeyboardDrawDialog drawDialog) {
        dialog = drawDialog;
    }

    @Override
    public void onResult(String result) {
        AppUtils.log(3,"STARTING: OnReadyListenerForKeyboardYesNo",dialog.context);
        try{
            // Any answer whose lowercase form contains "yes" counts; any other answer leaves the
            // drawing dialog open, and a null answer throws and is only logged.
            if(result.toLowerCase().contains("yes")){
                //tell the listener to clear the note, then close the dialog
                dialog.resultListener.onNoteResult("[CLEARNOTE]");
                dialog.dismiss();
            }
        }catch(Exception e){
            AppUtils.log(3,"EXCEPTION.OnReadyListenerForKeyboardYesNo: " + e.toString(),dialog.context);
            e.printStackTrace();
        }
    }

}
