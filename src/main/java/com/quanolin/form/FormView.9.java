package com.quanolin.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class FormView extends View implements Runnable {
	static Context context;
	private FreehandDrawing drawing;
	private String lastTouchId;
	private String currentPageId;
	private String debugText;
	private float touchX;
	private float touchY;
	private HookHandler hooks;
	private Canvas canvas;
	private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	private Path touchPath = new Path();
	private final RectF boundsRect = new RectF();
	private float startX = 0.0F;
	private float scrollOffset = 0.0F;
	private int renderMode = 2;
	private Bitmap bitmap = null;
	private LinkedHashMap hitZones = new LinkedHashMap();
	LinkedHashMap zoneMap = new LinkedHashMap();
	LinkedHashMap dirtyFields = new LinkedHashMap();
	private LinkedHashMap hiddenFields = new LinkedHashMap();
	public int index = 0;
	private Screen currentPage = null;
	SurveyLoader form = null;
	private HitZone activeRegion = null;
	private int drawSerial = 0;
	private String defaultZoom = "0";
	int hookResult = 100;
	private boolean instructionsEnabled = false;
	private String fastMode = "";
	boolean dirty = false;
	private int touchThrottle = 0;
	private int targetSubjectId = 0;
	public boolean busy = false;
	public Vector allControls;
	public Vector activeControls;
	FormState state;
	private Palette palette;
	private float anchorX;
	private float anchorY;
	private Resources resources;

	private void onFieldTapped(String fieldName) {
		try {
			// Picture zones are refused in query exec mode.
			if(state.mode == 103) {
				Toast.makeText(context,"Contact Brightfield to enable PictureZones in the query process", Toast.LENGTH_SHORT).show();
				advanceNavigation("[CANCEL]");
				return;
			}
			//if the picture isn't editable, cancel the tap
			String BitFace = (String)((FormElement)this.currentPage.elements.get(fieldName)).attributes.get("uneditable");
			if(BitFace == null){
				BitFace = "0"; //default to editable
			}
			if (BitFace.equals("1")) {
				advanceNavigation("[CANCEL]");
			} else {
				String currentans = AppUtils.getAnswer(context,state, fieldName,false); //current picture answer
				AppUtils.log(3,"currentans: " + currentans, context);
				// An empty answer means no picture has been taken yet.
				if (currentans.length() == 0) {
					onCameraResult(false);
				} else {
					onCameraResult(true);
				}
				return;
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	private void onCameraResult(boolean hasAnswer) {
		try {
			startCameraDialog();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	private void onDrawZoneTapped(String fieldName) {
		AppUtils.log(3,"STARTING: FormElementsHandlerGoDrawZone", context);
		try {
			// In query selection mode a tap toggles the field in queryFields and records no
			// answer.
			if(state.mode == 101) { //query field selection mode
				if(state.queryFields.contains(fieldName)) {
					AppUtils.log(3,"query action removing: " + fieldName, context);
					state.queryFields.remove(fieldName);
				} else {
					AppUtils.log(3,"query action adding: " + fieldName, context);
					state.queryFields.add(fieldName);
				}
				advanceNavigation("[CANCEL]");
				return;
			} 
			if((state.mode == 103) && (!state.queryFields.contains(fieldName))) {
				Toast.makeText(context,"Query fields are highlighted in green", Toast.LENGTH_SHORT).show();
				advanceNavigation("[CANCEL]");
				return;
			}
		
			int touchLocked = 0;
			boolean disableCapture = false;
			FormElement formObject = (FormElement) this.currentPage.elements.get(fieldName);
			String uneditable = (String)formObject.attributes.get("uneditable");
			if(uneditable == null) {
				uneditable = "0";
			}
			
			// Lock rules for "uneditable": "0" locks only while audioFlag is "1", "1" always
			// locks, "2" never locks, and "3" locks unless audioFlag is "1". Any other value
			// leaves the zone unlocked.
			if(uneditable.equals("0")) {
				if(state.audioFlag.equals("1")) {
					touchLocked = 1;
				}
			} else if (uneditable.equals("1")) {
				touchLocked = 1;
			} else if (uneditable.equals("2")) {
				//do nothing
			} else if (uneditable.equals("3")) {
				if(state.audioFlag.equals("1") == false) {
					touchLocked = 1;
				}
			}
				
			// Query exec mode (103) ignores the lock and always starts from an empty answer with
			// no restored marks.
			if((touchLocked == 0) || (state.mode == 103)) { //query exec mode ignores the lock
				String tmpval = AppUtils.getAnswer(context,state,fieldName,disableCapture);
				if(state.mode == 103) { tmpval = ""; } //QUERIES ALWAYS NEED TO START NEW.
				String realzoom = (String)formObject.attributes.get("width");
				String repzoom = (String)formObject.attributes.get("height");
				// width and height must parse as integers. Otherwise the exception is logged and
				// the tap is dropped without advancing navigation. The round trip through int
				// turns "0120" into "120".
				int rz = Integer.parseInt(realzoom);
				int yz = Integer.parseInt(repzoom);
				// Earlier marks are restored only when the survey status is "1".
				boolean RestoreLastPageMarks = fastMode.equals("1");
				if(state.mode == 103) {
					RestoreLastPageMarks = false; //queryexec always reset
				}
				Bitmap tmpbmp = loadImageBitmap(fieldName,formObject);
				this.startDrawZone(fieldName,String.valueOf(rz),String.valueOf(yz),tmpval,RestoreLastPageMarks, tmpbmp);
			} else { //if locked, then do nothing (cancel click).
				 advanceNavigation("[CANCEL]");
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	private void startWebcall(String wctarget, String wccom) {
		AppUtils.log(3,"STARTING: FromTrigExec_StartWebcall, target: " + wctarget + ", wccom: " + wccom, context);
		try {
			this.state.webcallTarget = wctarget;
			this.state.webcallCommand = wccom;
			this.hooks.dispatch(this,"[WEBCALL]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.FromTrigExec_StartWebcall: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * "[CANCEL]" records nothing. In query exec mode any other answer goes through
	 * startQueryAnswerChange, which moves the index and starts the thread itself, so this method
	 * returns early. "[CLEARNOTE]" is stored as an empty answer.
	 */
	final void advanceNavigation(String answer) {
		try {
			if(answer.equals("[CANCEL]")) {
				this.index += 1;
			} else {
				if(state.mode == 103) { //query exec mode
					// activeRegion must be set before any answer other than "[CANCEL]" arrives.
					this.currentPageId = this.activeRegion.zoneId;
					this.lastTouchId = answer;
					startQueryAnswerChange();
					return;
				}
				if(answer.equals("[CLEARNOTE]")) {
					changeAnswer(this.activeRegion.zoneId,"", true,true);
				} else {
					changeAnswer(this.activeRegion.zoneId,answer, true,true);
				}
			}
			this.index += 1;
			// Each call starts a new thread running this view's run().
			new Thread(this).start();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null if the lookup throws.
	 */
	private String getFormValue(String key) {
		String F = null;
		try {
			F = AppUtils.getFieldValue(context,state,key);
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return F;
	}

	/**
	 * Each call takes a new serial and keeps it in tmpserial. If drawSerial changes while the
	 * strokes are drawn, this call stops and leaves basePath undrawn. A hookResult of 0 means
	 * access is restricted, so nothing is drawn.
	 */
	private void forceDraw() {
		//interruptible redraw of the freehand strokes; a newer call bumps drawSerial and stops this one
		try {
			if(this.hookResult == 0) {
				return;
			}
			this.drawSerial += 1;
			int tmpserial = this.drawSerial;
			if(this.instructionsEnabled) {
				boolean processStroke = true;
				Iterator t = this.drawing.strokes.entrySet().iterator();
				while (t.hasNext()) {
					Map.Entry pick = (Map.Entry) t.next();
					Path tpath = (Path) pick.getValue();
					this.canvas.drawPath(tpath, this.drawing.strokePaint);
					if(this.drawSerial != tmpserial) { //another call has taken over
						processStroke = false;
						AppUtils.log(3,"forcedraw abort", context);
						break;
					}
				} //end of while
				if(processStroke) { //if not aborted by another call
					this.canvas.drawPath(this.drawing.basePath, this.drawing.strokePaint);
				}
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.524a: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	private void promptChangeNaForm() {
		AppUtils.log(3,"STARTING: StartPromptToChangeNAFormToNew", context);
		try {
			this.hooks.dispatch(this,"[StartPromptToChangeNAFormToNew]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.StartPromptToChangeNAFormToNew: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	private void promptRecordingToast() {
		AppUtils.log(3,"STARTING: HookForShouldBeRecordingToast",context);
		try {
			this.hooks.dispatch(this,"[SHOULDBERECORDINGTOAST]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.HookForShouldBeRecordingToast: " + ex.toString(),context);
			ex.printStackTrace();
		}
	}

	private void updateEraserIcon() {
		AppUtils.log(3,"STARTING: viewformnew.RunYHeader_UpdateEraserIcon",context);
		try {
			this.hooks.dispatch(this,"[UPDATEERASERICON]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(),context);
			ex.printStackTrace();
		}
	}

	final void continueNavigation() {
		AppUtils.log(3,"STARTING: ContinueNavProcess",context);
		try {
			// The background is cleared before the bitmap is recycled, because drawing a recycled
			// bitmap throws.
			this.setBackgroundDrawable(null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			
			new Thread(this).start(); //continue on a background thread
			
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.ContinueNavProcess: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}


	/**
	 * Return codes: 100 means another incomplete form was opened, 101 means all forms are done,
	 * 102 means done with printonsubmit set, 103 means the visit is password protected (this takes
	 * priority over 102), and -1 means an exception occurred.
	 */
	final int submitForm() {
		AppUtils.log(3,"STARTING: SubmitProcess", context);
		int result = 100; //nominal value
		try {
			AppUtils.setSurveyStatus(context,state, "1", this.state.formId, "survey status change by submitprocess()"); //completed
			String thetime = AppUtils.formatTimestamp(state,0,true,false);
			AppUtils.setSurveyValue(context,state, "enddate", thetime, "");
			
			boolean status = AppUtils.canRecordAudio(context,state);
			if(status) {
				this.hooks.dispatch(this,"[PAUSEAUDIO]");
			}
			
			String nextincomplete = AppUtils.getNextIncompleteForm(context,state);
			AppUtils.log(3,"nextincompleteformtodo: " + nextincomplete, context);
			
			// An empty string from getNextIncompleteForm means every form in the visit is
			// complete.
			if (nextincomplete.length() == 0) { //no incomplete form left
				AppUtils.saveCompletionTime(context,state, AppUtils.formatTimestamp(state,0,true,false));
				AppUtils.setVisitStatus(context,state, "1", "SubmitProcess");
				this.state.pageIndex = "0"; //reset view to be index 0 when re-entering 
				//if printonsubmit=1, then prompt w/ print dialog
				if((this.form.surveyAttributes.containsKey("printonsubmit")) && ((String)this.form.surveyAttributes.get("printonsubmit")).equals("1")) {
					result = 102;
				} else {
					result = 101;
				}
				//password protected visits go back to the menu screen
				String passecontable = AppUtils.getVisitAttribute(context,state,this.state.studyVisitId,"passwordprotected");
				if(passecontable.equals("1")) {
					result = 103;
				}
			} else {
				AppUtils.openForm(state,"", nextincomplete, context, "ViewFormNew.SubmitProcess");
				AppUtils.getSurveyStatus(context,state).equals("1");
				this.state.submitPending = true;
				this.state.submitDone = false;
				this.state.navAllowed = true;
				this.state.navBlocked = false;
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}

	private void resetState() {
	}

	private void startQueryAnswerChange() {
		AppUtils.log(3,"STARTING: StartDialogQueryExecAnswerChangeForm", context);
		try {
			// With autoSignedValue "X" this builds "[OK]|[AUTOSIGNED]|X|[AUTOSIGNED]".
			String queryresolution = "[OK]|[AUTOSIGNED]|" + this.state.autoSignedValue + "|[AUTOSIGNED]";
			String newanswer = this.lastTouchId;
		
			if(newanswer.equals("[CLEARNOTE]")) {
				newanswer = "";
			}
			
			// The query action is saved before the answer itself changes.
			AppUtils.saveQueryAction(context,state,this.currentPageId, newanswer,queryresolution, "[QUERYEXECANSWERCHANGE]");
			
			this.changeAnswer(this.currentPageId,newanswer, true,true);
			this.index += 1;
			new Thread(this).start();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	final void requestNavigator() {
		AppUtils.log(3,"STARTING: RequestFormNavigator", context);
		try {
			this.hooks.dispatch(this,"[REQUESTFORMNAVIGATOR]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.RequestFormNavigator: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	private boolean isStrokeInActiveControl() {
		try{
			// Coordinates are cut to whole pixels. Boxes include both edges, so x=100 with
			// width=50 covers 100 through 150. A missing or non-numeric attribute throws and the
			// stroke counts as a hit.
			int startX = (int) this.startX;
			int startY = (int) this.scrollOffset;
			int lastX = (int) this.touchX;
			int lastY = (int) this.touchY;
			if((startY >= (this.state.pageHeight-this.state.bottomMargin)) || (lastY >= (this.state.pageHeight-this.state.bottomMargin))) { //stroke reaches the bottom bar
				return true;
			}
			for (FormElement element : (Vector<FormElement>) this.activeControls) {
				//starting point
				if((startX >= Integer.parseInt((String)element.attributes.get("x")))
					&& (startX <= (Integer.parseInt((String)element.attributes.get("x")) + Integer.parseInt((String) element.attributes.get("width"))))
					&& (startY >= Integer.parseInt((String)element.attributes.get("y")))
					&& (startY <= (Integer.parseInt((String)element.attributes.get("y")) + Integer.parseInt((String)element.attributes.get("height"))))) {
					return true;
					}
				//ending point
				if(
					(lastX >= Integer.parseInt((String)element.attributes.get("x")))
					&& (lastX <= (Integer.parseInt((String)element.attributes.get("x")) + Integer.parseInt((String) element.attributes.get("width"))))
					&& (lastY >= Integer.parseInt((String)element.attributes.get("y")))
					&& (lastY <= (Integer.parseInt((String)element.attributes.get("y")) + Integer.parseInt((String)element.attributes.get("height"))))) {
					return true;
					}
				}//end of loop
			return false;
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.DoesCurrentStrokeCrossIntoActiveControls: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return true; // on error treat the stroke as a hit
	}

	private void startCameraDialog() {
		AppUtils.log(3,"STARTING: StartDialogCamera", context);
		try {
			CameraDialog localCameraDialog = new CameraDialog(context,AppUtils.formatTimestamp(state,0,true,false),new CameraListener(this),this.state);
			// The dialog size is anchorX rounded to the nearest integer.
			localCameraDialog.size = Math.round(this.anchorX);
			localCameraDialog.title = "Take a selfie";
			localCameraDialog.message = "";
			localCameraDialog.show();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.StartDialogCamera: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	public Bitmap drawBasicForm(Context context, String pageid, String whodidit, boolean laydown, boolean caninvokeaudio, boolean allowaudiorestart, boolean caninvokevnc) {
		AppUtils.log(3,"STARTING: DrawBasicForm, whodidit: "+whodidit+ ", surveyid: " + this.state.surveyId+",allowaudiorestar: "+String.valueOf(allowaudiorestart), context);
		try {
			long starttime = SystemClock.uptimeMillis();

			// A null or empty page index falls back to "0", since later steps compare it and parse
			// it as an integer.
			if(this.state.pageIndex == null) {
				AppUtils.log(3,"A.catching bad page index in drawbasicform", context);
				this.state.pageIndex = "0";
			} else if(this.state.pageIndex.length() == 0) {
				AppUtils.log(3,"B.catching bad page index in drawbasicform", context);
				this.state.pageIndex = "0";
			}

			this.fastMode = AppUtils.getSurveyStatus(context,state);
			this.instructionsEnabled = AppUtils.isDrawingEnabled(context,state);

			// Per-render collections are emptied so zones and fields from the previous page do not
			// remain.
			allControls.clear();
			activeControls.clear();
			if (pageid.length() > 0) {
			}
			hitZones.clear();
			dirtyFields.clear();
			hiddenFields.clear();
			bitmap = null;
			canvas = null;
			
			int cascade = 0; //set once the current page has been found
			// The access hook returns 0 for restricted, 75 for restricted unless the survey status
			// is "1" or "3", and any other value for full access.
			this.hookResult = AppUtils.runAccessHook(context,state);
			AppUtils.log(3,"hookresult: " + hookResult, context);
			
			boolean allowdraw = true;
			boolean allownav = true;
			boolean doinvokeaudio = true;
			// Every branch below assigns this. 0 means no restricted notice, and the notice is
			// drawn only when laydown is true.
			int restrictedmode; //1 or 2 when the restricted notice is drawn
			if(this.hookResult == 0) { //form access restricted
				allowdraw = false;
				allownav = false;
				doinvokeaudio = false;
				this.state.renderState = 110;
				if(laydown) {
					restrictedmode = 1;
				} else {
					restrictedmode = 0;
				}
			} else if (this.hookResult == 75) {
				if(!this.fastMode.equals("1") && !this.fastMode.equals("3")) {
					this.hookResult = 0;
					allowdraw = false;
					allownav = false;
					doinvokeaudio = false;
					this.state.renderState = 110;
					if(laydown) {
						restrictedmode = 2;
					} else {
						restrictedmode = 0;
					}
				} else {
					this.hookResult = 100;
					restrictedmode = 0;
				}
			} else {
				restrictedmode = 0;
			}

			// targetSubjectId starts at -1 and goes up by one for each survey entry it checks. On
			// a match it holds that entry's zero-based position; the third entry gives 2.
			this.targetSubjectId = -1;
			Iterator t = this.state.responses.visits.entrySet().iterator();
			// cascade is set only after the matching page is found, so one flag ends the visit,
			// survey and page loops together. A survey that matches but has no matching page lets
			// the search go on.
			while (t.hasNext() && cascade == 0) {
				ResponseData visit = (ResponseData) ((Map.Entry) t.next()).getValue();
				if(((String) visit.entries.get("studyvisitid")).equals(this.state.studyVisitId)) {
					Iterator t2 = visit.extras.entrySet().iterator();
					
					while (t2.hasNext() && cascade == 0) {
						JsonValue item = (JsonValue) ((Map.Entry) t2.next()).getValue();
						this.targetSubjectId += 1;
						if(((String) item.attributes.get("visitsurveyid")).equals(this.state.visitSurveyId)) {
							this.form = item.form;
							
							if(this.form.surveyAttributes.containsKey("allowrotation") && ((String) this.form.surveyAttributes.get("allowrotation")).equals("1")) {
								this.dirty = true;
							}
							
							AppUtils.log(3,"drawbasic.svsstatus: " + this.fastMode, context);
							if(this.fastMode.equals("1") && (this.state.mode == 100)) {
								this.state.overlayActive = true;
								this.state.overlayText = AppUtils.getLabel(context,"Complete");
							} else if(this.fastMode.equals("3")) {
								this.state.overlayActive = true;
								String tmpna = AppUtils.getNotApplicableState(context,this.state);
								// Not-applicable state "", "0" or "5" offers to begin and "2"
								// offers to resume. Any other state shows the notice without a
								// touch prompt.
								if(tmpna.equals("") || tmpna.equals("0") || tmpna.equals("5")) { 
									this.state.overlayText = "This form has been marked 'NOT APPLICABLE'\n\nTouch HERE to begin";
								} else if (tmpna.equals("2")) {
									this.state.overlayText = "This form has been marked 'NOT APPLICABLE'\n\nTouch HERE to resume";
								} else {
									this.state.overlayText = "This form has been marked 'NOT APPLICABLE'";
								}
							} else {
								this.state.overlayActive = false;
								this.state.overlayText = "";
							}
							
							// pagewidth and pageheight must be numeric, because the page bitmap is
							// sized from them. If no survey matches, bitmap stays null and the
							// method returns null.
							this.state.pageWidth = Integer.parseInt((String) item.form.surveyAttributes.get("pagewidth"));
							this.state.pageHeight = Integer.parseInt((String) item.form.surveyAttributes.get("pageheight"));
							
							AppUtils.log(3, "going to try to create a bitmap", context);
							bitmap = Bitmap.createBitmap(this.state.pageWidth,this.state.pageHeight,AppUtils.BITMAP_CONFIG);
							
							AppUtils.log(3,"now applying to canvas",context);
							canvas = new Canvas(bitmap);
							
							if (restrictedmode > 0) {
								if(restrictedmode == 1) {
									canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.restrictedPaint);
									palette.textPaint.setTextSize(AppUtils.getTextSize(context,this.state,"2reg"));
									String restrictedtext = "Form access restricted, tap 'Menu' to see list of other forms in this visit.";
									canvas.drawText(restrictedtext, (float) 25, (float) ((this.state.pageHeight / 2) - 15), palette.textPaint);
								} else if (restrictedmode == 2) {
									canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.restrictedPaint);
									palette.textPaint.setTextSize(AppUtils.getTextSize(context,this.state,"2reg"));
									String restrictedtext = "Form access restricted, tap 'Menu' to see list of other forms in this visit..";
									canvas.drawText(restrictedtext, (float) 25, (float) ((this.state.pageHeight / 2) - 15), palette.textPaint);
								}
							} else if(this.state.practiceSite && !this.state.bitFlipRequested) {
								canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.practicePaint);
								palette.textPaint.setTextSize(AppUtils.getTextSize(context,this.state,"2big"));
								String restrictedtext = "PRACTICE SITE";
								canvas.drawText(restrictedtext, (float) 25, (float) ((this.state.pageHeight / 2) - 15), palette.textPaint);
							} else { //STANDARD OPERATING
								canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.backgroundPaint);
							}
									
							this.state.pageCount = item.form.pages.size();
							
							Iterator j = item.form.pages.entrySet().iterator();
							while (j.hasNext() && cascade == 0) {
								Screen page = (Screen) ((Map.Entry) j.next()).getValue();
								if(((String) page.attributes.get("pageindex")).equals(this.state.pageIndex)) {
									this.currentPage = page;
																	
									if (allowdraw) {
										if(this.state.uneditable) {
											this.debugText = "";
										}
										// Page objects are drawn before the nav buttons, so the
										// buttons sit on top.
										this.drawPageObjects(canvas, pageid, caninvokeaudio, caninvokevnc);
									}
									
									// Uneditable forms keep no dirty fields after drawing.
									if(this.state.uneditable) {
										this.dirtyFields.clear();
									}
									
									if (allownav) {
										this.drawNavButtons(canvas);
									}
									
									if(allowdraw && this.instructionsEnabled) {
										// The freehand drawing is created once and then reused.
										// Its strokes load from the answer keyed by page, so page
										// "2" reads "[DRAW2]". No reload happens when pageIndex
										// equals visitSurveyKey.
										if(this.drawing == null) {
											this.drawing = new FreehandDrawing(context, this.state.pageWidth,this.state.pageHeight, "", null, false, 2.0f);
											String tmpdraw = "[DRAW" + this.state.pageIndex + "]";
											String val = AppUtils.getAnswer(context, state, tmpdraw,false);
											this.drawing.load(val);
										} else if(!this.state.pageIndex.equals(this.state.visitSurveyKey)) {
											String tmpdraw = "[DRAW" + this.state.pageIndex + "]";
											String val = AppUtils.getAnswer(context, state, tmpdraw,false);
											this.drawing.load(val);
										}
										this.invalidate();
									}
									
									cascade = 1;
								}
							}//end of page loop
						}
					}//end of survey loop
				}
			}//end of visit loop
			
			if(this.state.overlayActive){
			    canvas.drawRect(0, 0, this.state.pageWidth, this.state.pageHeight, palette.overlayPaint);
				
				if(this.state.overlayText.length() > 0) {
					this.palette.textPaint.setTextSize(AppUtils.getTextSize(context,state,"2xxxl"));
					int i = 25;
					// Text starts 15 px above the vertical middle. Each line moves down by descent
					// minus ascent, and ascent is negative, so ascent -30 with descent 8 gives 38
					// px.
					int j = (this.state.pageHeight/2) - 15;
					String[] splitvalue = this.state.overlayText.split("\n");
					int k = 0;
					while (k < splitvalue.length) {
						this.canvas.drawText(splitvalue[k], i, j, this.palette.textPaint);
						j += this.palette.textPaint.descent() - this.palette.textPaint.ascent(); //next line
						++k;
					}
				}
			}
			
			if(this.state.bitFlipRequested == true) {
				this.hooks.dispatch(this, "[BITFLIPWHITE]");
			}
			
			// Only a laydown render sets the background, clears the touch throttle, logs the page
			// and handles audio.
			if (laydown) {
				AppUtils.log(3,"drawbasicform.setbackdrawable engaged",context);
				if(this.dirty) {
					AppUtils.log(3,"drawbasicform.wsvs.rotateme",context);
					// dirty is set when the survey has allowrotation "1", and then the page is
					// shown rotated by -90 degrees.
					Bitmap x = AppUtils.rotateBitmap(context, bitmap,-90);
					this.setBackgroundDrawable(new BitmapDrawable(x));
				} else {
					this.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
				AppUtils.log(3, "clearing MOTION_TOUCH_THROTTLER", context);
				this.touchThrottle = 0;
				
				if(this.state.mode == 101 || this.state.mode == 103) { //query modes are shown in green
					this.hooks.dispatch(this, "[BITFLIPGREEN]");
				} else {
					if(this.state.overlayActive) {
						this.hooks.dispatch(this, "[BITFLIPBLACK]");
					} else {
						this.hooks.dispatch(this, "[BITFLIPWHITE]");
					}
				}
				
				// pageIndex is zero-based, so index "0" is logged as page 1.
				EventLogger.log(context, 1090,state, "", "Rendered page " + String.valueOf(Integer.parseInt(this.state.pageIndex)+1) + " from form " + AppUtils.getFormName(context,state,this.state.formId, this.state.visitSurveyId) + " for subject " + this.state.subjectId, "", "", "DrawBasicForm");
				this.state.recordedPages.add(this.state.formId + "," + this.state.pageIndex);
				AppUtils.savePageHistory(context,state);
				this.defaultZoom = this.state.pageIndex;
				
				if(doinvokeaudio && allowaudiorestart && AppUtils.canRecordAudio(context,state) && !this.fastMode.equals("1") && !this.fastMode.equals("3")) {
					// Audio is not recorded on the first or last page. With 5 pages, only indices
					// 1 to 3 record. stopAudio runs before startAudio so recording restarts on
					// each page.
					if(this.state.pageIndex.equals("0")) {
						AppUtils.log(3,"do not record 1st page",context);
						this.stopAudio();
					} else if(Integer.parseInt(this.state.pageIndex) == (this.state.pageCount-1)) {
						AppUtils.log(3,"do not record last page",context);
						this.stopAudio();
					} else {
						this.stopAudio();
						this.startAudio();
					}
				}
			}
			
			if(this.state.postSaveAction.length() > 0) {
				AppUtils.log(3,"X_POSTSAVE_ACTION CAUGHT",context);
				if(this.state.postSaveAction.equals("XWHATTODO_PRINTONSUBMIT")) {
					// The action is cleared before dispatch, so the print prompt is sent only
					// once.
					this.state.postSaveAction = "";
					AppUtils.log(3,"SEND PRINT DIALOG PROMPT",context);
					this.hooks.dispatch(this,"[SENDPRINTDIALOGPROMPT]");
				} else { //reserve for other possible values
					AppUtils.log(3,"viewformnew.java unknown x_postsave_action: " + this.state.postSaveAction, context);
				}
			}
			
			if(this.state.autoSync) {
				AppUtils.log(3,"auto_sync setting to false before simulating sync button",context);
				this.state.autoSync = false; //prevent reentry
				this.hooks.dispatch(this,"[SIMULATESYNCBUTTON]");
			}
			
			long finishtime = SystemClock.uptimeMillis();
			AppUtils.log(3,"DrawBasicForm took time: " + String.valueOf(finishtime-starttime),context);
			return bitmap;
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return null;
	}
	
	public Bitmap captureView(View view) {
		try {
			// A view with zero width or height makes createBitmap throw, and null is returned. The
			// background is painted first so transparent areas of the view show it.
			Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(returnedBitmap);
			canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), this.palette.backgroundPaint);
			view.draw(canvas);
			
			return returnedBitmap;
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.524b: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return null;
	}
	
	protected void startAudio() {
		try {
			this.hooks.dispatch(this,"[STARTAUDIO]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
}
