/*
 * Builds a login form in code, prefills the login name from the database and reports the outcome
 * to a LoginCallback. The caller constructs it, assigns settings and the public text, size and
 * reset fields, then shows it. onCreate gives the views fixed ids, onAttachedToWindow adjusts
 * focus and labels, and the listener classes find the inputs by those ids. The OK path returns the
 * credentials, opens a user picker for an unknown name, or runs a maintenance command for text
 * starting with "ness:". As a Runnable, run only posts to LoginDialogHandler, which trims
 * serverResponse.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class LoginDialog extends Dialog implements Runnable {
    
    /**
     * Applies the custom dialog theme but does not set settings. Settings must be assigned before
     * show(), because onCreate dereferences it throughout. An exception there is only logged, and
     * the dialog is left without its content view.
     */
    public LoginDialog(Context con,String label,LoginCallback loginCallback) {

        super(con,R.style.ThemeDialogCustom);
        context=con;
        callback=loginCallback;

    }

    /**
     * Called by the OK and cancel listeners, each of which dismisses the dialog right after.
     */
    LoginCallback callback;
    Context context;

    /**
     * Supplies colors, the compact flag, the button background resource and the login mode. It is
     * read by onCreate, and showUserPicker passes it on.
     */
    public FormSettings settings;

    /**
     * Drives the layout: the outer column is 90% of it, and input rows and buttons are fractions
     * of it. The value is also copied onto the user picker.
     */
    public int width=400;
    /**
     * Read here only to size the user picker.
     */
    public int height=400;
    public String title="dialog title";
    /**
     * Rendered as HTML. An empty string drops the description row; in e-mail login mode,
     * "username" inside it becomes "e-mail".
     */
    public String description="dialog desc";
    /**
     * Handed to AppUtils.canResetOnline, and only when canResetPassword is true.
     */
    public String resetToken="";
    /**
     * LoginDialogHandler strips a leading "bgCanWeDoOnlineReset=" from this value.
     */
    public String serverResponse="";

    /**
     * Read once in onCreate, so it must be set before show() for the reset button to be
     * considered.
     */
    public boolean canResetPassword=false;

    /**
     * onCreate sets it to "username" or "e-mail". Any value containing "mail" selects the E-mail
     * label.
     */
    private String loginFieldType="";

    /**
     * Built during construction with the no-argument Handler constructor, so it binds to the
     * looper of the thread creating the dialog; run() posts to it.
     */
    private Handler handler= new LoginDialogHandler(this);


    /**
     * Runs a maintenance command typed into the form, and the first matching branch wins. Export
     * and dump match anywhere in the string, while the time-check reset must be a prefix; other
     * text only logs. OkClickListener passes the name lower-cased but the password as typed.
     */
    final void handleCommand(final String comstr) {
        AppUtils.log(3,"STARTING: CommandLineParam",context);
        try {
            if (comstr.contains( "ness:export"   )) { exportFiles();               }
            else if (comstr.contains( "ness:tblsubjectvisit" )) { dumpSubjectVisits();   }
            else if (comstr.startsWith( "ness:whatistime")) { AppUtils.resetTimeCheck(context); Toast.makeText(context,"time check reset",Toast.LENGTH_SHORT).show(); }
            AppUtils.log(3,"comstr done",context);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of handleCommand

    /**
     * Logs every tblsubjectvisit row ordered by itr. Column indexes follow the SELECT order: 0 is
     * subjectvisitid, 1 itr, 2 aliasname. On an empty table moveToFirst is false, so only the end
     * marker is logged.
     */
    private void dumpSubjectVisits() {
        AppUtils.log(3, "STARTING: ExpotTblSubjectVisit",context);
        try {
            DbHelper dbHelper = new DbHelper(context); dbHelper.open(context);
            String query = "SELECT subjectvisitid,itr,aliasname from tblsubjectvisit order by itr";
            Cursor cursor = dbHelper.query(query);
            if (cursor.moveToFirst()) {
                do {
                    String aliasname  = cursor.getString(2);
                    String subjectvisitid = cursor.getString(0);
                    String itr = cursor.getString(1);
                    AppUtils.log(3, "dump.subjectvisitid: "  + subjectvisitid + ", itr: " + itr + ", aliasname: " + aliasname,context);
                } while (cursor.moveToNext());
            }
            cursor.close();dbHelper.close();
            AppUtils.log(3, "dump end",context);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of dumpSubjectVisits

    /**
     * Copies the master root directory onto the SD root through AppUtils. Both paths are logged
     * first so a copy can be traced, and failures are logged and swallowed.
     */
    private void exportFiles() {
        AppUtils.log(3,"STARTING: ComExport",context);
        try {
            String rootsd = AppUtils.getSdRoot(context, true);
            String rootmaster = AppUtils.getMasterRoot(context);
            AppUtils.log(3, "rootmaster: " + rootmaster, context);
            AppUtils.log(3, "rootsd: " + rootsd, context);
            AppUtils.log(3, "starting copy", context);
            AppUtils.copyDirectory(context, rootmaster, rootsd, false, true);
            AppUtils.log(3, "done with copy", context);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION: " + ex.toString(),context); ex.printStackTrace(); }
    }


    /**
     * Re-renders the title, labels and button captions of views onCreate already built, through
     * translation and formatButtonText. It runs from onAttachedToWindow, so views missing after a
     * failed onCreate throw, and the exception is only logged.
     */
    private void updateButtonLabels() {

        try {
            AppUtils.log(3,"UpdateButtonLabels START",context);
            TextView titleTV=findViewById(300022); titleTV.setText(AppUtils.formatButtonText(AppUtils.translate(context,title),true,true,true));
            TextView usernameLabel=findViewById(1001);
            TextView passwordLabel=findViewById(1002);
            usernameLabel.setText(AppUtils.formatButtonText(AppUtils.translate(context, "E-mail"),false,false,false));
            // This branch replaces the label set just above, so only loginFieldType decides the
            // text shown.
            if (loginFieldType.toLowerCase().contains("mail")) {
                usernameLabel.setText(AppUtils.formatButtonText(AppUtils.translate(context, "E-mail"),false,false,false));
            } else {
                usernameLabel.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Username"),false,false,false));
            }
            passwordLabel.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Password"),false,false,false));
            Button okButton=findViewById(1003);
            Button cancelButton=findViewById(1004);
            okButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Login"),AppUtils.loginLarge,AppUtils.loginBold,false));
            cancelButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Sync"),AppUtils.resetLarge,AppUtils.resetBold,false));
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION.dialoglogin2.updatebuttonlabels: " + ex.toString(), context); ex.printStackTrace(); }

    }//end of updateButtonLabels

    /**
     * Opens a ChoiceDialog listing the names from AppUtils.listUsers. The choice comes back
     * through UserSelectListener, which fills the name field.
     */
    public void showUserPicker() {
        AppUtils.log(3,"STARTING: SelectUserFromList",context);
        try {
            int counter = 0;
            LinkedHashMap<Integer,String> choicesMap=new LinkedHashMap<Integer, String>();
            String userList  = AppUtils.listUsers(context, settings, false , false );
            String[] users = userList.split( ","  );
            // Names are keyed 1..n in list order, e.g. "ann,bob" gives {1=ann, 2=bob}. An empty
            // list string still yields {1=""}, because split returns one empty element.
            for(String user : users){ counter++; choicesMap.put(counter,user); }
            ChoiceDialog userPicker=new ChoiceDialog(context, AppUtils.getDateString(settings,0,true,false), new UserSelectListener(LoginDialog.this),choicesMap,false);
            // The picker takes this dialog's size, uses its settings as theme and can be closed by
            // the user.
            userPicker.width = width;userPicker.height = height;userPicker.title = "Select login name"; userPicker.description = "";userPicker.theme = settings;userPicker.closeable=true;
            userPicker.show();
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION.SelectUserFromList: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of select user picker


    /**
     * Runs after onCreate once the window is attached. It then refreshes the labels through
     * updateButtonLabels.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppUtils.log(3,"STARTING: onAttachedToWindow",context);
        try {
            EditText usernameInput=findViewById(1000);
            EditText passwordInput=findViewById(2000);
            // With a prefilled name, focus goes straight to the password field.
            if (usernameInput.getText().toString().length()>0) passwordInput.requestFocus();
            updateButtonLabels();
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION: " + ex.toString(), context); ex.printStackTrace(); }
    }//end of onAttachedToWindow


    /**
     * Builds the whole form in code and fixes the ids the listeners depend on: 1000 name input,
     * 2000 password, 1001 and 1002 labels, 1003 OK, 1004 second button, 300023 description. Any
     * exception is logged, and setContentView is then skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.log(3,"STARTING: DialogLogin2.onCreate",context);

        try {
            // The outer column is 90% of width, e.g. 360 for the default 400.
            LinearLayout filledLayout = new LinearLayout(context);filledLayout.setOrientation(LinearLayout.VERTICAL);filledLayout.setLayoutParams(new LinearLayout.LayoutParams( ( width * 90 ) / 100 , ViewGroup.LayoutParams.WRAP_CONTENT));
            filledLayout.setBackgroundColor(settings.backgroundColor); filledLayout.setGravity(Gravity.CENTER);
            // Must come before setContentView, which runs at the end.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            filledLayout.addView(AppUtils.createTitleBar(context,settings,title,width,90,false,true));
            filledLayout.addView(AppUtils.createSpacer(context,10,10));

            // e-mail mode also rewrites the description, e.g. "Enter your username" becomes "Enter
            // your e-mail".
            loginFieldType = "username";
            if (AppUtils.isEmailLogin(context, settings)) {
                loginFieldType = "e-mail";
                description = description.replace("username", loginFieldType);
            }

            //TEXTVIEW WITH DESCRIPTION
            if (description.length()>0) {
                LinearLayout descriptionRow=new LinearLayout(context); descriptionRow.setPadding(10, 5, 10, 5);descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
                // Id 300023 lets DescriptionClickListener read this rendered text back.
                TextView descriptionText=new TextView(context);descriptionText.setGravity(Gravity.LEFT);descriptionText.setTextColor(Color.BLACK);descriptionText.setText(Html.fromHtml(description));descriptionText.setId(300023);descriptionText.setOnClickListener(new DescriptionClickListener(LoginDialog.this));descriptionRow.addView(descriptionText);filledLayout.addView(descriptionRow);
            }
            // Compact layouts use a third of the width, others a quarter: 133 or 100 for width
            // 400. Input rows are twice that wide and each button once.
            int textViewWidth=width/3; if (!settings.compact) { textViewWidth=width/4; }
            EditText usernameInput=new EditText(context); EditText passwordInput=new EditText(context);
            //USERNAME LABEL
            for (int i=0;i<1;i++){
                // The enclosing loop runs exactly once and only scopes these locals.
                LinearLayout usernameLabelRow = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
                TextView usernameLabel=new TextView(context); usernameLabel.setGravity(Gravity.LEFT);usernameLabel.setMinWidth(250);usernameLabel.setId(1001);
                if (loginFieldType.toLowerCase().contains("mail")) {
                    usernameLabel.setText(Html.fromHtml("<big>" + AppUtils.translate(context, "E-mail") + "</big>"));
                } else {
                    usernameLabel.setText(Html.fromHtml("<big>" + AppUtils.translate(context, "Username") + "</big>"));
                }
                usernameLabel.setTextColor(settings.textColor);
                usernameLabelRow.addView(usernameLabel);
                filledLayout.addView(usernameLabelRow);
            }

            // One filter array is shared by both inputs, capping each at 50 characters.
            int maxLength = 50; InputFilter[] lengthFilters = new InputFilter[1]; lengthFilters[0] = new InputFilter.LengthFilter(maxLength);
            //USERNAME INPUT
            LinearLayout usernameRow = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
            usernameInput.setGravity(Gravity.CENTER);usernameInput.setId(1000); usernameInput.setFilters( lengthFilters ); usernameInput.setSingleLine(); usernameInput.setBackgroundColor(AppUtils.inputBackgroundColor); usernameInput.setTextColor(Color.BLUE); usernameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            //PREFILL WITH THE LAST USER, OR ELSE THE FIRST USER
            String lastUser="";
            // The saved last user is read under its own try. If this lookup yields nothing, the
            // next line falls back to the alphabetically first name in tbluser.
            try { lastUser = AppUtils.queryString("select valstr from tblandroid6 where fieldstr='lastuser';", context); } catch (Exception ex) { ex.printStackTrace(); }
            // This fallback sits outside the inner try, so a failure here ends onCreate through
            // the outer catch.
            if (lastUser.length()==0) { lastUser = AppUtils.queryString("select username from tbluser order by username limit 1", context ); }
            if (lastUser.length()>0 ) { usernameInput.setText(lastUser); }
            // Consumes every touch on the name field and opens the user picker on press.
            usernameInput.setOnTouchListener(new UsernameTouchListener(LoginDialog.this));
            usernameRow.addView(usernameInput);
            filledLayout.addView(usernameRow);

            //PASSWORD LABEL
            LinearLayout passwordLabelRow = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
            TextView passwordLabel=new TextView(context); passwordLabel.setGravity(Gravity.LEFT);passwordLabel.setMinWidth(250);passwordLabel.setId(1002); passwordLabel.setText(Html.fromHtml("<big>" + AppUtils.translate(context, "Password") + "</big>")); passwordLabel.setTextColor(settings.textColor); passwordLabelRow.addView(passwordLabel);
            filledLayout.addView(passwordLabelRow);
            //password INPUT
            LinearLayout passwordRow = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
            // Set after setInputType, the transformation method masks the characters even though
            // the input type is the visible-password variation.
            passwordInput.setGravity(Gravity.CENTER); passwordInput.setId(2000); passwordInput.setFilters( lengthFilters ); passwordInput.setSingleLine(); passwordInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); passwordInput.setTransformationMethod(new PasswordTransformationMethod().getInstance()); passwordInput.setBackgroundColor(AppUtils.inputBackgroundColor); passwordInput.setTextColor(Color.BLUE);
            passwordRow.addView(passwordInput);filledLayout.addView(passwordRow);
            filledLayout.addView(AppUtils.createSpacer(context,25,25));


            //CANCEL AND OK BUTTONS
            LinearLayout buttonRow = AppUtils.createLayout(context,"hor", ( width * 90 ) / 100, 0, Gravity.CENTER,0,0);
            LinearLayout okCell = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER,0,0);
            Button okButton=AppUtils.createButton(context, textViewWidth, 0, 1003, AppUtils.translate(context, "Login"),AppUtils.loginLarge,AppUtils.loginBold,false);
            // A background resource id of 0 or less keeps the default button background.
            if (settings.buttonBackground>0) { okButton.setBackground(context.getResources().getDrawable(settings.buttonBackground)); }
            okButton.setTextColor(settings.buttonTextColor);okButton.setOnClickListener(new OkClickListener(LoginDialog.this));
            okCell.addView(okButton);
            buttonRow.addView(okCell);

            buttonRow.addView(AppUtils.createSpacer(context,10,10));
            LinearLayout cancelCell = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER,0,0);
            Button cancelButton= AppUtils.createButton(context, textViewWidth,0,1004,AppUtils.translate(context, "Sync"),AppUtils.loginLarge,AppUtils.loginBold,false);
            if (settings.buttonBackground>0) { cancelButton.setBackground(context.getResources().getDrawable(settings.buttonBackground)); }
            // The second button, captioned from the "Sync" text, reports "[CANCEL]" through
            // CancelClickListener.
            cancelButton.setTextColor(settings.buttonTextColor);cancelButton.setOnClickListener(new CancelClickListener(LoginDialog.this));
            cancelCell.addView(cancelButton);
            buttonRow.addView(cancelCell);

            // Added only when canResetPassword was set before show() and AppUtils.canResetOnline
            // accepts the token. Its click only shows a toast.
            if (canResetPassword) {
                if (AppUtils.canResetOnline(settings, context, resetToken)) {
                    buttonRow.addView(AppUtils.createSpacer(context, 10, 10));
                    Button resetButton = new Button(context);
                    if (settings.buttonBackground>0) { resetButton.setBackground(context.getResources().getDrawable(settings.buttonBackground)); }
                    resetButton.setText(AppUtils.formatButtonText("Reset Password",AppUtils.resetLarge,AppUtils.resetBold,true) ); resetButton.setGravity(Gravity.CENTER); resetButton.setTextColor(settings.buttonTextColor);
                    resetButton.setOnClickListener(new ResetPasswordClickListener(LoginDialog.this));
                    buttonRow.addView(resetButton);
                }
            }

            filledLayout.addView(buttonRow);
            filledLayout.addView(AppUtils.createSpacer(context,20,20));
            filledLayout.addView(AppUtils.createSpacer(context,20,20));
            filledLayout.addView(AppUtils.createSpacer(context,20,20));

            setContentView(filledLayout);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION.dialoglogin2.oncreate: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of onCreate

    //----------------------------------------------------------------------------------------------------------- on keydown
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, home and call return false without going through Dialog's own onKeyDown, so they
        // are not handled at this step. Every other key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return false;
        } else {
            return true;//true will ignore the keys other than back, home and call
        }
    }//end of onKeyDowm


    /**
     * Only posts an empty message 0, so LoginDialogHandler does its work on the handler's thread.
     */
    @Override
    public void run() {
        AppUtils.log(3, "STARTING.dialoglogin2.run: " ,context);
        handler.sendEmptyMessage(0);
    }

}//end of class
