package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.Toast;

import java.util.Date;
import java.util.LinkedHashMap;

// Dialog that lists audio recordings for the current survey form; play or delete buttons per record by id (1000+ = play, 2000+ = delete).
public class AudioPlaybackDialog extends Dialog
{
    Context context = null;

    /**
     * Read in onCreate, so set them before show(). They size the layout (90%) and the close button
     * (15%), and are copied to the confirm dialog.
     */
    public int width = 400;
    public int height = 400;
    
    public String title = "dialog title";
    public String description = "dialog desc";
    /**
     * Maps each play-button id (1000, 1001, ...) to the file name of its row.
     */
    public LinkedHashMap audioFileNames = new LinkedHashMap();
    
    public FormState form = null;
	ResultCallback listener = null;

	/**
	 * Holds idin - 1000 from onDeleteRequested; delete button 2000 stores 1000.
	 */
	int selectedId = 0;
	
	/**
	 * The form supplies the colours, page index and study, site, subject and visit ids used for
	 * the query and file paths.
	 */
	public AudioPlaybackDialog(Context context, String descriptionin, ResultCallback listener, FormState formin)
	{
		super(context, R.style.ThemeDialogCustom);
    	this.context = context;
    	this.form = formin;
    	this.listener = listener;
	}
	
	/**
	 * The confirm dialog's message is the current date string; its result goes to
	 * DeleteConfirmListener.
	 */
	private void showConfirmDeleteDialog()
	{
		AppUtils.log(3, "STARTING: StartDialogConfirmDelete", this.context);
        
		try
		{
			final String messagecustom = AppUtils.getDateString(form, 0, true, false);
        	LinkedHashMap choiceshash = new LinkedHashMap();
			choiceshash.put(1, "Yes, Confirm Delete");
			
			ChoiceDialog cd = new ChoiceDialog(context, messagecustom, new DeleteConfirmListener(this), choiceshash, false);
			cd.width = this.width;
			cd.height = this.height;
			cd.title = "Confirm Delete Audio Record File";
			cd.description = "If deleted, audio file cannot be recovered.";
			cd.theme = this.form;
			cd.closeable = true;
			cd.show();
		}
		catch(Exception e)
		{
			AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context); 
			e.printStackTrace();
		}		
	}
   
    /**
     * Deleting is refused with a toast; only selectedId is updated, and the confirm dialog is not
     * opened here.
     */
    final void onDeleteRequested(int idin)
    {
    	AppUtils.log(3, "STARTING: DeleteListener", this.context);
		
		int id = idin - 1000; 
		
		try
    	{	
	        this.selectedId = id;
	        
	        Toast.makeText(this.context, "Protocol does not allow deleting audio", Toast.LENGTH_SHORT).show();
		}
        catch (Exception e) 
        {  
    	  AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
    	  e.printStackTrace();
        }
    }
    
    @Override
    public void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.log(1, "STARTING: onCreate", this.context);

        try
        {
            // Content is 90% of the dialog width, e.g. 400 gives 360.
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(this.width * 90 / 100, ViewGroup.LayoutParams.WRAP_CONTENT); 
            LinearLayout ld = new LinearLayout(this.context);
            ld.setOrientation(LinearLayout.VERTICAL);
            ld.setLayoutParams(llparams);
            ld.setBackgroundColor(this.form.backgroundColor);
            ld.setGravity(Gravity.LEFT);

            // Must run before setContentView, which comes last in this method.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Add a textview title
            ld.addView(AppUtils.createTitleBar(this.context, this.form, this.title, this.width, 90, false, false));

            // Add spacer
            ld.addView(AppUtils.createSpacer(this.context, 10, 10));

            // Description row
            int pl = 35;
            int pt = 5;
            int pr = 10;
            int pb = 5;
            
            LinearLayout hor = new LinearLayout(this.context);
           	hor.setPadding(pl, pt, pr, pb);
           	hor.setOrientation(LinearLayout.HORIZONTAL);
       		llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       	    hor.setLayoutParams(llparams);

       	    TextView radiotextcustom1b = new TextView(this.context);
       	    radiotextcustom1b.setGravity(Gravity.LEFT);
           	radiotextcustom1b.setTextColor(this.form.textColor);
       	    String descriptionhtml = "<big>" + this.description + "</big>";
           	radiotextcustom1b.setText(Html.fromHtml(descriptionhtml));
              
           	hor.addView(radiotextcustom1b);
            ld.addView(hor);
            
            //Add spacer
			ld.addView(AppUtils.createSpacer(this.context, 15, 15));
			
			// One row per audio record: play button, time range and length, delete button
			int cnt1 = 1000;
			// AudioButtonListener treats ids from 2000 up as delete, so play ids stay below 2000
			// only while there are at most 1000 rows.
			int cnt2 = 2000;
			
			DbHelper myDbHelper = new DbHelper(this.context);
	        myDbHelper.openDataBase(this.context);
			// Rows for the form's current page and survey, oldest start first, so play ids follow
			// recording order.
			String query = "SELECT mediaid,filename,starttime,endtime from tblsurveymedia where pageindex='" + this.form.pageIndex + "' and subjectvisitsurveyid='" + this.form.subjectVisitSurveyId + "' order by starttime;";
			Cursor cslist = myDbHelper.runQuery(query);		
			if(cslist.moveToFirst())
			{
				do
				{	
					String mediaid = cslist.getString(0);
					String filename = cslist.getString(1);
					String starttime = cslist.getString(2);
					String endtime = cslist.getString(3);
					
					// Rows missing either time get no buttons and no ids.
					if(AppUtils.hasValue(starttime) && AppUtils.hasValue(endtime))
					{					
						boolean tooshort = false;
						
						hor = AppUtils.createLayout(this.context, "hor", 0, 0, Gravity.LEFT, 0, 0);
						hor.setPadding(50,0,0,0);
						
						LinearLayout vert = AppUtils.createLayout(this.context, "vert", 120, 0, Gravity.CENTER, 0, 0);
							vert.addView(AppUtils.createSpacer(this.context, 10, 10));
							
							// Ids advance even for rows later hidden as too short, so visible rows
							// may have gaps in their ids.
							this.audioFileNames.put(cnt1, filename);
							Button audiobtn = AppUtils.createButton(this.context, 120, 60, cnt1, "", true, true, true);
							cnt1 += 1;		
							audiobtn.setOnClickListener(new AudioButtonListener(this));
							audiobtn.setBackgroundResource(R.drawable.audiorecord_playback);
							vert.addView(audiobtn);
		
						hor.addView(vert);
						
						//h spacer
						hor.addView(AppUtils.createSpacer(this.context, 25, 25));
						
						//add vert ll w/ time info
						vert = AppUtils.createLayout(this.context, "vert", 0, 0, Gravity.CENTER, 0, 0);			
						
							String s = AppUtils.formatDateTime(starttime, false, true, false);
							String e = AppUtils.formatDateTime(endtime, true, true, false);
							String timerange = s + "&nbsp;&nbsp;&nbsp;to&nbsp;&nbsp;&nbsp;" + e; 
			
							TextView labeltime = new TextView(this.context);
							String labelhtml = "<b>" + timerange + "</b>";
							labeltime.setText(Html.fromHtml(labelhtml));
							
							vert.addView(labeltime);
								
							if(AppUtils.isValidDate(starttime) && AppUtils.isValidDate(endtime))
							{
								StringBuilder lt = new StringBuilder();
								try
								{
									Date st = AppUtils.parseDate(context, starttime);
									Date et = AppUtils.parseDate(context, endtime);
										
									long t0 = et.getTime();
									long t1 = st.getTime();
										
									// Whole seconds, any part second rounding up. E.g. 3,500 ms
									// gives 4, under 5, so too short.
									long diff = (t0 - t1 + 999)/1000;
									
									if(diff < 5){ tooshort = true; }
									
									try
									{
										// E.g. diff 3725 gives 1 hour 2 min 5 sec. Zero parts are
										// left out, and hours wrap at 24, so 90000 s shows as 1
										// hour.
										long second = (diff) % 60;
							            long minute = (diff / 60) % 60;
							            if(minute >= 60){ minute %= 60; }
							            long hour = (diff / 60) / 60;
							            if(hour >= 24) { hour %= 24; }
						
							            if(hour > 0)
							            {
							            	if(hour ==1){ lt.append("1 hour"); }
							            	else{ lt.append(String.valueOf(hour)); lt.append(" hours"); }
							            }
								        if(minute > 0)
								        {
								        	lt.append(" " + minute + " min");
								        }
							            if(second > 0) 
							            { 
							            	lt.append(" " + second + " sec"); 
							            }
									}
									catch(Exception extime)
							  		{
							  			AppUtils.log(3, "extime: " + extime.toString(), this.context);
							  			lt.append(extime.toString());
							  		}
								}
								catch(Exception e3)
								{
							  		AppUtils.log(3, "extime: " + e3.toString(), this.context);
							  		lt.append(e3.toString());
								}
							    
							    TextView labellength = new TextView(this.context);
							    // trim drops the leading space left when there is no hour part.
							    String ln = "Length: " + lt.toString().trim();
								labellength.setText(Html.fromHtml(ln));
				
								vert.addView(labellength);
							}
							
					   hor.addView(vert);
						
					   hor.addView(AppUtils.createSpacer(this.context, 25, 25));
					   
					   vert = AppUtils.createLayout(this.context, "vert", 120, 0, Gravity.CENTER, 0, 0);
							vert.addView(AppUtils.createSpacer(this.context, 10, 10));
								
							Button delbtn = AppUtils.createButton(this.context, 120, 60, cnt2, "", true, true, true);
								cnt2 += 1;		
								delbtn.setOnClickListener(new AudioButtonListener(this));
								delbtn.setBackgroundResource(R.drawable.audiorecord_delete);
							
							vert.addView(delbtn);
						
					   hor.addView(vert);
					   
					   // Too-short rows are built but never added, yet they keep their ids and map
					   // entries.
					   if(!tooshort)
					   {
						   ld.addView(hor);
					
						   ld.addView(AppUtils.createSpacer(this.context, 25, 25));
					   }
					}
					
				} while(cslist.moveToNext());
			}
			cslist.close();
			myDbHelper.closeDataBase();	
			
			//Add spacer
			ld.addView(AppUtils.createSpacer(this.context, 15, 15));
			
			
			// Close button
			LinearLayout hr = new LinearLayout(this.context);
				hr.setPadding(100,10,0,10);
				hr.setOrientation(LinearLayout.HORIZONTAL);
				hr.setGravity(Gravity.CENTER);
			llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			hr.setLayoutParams(llparams);

				Button OkBtn = new Button(this.context);
				OkBtn.setGravity(Gravity.CENTER); 
				String okstring = "Close";
				CharSequence oksb = AppUtils.formatButtonText(okstring, AppUtils.buttonFont, AppUtils.buttonFontSize, true);
				OkBtn.setText(oksb);
				OkBtn.setTextColor(Color.BLUE);
				// Close button is 15% of the dialog width.
				int okbtnwidth = AppUtils.percentOf(this.width, 15); 
				OkBtn.setWidth(okbtnwidth);
				OkBtn.setOnClickListener(new DialogOkListener(this));
				
        hr.addView(OkBtn); 

        ld.addView(hr);

        ld.addView(AppUtils.createSpacer(this.context, 50, 50));

        ScrollView sv = new ScrollView(this.context);
        sv.addView(ld);

        setContentView(sv);
        }
        catch(Exception e)
        {
        	AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
          e.printStackTrace();
        }
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	boolean res = true;

    	    // Back (4), home (3) and call (5) return false, reported as unhandled; every other key
    	    // returns true and is consumed, and super is never called.
    	    if(keyCode == 4 || keyCode == 3 || keyCode == 5)
        	{
        		res = false;
        	}
    	
        if(res == false)
        {
            return false;
        }
        else
        {
            return true;
        }   
    }

}
