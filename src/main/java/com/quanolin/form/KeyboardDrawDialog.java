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

/**
 * Dialog holding a DrawingView under a Cancel, Clear, Undo and Done row. Results go to the
 * NoteResultListener as drawing data or the markers "[CANCEL]" and "[CLEARNOTE]". In read-only
 * mode only Done is shown.
 */
public class KeyboardDrawDialog extends Dialog {

    Context context;
    NoteResultListener resultListener;
    public int size = 400;
    public int width = 400;
    public int height = 400;
    public String title = "dialog title";
    public String description = "dialog desc";
    private String prompt;
    private boolean readOnly = false;
    /**
     * Sizes the clear-confirm dialog opened by showClearConfirm.
     */
    public float scaledSize = 400;
    private boolean undoEnabled = true;
    private FormState settings;
    private Bitmap background;


    public KeyboardDrawDialog(Context context, String prompt,  NoteResultListener resultListener,
                              final FormState settings, int size,
                              int width, int height, Bitmap background,
                              boolean readOnly, boolean undoEnabled) {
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
     * An empty drawing is reported as "[CANCEL]" rather than as empty drawing data. If anything
     * throws, the error is only logged and the dialog stays open.
     */
    final void onDone(){
        try{
            // Id 100 is the one given to the DrawingView in onCreate.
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

    public void showClearConfirm(){
        AppUtils.log(3, "STARTING: StartDialogClearConfirm",context);
        try{
            // Nothing is cleared here; ConfirmClearListener acts only on a yes answer.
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
        super.onCreate(savedInstanceState);
        AppUtils.log(3,"STARTING: " +  "KeyboardDrawZone.OnCreate",context);
        try{
            LinearLayout form_layout = new LinearLayout(context);
            form_layout.setOrientation(LinearLayout.VERTICAL);
            form_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            form_layout.setBackgroundColor(Color.WHITE);
            form_layout.setGravity(Gravity.CENTER);
            // Must run before setContentView, because Android refuses window features requested
            // after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Adds 20 px to the drawing width. A 400 px drawing gives a 420 px button row and
            // frame.
            int wrapwidth = width + 20;
            form_layout.addView(AppUtils.createSpacer(context, 10, 10));


            LinearLayout buttons_layout = new LinearLayout(context);
            buttons_layout.setOrientation(LinearLayout.HORIZONTAL);
            buttons_layout.setGravity(Gravity.CENTER);
            buttons_layout.setLayoutParams(new LinearLayout.LayoutParams(wrapwidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            //CANCEL BUTTON
            if (!this.readOnly){
                Button cancelbutton = new Button(context);
                cancelbutton.setGravity(Gravity.CENTER);
                cancelbutton.setText(AppUtils.formatButtonText("Cancel",false,false,false));
                cancelbutton.setId(998);
                cancelbutton.setTextColor(Color.BLUE);

                cancelbutton.setOnClickListener(new CancelClickListener3(KeyboardDrawDialog.this));
                buttons_layout.addView(cancelbutton);
            }

            // Fixed 10x10 gaps keep the buttons apart. They are added even when the buttons beside
            // them are hidden.
            LinearLayout gap = new LinearLayout(context);
            gap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
            buttons_layout.addView(gap);


            //CLEAR BUTTON

            if (!this.readOnly){
                Button clear_button = new Button(context);
                clear_button.setText(AppUtils.formatButtonText("Clear",false,false,false));
                clear_button.setGravity(Gravity.CENTER);
                clear_button.setTextColor(Color.BLUE);

                clear_button.setOnClickListener(new ClearClickListener2(KeyboardDrawDialog.this));
                buttons_layout.addView(clear_button);

            }

            gap = new LinearLayout(context);
            gap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
            buttons_layout.addView(gap);


            //UNDO BUTTON
            if (!this.readOnly && this.undoEnabled){
                // Undo needs both editable mode and undoEnabled.
                Button undo_button = new Button(context);
                undo_button.setText(AppUtils.formatButtonText("Undo",false,false,false));
                undo_button.setGravity(Gravity.CENTER);
                undo_button.setTextColor(Color.BLUE);

                undo_button.setOnClickListener(new UndoClickListener(KeyboardDrawDialog.this));
                buttons_layout.addView(undo_button);

                gap = new LinearLayout(context);
                gap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
                buttons_layout.addView(gap);
            }


            //DONE BUTTON
            Button done_button = new Button(context);
            done_button.setText(AppUtils.formatButtonText("Done",false,false,false));
            done_button.setGravity(Gravity.CENTER);
            done_button.setTextColor(Color.BLUE);
            done_button.setOnClickListener(new DoneClickListener(KeyboardDrawDialog.this));
            buttons_layout.addView(done_button);

            form_layout.addView(buttons_layout);

            form_layout.addView(AppUtils.createSpacer(context,10,10));

            //draw canvas
            LinearLayout draw_title_layout = AppUtils.createLayout(context,"vert",wrapwidth, 0, Gravity.CENTER,0, 0);

            // Four px larger than the drawing, black and centred, so a 2 px black border shows on
            // each side. A 400x300 drawing gives a 404x304 frame.
            LinearLayout draw_decor_layout = AppUtils.createLayout(context,"hor",width + 4, height + 4, Gravity.CENTER,Color.BLACK, 0);

            LinearLayout draw_layout = AppUtils.createLayout(context,"hor",width, height, Gravity.CENTER,Color.WHITE,0);
            DrawingView drawingView = new DrawingView(this.context,null,width, height, this.prompt, background, this.readOnly, 2.0F);
            drawingView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            if (background != null){
                drawingView.setBackgroundDrawable(new BitmapDrawable(context.getResources(),background));
            }
            drawingView.setDrawingCacheEnabled(true);
            // onDone and UndoClickListener look the view up by this id, so keep them in step.
            drawingView.setId(100);

            draw_layout.addView(drawingView);
            draw_decor_layout.addView(draw_layout);
            draw_title_layout.addView(draw_decor_layout);
            form_layout.addView(draw_title_layout);


            form_layout.addView(AppUtils.createSpacer(context,10,10));

            this.setContentView(form_layout);
            this.setTitle(this.title);
        }catch(Exception e){
            // A failure here is only logged, so the dialog can show without its content.
            AppUtils.log(3,"EXCEPTION.KeyboardDrawZone.OnCreate: " + e.toString(),context);
            e.printStackTrace();
        }

    }

    /**
     * Back, Home and Call are reported as unhandled. Every other key is consumed here and never
     * reaches the superclass.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_CALL)) {

            return false;

        }else{
            return true;
        }

    }

}
