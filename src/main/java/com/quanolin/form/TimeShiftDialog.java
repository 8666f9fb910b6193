/*
 * Shows the time offset held in FormSettings as days, hours and minutes and lets the user shift it
 * with paired buttons. onCreate builds readouts with ids 100-102 and buttons with ids 200-207.
 * Each button's TimeAdjustClickListener calls adjustTime, which edits settings.timeOffsetMinutes
 * in place and rewrites the readouts. Because the settings object is shared, the caller sees the
 * new offset directly; this class keeps no other copy.
 */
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

    /**
     * The caller's own object; adjustTime writes its timeOffsetMinutes directly.
     */
    public FormSettings settings;
    /**
     * The outer column is 90% of it, and each button 35% through AppUtils.percentOf.
     */
    public int width=400;
    public int height=400;
    public String title="dialog title";
    /**
     * Rendered as HTML in a row under the title bar.
     */
    public String description="dialog desc";
    private Context context;
    ActionListener2 callback;

    /**
     * Unlike LoginDialog, settings is taken here, so onCreate can read it as soon as the dialog is
     * shown. Width, title and description must still be set before show().
     */
    public TimeShiftDialog(Context con, String label, ActionListener2 listener, FormSettings formSettings) {
        super(con,R.style.ThemeDialogCustom);
        context=con;settings=formSettings;callback=listener;
    }

    /**
     * Adds the delta to the shared offset and splits it with truncating integer division, so no
     * part has the opposite sign. 1445 gives 1 day, 0 hours, 5 minutes; -1500 gives -1 day, -1
     * hour, 0 minutes. The readouts exist only after onCreate, which holds for the buttons that
     * call this.
     */
    final void adjustTime(final int minutes) {
        this.settings.timeOffsetMinutes += minutes;
        TextView daysText = this.findViewById(100);
        TextView hoursText = this.findViewById(101);
        TextView minutesText = this.findViewById(102);
        int days = this.settings.timeOffsetMinutes/1440;
        int hours = (this.settings.timeOffsetMinutes-(days*1440))/60;
        int mins = this.settings.timeOffsetMinutes-(days*1440)-(hours*60);
        daysText.setText("Add this many days to the system time: " + days);
        hoursText.setText("Add this many hours to the system time: " + hours);
        minutesText.setText("Add this many minutes to the system time: " + mins);
    }//end of adjust days

    /**
     * Builds the title, description, three readouts and four rows of minus and plus buttons inside
     * a ScrollView. Any exception is logged, and no content view is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.log(1, "STARTING: onCreate", context);
        try {

            //create the layout
            LinearLayout filledLayout = new LinearLayout(context);filledLayout.setOrientation(LinearLayout.VERTICAL);filledLayout.setLayoutParams(new LinearLayout.LayoutParams((width * 90) / 100, ViewGroup.LayoutParams.WRAP_CONTENT));
            filledLayout.setBackgroundColor(settings.backgroundColor);
            filledLayout.setGravity(Gravity.LEFT);
            // Must precede setContentView, which runs last.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Runs exactly once, like the other one-pass loops here, which only scope locals.
            for (int i=0;i<1;i++) { filledLayout.addView(AppUtils.createTitleBar(context,settings,this.title,this.width,90,false,false)); }
            filledLayout.addView(AppUtils.createSpacer(context,10,10));
            int labelPadLeft = 35;

            //DESCRIPTION
            for (int i=0;i<1;i++) {
                LinearLayout descriptionRow=new LinearLayout(context); descriptionRow.setPadding(labelPadLeft, 5, 10, 5);descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
                descriptionRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView descriptionText=new TextView(context);descriptionText.setGravity(Gravity.LEFT);descriptionText.setTextColor(settings.textColor);descriptionText.setText(Html.fromHtml(description)); descriptionRow.addView(descriptionText);filledLayout.addView(descriptionRow);
            }

            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            // Same split as adjustTime, so the first display matches later updates, e.g. an offset
            // of 370 shows 0 days, 6 hours, 10 minutes.
            int days = this.settings.timeOffsetMinutes/1440;
            int hours = (this.settings.timeOffsetMinutes-(days*1440))/60;
            int mins = this.settings.timeOffsetMinutes-(days*1440)-(hours*60);

            // Ids 100-102 let adjustTime find these readouts again.
            TextView daysText = new TextView(context); daysText.setPadding(15, 0, 0, 0); daysText.setId(100); daysText.setText("Add this many days to the system time: " + days); filledLayout.addView(daysText);
            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            TextView hoursText = new TextView(context); hoursText.setPadding(15, 0, 0, 0); hoursText.setId(101); hoursText.setText("Add this many hours to the system time: " + hours); filledLayout.addView(hoursText);
            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            TextView minutesText = new TextView(context); minutesText.setPadding(15, 0, 0, 0); minutesText.setId(102); minutesText.setText("Add this many minutes to the system time: " + mins); filledLayout.addView(minutesText);
            filledLayout.addView(AppUtils.createSpacer(context,15,15));

            LinearLayout weekRow = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            // Created with id 0, then given the id that TimeAdjustClickListener maps to minus one
            // week. Each row puts the minus button left of its plus partner, and every button gets
            // its own listener.
            Button weekMinusButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-1 Week",true,true,true);
            weekMinusButton.setId(200);
            weekMinusButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); weekRow.addView(weekMinusButton);
            Button weekPlusButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+1 Week",true,true,true);
            weekPlusButton.setId(205);
            weekPlusButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); weekRow.addView(weekPlusButton);
            filledLayout.addView(weekRow);

            // Day buttons use ids 201 and 204, a delta of 1440 minutes.
            LinearLayout dayRow = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            Button dayLeftButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-1 Day",true,true,true);
            dayLeftButton.setId(201);
            dayLeftButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); dayRow.addView(dayLeftButton);
            Button dayRightButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+1 Day",true,true,true);
            dayRightButton.setId(204);
            dayRightButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); dayRow.addView(dayRightButton);
            filledLayout.addView(dayRow);

            LinearLayout hoursRow = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            // The six-hour buttons use ids 202 and 203, a delta of 360 minutes.
            Button hoursLeftButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-6 hours",true,true,true);
            hoursLeftButton.setId(202); hoursLeftButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); hoursRow.addView(hoursLeftButton);
            Button hoursRightButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+6 hours",true,true,true);hoursRightButton.setId(203);
            hoursRightButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); hoursRow.addView(hoursRightButton);
            filledLayout.addView(hoursRow);

            LinearLayout minutesRow = AppUtils.createLayout(context,"hor", 0, 0, Gravity.CENTER,0,0);
            // The five-minute step uses ids 206 and 207.
            Button minLeftButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"-5 min",true,true,true);
            minLeftButton.setId(206); minLeftButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); minutesRow.addView(minLeftButton);
            Button minRightButton=AppUtils.createButton(context, AppUtils.percentOf(width, 35),0,0,"+5 min",true,true,true);minRightButton.setId(207);
            minRightButton.setOnClickListener(new TimeAdjustClickListener(TimeShiftDialog.this)); minutesRow.addView(minRightButton);
            filledLayout.addView(minutesRow);

            filledLayout.addView(AppUtils.createSpacer(context,15,15));
            //CLOSE BUTTON
            for (int i=0;i<1;i++) {
                // A left padding of 100 shifts the close button away from the left edge.
                LinearLayout closeLayout=new LinearLayout(context); closeLayout.setPadding(100, 10, 0, 10);closeLayout.setOrientation(LinearLayout.HORIZONTAL);closeLayout.setGravity(Gravity.CENTER);
                closeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Button closeButton=new Button(context);closeButton.setGravity(Gravity.CENTER);closeButton.setText(AppUtils.formatButtonText("Close",AppUtils.closeLarge,AppUtils.closeBold,true));closeButton.setTextColor(Color.BLUE);closeButton.setOnClickListener(new CloseClickListener(TimeShiftDialog.this));closeLayout.addView(closeButton);
                filledLayout.addView(closeLayout);
            }

            filledLayout.addView(AppUtils.createSpacer(context,50,50));

            // The ScrollView lets the tall column scroll when it exceeds the screen.
            ScrollView scrollView = new ScrollView(context); scrollView.addView(filledLayout);

            //set the screen
            this.setContentView(scrollView);

        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION: " + ex.toString(), context); ex.printStackTrace(); }

    }//end of onCreate

    //----------------------------------------------------------------------------------------------------------- on keydown params
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, home and call go to Dialog's own onKeyDown, so they keep the default behavior.
        // Every other key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;//true will ignore the keys other than back, home and call
        }
    }//end of onKeyDowm

}//end of class
