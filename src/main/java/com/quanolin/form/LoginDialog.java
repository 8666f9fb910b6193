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
    
    public LoginDialog(Context con,String tmpLabel,LoginCallback tmpCallback) {

        super(con,R.style.ThemeDialogCustom);
        context=con;
        callback=tmpCallback;

    }

    LoginCallback callback;
    Context context;

    public FormSettings settings;

    public int width=400;
    public int height=400;
    public String title="dialog title";
    public String description="dialog desc";
    public String resetToken="";
    public String serverResponse="";

    public boolean canResetPassword=false;

    private String loginFieldType="";

    private Handler handler= new LoginDialogHandler(this);


    final void handleCommand(final String comstr) {
        AppUtils.log(3,"STARTING: CommandLineParam",context);
        try {
            if (comstr.contains( "ness:export"   )) { exportFiles();               }
            else if (comstr.contains( "ness:tblsubjectvisit" )) { dumpSubjectVisits();   }
            else if (comstr.startsWith( "ness:whatistime")) { AppUtils.resetTimeCheck(context); Toast.makeText(context,"time check reset",Toast.LENGTH_SHORT).show(); }
            AppUtils.log(3,"comstr done",context);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of handleCommand

    private void dumpSubjectVisits() {
        AppUtils.log(3, "STARTING: ExpotTblSubjectVisit",context);
        try {
            DbHelper dbh = new DbHelper(context); dbh.open(context);
            String comquery = "SELECT subjectvisitid,itr,aliasname from tblsubjectvisit order by itr";
            Cursor selcr = dbh.query(comquery);
            if (selcr.moveToFirst()) {
                do {
                    String aliasname  = selcr.getString(2);
                    String subjectvisitid = selcr.getString(0);
                    String itr = selcr.getString(1);
                    AppUtils.log(3, "dump.subjectvisitid: "  + subjectvisitid + ", itr: " + itr + ", aliasname: " + aliasname,context);
                } while (selcr.moveToNext());
            }
            selcr.close();dbh.close();
            AppUtils.log(3, "dump end",context);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of dumpSubjectVisits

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


    private void updateButtonLabels() {

        try {
            AppUtils.log(3,"UpdateButtonLabels START",context);
            TextView titleTV=(TextView) findViewById(300022); titleTV.setText(AppUtils.formatButtonText(AppUtils.translate(context,title),true,true,true));
            TextView input1Label=(TextView) findViewById(1001);
            TextView input2Label=(TextView) findViewById(1002);
            input1Label.setText(AppUtils.formatButtonText(AppUtils.translate(context, "E-mail"),false,false,false));
            if (loginFieldType.toLowerCase().contains("mail")) {
                input1Label.setText(AppUtils.formatButtonText(AppUtils.translate(context, "E-mail"),false,false,false));
            } else {
                input1Label.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Username"),false,false,false));
            }
            input2Label.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Password"),false,false,false));
            Button okButton=(Button) findViewById(1003);
            Button cancelButton=(Button) findViewById(1004);
            okButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Login"),AppUtils.buttonPadX,AppUtils.buttonPadY,false));
            cancelButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Sync"),AppUtils.resetPadX,AppUtils.resetPadY,false));
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION.dialoglogin2.updatebuttonlabels: " + ex.toString(), context); ex.printStackTrace(); }

    }//end of updateButtonLabels

    public void showUserPicker() {
        AppUtils.log(3,"STARTING: SelectUserFromList",context);
        try {
            int counter = 0;
            LinkedHashMap<Integer,String> choicesMap=new LinkedHashMap<Integer, String>();
            String userList  = AppUtils.listUsers(context, settings, false , false );
            String[] userArr = userList.split( ","  );
            for(String user : userArr){ counter++; choicesMap.put(counter,user); }
            ChoiceDialog cd=new ChoiceDialog(context, AppUtils.getDateString(settings,0,true,false), new UserSelectListener(LoginDialog.this),choicesMap,false);
            cd.width = width;cd.height = height;cd.title = "Select login name"; cd.description = "";cd.theme = settings;cd.closeable=true;
            cd.show();
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION.SelectUserFromList: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of select user picker


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppUtils.log(3,"STARTING: onAttachedToWindow",context);
        try {
            EditText input1=(EditText) findViewById(1000);
            EditText input2=(EditText) findViewById(2000);
            if (input1.getText().toString().length()>0) input2.requestFocus();
            updateButtonLabels();
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION: " + ex.toString(), context); ex.printStackTrace(); }
    }//end of onAttachedToWindow


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.log(3,"STARTING: DialogLogin2.onCreate",context);

        try {
            LinearLayout filledLayout = new LinearLayout(context);filledLayout.setOrientation(LinearLayout.VERTICAL);filledLayout.setLayoutParams(new LinearLayout.LayoutParams( ( width * 90 ) / 100 , ViewGroup.LayoutParams.WRAP_CONTENT));
            filledLayout.setBackgroundColor(settings.backgroundColor); filledLayout.setGravity(Gravity.CENTER);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            filledLayout.addView(AppUtils.createTitleBar(context,settings,title,width,90,false,true));
            filledLayout.addView(AppUtils.createSpacer(context,10,10));

            loginFieldType = "username";
            if (AppUtils.isEmailLogin(context, settings)) {
                loginFieldType = "e-mail";
                description = description.replace("username", loginFieldType);
            }

            //TEXTVIEW WITH DESCRIPTION
            if (description.length()>0) {
                LinearLayout desclay=new LinearLayout(context); desclay.setPadding(10, 5, 10, 5);desclay.setOrientation(LinearLayout.HORIZONTAL);
                TextView descTV=new TextView(context);descTV.setGravity(Gravity.LEFT);descTV.setTextColor(Color.BLACK);descTV.setText(Html.fromHtml(description));descTV.setId(300023);descTV.setOnClickListener(new DescriptionClickListener(LoginDialog.this));desclay.addView(descTV);filledLayout.addView(desclay);
            }
            int textViewWidth=width/3; if (!settings.compact) { textViewWidth=width/4; }
            EditText input1=new EditText(context); EditText input2=new EditText(context);
            //USERNAME LABEL
            for (int mLay1=0;mLay1<1;mLay1++){
                LinearLayout inputLayout1 = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
                TextView input1TV=new TextView(context); input1TV.setGravity(Gravity.LEFT);input1TV.setMinWidth(250);input1TV.setId(1001);
                if (loginFieldType.toLowerCase().contains("mail")) {
                    input1TV.setText(Html.fromHtml("<big>" + AppUtils.translate(context, "E-mail") + "</big>"));
                } else {
                    input1TV.setText(Html.fromHtml("<big>" + AppUtils.translate(context, "Username") + "</big>"));
                }
                input1TV.setTextColor(settings.textColor);
                inputLayout1.addView(input1TV);
                filledLayout.addView(inputLayout1);
            }

            int maxLength = 50; InputFilter[] FilterArray = new InputFilter[1]; FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            //USERNAME INPUT
            LinearLayout inputLayout2 = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
            input1.setGravity(Gravity.CENTER);input1.setId(1000); input1.setFilters( FilterArray ); input1.setSingleLine(); input1.setBackgroundColor(AppUtils.inputBackgroundColor); input1.setTextColor(Color.BLUE); input1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            //PREFILL WITH THE LAST USER, OR ELSE THE FIRST USER
            String lastUser="";
            try { lastUser = AppUtils.queryString("select valstr from tblandroid6 where fieldstr='lastuser';", context); } catch (Exception ex) { ex.printStackTrace(); }
            if (lastUser.length()==0) { lastUser = AppUtils.queryString("select username from tbluser order by username limit 1", context ); }
            if (lastUser.length()>0 ) { input1.setText(lastUser); }
            input1.setOnTouchListener(new UsernameTouchListener(LoginDialog.this));
            inputLayout2.addView(input1);
            filledLayout.addView(inputLayout2);

            //input2 LABEL
            LinearLayout inputLayout3 = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
            TextView input2TV=new TextView(context); input2TV.setGravity(Gravity.LEFT);input2TV.setMinWidth(250);input2TV.setId(1002); input2TV.setText(Html.fromHtml("<big>" + AppUtils.translate(context, "Password") + "</big>")); input2TV.setTextColor(settings.textColor); inputLayout3.addView(input2TV);
            filledLayout.addView(inputLayout3);
            //password INPUT
            LinearLayout inputLayout4 = AppUtils.createLayout(context,"vert", textViewWidth * 2, 0, Gravity.CENTER,0,0);
            input2.setGravity(Gravity.CENTER); input2.setId(2000); input2.setFilters( FilterArray ); input2.setSingleLine(); input2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); input2.setTransformationMethod(new PasswordTransformationMethod().getInstance()); input2.setBackgroundColor(AppUtils.inputBackgroundColor); input2.setTextColor(Color.BLUE);
            inputLayout4.addView(input2);filledLayout.addView(inputLayout4);
            filledLayout.addView(AppUtils.createSpacer(context,25,25));


            //CANCEL AND OK BUTTONS
            LinearLayout okCancelLayout2 = AppUtils.createLayout(context,"hor", ( width * 90 ) / 100, 0, Gravity.CENTER,0,0);
            LinearLayout okLay = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER,0,0);
            Button okButton=AppUtils.createButton(context, textViewWidth, 0, 1003, AppUtils.translate(context, "Login"),AppUtils.buttonPadX,AppUtils.buttonPadY,false);
            if (settings.buttonBackground>0) { okButton.setBackground(context.getResources().getDrawable(settings.buttonBackground)); }
            okButton.setTextColor(settings.buttonTextColor);okButton.setOnClickListener(new OkClickListener(LoginDialog.this));
            okLay.addView(okButton);
            okCancelLayout2.addView(okLay);

            okCancelLayout2.addView(AppUtils.createSpacer(context,10,10));
            LinearLayout cancelLay = AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER,0,0);
            Button cancelButton= AppUtils.createButton(context, textViewWidth,0,1004,AppUtils.translate(context, "Sync"),AppUtils.buttonPadX,AppUtils.buttonPadY,false);
            if (settings.buttonBackground>0) { cancelButton.setBackground(context.getResources().getDrawable(settings.buttonBackground)); }
            cancelButton.setTextColor(settings.buttonTextColor);cancelButton.setOnClickListener(new CancelClickListener(LoginDialog.this));
            cancelLay.addView(cancelButton);
            okCancelLayout2.addView(cancelLay);

            if (canResetPassword) {
                if (AppUtils.canResetOnline(settings, context, resetToken)) {
                    okCancelLayout2.addView(AppUtils.createSpacer(context, 10, 10));
                    Button resetButton = new Button(context);
                    if (settings.buttonBackground>0) { resetButton.setBackground(context.getResources().getDrawable(settings.buttonBackground)); }
                    resetButton.setText(AppUtils.formatButtonText("Reset Password",AppUtils.resetPadX,AppUtils.resetPadY,true) ); resetButton.setGravity(Gravity.CENTER); resetButton.setTextColor(settings.buttonTextColor);
                    resetButton.setOnClickListener(new ResetPasswordClickListener(LoginDialog.this));
                    okCancelLayout2.addView(resetButton);
                }
            }

            filledLayout.addView(okCancelLayout2);
            filledLayout.addView(AppUtils.createSpacer(context,20,20));
            filledLayout.addView(AppUtils.createSpacer(context,20,20));
            filledLayout.addView(AppUtils.createSpacer(context,20,20));

            setContentView(filledLayout);
        } catch (Exception ex) { AppUtils.log(3,"EXCEPTION.dialoglogin2.oncreate: " + ex.toString(),context); ex.printStackTrace(); }
    }//end of onCreate

    //----------------------------------------------------------------------------------------------------------- on keydown
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return false;
        } else {
            return true;//true will ignore the keys other than back, home and call
        }
    }//end of onKeyDowm


    @Override
    public void run() {
        AppUtils.log(3, "STARTING.dialoglogin2.run: " ,context);
        handler.sendEmptyMessage(0);
    }

}//end of class
