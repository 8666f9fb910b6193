/*
 * Builds a scrollable dialog that lists the audio recordings stored for the form's current page
 * and survey, read from tblsurveymedia in onCreate. Each row gets a play button with an id
 * counting up from 1000 and a delete button counting up from 2000, and the play id is mapped to
 * the file name in audioFileNames. AudioButtonListener reads that map on play, and
 * DeleteConfirmListener reads it after a delete is confirmed. Results go to the ResultCallback.
 * The public size, title and description fields are read in onCreate, so they must be set before
 * show.
 */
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
     * Width also sizes the content: the layout is 90 percent of it (360 at the default 400) and
     * the close button 15 percent. Height is only passed on to the confirm dialog.
     */
    public int width = 400;
    public int height = 400;
    
    /**
     * Read in onCreate for the title bar and the description row; the description is wrapped in
     * big tags and parsed as HTML.
     */
    public String title = "dialog title";
    public String description = "dialog desc";
    /**
     * Maps each play button id (Integer) to its file name. Rows with both times are mapped even
     * when they are too short to be shown.
     */
    public LinkedHashMap audioFileNames = new LinkedHashMap();
    
    /**
     * Supplies the colours, the page and survey ids for the query, and the ids that make up the
     * audio directory path.
     */
    public FormState form = null;
	/**
	 * Receives the played file's path, "[OK]" from the close button and "[RELOAD]" after a
	 * confirmed delete.
	 */
	ResultCallback listener = null;

	/**
	 * Holds buttonId - 1000 from onDeleteRequested; delete button 2000 stores 1000.
	 */
	int selectedId = 0;
	
	/**
	 * Stores context, form and listener; title, description and size are set through the public
	 * fields.
	 */
	public AudioPlaybackDialog(Context context, String description, ResultCallback listener, FormState form)
	{
		super(context, R.style.ThemeDialogCustom);
    	this.context = context;
    	this.form = form;
    	this.listener = listener;
	}
	
	/**
	 * Opens a one-choice confirm dialog sized like this one, with the current date string as its
	 * message. Its result goes to DeleteConfirmListener, which deletes the file for selectedId, so
	 * selectedId must be set first.
	 */
	private void showConfirmDeleteDialog()
	{
		AppUtils.log(3, "STARTING: StartDialogConfirmDelete", this.context);
        
		try
		{
			final String message = AppUtils.getDateString(form, 0, true, false);
        	LinkedHashMap choices = new LinkedHashMap();
			choices.put(1, "Yes, Confirm Delete");
			
			ChoiceDialog confirmDialog = new ChoiceDialog(context, message, new DeleteConfirmListener(this), choices, false);
			confirmDialog.width = this.width;
			confirmDialog.height = this.height;
			confirmDialog.title = "Confirm Delete Audio Record File";
			confirmDialog.description = "If deleted, audio file cannot be recovered.";
			confirmDialog.theme = this.form;
			confirmDialog.closeable = true;
			confirmDialog.show();
		}
		catch(Exception e)
		{
			AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context); 
			e.printStackTrace();
		}		
	}
   
    final void onDeleteRequested(int buttonId)
    {
    	AppUtils.log(3, "STARTING: DeleteListener", this.context);
		
		// Delete ids run from 2000 and play ids from 1000, and both advance together for every row
		// built. Subtracting 1000 therefore gives the play id of the same row, which is the key
		// into audioFileNames.
		int rowIndex = buttonId - 1000; 
		
		try
    	{	
	        this.selectedId = rowIndex;
	        
	        // Only the row is recorded. No confirm dialog is opened here, so nothing is deleted.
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.width * 90 / 100, ViewGroup.LayoutParams.WRAP_CONTENT); 
            LinearLayout layout = new LinearLayout(this.context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            layout.setBackgroundColor(this.form.backgroundColor);
            layout.setGravity(Gravity.LEFT);

            // Must run before setContentView at the end of this method, because the platform
            // accepts window features only before content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Add a textview title
            layout.addView(AppUtils.createTitleBar(this.context, this.form, this.title, this.width, 90, false, false));

            // Add spacer
            layout.addView(AppUtils.createSpacer(this.context, 10, 10));

            // Description row
            int paddingLeft = 35;
            int paddingTop = 5;
            int paddingRight = 10;
            int paddingBottom = 5;
            
            LinearLayout row = new LinearLayout(this.context);
           	row.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
           	row.setOrientation(LinearLayout.HORIZONTAL);
       		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       	    row.setLayoutParams(params);

       	    TextView descriptionText = new TextView(this.context);
       	    descriptionText.setGravity(Gravity.LEFT);
           	descriptionText.setTextColor(this.form.textColor);
           	descriptionText.setText(Html.fromHtml("<big>" + this.description + "</big>"));
              
           	row.addView(descriptionText);
            layout.addView(row);
            
            //Add spacer
			layout.addView(AppUtils.createSpacer(this.context, 15, 15));
			
			// One row per audio record: play button, time range and length, delete button
			int playId = 1000;
			int deleteId = 2000;
			
			DbHelper dbHelper = new DbHelper(this.context);
	        dbHelper.openDataBase(this.context);
			// Lists only recordings for the form's current page and survey, earliest start first;
			// the ids are concatenated into the SQL text.
			String query = "SELECT mediaid,filename,starttime,endtime from tblsurveymedia where pageindex='" + this.form.pageIndex + "' and subjectvisitsurveyid='" + this.form.subjectVisitSurveyId + "' order by starttime;";
			Cursor cursor = dbHelper.runQuery(query);		
			// An empty result builds no rows, leaving only the description and the close button.
			if(cursor.moveToFirst())
			{
				do
				{	
					String mediaid = cursor.getString(0);
					String filename = cursor.getString(1);
					String starttime = cursor.getString(2);
					String endtime = cursor.getString(3);
					
					// Rows without a start or end time are skipped before any id is used, so
					// neither counter advances for them.
					if(AppUtils.hasValue(starttime) && AppUtils.hasValue(endtime))
					{					
						boolean tooShort = false;
						
						row = AppUtils.createLayout(this.context, "hor", 0, 0, Gravity.LEFT, 0, 0);
						row.setPadding(50,0,0,0);
						
						LinearLayout column = AppUtils.createLayout(this.context, "vert", 120, 0, Gravity.CENTER, 0, 0);
							column.addView(AppUtils.createSpacer(this.context, 10, 10));
							
							// The file name is mapped before the row is known to be long enough,
							// so hidden short rows still take ids and map entries.
							this.audioFileNames.put(playId, filename);
							Button playButton = AppUtils.createButton(this.context, 120, 60, playId, "", true, true, true);
							playId += 1;		
							playButton.setOnClickListener(new AudioButtonListener(this));
							playButton.setBackgroundResource(R.drawable.audiorecord_playback);
							column.addView(playButton);
		
						row.addView(column);
						
						//h spacer
						row.addView(AppUtils.createSpacer(this.context, 25, 25));
						
						//add vert ll w/ time info
						column = AppUtils.createLayout(this.context, "vert", 0, 0, Gravity.CENTER, 0, 0);			
						
							String startText = AppUtils.formatDateTime(starttime, false, true, false);
							String endText = AppUtils.formatDateTime(endtime, true, true, false);
							// Non-breaking spaces keep the gap around "to" when the HTML is
							// parsed.
							String timerange = startText + "&nbsp;&nbsp;&nbsp;to&nbsp;&nbsp;&nbsp;" + endText; 
			
							TextView timeLabel = new TextView(this.context);
							timeLabel.setText(Html.fromHtml("<b>" + timerange + "</b>"));
							
							column.addView(timeLabel);
								
							// Without two valid dates the length line is left out and tooShort
							// stays false, so the row is still shown.
							if(AppUtils.isValidDate(starttime) && AppUtils.isValidDate(endtime))
							{
								StringBuilder lengthText = new StringBuilder();
								try
								{
									Date startDate = AppUtils.parseDate(context, starttime);
									Date endDate = AppUtils.parseDate(context, endtime);
										
									long endMillis = endDate.getTime();
									long startMillis = startDate.getTime();
										
									// Whole seconds, any part second rounding up. E.g. 3,500 ms
									// gives 4, under 5, so too short.
									long seconds = (endMillis - startMillis + 999)/1000;
									
									// Under five whole seconds, the row is left out of the layout
									// below, but its buttons and map entry are still created.
									if(seconds < 5){ tooShort = true; }
									
									try
									{
										// E.g. 3725 seconds give 1 hour 2 min 5 sec. Zero parts are
										// left out, and hours wrap at 24, so 90000 s shows as 1
										// hour.
										long second = (seconds) % 60;
							            long minute = (seconds / 60) % 60;
							            if(minute >= 60){ minute %= 60; }
							            long hour = (seconds / 60) / 60;
							            if(hour >= 24) { hour %= 24; }
						
							            if(hour > 0)
							            {
							            	if(hour ==1){ lengthText.append("1 hour"); }
							            	else{ lengthText.append(String.valueOf(hour)); lengthText.append(" hours"); }
							            }
								        if(minute > 0)
								        {
								        	// Each part starts with a space and the text is
								        	// trimmed below, so 65 seconds reads "1 min 5 sec".
								        	lengthText.append(" " + minute + " min");
								        }
							            if(second > 0) 
							            { 
							            	lengthText.append(" " + second + " sec"); 
							            }
									}
									catch(Exception extime)
							  		{
							  			AppUtils.log(3, "extime: " + extime.toString(), this.context);
							  			// On failure the exception text takes the place of the
							  			// time in the length line.
							  			lengthText.append(extime.toString());
							  		}
								}
								catch(Exception e3)
								{
							  		AppUtils.log(3, "extime: " + e3.toString(), this.context);
							  		lengthText.append(e3.toString());
								}
							    
							    TextView lengthLabel = new TextView(this.context);
								// Trim drops the leading space when no hour part was written; a
								// zero length gives just "Length: ".
								lengthLabel.setText(Html.fromHtml("Length: " + lengthText.toString().trim()));
				
								column.addView(lengthLabel);
							}
							
					   row.addView(column);
						
					   row.addView(AppUtils.createSpacer(this.context, 25, 25));
					   
					   column = AppUtils.createLayout(this.context, "vert", 120, 0, Gravity.CENTER, 0, 0);
							column.addView(AppUtils.createSpacer(this.context, 10, 10));
								
							Button deleteButton = AppUtils.createButton(this.context, 120, 60, deleteId, "", true, true, true);
								deleteId += 1;		
								deleteButton.setOnClickListener(new AudioButtonListener(this));
								deleteButton.setBackgroundResource(R.drawable.audiorecord_delete);
							
							column.addView(deleteButton);
						
					   row.addView(column);
					   
					   // Only rows of at least five seconds, or rows without two valid dates, are
					   // added along with their spacer.
					   if(!tooShort)
					   {
						   layout.addView(row);
					
						   layout.addView(AppUtils.createSpacer(this.context, 25, 25));
					   }
					}
					
				} while(cursor.moveToNext());
			}
			// Cursor and database are closed once every row has been read.
			cursor.close();
			dbHelper.closeDataBase();	
			
			//Add spacer
			layout.addView(AppUtils.createSpacer(this.context, 15, 15));
			
			
			// Close button
			LinearLayout closeRow = new LinearLayout(this.context);
				closeRow.setPadding(100,10,0,10);
				closeRow.setOrientation(LinearLayout.HORIZONTAL);
				closeRow.setGravity(Gravity.CENTER);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			closeRow.setLayoutParams(params);

				Button closeButton = new Button(this.context);
				closeButton.setGravity(Gravity.CENTER); 
				closeButton.setText(AppUtils.formatButtonText("Close", AppUtils.playbackCloseLarge, AppUtils.playbackCloseBold, true));
				closeButton.setTextColor(Color.BLUE);
				closeButton.setWidth(AppUtils.percentOf(this.width, 15));
				// Close sends "[OK]" to the listener and dismisses the dialog through
				// DialogOkListener.
				closeButton.setOnClickListener(new DialogOkListener(this));
				
        closeRow.addView(closeButton); 

        layout.addView(closeRow);

        layout.addView(AppUtils.createSpacer(this.context, 50, 50));

        // The scroll view lets a long list of rows fit inside the dialog.
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.addView(layout);

        setContentView(scrollView);
        }
        catch(Exception e)
        {
        	// Any failure while building leaves the content unset and is only logged.
        	AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
          e.printStackTrace();
        }
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	boolean handled = true;

    	    // Back, Home and Call return false, leaving them unhandled here; every other key is
    	    // consumed by returning true without calling the superclass.
    	    if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL)
        	{
        		handled = false;
        	}
    	
        if(handled == false)
        {
            return false;
        }
        else
        {
            return true;
        }   
    }

}
