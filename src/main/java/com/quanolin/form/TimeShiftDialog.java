package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TimeShiftDialog extends Dialog  {

    public FormSettings settings;
    public int width=400;
    public int height=400;
    public String title="dialog title";
    public String description="dialog desc";
    private Context context;
    ActionListener2 callback;

    public TimeShiftDialog(Context con, String tmpLabel, ActionListener2 tmpCallback, FormSettings mSet) {
        super(con,R.style.ThemeDialogCustom);
        context=con;settings=mSet;callback=tmpCallback;
    }

    final void adjustTime(final int minutes) {
        this.settings.timeOffsetMinutes += minutes;
        TextView status1 = (TextView) this.findViewById(100);
        TextView status2 = (TextView) this.findViewById(101);
        TextView status3 = (TextView) this.findViewById(102);
        int days = this.settings.timeOffsetMinutes/1440;
        int hours = (this.settings.timeOffsetMinutes-(days*1440))/60;
        int mins = this.settings.timeOffsetMinutes-(days*1440)-(hours*60);
        status1.setText("Add this many days to the system time: " + days);
        status2.setText("Add this many hours to the system time: " + hours);
        status3.setText("Add this many minutes to the system time: " + mins);
    }//end of adjust days

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.log(1, "STARTING: onCreate", context);
        try {

            //create the layout
            final int vorhor1 = LinearLayout.VERTICAL;
            final int vorhor2 = LinearLayout.HORIZONTAL;
            LinearLayout filledLayout = new LinearLayout(context);filledLayout.setOrientation(vorhor1);filledLayout.setLayoutParams(new LinearLayout.LayoutParams((width * 90) / 100, ViewGroup.LayoutParams.WRAP_CONTENT));
            filledLayout.setBackgroundColor(settings.backgroundColor);
            filledLayout.setGravity(Gravity.LEFT);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            for (int mLay0=0;mLay0<1;mLay0++) { filledLayout.addView(AppUtils.createTitleBar(context,settings,this.title,this.width,90,false,false)); }
            filledLayout.addView(AppUtils.createSpacer(context,10,10));
            int labelPadLeft = 35;

            //DESCRIPTION
            for (int mLay1=0;mLay1<1;mLay1++) {
                LinearLayout descliner=new LinearLayout(context); descliner.setPadding(labelPadLeft, 5, 10, 5);descliner.setOrientation(vorhor2);
                descliner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView descTV=new TextView(context);descTV.setGravity(Gravity.LEFT);descTV.setTextColor(settings.textColor);descTV.setText(Html.fromHtml(description)); descliner.addView(descTV);filledLayout.addView(descliner);
            }

            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            int days = this.settings.timeOffsetMinutes/1440;
            int hours = (this.settings.timeOffsetMinutes-(days*1440))/60;
            int mins = this.settings.timeOffsetMinutes-(days*1440)-(hours*60);

            TextView status1 = new TextView(context); status1.setPadding(15, 0, 0, 0); status1.setId(100); status1.setText("Add this many days to the system time: " + days); filledLayout.addView(status1);
            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            TextView status2 = new TextView(context); status2.setPadding(15, 0, 0, 0); status2.setId(101); status2.setText("Add this many hours to the system time: " + hours); filledLayout.addView(status2);
            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            TextView status3 = new TextView(context); status3.setPadding(15, 0, 0, 0); status3.setId(102); status3.setText("Add this many minutes to the system time: " + mins); filledLayout.addView(status3);
            filledLayout.addView(AppUtils.createSpacer(context,15,15));

            LinearLayout yesNoBtnLayout = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            Button weekMinusButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-1 Week",true,true,true);
            weekMinusButton.setId(200);
            weekMinusButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout.addView(weekMinusButton);
            Button weekPlusButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+1 Week",true,true,true);
            weekPlusButton.setId(205);
            weekPlusButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout.addView(weekPlusButton);
            filledLayout.addView(yesNoBtnLayout);

            LinearLayout yesNoBtnLayout2 = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            Button dayLeftButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-1 Day",true,true,true);
            dayLeftButton.setId(201);
            dayLeftButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout2.addView(dayLeftButton);
            Button dayRightButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+1 Day",true,true,true);
            dayRightButton.setId(204);
            dayRightButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout2.addView(dayRightButton);
            filledLayout.addView(yesNoBtnLayout2);

            LinearLayout yesNoBtnLayout3 = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            Button hoursLeftButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-6 hours",true,true,true);
            hoursLeftButton.setId(202); hoursLeftButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout3.addView(hoursLeftButton);
            Button hoursRightButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+6 hours",true,true,true);hoursRightButton.setId(203);
            hoursRightButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout3.addView(hoursRightButton);
            filledLayout.addView(yesNoBtnLayout3);

            LinearLayout yesNoBtnLayout4 = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            Button minLeftButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-5 min",true,true,true);
            minLeftButton.setId(206); minLeftButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout4.addView(minLeftButton);
            Button minRightButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+5 min",true,true,true);minRightButton.setId(207);
            minRightButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); yesNoBtnLayout4.addView(minRightButton);
            filledLayout.addView(yesNoBtnLayout4);

            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            //CLOSE BUTTON
            for (int mLay3=0;mLay3<1;mLay3++) {
                LinearLayout closeLayout=new LinearLayout(context); closeLayout.setPadding(100, 10, 0, 10);closeLayout.setOrientation(LinearLayout.HORIZONTAL);closeLayout.setGravity(Gravity.CENTER);
                closeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Button closeButton=new Button(context);closeButton.setGravity(Gravity.CENTER);closeButton.setText(AppUtils.formatButtonText("Close",AppUtils.closePrimaryStyle,AppUtils.closeSecondaryStyle,true));closeButton.setTextColor(Color.BLUE);closeButton.setOnClickListener(new CloseClickListener(TimeShiftDialog.this));closeLayout.addView(closeButton);
                filledLayout.addView(closeLayout);
            }

            filledLayout.addView(AppUtils.createSpacer(context,50,50));

            ScrollView sview = new ScrollView(context); sview.addView(filledLayout);

            //set the screen
            this.setContentView(sview);

        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION: " + ex.toString(), context); ex.printStackTrace(); }

    }//end of onCreate

    //----------------------------------------------------------------------------------------------------------- on keydown params
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;//true will ignore the keys other than back, home and call
        }
    }//end of onKeyDowm

}//end of class
