/*
 * Shows a modal drawing pad with a row of Cancel, Clear, Undo and Done buttons above a framed
 * canvas, and reports the outcome as a string to a NoteResultListener. The button handlers are
 * separate classes holding a reference to this dialog; they reach the canvas by view id 100 and
 * call back into onDone, showClearConfirm, resultListener and dismiss. Results are "[CANCEL]",
 * "[CLEARNOTE]" after a confirmed clear, or the canvas's drawing data. Public fields such as
 * title, description and scaledSize are read in onCreate or when Clear is pressed, so set them
 * before show().
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class KeyboardDrawDialog extends Dialog {

    /**
     * Used for building views, opening the confirmation dialog and logging; package-private so the
     * listener classes can log with it.
     */
    Context context;
    /**
     * Package-private so the button listeners can report results through it directly.
     */
    NoteResultListener resultListener;
    public int size = 400;
    /**
     * Width and height are the canvas size in pixels; the frame adds 4 to each, and the button row
     * adds 20 to the width.
     */
    public int width = 400;
    public int height = 400;
    public String title = "dialog title";
    public String description = "dialog desc";
    private String prompt;
    private boolean readOnly = false;
    /**
     * Width given to the clear-confirmation dialog; the constructor never sets it, so it stays 400
     * unless the caller assigns it before Clear is pressed.
     */
    public float scaledSize = 400;
    /**
     * Undo appears only when this is true and readOnly is false.
     */
    private boolean undoEnabled = true;
    private FormState settings;
    /**
     * Passed to the canvas and, when non-null, also set as the canvas view's background.
     */
    private Bitmap background;


    public KeyboardDrawDialog(Context context, String prompt,  NoteResultListener resultListener,
                              final FormState settings, int size,
                              int width, int height, Bitmap background,
                              boolean readOnly, boolean undoEnabled) {
        // The custom theme styles the window; the no-title request is made later in onCreate,
        // before setContentView.
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.prompt = prompt;
        this.resultListener = resultListener;
        this.size = size;
        this.width = width;
        this.height = height;
        this.settings = settings;
        this.background = background;
        this.readOnly = readOnly;
        this.undoEnabled = undoEnabled;
    }

    /**
     * Called by DoneClickListener. A canvas with no points counts as a cancel, so an untouched pad
     * returns "[CANCEL]" rather than empty drawing data. If the lookup or the callback throws, the
     * error is logged and dismiss is skipped, so the dialog stays open.
     */
    final void onDone(){
        try{
            DrawingView drawingView = findViewById(100);
            if (drawingView.getPointCount() < 1){
                //no points were drawn
                resultListener.onNoteResult("[CANCEL]");
            }else {
                resultListener.onNoteResult(drawingView.getDrawingData());
            }
            dismiss();

        }catch(Exception e){
            AppUtils.log(3,"EXCEPTION.keyboarddrawzone.okgo: " + e.toString(),context);
            e.printStackTrace();
        }

    }

    /**
     * Called by ClearClickListener2. Opens a yes/no ConfirmDialog whose answer goes to
     * ConfirmClearListener; this dialog stays open underneath, and the canvas is not touched here.
     */
    public void showClearConfirm(){
        AppUtils.log(3, "STARTING: StartDialogClearConfirm",context);
        try{
            ConfirmDialog confirmDialog = new ConfirmDialog(context,"",new ConfirmClearListener(this), settings);
            confirmDialog.width = (int) scaledSize;  //make it same size as note
            confirmDialog.title="Confirm Clear";
            confirmDialog.description = description;
            confirmDialog.yesText = "Yes, clear";
            confirmDialog.noText = "Cancel";
            confirmDialog.show();
        }catch(Exception e){
            AppUtils.log(3, "EXCEPTION: " + e.toString(),context);
            e.printStackTrace();
        }
        return;
    }



    /** Builds the button row and the drawing area. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs on the first show(). The whole build sits inside one try, so an exception leaves
        // the window without content and is only logged.
        super.onCreate(savedInstanceState);
        AppUtils.log(3,"STARTING: " +  "KeyboardDrawZone.OnCreate",context);
        try{
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setBackgroundColor(Color.WHITE);
            layout.setGravity(Gravity.CENTER);
            // Must come before setContentView; requesting a window feature after content is set
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Button row and canvas column share this width: a 400-pixel canvas gives a 420-pixel
            // row.
            int rowWidth = width + 20;
            layout.addView(AppUtils.createSpacer(context, 10, 10));


            LinearLayout buttonRow = new LinearLayout(context);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            buttonRow.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            //CANCEL BUTTON
            if (!this.readOnly){
                // In read-only mode Cancel, Clear and Undo are all left out, so Done is the only
                // button shown.
                Button cancelButton = new Button(context);
                cancelButton.setGravity(Gravity.CENTER);
                cancelButton.setText(AppUtils.formatButtonText("Cancel",false,false,false));
                cancelButton.setId(998);
                cancelButton.setTextColor(Color.BLUE);

                cancelButton.setOnClickListener(new CancelClickListener3(KeyboardDrawDialog.this));
                buttonRow.addView(cancelButton);
            }

            // This 10-pixel gap and the one after Clear are added even in read-only mode; only the
            // gap after Undo depends on Undo being shown.
            LinearLayout gap = new LinearLayout(context);
            gap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
            buttonRow.addView(gap);


            //CLEAR BUTTON

            if (!this.readOnly){
                Button clearButton = new Button(context);
                clearButton.setText(AppUtils.formatButtonText("Clear",false,false,false));
                clearButton.setGravity(Gravity.CENTER);
                clearButton.setTextColor(Color.BLUE);

                clearButton.setOnClickListener(new ClearClickListener2(KeyboardDrawDialog.this));
                buttonRow.addView(clearButton);

            }

            gap = new LinearLayout(context);
            gap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
            buttonRow.addView(gap);


            //UNDO BUTTON
            if (!this.readOnly && this.undoEnabled){
                Button undoButton = new Button(context);
                undoButton.setText(AppUtils.formatButtonText("Undo",false,false,false));
                undoButton.setGravity(Gravity.CENTER);
                undoButton.setTextColor(Color.BLUE);

                undoButton.setOnClickListener(new UndoClickListener(KeyboardDrawDialog.this));
                buttonRow.addView(undoButton);

                // Undo's trailing gap is added only together with Undo.
                gap = new LinearLayout(context);
                gap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
                buttonRow.addView(gap);
            }


            //DONE BUTTON
            Button doneButton = new Button(context);
            // Done is always shown, read-only mode included, and goes through onDone.
            doneButton.setText(AppUtils.formatButtonText("Done",false,false,false));
            doneButton.setGravity(Gravity.CENTER);
            doneButton.setTextColor(Color.BLUE);
            doneButton.setOnClickListener(new DoneClickListener(KeyboardDrawDialog.this));
            buttonRow.addView(doneButton);

            layout.addView(buttonRow);

            layout.addView(AppUtils.createSpacer(context,10,10));

            //draw canvas
            LinearLayout drawingColumn = AppUtils.createLayout(context,"vert",rowWidth, 0, Gravity.CENTER,0, 0);

            // The frame is 4 pixels larger in each dimension than the drawing area it holds, so a
            // margin of the frame shows around the canvas.
            LinearLayout drawingFrame = AppUtils.createLayout(context,"hor",width + 4, height + 4, Gravity.CENTER,Color.BLACK, 0);

            LinearLayout drawingArea = AppUtils.createLayout(context,"hor",width, height, Gravity.CENTER,Color.WHITE,0);
            // The canvas receives the prompt, background bitmap and readOnly flag, and is sized
            // exactly width by height.
            DrawingView drawingView = new DrawingView(this.context,null,width, height, this.prompt, background, this.readOnly, 2.0F);
            drawingView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            if (background != null){
                drawingView.setBackgroundDrawable(new BitmapDrawable(context.getResources(),background));
            }
            drawingView.setDrawingCacheEnabled(true);
            // Id 100 is how onDone and UndoClickListener find this canvas; changing it breaks
            // both.
            drawingView.setId(100);

            drawingArea.addView(drawingView);
            drawingFrame.addView(drawingArea);
            drawingColumn.addView(drawingFrame);
            layout.addView(drawingColumn);


            layout.addView(AppUtils.createSpacer(context,10,10));

            this.setContentView(layout);
            // title is read here, so it must be assigned before show().
            this.setTitle(this.title);
        }catch(Exception e){
            AppUtils.log(3,"EXCEPTION.KeyboardDrawZone.OnCreate: " + e.toString(),context);
            e.printStackTrace();
        }

    }

    /**
     * Back, Home and Call return false, reported as not handled here; every other key returns true
     * and is consumed. The superclass handler is never called.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_CALL)) {

            return false;

        }else{
            return true;
        }

    }

}
