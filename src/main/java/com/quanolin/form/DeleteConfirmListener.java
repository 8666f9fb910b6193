/*
 * Acts on the answer from the confirm-delete dialog, where any result other than "[CANCEL]" counts
 * as confirmation. It looks up the file name stored for the dialog's selectedId in audioFileNames
 * and rebuilds the same audio path that AudioButtonListener plays from. If the file exists, it
 * deletes the file, removes its tblsurveymedia rows and sends "[RELOAD]" before dismissing the
 * dialog.
 */
package com.quanolin.form;

import android.widget.Toast;

import java.io.File;

// Confirm delete clicked in confirm delete dialog; if confirmed, deletes audio file and DB record.
class DeleteConfirmListener implements ChoiceCallback
{
	final AudioPlaybackDialog dialog;
	
	DeleteConfirmListener(AudioPlaybackDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onResult(String result)
	{
		AppUtils.log(3, "STARTING: OnReadyListenerForDialogConfirmDelete", this.dialog.context);
			try
			{
				// Cancel does nothing, leaving the playback dialog open.
				if(!result.equals("[CANCEL]"))
				{
						String fileName = (String)this.dialog.audioFileNames.get(this.dialog.selectedId);

						String visitDir = AppUtils.getAppPath(this.dialog.context) + "/main"; AppUtils.makeDirs(this.dialog.context, visitDir);
						visitDir += "/STUDY_" + this.dialog.form.studyId; 
						visitDir += "/SITE_" + this.dialog.form.siteId;
						visitDir += "/SUBJECT_" + this.dialog.form.subjectId;
						visitDir += "/SV_" + this.dialog.form.subjectVisitId;
						String audioDir = visitDir + "/audio"; AppUtils.makeDirs(this.dialog.context, audioDir);
						
						String path = audioDir + "/" + fileName;
			        	
				        File file = new File(path);
						if (file.exists())
						{
							file.delete();
							// Single quotes are doubled for the SQL literal, so a'b.wav is matched
							// as 'a''b.wav'. Every row with that file name is deleted.
							String query = "delete from tblsurveymedia where filename='" + fileName.replace("'", "''") + "';";
							AppUtils.runSql(query, this.dialog.context, true);	
							this.dialog.listener.onResult("[RELOAD]"); this.dialog.dismiss();
				        }
						else
						{
							// A missing file is only logged, and the database row and the dialog
							// are left as they are.
							AppUtils.log(3, "EXCEPTION in a.OnReadyListenerForDialogConfirmDelete", this.dialog.context);
						}
					}
			}
      catch (Exception e) 
      {  
    	  AppUtils.log(3, "EXCEPTION: " + e.toString(), this.dialog.context);
    	  e.printStackTrace();
    	  // Any exception is logged and also reported in a long toast.
    	  Toast.makeText(this.dialog.context, "EXCEPTION IO, could not delete", Toast.LENGTH_LONG).show();
      }
	}
}
