/*
 * Builds an Android header bar for the form screen and routes its button presses to the hosting
 * Default activity. newInstance stores the width, title, menu and action labels and a hide flag in
 * static fields, which onCreateView reads to lay out a title and numbered menu and action buttons.
 * On the SVSNEW screen it also adds drawing, playback, seek and record controls with fixed ids.
 * Every click goes through buttonHit, which filters presses and starts a thread whose run posts to
 * buttonActionHandler, so headerAction is called on the handler's thread with the pressed label or
 * id. Exit paths turn the command field into appState values before asking the activity to save,
 * and one static MediaPlayer plus a self-rescheduling Runnable keep the seekbar in step with
 * playback.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Acts as its own seekbar listener and as the Runnable that buttonHit starts on a new thread.
 */
public class HeaderFragment2 extends Fragment implements SeekBar.OnSeekBarChangeListener, Runnable
{		
	/**
	 * Static, so one player is shared by every instance of this fragment; stopAudio releases it
	 * and sets it to null, and playAudio, progressUpdater, buttonActionHandler and
	 * onStopTrackingTouch all read it.
	 */
	static MediaPlayer player;
	
	/**
	 * Id of the latest accepted press. buttonActionHandler reads it, together with buttonIndex,
	 * only when its message arrives, so a later press made before then replaces both.
	 */
	int buttonId = 0;
	/**
	 * Exit code as text, parsed by saveAndLeaveForm as 101, 102 or 103, with empty read as 101. It
	 * keeps its value between calls until sendSignalForSaveClose or continueToExit replaces it.
	 */
	private String command = "";
	/**
	 * buttonId minus 200 gives the position of a menu or action label. A fixed control id such as
	 * 300013 gives 299813, which lies beyond any label list.
	 */
	int buttonIndex = 0;
	
	//when an update save occurs, need kiosk mode restored
	boolean kioskExitMenu = false;

	/**
	 * Playback position and length in milliseconds from MediaPlayer; duration also becomes the
	 * seekbar maximum, so seekbar progress is in milliseconds too.
	 */
	double position = 0.0;
	double duration= 0.0;
	
	/**
	 * Last seekbar value, used by onStopTrackingTouch as the seek target.
	 */
	private double seekProgress = 0.0;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment; progressUpdater runs through it.
	 */
	Handler handler = new Handler();
    	
	/**
	 * These statics are written by newInstance and read in onCreateView and buttonActionHandler,
	 * so the most recent newInstance call decides the header of every instance.
	 */
	private static int width = 0;
	private static String title;
	static String actionItems;
	static String menuItems;
	private static String hideHeader;
    	
	/**
	 * Fills the statics before construction, because onCreateView reads title and hideHeader with
	 * no null check; a null title or hideHeader makes it throw.
	 */
	static HeaderFragment2 newInstance(int newWidth, String newTitle, String newActionItems, String newMenuItems, String newHideHeader)     		
	{
		width = newWidth;
		title = newTitle;
		actionItems = newActionItems;
		menuItems = newMenuItems;
		hideHeader = newHideHeader;

		return new HeaderFragment2();
	}
    	
	/**
	 * Display size taken in onCreateView: the height sets the header height and the width sets the
	 * seek panel width.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Application context set in onCreateView and used for logging, toasts and views; it is null
	 * until onCreateView runs.
	 */
	Context context;    	

	/**
	 * Gate for every header press. While exitStage is above zero, each press only lowers it by one
	 * and does nothing else, so exitStage 2 swallows the next two presses.
	 */
	final void buttonHit(int pressedId, int commandCode, String whoami, boolean evenIfDimmed)
	{
		AppUtils.log(3, "ButtonHit, whoami: "+whoami, context);
    		
		try 
		{ 
			if (((Default)getActivity()).exitStage > 0) ((Default)getActivity()).exitStage = ((Default)getActivity()).exitStage - 1;
			else
			{
				// Presses on a dimmed screen are dropped unless the caller passes evenIfDimmed, as
				// sendSignalForSaveClose does so a save can still go through.
				if (((Default)getActivity()).screenDimmed == true && evenIfDimmed == false)
				{
					AppUtils.log(3, "buttonhit.screen is dim, abort", context);
				}
				else
				{
					buttonId = pressedId;
					// Menu ids start at 200, so the first menu button gives index 0.
					buttonIndex = buttonId-200;
    	    		
					// The record button at 300010 is not reported to the activity as a press;
					// every other accepted press is.
					if (buttonId != 300010) ((Default)getActivity()).registerButtonPress("buttonhit");
    	    		
					//the actual work is posted back to buttonActionHandler from run()
					new Thread(this).start();
				}
			}
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Maps the command field onto appState and then hands off to the activity to save. The button
	 * text is only logged. Command "103" sets both screens to VISITSCHEDULE, hides the left panel
	 * and picks SVSSAVEKIOSK. "102" leaves the screens alone, sets print-on-submit and picks
	 * SVSSAVE. An empty command acts as 101. A non-numeric command throws in the parse, which is
	 * caught and logged with no appState change.
	 */
	private void saveAndLeaveForm(String buttonText, String whoami)
	{
		AppUtils.log(1, "STARTING: LEAVEHEAVYMODE, hitbutton: "+buttonText+", runcommand: "+command+", whoami: "+whoami, context);
    		
		try 
		{ 
			//an empty command falls back to 101
			int exitCommand = Integer.parseInt(!AppUtils.hasValue(command) ? String.valueOf(101) : command);
    			
			AppUtils.log(3, "LeaveHeavyMode.whattodo: "+exitCommand, context);
			if (exitCommand == 101 || exitCommand == 103)
			{
				((Default)getActivity()).appState.leftPanel = "HIDELEFT";
				if (((Default)getActivity()).appState.kioskMode)
				{
					((Default)getActivity()).appState.leftPanel = "HIDELEFT";  //hide panel
				}
				((Default)getActivity()).appState.nextScreen = "VISITSCHEDULE";
				((Default)getActivity()).appState.currentScreen = "VISITSCHEDULE";
			}
    			
			//also print
			if (exitCommand == 102)
			{
				((Default)getActivity()).appState.submitAction = "XWHATTODO_PRINTONSUBMIT";
			}
			else
			{
				((Default)getActivity()).appState.submitAction = "";
			}

			if (exitCommand == 103)
			{
				((Default)getActivity()).appState.saveAction = "SVSSAVEKIOSK";
			}
			else
			{
				((Default)getActivity()).appState.saveAction = "SVSSAVE";
			}
    				
			if (((Default)getActivity()).appState.kioskMode)
			{
				((Default)getActivity()).appState.leftPanel = "HIDELEFT";  //hide panel
			}
    				
			if (((Default)getActivity()).appState.saveAction.length() > 0)
			{
				((Default)getActivity()).showProgressWithThread(false);
			}
			else
			{
				((Default)getActivity()).saveAndRefresh(false);
			}
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Exit path after the saved prompt. An aborted new subject is cleared first, so the check does
	 * not fire again, and the app returns to the subject list. Otherwise the form is saved and
	 * left using the current command, which outside the kiosk menu is whatever was stored last.
	 */
	final void continueToExit()
	{
		AppUtils.log(3, "STARTING: ContinueToExitFromDataIsSavedPrompt", context);
        	
		try 
		{ 
			if (AppUtils.isNewSubjectAborted(context, ((Default)getActivity()).appState))
			{
				AppUtils.log(3, "yheader.OnReadyListenerForKeyboardYesNo.discard aborted new subject", context);
    	    			
				AppUtils.clearNewSubjectAbort(context, ((Default)getActivity()).appState);
    	    			
				((Default)getActivity()).appState.leftPanel = "SUBJECTLIST";
    	    		
				if (((Default)getActivity()).appState.singleFormMode)
				{
					((Default)getActivity()).appState.leftPanel = "HIDELEFT";
				}
    	    		
				((Default)getActivity()).appState.nextScreen = "SUBJECTLIST";
				((Default)getActivity()).appState.currentScreen = "SUBJECTLIST";
    	    				
				((Default)getActivity()).saveAndRefresh(false);
			}
			else
			{
				AppUtils.log(3, "yheader.OnReadyListenerForKeyboardYesNo.pass ok", context);
    	    			
				AppUtils.log(2, "pass ok", context);
    	    			    	    			
				// kioskExitMenu is set in onCreateView only when the kiosk menu replaced the
				// normal one, so exiting from that header always saves with 103.
				if (kioskExitMenu)
				{
					command = String.valueOf(103);
				}
				saveAndLeaveForm("", "OnReadyListenerForKeyboardYesNo");
			}
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION170816a: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    		
	/**
	 * Toggles recording through the activity: it stops when recording and starts otherwise. If
	 * recordAction reports failure either way, recording is forced to false and a toast is shown;
	 * the icon is refreshed in both outcomes.
	 */
	final void updateAudioRecording()
	{
		AppUtils.log(3, "STARTING: AudioController, default.recording: " + ((Default)getActivity()).recording, context);
    			
		try 
		{ 
			if (((Default)getActivity()).recording == true)
			{
				if (((Default)getActivity()).recordAction(false) == false)
				{
					((Default)getActivity()).recording = false;
					Toast.makeText(context, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if (((Default)getActivity()).recordAction(true) == false)
				{
					((Default)getActivity()).recording = false;
					Toast.makeText(context, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
				}
			}
    				
			updateAudioIcon(false);
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Refreshes the eraser background from eraserActive. The button only exists when onCreateView
	 * added drawing tools; without it findViewById gives null, and the resulting exception is
	 * caught and logged.
	 */
	protected void updateEraserIcon()
	{
		AppUtils.log(3, "STARTING: UpdateEraserIcon", context);
		try 
		{ 
			Button eraser = (Button)getActivity().findViewById(300013);	    	
    	    	
			if (((Default)getActivity()).appState.eraserActive)
			{
				eraser.setBackgroundResource(R.drawable.header_erase_invert);
			}
			else
			{
				eraser.setBackgroundResource(R.drawable.header_erase);
			}
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Saves the offline instance only when canSaveInstance allows it. saveStatus is stored before
	 * markInstance and moveInstance run, and then the activity adds a new visit; when saving is
	 * not allowed nothing changes.
	 */
	public void saveWithStatus(String status)
	{
		try
		{
			//go ahead and save the offline instance
			if (AppUtils.canSaveInstance(context, ((Default)getActivity()).appState))
			{ 
				((Default)getActivity()).appState.saveStatus = status;  //for use in save worker
        			
				AppUtils.markInstance(context, ((Default)getActivity()).appState, status);
        		
				AppUtils.moveInstance(context, ((Default)getActivity()).appState);
				((Default)getActivity()).addNewVisit();
			}
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Saves and closes from outside the header. It presses id 200 with evenIfDimmed true, so only
	 * exitStage can still stop it. In buttonActionHandler that id becomes index 0: the first
	 * non-empty menu or action label, or "200" when there are none. The stored command is what
	 * saveAndLeaveForm later parses.
	 */
	public void sendSignalForSaveClose(String action, String whoami)
	{
		AppUtils.log(3, "YHeader.SendSignalForSaveClose.whoami: "+whoami, context);
    	
		try
		{
			if (String.valueOf(103).equals(action))
			{
				AppUtils.log(3, "YHeader.SendSignalForSaveClose has received a saveclose with kiosk exit flag", context);
			}
    	
			// command is stored before parsing, so a non-numeric action is kept even though the
			// parse below throws and buttonHit is skipped.
			command = action;
			buttonHit(200, Integer.parseInt(command), "sendsignalforsaveclose"+"."+whoami, true);
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Sets the record button icon. The button is absent off the SVSNEW screen, when audio is off
	 * or when kiosk is enabled; the null lookup then throws, and that exception is logged at level
	 * 2.
	 */
	public void updateAudioIcon(boolean forceOff)
	{
		try
		{
			Button record = (Button)getActivity().findViewById(300010);
    			
			// forceOff shows the off icon even while recording is still flagged.
			if (((Default)getActivity()).recording && forceOff == false)
			{
				record.setBackgroundResource(R.drawable.audiorecord_alert_on);
			}
			else
			{
				record.setBackgroundResource(R.drawable.audiorecord_alert_off);
			}
		}
		catch (Exception ex)
		{
			AppUtils.log(2, "planned EXCEPTION: " + ex.toString(), context);
		}
	}
    	
	/**
	 * Chooses one of three exit routes. escapeState 1 is reset and the form is saved and left at
	 * once; in single form mode on the home form the app exits; anything else goes through
	 * continueToExit.
	 */
	protected void handleEscape()
	{
		try 
		{ 
			if (((Default)getActivity()).appState.escapeState == 1)
			{
				AppUtils.log(3, "escape A", context);
    	            		
				((Default)getActivity()).appState.escapeState = 0;
				saveAndLeaveForm("", "prompttoleaveheavymode");
			}
			else if (((Default)getActivity()).appState.singleFormMode && ((Default)getActivity()).appState.currentForm.equals(AppUtils.getHomeScreen(context, ((Default)getActivity()).appState)))
			{	    				    	
				((Default)getActivity()).properExit();
			}
			else
			{
				continueToExit();
			}    
		}
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
    	
	/**
	 * Plays appState.audioFile from the start. prepare runs synchronously, so a bad path throws
	 * before start and is only logged. If the seek views were never built, the lookup fails after
	 * start, so the audio plays with no visible progress and no polling.
	 */
	public void playAudio()
	{
		AppUtils.log(3, "STARTING: PlayAudioFileLoadedInMySettings", context);
		try 
		{ 
			AppUtils.log(3, "need to play: "+((Default)getActivity()).appState.audioFile, context);

			String filename = ((Default)getActivity()).appState.audioFile;
    	    	
			// Releases any earlier player first, so the static field never holds two.
			stopAudio();
    	         	
			player = new MediaPlayer();
    			
			player.setDataSource(filename);
			player.prepare();
			player.start();
    	         	
			duration = player.getDuration();
    	    		
			SeekBar seekbar = (SeekBar)getActivity().findViewById(300015);
			LinearLayout seekPanel = (LinearLayout)getActivity().findViewById(300016);
    			
			seekPanel.setVisibility(View.VISIBLE);
    	    		    		
			// Duration is in milliseconds, so a 90 second file gives a maximum of 90000 and
			// progress values can be passed straight to seekTo.
			seekbar.setMax((int) duration);
			seekbar.setClickable(true);
    			
			position = player.getCurrentPosition();
			seekbar.setProgress((int)position);
    			
			// The first update runs after 100 ms. After that progressUpdater schedules itself
			// every 50 ms; a loop left from an earlier play is taken off first.
			handler.removeCallbacks(progressUpdater);
			handler.postDelayed(progressUpdater, 100);
		} 
		catch (Exception ex)
		{
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}	
	}
    		
	/**
	 * Stops and releases the static player. With no player it returns at once, so repeated calls
	 * do nothing more.
	 */
	public void stopAudio()
	{ 
		AppUtils.log(3, "STARTING: SafeKillMP", context);
		try 
		{ 
			if (player == null) return;
    		
			player.stop();
			player.release();
			player = null;
		}
		catch (Exception ex)
		{
			// A failed stop still releases the player and switches the record icon to off.
			player.release();
			player = null;
			updateAudioIcon(true);
	    		
			//it may have not actually started, which is fine
			AppUtils.log(2, "planned exception killing the mp", context);
		}	
	}
        		
	/**
	 * Copies the playback position into the seekbar; with the 50 ms delay that is about twenty
	 * updates a second.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		public void run()
		{
			// Reschedules before touching views, so the loop keeps running while there is a player
			// and the fragment is attached; playAudio starts it again. While the user holds the
			// seekbar it only skips the update.
			if (player == null || getActivity() == null) return;
			handler.postDelayed(progressUpdater, 50);
			SeekBar seekbar = (SeekBar)getActivity().findViewById(300015);
			if (!seekbar.isPressed())
				seekbar.setProgress(player.getCurrentPosition());
		}
	};
    		
	/**
	 * Built on the fragment's constructing thread, so headerAction and the view changes run there
	 * and not on the worker thread started by buttonHit.
	 */
	private Handler buttonActionHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The pressed button's action: a menu item or action by its label (menu items take
			// the first ids), the fixed-id buttons by their id.
			java.util.ArrayList<String> labels = new java.util.ArrayList<String>();
			// Labels are rebuilt from the statics on each message, in the order onCreateView
			// numbered them: menu items first, then actions. With menuItems "Save|Close" and
			// actionItems "Help" the list is [Save, Close, Help], so id 202 gives index 2 and
			// "Help". Empty menuItems leave a leading empty entry, which is skipped.
			for (String item : (menuItems + "|" + actionItems).split("\\|"))
				if (item.length() > 0) labels.add(item);
			((Default)getActivity()).headerAction(buttonIndex >= 0 && buttonIndex < labels.size() ? labels.get(buttonIndex) : String.valueOf(buttonId), HeaderFragment2.this);
			if (player!=null)
			{
				SeekBar seekbar = (SeekBar)getActivity().findViewById(300015);
				seekbar.setProgress(player.getCurrentPosition());
			}
		}
	};
    		
	/**
	 * Runs on the thread started by buttonHit and only sends an empty message, leaving all the
	 * work to buttonActionHandler.
	 */
	public void run()
	{
		buttonActionHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Asks the activity to start its background task once the host activity has been created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	        
		((Default)getActivity()).startBackgroundTask();
	}
    	
	/**
	 * Builds the header in code. With hideHeader "1" it returns an empty row with no layout size;
	 * otherwise it adds the menu buttons, the title, optional form tools and the action buttons,
	 * left to right.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   
	{
		context = getActivity().getApplicationContext();
            
		Display display = getActivity().getWindowManager().getDefaultDisplay();
 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
        
		LinearLayout headerRow = new LinearLayout(context);
		headerRow.setId(300004);
		if (((Default)getActivity()).appState.kioskMode)
		{
			headerRow.setOrientation(LinearLayout.HORIZONTAL);
		}
		else
		{
			headerRow.setOrientation(LinearLayout.HORIZONTAL);
		}
    		
		if (!hideHeader.equals("1"))
		{
			headerRow.setGravity(Gravity.TOP | Gravity.LEFT);
			int headerHeight = AppUtils.percentOf(screenHeight, 10);

			//REMOVE BUTTONS AS NEEDED
			boolean showFormTools = false;
			String kioskEnabled = "";
			// Form tools and the kiosk setting are only looked up on the SVSNEW screen; elsewhere
			// kioskEnabled stays empty, and every check on it treats kiosk as off.
			if (((Default)getActivity()).appState.currentScreen.equals("SVSNEW"))
			{
				showFormTools = true;
				kioskEnabled = AppUtils.getKioskEnabled(context, ((Default)getActivity()).appState);
			}
    		
			// Reset on each build, so continueToExit only forces 103 while this header shows the
			// kiosk menu.
			kioskExitMenu = false;
    			
			if (showFormTools)
			{
				String passwordProtected = AppUtils.getFormSetting(context, ((Default)getActivity()).appState, ((Default)getActivity()).appState.currentProfile, "passwordprotected");
				String formStatus = AppUtils.getFormSetting(context, ((Default)getActivity()).appState, ((Default)getActivity()).appState.currentForm, "status");
    				
				// A password-protected profile on a form whose status is not "1" swaps the menu
				// for a single kiosk exit item. Because the statics are overwritten, later headers
				// and buttonActionHandler see that menu too.
				if (passwordProtected.equals("1") && !formStatus.equals("1"))
				{
					menuItems = "Leave Kiosk Mode";
					if (!((Default)getActivity()).appState.showActions)
					{
						actionItems = "";
					}
    					
					kioskExitMenu = true;
				}
			}
    			
			if (showFormTools)
			{
				// Access level 0 always hides the tools, and 75 hides them unless kiosk is
				// enabled; other levels keep them.
				int accessLevel = AppUtils.getAccessLevel(context, ((Default)getActivity()).appState);
    	
				if (accessLevel == 0) showFormTools = false;
				if (accessLevel == 75 && !kioskEnabled.equals("1")) showFormTools = false;
			}
    			
			headerRow.setLayoutParams(new LinearLayout.LayoutParams(width, headerHeight));
        	
			if (((Default)getActivity()).appState != null)
			{
				headerRow.setBackgroundColor(((Default)getActivity()).appState.headerColor);
			}
			else
			{
				headerRow.setBackgroundColor(Color.rgb(128,128,128));
			}
    
			// Menu buttons and then action buttons take ids from 200 upward in creation order,
			// which is how buttonActionHandler finds their labels. The fixed control ids from
			// 300010 sit far above that range.
			int nextButtonId = 200;
    	
			LinearLayout titleRow = new LinearLayout(context);
			titleRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, headerHeight));
        	
			titleRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);   //19
        
			if (menuItems.length() > 0)
			{
				String menuList[] = menuItems.split("\\|");
            		
				for (String itemText: menuList)
				{
					int menuButtonWidth = 0;
    	
					LinearLayout menuCell = AppUtils.createLayout(context, "hor", menuButtonWidth, 0, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0);

					Button menuButton = AppUtils.createButton(context, menuButtonWidth, 0, nextButtonId++, itemText, false, false, false);
                		
					if (((Default)getActivity()).appState.buttonBackground > 0)
					{
						menuButton.setBackground(context.getResources().getDrawable (((Default)getActivity()).appState.buttonBackground));
					}
					// add button to header
					menuButton.setTextColor(((Default)getActivity()).appState.buttonTextColor);
                		
					menuButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							buttonHit(view.getId(), 0, "yheader", false);	 
						}
					});
            			
					// A hidden Close button keeps its id and its place in the label list, so the
					// numbering of the later buttons does not shift.
					if (itemText.contains("Close") || itemText.contains("Fermer"))
					{
						String hideClose = AppUtils.getSetting(context, ((Default)getActivity()).appState, "hideclose", "YHeader.onCreateView", false);
                					
						AppUtils.log(3, "testing for hideclose: "+hideClose, context);
            			
						if (hideClose.equals("1"))
						{
							menuButton.setVisibility(View.GONE);
						}
					}
    				
					menuButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							buttonHit(view.getId(), 0, "yheader", false);	 
						}
					});
                		
					menuCell.addView(menuButton);
                		
					titleRow.addView(menuCell);
				}
			}
                
			LinearLayout titleCell = AppUtils.createLayout(context, "hor", 0, headerHeight, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0);
                
			Button titleButton;
			// Titles longer than 25 characters pass false instead of true as the sixth
			// createButton argument.
			if (title.length() > 25)
			{
				titleButton = AppUtils.createButton(context, 0, 0, 0, title, false, false, false);
			}
			else
			{
				titleButton = AppUtils.createButton(context, 0, 0, 0, title, false, true, false);
			}
    					
			titleButton.setBackgroundDrawable(null);
			titleButton.setTextColor(Color.WHITE);
			titleButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                
			// In kiosk mode the title has no leading spacer; otherwise a 25 by 25 spacer comes
			// before it.
			if (((Default)getActivity()).appState.kioskMode)
			{
				titleCell.addView(titleButton);
				titleRow.addView(titleCell);
				headerRow.addView(titleRow);
			}
			else
			{
				titleRow.addView(AppUtils.createSpacer(context, 25, 25));
                
				titleCell.addView(titleButton);
                
				titleRow.addView(titleCell);
                		
				headerRow.addView(titleRow);
			}
    		    
			// Right-aligned panel filling the rest of the row. Eraser, undo, playback, seek,
			// record and action controls are appended to it in that order.
			LinearLayout controlPanel = AppUtils.createLayout(context, "hor", LinearLayout.LayoutParams.MATCH_PARENT, 0, Gravity.RIGHT, 0, 0);
    		    
			if (showFormTools)
			{
				if (AppUtils.hasDrawingTools(context, ((Default)getActivity()).appState))
				{
					// Eraser and undo are left out when kiosk is enabled. Their fixed ids make
					// buttonActionHandler pass "300013" or "300012" instead of a label.
					if (!kioskEnabled.equals("1"))
					{
						LinearLayout eraserPanel = AppUtils.createLayout(context, "vert", 120, 70, Gravity.CENTER, 0, 0);
						eraserPanel.addView(AppUtils.createSpacer(context, 10, 10));
					
						Button eraser = AppUtils.createButton(context, 120, 60, 300013, "", true, true, true);
						eraser.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								buttonHit(view.getId(), 0, "yheader", false);	 
							}
						});
                		 
						if (((Default)getActivity()).appState.eraserActive)
						{
							eraser.setBackgroundResource(R.drawable.header_erase_invert);
						}
						else
						{
							eraser.setBackgroundResource(R.drawable.header_erase);
						}
			                		 
						eraserPanel.addView(eraser);
			        			 
						controlPanel.addView(eraserPanel);
						controlPanel.addView(AppUtils.createSpacer(context, 10, 10));
			        	        	
						LinearLayout undoPanel = AppUtils.createLayout(context, "vert", 120, 70, Gravity.CENTER, 0, 0); 
						undoPanel.addView(AppUtils.createSpacer(context, 10, 10));
			                		   
						Button undo = AppUtils.createButton(context, 120, 60, 300012, "", true, true, true);
						undo.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								buttonHit(view.getId(), 0, "yheader", false);
							}
						});
                		 
						undo.setBackgroundResource(R.drawable.header_undo);
			                		    
						undoPanel.addView(undo);

						controlPanel.addView(undoPanel);
						controlPanel.addView(AppUtils.createSpacer(context, 20, 20));
					}
				}
    						 
				if (AppUtils.isAudioEnabled(context, ((Default)getActivity()).appState))
				{
					if (AppUtils.hasValue("1") && Integer.parseInt("1") > 0)
					{
						// Playback and seek controls are only built while not recording, so while
						// recording playAudio and progressUpdater find no such views.
						if (((Default)getActivity()).recording == false)
						{
							LinearLayout playbackPanel = AppUtils.createLayout(context, "vert", 120, 70, Gravity.CENTER, 0, 0); 
							playbackPanel.addView(AppUtils.createSpacer(context, 10, 10));
		
							Button playback = AppUtils.createButton(context, 120, 60, 300011, "", true, true, true);
							playback.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View view)
								{
									buttonHit(view.getId(), 0, "yheader", false);
								}
							});
										
							playback.setBackgroundResource(R.drawable.audiorecord_playback);
		
							playbackPanel.addView(playback);
										
							controlPanel.addView(playbackPanel);
							controlPanel.addView(AppUtils.createSpacer(context, 40, 40));
						}
  	    				        	         
						if (((Default)getActivity()).recording == false)
						{
							// Id 300016 lets playAudio find this panel and show it.
							LinearLayout seekPanel = AppUtils.createLayout(context, "vert", AppUtils.percentOf(screenWidth, 25), 70, Gravity.CENTER, 0, 300016); 
							seekPanel.addView(AppUtils.createSpacer(context, 10, 10));
	        				        		            	
							//hidden until playback starts
							seekPanel.setVisibility(View.GONE);
				        		  
							LinearLayout seekHolder = AppUtils.createLayout(context, "vert", AppUtils.percentOf(screenWidth, 25), 0, Gravity.CENTER, 0, 0); 
							SeekBar seekbar = new SeekBar(context);
							// The fragment is its own listener, so dragging updates seekProgress
							// and letting go seeks the player.
							seekbar.setOnSeekBarChangeListener(this);
					        				
							seekbar.setId(300015);
	        								
							seekHolder.addView(seekbar);
							seekPanel.addView(seekHolder);
					            			
							controlPanel.addView(seekPanel);
							controlPanel.addView(AppUtils.createSpacer(context, 40, 40));
						}
					}
    							
					// The record button is left out when kiosk is enabled. Both branches give it
					// id 300010; only the starting icon depends on the recording state.
					if (!kioskEnabled.equals("1"))
					{
						LinearLayout recordPanel = AppUtils.createLayout(context, "vert", 480, 70, Gravity.CENTER, 0, 0); 
						recordPanel.addView(AppUtils.createSpacer(context, 10, 10));
    							
						if (((Default)getActivity()).recording == true)
						{
							Button record = AppUtils.createButton(context, 480, 60, 300010, "", true, true, true);
    		    							
							record.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View view)
								{
									buttonHit(view.getId(), 0, "yheader", false);
								}
							});
    		    	    			            	
							record.setBackgroundResource(R.drawable.audiorecord_alert_on);
    				        		            
							recordPanel.addView(record);
						}
						else
						{
							Button record = AppUtils.createButton(context, 480, 60, 300010, "", true, true, true);
      		    							
							record.setBackgroundResource(R.drawable.audiorecord_alert_off);
      	    	    						 
							record.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View view)
								{
									buttonHit(view.getId(), 0, "yheader", false);
								}
							});
    				        		            
							recordPanel.addView(record);
						}
    		  		        			 
						controlPanel.addView(recordPanel);
						controlPanel.addView(AppUtils.createSpacer(context, 40, 40));
					}
				}
			}
    					
			// Action buttons continue the id count after the menu buttons; after two menu items,
			// the actions start at 202.
			if (actionItems.length() > 0)
			{
				String actionList[] = actionItems.split("\\|");
        				
				LinearLayout actionColumn = AppUtils.createLayout(context, "vert", 0, 0, Gravity.RIGHT, 0, 0);   
        				
				LinearLayout actionRow = AppUtils.createLayout(context, "hor", 0, headerHeight, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
				        	   
				for (String itemText: actionList)
				{
					LinearLayout actionCell = new LinearLayout(context);
			        	    	   
					Button actionButton = AppUtils.createButton(context, 0, 0, nextButtonId++, itemText, false, false, false);
                        			
					if (((Default)getActivity()).appState.buttonBackground > 0)
					{
						actionButton.setBackground(context.getResources().getDrawable (((Default)getActivity()).appState.buttonBackground));
					}
                					
					// add button to header
					actionButton.setTextColor(((Default)getActivity()).appState.buttonTextColor);
								
					// Only the action buttons get the scaled text size from appState.
					actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.scaleSize(context, ((Default)getActivity()).appState.buttonTextSize));
                		
					actionButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							buttonHit(view.getId(), 0, "yheader", false);
						}
					});
                    
					actionCell.addView(actionButton);
								
					actionRow.addView(actionCell);
			        	        	
					actionRow.addView(AppUtils.createSpacer(context, 10, 10));
				}
				actionColumn.addView(actionRow);

				controlPanel.addView(actionColumn);
				controlPanel.addView(AppUtils.createSpacer(context, 10, 10));
			}
                
			headerRow.addView(controlPanel);
		}
    		
		return headerRow;
	}
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try
		{
			// Also fires for programmatic updates from the progress poller, so seekProgress
			// follows playback until the user drags; the poller leaves the bar alone while it is
			// held.
			seekProgress = progress;
		}
		catch (Exception ex)
		{
			AppUtils.log(2, "ok EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Seeks to the last value from onProgressChanged when the user lets go; with no player the
	 * call throws and is only logged.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try 
		{
			player.seekTo((int)seekProgress);
		} 
		catch (Exception ex)
		{
			AppUtils.log(2, "ok EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

}
