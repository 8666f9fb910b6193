/*
 * Handles clicks on the per-recording buttons of AudioPlaybackDialog, telling play from delete by
 * view id alone. Ids from 2000 up go to the dialog's onDeleteRequested. Lower ids are play ids:
 * each is looked up in the dialog's audioFileNames map to find the file under the visit's audio
 * directory, and that path is passed to the dialog's listener before the dialog closes. Any
 * exception is logged and swallowed, so a failed click leaves the dialog open.
 */
package com.quanolin.form;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

// Play (1000+) or Delete (2000+) button clicked in AudioPlaybackDialog; plays file via listener or hands the delete id to the dialog.
class AudioButtonListener implements View.OnClickListener
{
	final AudioPlaybackDialog dialog;
	
	AudioButtonListener(AudioPlaybackDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
    {
		AppUtils.log(3, "STARTING: ButtonListener", this.dialog.context);
		try
		{
			int id = v.getId();
			
			// Play ids start at 1000 and delete ids at 2000, one of each per row, so this split
			// holds while a list has fewer than 1000 rows.
			if(id >= 2000)
			{
	        	dialog.onDeleteRequested(id);
			}
			else
			{			
		        Button playButton = this.dialog.findViewById(id);
		        playButton.setBackgroundDrawable(this.dialog.context.getResources().getDrawable(R.drawable.audiorecord_playback_pressed));
		    	
		        // Keys are play ids boxed as Integer, so id 1001 gives the file name of the second
		        // row that was built.
		        String fileName = (String)this.dialog.audioFileNames.get(id);

				// Builds
				// main/STUDY_<studyId>/SITE_<siteId>/SUBJECT_<subjectId>/SV_<subjectVisitId>/audio
				// under the app path, creating the main and audio directories on the way.
				// DeleteConfirmListener builds the same path, so the two must change together.
				String visitDir = AppUtils.getAppPath(this.dialog.context) + "/main"; AppUtils.makeDirs(this.dialog.context, visitDir);
				visitDir += "/STUDY_" + this.dialog.form.studyId; 
				visitDir += "/SITE_" + this.dialog.form.siteId;
				visitDir += "/SUBJECT_" + this.dialog.form.subjectId;
				visitDir += "/SV_" + this.dialog.form.subjectVisitId;
				String audioDir = visitDir + "/audio"; AppUtils.makeDirs(this.dialog.context, audioDir);
		        
		        String path = audioDir + "/" + fileName;	
		        File file = new File(path);
				file.setReadable(true);
		
		        // Only an existing file is handed on; otherwise a toast is shown and the dialog
		        // stays open.
		        if(file.exists())
		        {
		        	AppUtils.log(3, "starting readylistener", this.dialog.context);
		        	// The listener receives the full file path, and the dialog is dismissed only
		        	// after the listener returns.
		        	this.dialog.listener.onResult(path);
		        	this.dialog.dismiss();
		        }
		        else
		        {
		        	Toast.makeText(this.dialog.context, "file not on device", Toast.LENGTH_SHORT).show();
		        }
			}
		}
        catch (Exception e) {  
        	AppUtils.log(3, "EXCEPTION: " + e.toString(), this.dialog.context);
        	e.printStackTrace();
        }
    }
}
