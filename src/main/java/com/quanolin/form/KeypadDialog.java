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

/**
 * Numeric keypad dialog. Digits build up in the Button with id 401. OK checks length and range,
 * then returns the text through KeypadResultListener; Cancel returns "[CANCEL]". An empty
 * maxLength means no length limit. minValue and maxValue apply only when isNumericText accepts
 * them.
 */
public class KeypadDialog extends Dialog {

	Context context;
    KeypadResultListener resultListener;
    public int size = 400;
    public String title = "dialog title";
    public String description = "dialog desc";
    String value;
    public String minValue = "";
    public String maxValue = "";
    private boolean decimalAllowed = false;
    private String defaultValue;
    public String maxLength = "";

    FormState settings;
    
	/**
	 * value must not be null, because onCreate calls value.length() on it. settings must not be
	 * null either.
	 */
	public KeypadDialog(Context context, String value, KeypadResultListener resultListener, final FormState settings,
			String minvalue, String maxvalue, String default_value, String max_length, boolean decimal_allowed) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
        this.value = value;
        this.resultListener = resultListener;
        this.minValue = minvalue;
        this.maxValue = maxvalue;
        this.maxLength = max_length;
        this.defaultValue = default_value;
        this.decimalAllowed = decimal_allowed;
        this.settings = settings;
	}
	
	



   /** Builds the value display, the digit rows and the OK/Cancel row. */
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        AppUtils.log(3, "STARTING: " + "keyboardnum.oncreate",context);

	        //width in percent of size
	        int startsize = 50;
	        if (settings.largeLayout){
	        	startsize = 95;
	        }

	       


            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER);
            // Integer arithmetic: a size of 400 gives 200 at 50 percent and 380 at 95.
            view.setLayoutParams(new LinearLayout.LayoutParams(size * startsize / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setBackgroundColor(settings.backgroundColor);
            // Must come before the setContentView call at the end of onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            view.addView(AppUtils.createTitleBar(context, settings, title, size, startsize, false, false));

            view.addView(AppUtils.createSpacer(context,10,10));

            description.length();
            
        	// This button is the value display. Every key listener shares it, and OK reads it back
        	// through id 401.
        	Button valuedisplay = new Button(context);
        	int buttonwidth = AppUtils.percentOf(size,10);
        	if (settings.largeLayout){
       			buttonwidth = AppUtils.percentOf(size,25);

        	}
        	
            //NUMERIC TEXT RESULT
	        for (int i=0; i<1; i++) {
	            LinearLayout grouplayout = new LinearLayout(context);
	            grouplayout.setOrientation(LinearLayout.HORIZONTAL);
	            grouplayout.setGravity(Gravity.CENTER);
                grouplayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	            LinearLayout subgrouplayout = new LinearLayout(context);
                subgrouplayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                valuedisplay.setTextSize(26);

                         valuedisplay.setBackgroundColor(Color.WHITE);
                         valuedisplay.setId(401);
                         valuedisplay.setWidth(AppUtils.percentOf(size,startsize - 5));
                         valuedisplay.setTextColor(Color.BLUE);

                         //default to actual value
                       if (value.length() > 0){
                       valuedisplay.setText(value);
                        }

	            subgrouplayout.addView(valuedisplay);
	            
	            grouplayout.addView(subgrouplayout);
	            view.addView(grouplayout);
	            
	        }
	        
	        view.addView(AppUtils.createSpacer(context,15,15));

            //TOP ROW 789
	        for (int i=0; i<1; i++) {
	        	LinearLayout grouplayout = new LinearLayout(context);
                grouplayout.setOrientation(LinearLayout.HORIZONTAL);
                grouplayout.setGravity(Gravity.CENTER);
                grouplayout.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, startsize - 5), LinearLayout.LayoutParams.WRAP_CONTENT));
	            String row_items = "7|8|9";
	            // split takes a regex, so the pipe must be escaped. A bare | would split between
	            // every character.
	            String[] itemarr = row_items.split("\\|");
                for (String item : itemarr) {
                    LinearLayout buttoncontainer = new LinearLayout(context);
                    buttoncontainer.setGravity(Gravity.CENTER);
                    // Every key in a row gets the same width, buttonwidth, and no margins.
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonwidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(0, 0, 0, 0);
                    buttoncontainer.setLayoutParams(lp2);

                    Button button = new Button(context);

                    button.setLayoutParams(lp2);
                    button.setTextColor(Color.BLUE);

                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    // Keys act on ACTION_DOWN through a touch listener, so a digit is added on
                    // press, not on release.
                    button.setOnTouchListener(new KeypadTopRowListener(KeypadDialog.this, valuedisplay, item));
                    grouplayout.addView(button);
                }

	            view.addView(grouplayout);
	        }

            view.addView(AppUtils.createSpacer(context,15,15));
	        
	        //MIDDLE ROW 456
	        for (int i=0; i<1; i++) {
	        	LinearLayout grouplayout = new LinearLayout(context);
                grouplayout.setOrientation(LinearLayout.HORIZONTAL);
                grouplayout.setGravity(Gravity.CENTER);
                grouplayout.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, startsize - 5), LinearLayout.LayoutParams.WRAP_CONTENT));
	            String row_items = "4|5|6";
	            String[] itemarr = row_items.split("\\|");
                for (String item : itemarr) {
                    LinearLayout buttoncontainer = new LinearLayout(context);
                    buttoncontainer.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonwidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(0, 0, 0, 0);
                    buttoncontainer.setLayoutParams(lp2);

                    Button button = new Button(context);

                    button.setLayoutParams(lp2);
                    button.setTextColor(Color.BLUE);

                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    button.setOnTouchListener(new KeypadMiddleRowListener(KeypadDialog.this, valuedisplay, item));
                    grouplayout.addView(button);
                }

	            view.addView(grouplayout);
	            
	        }

            view.addView(AppUtils.createSpacer(context,15,15));


	        //BOTTOM ROW 123
	        for (int i=0; i<1; i++) {
	        	LinearLayout grouplayout = new LinearLayout(context);
                grouplayout.setOrientation(LinearLayout.HORIZONTAL);
                grouplayout.setGravity(Gravity.CENTER);
                grouplayout.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, startsize - 5), LinearLayout.LayoutParams.WRAP_CONTENT));
	            String row_items = "1|2|3";
	            String[] itemarr = row_items.split("\\|");
                for (String item : itemarr) {
                    LinearLayout buttoncontainer = new LinearLayout(context);
                    buttoncontainer.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonwidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(0, 0, 0, 0);
                    buttoncontainer.setLayoutParams(lp2);

                    Button button = new Button(context);

                    button.setLayoutParams(lp2);
                    button.setTextColor(Color.BLUE);


                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    button.setOnTouchListener(new KeypadBottomRowListener(KeypadDialog.this, valuedisplay, item));
                    grouplayout.addView(button);
                }

	            view.addView(grouplayout);
	            
	        }

            view.addView(AppUtils.createSpacer(context,15,15));

	        //DECIMAL/ZERO/CLEAR ROW
	        for (int i=0; i<1; i++) {
	    		LinearLayout grouplayout = new LinearLayout(context);
                grouplayout.setOrientation(LinearLayout.HORIZONTAL);
                grouplayout.setGravity(Gravity.CENTER);
                grouplayout.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, startsize - 5), LinearLayout.LayoutParams.WRAP_CONTENT));

	            // The "." key goes to the same listener as 0 and is appended like a digit; Clear
	            // empties the display.
	            String row_items = ".|0|Clear";
	            String[] itemarr = row_items.split("\\|");
                for (String item : itemarr) {
                    LinearLayout buttoncontainer = new LinearLayout(context);
                    buttoncontainer.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonwidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(0, 0, 0, 0);
                    buttoncontainer.setLayoutParams(lp2);

                    Button button = new Button(context);

                    button.setLayoutParams(lp2);
                    button.setTextColor(Color.BLUE);

                    button.setText(AppUtils.formatButtonText(item, true, true, true));
                    button.setOnTouchListener(new KeypadSpecialKeyListener(KeypadDialog.this, item, valuedisplay));
                    // INVISIBLE, not GONE, so the slot stays and 0 and Clear keep their positions.
                    if ((!this.decimalAllowed) && (item.equals("."))) {
                        button.setVisibility(View.INVISIBLE);
                    }
                    grouplayout.addView(button);
                }

	            view.addView(grouplayout);
	        	
	        }

            view.addView(AppUtils.createSpacer(context,20,20));


	        
	        //OK/CANCEL
	        for (int i=0; i<1; i++) {
	        	LinearLayout grouplayout = new LinearLayout(context);
                grouplayout.setPadding(0,0,0,0);
                grouplayout.setOrientation(LinearLayout.HORIZONTAL);
                grouplayout.setGravity(Gravity.CENTER);
                grouplayout.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(size, startsize - 5), LinearLayout.LayoutParams.WRAP_CONTENT));

	            Button button = new Button(context);

                button.setGravity(Gravity.CENTER);
                button.setText(AppUtils.formatButtonText("OK",AppUtils.okPrimaryStyle,AppUtils.okSecondaryStyle,true));
                button.setTextColor(Color.BLUE);
                // OK and Cancel use click listeners, so unlike the digit keys they fire on
                // release.
                button.setOnClickListener(new KeypadOkListener(KeypadDialog.this));
                grouplayout.addView(button);
                
                grouplayout.addView(AppUtils.createSpacer(context, 20, 20));
	        	
                
                Button cancelbutton = new Button(context);

                cancelbutton.setText(AppUtils.formatButtonText("Cancel",AppUtils.cancelPrimaryStyle,AppUtils.cancelSecondaryStyle,true));
                cancelbutton.setGravity(Gravity.CENTER);
                cancelbutton.setTextColor(Color.BLUE);
                cancelbutton.setOnClickListener(new KeypadCancelListener(KeypadDialog.this));
	            grouplayout.addView(cancelbutton);
	            view.addView(grouplayout);
	            
	        }


            view.addView(AppUtils.createSpacer(context, 10, 10));

            // The scroll view lets the keypad scroll when it is taller than the window.
            ScrollView sView = new ScrollView(context);
            sView.addView(view);

            
	        this.setContentView(sView);

	        this.setTitle(title);
        
    
        return;
    }  


	
    /**
     * Back, Home and Call are reported unhandled. All other keys are consumed and never reach the
     * superclass.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_CALL)) {
                
                return false;
                
        }else{
                return true;
        }
        
    }
    
}
