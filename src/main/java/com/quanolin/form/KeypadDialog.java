/*
 * Builds a modal numeric keypad: a large display button showing the current text, three rows of
 * digit keys, a row with decimal point, zero and Clear, and an OK/Cancel row, all inside a scroll
 * view. Each key gets its own touch listener that edits the display button directly;
 * KeypadOkListener later finds that display by id 401, validates its text against minValue,
 * maxValue and the question type, and reports it through resultListener. The key listeners read
 * maxLength afresh on every press. Public fields such as size and title are read in onCreate,
 * which runs on the first show(), so set them before showing.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class KeypadDialog extends Dialog {

	/**
	 * Package-private so the key listeners can show toasts with it.
	 */
	Context context;
    KeypadResultListener resultListener;
    /**
     * Base for every width in the layout; the constructor does not set it, so it stays 400 unless
     * the caller assigns it before show().
     */
    public int size = 400;
    public String title = "dialog title";
    public String description = "dialog desc";
    /**
     * Initial display text; KeypadOkListener overwrites it with the display text when OK is
     * pressed, even if validation then fails. Must not be null, since onCreate reads its length.
     */
    String value;
    /**
     * Bounds are enforced only when AppUtils.isNumeric accepts them; the empty default means no
     * bound.
     */
    public String minValue = "";
    public String maxValue = "";
    /**
     * When false, the decimal-point key is made invisible.
     */
    private boolean decimalAllowed = false;
    private String defaultValue;
    /**
     * Kept as a string; the key listeners enforce it only when it is non-empty and numeric,
     * comparing it with the display text length.
     */
    public String maxLength = "";

    /**
     * Supplies largeLayout and backgroundColor here, and questionType for KeypadOkListener.
     */
    FormState settings;
    
	public KeypadDialog(Context context, String value, KeypadResultListener resultListener, final FormState settings,
			String minValue, String maxValue, String defaultValue, String maxLength, boolean decimalAllowed) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
        this.value = value;
        this.resultListener = resultListener;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
        this.decimalAllowed = decimalAllowed;
        this.settings = settings;
	}
	
	



   /** Builds the value display, the digit rows and the OK/Cancel row. */
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        // Nothing in this build is wrapped in a try, so an exception here propagates to the
	        // caller of show().
	        super.onCreate(savedInstanceState);
	        AppUtils.log(3, "STARTING: " + "keyboardnum.oncreate",context);

	        //width in percent of size
	        int widthPercent = 50;
	        // Large layout widens the keypad from half to 95 percent of size; with size 400 the
	        // outer layout is 200 pixels, or 380 in large layout.
	        if (settings.largeLayout){
	        	widthPercent = 95;
	        }

	       


            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(new LinearLayout.LayoutParams(size * widthPercent / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setBackgroundColor(settings.backgroundColor);
            // Requested before setContentView, while a window feature can still be changed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            layout.addView(AppUtils.createTitleBar(context, settings, title, size, widthPercent, false, false));

            layout.addView(AppUtils.createSpacer(context,10,10));

            description.length();
            
        	// Created before the rows so every key listener can be given this same display button
        	// to edit.
        	Button valueDisplay = new Button(context);
        	// Each key's width comes from AppUtils.percentOf with 10, or with 25 in large layout.
        	int buttonWidth = AppUtils.percentOf(size,10);
        	if (settings.largeLayout){
       			buttonWidth = AppUtils.percentOf(size,25);

        	}
        	
            //NUMERIC TEXT RESULT
	        for (int i=0; i<1; i++) {
	            // Each of these single-pass loops runs exactly once and only scopes its row
	            // variables.
	            LinearLayout row = new LinearLayout(context);
	            row.setOrientation(LinearLayout.HORIZONTAL);
	            row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	            LinearLayout displayCell = new LinearLayout(context);
                displayCell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                valueDisplay.setTextSize(26);

                         valueDisplay.setBackgroundColor(Color.WHITE);
                         // Id 401 is how KeypadOkListener reads the final value; changing it
                         // breaks OK.
                         valueDisplay.setId(401);
                         // The display spans widthPercent minus 5 percent of size, the same width
                         // the key rows use.
                         valueDisplay.setWidth(AppUtils.percentOf(size,widthPercent - 5));
                         valueDisplay.setTextColor(Color.BLUE);

                         //default to actual value
                       if (value.length() > 0){
                       // Starts from the current value, so new key presses append to it rather
                       // than replace it.
                       valueDisplay.setText(value);
                        }

	            displayCell.addView(valueDisplay);
	            
	            row.addView(displayCell);
	            layout.addView(row);
	            
	        }
	        
	        layout.addView(AppUtils.createSpacer(context,15,15));

            //TOP ROW 789
	        for (int i=0; i<1; i++) {
	        	LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, widthPercent - 5), LinearLayout.LayoutParams.WRAP_CONTENT));
	            // Keys are pipe-separated and split on an escaped pipe, because split takes a
	            // regular expression and a bare | would match between every character.
	            String rowItems = "7|8|9";
	            String[] items = rowItems.split("\\|");
                for (String item : items) {
                    LinearLayout buttonContainer = new LinearLayout(context);
                    buttonContainer.setGravity(Gravity.CENTER);
                    // Every key in a row gets the same width, buttonWidth, and no margins.
                    LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyParams.setMargins(0, 0, 0, 0);
                    buttonContainer.setLayoutParams(keyParams);

                    Button button = new Button(context);

                    // The button itself takes the shared params, so each key is buttonWidth wide
                    // with no margins.
                    button.setLayoutParams(keyParams);
                    button.setTextColor(Color.BLUE);

                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    // The listener captures the display and this key's digit, and appends the
                    // digit on finger-down.
                    button.setOnTouchListener(new KeypadTopRowListener(KeypadDialog.this, valueDisplay, item));
                    row.addView(button);
                }

	            layout.addView(row);
	        }

            layout.addView(AppUtils.createSpacer(context,15,15));
	        
	        //MIDDLE ROW 456
	        for (int i=0; i<1; i++) {
	        	LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, widthPercent - 5), LinearLayout.LayoutParams.WRAP_CONTENT));
	            String rowItems = "4|5|6";
	            String[] items = rowItems.split("\\|");
                for (String item : items) {
                    LinearLayout buttonContainer = new LinearLayout(context);
                    buttonContainer.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyParams.setMargins(0, 0, 0, 0);
                    buttonContainer.setLayoutParams(keyParams);

                    Button button = new Button(context);

                    button.setLayoutParams(keyParams);
                    button.setTextColor(Color.BLUE);

                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    button.setOnTouchListener(new KeypadMiddleRowListener(KeypadDialog.this, valueDisplay, item));
                    row.addView(button);
                }

	            layout.addView(row);
	            
	        }

            layout.addView(AppUtils.createSpacer(context,15,15));


	        //BOTTOM ROW 123
	        for (int i=0; i<1; i++) {
	        	LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, widthPercent - 5), LinearLayout.LayoutParams.WRAP_CONTENT));
	            String rowItems = "1|2|3";
	            String[] items = rowItems.split("\\|");
                for (String item : items) {
                    LinearLayout buttonContainer = new LinearLayout(context);
                    buttonContainer.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyParams.setMargins(0, 0, 0, 0);
                    buttonContainer.setLayoutParams(keyParams);

                    Button button = new Button(context);

                    button.setLayoutParams(keyParams);
                    button.setTextColor(Color.BLUE);


                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    // Same pattern as the top and middle rows, each row using its own listener
                    // class.
                    button.setOnTouchListener(new KeypadBottomRowListener(KeypadDialog.this, valueDisplay, item));
                    row.addView(button);
                }

	            layout.addView(row);
	            
	        }

            layout.addView(AppUtils.createSpacer(context,15,15));

	        //DECIMAL/ZERO/CLEAR ROW
	        for (int i=0; i<1; i++) {
	    		LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, widthPercent - 5), LinearLayout.LayoutParams.WRAP_CONTENT));

	            // "." and "0" are appended as text by the listener, while "Clear" matches its
	            // case-insensitive clear check and empties the display.
	            String rowItems = ".|0|Clear";
	            String[] items = rowItems.split("\\|");
                for (String item : items) {
                    LinearLayout buttonContainer = new LinearLayout(context);
                    buttonContainer.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyParams.setMargins(0, 0, 0, 0);
                    buttonContainer.setLayoutParams(keyParams);

                    Button button = new Button(context);

                    button.setLayoutParams(keyParams);
                    button.setTextColor(Color.BLUE);

                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    // The argument order differs here: key label before display, unlike the
                    // digit-row listeners.
                    button.setOnTouchListener(new KeypadSpecialKeyListener(KeypadDialog.this, item, valueDisplay));
                    if ((!this.decimalAllowed) && (item.equals("."))) {
                        // INVISIBLE rather than GONE keeps the empty slot, so 0 and Clear stay in
                        // their columns.
                        button.setVisibility(View.INVISIBLE);
                    }
                    row.addView(button);
                }

	            layout.addView(row);
	        	
	        }

            layout.addView(AppUtils.createSpacer(context,20,20));


	        
	        //OK/CANCEL
	        for (int i=0; i<1; i++) {
	        	LinearLayout row = new LinearLayout(context);
                row.setPadding(0,0,0,0);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, widthPercent - 5), LinearLayout.LayoutParams.WRAP_CONTENT));

	            Button button = new Button(context);

                button.setGravity(Gravity.CENTER);
                // OK and Cancel use click listeners rather than touch listeners, so they act on a
                // completed tap, not on finger-down.
                button.setText(AppUtils.formatButtonText("OK",AppUtils.okLarge,AppUtils.okBold,true));
                button.setTextColor(Color.BLUE);
                // KeypadOkListener validates first and keeps the dialog open with a toast when a
                // check fails.
                button.setOnClickListener(new KeypadOkListener(KeypadDialog.this));
                row.addView(button);
                
                row.addView(AppUtils.createSpacer(context, 20, 20));
	        	
                
                Button cancelButton = new Button(context);

                cancelButton.setText(AppUtils.formatButtonText("Cancel",AppUtils.cancelLarge,AppUtils.cancelBold,true));
                cancelButton.setGravity(Gravity.CENTER);
                cancelButton.setTextColor(Color.BLUE);
                cancelButton.setOnClickListener(new KeypadCancelListener(KeypadDialog.this));
	            row.addView(cancelButton);
	            layout.addView(row);
	            
	        }


            layout.addView(AppUtils.createSpacer(context, 10, 10));

            // Wrapping in a scroll view keeps the lower rows reachable when the keypad is taller
            // than the screen.
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(layout);

            
	        this.setContentView(scrollView);

	        // title is read here, so it must be assigned before show().
	        this.setTitle(title);
        
    
        return;
    }  


	
    /**
     * Back, Home and Call return false as not handled; every other key returns true and is
     * consumed, and the superclass handler is never called.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_CALL)) {
                
                return false;
                
        }else{
                return true;
        }
        
    }
    
}
