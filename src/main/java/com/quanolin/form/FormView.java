/*
 * Renders one page of a form survey into an off-screen bitmap and turns touches on it into edits,
 * picker dialogs, navigation and trigger runs. drawBasicForm finds the current visit, survey and
 * page in state.subject.visits and clears hitZones, hiddenFields, dirtyFields and both control
 * lists. It then dispatches each element by numeric type to a draw method that paints it and
 * records a HitZone, and sets the bitmap as the view background. onTouchEvent either extends a
 * freehand stroke or calls hitCheck, which collects matching zones and starts a thread whose run()
 * posts message 0 to UiHandler. handleHitFields routes the chosen field to an editor, changeAnswer
 * stores values, and processTriggers evaluates trigger condition groups and runs their actions.
 * touchStage gates overlapping touch cycles, and the many string fields are scratch space that
 * every draw call overwrites.
 */
package com.quanolin.form;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Custom form page view. Runnable so that hitCheck can hand the matched touch zones to a worker
 * thread.
 *
 * Draws form elements onto a canvas, maps taps to editors and pickers, and runs form triggers. It
 * is also the Runnable started on a new thread after triggers run. Attribute values for each
 * element are held in shared fields that every draw call overwrites.
 *
 * Routes touches to freehand drawing or hit checks, and passes actions to the FormHooks listener
 * as bracketed strings.
 */
public class FormView extends View implements Runnable {
	/**
	 * Access level from AppUtils.getAccessLevel, refreshed by every drawBasicForm call. 0 stops
	 * page drawing, navigation buttons, forceDraw and all touch handling. 75 is turned there into
	 * 0 or 100, depending on whether the survey status is "1" or "3".
	 */
	int accessLevel = 100;
	/**
	 * Listener that receives the bracketed action strings, such as "[WEBCALL]" or "[SAVECLOSE]|n".
	 * It is assigned only by setOnUserActionListener, and each call site wraps its call in a try
	 * block of its own.
	 */
	private FormHooks hooks;
	
	/**
	 * Set to true by a navigate trigger action (object type 7) that moves to another page; nothing
	 * in this class sets it back to false.
	 */
	boolean drawingEnabled = false;
	
	// Whether empty textboxes show the keypad hint
	private boolean drawingToolsEnabled = false;
	/**
	 * Survey status from AppUtils.getSurveyStatus, refreshed by drawBasicForm and by
	 * handleHitFields. "1" draws the completion overlay in question type 100, turns off freehand
	 * input and opens draw zones read-only. "3" draws the not-applicable overlay.
	 */
	private String surveyStatus = "";
	
	/**
	 * Scratch flag for setAliasField. It becomes true when an existing detail entry has the same
	 * demofield and subject visit id, and that ends the search early.
	 */
	private boolean aliasFound;
	
	/**
	 * Per-entry scratch for setAliasField's scan of state.subject.details; each holds the
	 * demofield or subjectvisitid of the entry being checked.
	 */
	private String demoField;
	private String demoSubjectVisitId;
	private String lastValue;
	/**
	 * Freehand strokes for the current page. drawBasicForm creates it the first time drawing tools
	 * are enabled and loads it from the stored "[DRAW<pageIndex>]" answer. onTouchEvent extends
	 * and commits strokes on it, and forceDraw paints them.
	 */
	private FreehandDrawing drawing;
	
	/**
	 * Static, so every instance shares the context passed to the most recent constructor; AppUtils
	 * calls, dialogs and toasts all take it from here.
	 */
	static Context context;
	/**
	 * Shared session state: page index and count, question type, event status, query fields, and
	 * the navigation and save flags that this view both reads and writes.
	 */
	FormState state;
	private Palette palette;
	/**
	 * Canvas over bitmap, recreated by drawBasicForm once the current survey is found; every draw
	 * method and forceDraw paint into it. drawBasicForm sets it to null at the start of each
	 * redraw, so it is null until the survey is matched.
	 */
	private Canvas canvas;
	private BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
	/**
	 * View size. Dialogs are sized from it after rounding to whole pixels, and startDrawZone fits
	 * the drawing dialog into a share of it.
	 */
	private float viewWidth;
	private float viewHeight;
	private Paint defaultPaint;
	/**
	 * Set to true by drawBasicForm when the loaded survey has allowrotation "1"; no code in this
	 * class resets it. While set, onTouchEvent swaps touch axes, drawBasicForm shows the page
	 * rotated by -90 degrees, and hitCheck skips the touch circles.
	 */
	boolean pageRotated = false;
	private Path clipPath = new Path();
	private Path touchPath = new Path();
	private int pageHeight;
	/**
	 * Field name for startQueryAnswerChange in query exec mode (103). selectField or applyAnswer
	 * set it just before that call, together with queryAnswer.
	 */
	private String queryFieldName;
	// alias lookup state
	private int currentKey;
	/**
	 * Scratch for setAliasField: maxKey tracks the largest detail key seen, and aliasKey is the
	 * key written, either a matching entry's key or maxKey + 1.
	 */
	private int maxKey;
	private int aliasKey;
	/**
	 * Number of coming ACTION_UP events to drop. Every hitCheck started by a touch sets it to 3,
	 * each dropped release lowers it by one, and drawBasicForm resets it to 0 when it lays down a
	 * new page.
	 */
	private int touchThrottle = 0;
	/**
	 * Zero-based position of the current survey among its visit's surveys, computed by
	 * drawBasicForm; navigation conditions with an integer objectname compare against it.
	 */
	private int formPosition = 0;
	private int rowIndex;
	private String queryAnswer;
	/**
	 * Direct-set override used by barcode and web-call results. While barcodeValue is non-empty,
	 * hitCheck matches the zone named barcodeKey instead of testing touch coordinates, and
	 * onTextboxTapped stores barcodeValue as the answer without opening an editor.
	 */
	private String barcodeKey = "";
	private String barcodeValue = "";
	/** The answer being handled is a web call's: its triggers start no further web call. */
	boolean webCallAnswer = false;
	/**
	 * Subject visit id written with an alias entry by setAliasField; empty unless the alias is
	 * local to the visit.
	 */
	private String subjectVisitId;
	/**
	 * Set to true while a textbox named ness_noquery is drawn; this class does not set it back.
	 */
	public boolean busy = false;
	/**
	 * Latest touch point in form coordinates, updated on each handled motion event. sliderEngage
	 * reads it to place the slider value, and isStrokeInActiveControl uses it as the stroke's end
	 * point.
	 */
	private float touchX;
	private float touchY;	
	private final RectF bounds = new RectF();
	/**
	 * Form-coordinate point of the last ACTION_DOWN, used by isStrokeInActiveControl as the start
	 * of the current stroke.
	 */
	private float startX = 0.0F;

	private float startY = 0.0F;
	// Horizontal text padding
	private int textInset = 2;
	private float scale;
	private float scaleFactor;
	// Debug text listing the annotated fields
	private String debugText;
	/**
	 * Off-screen page bitmap built by drawBasicForm and handed to the view background;
	 * continueNavigation recycles it before the next page is drawn.
	 */
	private Bitmap bitmap = null;
	/**
	 * Page whose pageindex attribute equals state.pageIndex, set by drawBasicForm. Element lookups
	 * by name go through its elements map, and drawing follows its drawOrder.
	 */
	private ValueMaps currentPage = null;
	/**
	 * Loaded survey for the current visit survey, set by drawBasicForm; it holds all pages,
	 * pickers, images, triggers and survey attributes.
	 */
	SurveyLoader form = null;

	/**
	 * hitZones maps element names to the rectangles drawn for them, in draw order; hitMatches
	 * holds the zones hit by the current touch. Putting an existing name again replaces its zone
	 * but keeps its original position in the order.
	 */
	private LinkedHashMap hitZones = new LinkedHashMap(),
			hitMatches = new LinkedHashMap();
	/**
	 * Cleared at the start of every hitCheck.
	 *
	 * Besides zones, trigger actions queue bracketed marker keys here with numeric codes; a later
	 * put with the same key replaces the code.
	 */
	LinkedHashMap queuedActions = new LinkedHashMap();
	// hash of touched fields, key is field name
	LinkedHashMap dirtyFields = new LinkedHashMap();
	/**
	 * Zone of the field being handled. applyAnswer and startQueryAnswerChange write to its name,
	 * FIELD triggers run only for its element, and radio conditions read it. hitCheck clears it on
	 * each touch.
	 */
	private HitZone activeRegion = null;
	/**
	 * Names of elements that were not drawn on this page. Values are null, except for textboxes,
	 * which store a dummy 1x1 zone; a barcode or web-call override can still match any of these
	 * names.
	 */
	private LinkedHashMap hiddenFields = new LinkedHashMap();

	/**
	 * These fields are scratch space shared by every draw call and keep the previous element's
	 * values until reassigned, so each draw method assigns them before reading.
	 *
	 * Scratch state for one field at a time. Both draw methods overwrite these on every call, so a
	 * value here only means something between the steps of the call that set it, and interleaving
	 * two draws would mix fields.
	 */
	private String xAttr = null, yAttr = null, widthAttr = null,
			heightAttr = null;
	private String hiddenSetting = null, fontSize = null, fontColorAttr = null,
			checkboxState = null, radioButton = null, ownerId = null,
			hiddenAttr = null, multilineAttr = null, entryRequired = null,
			textboxType = null, pickerAttr = null, uneditable = null,
			defaultVal = null, formFieldName = null, groupName = null,
			radioTypeAttr = null, alignment = null, displayId = null,
			formFieldOwnerId = null, ownerType = null, pointMap = null,
			borderWidth = null, borderColor = null, backColor = null,
			backImageId = null, foreColor = null, forePointMap = null,
			foreImageId = null, imageFileName = null, graphicTypeAttr = null,
			penWidthAttr = null, penColorAttr = null, fillColorAttr = null,
			queryRequired = null, queryPattern = null, queryMessage = null,
			queryError = null;
	private String valueAttr = null;
	private String placeholder;
	private String xStr = null;
	private String yStr = null;
	private String widthStr = null;
	private String heightStr = null;
	private String x_text = null;
	private String fontColor = null;
	private String textFormat = null;
	private String hidden = null;
	private String graphicType = null;
	private String penWidth = null;
	private String penColor = null;
	private String fillColor = null;
	private String x1 = null;
	private String y1 = null;
	private String x2 = null;
	private String y2 = null;
	/**
	 * Line end points relative to the field's top-left corner, copied from the element's cached
	 * values and clamped to the field size before drawing.
	 */
	private int lineStartX = -1;
	private int lineStartY = -1;
	private int lineEndX = -1;
	private int lineEndY = -1;
	private int imageX = -1, imageY = -1, imageWidth = -1, imageHeight = -1;
	private String pointMapName = null;
	/**
	 * True when the element being drawn is required and its stored value is empty; each draw
	 * method sets it afresh before use.
	 */
	private boolean missingRequired = false;
	/**
	 * True when a 904 field's owning value equals its value attribute. The fore shape is then
	 * drawn and the back fill skipped.
	 */
	private boolean overlayVisible = false;
	private String radioFieldName = null;

	private String scriptResult = null;
	private String currentValue = null;
	private String radioEntryRequired = null;
	private Bitmap currentBitmap = null;
	private int left = -1, top = -1, fieldWidth = -1, fieldHeight = -1,
			fontSize2 = -1;
	private String groupId = null;
	private String triggerName = null;
	private String triggerConditionId = null;
	private String objectValue = null;
	private String objectBehavior = null;
	private String objectName = null;
	private String objectType = null;

	private String value = null;
	private String behavior = null;
	private String name = null;
	private String type = null;
	private String fieldValue;
	private String fieldName;
	private LinkedHashMap groupResults = new LinkedHashMap();
	private LinkedHashMap pendingMap = new LinkedHashMap();

	/**
	 * allControls collects drawn textboxes, 904 fields and labels. activeControls holds the
	 * elements a freehand stroke may not touch, checked by isStrokeInActiveControl. drawBasicForm
	 * clears both on each redraw.
	 */
	public Vector allControls;
	public Vector activeControls;

	private String activeRadioButton = null;
	private String activeOwnerId = null;
	private String activeOwnerType = null;
	private String radioListId = null;
	private String ownerListFieldName = null;

	/**
	 * Stored value of the field named in a condition, fetched afresh for each comparison in
	 * evaluateCondition.
	 */
	private String resolvedValue = null;
	/**
	 * Serial of the latest forceDraw call; a running call stops painting strokes once a newer call
	 * has changed it.
	 */
	private int drawSerial = 0;
	/**
	 * pageIndex of the page last laid down by drawBasicForm. A navigate trigger that is refused
	 * because required fields are empty restores state.pageIndex to it, but only when it is
	 * numeric.
	 */
	private String lastRenderedPage = "0";

	private FontSet fonts = new FontSet();
	private Resources resources;
	/**
	 * Stage of the current touch cycle, where 0 means idle. hitCheck drops touches unless it is 0,
	 * and then sets it to 1. Each handler adds one before starting a worker thread.
	 * finishNavigationRedraw, a cancelled barcode and a single web-call result set it back to 0.
	 */
	public int touchStage = 0;

	/**
	 * Receives message 0 from run(), which every worker thread started by this class sends.
	 */
	private Handler uiHandler;

	/**
	 * Constructor
	 * 
	 * Just copies global data from activity to viewgroup
	 * 
	 */
	public FormView(Context context, Palette palette,
			FormState state, float viewWidth, float viewHeight, float pageWidth) {
		// No attribute set is passed; all configuration comes from the constructor arguments.
		super(context, null);
		// Created before the try block, so the handler exists even if the rest of the setup
		// throws.
		this.uiHandler = new UiHandler(this);
		try {
			this.allControls = new Vector<>();
			this.activeControls = new Vector<>();
			// Overwrites the shared static context for every instance.
			FormView.context = context;
			this.state = state;
			this.palette = palette;
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			if (this.bitmap != null) {
				this.bitmap.recycle();
			}

			this.resources = this.getResources();

			// Ok, here: setup the bitmapfactory options
			this.bmpOptions.inPreferredConfig = AppUtils.bitmapConfig;
			this.bmpOptions.inDither = true;
			this.bmpOptions.inScaled = false;

			// Bitmap filtering smooths images scaled into destination rectangles, which is how
			// every button and overlay drawn with this paint is placed.
			this.defaultPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.ViewFormNew: " + e.toString(), FormView.context);
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the image of an overlay field (type 907) that has the same position and size as the given field
	 */
	private Bitmap loadImageBitmap(String fileName, FormElement field)
	{
		// Searches the current page for type 907 elements. The first one whose x, y, width and
		// height attribute strings all equal the field's, and whose imagefilename is loaded in
		// form.images, supplies the bitmap.
		AppUtils.log(3, "STARTING: XSeekOverlayBitmap", FormView.context);
			
		try {			
	    	for (Map.Entry pageElement : (Set<Map.Entry>) (this.currentPage.elements).entrySet()) {
				final FormElement formElement = (FormElement) pageElement.getValue();
		    	
				// A missing type attribute makes parseInt throw. The catch then ends the search
				// and the method returns null.
				int type = Integer.parseInt((String) formElement.attributes.get("type"));
	            
	            // The strings are compared as written, so element overrides play no part and "10"
	            // does not match "10.0". A field without a width attribute throws and returns
	            // null.
	            if (type == 907 && ((String) field.attributes.get("width")).equals(formElement.attributes.get("width")) && 
	            										((String) field.attributes.get("height")).equals(formElement.attributes.get("height")) && 
	            										((String) field.attributes.get("x")).equals(formElement.attributes.get("x"))  &&
	            										((String) field.attributes.get("y")).equals(formElement.attributes.get("y"))) {
					//ok, this should be it. Get bitmap and return it
	            	AppUtils.log(3, "OK, seeking image", FormView.context);
	            	
	            	// Uses the imageFileName scratch field shared with drawFieldObject; a missing
	            	// name becomes "" before the lookup.
	            	this.imageFileName = (String) formElement.attributes.get("imagefilename");
	            	
	            	if (this.imageFileName == null) {
	            		this.imageFileName = "";
	            	}
	            	
	            	// A matching element whose image is not loaded does not end the search, so
	            	// later matching elements are still tried.
	            	if (this.form.images.containsKey(this.imageFileName)) {
	            		AppUtils.log(3, "OK, found image, returning bmp", FormView.context);
	            		
	            		return (Bitmap) this.form.images.get(this.imageFileName);
	            	}
	            }
	        }
		} catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.XSeekOverlayBitmap: " + ex.toString(), FormView.context);
            ex.printStackTrace();
        }	 
		
		// null when nothing matches or on error; onDrawZoneTapped passes the result on as the
		// drawing dialog's initial bitmap.
		return null;
	}
	
	/**
	  * @name GetJavascriptResult
	  * @see: This function is the initiator proxy for our js engine. Search tokens
	  * are replaced first, then the script is evaluated.
	  * @ret: return the evaluated value
	  */
	private String evalJavascript(String js, boolean debug, String triggerId) {
		// Returns the evaluated text, "" when the evaluator gave null, and null only when an
		// exception escapes, for example for a null script.
		String outputVal = null;
	    long t0, t1;
	    
		try {
			// Time is measured around both translation and evaluation; runs longer than 50 ms are
			// logged.
			t0 = SystemClock.uptimeMillis();
			
			// Tokens delimited by -|- are substituted first, so the script sees resolved values.
			if (js.contains("-|-")) {
				//call token search-replace.
				js = AppUtils.translateText(FormView.context, js, this.state, debug, this.form, this.currentPage);
			}
			
			// executeRawJs drops the first three characters, which the callers fill with the JS#
			// prefix they test for.
			outputVal = executeRawJs(js, triggerId);
			
			if (outputVal == null) {
				outputVal = "";
			}
			
			// The evaluated text goes through scriptResultText before it is returned.
			outputVal = AppUtils.scriptResultText(FormView.context, outputVal, "GetJavaScriptResult");
	
			t1 = SystemClock.uptimeMillis();
	        
	        if ((t1 - t0) > 50) {
	        	AppUtils.log(3, "GetJavascriptResult took time: " + String.valueOf((t1 - t0)), FormView.context);
	        }
	        
	        if (debug) {
	        	AppUtils.log(3, "JS: GetJavascriptResult, returning " + outputVal, FormView.context);
	        }
	        
	        if (outputVal.contains("Invalid Date")) {
	        	// An "Invalid Date" result opens an alert that shows the script, minus its prefix,
	        	// broken after each ; { and } for reading. triggerId names the source in the
	        	// title.
	        	this.startAlert("JSException.Invalid Date (triggerid: " + triggerId + ")", js.substring(3).replace(";", ";<br>").replace("{", "{<br>").replace("}", "}<br>"));
	        }
		} catch (Exception ex) {
	    	ex.printStackTrace();
	    	
	    	outputVal = null;
	    	
	        AppUtils.log(3, "EXCEPTION.GetJavascriptResult: " + ex.toString(), FormView.context);
	        AppUtils.log(3, "jsstr: " + js, FormView.context);
	    }
	    
	    return outputVal;
	}
	 
	/**
	  * @name DrawNavButtons
	  * @see: draw navigational buttons when required
	  */
	private void drawNavButtons(Canvas canvas) {
		RectF buttonRect;
		String excludeFlag;
		
		try {
			// excludenextlast "1" suppresses every nav button; a missing attribute counts as "0".
			excludeFlag = (String) this.form.surveyAttributes.get("excludenextlast");
	
			if (excludeFlag == null) {
				excludeFlag = "0";
			}
			
			// Button size is recomputed on every draw, so changes to screen width or rotation
			// take effect on the next pass.
			this.state.navButtonWidth = AppUtils.getNavButtonSize(FormView.context, this.state.screenWidth, false, this.pageRotated, this.state);
			// Width and height come from the same helper; the boolean picks which dimension it
			// returns.
			this.state.navButtonHeight = AppUtils.getNavButtonSize(FormView.context, this.state.screenWidth, true, this.pageRotated, this.state);
			
			if (!excludeFlag.equals("1")) {
				// A previous button fills the bottom-left nav area on every page after the first.
				// pageIndex is a string and is parsed again at each check.
				if (Integer.parseInt(this.state.pageIndex) > 0) {
					buttonRect = new RectF(0.0F, this.state.screenHeight - this.state.navButtonHeight, this.state.navButtonWidth, this.state.screenHeight);
					
					// Button bitmaps are decoded once and cached on the form, so later redraws
					// reuse them.
					if (this.form.prevButtonBitmap == null) {
						this.form.prevButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonprev2", null, null), this.bmpOptions);
					}
					
					canvas.drawBitmap(this.form.prevButtonBitmap, null, buttonRect, this.defaultPaint);
				}
		
				// While another page follows, the next button goes bottom-right. On the last page
				// that spot shows submit or next instead, and in query modes 101 and 103 it stays
				// empty.
				if (Integer.parseInt(this.state.pageIndex) + 1 < this.state.pageCount) {
					buttonRect = new RectF(this.state.screenWidth - this.state.navButtonWidth, this.state.screenHeight - this.state.navButtonHeight, this.state.screenWidth, this.state.screenHeight);
					
					if (this.form.nextButtonBitmap == null) {
						this.form.nextButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonnext2", null, null), this.bmpOptions);
					}
					
					canvas.drawBitmap(this.form.nextButtonBitmap, null, buttonRect, this.defaultPaint);
				} else if (Integer.parseInt(this.state.pageIndex) + 1 == this.state.pageCount) {
					// Query modes draw nothing on the last page, so they cannot submit from here.
					if (this.state.questionType != 103 && this.state.questionType != 101) {
						// Submit is drawn unless surveyStatus is "1". In that case a Next button
						// appears only when getNextOnLastPage returns "1".
						if (! this.surveyStatus.equals("1")) {
							buttonRect = new RectF(this.state.screenWidth - this.state.navButtonWidth, this.state.screenHeight - this.state.navButtonHeight, this.state.screenWidth, this.state.screenHeight);
		
							if (this.form.submitButtonBitmap == null) {
								this.form.submitButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonsubmit5", null, null), this.bmpOptions);
							}
							
							canvas.drawBitmap(this.form.submitButtonBitmap, null, buttonRect, this.defaultPaint);
						} else if (AppUtils.getNextOnLastPage(FormView.context, this.state).equals("1")) {
								buttonRect = new RectF(this.state.screenWidth - this.state.navButtonWidth, this.state.screenHeight - this.state.navButtonHeight, this.state.screenWidth, this.state.screenHeight);
			
								if (this.form.nextButtonBitmap == null) {
									this.form.nextButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonnext2", null, null), this.bmpOptions);
								}
								
								canvas.drawBitmap(this.form.nextButtonBitmap, null, buttonRect, this.defaultPaint);
						}	
					}
				}
			}
		} catch (Exception ex) {
	        AppUtils.log(3, "EXCEPTION: " + ex.toString(), FormView.context);
	        ex.printStackTrace();
		}
	}
	
	/**
	  * @name HitCheck
	  * See what hits the touch point coordinates
	  */
	private void hitCheck(Canvas canvas, float lx, float ly) {
		String id = "";
		// padding enlarges the highlight drawn around each hit zone by 15 pixels on every side.
		int x, y, x2, y2, type, padding = 15;
		HitZone hitZone;
		boolean hit;
		
		AppUtils.log(3, "STARTING: HitCheck", FormView.context);
		try {
			// A non-zero touchStage means an earlier touch is still being handled, so this touch is
			// dropped. Setting it to 1 below blocks later calls until something resets it.
			if (this.touchStage != 0) {
				AppUtils.log(2, "exiting hitcheck because operation in progress", FormView.context);
				
				return;
			}
	
			this.touchStage = 1;
			
			SystemClock.uptimeMillis();
			
			//show touch point circles
			if (! this.pageRotated) {
				// Circle radii are 54 and 9 pixels on large screens and 18 and 3 otherwise, drawn
				// at the form-space point on the page canvas.
				if (this.state.largeScreen) {
					canvas.drawCircle(lx, ly, 54.0f, this.palette.touchOuterPaint);
					canvas.drawCircle(lx, ly, (54.0f/6), this.palette.touchInnerPaint);
				} else {
					canvas.drawCircle(lx, ly, 54.0f/3, this.palette.touchOuterPaint);
					canvas.drawCircle(lx, ly, (54.0f/18), this.palette.touchInnerPaint);
				}
			}
	
			// Both maps are cleared before handleNavTap runs, so a [NAVCOMMAND] code it queues is
			// kept for the worker.
			this.hitMatches.clear();
			this.queuedActions.clear();
			this.activeRegion = null;
			
			if (this.barcodeValue.length() == 0) { //navigation taps are only checked without a barcode override
				// handleNavTap returns false after handling a navigation tap. Zone matching, the
				// trigger flags and the worker start below are then skipped, and touchStage is
				// left at 1.
				if (!(this.handleNavTap(canvas, lx, ly))) {
					return;
				}
			}
			
			AppUtils.log(3, "hitcheck main loop", FormView.context);
			
	        // Every zone containing the point is matched, in draw order, so overlapping elements
	        // can all end up in hitMatches; handleHitFields decides later which one acts.
	        for (Map.Entry zoneKeyVal : (Set<Map.Entry>) this.hitZones.entrySet()) {
	        	hit = false;
	        	
	        	hitZone = (HitZone) zoneKeyVal.getValue();
	        	
	        	id = zoneKeyVal.getKey().toString();
	        	
	        	// A zone lacking any of these coordinate keys throws on unboxing, and the catch
	        	// ends the whole check without starting the worker.
	        	x = (Integer) hitZone.coords.get("x1");
	        	y = (Integer) hitZone.coords.get("y1");
	        	x2 = (Integer) hitZone.coords.get("x2");
	        	y2 = (Integer) hitZone.coords.get("y2");
	        	type = (Integer) hitZone.coords.get("type");
				
	        	if (this.barcodeValue.length() > 0) {//we are running a direct object barcode override
	        		AppUtils.log(3, "HC.override field direct set compare: " + this.barcodeKey + ", " + id, FormView.context);
	        		
	        		if (id.equals(this.barcodeKey)) {
	        			hit = true;
	        		}
	        	} else {
	        		
	        		// Bounds are inclusive, so a touch exactly on the right or bottom edge still
	        		// counts.
	        		if (lx >= x && lx <= x2 && ly >= y && ly <= y2) {
						
						AppUtils.log(3, "ok, this might be a hit", FormView.context);
						//check if the rectangle is enough or the pointmap has been hit (non-rect)
						final FormElement formElement = (FormElement) this.currentPage.elements.get(id);	

						// An element with a pointmap is not a rectangle; the rectangle test only
						// shortlists it for the shape test below.
						String pointMapAttr = (String) formElement.attributes.get("pointmap");
						
						if (pointMapAttr == null) {
							pointMapAttr = "";
						}
						
						if (pointMapAttr.length() == 0) { //rectangle, we already matched
							hit = true;							
						} else {//non-rectanglular type, get the path
							AppUtils.log(3, "HC: ADVANCED POINTMAP HITCHECK: " + pointMapAttr, FormView.context);							
							// The parsed shape is scaled by the zone size and the point is tested
							// relative to the zone's corner, which maps the touch onto the drawn
							// shape.
							Path path = AppUtils.parsePath(FormView.context, pointMapAttr, false, true);
														
							if (path == null) {
								AppUtils.log(3, "HC.tmppm.null pointmap", FormView.context);
							} else {
							
								AppUtils.log(3, "HC.ok, i've got a path", FormView.context);
								// The zone holds the field where it was drawn, overrides included.
								int originX = x;
								int originY = y;
								
								int zoneWidth = x2 - x;
								int zoneHeight = y2 - y;
								
								//transform coordinates to resolution
								Matrix scaleMatrix = new Matrix();
								// Scaling by width and height matches how drawFormField sizes the
								// same point map; point (0.5, 0.5) of a 200 by 100 zone becomes
								// (100, 50).
								scaleMatrix.postScale(zoneWidth, zoneHeight);
								path.transform(scaleMatrix);
								
								RectF pathBounds = new RectF();
								path.computeBounds(pathBounds, true);	
								
								Region pathRegion = new Region();
								// Region.setPath needs a clip region. The path's own rounded
								// bounds are used, so the region is exactly the path's filled
								// area.
								Region clipRegion = new Region(Math.round(pathBounds.left), Math.round(pathBounds.top), Math.round(pathBounds.right), Math.round(pathBounds.bottom));
								
								pathRegion.setPath(path, clipRegion);
								
								// The touch is made relative to the zone's top-left corner: with
								// zone x 100 and touch x 150, local x 50 is tested.
								if (pathRegion.contains(Math.round(lx - originX), Math.round(ly - originY))) {
									hit = true;
								}
							}
						}	
					}
				}

				if (hit) {
					if (this.barcodeValue.length() == 0) {
						// Hits from real touches are outlined in highlightPaint; override hits are
						// not drawn.
						canvas.drawRoundRect(new RectF(x-padding, y-padding, x2+padding, y2+padding), 4.0f, 4.0f, this.palette.highlightPaint);
					} else { //barcode hit
						// The key is used up; the value stays for the field's handler.
						this.barcodeKey = "";
					}

					// The matched zone is stored under its name for handleHitFields.
					this.hitMatches.put(zoneKeyVal.getKey().toString(), (HitZone) zoneKeyVal.getValue());						
				}
	        }
	        
	        if (this.barcodeValue.length() > 0) {//we are running a direct object barcode override, now parse hidden overlay objects
                for (Map.Entry zoneKeyVal : (Set<Map.Entry>) this.hiddenFields.entrySet()) {
                    hitZone = (HitZone) zoneKeyVal.getValue();

                    id = zoneKeyVal.getKey().toString();

                    // A visible match has already cleared barcodeKey, so a hidden field is taken
                    // only when no drawn zone carried the key. The stored zone may be null.
                    if (this.barcodeValue.length() > 0 && id.equals(this.barcodeKey)) {//match, register it
                        this.barcodeKey = "";

                        this.hitMatches.put(zoneKeyVal.getKey().toString(), hitZone);
                    }
                }
            }
			
			// An override that matched nothing is dropped, so the next real tap is not treated as
			// one.
			if (this.barcodeValue.length() > 0 && this.hitMatches.isEmpty()) {
				this.barcodeValue = "";
			}
			
			//reset the trigger flags before handling the touch
			this.state.startTrigger = false;
			// Only field triggers are enabled for a tap; start, page and complete triggers stay
			// off.
			this.state.fieldTrigger = true;
			this.state.pageTrigger = false;
			this.state.completeTrigger = false;
			
			// run() on this new thread posts message 0, and UiHandler then processes the matched
			// zones in hitMatches on the UI thread.
			Thread worker = new Thread(this);
			// The worker does nothing but post message 0, so the zones are handled after this
			// method returns.
			worker.start();
			
		} catch (Exception ex)
			{
            AppUtils.log(3, "EXCEPTION.HitCheck: " + ex.toString(), FormView.context);
            ex.printStackTrace();
        }
	}
	
	/**
	 * @name DrawPageObjects
	 * 
	 * @see draws every object of the current page by its type
	 */
	@SuppressWarnings("unchecked")
	private void drawPageObjects(Canvas canvas, String editedZone, boolean forceHints, boolean showRequired) {
		int type;
		long t0, t1, t2;
		FormElement formElement;
		String name;

		try {
			t0 = SystemClock.uptimeMillis();

			// Elements are painted in drawOrder order, so later entries cover earlier ones and
			// their zones come later in hitCheck's loop.
			for (Map.Entry pageElement : (Set<Map.Entry>) (this.currentPage.drawOrder).entrySet()) {

				name = pageElement.getKey().toString();

				formElement = (FormElement) (this.currentPage.elements).get(name);

				// A missing or non-numeric type throws, and the catch stops drawing the rest of
				// the page.
				type = Integer.parseInt((String) formElement.attributes.get("type"));

				t1 = SystemClock.uptimeMillis();

				// Type codes map to draw methods: 902 label, 908 draw zone, 906 graphic, 907
				// image, 904 shaped field, 905 radio list, 901 textbox and 909 picture field.
				if (type == 902) {
					this.drawLabel(formElement, name);
				} else if (type == 908) {
					this.drawZone(formElement, name, editedZone);
				} else if (type == 906) {
					this.drawGraphic(formElement, name);
				} else if (type == 907) {
					this.drawFieldObject(formElement, name);
				} else if (type == 904) { // TextButton
					// forceHints and showRequired reach drawFormField as its skipoverlays and
					// checkmissing flags.
					this.drawFormField(formElement, name, forceHints, showRequired);
				} else if (type == 905) {
					this.drawRadioList(formElement, name, showRequired);
				} else if (type == 901) {
					// For textboxes the same two flags are the placeholder override and the switch
					// for the required outline.
					this.drawTextbox(formElement, name, forceHints, showRequired);
				} else if (type == 909) {
					this.drawImageField(formElement, name);
				} else {//failover, only to catch if functions misbehave
					AppUtils.log(3, "EXCEPTION.NEW DRAWPAGEOBJECTS TYPE: " + type, FormView.context);
				}

				t2 = SystemClock.uptimeMillis();

				// Only elements that take over 100 ms are logged one by one; the page total is
				// logged after the loop.
				if ((t2 - t1) > 100) {
					AppUtils.log(3, "DrawPageObject." + name + ", TIME: " + String.valueOf(t2 - t1), FormView.context);
				}
			}

			t1 = SystemClock.uptimeMillis();

			AppUtils.log(3, "ALL PAGE OBJECTS DRAW TIME: " + String.valueOf(t1 - t0), FormView.context);
		} catch (Exception ex) {
	        AppUtils.log(3, "EXCEPTION: " + ex.toString(), FormView.context);
	        ex.printStackTrace();
		}
	}

	/**
	  * @name Sub_HandleRadioSelect
	  * @see: in query mode, toggle the parent field of a tapped radio option in the query field list
	  */
	@SuppressWarnings("unchecked")
	private void handleRadioSelect(FormElement radioOption) {
		String radioListId = "";
		String listId, ownerType, parentName = "";
		FormElement parentField = null;
		
		AppUtils.log(3, "STARTING: Sub_Handle_Radio_For_Query_Field_Select", FormView.context);
		
		try {
			// The option's ownerid names the radiolistid of the list that owns it.
			listId = (String) radioOption.attributes.get("ownerid");
				
			if (listId == null) {
				listId = "";
			}
			
			ownerType = (String) radioOption.attributes.get("ownertype");
			if (ownerType == null) {
				ownerType = "";
			}
			
			// Options with ownertype "6" have no owning list, so parentName stays empty and only
			// an error is logged.
			if (!ownerType.equals("6")) {
				//fetch parent item (radiolist)
				boolean found = false;
				
				// First pass: the first element on the current page whose radiolistid equals the
				// option's ownerid is the parent.
				for (Map.Entry pageObjects : (Set<Map.Entry>) (this.currentPage.elements).entrySet()) {
					parentField = (FormElement) pageObjects.getValue();
					
					radioListId = (String) parentField.attributes.get("radiolistid");
		                       
					if (radioListId == null) {
						radioListId = "";
					}
					
		            if (radioListId.equals(listId)) {
		            	found = true;
		            				
		            	break;
		            }
				}			
				
				// Without this reset, parentField would still point at the last element scanned.
				if (!found) {
					parentField = null;
				}
				
				if (parentField == null) {
					// Second pass, across every page of the survey.
					parentField = AppUtils.findElementByRadioListId(FormView.context, this.form, listId);
					
					AppUtils.log(3, "parent sought on 2nd pass", FormView.context);
				}
				
				if (parentField != null) {
					parentName = (String) parentField.attributes.get("fieldname");
				}
			}
			
			if (parentName.length() == 0) {
				AppUtils.log(3, "EXCEPTION, could not get parentfieldname", FormView.context);
			} else {
				// Only query select mode (101) acts; in any other mode the tap changes nothing
				// here.
				if (this.state.questionType == 101) {
					//this is query mode, so store it into the screen global variable
					if (this.state.queryFields.contains(parentName)) {
						// Tapping a list already chosen for a query removes it, and tapping it
						// again adds it back.
						AppUtils.log(3, "query action removing: " + parentName, FormView.context);
						this.state.queryFields.remove(parentName);
					} else {
						AppUtils.log(3, "query action adding: " + parentName, FormView.context);
						this.state.queryFields.add(parentName);
					}	
					
					//draw new page
					this.applyAnswer("[CANCEL]");
				}
			}
		} catch (Exception ex) {
	        AppUtils.log(3, "EXCEPTION: " + ex.toString(), FormView.context);
	        ex.printStackTrace();
		}
	}

	/**
	 * Draws a type 907 image element from form.images, or a bundled nav button image for keys
	 * shaped like page...button. The element becomes tappable only when it has triggers or a
	 * radiobutton attribute.
	 */
	private void drawFieldObject(FormElement field, String key) {
		try {
			this.xAttr = (String) field.attributes.get("x");
		
			// x and y default to "0", but width and height have no default; a missing one makes
			// parseInt throw and the catch skips the element.
			if (this.xAttr == null) {
				this.xAttr = "0";
			}
		
			this.yAttr = (String) field.attributes.get("y");
		
			if (this.yAttr == null) {
				this.yAttr = "0";
			}
		
			this.widthAttr = (String) field.attributes.get("width");
		
			this.heightAttr = (String) field.attributes.get("height");
		
			this.radioButton = (String) field.attributes.get("radiobutton");
		
			if (this.radioButton == null) {
				this.radioButton = "";
			}
		
			this.hiddenAttr = (String) field.attributes.get("hidden");
		
			if (this.hiddenAttr == null) {
				this.hiddenAttr = "0";
			}
			
			// In admin mode only ness_ elements can stay hidden.
			if (this.state.adminMode && ! key.toLowerCase().startsWith("ness_")) { //admin mode shows hidden objects
				this.hiddenAttr = "0";
			}
		
			// Hidden elements get a null entry, so barcode overrides can still find them by name.
			if (this.hiddenAttr.equals("1")) {
				this.hiddenFields.put(key, null);
			} else {
				
				// An override of -1 means none; any other override replaces the attribute. Every
				// draw method resolves geometry this way.
				if (field.overrideX == -1) {
					this.left = Integer.parseInt(this.xAttr);
				} else {
					this.left = field.overrideX;
				}
				
				if (field.overrideY == -1) {
					this.top = Integer.parseInt(this.yAttr);
				} else {
					this.top = field.overrideY;
				}
				
				if (field.overrideWidth == -1) {
					this.fieldWidth = Integer.parseInt(this.widthAttr);
				} else {
					this.fieldWidth = field.overrideWidth;
				}
				
				if (field.overrideHeight == -1) {
					this.fieldHeight = Integer.parseInt(this.heightAttr);
				} else {
					this.fieldHeight = field.overrideHeight;
				}			
			
				this.imageFileName = (String) field.attributes.get("imagefilename");
				
				if (this.imageFileName == null) {
					this.imageFileName = "";
				}
				
				final Rect destRect = new Rect(this.left, this.top, this.left + this.fieldWidth, this.top + this.fieldHeight);
			
				// Images are found by imagefilename. A failure while drawing is only logged, and
				// the zone below is still registered.
				if (this.form.images.containsKey(this.imageFileName)) {
					//ok, retrieve blob from hashtable
					this.currentBitmap = (Bitmap) this.form.images.get(this.imageFileName);
			
					//now, put this blob on the canvas
					try {
						this.canvas.drawBitmap(this.currentBitmap, null, destRect, this.defaultPaint);
					} catch (Exception ex) {
						AppUtils.log(3, "EXCEPTIONor putting image blob onto screen", FormView.context);
						ex.printStackTrace();
					}
				} else if (key.toLowerCase().startsWith("page") && key.toLowerCase().endsWith("button")){
					Bitmap buttonBitmap = null;
					
					if (key.toLowerCase().endsWith("lastbutton")) {
						buttonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonprev2", null, null), this.bmpOptions);	
					} else if (key.toLowerCase().endsWith("nextbutton")) {
						buttonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonnext2", null, null), this.bmpOptions);
					} else if (key.toLowerCase().endsWith("submitbutton")) {
						buttonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonsubmit5", null, null), this.bmpOptions);
					}
					
					if (buttonBitmap != null) {
						this.canvas.drawBitmap(buttonBitmap, null, destRect, this.defaultPaint);
						this.form.images.put(key, buttonBitmap);
					}
				} else {
					//did not find bitmap in named index
					AppUtils.log(3, "image file name not found in hash index nor looks like a nav button, fieldname: " + key, FormView.context);
				}
			
				HitZone hitZone;
				
				// Zones use type 907. Elements with neither triggers nor a radiobutton attribute
				// get no zone and cannot be tapped.
				if (field.triggerIds.size() > 0) {
					hitZone = new HitZone(key, this.left, this.top, this.left + this.fieldWidth, this.top + this.fieldHeight, 907);
					
					this.hitZones.put(key, hitZone);
				} else 	if (field.attributes.get("radiobutton") != null) {
					hitZone = new HitZone(key, this.left, this.top, this.left + this.fieldWidth, this.top + this.fieldHeight, 907);
		        	
		        	this.hitZones.put(key, hitZone);					
				}
			}
		} catch (Exception ex) {
	        AppUtils.log(3, "EXCEPTION: " + ex.toString(), FormView.context);
	        ex.printStackTrace();
		}
	}

    /**
     * Draw zone.
     */
	private void drawZone(FormElement element, String fieldName, String editedZone) {
	    
	    // Draws a type 908 draw zone: the stored drawing scaled into the field, a name annotation
	    // for empty signature-like fields, an outline showing a missing required value, and a hit
	    // zone.
	    try {

            xAttr = (String)element.attributes.get("x");
            yAttr = (String)element.attributes.get("y");
            widthAttr = (String)element.attributes.get("width");
            heightAttr = (String)element.attributes.get("height");
            fontSize = (String)element.attributes.get("fontsize");
            
            entryRequired = (String)element.attributes.get("entryrequired");
            // entryrequired and uneditable default to "0" when absent.
            if (entryRequired == null) { entryRequired = "0"; }
            uneditable = (String)element.attributes.get("uneditable");
            if (uneditable == null) { uneditable = "0"; }
            
           	hiddenSetting = (String)element.attributes.get("hidden");
            if (hiddenSetting == null) { hiddenSetting = "0"; }
           	// When adminMode is set, only fields named ness_... can stay hidden. Every other
           	// field is drawn whatever its hidden attribute says.
           	if (state.adminMode && !fieldName.toLowerCase().startsWith("ness_")) { hiddenSetting = "0"; }
           	
           	// Hidden zones are neither drawn nor given a hit zone.
           	if (hiddenSetting.equals("1")) {
               	hiddenFields.put(fieldName, null);
           	} else {

           	    if (element.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = element.overrideX;
                }
                if (element.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = element.overrideY;
                }
                if (element.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = element.overrideWidth;
                }
                if (element.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = element.overrideHeight;
                }
            
                // Outline zones other than the given one
                if (editedZone != null && editedZone.length() > 0 && !fieldName.equals(editedZone)) {
                    // editedZone is drawBasicForm's pageid passed down; when it is non-empty,
                    // every other zone is outlined.
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.highlightPaint);
                }
                
                // Resolve the stored value for this field
                fieldValue = AppUtils.resolveFieldValue(context, state, fieldName, false);

                // missingRequired is reset for each zone because the field is shared with the
                // other draw methods.
                missingRequired = false;
                if (entryRequired.equals("1") && fieldValue.length() == 0) {
                    missingRequired = true;
                }
                
                // A stored value is drawn as a bitmap scaled into the field. The field matching
                // editedZone gets neither its bitmap nor the highlight outline.
                if (fieldValue.length() > 0 && !fieldName.equals(editedZone)) {
                    try {
	            		// The stored value goes to loadScaledBitmap unchanged, with the field size
	            		// and a factor of 2.0. Any failure is only logged, so the outline and zone
	            		// are still drawn.
	            		Bitmap scaledBMP = AppUtils.loadScaledBitmap(context, fieldValue, fieldWidth, fieldHeight, false, palette, 2.0F);
		            	Rect R = new Rect(left, top, left + fieldWidth, top + fieldHeight);
		            	canvas.drawBitmap(scaledBMP, null, R, null);
	            		
                    } catch (Exception e) {
                    	AppUtils.log(Log.DEBUG, "drawzone bitmap draw EXCEPTIONor", context);
                    	e.printStackTrace();
                    }
                } else if (fieldName.toLowerCase().contains("sig")) {

	            	// Draw the field name annotation
	            	int curleft = left + textInset;
	            	int curtop = top;
	            	// Empty zones whose name contains "sig" show their name only when annotations
	            	// are on; names starting with ssen_ or textbox get an empty layout.
	            	if (state.annotationsOn) {
	            		TextPaint textPaint = new TextPaint();
	    	            textPaint.setColor(Color.BLUE);
	    	            textPaint.setAntiAlias(true);
	    	            String annotationSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(context, state, AppUtils.getAnnotationSizeKey(context, state))), fieldName.toUpperCase(), fieldWidth, fieldHeight, context, false);
	    	            textPaint.setTextSize(Float.parseFloat(annotationSize));
	    	            if (fieldName.toLowerCase().startsWith("ssen_") || fieldName.toLowerCase().startsWith("textbox")) {
	    		            element.layout = new StaticLayout(Html.fromHtml(""), textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            			
	    	            } else {
	    		            element.layout = new StaticLayout(Html.fromHtml(fieldName.toUpperCase()), textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            		
	    	            }
	    	            canvas.translate(curleft, curtop);
	    	            element.layout.draw(canvas);
	    	            canvas.translate(-curleft, -curtop);
	            	}
                }

                // displayText keeps the raw stored value.
                element.displayText = fieldValue;

                // Required-but-empty zones get requiredPaint and all others normalPaint, drawn
                // over the content.
                if (missingRequired) {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.requiredPaint);
                } else {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.normalPaint);
                }

                // dirtyFields lists required fields still empty. It blocks moving past the page
                // and makes validation conditions fail, and changeAnswer removes a field from it
                // once a non-empty answer arrives.
                if (missingRequired) {
                    dirtyFields.put(fieldName, fieldName);
                }
                
                // Click zone
                HitZone hitzone=new HitZone(fieldName, left, top, left+fieldWidth, top+fieldHeight, 908);
                // The zone is registered for the edited zone too, so it stays tappable.
                hitZones.put(fieldName, hitzone);
                // Draw zones join activeControls, so a freehand stroke touching one is handled as
                // a tap.
                activeControls.add(element);
	                
                // Highlight the zone in query select mode
                if (state.questionType == 101 || state.questionType == 103) {
	                // In both query modes, fields already chosen for a query are tinted with
	                // queryPaint.
	                if (state.queryFields.contains(fieldName)) {
	                	AppUtils.log(Log.DEBUG, "QUERY SELECTMODE HIGHLIGHT TEXTBOX", context);
	                	canvas.drawRect(left , top, left + fieldWidth, top + fieldHeight, palette.queryPaint);
	                }
                }
            }

	    } catch (Exception e) {
	    	
	    	AppUtils.log(Log.DEBUG, "EXCEPTION: " + e.toString(), context);
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Draw radiolist
	 */
	@SuppressWarnings("deprecation")
	private void drawRadioList(FormElement element, String fieldName, boolean flipY) {
	    
	    // Draws no shape for a type 905 list. It records a missing required value, tints the list
	    // in query modes and draws annotations; the options are separate 904 and label elements
	    // with their own zones.
	    try {
	    	
            xAttr = (String)element.attributes.get("x");
            yAttr = (String)element.attributes.get("y");
            widthAttr = (String)element.attributes.get("width");
            heightAttr = (String)element.attributes.get("height");
            entryRequired = (String)element.attributes.get("entryrequired");
            if (entryRequired == null) { entryRequired = "0"; }
                 
            hiddenSetting = (String)element.attributes.get("hidden");
            if (hiddenSetting == null) { hiddenSetting = "0"; }
            // Same admin-mode rule as the other draw methods: only ness_ names stay hidden.
            if (state.adminMode) { if (!fieldName.toLowerCase().startsWith("ness_")) { hiddenSetting = "0"; } }

            if (hiddenSetting.equals("1")) {
            	
                hiddenFields.put(fieldName, null);
            
            } else {

                if (element.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                	left = element.overrideX;
                }
                if (element.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                	top = element.overrideY;
                }
                if (element.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                	fieldWidth = element.overrideWidth;
                }
                if (element.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                	fieldHeight = element.overrideHeight;
                }
                
                // The list's own stored answer decides whether a required value is missing.
                fieldValue = AppUtils.resolveFieldValue(context, state, fieldName, false);
                missingRequired = false;
                if (entryRequired.equals("1") && fieldValue.length() == 0) {
                    missingRequired = true;
                    dirtyFields.put(fieldName, fieldName);
                }

                if (missingRequired) {
                    dirtyFields.put(fieldName, fieldName);
                }

                // Highlight the radio list in query select mode
                if (state.questionType == 101 || state.questionType == 103) {
	                // The query tint covers the list's rectangle only, not its options.
	                if (state.queryFields.contains(fieldName)) {
	                	canvas.drawRect(left , top, left + fieldWidth, top + fieldHeight, palette.queryPaint);
	                }
                }

                // Draw field annotation
                if (state.annotationsOn) {
                	
                	AppUtils.log(Log.DEBUG, "hit radiolist draw annotations", context);

                    TextPaint textPaint = new TextPaint();

                    textPaint.setColor(Color.BLUE);
    	            textPaint.setAntiAlias(true);
                    // The annotation font is fitted to twice the field width because the text is
                    // laid out wider than the list.
                    String annotationSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(context, state, AppUtils.getAnnotationSizeKey(context, state))), fieldName.toUpperCase(), fieldWidth * 2, fieldHeight, context, false);
                    textPaint.setTextSize(Float.parseFloat(annotationSize));
    	            // The layout is fieldWidth + 25 wide and right-aligned, so the name ends at a
    	            // fixed point left of the list.
    	            element.layout = new StaticLayout(Html.fromHtml(fieldName.toUpperCase()), textPaint, fieldWidth + 25, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);	            

    	            // The annotation sits left of the list and 15 pixels up. With textInset 2
    	            // its right edge lands at left + 77 whatever the width. For example, left 100
    	            // and width 40 give curleft 112 and a 65-pixel layout ending at 177.
    	            int curleft = left + textInset - fieldWidth + 50;
                    int curtop = top - 15;
	    	        AppUtils.log(Log.DEBUG, "fieldname: " + fieldName + ", pretranx: " + curleft, context);

	            	canvas.translate(curleft, curtop);
	            	element.layout.draw(canvas);
	            	canvas.translate(-curleft, -curtop);

                    // Only reached when annotations are on. debugText is "" here because
                    // drawBasicForm resets it before drawing in that mode.
                    if (state.annotationsOn) {

                    	// Append to the debug text
                    	String text1 = "Field: " + fieldName + "\n";
                    	
                    	// dumpRadiolistDetails lists each option value, followed by its label text
                    	// when one is found.
                    	text1 += "Radiolist\n" + dumpRadiolistDetails(element) + "\n";
    	                if (debugText.length() == 0) { // no debug text exists
    	                    debugText = text1;
    	                } else {
    	                    debugText = debugText + "\n" + text1;
    	                }
                    }
                }
            }
	    } catch (Exception e) {
	    	AppUtils.log(Log.DEBUG, "EXCEPTION: " + e.toString(), context);
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Draw textbox.
	 * Note: bustedHint forces the placeholder text even when a value is present;
	 * showRequired draws the required outline for empty required fields.
	 */
	private void drawTextbox(FormElement element, String fieldName, boolean bustedHint, boolean showRequired) {
	    
	    int curleft = 0, curtop = 0;
	    boolean isSlider;
	    
	    try {
	    	
	    	// A ness_noquery textbox sets busy as soon as it is drawn, even when hidden.
	    	if (fieldName.toLowerCase().equals("ness_noquery")) { busy = true; }
	    	
        	// multiline "4" turns the box into a slider and "6" masks the value.
        	multilineAttr = "";
            if (element.attributes.containsKey("multiline")) {
            	multilineAttr = (String)element.attributes.get("multiline");
            }
            if (multilineAttr == null) { multilineAttr = ""; }
        	
            // Names starting with slider_ are sliders too.
            isSlider = false;
	        if (fieldName.toLowerCase().startsWith("slider_") || multilineAttr.equals("4")) {
	        	isSlider = true;
	        }
	    	
            xAttr = (String)element.attributes.get("x");
            yAttr = (String)element.attributes.get("y");
            widthAttr = (String)element.attributes.get("width");
            heightAttr = (String)element.attributes.get("height");
            fontSize = (String)element.attributes.get("fontsize");
            entryRequired = (String)element.attributes.get("entryrequired");
            if (entryRequired == null) { entryRequired = "0"; }
            textboxType = (String)element.attributes.get("textboxtype");
            if (textboxType == null) { textboxType = "0"; }
            pickerAttr = (String)element.attributes.get("pickername");
            if (pickerAttr == null) { pickerAttr = ""; }
            alignment = (String)element.attributes.get("alignment");
            if (alignment == null) { alignment = ""; }
            uneditable = (String)element.attributes.get("uneditable");
            if (uneditable == null) { uneditable = "0"; }
            defaultVal = (String)element.attributes.get("defaultval");
            if (defaultVal == null) { defaultVal = ""; }
            
            // "[NULL]" marks the value as not yet resolved. Only fields with a defaultval resolve
            // it here, so an empty stored value can be replaced by the default.
            fieldValue = "[NULL]";
            if (defaultVal.length() > 0) {
                fieldValue = AppUtils.resolveFieldValue(context, state, fieldName, false);	            	
                if (fieldValue.length() == 0 && defaultVal.length() > 0) {
                	fieldValue = defaultVal;
                	// The default is saved as a non-user answer during drawing, before the hidden
                	// check, so hidden fields store it as well.
                	changeAnswer(fieldName, fieldValue, false, true);
                }
            }
            
           	hiddenSetting = (String)element.attributes.get("hidden");
            if (hiddenSetting == null) { hiddenSetting = "0"; }
           	if (state.adminMode && !fieldName.toLowerCase().startsWith("ness_")) { hiddenSetting = "0"; }
           	
           	if (hiddenSetting.equals("1")) {
           		// Hidden textboxes keep a dummy 1x1 zone in hiddenFields, so overrides can still
           		// target them.
           		HitZone hitzone=new HitZone(fieldName, 1, 1, 1, 1, 901);
               	hiddenFields.put(fieldName, hitzone);
           	} else {

           	    // Resolve the value for the field if it was not resolved above
           		if (fieldValue.equals("[NULL]")) {
               		// Fields without a default resolve their value only now, after the hidden
               		// check.
               		fieldValue = AppUtils.resolveFieldValue(context, state, fieldName, false);
           		}
            
                if (element.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = element.overrideX;
                }
                if (element.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = element.overrideY;
                }
                if (element.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = element.overrideWidth;
                }
                if (element.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = element.overrideHeight;
                }

                try {
	                // The "dateu" picker formats with the true flag. An exception in formatting
	                // falls back to the false format.
	                if (pickerAttr.toLowerCase().equals("dateu")) {
	                    fieldValue = AppUtils.formatValue(context, fieldValue, true);
	                } else {
	                    fieldValue = AppUtils.formatValue(context, fieldValue, false);
	                }
                } catch (Exception e) {
                    fieldValue = AppUtils.formatValue(context, fieldValue, false); 
                }
                
                // A masked field shows eight asterisks whatever the value's length; an empty value
                // stays empty, so the hint below can appear.
                if (multilineAttr.equals("6")) {
                	if (fieldValue.length() > 0) {
                        fieldValue = "********";
                	}
                }
                // -- Set font size
                if (fieldValue.split(" ").length < 10) {
                    // Values under ten space-separated words get a size fitted to the box. Longer
                    // values use the fontsize attribute as given.
                    fontSize = AppUtils.fitFontSize(fontSize, fieldValue, fieldWidth, fieldHeight, context, true);
                    element.textPaint.setTextSize(Float.parseFloat(fontSize));
                } else {
                    element.textPaint.setTextSize(Float.parseFloat(fontSize));
                }
                curleft = left + textInset;
                curtop = top;
                if (pickerAttr.length() > 0) {
                    element.textPaint.setColor(Color.BLUE);
                } else {
                    element.textPaint.setColor(Color.BLUE);
                }

                missingRequired = false;
                if (entryRequired.equals("1") && fieldValue.length() == 0) {
                    missingRequired = true;
                }

                // textboxtype "1" draws only the read-only fill, with no outline and no slider
                // ticks.
                boolean drawBox = true;
                if (textboxType.equals("1")) {
                    drawBox = false;
                }

				// The fill goes first, and uneditable boxes switch the text to red.
				if (textboxType.equals("1")) {
					canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.readonlyPaint);
				} else {
	                if (uneditable.equals("1")) {
	                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.readonlyPaint);
	                    element.textPaint.setColor(Color.RED);
	                } else {
	                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.textboxPaint);
	                    element.textPaint.setColor(Color.BLUE);
	                }
				}

                // A slider's outline takes the place of the required outline, so sliders do not
                // show the required colour.
                if (drawBox) {
                    if (isSlider) {
                        canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.sliderPaint);
                    } else {
                        // showRequired only controls the outline; the dirtyFields entry below is
                        // made either way.
                        if (missingRequired && showRequired) {
                            canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.requiredPaint);
                        } else {
                            canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.normalPaint);
                        }
                    }
                }

                if (missingRequired) {
                    dirtyFields.put(fieldName, fieldName);
                }

                // -- Show placeholder or instruction text when there is no value
                if (fieldValue.length() == 0 || bustedHint) {
                	
                	// Grey italic hint when the value is empty or bustedHint is set: the
                	// placeholder first, then the picker name, then a keypad hint for boxes at
                	// least a quarter of the page wide while drawing tools are enabled. A
                	// 200-pixel box on an 800-pixel page gives 200 * 100 / 800 = 25, which
                	// qualifies.
                	placeholder = (String)element.attributes.get("placeholder");
                    if (placeholder == null) { placeholder = ""; }
                    if (placeholder.length() > 0) {
                        fieldValue = "<i>" + placeholder + "</i>";
                        element.textPaint.setColor(Color.rgb(128, 128, 128));
                        String hintSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(context, state, "2big")), fieldValue, fieldWidth, fieldHeight, context, true);
                        element.textPaint.setTextSize(Float.parseFloat(hintSize));
                    } else if (pickerAttr.length() > 0) {
                        fieldValue = "<i>" + pickerAttr + "</i>";
                        element.textPaint.setColor(Color.rgb(128, 128, 128));
                        String hintSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(context, state, "2big")), fieldValue, fieldWidth, fieldHeight, context, true);
                        element.textPaint.setTextSize(Float.parseFloat(hintSize));
                    } else if (fieldWidth * 100 / state.pageWidth >= 25 && drawingToolsEnabled) {
                        fieldValue = "<i>Tap to open keypad</i>";
                        element.textPaint.setColor(Color.rgb(128, 128, 128));
                        String hintSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(context, state, "2big")), fieldValue, fieldWidth, fieldHeight, context, true);
                        element.textPaint.setTextSize(Float.parseFloat(hintSize));
                    }	                	
                }

                // displayText gets the text as shown, hint included.
                element.displayText = fieldValue;
                // The layout is rebuilt from the current text on every draw.
                element.layout = null;

                if (element.layout == null) {
    	            // Annotation mode shows the field name in blue instead of the value, and adds
    	            // the field to debugText.
    	            if (state.annotationsOn) {
	                	TextPaint textPaint = new TextPaint();
		                textPaint.setColor(Color.BLUE);
		                textPaint.setAntiAlias(true);
	                    String annotationSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(context, state, AppUtils.getAnnotationSizeKey(context, state))), fieldName.toUpperCase(), fieldWidth, fieldHeight, context, false);
	                    textPaint.setTextSize(Float.parseFloat(annotationSize));
    		            if (fieldName.toLowerCase().startsWith("ssen_") || fieldName.toLowerCase().startsWith("textbox")) {
			                Spanned sp = Html.fromHtml("");
			                element.layout = new StaticLayout(sp, textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            			
    		            } else {
			                Spanned sp = Html.fromHtml(fieldName.toUpperCase());
			                element.layout = new StaticLayout(sp, textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            			
    		            }
    		            if (state.annotationsOn) {
		                	placeholder = (String)element.attributes.get("placeholder");
		                    if (placeholder == null) { placeholder = ""; }

		                	String text1 = "Field: " + fieldName + "\n";
	                        text1 += "Textbox\n";
	            	        if (pickerAttr.length() > 0) {
	            	        	// Single-column pickers list every option value. A picker name not
	            	        	// found in form.pickers is listed as a hint instead.
	            	        	if (form.pickers.containsKey(pickerAttr)) {
	            	        		FormData pickerSurrogate = (FormData)form.pickers.get(pickerAttr);
	            	        		if (pickerSurrogate.columns.size() == 1) {
					                    OptionSet osp = (OptionSet)pickerSurrogate.columns.get(0);
					                    for (Map.Entry flxEntry : (Set<Map.Entry>) osp.options.entrySet()) {
					                    	ValueMap vm = (ValueMap)flxEntry.getValue();
				            	            flxEntry.getKey().toString();
				            	            String optionValue = (String)vm.entries.get("optionvalue");
				            	            text1 += "  " + optionValue + "\n";	            	            	
					                    }	            	        			
	            	        		}
	            	        	} else {
	            	        		text1 += "hint = " + pickerAttr + "\n";
	            	        	}
	            	        } else if (placeholder.length() > 0) {
	            	        	text1 += "hint = " + placeholder + "\n";
	            	        }
		    	            if (debugText.length() == 0) {
		    	                debugText = text1;
		    	            } else {
		    	                debugText = debugText + "\n" + text1;
		    	            }
    		            }
    	            } else {
		                // 1 alignment = center, 2 = right
		                if (alignment.equals("1")) {
		                    // Literal backslash-n sequences become <br> before HTML parsing.
		                    // Alignment "1" centres and "2" right-aligns.
		                    element.layout = new StaticLayout(Html.fromHtml(fieldValue.replace("\\n", "<br>")), element.textPaint, fieldWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);		                	
		                } else if (alignment.equals("2"))  {
		                    element.layout = new StaticLayout(Html.fromHtml(fieldValue.replace("\\n", "<br>")), element.textPaint, fieldWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);		                	
		                } else {
		                    element.layout = new StaticLayout(Html.fromHtml(fieldValue.replace("\\n", "<br>")), element.textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);		                	
		                }
    	            }	                
                }
    	        
                // Outside annotation mode, sliders draw a fill bar and tick marks instead of text.
                if (isSlider && !state.annotationsOn) {
		            String maxx = (String)element.attributes.get("maxval");
		            // Missing bounds default to 100 and 0 and are logged.
		            if (maxx == null) {
		            	AppUtils.log(Log.DEBUG, "EXCEPTION.missing maxval in slider", context);
		        	    maxx = "100";
		            }

		            float fMaxx = Float.parseFloat(maxx);
		            
		            String minn = (String)element.attributes.get("minval");
		            if (minn == null) {
		            	AppUtils.log(Log.DEBUG, "EXCEPTION.missing minval in slider", context);
		            	minn = "0";
		            }
		            float fMinn = Float.parseFloat(minn);

		    	    boolean willDraw = false;
		    	    // Only numeric values get a bar.
		    	    if (AppUtils.isNumeric(fieldValue)) {
		    	    	if (fieldValue.length() != 0 && fieldValue != "0") {
		    	    	    willDraw = true;
		    			}
		    	    }
		    	    
		    	    // A slider taller than it is wide is vertical.
		    	    boolean vertical = fieldHeight > fieldWidth;
		            
					// Draw the field value
			        if (willDraw) {

						int tempLeft = left;
						int tempTop = top;
						int tempWidth = fieldWidth;
						int tempHeight = fieldHeight;
						
						float fieldVal = Float.parseFloat(fieldValue);
				        // The horizontal fill covers (value - min)/(max - min) of the width, because
				        // sliderEnd is the unfilled remainder. For example, min 0, max 100, value 25
				        // and width 200 give sliderEnd 150 and a 50-pixel bar from the left edge.
				        int sliderEnd =  Math.round(((fMaxx - fieldVal) / (fMaxx - fMinn)) * tempWidth);
				        if (vertical) {
				        	// Vertical sliders measure the filled part directly and grow up from
				        	// the bottom edge. For example, value 25 of 0 to 100 in a 200-pixel-high
				        	// field fills the lowest 50 pixels.
				        	sliderEnd = Math.round(((fieldVal - fMinn) / (fMaxx - fMinn)) * tempHeight);				        	
				        }
						
				        if (vertical) {
					        canvas.drawRect(tempLeft, tempTop + tempHeight - sliderEnd, tempLeft + tempWidth, tempTop + tempHeight, palette.sliderBarPaint);
				        } else {
					        canvas.drawRect(tempLeft, tempTop, tempLeft + tempWidth - sliderEnd, tempTop + tempHeight, palette.sliderBarPaint);
					    }
			        }
			        
			        // Draw the tick marks  - marks are only displayed when the rectangle is drawn
				    if (drawBox) {
						// Ticks are drawn only for sliders whose bounds are exactly "0" and "100"
						// and whose maskparameters are not "0|0|0".
						int tickSize = (int)(fieldWidth * 0.05f);
			    		if (minn.equals("0") && maxx.equals("100")) {
		    				AppUtils.log(Log.DEBUG, "drawing 0 to 100 tickmarks", context);
		    				String maskParams = (String)element.attributes.get("maskparameters");
		    				if (maskParams == null) { maskParams = ""; }
		    				if (!maskParams.equals("0|0|0")) {
					    		if (!vertical) {
				    				int tickCount = (int)((fieldWidth) / (fMaxx - fMinn + 1));
									tickSize = fieldHeight / 5;
						            int minorTickLen = (int)((float)fieldHeight / 2);
						            for (int idx = 0; idx <= 100; idx++) {
						                // 101 ticks are spaced width/100 pixels apart. Every tenth
						                // is half the field height long and the rest a fifth,
						                // mirrored at top and bottom; on a 200-pixel slider, tick
						                // 10 sits at left + 20.
						                int tickX = left + Math.round(idx * (fieldWidth / (fMaxx - fMinn)));
						                if (idx % 10 == 0) { // longer 0/10/20/.../100 tickmarks
						                    canvas.drawRect(tickX, top, tickX + 2, top + minorTickLen, palette.tickPaint);
						                    canvas.drawRect(tickX, top + fieldHeight - minorTickLen, tickX + 2, top + fieldHeight, palette.tickPaint);					                	
										} else {
						                    canvas.drawRect(tickX, top, tickX + 2, top + tickSize, palette.tickPaint);
						                    canvas.drawRect(tickX, top + fieldHeight - tickSize, tickX + 2, top + fieldHeight, palette.tickPaint);					                							                	
										}
						            }
						    	} else {
				    				int tickCount = (int)((fieldHeight) / (fMaxx - fMinn + 1));
									tickSize = fieldWidth / 5;
						            int minorTickLen = (int)((float)fieldWidth / 2);
						            for (int idx = 0; idx <= 100; idx++) {
						                // Vertical ticks run down from the top edge at height/100
						                // spacing, mirrored at the left and right edges.
						                int tickY = top + Math.round(idx * (fieldHeight / (fMaxx - fMinn)));					             
						                if (idx % 10 == 0) { // longer 0/10/20/.../100 tickmarks
						                    canvas.drawRect(left, tickY, left + minorTickLen, tickY + 2, palette.tickPaint);
						                    canvas.drawRect(left + fieldWidth - minorTickLen, tickY, left + fieldWidth, tickY + 2, palette.tickPaint);					                							                	
										} else {
							                canvas.drawRect(left, tickY, left + tickSize, tickY + 2, palette.tickPaint);
							                canvas.drawRect(left + fieldWidth - tickSize, tickY, left + fieldWidth, tickY + 2, palette.tickPaint);
										}
						            }
						    	}
		    				}
			    		}
					}
                } else {
            		// Translating back afterwards keeps later draws in page coordinates.
            		canvas.translate(curleft, curtop);
            		element.layout.draw(canvas);
            		canvas.translate(-curleft, -curtop);                	
                }
                
                // Every drawn textbox joins allControls, including uneditable ones.
                allControls.add(element);
                // Uneditable boxes outside the query modes get only a dummy hidden entry, so taps
                // cannot reach them; in query modes they stay tappable.
                if (uneditable.equals("1") && state.questionType != 101 && state.questionType != 103) {
               		HitZone hitzone=new HitZone(fieldName, 1, 1, 1, 1, 901);
                   	hiddenFields.put(fieldName, hitzone);
                   	
                } else {
	                // Editable boxes get a type 901 zone and join activeControls, so freehand
	                // strokes touching them count as taps.
	                HitZone hitzone=new HitZone(fieldName, left, top, left+fieldWidth, top+fieldHeight, 901);
	                hitZones.put(fieldName, hitzone);
	                activeControls.add(element);
                }
	                
                // Highlight the textbox in query select mode
                if (state.questionType == 101 || state.questionType == 103) {
	                if (state.queryFields.contains(fieldName)) {
	                	AppUtils.log(Log.DEBUG, "QUERY SELECTMODE HIGHLIGHT TEXTBOX", context);
	                	canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.queryPaint);
	                }
                }
            }

	    } catch (Exception e) {
	    	AppUtils.log(Log.DEBUG, "EXCEPTION: " + e.toString(), context);
	    	e.printStackTrace();
	    }
	}

    /////////////////////////////////////////////////////////////////////

    private void selectField(String label, int zoneType) {
        // Handles a tap on a radio-style 904 button. It checks the button's lock and its owning
        // list's lock, then stores the button's value as the list's answer, or clears the answer
        // when that value is already chosen.
        try {
            // Buttons are looked up on the current page first, then across the whole survey.
            FormElement button = (FormElement) currentPage.elements.get(label);
            if (button == null) {
                button = AppUtils.findElement(context, form, label);
            }

            // Query select mode toggles the owning list in queryFields instead of answering.
            if (state.questionType == 101) {
                handleRadioSelect(button);
            }
            else {
                boolean uneditable = false;

                String uneditString = (String) button.attributes.get("uneditable");
                if (uneditString == null) { uneditString = "0"; }

                // Lock rules from uneditable: "0" locks while eventStatus is "1", "1" always
                // locks, "2" never locks, "3" locks unless eventStatus is "1", and any other value
                // leaves the button open.
                if (uneditString.equals("0") == true)
                    uneditable = (state.eventStatus.equals("1"));
                else if (uneditString.equals("1") == true)
                    uneditable = true;
                else if (uneditString.equals("2") == true)
                    uneditable = false;
                else if (uneditString.equals("3") == true)
                    uneditable = (state.eventStatus.equals("1") == false);

                // Query exec mode (103) ignores locks.
                if ((uneditable == true) && (state.questionType != 103)) {
                    applyAnswer("[CANCEL]");
                }
                else {
                    // fieldname in parentList is the desired label
                    String fieldname = "";
                    String oldans = "";
                    String ownerId = (String) button.attributes.get("ownerid");
                    if (ownerId == null) { ownerId = ""; }
                    String ownerType = (String) button.attributes.get("ownertype");
                    if (ownerType == null) { ownerType = ""; }

                    // Buttons with ownertype "6" have no owning list, so the field name stays
                    // empty.
                    if (ownerType.equals("6")) {
                        fieldname = "";
                    }
                    else {
                        // look for the parent element whose radiolistid matches the owner id
                        FormElement parentList = null;
                        // The loop sets parentList back to null after each miss, so afterwards it
                        // is either the matching list or null.
                        Iterator iter = currentPage.elements.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry pairs = (Map.Entry)iter.next();
                            parentList = (FormElement) pairs.getValue();

                            String radiolistid = (String) parentList.attributes.get("radiolistid");
                            if (radiolistid == null) { radiolistid = ""; }

                            if (radiolistid.equals(ownerId)) { break; }
                            parentList = null;
                        }
                        if (parentList == null) {
                            parentList = AppUtils.findElementByRadioListId(context, form, ownerId);
                            AppUtils.log(3, "parent sought on 2nd pass", context);
                        }

                        if (parentList != null) {
                            fieldname = (String) parentList.attributes.get("fieldname");
                            // oldans is the list's current answer, compared below with the
                            // button's value.
                            oldans = AppUtils.resolveFieldValue(context, state, fieldname, false);

                            String parentUneditString = (String) parentList.attributes.get("uneditable");
                            if (parentUneditString == null) { parentUneditString = ""; }

                            boolean parentUneditable = false;
                            if (parentUneditString.equals("0") == true)
                                parentUneditable = (state.eventStatus.equals("1"));
                            else if (parentUneditString.equals("1") == true)
                                parentUneditable = true;
                            else if (parentUneditString.equals("2") == true)
                                parentUneditable = false;
                            else if (parentUneditString.equals("3") == true)
                                parentUneditable = (state.eventStatus.equals("1") == false);

                            // A locked owning list cancels the tap even when the button itself is
                            // open.
                            if ((parentUneditable == true) && (state.questionType != 103)) {
                                applyAnswer("[CANCEL]");
                                return;
                            }
                        }
                        else {
                            AppUtils.log(3, "planned exception b.parent not found. 844bcd", context);
                            // Without an owning list, the button's own label serves as the field
                            // name.
                            oldans = AppUtils.resolveFieldValue(context, state, label, false);
                            fieldname = label;
                        }
                    }

                    // in query mode only the queried fields can be changed
                    if ((state.questionType == 103) && (state.queryFields.contains(fieldname) == false)) {
                        Toast.makeText(context, "Query fields are highlighted in green", Toast.LENGTH_SHORT).show();
                        applyAnswer("[CANCEL]");
                    }
                    else {
                        // The button's value attribute is the answer it stands for.
                        String newans = (String) button.attributes.get("value");
                        if (newans == null) { newans = ""; }

                        // Tapping the chosen option again stores "", which clears the selection.
                        // Values that are equal once & and [amp] are removed count as the same:
                        // "A&B" and "A[amp]B" both become "AB".
                        if (!oldans.equals(newans)) {
                            // answers differing only in ampersand encoding count as unchanged
                            String oldStripped = oldans.replace("&", "").replace("[amp]", "");
                            String newStripped = newans.replace("&", "").replace("[amp]", "");
                            if (oldStripped.equals(newStripped)) {
                                newans="";
                            }
                        }
                        else {
                            newans = "";
                        }

                        // In query mode no answer is written here. queryFieldName and queryAnswer
                        // carry the field name and the new answer into startQueryAnswerChange.
                        if (state.questionType == 103) {
                            queryFieldName = fieldname;
                            queryAnswer = newans;
                            startQueryAnswerChange();
                        }
                        else {
                            // apply the answer, then process the results in the background
                            changeAnswer(fieldname, newans, true, true);
                            touchStage += 1;
                            new Thread(this).start();
                        }

                        return;
                    }
                }
            }
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    /**
     * Writes an alias value into state.subject.details, replacing the entry with the same
     * demofield and subject visit id or adding a new one. It also records the alias as the last
     * one set and logs event 1100.
     */
    private void setAliasField(String demofield, String localalias, String demovalue) {
        try {
            subjectVisitId = "";
            // localalias "1" ties the entry to the current subject visit; any other value stores
            // it with an empty subjectvisitid.
            if (localalias.equals("1") == true) { subjectVisitId = state.subjectVisitId; }
            aliasKey = -1;
            pageHeight = 0;
            aliasFound = false;
            // The scan stops at the first match. Without one, the new entry goes one above the
            // largest key seen, so keys 1, 2 and 5 with no match give key 6.
            Iterator iter = state.subject.details.entrySet().iterator();
            maxKey = 0;
            while (iter.hasNext() && !aliasFound) {
                Map.Entry pairs = (Map.Entry) iter.next();
                ValueMap thisMap = (ValueMap) pairs.getValue();
                demoField = (String) thisMap.entries.get("demofield");
                demoSubjectVisitId = (String) thisMap.entries.get("subjectvisitid");
                // Keys must be Integer; any other key type throws and the catch drops the alias.
                currentKey = (Integer) pairs.getKey();

                if (currentKey > maxKey) { maxKey = currentKey; }

                // A detail entry without demofield or subjectvisitid throws here, which also drops
                // the alias.
                if ((demoField.equals(demofield)) && (demoSubjectVisitId.equals(subjectVisitId))) {
                    // alias already set - we are in amend mode
                    aliasFound = true;
                    aliasKey = currentKey;
                }
            }
            if (aliasKey == -1) {
                aliasKey = maxKey + 1;
            }
            ValueMap thisMap = new ValueMap();
            thisMap.entries.put("demofield", demofield);
            thisMap.entries.put("demovalue", demovalue);
            thisMap.entries.put("localonly", "");
            thisMap.entries.put("subjectvisitid", subjectVisitId);
            // lastupdate records when the alias was written.
            thisMap.entries.put("lastupdate", AppUtils.getDateString(state, 0, true, true));
            state.subject.details.put(aliasKey, thisMap);

            state.lastAliasField = demofield;
            state.lastAliasValue = demovalue;

            // The change is logged with the alias field name as its source tag.
            EventLogger.logEvent(context, 1100, state,
                    "", "Alias field, " + demofield + ", set to value: [" + demovalue + "]", "auto.alias." + demofield, demovalue, "FullyEncapsulatedResolveAliasMagic");
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    /**
     * Opens a single-choice dialog for a field; when no choices can be built, it falls back to the
     * free text editor.
     */
    private void startBasicPicker(String fieldName, String title, String hierarchy, String choiceString) {
        AppUtils.log(3, "STARTING: StartDialogBasicPicker, field: " + fieldName + ", pick: " + hierarchy + ", custom: " + choiceString, context);
        try {
            LinkedHashMap choices = new LinkedHashMap();
            // A hierarchy names a form picker and loads its choices. Otherwise choiceString is
            // split on | when it has one and on commas if not, so "Yes|No" and "Yes,No" both give
            // two choices.
            if (hierarchy.length() > 0) {
                AppUtils.loadHierarchyChoices(context, choices, hierarchy, state, 0);
            }
            else if (choiceString.contains("|") == true)
                AppUtils.addChoices(context, choices, choiceString.split("\\|"), false);
            else
                AppUtils.addChoices(context, choices, choiceString.split(","), false);

            // The fallback editor is prefilled with the field's current answer.
            if (choices.size() == 0) {
                startNoteEditor(fieldName, title,
                        AppUtils.resolveFieldValue(context, state, fieldName, false),
                        "", "", "",
                        "c");
            }
            else {
                PickerListener pickerlistener = new PickerListener(this);
                // The listener receives the selection; the dialog is sized to the view.
                ChoiceDialog cdd = new ChoiceDialog(context, AppUtils.getDateString(state, 0, true, false), pickerlistener, choices, false);
                cdd.width = Math.round(viewWidth);
                cdd.height = Math.round(viewHeight);
                cdd.title = "&nbsp;"; // Invisible non-breaking space needed for blanking
                if (title.length() > 0) { cdd.title = title; }
                cdd.description = "";
                cdd.theme = state;
                // clearable lets the user remove the answer from the dialog.
                cdd.clearable = true;
                cdd.show();
            }
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    /**
     * title is the field name. It becomes the source field of the edit and the default title,
     * which titleOveride replaces when non-empty.
     */
    private void startNoteEditor(String title, String titleOveride, String initialChoice, String inputMode, String maxLength, String maskFormat, String selection) {
        try {
            String description = "";
            // maxLength shows up here only as a description line; the limit itself is passed to
            // the dialog.
            if (maxLength.length() > 0) { description = "Maximum length: " + maxLength; }

            NoteListener ddsl = new NoteListener(this);
            NoteEditDialog nedd = new NoteEditDialog(context, AppUtils.getDateString(state, 0, true, false), ddsl,
                    state, inputMode, maxLength, maskFormat, AppUtils.getTextSizeFor(context, state, "2big"),
                    "ViewFormNew.StartDialogBasicNoteEdit");
            nedd.width = Math.round(viewWidth);
            nedd.height = Math.round(viewHeight);
            nedd.title = title;
            if (titleOveride.length() > 0) { nedd.title = titleOveride; }
            nedd.description = description;
            nedd.text = initialChoice;
            // sourceFieldName carries the field name, whichever title is shown.
            nedd.sourceFieldName = title;
            nedd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Opens the numeric keypad with the current value, limits and decimal switch.
     */
    private void startRangeDialog(String title, String desc, String startValue, String minValue, String maxValue, String defaultValue,
                                  String maxLength, boolean allowDecimals) {
        try {
            // The description lists whichever limits are set, joined by <br>, for example "Minimum
            // value: 1<br>Maximum value: 9".
            String description = "";
            if (minValue.length() > 0) { description = "Minimum value: " + minValue; }
            if (maxValue.length() > 0) {
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum value: " + maxValue;
            }
            if (maxLength.length() > 0) {
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum length: " + maxLength;
            }

            int requestedSize = Math.round(viewWidth);

            RangeListener ddsl = new RangeListener(this);
            // allowDecimals comes from onTextboxTapped, which passes true for keyboardtype "2".
            KeypadDialog kand = new KeypadDialog(context, startValue, ddsl,
                    state, minValue, maxValue, defaultValue, maxLength, allowDecimals);
            kand.size = requestedSize;
            kand.title = title;
            if (desc.length() > 0) { kand.title = desc; }
            kand.description = description;
            kand.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    /**
     * Stores an answer for a field. It marks the form dirty for user edits, resolves scripts and
     * tokens, normalises the text, clears the missing-required mark, updates a linked alias and
     * saves.
     */
    private void changeAnswer(String fieldName, String newAnswer, boolean fromUser, boolean saveToAlias) {
        try {
            // An empty field name is only logged; the save still goes ahead.
            if (fieldName.length() == 0) {
                AppUtils.log(3, "fieldname zero hit", context);
            }


            String answer = newAnswer;
            // guard against oversized answers
            if (newAnswer.length() > 5000000) { // semi-arbitrary figure
                // Answers longer than 5,000,000 characters are replaced by an empty answer.
                AppUtils.log(3, "EXCEPTION.FullyEncapsulatedAnswerChange.toobiganswerfor: " + fieldName + ", clearing newans", context);
                answer = "";
            }


            if (fromUser == true) {
                state.userEdited = "Yes";

                // User edits set saveState to 105 unless it is already 105 or 110.
                if ((state.saveState != 110) && (state.saveState != 105))  {
                    AppUtils.log(3, "flag set to dirty", context);
                    state.saveState = 105;
                }

                // mark the subject as started and record the start date
                if ((state.eventStatus.equals("2")) || (state.eventStatus.equals("0")) ||
                        (state.eventStatus.equals("")) ) {
                    // A user edit on a subject whose eventStatus is "2", "0" or "" sets subject
                    // status "5" and records a start date.
                    AppUtils.setSubjectStatus(context, state, "5", state.subjectId, "c");
                    AppUtils.setSubjectField(context, state, "startdate", AppUtils.getDateString(state, 0, true, false), "");
                    state.saveState = 105;
                }

                AppUtils.markFormChanged(context, state, "FullyEncapsulatedAnswerChange");
            }
            else
                state.userEdited = "No";

            // Script and token answers are resolved before saving, so the stored value is their
            // result.
            if (answer.startsWith("JS#") == true) {
                answer = evalJavascript(answer, false, "FullyEncapsulatedAnswerChange");
            }

            if (answer.contains("-|-")) {
                answer = AppUtils.translateText(context, answer, state, false, form, currentPage);
            }


            // Encoding and then decoding normalises the text; lastAnswer and the saved value both
            // get the decoded form.
            String coded_answer = AppUtils.encodeAnswer(context, answer, "FullyEncapsulatedAnswerChange");
            answer = AppUtils.decodeAnswer(context, coded_answer);

            state.lastAnswer = answer;

            // Any non-empty answer clears the field's missing-required mark.
            if ((answer.length() > 0) && (dirtyFields.containsKey(fieldName) == true))
                dirtyFields.remove(fieldName);

            String detailalias = "";
            // write the alias, if the field has one
            boolean foundp = false;
            // Only the first page holding the field is used. Its cached bitmap is dropped so the
            // next draw rebuilds it, and a detailalias also calls setAliasField.
            Iterator iter = form.pages.entrySet().iterator();
            while (iter.hasNext() && foundp == false) {
                Map.Entry pairs = (Map.Entry)iter.next();
                if (foundp == false) {
                    ValueMaps vm = (ValueMaps)pairs.getValue();
                    if (vm.elements.containsKey(fieldName) == true) {
                        FormElement element = (FormElement) vm.elements.get(fieldName);
                        element.cachedBitmap = null;

                        detailalias = (String) element.attributes.get("detailalias");
                        if (detailalias == null) { detailalias = ""; }

                        String localAlias = (String) element.attributes.get("localalias");
                        if (localAlias == null) { localAlias = ""; }

                        if (detailalias.length() > 0) {
                            setAliasField(detailalias, localAlias, answer);
                        }

                        foundp = true;
                    }
                }
            }

            // Aliased fields save through saveAliasAnswer when saveToAlias is set. Every other
            // case, including fields found on no page, goes through saveAnswer.
            if (foundp == true) {
                if ((detailalias.length() > 0) && (saveToAlias == true))  {
                    AppUtils.saveAliasAnswer(detailalias, answer, state, context);
                }
                else {
                    AppUtils.saveAnswer(fieldName, answer, state, context, fromUser, "FEAC.a");
                }
            }
            else {
                AppUtils.saveAnswer(fieldName, answer, state, context, fromUser, "FEAC.b");
            }
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Opens the time dialog. The limits may be scripts or token strings, and are resolved before
     * being shown and passed on.
     */
    private void startKeyboardTimeDialog (String title, String desc, String lolim, String hilim, String initialTime, boolean is24Hour) {
        try {
            String description = "";
            if (lolim.length() > 0) {
                if (lolim.startsWith("JS#") == true) {
                    lolim = evalJavascript(lolim, false, "StartDialogKeyboardTime");
                }
                if (lolim.contains("-|-")) {
                     lolim = AppUtils.translateText(context, lolim, state, false, form, currentPage);
                }
                description = "Minimum value: " + lolim;
            }

            if (hilim.length() > 0) {
                if (hilim.startsWith("JS#") == true) {
                    hilim = evalJavascript(hilim, false, "StartDialogKeyboardTime");
                }
                if (hilim.contains("-|-")) {
                     hilim = AppUtils.translateText(context, hilim, state, false, form, currentPage);
                }
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum value: " + hilim;
            }

            // The listener receives the chosen time.
            KeyboardListener ddsl = new KeyboardListener(this);
            KeyboardDialog kttd = new KeyboardDialog(context, AppUtils.currentTimestamp(), ddsl,
                    state, lolim, hilim, title, is24Hour, initialTime);
            kttd.width = Math.round(viewWidth);
            kttd.height = Math.round(viewHeight);
            kttd.title = title;
            if (desc.length() > 0) { kttd.title = desc; }
            kttd.description = description;
            kttd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * desc carries the field name and is the default title, which title replaces when non-empty.
     * The limits are token-translated only, not evaluated as scripts.
     */
    private void startKeyboardDateDialog(String desc, String title, String lolim, String hilim, String initialDate,
                                         boolean allowUnknowns, boolean hideUnknownsOption, boolean hideUnknownBoxes) {
        AppUtils.log(3, "STARTING: StartDialogKeyboardDatePicker.maxval: " + hilim, context);
        try {
            String description = "";
            if (lolim.length() > 0) {
                if (lolim.contains("-|-")) {
                     lolim = AppUtils.translateText(context, lolim, state, false, form, currentPage);
                }
                description = "Minimum value: " + lolim;
            }
            if (hilim.length() > 0) {
                if (hilim.contains("-|-")) {
                     hilim = AppUtils.translateText(context, hilim, state, false, form, currentPage);
                }
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum value: " + hilim;
            }

            // The listener receives the chosen date; the three flags set which unknown-date
            // options the dialog offers.
            DatePickerListener ddsl = new DatePickerListener(this);
            KeyboardDatePickerDialog kdd = new KeyboardDatePickerDialog(context, AppUtils.getDateString(state, 0, true, false), ddsl,
                    true, state, lolim, hilim, desc, allowUnknowns, hideUnknownsOption, hideUnknownBoxes);
            // initialDate is the date the picker starts on.
            kdd.initialDate = initialDate; // initial date
            kdd.dialogWidth = Math.round(viewWidth);
            kdd.dialogHeight = Math.round(viewHeight);
            kdd.title = desc;
            if (title.length() > 0) { kdd.title = title; }
            kdd.description = description;
            kdd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Opens the drawing dialog at the field's aspect ratio, fitted inside 90% of the view width
     * and 80% of its height.
     */
    private void startDrawZone(String label, String widthText, String heightText, String initFilepath, boolean readOnly, Bitmap initialBitmap) {
        AppUtils.log(3, "STARTING: StartDrawZone, w,h: " + widthText + ", " + heightText, context);
        try {
            // aspect ratio
            float canvaswidth = Float.parseFloat(widthText);
            // A 400 by 200 field (ratio 2) in a 1000 by 800 view gives a 900 by 640 box of ratio
            // about 1.41. The field is relatively wider, so the dialog becomes 900 by 450.
            float canvasheight = Float.parseFloat(heightText);
            float appectRatio = canvaswidth / canvasheight;
            float checkWidth = 0.9f * this.viewWidth;
            float checkHeight = 0.8f * this.viewHeight;
            float checkAppectRatio = checkWidth / checkHeight;

            // A field relatively wider than the box is limited by width; otherwise height limits
            // it.
            boolean wider = (appectRatio >= checkAppectRatio ? true: false);

            float viewHeight = 0.0f;
            float viewWidth = 0.0f;
            if (wider == true) {
                // width is the limiting side
                viewWidth = checkWidth;
                viewHeight = viewWidth / appectRatio;
            }
            else {
                viewHeight = checkHeight;
                viewWidth = viewHeight * appectRatio;
            }

            // Sizes are truncated to whole pixels.
            int newW = (int) viewWidth;
            int newH = (int) viewHeight;

            DrawZoneListener ddsl = new DrawZoneListener(this);
            KeyboardDrawDialog kdd = new KeyboardDrawDialog(context, initFilepath, ddsl,
                    state, state.drawDialogSize, newW, newH, initialBitmap, readOnly, true);

            // scaledSize gets the full view width, not the fitted width.
            kdd.scaledSize = this.viewWidth; // pass in the view width
            kdd.title = label;
            kdd.description = "";
            kdd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION.StartDrawZone: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////

	private boolean evaluateCondition(final Trigger triggerVM, final ValueMap conditionVM, final boolean verbose) {

		// Tests one condition of a trigger. objecttype picks the subject (navigation, form, field,
		// radio list, page, visit code and more) and objectbehavior the comparison. Values pass
		// through shared scratch fields, and any exception counts as a failed test.
		try {
			
			if (verbose) AppUtils.log(3, "STARTING: ProcessTriggerPreReqsOneShot", context);
			boolean testResult = false;
			
			// The trigger id is used only in logs and as the source name for script evaluation.
			String confirmTriggerId = (String) conditionVM.entries.get("triggerid");
			if (confirmTriggerId == null)
				confirmTriggerId = "";

			// objectvalue and objectname may be JS# scripts or -|- token strings and are resolved
			// before comparing; objectbehavior and objecttype are used as stored.
			objectValue = (String) conditionVM.entries.get("objectvalue");
			if (objectValue == null) {
				objectValue = "";
			}
			else {
			
				boolean jsEvalMode = (objectValue.startsWith("JS#"));
				if (jsEvalMode) {
					objectValue = evalJavascript(objectValue, verbose, confirmTriggerId);
				} else {

					// do replaceables on objectvalue
					if (objectValue.contains("-|-"))
						objectValue = AppUtils.translateText(context, objectValue, state, verbose, form, this.currentPage);
				}
				
			}
			
			objectBehavior = (String) conditionVM.entries.get("objectbehavior");

			objectName = (String) conditionVM.entries.get("objectname");
			if (objectName == null) {
				objectName = "";
			}
			else {
				// handle javascript
				boolean jsEvalMode = (objectName.startsWith("JS#"));
				if (jsEvalMode) {
					objectName = evalJavascript(objectName, verbose, confirmTriggerId);
				} else {

					// do replaceables on objectname
					if (objectName.contains("-|-"))
						objectName = AppUtils.translateText(context, objectName, state, verbose, form, this.currentPage);

				}
				
			}

			objectType = (String) conditionVM.entries.get("objecttype");

			if (verbose) {
				AppUtils.log(3, "objectvalue: " + objectValue, context);
				AppUtils.log(3, "objectbehavior: " + objectBehavior, context);
				AppUtils.log(3, "objectname: " + objectName, context);
				AppUtils.log(3, "objecttype: " + objectType, context);
			}

			// Missing behaviour, name and type become "" so the string comparisons below cannot
			// meet a null.
			if (objectBehavior == null)
				objectBehavior = "";
			if (objectName == null)
				objectName = "";
			if (objectType == null)
				objectType = "";

			// navigation (type 9)
			if (objectType.equals("9")) { //

				// Navigation behaviour "2" compares the current survey, by position or by visit
				// survey id; an empty name takes the value.
				if (objectBehavior.equals("2")) { // IS
					// an empty objectname takes over the objectvalue
					if (objectName.length() == 0) {
						if (objectValue.length() > 0) {
							objectName = objectValue;
						}
					}
					
					// legacy mode
					if (AppUtils.isInteger(objectName)) {
						// An integer objectname is compared with formPosition, so "2" passes for
						// the third survey of the visit.
						testResult = objectName.equals(String.valueOf(formPosition));

					} else {
						// new mode
						testResult = objectName.equals(state.visitSurveyId);

					}
					
					
				} else if (objectBehavior.equals("11")) {
					// objectName, if populated, names the visit survey whose page
					// is compared; otherwise the current one is used

					String compareVisitSurveyId = state.targetVisitSurveyId;
					// A non-blank objectName names another visit survey whose stored page is
					// compared instead.
					if (objectName != null && objectName.trim().length() != 0) {
						
						compareVisitSurveyId = AppUtils.findVisitSurveyId(context, state, objectName.trim());
					}

					AppUtils.log(3, "debug.targetsubjectvisitsurveyid: " + compareVisitSurveyId, context);

					String pageOfChoiceStr = AppUtils.getVisitSurveyPage(context, state, compareVisitSurveyId);
					String pageToTestStr = objectValue.trim();

					if (pageOfChoiceStr.equals("2") && pageToTestStr.equals("")) {
						pageToTestStr = "2"; // an empty page to test counts as page 2
					}

					if (pageOfChoiceStr.equals("") && pageToTestStr.equals("2")) {
						pageOfChoiceStr = "2"; // an empty page of choice counts as page 2
					}

					testResult = pageOfChoiceStr.equals(pageToTestStr);

					// test passes if page for visitsurveyid X equals pageToTest

				} else {

					AppUtils.log(3, ".exception.c.new objectbehavior: " + objectBehavior
							+ ", triggerid: " + confirmTriggerId, context);

				}
				
			} else if (objectType.equals("5")) {
				// form

				if (objectBehavior.equals("11")) {

					// pageToTest for dynamically determined form page

					String ptNameRef = objectName;
					// An empty name falls back to studyVisitId; getFormValue returns that key's
					// value, which is compared with objectvalue as a string.
					if (ptNameRef.length() == 0)
						ptNameRef = state.studyVisitId;

					String firstOperand = getFormValue(ptNameRef);
					String secondOperand = objectValue;
					testResult = (firstOperand.equals(secondOperand));

				} else if (objectBehavior.equals("2")) { // ==

					// Integer names compare the study visit number. Otherwise three checks can
					// each set the result to true and none resets it, so the test passes when the
					// current visit survey or study visit matches name or value, or when either is
					// empty.
					if (AppUtils.isInteger(objectName)) {
						// legacy mode
						testResult = (AppUtils.getStudyVisitNumber(context, state, state.studyVisitId) == Integer
								.parseInt(objectName));
					} else {
						// new mode
						if (
							 (state.visitSurveyId.equals(objectName))
							 || 
							 (state.visitSurveyId.equals(objectValue))
	  					   )
	  					{
							testResult = true;
							state.messages.add("<font color=#336600>TrigConditionTest: match made on visitsurveyid</font>");
	  					}
						if (
							 (state.studyVisitId.equals(objectName))
							 || 
							 (state.studyVisitId.equals(objectValue))
  						   )
  						{
							testResult = true;
							state.messages.add("<font color=#336600>TrigConditionTest: match made on studyvisitid</font>");
  						}
						// auto pass zero length name or value
						if (
								(objectName.length() == 0)
									|| 
								  (objectValue.length() == 0)
							   )
							{
								testResult = true;
								state.messages.add("<font color=#336600>TrigConditionTest: match made on zero length name or value (auto-pass)</font>");
							}
					}

				} else {
					AppUtils.log(3, ".exception.d.new objectbehavior: "
							+ objectBehavior + ", triggerid: " + confirmTriggerId, context);
				}

			}

			else if (objectType.equals("1")) { // form object

				// Field comparisons read the field's stored value.
				if (objectBehavior.equals("2")) { // '=='

					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);

					if (verbose) {
						AppUtils.log(3, "comparing '" + resolvedValue + "' to '"
								+ objectValue + "', triggerid: " + confirmTriggerId, context);

					}

					// When both values are numeric they are compared as floats, so "1.0" equals
					// "1"; otherwise as strings.
					if (AppUtils.isNumeric(resolvedValue)
							&& AppUtils.isNumeric(objectValue)) {
						testResult = (Float.parseFloat(resolvedValue) == Float
								.parseFloat(objectValue));
					} else {
						testResult = resolvedValue.equals(objectValue);
					}

				} else if (objectBehavior.equals("3")) { // '!='

					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);

					if (AppUtils.isNumeric(resolvedValue)
							&& AppUtils.isNumeric(objectValue)) {
						testResult = (Float.parseFloat(resolvedValue) != Float
								.parseFloat(objectValue));
					} else {
						testResult = !(resolvedValue.equals(objectValue));
					}

				} else if (objectBehavior.equals("7")) { // >
					// ***************
					// test passes if behaviour is >
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					// Ordering comparisons are left to compareValues with the operator text.
					testResult = AppUtils.compareValues(context, ">", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("8")) { // <
					// ***************
					// test passes if behaviour is < 
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, "<", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("9")) { // >=
					// ***************
					// test passes if behaviour is >=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, ">=", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("10")) { // <=
					// ***************
					// test passes if behaviour is <=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, "<=", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("15")) { // not empty or zero length
					// ***************
					// test passes if the value is not empty
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					// Behaviour "15" passes when the stored value is not empty.
					testResult = ((resolvedValue.length() != 0) ? true : false);
					// **************************

				} else if (objectBehavior.equals("0")) { // always pass this condition
					testResult = true;

				} else {
					AppUtils.log(3, ".exception.e.new objectbehavior: " + objectBehavior
							+ ", triggerid: " + confirmTriggerId, context);
				}
			}

			else if (objectType.equals("4")) { // radiogroup radiobutton equals X

				// Radio conditions fail in START triggers. Elsewhere they need activeRegion;
				// without it the lookup throws and the condition counts as failed.
				String radioListTriggerMode = (String) triggerVM.attributes.get("triggertype");
				if (radioListTriggerMode.equals("START")) {
					testResult = false;
				} else {

					// These are shared fields, so they are reset before each radio condition.
					activeRadioButton = "";
					ownerListFieldName = "";

					// get contextual radio button from activeregion
					FormElement c2 = (FormElement) currentPage.elements
							.get(activeRegion.name);

					if (c2.attributes.containsKey("radiobutton"))
						activeRadioButton = (String) c2.attributes.get("radiobutton");

					activeOwnerId = (String) c2.attributes.get("ownerid");
					if (activeOwnerId == null)
						activeOwnerId = "";
					activeOwnerType = (String) c2.attributes.get("ownertype");
					if (activeOwnerType == null)
						activeOwnerType = "";

					// Owner type "6" skips the owning-list search, so ownerListFieldName stays "" and
					// cannot match a non-empty objectname.
					if (!(activeOwnerType.equals("6"))) {
												
						// seek the radio list that owns the active radio button
						FormElement ownerList = null;
						// Finds the element on the current page whose radiolistid equals the
						// tapped element's ownerid.
						Iterator iterator = currentPage.elements.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry pairs = (Map.Entry) iterator.next();
							FormElement c = (FormElement) pairs.getValue();

							radioListId = (String) c.attributes.get("radiolistid");
							if (radioListId == null)
								radioListId = "";

							if (radioListId.equals(activeOwnerId)) {
								ownerList = c;
								break;
							}

						}

						if (ownerList != null) {
							ownerListFieldName = (String) ownerList.attributes.get("fieldname");
						} else {
							// Without an owning list, a fixed marker string takes the place of the
							// list name.
							ownerListFieldName = "[null]lalala";
						}
					}

					if (activeRadioButton == null)
						activeRadioButton = "";
					if (ownerListFieldName == null)
						ownerListFieldName = "";

					// the objectname may refer to the active region, the radio button
					// or the fieldname of the owning radio list
					if ((activeRegion.name.equals(objectName))
							|| (activeRadioButton.equals(objectName))
							|| (ownerListFieldName.equals(objectName))) {
						// The condition applies when objectname names the tapped element, its
						// radio button or the owning list. An empty behaviour passes at once; the
						// others compare the stored value of objectname.
						if (objectBehavior.equals("")) {
							// pass test condition for Radiolist items
							testResult = true;
						} else if (objectBehavior.equals("2")) {

							resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
							if (AppUtils.isNumeric(resolvedValue)
									&& AppUtils.isNumeric(objectValue)) {
								testResult = (Float.parseFloat(resolvedValue) == Float
										.parseFloat(objectValue));
							} else {
								testResult = resolvedValue.equals(objectValue);
							}
						}

						else if (objectBehavior.equals("3")) {

							resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
							if (AppUtils.isNumeric(resolvedValue)
									&& AppUtils.isNumeric(objectValue)) {
								testResult = (Float.parseFloat(resolvedValue) != Float
										.parseFloat(objectValue));
							} else {
								testResult = !(resolvedValue.equals(objectValue));
							}

						} else if (objectBehavior.equals("0")) {
							// always pass this condition
							testResult = true;

						}

						else if (objectBehavior.equals("7")) { // >

							// ***************
							// test passes if behaviour is >
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
							testResult = AppUtils.compareValues(context, ">", resolvedValue, objectValue);
							// **************************

						} else if (objectBehavior.equals("8")) { // <
							// ***************
							// test passes if behaviour is < (anything less than test_value)
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
							testResult = AppUtils.compareValues(context, "<", resolvedValue, objectValue);
							// **************************

						} else if (objectBehavior.equals("9")) { // >=
							// ***************
							// test passes if behaviour is >=
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
							testResult = AppUtils.compareValues(context, ">=", resolvedValue, objectValue);
							// **************************

						} else if (objectBehavior.equals("10")) { // <=
							// ***************
							// test passes if behaviour is <=
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
							testResult = AppUtils.compareValues(context, "<=", resolvedValue, objectValue);
							// **************************

						} else {
							AppUtils.log(3, ".exception.f.new objectbehavior: "
									+ objectBehavior + ", triggerid: " + confirmTriggerId, context);
						}

					} else {
						// A condition about some other element fails.
						testResult = false;
					}
				} // end if not start mode

			} // end if object is a radiolist

			else if (objectType.equals("-1"))
			{
				// logic trigger
				testResult = true;
			}
			
			else if (objectType.equals("7")) {

				// Page conditions compare pageIndex after parseInt, so a stored "03" matches "3".
				if (objectBehavior.equals("2") || objectBehavior.equals("0")
						|| objectBehavior.equals("")) {

					String currentPage = String.valueOf(Integer.parseInt(state.pageIndex));
					String pageToTest = objectValue;

					AppUtils.log(3, "comparing currentpage: " + currentPage
							+ " to pagetotest: " + pageToTest + ", trigid: " + confirmTriggerId,
							context);
					testResult = currentPage.equals(pageToTest);
				} else if (objectBehavior.equals("16")) {
				// Validation code "1" passes at once. Otherwise the condition fails only while
				// dirtyFields holds entries, and then it also records "[NAVCOMMAND]" with 805 in
				// queuedActions. All three branches return directly and skip the shared testResult.
				String validationCode = AppUtils.getValidationCode(context, state);

				if (validationCode.equals("1")) {
					AppUtils.log(3, "trigoneshot, validation (16), branch 1 true", context);
					return true;
				} else {
					if (dirtyFields.size() > 0) {
						AppUtils.log(3, "navcommand.h", context);
						AppUtils.log(3, "REDSQUARES.C", context);
						queuedActions.put("[NAVCOMMAND]", 805);
						AppUtils.log(3, "trigoneshot, validation (16), branch 2 false",
								context);
						return false;
					} else {
						AppUtils.log(3, "trigoneshot, validation (16), branch 3 true",
								context);
						return true;
					}
				}
			}

				else {
					AppUtils.log(3, "exception.psssl.new objectbehavior: "
							+ objectBehavior + ", triggerid: " + confirmTriggerId, context);
				}

			}
			
			else if (objectType.equals("10")) {
				
				// Type 10 compares plain strings for == and !=, with no numeric parsing.
				if (objectBehavior.equals("2")) { // ==
					
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					
					testResult = resolvedValue.equals(objectValue);
					
				} else if (objectBehavior.equals("3")) { // !=
					
					
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					
					testResult = !resolvedValue.equals(objectValue);
					
				} else if (objectBehavior.equals("7")) { // >
					
					// ***************
					// test passes if behaviour is >
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, ">", resolvedValue, objectValue);
					// **************************
					
				} else if (objectBehavior.equals("8")) { // <
					
					// ***************
					// test passes if behaviour is < 
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, "<", resolvedValue, objectValue);
					// **************************
					
				} else if (objectBehavior.equals("9")) { // >=
					
					// ***************
					// test passes if behaviour is >=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, ">=", resolvedValue, objectValue);
					// **************************
					
				} else if (objectBehavior.equals("10")) { // <=
					
					// ***************
					// test passes if behaviour is <=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, state, objectName, true);
					testResult = AppUtils.compareValues(context, "<=", resolvedValue, objectValue);
					// **************************
					
				} 
				else {
					AppUtils.log(3, ".exception.x10.new objectbehavior: " + objectBehavior
							+ ", triggerid: " + confirmTriggerId
							, context);
				}
				
			}
			
			else if (objectType.equals("11")) {
				
				if (objectBehavior.equals("2")) { // ==
					
					// Type 11 compares the visit code as text.
					String visitCode = String.valueOf(state.visitCode);
 					testResult =
 						objectValue.equals(visitCode);
					
				} else
				{
					
					
					AppUtils.log(3, "exception.x11.new objectbehavior: " + objectBehavior
  							+ ", triggerid: " + confirmTriggerId
  							, context);
					
				}
			}
			
			
			else if (objectType.equals("2")) {
				
				// fetch an auto generated coding string
				
				if (objectBehavior.equals("11")) { // == - against auto-generated
					
					// Type 2 behaviour 11 compares the trimmed objectvalue with the generated
					// validation code.
					String pageNumCode = AppUtils.getValidationCode(context, state);
  					testResult =
  						objectValue.trim().equals(pageNumCode);
					
				} else
				{
					
					
					AppUtils.log(3, "exception.x2.new objectbehavior: " + objectBehavior
  							+ ", triggerid: " + confirmTriggerId
  							, context);

				}
			}
			

			else if (objectType.equals("17")) {

				if (objectBehavior.equals("15")) {

					String surveyname = objectName; 
					if (surveyname == null) surveyname = "";
					
					if (surveyname.length() == 0)
						surveyname = AppUtils.getCurrentSurveyName(context, state);
					
					// Survey-state checks default to the current survey when objectname is empty.
					testResult = AppUtils.checkSurveyState(context, state, surveyname, state.formInstanceId);
				
					
					// objectvalue "0" inverts the result, "1" keeps it, anything else fails
					
					if (objectValue == null) objectValue = "0";
					
					if (objectValue.equals("0"))
						testResult = !testResult;
					else
					{
						if (!objectValue.equals("1"))
							testResult = false;
					}
					
				} else
				{
					
					AppUtils.log(3, "exception.x17.new objectbehavior: " + objectBehavior
  							+ ", triggerid: " + confirmTriggerId
  							, context);
					
				}
			}
					
			
			else {
					AppUtils.log(3, "exception.b.new objecttype: " + objectType
							+ ", triggerid: " + confirmTriggerId, context);
				}

			// Unknown types and behaviours fall through with testResult still false.
			return testResult;

		} catch (Exception aa) {
			// Any exception makes the condition fail; the trigger id and form name are logged.
			AppUtils.log(3, "EXCEPTION (triggerid: "   + (String) conditionVM.entries.get("triggerid") 
					+ ", form: "
					+ state.formName
					+ "): " + aa.toString(), context);
			aa.printStackTrace();
			return false;

		}
	}

	/**
	 * Evaluates all conditions of a trigger. Groups firstGroup to lastGroup must all pass, and a
	 * group passes when any of its conditions passes; groups with no conditions are skipped. Group
	 * 1 with A false and B true, plus group 2 with only C false, gives false.
	 */
	private boolean evaluatePreReqs(final Trigger trigger, final String oneShotTriggerId, final boolean verbose) {
				
		if (verbose) AppUtils.log(3, "STARTING: ProcessTriggerPreReqs, triggerid: " + oneShotTriggerId
										+ ", " + trigger.firstGroup + ", " + trigger.lastGroup, context);

		try {

			// Cleared on each call.
			groupResults.clear();
			// conditions within a group are OR'd, groups are AND'd
			
			for (int i = trigger.firstGroup; i <= trigger.lastGroup; i++) {
				
				// Each group rescans every condition, and only those with a matching groupid
				// count.
				Iterator it = trigger.prereqs.entrySet().iterator();
				boolean groupSummary = false;
				boolean anyGroupProcessed = false;
				
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					ValueMap triggerConditionValue = (ValueMap) pairs.getValue();

					groupId = (String) triggerConditionValue.entries.get("groupid");
					// Conditions without groupid belong to group 0.
					if (groupId == null) groupId = "0";
					if (String.valueOf(i).equals(groupId)) {
						
						anyGroupProcessed = true;

						triggerName = (String) trigger.attributes.get("triggername");
						triggerConditionId = (String) triggerConditionValue.entries.get("triggerconditionid");

						// Stops at the first passing condition in a group, so later ones in it are
						// not evaluated, scripts included.
						boolean groupResult = evaluateCondition(trigger, triggerConditionValue, verbose);
						if (verbose) AppUtils.log(3, "Oneshot triggerid: " + oneShotTriggerId
								+ ", conditionid: " + triggerConditionId + ", res: "
								+ String.valueOf(groupResult), context);

						if (groupResult) {
							groupSummary = true;
							break;
						}

					} // end if this condition is in the right group
				} // end while
				
				// The first group that has conditions but none passing fails the whole trigger at
				// once.
				if (anyGroupProcessed) {
					if (verbose) AppUtils.log(3, "triggerid: " + oneShotTriggerId
							+ ", groupresultsummary is: " + String.valueOf(groupSummary), context);
					// imply false as groups are AND'd
					if (!groupSummary){
						return false;
						
					}
				}
				
				
			} // end for
			
			// Reaching the end, even when no group had any condition, means the trigger passes.
			return true;
			
		} catch (Exception aa) {
			
			AppUtils.log(3, "EXCEPTION: " + aa.toString(), context);
			aa.printStackTrace();
			return false;

		}
	}

	/**
	 * Runs a trigger: conditions first, then the actions when they pass. Returns whether later
	 * triggers should still run: true when the conditions fail or the actions finish, false when
	 * executeTrigger stops early or an exception is caught.
	 */
	private boolean processTrigger(
			final Trigger trigger,
			final String triggerId, 
			final boolean diagOneShotTrigger,
			final boolean testingMode
			) 
	{
		
		if (diagOneShotTrigger)
			AppUtils.log(3, "STARTING: ProcessTrigger, triggerid: " + triggerId, context);

		// Starts true, so a trigger whose conditions fail does not stop the others.
		boolean result = true;
		
		try {
			
		long nt1 = SystemClock.uptimeMillis();

		// Any exception inside evaluatePreReqs already yields false there.
		boolean conditionResult = evaluatePreReqs(trigger,
				triggerId,
				diagOneShotTrigger
				);
		
		if (diagOneShotTrigger)
			AppUtils.log(3, "comprehensive trigger result for: " + triggerId + " is " + String.valueOf(conditionResult), context);

		long nt2 = SystemClock.uptimeMillis();
		if ((nt2 - nt1) > 100) {
			AppUtils.log(3, "Trigger " + triggerId + " condition time: " + String.valueOf(nt2 - nt1), context);

		}
		
		// if the conditions passed, run the trigger's actions
		
		if (conditionResult) {
			
			boolean isFine;
			nt1 = SystemClock.uptimeMillis();
			// lastTriggerId records the trigger whose actions run.
			state.lastTriggerId = triggerId;

			// log a trigger execution
			EventLogger.logEvent(context, 1106, state,
					"Running trigger results [" + triggerId + "]",
					"Running trigger results [" + triggerId + "]",
					"", "", "VFW.ProcessTrigger");

			boolean diagSetActions = diagOneShotTrigger;

			// testingMode is handed to executeTrigger as its canRunWebcallImmediately flag.
			isFine = executeTrigger(
					trigger,
					triggerId,
					diagSetActions,
					testingMode
					);

			nt2 = SystemClock.uptimeMillis();
			
			result = isFine;

		}

		if ((nt2 - nt1) > 50) {
			AppUtils.log(3, "Trigger " + triggerId + " exec time: "
					+ String.valueOf(nt2 - nt1), context);
		}

		} catch (Exception aa) {
			AppUtils.log(3, "EXCEPTION: " + aa.toString(), context);
			aa.printStackTrace();
			result = false;

		}
		
		return result;
		
	}

	/**
	 * Builds annotation text for a radio list: one line per distinct option value, with the label
	 * text when a matching label exists. Returns null on error.
	 */
	private String dumpRadiolistDetails(
			final FormElement listControl) {
		
		AppUtils.log(3, "STARTING: DebugAnnotate_SeekRadiolistDetailStringDump", context);

		try {

			String res = "";
			
			String radioListId = (String) listControl.attributes
					.get("radiolistid");
			String fieldName = (String) listControl.attributes.get("fieldname");
			
			LinkedHashMap fieldsListByButtonValue = new LinkedHashMap();

			FormElement toCheck = null;
			Iterator e = currentPage.elements.entrySet().iterator();
			Map.Entry t;

			AppUtils.log(3, "auto.filling code list", context);

			// collect the values of the list's radio buttons
			while (e.hasNext()) {
				t = (Map.Entry) e.next();
				toCheck = (FormElement) t
						.getValue();

				// only look at type 904 elements
				int pageControlType = Integer
						.parseInt((String) toCheck.attributes
								.get("type"));
				// Only type 904 buttons count as options.
				if (!(pageControlType == 904))
					continue;

				String ownerId = (String) toCheck.attributes
						.get("ownerid");
				// Buttons owned by this list add their value, and repeated values collapse into
				// one map entry. A 904 element without ownerid throws, and the method returns
				// null.
				if (ownerId.equals(radioListId)) {
					String radioButtonValue = (String) toCheck.attributes.get("value");
					AppUtils.log(3, "auto.adding code: " + radioButtonValue,
							context);
					fieldsListByButtonValue.put(radioButtonValue, "");
				}
				
			}

			// for each value, seek the label of the matching radio button
			AppUtils.log(3, "auto.seeking values", context);

			// Second pass over the collected values, keeping their first-seen order.
			e = fieldsListByButtonValue.entrySet().iterator();

			while (e.hasNext()) {
				t = (Map.Entry) e.next();
				String listControlChosenValue = (String) t
						.getKey();

				// default naming to ""
				String chosenBtnResolvedName = "";

				Iterator childIt = currentPage.elements.entrySet()
						.iterator();
				while (childIt.hasNext()) {
					Map.Entry otherPair = (Map.Entry) childIt.next();
					FormElement childElem = (FormElement) otherPair
							.getValue();
					int typeValCurr = Integer.parseInt((String) childElem.attributes.get("type"));

					// Labels are type 902 elements whose radiobutton equals the list's fieldname
					// and whose value equals the option; the last matching label wins.
					if (typeValCurr == 902) {

						// get fieldname of child button
						String labelButton = (String) childElem.attributes.get("radiobutton");
						if (labelButton == null)
							labelButton = "";

						// query field
						if (labelButton.equals(fieldName)) {
							String labelValue = (String) childElem.attributes.get("value");
							if (labelValue.equals(listControlChosenValue)) {
								// query the text
								String labelText = (String) childElem.attributes.get("text");
								// Simple formatting tags are stripped and line breaks become
								// spaces.
								labelText = labelText.replace("<br>", "");
								labelText = labelText.replace("<b>", "");
								labelText = labelText.replace("</b>", "");
								labelText = labelText.replace("<u>", "");
								labelText = labelText.replace("</u>", "");
								labelText = labelText.replace("<i>", "");
								labelText = labelText.replace("</i>", "");
								labelText = labelText.replace("\n", " ");
								chosenBtnResolvedName = labelText;
							}
						}

					}

				}

				// Each line is two spaces and the value; when a label was found, the value goes
				// through formatCode and is followed by " = " and the label text.
				if (chosenBtnResolvedName.length() == 0) {

					res = res + "  " + listControlChosenValue + "\n";
				} else

				{

					res = res
							+ "  "
							+ AppUtils.formatCode(listControlChosenValue) + " = "
							+ chosenBtnResolvedName + "\n";
				}
			}
			return res;

		} catch (Exception z) {
			AppUtils.log(3, "EXCEPTION.DebugAnnotate_SeekRadiolistDetailStringDump: "
					+ z.toString(), context);
			z.printStackTrace();
			return null;

		}
	}

    /**
     * Draws a type 909 picture field: a Base64 image scaled into the field, or a grey tap hint
     * when empty, inside an outline marking a missing required value.
     */
    private void drawImageField(FormElement drawimage, String whoami)
    {
        try {
            xAttr = (String) drawimage.attributes.get("x");
            if (xAttr == null) {
                xAttr = "0";
            }
            yAttr = (String) drawimage.attributes.get("y");
            if (yAttr == null) {
                yAttr = "0";
            }
            widthAttr = (String) drawimage.attributes.get("width");
            heightAttr = (String) drawimage.attributes.get("height");
            radioButton = (String) drawimage.attributes.get("radiobutton");
            if (radioButton == null) {
                radioButton = "";
            }
            entryRequired = (String) drawimage.attributes.get("entryrequired");
            if (entryRequired == null) {
                entryRequired = "0";
            }
            uneditable = (String) drawimage.attributes.get("uneditable");
            if (uneditable == null) {
                uneditable = "0";
            }
            AppUtils.log(3, "drawimage.field " + whoami + ", radiobutton=" + radioButton, FormView.context);
            // Same admin-mode rule as the other draw methods.
            hiddenAttr = (String) drawimage.attributes.get("hidden");
            if (hiddenAttr == null) {
                hiddenAttr = "0";
            }
            if (state.adminMode && !whoami.toLowerCase().startsWith("ness_")) {
                hiddenAttr = "0";
            }
            if (hiddenAttr.equals("1")) {
                AppUtils.log(3, "minidrawimage.skipping " + whoami, FormView.context);
                hiddenFields.put(whoami, null);
            } else {
                if (drawimage.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = drawimage.overrideX;
                }
                if (drawimage.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = drawimage.overrideY;
                }

                if (drawimage.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = drawimage.overrideWidth;
                }
                if (drawimage.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = drawimage.overrideHeight;
                }
                // The stored value decides both the required mark and what is shown.
                fieldValue = AppUtils.resolveFieldValue(FormView.context, state, whoami, false);
                missingRequired = false;
                if (entryRequired.equals("1")) {
                    if (fieldValue.length() == 0) {
                        missingRequired = true;
                    }
                }
                // highlight the field if it is required and missing
                if (missingRequired) {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.requiredPaint);
                } else {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.normalPaint);
                }
                // The zone is registered before the content is drawn; hidden fields get none.
                HitZone hitZone = new HitZone(whoami, left, top, left + fieldWidth, top + fieldHeight, 909);
                hitZones.put(whoami, hitZone);

                // without image data, draw a placeholder text instead of the image
                if (fieldValue.length() == 0) {
                    // The hint is a grey italic text sized to fit the field.
                    fieldValue = "<i>Tap to take Selfie</i>";
                    drawimage.textPaint.setColor(Color.rgb(128, 128, 128));
                    drawimage.textPaint.setTextSize(Float.parseFloat(AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(FormView.context, state, "2big")), fieldValue, fieldWidth, fieldHeight, FormView.context, true)));
                    drawimage.layout = new StaticLayout(Html.fromHtml(fieldValue), drawimage.textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
                            0.0f, false);
                    // textInset is a horizontal inset, 2 px by default. Translating back
                    // afterwards keeps later draws in page coordinates.
                    int textX = this.left + textInset;
                    int textY = this.top;
                    canvas.translate(textX, textY);
                    drawimage.layout.draw(canvas);
                    canvas.translate(-textX, -textY);
                } else {
                    // the value holds the Base64 encoded image, scaled into the field bounds
                    Rect bounds = new Rect(left, top, left + fieldWidth, top + fieldHeight);
                    // The stored value is Base64 image data, decoded and scaled into the field.
                    // Undecodable data throws, and the catch leaves only the outline and zone.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(Base64.decode(fieldValue, Base64.DEFAULT), 0, Base64.decode(fieldValue, Base64.DEFAULT).length);
                    canvas.drawBitmap(bitmap, null, bounds, defaultPaint);
                }
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), FormView.context);
            e.printStackTrace();
        }
    }

    /**
     * Draws a type 904 shaped field, such as a radio button: a back shape when not selected, a
     * border, and a fore shape when selected. Shapes come from point map strings and are cached on
     * the element.
     */
    private void drawFormField(FormElement formelement, String whoami, boolean skipoverlays, boolean checkmissing) {
        try {
            // The fieldname attribute, not the page key, names the zone, so a tap resolves through
            // that name.
            formFieldName = (String) formelement.attributes.get("fieldname");
            groupName = (String) formelement.attributes.get("groupname");

            xAttr = (String) formelement.attributes.get("x");
            yAttr = (String) formelement.attributes.get("y");
            widthAttr = (String) formelement.attributes.get("width");
            heightAttr = (String) formelement.attributes.get("height");
            valueAttr = (String) formelement.attributes.get("value");
            radioTypeAttr = (String) formelement.attributes.get("radiotype");
            displayId = (String) formelement.attributes.get("displayid");
            if (displayId == null) {
                displayId = "";
            }


            // Reset per element so these shared fields do not carry the previous element's values.
            radioFieldName = "";
            currentValue = "";
            radioEntryRequired = "";

            hiddenAttr = (String) formelement.attributes.get("hidden");
            if (hiddenAttr == null) {
                hiddenAttr = "0";
            }
            if (state.adminMode && !whoami.toLowerCase().startsWith("ness_")) {
                hiddenAttr = "0";
            }


            if (hiddenAttr.equals("1")) {
                hiddenFields.put(whoami, null);
            } else {
                // 904 fields join activeControls, so freehand strokes touching them count as taps.
                allControls.add(formelement);
                activeControls.add(formelement);

                formFieldOwnerId = (String) formelement.attributes.get("ownerid");
                if (formFieldOwnerId == null) {
                    formFieldOwnerId = "";
                }
                ownerType = (String) formelement.attributes.get("ownertype");
                if (ownerType == null) {
                    ownerType = "";
                }
                // Except with ownertype "6", the selecting value comes from the element named by
                // the radiobutton attribute, through its fieldname, or else from this element's
                // own fieldname.
                if (!ownerType.equals("6")) {
                    FormElement searchedRadio = (FormElement) this.currentPage.elements.get(formelement.attributes.get("radiobutton"));
                    if (searchedRadio != null) {
                        // take the value from the owning radio button
                        radioFieldName = (String) searchedRadio.attributes.get("fieldname");
                        currentValue = AppUtils.resolveFieldValue(FormView.context, state, radioFieldName, false);
                        if (currentValue == null) {
                            currentValue = "";
                        }
                        radioEntryRequired = (String) searchedRadio.attributes.get("entryrequired");
                        if (radioEntryRequired == null) {
                            radioEntryRequired = "";
                        }
                    } else {
                        radioFieldName = formFieldName;
                        currentValue = AppUtils.resolveFieldValue(FormView.context, state, radioFieldName, false);
                        if (currentValue == null) {
                            currentValue = "";
                        }
                        radioEntryRequired = "";
                    }
                }

                if (formelement.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = formelement.overrideX;
                }
                if (formelement.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = formelement.overrideY;
                }
                if (formelement.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = formelement.overrideWidth;
                }
                if (formelement.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = formelement.overrideHeight;
                }
                // Both flags are recomputed for this element.
                overlayVisible = false;
                missingRequired = false;
                // Only the owning button's entryrequired marks a missing value.
                if (radioEntryRequired.equals("1")) {
                    if (currentValue.length() == 0) {
                        missingRequired = true;
                    }
                }
                // Selected when the current value equals the value attribute, also after dropping
                // & and [amp] from both sides.
                if (currentValue.equals(valueAttr) || currentValue.replace("&", "").replace("[amp]", "").equals(valueAttr.replace("&", "").replace("[amp]", ""))) {
                    overlayVisible = true;
                    formelement.selectedState = "1";
                } else {
                    formelement.selectedState = "0";
                }

                pointMap = (String) formelement.attributes.get("pointmap");
                borderWidth = (String) formelement.attributes.get("borderwidth");
                borderColor = (String) formelement.attributes.get("bordercolor");
                backColor = (String) formelement.attributes.get("backcolor");
                backImageId = (String) formelement.attributes.get("backimageid");
                foreColor = (String) formelement.attributes.get("forecolor");
                forePointMap = (String) formelement.attributes.get("forepointmap");
                foreImageId = (String) formelement.attributes.get("foreimageid");

                if (pointMap == null) {
                    pointMap = "";
                }
                if (borderWidth == null) {
                    borderWidth = "";
                }
                if (borderColor == null) {
                    borderColor = "";
                }
                if (backColor == null) {
                    backColor = "";
                }
                if (backImageId == null) {
                    backImageId = "";
                }
                if (foreColor == null) {
                    foreColor = "";
                }
                if (forePointMap == null) {
                    forePointMap = "";
                }
                if (foreImageId == null) {
                    foreImageId = "";
                }
                Matrix scalematrix = null;
                // The back fill is skipped while selected, so the fore shape replaces it.
                if (backColor.length() > 0 && !overlayVisible) {
                    formelement.shapePaint.setStyle(Paint.Style.FILL);
                    // -1 means not parsed yet. Colours, widths and paths are computed once and
                    // kept on the element until a trigger resets them.
                    if (formelement.backColorValue == -1) {
                        formelement.backColorValue = AppUtils.parseColor(FormView.context, backColor, 0);
                    }
                    formelement.shapePaint.setStrokeWidth(0);
                    formelement.shapePaint.setColor(formelement.backColorValue);
                    // The path is parsed once, scaled to field size, then drawn relative to the
                    // field's corner.
                    if (formelement.backPath == null) {
                        Path svg_path = AppUtils.parsePath(FormView.context, pointMap, false, false);
                        scalematrix = new Matrix();
                        scalematrix.postScale(fieldWidth, fieldHeight);
                        svg_path.transform(scalematrix);
                        formelement.backPath = svg_path;
                    }
                    canvas.translate(left, top);
                    canvas.drawPath((formelement.backPath), formelement.shapePaint);
                    canvas.translate(-left, -top);
                }
                // border
                if (borderColor.length() > 0) {
                    // A missing borderwidth means 0, and no border is drawn.
                    if (formelement.borderWidthValue == -1) {
                        formelement.borderWidthValue = 0;
                        if (borderWidth.length() > 0) {
                            formelement.borderWidthValue = Float.parseFloat(borderWidth);
                        }
                    }
                    if (formelement.borderWidthValue > 0) {
                        formelement.shapePaint.setStyle(Paint.Style.STROKE);
                        if (formelement.borderColorValue == -1) {
                            formelement.borderColorValue = AppUtils.parseColor(FormView.context, borderColor, 0);
                        }
                        formelement.shapePaint.setColor(formelement.borderColorValue);
                        // border width is relative to the field width
                        if (formelement.borderStrokeWidth == -1) {
                            formelement.borderStrokeWidth = (Float.parseFloat(borderWidth) * fieldWidth);
                        }
                        formelement.shapePaint.setStrokeWidth(formelement.borderStrokeWidth);

                        if (formelement.borderPath == null) {
                            Path svg_blup2 = AppUtils.parsePath(FormView.context, pointMap, false, false);
                            // If the back path was built in this same draw, its full-size matrix
                            // is reused. Otherwise the border path is scaled to the size less half
                            // the stroke, 195 for a width of 200 and a stroke of 10.
                            if (scalematrix == null) {
                                scalematrix = new Matrix();
                                scalematrix.postScale(fieldWidth - (formelement.borderStrokeWidth / 2), fieldHeight - (formelement.borderStrokeWidth / 2));
                            }
                            svg_blup2.transform(scalematrix);
                            formelement.borderPath = svg_blup2;
                        }
                        canvas.translate(left, top);
                        canvas.drawPath(formelement.borderPath, formelement.shapePaint);
                        canvas.translate(-left, -top);
                    }
                }
                // Annotation mode writes the value in bold, a quarter of the way down, instead of
                // the fore shape.
                if (state.annotationsOn)
                {
                    TextPaint localpaint2 = new TextPaint();
                    localpaint2.setColor(Color.BLUE);
                    localpaint2.setAntiAlias(true);
                    localpaint2.setTextSize(Float.parseFloat(AppUtils.fitFontSize(String.valueOf(AppUtils.getTextSizeFor(FormView.context, state, AppUtils.getAnnotationSizeKey(FormView.context, state))), valueAttr, fieldWidth, fieldHeight, FormView.context, false)));
                    formelement.layout = new StaticLayout(Html.fromHtml("<b>" + valueAttr + "</b>"), localpaint2, fieldWidth,
                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                    int textX = left + textInset;
                    int textY = top + fieldHeight / 4;
                    canvas.translate(textX, textY);
                    formelement.layout.draw(canvas);
                    canvas.translate(-textX, -textY);
                } else
                {
                    // skipoverlays hides the selected shape; a missing forepointmap or forecolor
                    // is only logged.
                    if (overlayVisible && !skipoverlays) {
                        if (forePointMap.length() > 0) {
                            if (foreColor.length() > 0) {
                                formelement.shapePaint.setStyle(Paint.Style.FILL);
                                formelement.shapePaint.setStrokeWidth(0);
                                if (formelement.foreColorValue == -1) {
                                    formelement.foreColorValue = AppUtils.parseColor(FormView.context, foreColor, 0);
                                }
                                formelement.shapePaint.setColor(formelement.foreColorValue);
                                if (formelement.forePath == null) {
                                    Path svg_overlay = AppUtils.parsePath(FormView.context, forePointMap, false, false);
                                    if (scalematrix == null) {
                                        scalematrix = new Matrix();
                                        scalematrix.postScale(fieldWidth, fieldHeight);
                                    }
                                    svg_overlay.transform(scalematrix);
                                    formelement.forePath = svg_overlay;
                                }
                                canvas.translate(left, top);
                                canvas.drawPath(formelement.forePath, formelement.shapePaint);
                                canvas.translate(-left, -top);
                            } else {
                                AppUtils.log(3, "EXCEPTION forecolor", FormView.context);
                            }
                        } else {
                            AppUtils.log(3, "EXCEPTION forepointmap", FormView.context);
                        }
                    }
                }
                // The required outline is drawn last, over the shapes, and only when checkmissing
                // is set outside annotation mode.
                if (missingRequired && !state.annotationsOn && checkmissing) {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.requiredPaint);
                }
                // The zone is stored under the fieldname attribute.
                HitZone hitZone = new HitZone(formFieldName, left, top, left + fieldWidth, top + fieldHeight, 904);
                hitZones.put(formFieldName, hitZone);
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), FormView.context);
            e.printStackTrace();
        }
    }

    /**
     * Chooses which matched field acts on a tap and hands it to its handler. Names come from
     * hitMatches in drawOrder order and are tried from the last one back; mode and event status
     * decide which types may act. The first field taken returns through its handler; if none is
     * taken, touchStage advances and the worker starts.
     */
    void handleHitFields(String caller) {
        // Check what got hit
        AppUtils.log(3, "STARTING: FullyEncapsulatedFormElementsHandler, whoami: " + caller, FormView.context);
        FormElement formelement;
        FormElement parent;
        try {
            // Edit mode is read again on every tap and stored in state.eventStatus, so the checks
            // below and the tap handlers see the current mode.
            surveyStatus = AppUtils.getSurveyStatus(FormView.context, state);
            state.eventStatus = surveyStatus;

            boolean takeit;
            String uneditableValue;
            String radioListId;
            String hitzonefield;

            // Field names and "|" separators are joined here.
            StringBuilder hits = new StringBuilder();
            if (currentPage != null) {
                // Keeps drawOrder order and keeps only names that also have an entry in hitMatches,
                // joined as "name|".
                for (Object o : this.currentPage.drawOrder.entrySet()) {
                    Map.Entry mapEntry = (Map.Entry) o;
                    hitzonefield = mapEntry.getKey().toString();
                    if (this.hitMatches.containsKey(hitzonefield)) {
                        hits.append(hitzonefield).append("|");
                    }
                }
                AppUtils.log(3, "hitfields: " + hits.toString(), FormView.context);
            }

            if (hits.length() > 0) // only if fields have been touched
            {
                // split drops trailing empties, so "a|b|" gives two names. Names are tried from
                // last to first, so the hit latest in drawOrder order is handled first. Field names
                // must not contain "|".
                int hitCount = hits.toString().split("\\|").length;
                for (int i = hitCount - 1; i >= 0; i--) {
                    String hitField = hits.toString().split("\\|")[i];
                    HitZone hitZone = (HitZone) this.hitMatches.get(hitField);
                    // The element is looked up on the current page by the zone's name.
                    formelement = (FormElement) this.currentPage.elements.get(hitField);

                    String myfieldtype = (String) formelement.attributes.get("type");
                    String focusradiobutton = "";
                    // An element with a radiobutton attribute belongs to a radio button and acts
                    // through it.
                    if (formelement.attributes.containsKey("radiobutton")) {
                        focusradiobutton = (String) formelement.attributes.get("radiobutton");
                    }
                    if (focusradiobutton == null) {
                        focusradiobutton = "";
                    }
                    takeit = false;

                    // Query modes take textboxes, 904 fields, radio parts, and draw zones that
                    // pass isDrawZoneHit.
                    if (state.questionType == 101 || state.questionType == 103) {
                        AppUtils.log(3, "ENTERING QUERY_CONSTANTS_SVS_FIELD_SELECT or EXEC, field: " + hitField, FormView.context);
                        if (myfieldtype.equals(String.valueOf(901))) {
                            AppUtils.log(3, "a.takethisone true", FormView.context);
                            takeit = true;
                        } else if (myfieldtype.equals(String.valueOf(904))) {
                            AppUtils.log(3, "b.takethisone true", FormView.context);
                            takeit = true;
                        } else if (focusradiobutton.length() > 0) // part of a radiobutton?
                        {
                            AppUtils.log(3, "c.takethisone true", FormView.context);
                            takeit = true;
                        } else if (myfieldtype.equals(String.valueOf(908))) {
                            AppUtils.log(3, "d.pre.takethisone true", FormView.context);
                            if (AppUtils.isDrawZoneHit(FormView.context, hitField, hitZone, this.hitMatches)) {
                                AppUtils.log(3, "d.auth.takethisone true", FormView.context);
                                takeit = true;
                            }
                        }
                    } else
                    {
                        // With eventStatus "1", only 904 fields and radio parts may act.
                        if (state.eventStatus.equals("1"))
                        {
                            if (myfieldtype.equals(String.valueOf(904))) {
                                takeit = true;
                            } else if (focusradiobutton.length() > 0) {
                                takeit = true;
                            }
                        } else if (state.eventStatus.equals("3")) {
                            String visitState = AppUtils.getVisitState(FormView.context, state);

                            if (visitState.equals("") || visitState.equals("0") || visitState.equals("2") || visitState.equals("5")) {
                                promptChangeNaForm();
                            }
                        } else {
                            // Otherwise textboxes, 904, 907, 909 and 906 elements act, as do radio
                            // parts and draw zones that pass isDrawZoneHit.
                            takeit = false;
                            if (myfieldtype.equals(String.valueOf(901))) { // textboxes
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(904))) {
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(907))) {
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(908))) {
                                if (AppUtils.isDrawZoneHit(FormView.context, hitField, hitZone, this.hitMatches)) {
                                    takeit = true;
                                }
                            } else if (myfieldtype.equals(String.valueOf(909))) {
                                takeit = true;
                            } else if (focusradiobutton.length() > 0) { // part of a radiobutton?
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(906))) {
                                takeit = true;
                            }
                            AppUtils.log(3, "examining: " + hitField + ", takethisone: " + String.valueOf(takeit), FormView.context);

                        }
                    }
                    if (takeit) {
                        AppUtils.log(3, "takethisone true for field: " + hitField, FormView.context);
                        state.lastHitField = hitField;
                        // If the hit cannot be logged, the tap is abandoned before any handler or
                        // worker runs, so touchStage stays as hitCheck left it.
                        if (!EventLogger.logEvent(FormView.context, 1095, state, "", "Field hit by user " + state.userName + ": " + hitField, "user.form." + hitField,
                                "", "FullyEncapsulatedFormElementsHandler")) {
                            AppUtils.log(3, "EXCEPTION170616: FileSystem Unavailable", FormView.context);
                            return;
                        }
                        if (myfieldtype.equals(String.valueOf(904)))
                        {
                            int allowpass = 1;
                            uneditableValue = (String) formelement.attributes.get("uneditable");
                            if (uneditableValue == null)
                                uneditableValue = "";
                            // Lock rules for 904 fields: "3" allows editing only while eventStatus
                            // is "1". Otherwise the field is open when uneditable is "2" or
                            // eventStatus is "", "0", "2" or "5", and locked in every other case,
                            // such as uneditable "0" with eventStatus "1".
                            if (state.questionType == 101 || state.questionType == 103) {
                                // no editing restrictions for select or exec queries
                                allowpass = 1;
                            } else {
                                AppUtils.log(3, "LASTMINUTE UNEDITABLE.C: " + uneditableValue, FormView.context);
                                if (uneditableValue.equals("3") == true) {
                                    if (state.eventStatus.equals("1") == false) {
                                        allowpass = 0;
                                        AppUtils.log(3, "a.allowpass=false", FormView.context);
                                    }
                                } else if (uneditableValue.equals("2") == true || state.eventStatus.equals("") == true
                                        || state.eventStatus.equals("0") == true || state.eventStatus.equals("2") == true
                                        || state.eventStatus.equals("5") == true)
                                    allowpass = 1;
                                else {
                                    allowpass = 0;
                                    AppUtils.log(3, "b.allowpass=false", FormView.context);
                                }
                            }

                            if (allowpass == 1)
                            {
                                activeRegion = hitZone;
                                // The zone name is queued with code 800 before the field is
                                // handled.
                                queuedActions.put(activeRegion.name, 800);
                                AppUtils.log(3, "radio hit: " + hitField, FormView.context);
                                this.selectField(hitField, Integer.parseInt(myfieldtype));
                                return;
                            }
                            // A locked 904 field ends the search and drops to the worker start at
                            // the end.
                            break;
                        } else if (myfieldtype.equals(String.valueOf(901))) // textbox click?
                        {
                            // Textboxes go to onTextboxTapped with the same queued code.
                            activeRegion = hitZone;
                            queuedActions.put(activeRegion.name, 800);
                            AppUtils.log(3, "textbox hit: " + hitField, FormView.context);
                            this.onTextboxTapped(hitField);
                            return;

                        } else if (myfieldtype.equals(String.valueOf(908))) {
                            activeRegion = hitZone;
                            AppUtils.log(3, "drawzone hit: " + hitField, FormView.context);
                            queuedActions.put(activeRegion.name, 800);

                            this.onDrawZoneTapped(hitField);

                            return;
                        } else if (myfieldtype.equals(String.valueOf(909))) {

                            activeRegion = hitZone;
                            AppUtils.log(3, "picturezone hit: " + hitField, FormView.context);
                            queuedActions.put(activeRegion.name, 800);
                            this.onPictureZoneTapped(hitField);
                            return;
                        } else if (focusradiobutton.length() > 0) // part of a radiobutton?
                        {
                            // A radio part acts for the element named by its radiobutton
                            // attribute, found on this page or elsewhere in the survey.
                            parent = (FormElement) this.currentPage.elements.get(focusradiobutton);
                            if (parent == null) {
                                // fall back to a lookup across the whole survey
                                parent = AppUtils.findElement(FormView.context, this.form, focusradiobutton);
                            }
                            // With no such element, the search ends.
                            if (parent == null) {
                                AppUtils.log(3, "do nothing ok?", FormView.context);
                                break;
                            }

                            // A parent without a radiolistid is itself a button and is selected
                            // directly after the same lock check.
                            if (!parent.attributes.containsKey("radiolistid")) {

                                int allowpass = 1;
                                uneditableValue = (String) parent.attributes.get("uneditable");
                                if (uneditableValue == null)
                                    uneditableValue = "";
                                if (state.questionType == 101
                                        || state.questionType == 103) {
                                    // no editing restrictions for select or exec queries
                                    allowpass = 1;
                                } else {
                                    AppUtils.log(3, "LASTMINUTE UNEDITABLE.B: " + uneditableValue, FormView.context);
                                    if (uneditableValue.equals("3") == true) {
                                        if (state.eventStatus.equals("1") == false) {
                                            allowpass = 0;
                                        }
                                    } else if (uneditableValue.equals("2") == true || state.eventStatus.equals("") == true
                                            || state.eventStatus.equals("0") == true || state.eventStatus.equals("2") == true
                                            || state.eventStatus.equals("5") == true)
                                        allowpass = 1;
                                    else {
                                        allowpass = 0;
                                    }
                                }
                                if (allowpass == 1) {
                                    activeRegion = hitZone;
                                    queuedActions.put(focusradiobutton, 800);
                                    selectField(focusradiobutton, 904);
                                    return;
                                }
                                break;
                            } else {
                                // the radio list is matched by owner id and value across all pages
                                AppUtils.log(3, "BRANCH FOR RADIOLISTID", FormView.context);

                                // For a list parent, the 904 button owned by the list with this
                                // element's value is searched on every page. Values also match
                                // after removing @ and [amp], and a missing value counts as "0".
                                radioListId = (String) parent.attributes.get("radiolistid");

                                String memberValue = (String) formelement.attributes.get("value");
                                if (memberValue == null)
                                    memberValue = "0";

                                boolean found = false;
                                for (Object o : form.pages.entrySet()) {
                                    Map.Entry pageEntry = (Map.Entry) o;
                                    ValueMaps page = (ValueMaps) pageEntry.getValue();
                                    for (Object object : page.elements.entrySet()) {
                                        Map.Entry elementEntry = (Map.Entry) object;
                                        FormElement listEntry = (FormElement) elementEntry.getValue();
                                        // myfieldtype is reused for each scanned element; one
                                        // without a type throws and the catch ends the tap.
                                        myfieldtype = (String) listEntry.attributes.get("type");
                                        int radiotype = Integer.parseInt(myfieldtype);
                                        if (radiotype == 904) {
                                            String entryOwnerId = (String) listEntry.attributes.get("ownerid");
                                            if (entryOwnerId == null)
                                                entryOwnerId = "";
                                            String entryValue = (String) listEntry.attributes.get("value");
                                            if (entryValue == null)
                                                entryValue = "";
                                            if (entryOwnerId.equals(radioListId)
                                                    && (entryValue.equals(memberValue)
                                                    || entryValue.replace("@", "").replace("[amp]", "")
                                                    .equals(memberValue.replace("@", "").replace("[amp]", "")))) {
                                                found = true;
                                                int allowpass = 1;
                                                uneditableValue = (String) listEntry.attributes.get("uneditable");
                                                if (uneditableValue == null)
                                                    uneditableValue = "";
                                                if (state.questionType == 101
                                                        || state.questionType == 103) {
                                                    // no editing restrictions for select or exec queries
                                                    allowpass = 1;
                                                } else {
                                                    AppUtils.log(3, "LASTMINUTE UNEDITABLE.A: " + uneditableValue,
                                                            FormView.context);
                                                    if (uneditableValue.equals("3") == true) {
                                                        if (state.eventStatus.equals("1") == false)
                                                            allowpass = 0;
                                                    } else if (uneditableValue.equals("2") == true || state.eventStatus.equals("") == true
                                                            || state.eventStatus.equals("0") == true
                                                            || state.eventStatus.equals("2") == true
                                                            || state.eventStatus.equals("5") == true)
                                                        allowpass = 1;
                                                    else
                                                        allowpass = 0;
                                                }
                                                // Only an allowed button is selected, under its own
                                                // fieldname.
                                                if (allowpass == 1) {
                                                    AppUtils.log(3, "allowpass is allowing further action",
                                                            FormView.context);
                                                    activeRegion = hitZone;
                                                    queuedActions.put(
                                                            (String) listEntry.attributes.get("fieldname"),
                                                            800);
                                                    selectField((String) listEntry.attributes.get("fieldname"),
                                                            904);
                                                    return;
                                                }
                                                // The first matching button ends the search, allowed
                                                // or not.
                                                break;
                                            }
                                        }
                                    }
                                    if (found == true)
                                        break;

                                }
                                break;
                            }
                        } else {
                            // Other taken types, such as 907 and 906, have no handler here; the
                            // worker runs with their zone queued as 800.
                            activeRegion = hitZone;
                            queuedActions.put(activeRegion.name, 800);
                            touchStage++;
                            new Thread(this).start();
                            return;

                        }
                    }
                }
            }
            // With no field taken, or a locked one, the worker still runs.
            touchStage++;
            new Thread(this).start();
            return;
        }
        catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), FormView.context);
            e.printStackTrace();
        }
    }

    /**
     * Turns the touch position on a slider into the nearest step value and stores it through
     * applyAnswer.
     */
    private void sliderEngage(String value, FormElement controlview) {

        boolean orientation = true;

        AppUtils.log(3, "STARTING: TextBox_Mode_Slider1_Engage", context);

        try {

            String controlX = (String) controlview.attributes.get("x");
            String controlY = (String) controlview.attributes.get("y");
            String controlWidth = (String) controlview.attributes.get("width");
            String controlHeight = (String) controlview.attributes.get("height");
            String minval = (String) controlview.attributes.get("minval");
            String maxval = (String) controlview.attributes.get("maxval");
            // The maxlen attribute holds the step size.
            String granularity = (String) controlview.attributes.get("maxlen");

            // All seven attributes are required; otherwise the tap is cancelled.
            if (!(AppUtils.hasValue(controlX) && AppUtils.hasValue(controlY) && AppUtils.hasValue(controlWidth) && AppUtils.hasValue(controlHeight) && AppUtils.hasValue(minval) && AppUtils.hasValue(maxval) && AppUtils.hasValue(granularity))) {

                AppUtils.log(3, "EXCEPTION: slider not defined as expected", context);

                applyAnswer("[CANCEL]");

            } else {

                int totalrange = 0;

                // Geometry comes from the attributes, not overrides; a slider taller than wide is
                // vertical.
                if (Integer.parseInt(controlHeight) > Integer.parseInt(controlWidth)) {
                    totalrange = Integer.parseInt(controlHeight);
                    orientation = false;
                } else {
                    totalrange = Integer.parseInt(controlWidth);
                    orientation = true;
                }

                float touchconstant = 0f;

                // Offset of the touch from the slider origin along its axis, later divided by its
                // length.
                if (orientation) {
                    touchconstant = Math.round(touchX) - Integer.parseInt(controlX);
                } else {
                    touchconstant = Math.round(touchY) - Integer.parseInt(controlY);
                }

                float touchoffset = touchconstant / ((float) totalrange);

                float range = 0f;

                String closestValue = "";

                // Starting at 1.0 means only a step within 1.0 of the touch offset is chosen; if
                // none is, closestValue stays "" and applyAnswer receives an empty string.
                float lastval = 1.0f;
                float diff = 0f;

                float minvalfloat = Float.parseFloat(minval);
                float maxvalfloat = Float.parseFloat(maxval);
                int granularint = Integer.parseInt(granularity);

                // pick the step value closest to the touch position; vertical sliders run from max at the top
                int stepValue = (int) minvalfloat;
                // Each step is scaled over the range from minval to maxval, and the closest one
                // wins. Example: x=100, width=200, touch at 150 gives offset 0.25; with min 0,
                // max 10, step 2 the fractions are 0, 0.2, 0.4…, so "2" is chosen. On a tie the
                // strict > keeps the lower step.
                while (stepValue <= (int) maxvalfloat) {

                    // Each step's position as a fraction: measured from the minimum on horizontal
                    // sliders and from the maximum at the top on vertical ones. A vertical
                    // 200-pixel slider from 0 to 10 with step 1, touched 60 pixels down, gives
                    // offset 0.3 and selects 7.
                    if (orientation) {
                        range = (stepValue - minvalfloat) / (maxvalfloat - minvalfloat);
                    } else {
                        range = (maxvalfloat - stepValue) / (maxvalfloat - minvalfloat);
                    }
                    diff = Math.abs(range - touchoffset);

                    if (lastval > diff) {
                        closestValue = String.valueOf(stepValue);
                        lastval = diff;
                    }
                    stepValue += granularint;
                }
                // applyAnswer stores the value for activeRegion and starts the worker.
                applyAnswer(closestValue);
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }

    }

    /**
     * Finishes a submitted form: moves one page past the current one, sets the flags from
     * skipDoAfterOnTouch, queues navigation code 825 and continues on the worker.
     */
    private void completeBasicResolution(boolean skipDoAfterOnTouch) {
        AppUtils.log(3, "STARTING: DialogFormCompleteBasicResolution", context);

        try {
            // pageIndex is kept as a string; a non-numeric value throws and is only logged.
            state.pageIndex = String.valueOf(Integer.parseInt(state.pageIndex) + 1);

            state.pendingSave = false;
            state.navBlocked = false;
            // skipDoAfterOnTouch clears navRequired and redrawNeeded; otherwise both are set.
            if (skipDoAfterOnTouch) {
                state.navRequired = false;
                state.redrawNeeded = false;
            } else {
                state.navRequired = true;
                state.redrawNeeded = true;
            }

            AppUtils.log(3, "navcommand.f170816", context);

            queuedActions.put("[NAVCOMMAND]", 825);

            continueNavigation();

        } catch (Exception ee) {
            AppUtils.log(3, "EXCEPTION170816ccc: " + ee.toString(), context);
            ee.printStackTrace();
        }
    }

    /**
     * Asks whether the finished form is to be submitted. OK goes on through completeForm to
     * completeBasicResolution with the same flag; Cancel leaves the form on its last page.
     */
    private void completeDialogForm(boolean skipDoAfterOnTouch) {
        AppUtils.log(3, "STARTING: DialogFormCompleteBasic", context);

        try {
            // The listener carries skipDoAfterOnTouch on to the completion path.
            SubmitDialog submitDialog = new SubmitDialog(context, AppUtils.getDateString(state, 0, true, false), new SubmitListener(this, skipDoAfterOnTouch), state);
            submitDialog.width = Math.round(viewWidth);
            submitDialog.height = Math.round(viewHeight);
            submitDialog.title = state.formName;
            submitDialog.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap in the nav button strips. Returns false when the tap was handled as
     * navigation, which stops hitCheck, and true when it is not a nav tap or the last-page checks
     * let it go on to zone matching.
     */
    private boolean handleNavTap(Canvas canvas, float x, float y) {
        boolean unhandled = true;

        try {
            // Missing excludenextlast counts as "0".
            String excludeNextLast = (String) form.surveyAttributes.get("excludenextlast");
            if (excludeNextLast == null) {
                excludeNextLast = "0";
            }

            // The tap must fall in the left or right strip, between screenHeight-navButtonHeight and
            // screenHeight; excludenextlast "1" turns both strips off, and a missing value is treated
            // as "0".
            boolean navStripTap = !excludeNextLast.equals("1") && (x >= 0 && x <= state.navButtonWidth || x >= (state.screenWidth - state.navButtonWidth) && x <= state.screenWidth)
                    && y >=
                    ((state.screenHeight) - (state.navButtonHeight)) && y <= (state.screenHeight);

            // On the first page the left strip is ignored, so a tap there goes on to zone
            // matching.
            if (navStripTap && (!state.pageIndex.equals("0") || !(x <= state.navButtonWidth))) {

                AppUtils.log(3, "nav hit, current pageindex is " + state.pageIndex, context);

                // The left half of the screen means the previous page.
                if (x < state.screenWidth / 2) {

                    AppUtils.log(3, "Nav.Branch.1", context);

                    state.pendingSave = false;
                    state.navBlocked = false;
                    state.navRequired = true;
                    state.redrawNeeded = false;

                    AppUtils.log(3, "navcommand.a", context);

                    // 815 marks a backward move.
                    queuedActions.put("[NAVCOMMAND]", 815);

                    AppUtils.log(3, "PREV PAGE", context);

                    // Steps back over pages that pageExists reports as 0, not searching below page
                    // 1. From page 5 with pages 4 and 3 missing, offset ends at -3 and the form
                    // shows page 2.
                    int offset = -1;
                    int buffer = 0;

                    // step back over missing pages, but not before the first page
                    while (AppUtils.pageExists(context, state, Integer.parseInt(state.pageIndex) + offset) == 0
                            && Integer.parseInt(state.pageIndex) + offset >= 1) {

                        if (buffer >= 50) {
                            AppUtils.log(2, "while.j", context);
                        }

                        buffer++;
                        offset--;
                    }

                    state.pageIndex = String.valueOf(Integer.parseInt(state.pageIndex) + offset);
                    continueNavigation();


                } else {

                    // Not the last page: move forward, skipping missing pages.
                    if (!(Integer.parseInt(state.pageIndex) == (state.pageCount - 1))) {

                        AppUtils.log(3, "NEXT PAGE", context);

                        state.pendingSave = false;
                        state.navBlocked = false;
                        state.navRequired = true;
                        state.redrawNeeded = false;

                        AppUtils.log(3, "navcommand.d", context);

                        // 810 marks a forward move.
                        queuedActions.put("[NAVCOMMAND]", 810);

                        int offset = 1;
                        int buffer = 0;

                        // step forward over missing pages
                        while (AppUtils.pageExists(context, state, Integer.parseInt(state.pageIndex) + offset) == 0) {

                            if (buffer >= 50) {
                                AppUtils.log(2, "while.k", context);
                            }

                            buffer++;
                            offset++;
                        }

                        // Passing the last page: with required fields empty and no skip flag,
                        // pageIndex moves by offset; otherwise it moves by one, the form is marked
                        // dirty and navigation code 825 is queued.
                        if (Integer.parseInt(state.pageIndex) + offset >= state.pageCount) {

                            AppUtils.log(3, "INTERCEPT PAGE LIMIT EXCEEDED", context);

                            if (dirtyFields.size() > 0 && !AppUtils.getSkipFlag(context, state).equals("1")) {

                                AppUtils.log(3, "orig xpageindex: " + state.pageIndex, context);
                                state.pageIndex = String.valueOf(Integer.parseInt(state.pageIndex) + offset);
                                AppUtils.log(3, "new xpageindex: " + state.pageIndex, context);

                            } else {

                                AppUtils.log(3, "orig xpageindex: " + state.pageIndex, context);
                                state.pageIndex = String.valueOf(Integer.parseInt(state.pageIndex) + 1);
                                AppUtils.log(3, "new xpageindex: " + state.pageIndex, context);

                                if (state.saveState != 110 && state.saveState != 105) {
                                    AppUtils.log(3, "onTouchEvent.flag set to dirty", context);
                                    state.saveState = 105;
                                }

                                state.navRequired = true;
                                state.redrawNeeded = true;

                                AppUtils.log(3, "navcommand.e", context);

                                queuedActions.put("[NAVCOMMAND]", 825);
                            }

                        } else {

                            // not crossing the last page, so advance to the next existing page.

                            AppUtils.log(3, "orig xpageindex: " + state.pageIndex, context);
                            state.pageIndex = String.valueOf(Integer.parseInt(state.pageIndex) + offset);
                            AppUtils.log(3, "new xpageindex: " + state.pageIndex, context);

                        }

                        continueNavigation();


                    } else {

                        // On the last page with the final flag "1", outside the query modes, 899
                        // is queued to move to the next form.
                        if (AppUtils.getFinalFlag(context, state).equals("1")) {

                            if (state.questionType != 103 && state.questionType != 101) {

                                AppUtils.log(3, "NEXT FORM", context);

                                state.pendingSave = false;
                                state.navBlocked = false;
                                state.navRequired = false;
                                state.redrawNeeded = false;

                                AppUtils.log(3, "navcommand.b", context);

                                queuedActions.put("[NAVCOMMAND]", 899);

                                continueNavigation();
                                return false;
                            } else {

                                // Query modes continue without queuing a navigation code.
                                continueNavigation();
                                return false;
                            }

                        } else {
                            // we are at the LAST page

                            if (surveyStatus.equals("1") || surveyStatus.equals("3")) {

                                // A completed or not-applicable survey leaves the tap to zone
                                // matching.
                                AppUtils.log(3, "SKIP NAV", context);
                                return true;
                            }

                            // Empty required fields queue 805 and let zone matching continue
                            // instead of submitting.
                            if (dirtyFields.size() > 0) {

                                AppUtils.log(3, "VALIDATION FAILED", context);

                                AppUtils.log(3, "navcommand.c", context);
                                AppUtils.log(3, "REDSQUARES.A", context);

                                queuedActions.put("[NAVCOMMAND]", 805);
                                return true;

                            } else {

                                AppUtils.log(3, "DIALOG FORM BASIC COMPLETE", context);

                                // Otherwise the submit dialog opens.
                                completeDialogForm(false);
                            }
                        }
                    }
                }

                // Every path through the strips that did not return above counts as handled.
                unhandled = false;
            }

            return unhandled;
        } catch (Exception f) {
            AppUtils.log(3, "EXCEPTION: " + f.toString(), context);
            f.printStackTrace();
        }

        // An exception lets the tap go on to zone matching.
        return true;

    }

	/**
	 * Runs the actions of every condition of a trigger.
	 * @param trigger trigger whose conditions are run
	 * @param triggerId id used in log messages
	 * @param verbose log each step
	 * @param canRunWebcallImmediately whether a webcall action may start now
	 * @return false when a matched navigation, a started webcall or an error ends the trigger
	 */
	private boolean executeTrigger(Trigger trigger, String triggerId, boolean verbose, boolean canRunWebcallImmediately) {
		if (verbose) AppUtils.log(3, "STARTING: ProcessTriggerExecute, for TRIGGERID: " + triggerId, context);
		
		boolean failTrigger = false;
		try {
			// Actions run in the order of trigger.results; once failTrigger is set, the rest are
			// skipped.
			for (Map.Entry<String, ValueMap> conditionEntry : (Iterable<Map.Entry<String, ValueMap>>) trigger.results.entrySet()) {
				if (failTrigger) break;
				ValueMap condition = conditionEntry.getValue();
				if (verbose) AppUtils.log(3, "cg: " + AppUtils.describe(condition), context);
				// These are shared fields, reassigned for each action.
				value = condition.entries.get("objectvalue");
				behavior = condition.entries.get("objectbehavior");
				name = condition.entries.get("objectname");
				type = condition.entries.get("objecttype");
				
				// Values starting with JS# are evaluated; others are token-translated only when
				// they begin or end with -|-.
				if (value == null) {
					value = "";
				} else if (value.startsWith("JS#")) {
					value = evalJavascript(value, verbose, triggerId);
				} else if (value.startsWith("-|-") || value.endsWith("-|-")) {
					value = AppUtils.translateText(context, value, state, verbose, form, this.currentPage);
				}
				if (verbose) AppUtils.log(3, "after trigexec_objectvalue: " + value, context);
				if (behavior == null)  behavior = "";
				if (name == null) {
					name = "";
				} else if (name.startsWith("JS#")) {
					name = evalJavascript(name, verbose, triggerId);
				} else if (name.startsWith("-|-") || name.endsWith("-|-")) {
					name = AppUtils.translateText(context, name, state, verbose, form, this.currentPage);
				}
				if (type == null) type = "";
				
				// Actions with two or fewer entries are skipped.
				if (condition.entries.size() > 2) {
					// Behaviour "20" applies the value to the named object whatever its type.
					if (behavior.equals("20")) {
						AppUtils.applyObjectValue(context, state, name, value);
						continue;
					} else if (type.equals("3")) {
						// Type 3 behaviour 5 shows an alert titled by name, with value as the
						// message.
						if (behavior.equals("5")) {
							startAlert(name, value);
								} else {
									AppUtils.log(3, ".exception.a.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
								}
					} else if (type.equals("1")) { // TYPE: Field Control
						// Type 1 behaviour 2: an element found by hasFormElement gets the value as
						// its text attribute; anything else has it stored as an answer, not from
						// the user.
						if (behavior.equals("2")) { // change the answer
							
							if (AppUtils.hasFormElement(context, form, currentPage, name)) {
								FormElement element = AppUtils.findFormElement(context, form, currentPage, name);
								if (element != null) {
									String text = value;
									if (text.startsWith("JS#")) {
										text = evalJavascript(text, false, "FullyEncapsulatedAnswerChange");
									}
									if (text.contains("-|-")) {
										text = AppUtils.translateText(context, text, state, false, form, this.currentPage);
									}
									
									String finalTextValue = AppUtils.prepareText(context, text, "FullyEncapsulatedAnswerChange");
									element.attributes.put("text", finalTextValue);
									
									// Dropping the cached bitmap makes the element rebuild on its
									// next draw.
									element.cachedBitmap = null;
								}
							} else {
								changeAnswer(name, value, false, true);
							}
							
							
						} else if (behavior.equals("6")) { // toggle field visibility
							String theVisibility = null;
							// Only "1" hides; any other value shows.
							if (value.equals("1")) {
								theVisibility = "1";
							} else {
								theVisibility = "0";
							}
							
							
							boolean done = false;
							
								for (Map.Entry<String, ValueMaps> vme2 : (Iterable<Map.Entry<String, ValueMaps>>) form.pages.entrySet()) {
									if (done) break;
									ValueMaps vms = vme2.getValue();
									if (vms.elements.containsKey(name)) {
										// targetFound holds the depth of the named element once
										// reached; nextAdditional holds the depth of a self-hidden
										// descendant being skipped, or -2 when none.
										int targetFound = -1;
										int nextAdditional = -2;
										// hide or show the target and the fields that follow it
										for (Map.Entry<String, FormElement> mesub : (Iterable<Map.Entry<String, FormElement>>) vms.elements.entrySet()) {
											if (done) break;
											// Walks the page in order from the named element:
											// deeper elements are its descendants and take the
											// same value. A descendant whose ownHidden is "1" is
											// left alone, with its deeper children, until the next
											// element at its depth. The first element not deeper
											// than the target ends the walk; target depth 1
											// followed by depths 2 (self-hidden), 3, 2, 1 updates
											// only the second depth-2 element.
											if (targetFound == -1) {
												if (mesub.getKey().toString().equals(name)) {
													FormElement feSub = mesub.getValue();
													targetFound = feSub.depth;
													feSub.attributes.put("hidden", theVisibility);
												}
											} else {
												FormElement feSub = mesub.getValue();
												if (feSub.depth > targetFound) {
													if (nextAdditional != -2 && feSub.depth == nextAdditional) {
														nextAdditional = -2;
													}
													if (nextAdditional == -2) {
														if (feSub.ownHidden.equals("1")) {
															nextAdditional = feSub.depth;
														} else {
															feSub.attributes.put("hidden", theVisibility);
														}
													}
												} else {
													done = true;
												}
											}
										}
									}
								}
						} else if (behavior.equals("12")) {
							// Behaviour "12": "1" sets edit state 702, while "0" sets 703 and
							// clears the missing-required mark; empty counts as "0".
							if (value.length() == 0) {
								value = "0";
							}
							
							if (value.equals("1")) {
									AppUtils.setFieldEditState(context, state, name, 702);
							} else if (value.equals("0")) {
									AppUtils.setFieldEditState(context, state, name, 703);
									if (dirtyFields.containsKey(name)) {
										dirtyFields.remove(name);
									}
							} else {
								AppUtils.log(3, "c.what", context);
							}
						} else if (behavior.equals("17")) {
							// Behaviour "17" links the field to the alias named by value, then
							// copies that name's stored answer into the field.
							AppUtils.setFieldAlias(context, state, name.trim(), value);
							changeAnswer(name.trim(), AppUtils.resolveFieldValue(context, state, value, true), false, true);
						} else if (behavior.equals("14")) {
							if (value.length() == 0) {
								value = "0";
							}
							
							// Behaviour "14": "1" locks with 704 and "0" unlocks with 705; empty
							// counts as "0".
							if (value.equals("1")) {
								AppUtils.setFieldLockState(context, state, name, 704);
							} else if (value.equals("0")) {
								AppUtils.setFieldLockState(context, state, name, 705);
								
							} else {
								AppUtils.log(3, "d.what", context);
							}
						} else if (behavior.equals("18")) {
								// Behaviours "18" and "19" move the field along x or y.
								AppUtils.setFieldCoordinate(context, state, name, value, "x");
							} else if (behavior.equals("19")) {
								AppUtils.setFieldCoordinate(context, state, name, value, "y");
							} else if (behavior.equals("21")) { // set field border color
								// Behaviour "21": the element is looked up on this page, then on
								// the other pages; a name found nowhere throws and stops the
								// remaining actions.
								FormElement element = (FormElement) this.currentPage.elements.get(name);
								if (element == null) {
									boolean loop = true;
									for (Map.Entry<String, ValueMaps> vme2 : (Iterable<Map.Entry<String, ValueMaps>>) form.pages.entrySet()) {
										if (!loop) break;
										ValueMaps vms = vme2.getValue();
										
										if (vms.elements.containsKey(name)) {
											element = (FormElement) vms.elements.get(name);
											loop = false;
										}
									}
								}
								element.attributes.put("bordercolor", value);
								// -1 makes drawFormField parse the new colour on its next draw.
								element.borderColorValue = -1;
							} else if (behavior.equals("23")) { // conditionally set field border color
								FormElement element = (FormElement) this.currentPage.elements.get(name);
								if (element == null) {
									boolean loop = true;
									for (Map.Entry<String, ValueMaps> vme2 : (Iterable<Map.Entry<String, ValueMaps>>) form.pages.entrySet()) {
										if (!loop) break;
										ValueMaps vms = vme2.getValue();
										
										if (vms.elements.containsKey(name)) {
											element = (FormElement) vms.elements.get(name);
											loop = false;
										}
									}
								}
								
								// Behaviour "23" copies forecolor into bordercolor when the
								// field's stored answer equals the element's value.
								if (((String)element.attributes.get("value")).equals(AppUtils.resolveFieldValue(context, state, name, true))) {
									element.attributes.put("bordercolor", (String) element.attributes.get("forecolor"));
									element.borderColorValue = -1;
								}
							} else if (behavior.equals("22")) {
								AppUtils.applyFieldStyle(state, name, value, context);
							} else if (behavior.equals("24")) { // set field background color
								// Behaviour "24" sets the back colour the same way, with -1
								// forcing a reparse.
								FormElement element = (FormElement) this.currentPage.elements.get(name);
								if (element == null) {
									boolean loop = true;
									for (Map.Entry<String, ValueMaps> vme2 : (Iterable<Map.Entry<String, ValueMaps>>) form.pages.entrySet()) {
										if (!loop) break;
										ValueMaps vms = vme2.getValue();
										
										if (vms.elements.containsKey(name)) {
											element = (FormElement) vms.elements.get(name);
											loop = false;
										}
									}
								}
								element.attributes.put("backcolor", value);
								element.backColorValue = -1;
								
							} else if (behavior.equals("25")) { // web call
								if (canRunWebcallImmediately) {
									// A non-empty webCallId means a call already ran in this
									// event, so a second one is skipped. When
									// canRunWebcallImmediately is false the action does nothing.
									if (state.webCallId.length() > 0) {
										AppUtils.log(3, "EXCEPTION.webcall error, two calls in same event, not running 2nd call", context);
										continue;
									} else {
										// Starting a call stops the remaining actions and makes
										// processTrigger report false, which ends the trigger
										// loop.
										startWebcall(name, value);
										failTrigger = true;
									}
								}
							} else if (behavior.equals("26")) {
								// Behaviour "26" sets barcodeKey to the name and queues marker
								// code 807.
								barcodeKey = name;
								queuedActions.put("[OBJTYPE_1_BEHAVE_26]", 807);
								
								
							} else {
								AppUtils.log(3, ".exception.b.new objectbehavior: " + behavior + ", conditionid: " + condition.entries.get("triggerconditionid") + ", surveyid: " + state.formId, context);
							}
					} else if (type.equals("7")) { // TYPE: Navigate Command
						// Type 7 navigates to the page in value; spaces are removed before
						// parsing.
						if (behavior.equals("2") || behavior.equals("1") || behavior.equals("0")) {
							
							// pending edits block a jump to a later page
							if (dirtyFields.size() > 0 && Integer.parseInt(value.replace(" ", ""))  > Integer.parseInt(state.pageIndex)) {
								// Resets pageIndex only when lastRenderedPage holds a number; otherwise
								// pageIndex is left as it was.
								if (AppUtils.isNumeric(lastRenderedPage)) {
									state.pageIndex = lastRenderedPage;
								}
								
								AppUtils.log(3, "navcommand.h", context);
								AppUtils.log(3, "REDSQUARES.B", context);
								queuedActions.put("[NAVCOMMAND]", 805);
							} else {
								// A permitted jump clears the queued actions first, so only this
								// [NAVCOMMAND] 800 remains.
								state.pageIndex = String.valueOf(Integer.parseInt(value.replace(" ", "")));
								state.navigating = true;
								this.queuedActions.clear();
								AppUtils.log(3, "navcommand.g", context);
								queuedActions.put("[NAVCOMMAND]", 800);
								
								state.navPending = false;
								drawingEnabled = true;
							}
						} else {
							AppUtils.log(3, ".exception.a1.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
						}
					} else if (type.equals("5")) {
						// Type 5 behaviour 17 sets a visit alias. A numeric name is a visit index,
						// and an empty name or the current form name means the current visit.
						if (behavior.equals("17")) {
							AppUtils.log(3, "what is objectname: " + name, context);
							if (AppUtils.isNumeric(name)) {
								AppUtils.log(3, "targeted visit aliasname update at index: " + name, context);
								name = AppUtils.getVisitIdAtIndex(context, state, Integer.parseInt(name));
							}
							if (name.length() == 0 || name.equals(state.currentFormName)) {
								AppUtils.setCurrentVisitAlias(context, state, value);
							} else {
								if (name.length() > 0) {
									AppUtils.setVisitAlias(context, state, value, name);
								}
							}
						} else if (behavior.equals("11")) {
							// Change Completed Status
							boolean needToUpdateScreen = false;
							// Behaviour "11" sets the completed status of name, or of the add-new
							// form when name is empty; "1" also records the date.
							if (name.length() == 0) {
								name = state.addNewForm;
							}
							if (name.equals(state.addNewForm)) {
								needToUpdateScreen = true;
							}
							if (value.equals("1"))  {
								AppUtils.setCompletedStatus(context, state, name, value, AppUtils.getDateString(state, 0, true, false));
								if (name.equals(state.addNewForm)) {
									// Completing the add-new form with synconcompletion "1"
									// requests an automatic sync.
									String syncSetting = AppUtils.getFormSetting(context, state, state.currentFormName, "synconcompletion");
									if (syncSetting.equals("1")) {
										AppUtils.log(3, "Setting AN_AUTO_SYNC_IS_REQUESTED.C", context); 
										state.autoSync = true;
									}
								}
							} else {
								AppUtils.setCompletedStatus(context, state, name, value, "");
							}
							// The screen needs an update only when the add-new form's status
							// changed.
							if (needToUpdateScreen) {
								queuedActions.put("[OBJTYPE_5_BEHAVE_11]", 825);
								
							}
						} else {
							AppUtils.log(3, ".exception.azzoo.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
						}
					} else if (type.equals("9") || (type.equals("2") && behavior.equals("11")) || (type.equals("2") && behavior.equals("2"))) { // TYPE: Visit Status Change
						// Type 9, or type 2 with behaviour 11 or 2, controls visit surveys.
						// Behaviour "2" jumps to the survey named by value, or by name when value
						// is empty; for type 2 a numeric name is an index.
						if (behavior.equals("2")) { // jump to, immediately (go-to)
							String theName = value;
							if (value.length() == 0) {
								theName = name;
							}
						    if (type.equals("2") && behavior.equals("2") && AppUtils.isNumeric(theName)) {
								theName = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(theName));
						    }
							if (theName.equals(state.visitSurveyId)) {
								AppUtils.log(3, "already at vs", context);
							} else {
								// A successful switch stops the remaining actions and resets
								// pageIndex to the page stored for the open form.
								if (AppUtils.switchForm(state, theName, "", context, "ProcessTriggerExecute.9.2")) {
									state.messages.add("<font color=green>Match found, further triggers will be skipped</font>");
									failTrigger = true;
									AppUtils.getNavigationFlag(context, state).equals("1");

									state.forceNav = true;
									state.navLocked = false;
									state.navigating = true;
									
									state.navPending = false;
									String zoneName = "[NAVCOMMAND]";
									// The tapped field's zone name, or [NAVCOMMAND] when there is
									// none, is queued as 830.
									if (this.activeRegion != null) zoneName = this.activeRegion.name;
									
									// pageIndex is reset to the stored page index of the open form (subjectVisitSurveyId), or
									// "0" when none is stored.
									String revert = AppUtils.getPageIndex(context, state, state.subjectVisitSurveyId, false, "ProcessTriggerExecute");
									if (revert.length() == 0) {
										AppUtils.log(2, "setting revert to 0 (pageindex)", context);
										revert = "0";
									}
									AppUtils.log(2, "revert is: " + revert, context);
									state.pageIndex = revert;
									this.queuedActions.put(zoneName, 830);
								} else {
									state.messages.add("<font color=red>no match found</font>");
								}
							}
						} else if (behavior.equals("11")) { // change vsid status
							// Behaviour "11" changes a visit survey's status. An empty name means
							// the active subject visit survey, and a numeric one an index.
							String theName = name;
							if (name.length() == 0) {
								theName = state.subjectVisitSurveyId;
								
								AppUtils.log(3, "no vsid specified in trigger, defaulting to active vsid", context);
							} else if (AppUtils.isNumeric(name)) {
								theName = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(name));
								AppUtils.log(3, "TriggerExecuting: index routed to " + theName, context);
							}
							String theValue = value;
							AppUtils.log(2, "visitsurveyorformidtochangestatus: " + theName + ", newstatus: " + theValue, context);
							if (AppUtils.setFormStatus(context, state, theValue, theName, "vs status change by trigger")) {
								state.messages.add("<font color=#660000>TriggerExecuting: result: ok, status changed</font>");
								AppUtils.log(3, "TriggerExecuting result: ok, status changed", context);
							} else {
								state.messages.add("<font color=#660000>TriggerExecuting: result: unable to chg status</font>");
								AppUtils.log(3, "TriggerExecuting result: unable to chg status", context);
							}
							// When the changed survey is the current one, the form is marked
							// dirty.
							if (theName.equals(state.visitSurveyId) || theName.equals(state.formId) || theName.equals(state.subjectVisitSurveyId)) {
							  state.saveState = 105;
							  // Status "1" completes it: the end date is set, and 825 is queued
							  // when it is the add-new form or nothing else is incomplete,
							  // otherwise 899.
							  if (theValue.equals("1")) {
							    state.navPending = true;
							   	AppUtils.setFormField(context, state, "enddate", AppUtils.getDateString(state, 0, true, false), "");
							      if (state.addNewForm.equals(AppUtils.getAddNewFormId(context, state))) {
							      	AppUtils.log(3, "Caught addnew form getting completed", context);
							      	queuedActions.put("[CAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]", 825);
							      } else {
							      	AppUtils.log(3, "This is not addnew form getting completed", context);
							      	String nextIncompleteForm = AppUtils.getNextIncompleteForm(context, state);
							      	AppUtils.log(3, "nextincompleteformtodo: " + nextIncompleteForm, context);
							      	if (nextIncompleteForm.length() == 0) {
							      		queuedActions.put("[notCAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]", 825);
							      	} else {
							      		queuedActions.put("[notCAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]", 899);
							      	}
							      }
							  }
							}
						} else if (behavior.equals("12")) { // change required flag
							String theName = name;
							if (name.length() == 0) {
								// An empty name defaults to visitSurveyId here, while the status
								// change above defaults to subjectVisitSurveyId.
								theName = state.visitSurveyId;
								AppUtils.log(3, "no vsid specified in trigger, defaulting to active vsid", context);
							} else if (AppUtils.isNumeric(name)) {
								theName = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(name));
								AppUtils.log(3, "TriggerExecuting: index routed to " + theName, context);
							}
						    String theValue = value;
								// Any value other than "1" becomes "0".
								if (!theValue.equals("1")) {
									theValue = "0";
								}
								AppUtils.log(2, "visitsurveyorformidtochangestatus: " + theName + ", new [required]: " + theValue, context);
								AppUtils.setFormField(context, state, "required", theValue, theName);
								
							} else {
							  AppUtils.log(3, ".exception.azzooBB.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
						  }
						} else if (type.equals("12")) {
							// Type 12 runs the named form object with the value.
							AppUtils.runFormObject(context, form, name, value);
						} else if (type.equals("10")) {
							// Type 10 behaviour "7" writes an alias with no visit tie; "2" and "8"
							// tie it to the current subject visit.
							if (behavior.equals("7")) {
								setAliasField(name, "", value);
								
							} else if (behavior.equals("2") || behavior.equals("8")) { 
								setAliasField(name, "1", value);
								
							} else {
								AppUtils.log(3, ".exception.20141016a.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
							}
						} else if (type.equals("14")) { // Open Navigator
							AppUtils.log(3, "TRIG_EXEC_OBJECTTYPE 14 - Request Navigator Adding to Hash", context);
							// 795 asks for the form navigator.
							queuedActions.put("[REQUESTOPENFORMNAVIGATOR]", 795);
						} else if (type.equals("15")) { // notification alert, value is "id|text"
							
							if (behavior.equals("0") || behavior.length() == 0) {
								String notifComm = value;
								boolean scheduled = false;
								if (notifComm.contains("|")) {
									// "42|Check in" schedules id 42 with text "Check in". Anything
									// after a second "|" is dropped. "42|" schedules id 42 with an
									// empty text.
									String notificationId = notifComm.split("\\|")[0];
									String txt = notifComm.split("\\|", -1)[1];
									// Non-numeric ids are only logged.
									if (AppUtils.isNumeric(notificationId)) {
										AppUtils.scheduleNotification(context, state, Long.parseLong(notificationId), context.getString(R.string.app_name) + " Alert", txt);
										scheduled = true;
									}
								}
								if (!scheduled) {
									AppUtils.log(3, "EXCEPTION.trigexec.15.0: could not parse notif alert request, comm: " + notifComm, context);
								}
							} else {
								AppUtils.log(3, ".exception.20150603a.new objectbehavior: " + behavior + ", triggerid: " + triggerId + ", cond: " + condition.entries.get("triggerconditionid"), context);
							}
							
							
						} else if (type.equals("2")) { // TYPE: Vsid Control
							// Reached only for behaviours other than 2 and 11, which the branch
							// above takes. Behaviour "4" writes a single-digit sort value, or ""
							// for anything else.
							if (behavior.equals("4")) {
								if (name.length() == 0) {
									name = state.formId;
								}
								String formSortValues = "";
								// form sort value, single digit only
								if (AppUtils.isNumeric(value)) {
									if (value.length() == 1) {
										formSortValues = value;
									}
								}
								
								boolean success = AppUtils.setFormSortValue(context, state, name, formSortValues);
								if (!success) {
									AppUtils.log(3, "EXCEPTION.TRIGEXEC.triggerid: " + triggerId + ", cond: " + condition.entries.get("triggerconditionid"), context);
								} 
							} else if (behavior.equals("17")) { // set vsid alias name
								
								// Behaviour "17" sets a visit survey's alias name; an empty name
								// means the active one, a numeric one an index.
								String theVsid = name;
								if (theVsid.length() == 0) {
									theVsid = state.subjectVisitSurveyId;
									AppUtils.log(3, "no vsid specified in trigger, defaulting to active svsid", context);
								} else if (AppUtils.isNumeric(theVsid)) {
									theVsid = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(theVsid));
									AppUtils.log(3, "TriggerExecuting: index routed to " + theVsid, context);
								}
								String text = value;
								if (text.startsWith("JS#")) {
									text = evalJavascript(text, false, "FullyEncapsulatedAnswerChange");
								}
								if (text.contains("-|-")) {
									text = AppUtils.translateText(context, text, state, false, form, this.currentPage);
								}
								
								String finalTextValue = AppUtils.prepareText(context, text, "ProcessTriggerExecute");
								
								AppUtils.setFormField(context, state, "aliasname", finalTextValue, theVsid);
							} else {
								AppUtils.log(3, ".exception.20151111.new objectbehavior: " + behavior + ", triggerid: " + triggerId + ", cond: " + condition.entries.get("triggerconditionid"), context);
							}
						} else if (type.equals("6")) {
							// Type 6 behaviour 15 refreshes the forms.
							if (behavior.equals("15")) {
        						AppUtils.refreshForms(context, state);
							} else {
								AppUtils.log(3, ".exception.20151229.new objectbehavior: " + behavior + ", triggerid: " + triggerId + ", cond: " + condition.entries.get("triggerconditionid"), context);
							}
						} else if (type.equals("13")) {
							// Type 13 queues marker code 925.
							queuedActions.put("[OBJTYPE_13]", 925);
							
						} else if (!type.equals("-1")) {
							// Type -1 is a logic trigger with no action; other unknown types are
							// logged.
							AppUtils.log(3, ".exception.a.new objecttype: " + type + ", conditionid: " + condition.entries.get("triggerconditionid") + ", prop count: " + condition.entries.size() + "(triggerid: " + triggerId + ")", context);
						}
							}
			}
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return false;
		}
		
		// false tells processTrigger that a web call started or a survey switch succeeded.
		return !failTrigger;
	}

		/**
		 * Draws a type 906 graphic, which is a Rectangle, Line or Ellipse. Rectangles and ellipses
		 * get a type 906 zone; lines do not.
		 */
		private void drawGraphic(FormElement inputElement, String x_elementName)
	    	{
		
		    	try
		    		{
				    	//draw graphic (rectangle, line, ellipse)
				        xStr = (String) inputElement.attributes.get("x");
				        yStr = (String) inputElement.attributes.get("y");
				        widthStr = (String) inputElement.attributes.get("width");
				        heightStr = (String) inputElement.attributes.get("height");	
				        graphicType = (String) inputElement.attributes.get("graphictype");
				        penWidth = (String) inputElement.attributes.get("penwidth");
				        penColor = (String) inputElement.attributes.get("pencolor");
				        fillColor = (String) inputElement.attributes.get("fillcolor");
				        
				        // Missing colours become "", which skips fill and outline.
				        if (penColor == null)
				        		penColor = "";
				        
				        if (fillColor == null)
				        		fillColor = "";
				        
				        hidden = (String) inputElement.attributes.get("hidden");
				        
				        if (hidden == null)
				        	hidden = "0";
				        
				        // In admin mode, elements without the ness_ prefix are always shown,
				        // whatever their hidden attribute says.
				        if (state.adminMode)
							{
								if (!x_elementName.toLowerCase().startsWith("ness_"))
									hidden = "0";				    		
							}
				        
				        // Hidden graphics get a null entry and are not drawn.
				        if (hidden.equals("1"))
				        	hiddenFields.put(x_elementName, null);
				        else
				        	{
				        		if (inputElement.overrideX == -1)
							left = Integer.parseInt(xStr);
						else
							left = inputElement.overrideX;
						
						if (inputElement.overrideY == -1)
							top = Integer.parseInt(yStr);
						else
							top = inputElement.overrideY;		
						
						if (inputElement.overrideWidth == -1)
							fieldWidth = Integer.parseInt(widthStr);
						else
							fieldWidth = inputElement.overrideWidth;
						
						if (inputElement.overrideHeight == -1)
							fieldHeight = Integer.parseInt(heightStr);
						else
							fieldHeight = inputElement.overrideHeight;		
			        
						        if (graphicType.equals("Rectangle"))
						        	{
						        		//with a zero pen width and no fill color, the pen color is used as the fill color
						        		
						        		if (penWidth.equals("0") && fillColor.length() == 0 && penColor.length() > 0)
						        			fillColor = penColor;
						        		

						        		//fill it in - only if we're not readonly
						        		if ((fillColor.length() > 0) && (!state.annotationsOn))
						        			{
						        				// The fill colour is parsed once and kept in
						        				// fillColorValue, where -1 means not parsed.
						        				inputElement.shapePaint.setStyle(Paint.Style.FILL);
						        				if (inputElement.fillColorValue == -1)
						        					inputElement.fillColorValue = AppUtils.parseColor(context, fillColor, 0);
						        				inputElement.shapePaint.setStrokeWidth(0);
						        				inputElement.shapePaint.setColor(inputElement.fillColorValue);
						        				
						        				canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, inputElement.shapePaint);
						        			}
						        		
						        		
						        		// An outline needs a colour and a positive integer pen
						        		// width; "1.5" makes parseInt throw and the catch skips
						        		// the rest of the graphic.
						        		if ((penColor.length() > 0) && (penWidth.length() > 0) && (Integer.parseInt(penWidth) > 0))
								        	{
												inputElement.shapePaint.setStyle(Paint.Style.STROKE);
												if (inputElement.strokeColor == -1)
													inputElement.strokeColor = AppUtils.parseColor(context, penColor, 0);
												
												// Annotation mode draws outlines in translucent
												// light grey.
												if (state.annotationsOn)
													{
														inputElement.shapePaint.setColor(Color.LTGRAY);
														inputElement.shapePaint.setAlpha(100);
													}
												else
													inputElement.shapePaint.setColor(inputElement.strokeColor);
												
												if (inputElement.strokeWidth == -1)
													inputElement.strokeWidth = Float.parseFloat(penWidth);
												
												inputElement.shapePaint.setStrokeWidth(inputElement.strokeWidth);
						
												canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, inputElement.shapePaint);	
								        	}
						        		
						        		HitZone zoneRectangle = new HitZone(x_elementName, left, top, left + fieldWidth, top + fieldHeight, 906);
						        		hitZones.put(x_elementName, zoneRectangle);
						        		
						        	}
						        else if (graphicType.equals("Line"))
						        	{

										// Lines use the pen colour and width; a missing penwidth
										// throws and skips the line.
										inputElement.shapePaint.setStyle(Paint.Style.STROKE);
										if (inputElement.strokeColor == -1)
											inputElement.strokeColor = AppUtils.parseColor(context, penColor, 0);				
										
										if (state.annotationsOn)
											{
												inputElement.shapePaint.setColor(Color.LTGRAY);
												inputElement.shapePaint.setAlpha(100);
											}
										else
											inputElement.shapePaint.setColor(inputElement.strokeColor);
										
										if (inputElement.strokeWidth == -1)
											inputElement.strokeWidth = Float.parseFloat(penWidth);
										
										inputElement.shapePaint.setStrokeWidth(inputElement.strokeWidth);
								        
								        // End points are parsed once and cached on the element.
								        if (inputElement.lineX1 == -1)
								        	{
								        		x1 = (String) inputElement.attributes.get("x1");
									        	inputElement.lineX1 = Integer.parseInt(x1);
								        	}
								        
								        if (inputElement.lineY1 == -1)
								        	{
								        		y1 = (String) inputElement.attributes.get("y1");
									        	inputElement.lineY1 = Integer.parseInt(y1);
								        	}
								        
								        if (inputElement.lineX2 == -1)
								        	{
								        		x2 = (String) inputElement.attributes.get("x2");
									        	inputElement.lineX2 = Integer.parseInt(x2);	
								        	}						        
								        
								        if (inputElement.lineY2 == -1)
								        	{
								        		y2 = (String) inputElement.attributes.get("y2");
									        	inputElement.lineY2 = Integer.parseInt(y2);
								        	}	
								        
								        lineStartX = inputElement.lineX1;
								        lineStartY = inputElement.lineY1;
								        lineEndX = inputElement.lineX2;
								        lineEndY = inputElement.lineY2;
								        
								        { //keep the end point inside the field
								        	
								        	// Only the upper bound is clamped: x2 of 300 in a
								        	// 200-wide field becomes 200.
								        	if (lineEndX > fieldWidth)
								        		lineEndX = fieldWidth;
								        	
								        	if (lineEndY > fieldHeight)
								        		lineEndY = fieldHeight;
								        }
								        
							        	// Points are relative to the field's corner.
							        	canvas.drawLine(left + lineStartX, top + lineStartY, left + lineEndX, top + lineEndY, inputElement.shapePaint);	
							        
						        	}
						        else if (graphicType.equals("Ellipse"))
						        	{
						        		// Ellipse fill is drawn in annotation mode too, unlike
						        		// rectangle fill.
						        		if (fillColor.length() > 0)
						        			{
						        				inputElement.shapePaint.setStyle(Paint.Style.FILL);
						        				if (inputElement.fillColorValue == -1)
						        					inputElement.fillColorValue = AppUtils.parseColor(context, fillColor, 0);
						        				inputElement.shapePaint.setColor(inputElement.fillColorValue);
						        				inputElement.shapePaint.setStrokeWidth(0);	
						        				RectF oval = new RectF(left, top, left + fieldWidth, top + fieldHeight);
						        				canvas.drawOval(oval, inputElement.shapePaint);
						        			}
						        		// The outline uses the cached colour but parses the width
						        		// again on each draw.
						        		if ((penColor.length() > 0) && (penWidth.length() > 0) && (Integer.parseInt(penWidth) > 0))
						        			{
						        				inputElement.shapePaint.setStyle(Paint.Style.STROKE);
								        		if (inputElement.strokeColor == -1)
								        			inputElement.strokeColor = AppUtils.parseColor(context, penColor, 0);	
								        		inputElement.shapePaint.setColor(inputElement.strokeColor);
								        		float sw = Float.parseFloat(penWidth);
								        		inputElement.shapePaint.setStrokeWidth(sw);

							        		RectF oval = new RectF(left, top, left + fieldWidth, top + fieldHeight);
							        		canvas.drawOval(oval, inputElement.shapePaint);
						        			}
						        		
						        		//name, left, top, right, bottom, kind
						        		HitZone zoneRectangle = new HitZone(x_elementName, left, top,left + fieldWidth, top + fieldHeight, 906);
						        		hitZones.put(x_elementName, zoneRectangle);						        		
						        	}
						        else
						        	{
						        		AppUtils.log(3, "new graphic type: " + graphicType, context);
						        	}
						        
				        	}
			        
		    		} catch (Exception e)
		    			{
		    				AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
		    				e.printStackTrace();
		    			}

	    	}
	    
		/**
		 * Opens the editor that fits a tapped textbox: slider, masked editor, numeric keypad, free
		 * text, date or time picker, or a choice list. Query modes and locks can cancel the tap
		 * instead.
		 */
		private void onTextboxTapped(String tag)
	    	{

	    		try	
	    			{
					// Mode 101 toggles the tapped tag in queryFields and then cancels, so no
					// editor opens.
					if (state.questionType == 101)
						{
							if (state.queryFields.contains(tag))
								{
									AppUtils.log(3, "query action removing: " + tag, context);
									state.queryFields.remove(tag);
								}
							else
								{
									AppUtils.log(3, "query action adding: " + tag, context);
									state.queryFields.add(tag);
								}
								applyAnswer("[CANCEL]");
					
						}
					else if (state.questionType == 103 && !state.queryFields.contains(tag))
						{
							// In mode 103 only fields already in queryFields can be edited; any
							// other tap shows this hint and cancels.
							Toast.makeText(context, "Query fields are highlighted in green", Toast.LENGTH_SHORT).show();
							applyAnswer("[CANCEL]");
						}
					else				
						{
							FormElement ei = (FormElement) currentPage.elements.get(tag);							
							String localReadOnly = (String) ei.attributes.get("uneditable");
							
							if (localReadOnly == null)
								localReadOnly = "0";
							
							// An empty uneditable counts as "0".
							if (localReadOnly.equals(""))
								localReadOnly = "0";
							
							String maskParameters = (String) ei.attributes.get("maskparameters");
							
							if (maskParameters == null)
								maskParameters = "";
							
							
							boolean suppressNext = false;
							
							// Uneditable 0 opens the editor only when eventStatus is not "1", and 3
							// only when it is. 1, 2 and unknown values always open it. In query
							// mode 103 the suppression is ignored.
							if (localReadOnly.equals("0"))
								{
									if (state.eventStatus.equals("1"))
										suppressNext = true;
								}
							else if (localReadOnly.equals("1"))
								{
								}
							else if (localReadOnly.equals("2"))
								{
								}
							else if (localReadOnly.equals("3"))
								{
									if (!state.eventStatus.equals("1"))
										suppressNext = true;
								}
							
							if (suppressNext && state.questionType != 103)
								{
									applyAnswer("[CANCEL]");
								}
							else
								{
						    
									// Missing attributes become "" or "0" below, so later checks
									// compare strings only.
									String pickerName = (String) ei.attributes.get("pickername");
							
									
									if (pickerName == null)
										pickerName = "";
									
									String keyboardType = (String) ei.attributes.get("keyboardtype");
									
									if (keyboardType == null)
										keyboardType = "0";
									
									String multiline = "";
									
									if (ei.attributes.containsKey("multiline"))
										multiline = (String) ei.attributes.get("multiline");
									
									if (multiline == null)
										multiline = "";
									
									String maxlen = "";
									
									if (ei.attributes.containsKey("maxlen"))
										maxlen = (String) ei.attributes.get("maxlen");
									
									String minval = "";
									
									if (ei.attributes.containsKey("minval"))
										minval = (String) ei.attributes.get("minval");
									
									String maxval = "";
									
									if (ei.attributes.containsKey("maxval"))
										maxval = (String) ei.attributes.get("maxval");	
									
									String localDescription = "";
									
									if (ei.attributes.containsKey("description"))
										localDescription = (String) ei.attributes.get("description");
									
									// Checks run in this order, so a slider_ name wins over any
									// picker.
									if (tag.toLowerCase().startsWith("slider_") || multiline.equals("4"))
										{
											sliderEngage(tag, ei);
										}
									else if (tag.toLowerCase().startsWith("hash_") || multiline.equals("6"))
										{
											// hash_ names and multiline "6" open the editor empty,
											// in mode "6".
											startNoteEditor(tag, localDescription, "", "6", maxlen, maskParameters, "hash1");
										}
									else if ((keyboardType.equals("2") || keyboardType.equals("3")) && (maskParameters.length() == 0) && (pickerName.length() == 0))
										{
											String startValue = AppUtils.resolveFieldValue(context, state, tag, false);
											// keyboardtype "2" or "3" with no mask and no picker
											// opens the numeric keypad; "2" allows decimals.
											startRangeDialog(tag, localDescription, startValue, minval, maxval, maskParameters, maxlen, keyboardType.equals("2"));
										}
									else if (pickerName.length() == 0)
										{
											// A pending barcode value is stored directly and
											// consumed, instead of opening the editor.
											if (this.barcodeValue.length() > 0)
												{
													String localValue = this.barcodeValue;
													this.barcodeValue = "";
													AppUtils.log(3, "abc.1", context);
													if (tag.toLowerCase().startsWith("ness_"))
														{
														}
													applyAnswer(localValue);
													AppUtils.log(3, "abc.2", context);
												}	
											else
												{
										
													// Free text editor, prefilled with the current
													// answer.
													startNoteEditor(tag, localDescription, AppUtils.resolveFieldValue(context, state, tag, false), multiline, maxlen, maskParameters, "a1");
												}
										}
									else
										{
											// date and dateu open the date picker without
											// unknown-date options.
											if (pickerName.toLowerCase().equals("date"))
												{
													startKeyboardDateDialog(tag, localDescription, minval, maxval, AppUtils.resolveFieldValue(context, state, tag, false), false, false, false);
												}	
											else if (pickerName.toLowerCase().equals("dateu"))
												{
													startKeyboardDateDialog(tag, localDescription, minval, maxval, AppUtils.resolveFieldValue(context, state, tag, false), false, false, false);
												}	
											else if (pickerName.toLowerCase().equals("dateunk") || pickerName.toLowerCase().equals("datee") || pickerName.toLowerCase().equals("dateunkvar") || pickerName.toLowerCase().equals("dateunkday") )
												{
													// dateunk, datee, dateunkvar and dateunkday allow
													// unknown dates; the last two each also switch on
													// one of the extra options.
													boolean enableunknownvariable = false;
													boolean enableunknownday = false;
													if (pickerName.toLowerCase().equals("dateunkvar"))
														{
															enableunknownvariable = true;
														}
													else if (pickerName.toLowerCase().equals("dateunkday"))
														{
															enableunknownday = true;
														}
													startKeyboardDateDialog(tag, localDescription, minval, maxval, AppUtils.resolveFieldValue(context, state, tag, false), true, enableunknownvariable, enableunknownday);
												}
											else if (pickerName.toLowerCase().contains("time"))
												{
													// Any picker name containing "time" opens the time
													// picker; one containing "timer" also passes true as
													// is24Hour.
													boolean timerRequired = false;	
													
													if (pickerName.toLowerCase().contains("timer"))
														timerRequired = true;
													
													startKeyboardTimeDialog(tag, localDescription, minval, maxval, AppUtils.resolveFieldValue(context, state, tag, false), timerRequired);
												}
											else
												{
		
													if (form.pickers.containsKey(pickerName))
														{
															FormData ftPickerList = (FormData) form.pickers.get(pickerName);
		
															// A picker whose FormData has a name is shown under
															// that name, which must also be in form.pickers.
															String usePicker = null;
															
															if (ftPickerList.name.length() > 0)
																usePicker = ftPickerList.name;
															else
																usePicker = pickerName;
		
															if (form.pickers.containsKey(usePicker) == false)
																{
																	AppUtils.log(3, "x.exception with picker: " + pickerName, context);
																}
															else
																{
										
																	int columnCount = ((FormData) form.pickers.get(usePicker)).columns.size();
																	// Only single-column pickers open as a choice list;
																	// the others fall back to the free text editor.
																	if (columnCount == 1)
																		{
																			startBasicPicker(tag, localDescription, usePicker, "");
																		}
																	else
																		{
																			AppUtils.log(3, "y.exception with picker: " + pickerName + ", pickercolumncount: " + columnCount, context);
																			startNoteEditor(tag, localDescription, AppUtils.resolveFieldValue(context, state, tag, false), "", "", "", "b");
																		}
																}
															
														}
													else
														{
															
															String customPickerList = null;
										
															// A name that is not a picker is itself a choice
															// list, after token translation.
															if (pickerName.contains("-|-"))
																{
																	AppUtils.log(3, "custompickerlist a", context);
																	customPickerList = AppUtils.translateText(context, pickerName, state, false, form, currentPage);
																}
															else
																{
																	AppUtils.log(3, "custompickerlist b", context);
																	customPickerList = pickerName;
																}
		
															AppUtils.log(3, "custompickerlist c.custompickerlist: " + customPickerList, context);
															
															if (customPickerList.length() > 0)
																{
																	startBasicPicker(tag, localDescription, "", customPickerList);
																}
															else
																{
																	AppUtils.log(3, "z.exception with picker: " + pickerName, context);
																	Toast.makeText(context, "Exception occurred trying to load picker list", Toast.LENGTH_SHORT).show();
																	startBasicPicker(tag, localDescription, "", "null");
															}
									
														}
												}
										}
								}	
						}
	    			}
	    		catch (Exception e)
		    		{
		    			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
		    			e.printStackTrace();
		    		}	    		
	    		 
	    	}
		
		private void showDrawZone(String description, String localDescription)
			{
				AppUtils.log(3, "STARTING: StartDrawZoneOverlay", context);
				
				try
					{
						
						boolean signatureVisible = false;		
				    	// description goes in as drawBasicForm's pageid, which becomes the edited
				    	// zone: that zone is drawn without its bitmap, and the others are
				    	// outlined.
				    	drawBasicForm(context, description, "StartDrawZoneOverlay", true, signatureVisible, false, false);
				    	
		    			// The dialog is created at 1 by 1 with no initial bitmap.
		    			KeyboardDrawDialog ndd = new KeyboardDrawDialog(context, localDescription, new DrawZoneListener(this), state, state.drawDialogSize, 1, 1, null, false, true);
		    			ndd.title = description;
		    			ndd.description = "";
				    	
				    	ndd.show();				
					} catch (Exception e)
						{
							AppUtils.log(3, "EXCEPTION.StartDrawZoneOverlay: " + e.toString(), context);
							e.printStackTrace();
						}
			}
		
		/**
		 * Evaluates a prefixed script with JsEvaluator; returns null when evaluation throws.
		 */
		private String executeRawJs(String jsStr, String id)
			{
			
	    			String result = null;
			
	    			try
		    			{
			                
			                // Drops the three-character prefix and turns &#34; and &#39; back into
			                // quotes; other entities are left as they are. For example,
			                // XXXf(&#34;a&#34;) evaluates f("a").
			                String adjusted = jsStr.substring(3).replace("&#34;", "\"").replace("&#39;", "'");
			                
			                
			                result = JsEvaluator.evaluate(adjusted);
		                
		    			} catch (Exception e)
		    				{
		    					AppUtils.log(3, "EXCEPTION.executerawjs: " + e.toString(), context);
		    					AppUtils.log(3, "EXCEPTION.jsstr: " + jsStr, context);
		    					e.printStackTrace();
		    				}

		    			return result;
			}

		/**
		 * Runs the form's triggers in order. START, PAGE and COMPLETE triggers run only while
		 * their state flag is set, and FIELD triggers run for the tapped element. A false result
		 * from processTrigger stops the loop; the worker thread then starts unless a survey is
		 * pending.
		 */
		void processTriggers(boolean canRunWebcall)
	    	{

    			AppUtils.log(3, "STARTING: FullyEncapsulatedTriggerProcessor", context);

    			try
    				{
		    			boolean needToContinue = true;
		    		
		    			AppUtils.log(3, "XTRIGGER_START: " + state.startTrigger, context);
		    			AppUtils.log(3, "XTRIGGER_FIELD: "+ state.fieldTrigger, context);
		    			AppUtils.log(3, "XTRIGGER_PAGE: "+ state.pageTrigger, context);
		    			AppUtils.log(3, "XTRIGGER_COMPLETE: "+ state.completeTrigger, context);
		    	
		    	        // calculateRelevantTriggers runs before the trigger map is read.
		    	        form.calculateRelevantTriggers();   
		    	        
		    	        long startTime = SystemClock.uptimeMillis();
		    		
			    	for(Iterator triggerIterator = form.triggers.entrySet().iterator(); triggerIterator.hasNext() && (needToContinue);) {
			            Map.Entry e = (Map.Entry)triggerIterator.next();
			            Trigger trigger = (Trigger) e.getValue();
			                           
			            FormElement element = null;
			            
			            boolean zzzddf7Mode = false;			            
			            String triggerId = e.getKey().toString();
			            
			            // For forms whose name starts with zzzddf7, a trigger runs only if its id
			            // is listed between bars in allowedTriggerIds.
			            if (state.formName.toLowerCase().startsWith("zzzddf7"))
			            	{
			            		zzzddf7Mode = true;
			            	}
			            
			            boolean triggerAllowed = true;

			            if (zzzddf7Mode)
			            	{
			            	
			            		triggerAllowed = false;			
			            		
			            		String allowedTriggerIds = "||";
			            		
			            		if (allowedTriggerIds.contains("|" + triggerId + "|"))
			            			{
			            				triggerAllowed = true;
			            			}
			            		else
			            			{
			            				AppUtils.log(3, "BLOCKON for triggerid: " + triggerId, context);				
			            			}
			            	}
			            
			            if (triggerAllowed)
			            	{
					            
					            String triggerType = (String) trigger.attributes.get("triggertype");
					            
					            // needToContinue is overwritten by each trigger that runs, so one
					            // false stops the loop.
					            if (triggerType.equals("START")) 
					            	{
			            
						            	if (state.startTrigger)
						            		{        		
									            resetState();
									            
									        	needToContinue = processTrigger(trigger, triggerId, false, canRunWebcall);
						            		}
					            		
									    
					            	} 
					            else if (triggerType.equals("FIELD")) 
					            	{
					            
						            	//check to see if it's the field we are navigating FROM
						        	    if (activeRegion != null)
						        	    	{
						        	    		
							            	// FIELD triggers need activeRegion. The element runs a
							            	// trigger that lists its id, or one listed by its
							            	// radiobutton element.
							            	if (state.fieldTrigger)
							            		{
										    		    element = (FormElement) currentPage.elements.get(activeRegion.name);
										    		    
										    			if (element != null)
										    			{
										    			    String radioButton = (String) element.attributes.get("radiobutton");
										    			    
										    			    if (radioButton == null)
										    			    	radioButton = "";
										    		    
									    					long fieldStartTime = SystemClock.uptimeMillis();
									    					
									    					if (element.triggerIds.contains(triggerId))
											    			{        
									    					
									    					  needToContinue = processTrigger(trigger, triggerId, false, canRunWebcall);
									    					  
											    			}
											    			else if (radioButton.length() > 0)
											    			{
													            //this field doesn't know if it is related to the trigger,
													    		//but maybe the radiobutton connection does
													    		
													    		if (currentPage.elements.get(radioButton) == null)
													    			{
													    			// When the radiobutton element is on another page,
													    			// every page holding that name is checked, and each
													    			// copy listing the trigger runs it.
													    			boolean foundValue = false;
													    			
													    			//try other pages also
												    	        	  	int pageCount = 0;
	
												    		            for (Iterator pageIterator = form.pages.entrySet().iterator(); pageIterator.hasNext();)
												    		            	{
												    		            		pageCount++;
												    		            		  Map.Entry me = (Map.Entry)pageIterator.next();
													    		  							
												    		            		ValueMaps altPage = (ValueMaps) me.getValue();
												    		            	
												    		            		if (altPage.elements.containsKey(radioButton))
													            					{
												    		            				foundValue = true;
												    		            				FormElement altElement = (FormElement) altPage.elements.get(radioButton);
												    		            				
												    		            				if (altElement.triggerIds.contains(triggerId))
												    		            					needToContinue = processTrigger(trigger, triggerId, false, canRunWebcall);
													            					}
												    		            	}
													    			}
													    		    else
													    		    	{
													    		    		FormElement element2 = (FormElement) currentPage.elements.get(radioButton);
													    		    		
																			if (element2.triggerIds.contains(triggerId))
																    			{       
																				needToContinue = processTrigger(trigger, triggerId, false, canRunWebcall);
																    			}	
													    		    	}
								    		    			}//radiobutton.length check
												    				
									    				long fieldEndTime = SystemClock.uptimeMillis();
									    				long diffValue = fieldEndTime - fieldStartTime;
									    				// Field triggers slower than 100 ms are logged.
									    				if (diffValue > 100)
										    				{
									    						AppUtils.log(3, "ProcessTrigger: " + triggerId + ", took time: " + (fieldEndTime-fieldStartTime), context);
										    				}
										    			}//end of if field != null	
							            		}							
										    
						        	    		}
					            	} 
					            else if (triggerType.equals("PAGE")) 
					            	{
					            
						            	if (state.pageTrigger)
						            		{        		
									            resetState();
									            
														needToContinue = processTrigger(trigger, triggerId, false, canRunWebcall);
						            		}
					            		
									    
					            	} 
					            else if (triggerType.equals("COMPLETE")) 
					            	{
					            
						            	if (state.completeTrigger)
						            		{        		
									            resetState();
									            
													needToContinue = processTrigger(trigger, triggerId, false, canRunWebcall);
						            		}
					            		
									    
					            	} 
			            	}//allowed to continue

			        }
			    	
	    			AppUtils.log(3, "ALL TRIGGER TIME: " + (SystemClock.uptimeMillis() - startTime), context);
		    			
		    			//start the background work only if no survey is pending
		    			if (state.pendingSurvey.length() <= 0)
		    			{
			    				// touchStage advances before the worker posts message 0.
			    				touchStage++;
			    				
			    				(new Thread(this)).start();
		    			}
	    			} catch (Exception e)
    				{
    					AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
    					e.printStackTrace();
    				}	
		    	    } 
	    
	
		/**
		 * Draws a type 902 text label from HTML text, caching the layout on the element. Labels
		 * with triggers or a radiobutton attribute become tappable.
		 */
		private void drawLabel(FormElement inputElement, String x_elementName)
			{
	
				try {
				//draw text
					xStr = (String) inputElement.attributes.get("x");
					yStr = (String) inputElement.attributes.get("y");
					widthStr = (String) inputElement.attributes.get("width");
					heightStr = (String) inputElement.attributes.get("height");
					x_text = (String) inputElement.attributes.get("text");
					fontSize = (String) inputElement.attributes.get("fontsize");
					fontColor = (String) inputElement.attributes.get("fontcolor");
					textFormat = (String) inputElement.attributes.get("textformat");
					radioButton = (String) inputElement.attributes.get("radiobutton");
					
					if (textFormat == null)
						textFormat = "";
					
					if (x_text == null)
						x_text = "";
					
					if (radioButton == null)
						radioButton = "";	
					
					value = (String) inputElement.attributes.get("value");
					
					if (value == null)
						value = "";
					
					hidden = (String) inputElement.attributes.get("hidden");
					
					if (hidden == null)
						hidden = "0";
					
					// Same adminMode rule as for graphics.
					if (state.adminMode)
					{
						if (!x_elementName.toLowerCase().startsWith("ness_"))
							hidden = "0";						
					}
					
					alignment = (String) inputElement.attributes.get("alignment");
					
					if (alignment == null)
						alignment = "";
					
					if (hidden.equals("1"))
						{
							hiddenFields.put(x_elementName, null);
						}
					else
						{	
							// Geometry taken from attributes drops the cached layout so it is
							// rebuilt; fully overridden geometry keeps it.
							if (inputElement.overrideX == -1)
								{
									left = Integer.parseInt(xStr);
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;
								}
							else
								left = inputElement.overrideX;
							
							if (inputElement.overrideY == -1)
								{
									top = Integer.parseInt(yStr);
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;
								}
							else
								top = inputElement.overrideY;		
							
							if (inputElement.overrideWidth == -1)
								{
									// Width from the attribute is widened by 4 pixels, so 100
									// gives 104.
									fieldWidth = (Integer.parseInt(widthStr)+ 4);
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;
									
								}
							else
								fieldWidth = inputElement.overrideWidth;
							
							if (inputElement.overrideHeight == -1)
								{
									fieldHeight = Integer.parseInt(heightStr);
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;
								}
							else
								fieldHeight = inputElement.overrideHeight;					
							
		
							// The font size is rounded to whole pixels.
							if (inputElement.fontSizeOverride == -1)
								{
									fontSize2 = Math.round(Float.parseFloat(fontSize));
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;									
								}
							else
								fontSize2 = inputElement.fontSizeOverride;		
							
							if (inputElement.fontColorOverride == -1)
								{
									// The colour is parsed once into fontColorOverride, falling
									// back to black; later draws reuse it.
									inputElement.fontColorOverride = AppUtils.parseColor(context, fontColor, Color.BLACK);
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;									
								}
						
							// Text is processed and formatted on every draw, but reaches the
							// screen only when the layout is rebuilt.
							x_text = AppUtils.processText(context, x_text, false);
							x_text = AppUtils.applyFormat(context, x_text, textFormat);
							
						    // Literal \r\n, \n and \r sequences become <br>; the combined form is
						    // replaced first so it gives one break.
						    x_text = x_text.replace("\\r\\n", "<br>");							
						    x_text = x_text.replace("\\n", "<br>");
						    x_text = x_text.replace("\\r", "<br>");							    
		
							if (inputElement.layout == null)
								{ 
				
									// Text starting with "<Last" has its angle brackets escaped,
									// so HTML shows it literally.
									if (x_text.startsWith("<Last"))
										x_text = x_text.replace("<", "&lt;");
									
									inputElement.textPaint.setColor(inputElement.fontColorOverride);
									inputElement.textPaint.setTypeface(fonts.typeface);		
									inputElement.textPaint.setTextSize(fontSize2);
									
									
									if (alignment.equals("1"))
										inputElement.layout = new StaticLayout(Html.fromHtml(x_text), inputElement.textPaint, fieldWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0, false);
									else if (alignment.equals("2"))
										inputElement.layout = new StaticLayout(Html.fromHtml(x_text), inputElement.textPaint, fieldWidth, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0, false);
									else
										inputElement.layout = new StaticLayout(Html.fromHtml(x_text), inputElement.textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
								}
		
							// With annotationsOn, the text of labels outside radio groups is
							// appended to debugText with bold, underline and italic tags removed.
							// debugText must be non-null here, or the catch skips drawing the
							// label.
							if (state.annotationsOn && radioButton.length() == 0)
								{
									String shieldedText = x_text.replace("<b>",  "").replace("</b>", "").replace("<u>", "").replace("</u>", "").replace("<i>", "").replace("</i>", "");
									String addedLabel = "Label: " + shieldedText;
									
									if (debugText.length() == 0)
										debugText = addedLabel + "\n";
									else
										debugText = debugText + "\n" + addedLabel + "\n";
								}		
							
		
							// Drawn relative to the label's corner, then translated back.
							canvas.translate(left, top);
							inputElement.layout.draw(canvas);
							canvas.translate(-left, -top);
		
							// Every drawn label joins allControls.
							allControls.add(inputElement);
		
							if (x_elementName.toLowerCase().equals("textlabel_4"))
								{
									AppUtils.log(3, "reltrig size: " + inputElement.triggerIds.size() + ", raidubutton: " + radioButton, context);
								}							
							
							// Labels with triggers or a radiobutton attribute get a type 902 zone.
							if (inputElement.triggerIds.size() > 0)
								{							
									HitZone zoneRectangle = new HitZone(x_elementName, left, top, left + fieldWidth, top + fieldHeight, 902);							
									hitZones.put(x_elementName, zoneRectangle);
								}
							else if (inputElement.attributes.get("radiobutton") != null)
								{
									HitZone zoneRectangle = new HitZone(x_elementName, left, top, left + fieldWidth, top + fieldHeight, 902);							
									hitZones.put(x_elementName, zoneRectangle);
								}
		
							// Radio labels join activeControls, so strokes over them count as
							// taps.
							if (radioButton.length() > 0)
								{
									activeControls.add(inputElement);
								}
						}
						} catch (Exception e)
							{
								AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
								e.printStackTrace();
							}
			}

	/**
	 * Handles a tap on a picture field by opening the camera dialog, unless query exec mode or
	 * uneditable "1" cancels it.
	 */
	private void onPictureZoneTapped(String fieldName) {
		try {
			if(state.questionType == 103) {
				Toast.makeText(context,"Contact Brightfield to enable PictureZones in the query process", Toast.LENGTH_SHORT).show();
				applyAnswer("[CANCEL]");
				return;
			}
			//if the picture isn't editable, cancel the tap
			String uneditable = (String)((FormElement)this.currentPage.elements.get(fieldName)).attributes.get("uneditable");
			if(uneditable == null){
				uneditable = "0"; //default to editable
			}
			// Only "1" locks picture fields; eventStatus plays no part here.
			if (uneditable.equals("1")) {
				applyAnswer("[CANCEL]");
			} else {
				String currentAnswer = AppUtils.resolveFieldValue(context,state, fieldName,false); //current picture answer
				AppUtils.log(3,"currentans: " + currentAnswer, context);
				if (currentAnswer.length() == 0) {
					openCamera(false);
				} else {
					openCamera(true);
				}
				return;
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Both values of hasAnswer open the same camera dialog.
	 */
	private void openCamera(boolean hasAnswer) {
		try {
			startCameraDialog();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the drawing dialog for a draw zone, or toggles the zone in query select mode.
	 */
	private void onDrawZoneTapped(String fieldName) {
		AppUtils.log(3,"STARTING: FormElementsHandlerGoDrawZone", context);
		try {
			if(state.questionType == 101) { //query field selection mode
				if(state.queryFields.contains(fieldName)) {
					AppUtils.log(3,"query action removing: " + fieldName, context);
					state.queryFields.remove(fieldName);
				} else {
					AppUtils.log(3,"query action adding: " + fieldName, context);
					state.queryFields.add(fieldName);
				}
				applyAnswer("[CANCEL]");
				return;
			} 
			if((state.questionType == 103) && (!state.queryFields.contains(fieldName))) {
				Toast.makeText(context,"Query fields are highlighted in green", Toast.LENGTH_SHORT).show();
				applyAnswer("[CANCEL]");
				return;
			}
		
			int touchLocked = 0;
			boolean disableCapture = false;
			FormElement formObject = (FormElement) this.currentPage.elements.get(fieldName);
			String uneditable = (String)formObject.attributes.get("uneditable");
			if(uneditable == null) {
				uneditable = "0";
			}
			
			// Lock rules for "uneditable": "0" locks only while eventStatus is "1", "1" always
			// locks, "2" never locks, and "3" locks unless eventStatus is "1". Any other value
			// leaves the zone unlocked.
			if(uneditable.equals("0")) {
				if(state.eventStatus.equals("1")) {
					touchLocked = 1;
				}
			} else if (uneditable.equals("1")) {
				touchLocked = 1;
			} else if (uneditable.equals("2")) {
				//do nothing
			} else if (uneditable.equals("3")) {
				if(state.eventStatus.equals("1") == false) {
					touchLocked = 1;
				}
			}
				
			// Query exec mode opens the dialog even for locked zones.
			if((touchLocked == 0) || (state.questionType == 103)) { //query exec mode ignores the lock
				String currentAnswer = AppUtils.resolveFieldValue(context,state,fieldName,disableCapture);
				// In query exec mode the dialog starts with no stored drawing.
				if(state.questionType == 103) { currentAnswer = ""; } //QUERIES ALWAYS NEED TO START NEW.
				// The dialog uses the attribute size, not overrides.
				String widthText = (String)formObject.attributes.get("width");
				String heightText = (String)formObject.attributes.get("height");
				int width = Integer.parseInt(widthText);
				int height = Integer.parseInt(heightText);
				// A completed survey (status "1") opens the drawing read-only; query exec mode
				// does not.
				boolean restoreMarks = surveyStatus.equals("1");
				if(state.questionType == 103) {
					restoreMarks = false; //queryexec always reset
				}
				// loadImageBitmap supplies an overlay image placed at the same spot as the zone.
				Bitmap image = loadImageBitmap(fieldName,formObject);
				this.startDrawZone(fieldName,String.valueOf(width),String.valueOf(height),currentAnswer,restoreMarks, image);
			} else { //if locked, then do nothing (cancel click).
				 applyAnswer("[CANCEL]");
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the target and command in state and asks the listener to run "[WEBCALL]". A non-empty
	 * webCallId also keeps executeTrigger from starting a second call until webCallFinalResult
	 * clears it.
	 */
	private void startWebcall(String target, String command) {
		AppUtils.log(3,"STARTING: FromTrigExec_StartWebcall, target: " + target + ", wccom: " + command, context);
		try {
			this.state.webCallId = target;
			this.state.webcallCommand = command;
			this.hooks.onUserAction(this,"[WEBCALL]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.FromTrigExec_StartWebcall: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * "[CANCEL]" records nothing. In query exec mode any other answer goes through
	 * startQueryAnswerChange, which moves the touchStage and starts the thread itself, so this method
	 * returns early. "[CLEARNOTE]" is stored as an empty answer.
	 */
	final void applyAnswer(String answer) {
		try {
			// [CANCEL] adds one here and one more below, so a cancel raises touchStage by two.
			if(answer.equals("[CANCEL]")) {
				this.touchStage += 1;
			} else {
				if(state.questionType == 103) { //query exec mode
					// activeRegion must be set here, or the catch swallows the answer.
					this.queryFieldName = this.activeRegion.name;
					this.queryAnswer = answer;
					startQueryAnswerChange();
					return;
				}
				// [CLEARNOTE] becomes an empty answer.
				if(answer.equals("[CLEARNOTE]")) {
					changeAnswer(this.activeRegion.name,"", true,true);
				} else {
					changeAnswer(this.activeRegion.name,answer, true,true);
				}
			}
			this.touchStage += 1;
			new Thread(this).start();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when the lookup throws.
	 */
	private String getFormValue(String key) {
		String fieldValue = null;
		try {
			fieldValue = AppUtils.getFieldValue(context,state,key);
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return fieldValue;
	}

	/**
	 * Each call takes a new serial and keeps it in callSerial. If drawSerial changes while the
	 * strokes are drawn, this call stops and leaves currentPath undrawn. An accessLevel of 0 means
	 * access is restricted, so nothing is drawn.
	 */
	private void forceDraw() {
		//interruptible redraw of the freehand strokes; a newer call bumps drawSerial and stops this one
		try {
			if(this.accessLevel == 0) {
				return;
			}
			this.drawSerial += 1;
			int callSerial = this.drawSerial;
			// Only with drawing tools enabled, and drawing must exist then.
			if(this.drawingToolsEnabled) {
				boolean processStroke = true;
				Iterator t = this.drawing.strokes.entrySet().iterator();
				while (t.hasNext()) {
					Map.Entry pick = (Map.Entry) t.next();
					Path tpath = (Path) pick.getValue();
					// Strokes are painted into this.canvas, which backs the page bitmap, not into
					// the canvas onDraw receives.
					this.canvas.drawPath(tpath, this.drawing.strokePaint);
					if(this.drawSerial != callSerial) { //another call has taken over
						processStroke = false;
						AppUtils.log(3,"forcedraw abort", context);
						break;
					}
				} //end of while
				// The current stroke is drawn last, so it lies over the committed ones.
				if(processStroke) { //if not aborted by another call
					this.canvas.drawPath(this.drawing.currentPath, this.drawing.strokePaint);
				}
			}
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.524a: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the listener to prompt changing a not-applicable form.
	 */
	private void promptChangeNaForm() {
		AppUtils.log(3,"STARTING: StartPromptToChangeNAFormToNew", context);
		try {
			this.hooks.onUserAction(this,"[StartPromptToChangeNAFormToNew]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.StartPromptToChangeNAFormToNew: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the listener to show the recording reminder.
	 */
	private void promptRecordingToast() {
		AppUtils.log(3,"STARTING: HookForShouldBeRecordingToast",context);
		try {
			this.hooks.onUserAction(this,"[SHOULDBERECORDINGTOAST]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.HookForShouldBeRecordingToast: " + ex.toString(),context);
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the listener to update the eraser icon.
	 */
	private void updateEraserIcon() {
		AppUtils.log(3,"STARTING: viewformnew.RunYHeader_UpdateEraserIcon",context);
		try {
			this.hooks.onUserAction(this,"[UPDATEERASERICON]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(),context);
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the page background and recycles the bitmap, then starts the worker that posts
	 * message 0.
	 */
	final void continueNavigation() {
		AppUtils.log(3,"STARTING: ContinueNavProcess",context);
		try {
			// The background is cleared before recycling, so the view does not draw a recycled
			// bitmap.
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
	 * Marks the current form completed with an end date and decides what follows: 100 when another
	 * incomplete form is opened, 101 when the visit is done, 102 when it should print, 103 for
	 * password-protected visits, and -1 on error.
	 */
	final int submitForm() {
		AppUtils.log(3,"STARTING: SubmitProcess", context);
		int result = 100; //nominal value
		try {
			AppUtils.setFormStatus(context,state, "1", this.state.formId, "survey status change by submitprocess()"); //completed
			String thetime = AppUtils.getDateString(state,0,true,false);
			AppUtils.setFormField(context,state, "enddate", thetime, "");
			
			boolean audioEnabled = AppUtils.isAudioEnabled(context,state);
			if(audioEnabled) {
				this.hooks.onUserAction(this,"[PAUSEAUDIO]");
			}
			
			String nextincomplete = AppUtils.getNextIncompleteForm(context,state);
			AppUtils.log(3,"nextincompleteformtodo: " + nextincomplete, context);
			
			// With no incomplete form left, the completion time and visit status "1" are stored,
			// and page 0 is set for re-entry.
			if (nextincomplete.length() == 0) { //no incomplete form left
				AppUtils.saveCompletionTime(context,state, AppUtils.getDateString(state,0,true,false));
				AppUtils.setVisitStatus(context,state, "1", "SubmitProcess");
				this.state.pageIndex = "0"; //reset view to be index 0 when re-entering 
				//if printonsubmit=1, then prompt w/ print dialog
				if((this.form.surveyAttributes.containsKey("printonsubmit")) && ((String)this.form.surveyAttributes.get("printonsubmit")).equals("1")) {
					result = 102;
				} else {
					result = 101;
				}
				//password protected visits go back to the menu screen
				String passwordProtected = AppUtils.getStudyVisitField(context,state,this.state.studyVisitId,"passwordprotected");
				if(passwordProtected.equals("1")) {
					result = 103;
				}
			} else {
				// Otherwise the next incomplete form is opened and the submit flags are set.
				AppUtils.switchForm(state,"", nextincomplete, context, "ViewFormNew.SubmitProcess");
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

	/**
	 * Records a query exec answer change with an auto-signed resolution, stores the answer as a
	 * user edit and starts the worker.
	 */
	private void startQueryAnswerChange() {
		AppUtils.log(3,"STARTING: StartDialogQueryExecAnswerChangeForm", context);
		try {
			String queryresolution = "[OK]|[AUTOSIGNED]|" + this.state.autoSignedValue + "|[AUTOSIGNED]";
			String newanswer = this.queryAnswer;
		
			if(newanswer.equals("[CLEARNOTE]")) {
				newanswer = "";
			}
			
			// The query action is saved before the answer changes.
			AppUtils.saveQueryAction(context,state,this.queryFieldName, newanswer,queryresolution, "[QUERYEXECANSWERCHANGE]");
			
			this.changeAnswer(this.queryFieldName,newanswer, true,true);
			this.touchStage += 1;
			new Thread(this).start();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the listener to open the form navigator.
	 */
	final void requestNavigator() {
		AppUtils.log(3,"STARTING: RequestFormNavigator", context);
		try {
			this.hooks.onUserAction(this,"[REQUESTFORMNAVIGATOR]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.RequestFormNavigator: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Tells whether a freehand stroke touches a tappable control, by testing its start and end
	 * points; true makes onTouchEvent treat the stroke as a tap.
	 */
	private boolean isStrokeInActiveControl() {
		try{
			int startX = (int) this.startX;
			int startY = (int) this.startY;
			int lastX = (int) this.touchX;
			int lastY = (int) this.touchY;
			// Strokes reaching the bottom margin band count as hits.
			if((startY >= (this.state.pageHeight-this.state.bottomMargin)) || (lastY >= (this.state.pageHeight-this.state.bottomMargin))) { //stroke reaches the bottom bar
				return true;
			}
			// Rectangles come from attributes, not overrides, and their edges are inclusive.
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

	/**
	 * Opens the camera dialog, sized to the view width.
	 */
	private void startCameraDialog() {
		AppUtils.log(3,"STARTING: StartDialogCamera", context);
		try {
			CameraDialog localCameraDialog = new CameraDialog(context,AppUtils.getDateString(state,0,true,false),new CameraListener(this),this.state);
			// The dialog size is viewWidth rounded to the nearest integer.
			localCameraDialog.size = Math.round(this.viewWidth);
			localCameraDialog.title = "Take a selfie";
			localCameraDialog.message = "";
			localCameraDialog.show();
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION.StartDialogCamera: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Redraws the current page into a new bitmap and returns it, or null on error. pageid goes
	 * down as the edited zone, and caninvokeaudio and caninvokevnc become drawPageObjects'
	 * forceHints and showRequired. laydown sets the bitmap as background and runs the after-render
	 * steps.
	 */
	public Bitmap drawBasicForm(Context context, String pageid, String caller, boolean laydown, boolean caninvokeaudio, boolean allowaudiorestart, boolean caninvokevnc) {
		AppUtils.log(3,"STARTING: DrawBasicForm, whodidit: "+caller+ ", surveyid: " + this.state.formId+",allowaudiorestar: "+String.valueOf(allowaudiorestart), context);
		try {
			long starttime = SystemClock.uptimeMillis();

			// A null or empty pageIndex is reset to "0".
			if(this.state.pageIndex == null) {
				AppUtils.log(3,"A.catching bad page index in drawbasicform", context);
				this.state.pageIndex = "0";
			} else if(this.state.pageIndex.length() == 0) {
				AppUtils.log(3,"B.catching bad page index in drawbasicform", context);
				this.state.pageIndex = "0";
			}

			this.surveyStatus = AppUtils.getSurveyStatus(context,state);
			this.drawingToolsEnabled = AppUtils.hasDrawingTools(context,state);

			// Per-page collections are cleared first, so zones and required marks from the
			// previous page cannot be hit.
			allControls.clear();
			activeControls.clear();
			if (pageid.length() > 0) {
			}
			hitZones.clear();
			dirtyFields.clear();
			hiddenFields.clear();
			bitmap = null;
			canvas = null;
			
			int pageFound = 0; //set once the current page has been found
			// The access level is read again on each redraw.
			this.accessLevel = AppUtils.getAccessLevel(context,state);
			AppUtils.log(3,"hookresult: " + accessLevel, context);
			
			boolean allowdraw = true;
			boolean allownav = true;
			boolean doinvokeaudio = true;
			int restrictedmode; //1 or 2 when the restricted notice is drawn
			// Access 0 draws only the restricted notice when laying down, and sets saveState to
			// 110.
			if(this.accessLevel == 0) { //form access restricted
				allowdraw = false;
				allownav = false;
				doinvokeaudio = false;
				this.state.saveState = 110;
				if(laydown) {
					restrictedmode = 1;
				} else {
					restrictedmode = 0;
				}
			} else if (this.accessLevel == 75) {
				if(!this.surveyStatus.equals("1") && !this.surveyStatus.equals("3")) {
					this.accessLevel = 0;
					allowdraw = false;
					allownav = false;
					doinvokeaudio = false;
					this.state.saveState = 110;
					if(laydown) {
						restrictedmode = 2;
					} else {
						restrictedmode = 0;
					}
				} else {
					this.accessLevel = 100;
					restrictedmode = 0;
				}
			} else {
				restrictedmode = 0;
			}

			// formPosition starts at -1 and goes up by one for each survey entry it checks. On
			// a match it holds that entry's zero-based position; the third entry gives 2.
			this.formPosition = -1;
			Iterator t = this.state.subject.visits.entrySet().iterator();
			// pageFound is set only after the matching page is found, so one flag ends the visit,
			// survey and page loops together. A survey that matches but has no matching page lets
			// the search go on.
			while (t.hasNext() && pageFound == 0) {
				SurveyVisit visit = (SurveyVisit) ((Map.Entry) t.next()).getValue();
				// Visits match on studyvisitid and surveys on visitsurveyid; entries lacking these
				// fields throw.
				if(((String) visit.fields.get("studyvisitid")).equals(this.state.studyVisitId)) {
					Iterator t2 = visit.forms.entrySet().iterator();
					
					while (t2.hasNext() && pageFound == 0) {
						SurveyForm item = (SurveyForm) ((Map.Entry) t2.next()).getValue();
						this.formPosition += 1;
						if(((String) item.fields.get("visitsurveyid")).equals(this.state.visitSurveyId)) {
							this.form = item.form;
							
							if(this.form.surveyAttributes.containsKey("allowrotation") && ((String) this.form.surveyAttributes.get("allowrotation")).equals("1")) {
								this.pageRotated = true;
							}
							
							AppUtils.log(3,"drawbasic.svsstatus: " + this.surveyStatus, context);
							// The completion overlay appears only in question type 100.
							if(this.surveyStatus.equals("1") && (this.state.questionType == 100)) {
								this.state.overlayActive = true;
								this.state.overlayText = AppUtils.translate(context,"Complete");
							} else if(this.surveyStatus.equals("3")) {
								this.state.overlayActive = true;
								String visitState = AppUtils.getVisitState(context,this.state);
								if(visitState.equals("") || visitState.equals("0") || visitState.equals("5")) { 
									this.state.overlayText = "This form has been marked 'NOT APPLICABLE'\n\nTouch HERE to begin";
								} else if (visitState.equals("2")) {
									this.state.overlayText = "This form has been marked 'NOT APPLICABLE'\n\nTouch HERE to resume";
								} else {
									this.state.overlayText = "This form has been marked 'NOT APPLICABLE'";
								}
							} else {
								this.state.overlayActive = false;
								this.state.overlayText = "";
							}
							
							// Page size comes from the pagewidth and pageheight survey attributes.
							this.state.pageWidth = Integer.parseInt((String) item.form.surveyAttributes.get("pagewidth"));
							this.state.pageHeight = Integer.parseInt((String) item.form.surveyAttributes.get("pageheight"));
							
							AppUtils.log(3, "going to try to create a bitmap", context);
							bitmap = Bitmap.createBitmap(this.state.pageWidth,this.state.pageHeight,AppUtils.bitmapConfig);
							
							AppUtils.log(3,"now applying to canvas",context);
							canvas = new Canvas(bitmap);
							
							// Restricted pages get a full-page background and notice in place of
							// their elements.
							if (restrictedmode > 0) {
								if(restrictedmode == 1) {
									canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.restrictedPaint);
									palette.textPaint.setTextSize(AppUtils.getTextSizeFor(context,this.state,"2reg"));
									String restrictedtext = "Form access restricted, tap 'Menu' to see list of other forms in this visit.";
									canvas.drawText(restrictedtext, (float) 25, (float) ((this.state.pageHeight / 2) - 15), palette.textPaint);
								} else if (restrictedmode == 2) {
									canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.restrictedPaint);
									palette.textPaint.setTextSize(AppUtils.getTextSizeFor(context,this.state,"2reg"));
									String restrictedtext = "Form access restricted, tap 'Menu' to see list of other forms in this visit..";
									canvas.drawText(restrictedtext, (float) 25, (float) ((this.state.pageHeight / 2) - 15), palette.textPaint);
								}
							} else if(this.state.practiceSite && !this.state.bitFlipRequested) {
								canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.practicePaint);
								palette.textPaint.setTextSize(AppUtils.getTextSizeFor(context,this.state,"2big"));
								String restrictedtext = "PRACTICE SITE";
								canvas.drawText(restrictedtext, (float) 25, (float) ((this.state.pageHeight / 2) - 15), palette.textPaint);
							} else { //STANDARD OPERATING
								canvas.drawRect(new RectF(0, 0, this.state.pageWidth, this.state.pageHeight),palette.backgroundPaint);
							}
									
							// pageCount is the number of pages in the survey.
							this.state.pageCount = item.form.pages.size();
							
							Iterator j = item.form.pages.entrySet().iterator();
							while (j.hasNext() && pageFound == 0) {
								ValueMaps page = (ValueMaps) ((Map.Entry) j.next()).getValue();
								// Pages match on their pageindex attribute string, for example
								// "0".
								if(((String) page.attributes.get("pageindex")).equals(this.state.pageIndex)) {
									this.currentPage = page;
																	
									if (allowdraw) {
										// debugText starts empty in annotation mode; label,
										// textbox and radio list draws append to it.
										if(this.state.annotationsOn) {
											this.debugText = "";
										}
										this.drawPageObjects(canvas, pageid, caninvokeaudio, caninvokevnc);
									}
									
									// Annotated pages clear dirtyFields, so missing values do not
									// block navigation there.
									if(this.state.annotationsOn) {
										this.dirtyFields.clear();
									}
									
									if (allownav) {
										this.drawNavButtons(canvas);
									}
									
									if(allowdraw && this.drawingToolsEnabled) {
										// The drawing is created once. On later redraws it reloads
										// the stored strokes when pageIndex differs from
										// visitSurveyKey.
										if(this.drawing == null) {
											this.drawing = new FreehandDrawing(context, this.state.pageWidth,this.state.pageHeight, "", null, false, 2.0f);
											String tmpdraw = "[DRAW" + this.state.pageIndex + "]";
											String val = AppUtils.resolveFieldValue(context, state, tmpdraw,false);
											this.drawing.load(val);
										} else if(!this.state.pageIndex.equals(this.state.visitSurveyKey)) {
											String tmpdraw = "[DRAW" + this.state.pageIndex + "]";
											String val = AppUtils.resolveFieldValue(context, state, tmpdraw,false);
											this.drawing.load(val);
										}
										this.invalidate();
									}
									
									pageFound = 1;
								}
							}//end of page loop
						}
					}//end of survey loop
				}
			}//end of visit loop
			
			// The overlay covers the page, and each text line moves down by the font's descent
			// minus its ascent.
			if(this.state.overlayActive){
			    canvas.drawRect(0, 0, this.state.pageWidth, this.state.pageHeight, palette.overlayPaint);
				
				if(this.state.overlayText.length() > 0) {
					this.palette.textPaint.setTextSize(AppUtils.getTextSizeFor(context,state,"2xxxl"));
					int i = 25;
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
				this.hooks.onUserAction(this, "[BITFLIPWHITE]");
			}
			
			// Laying down sets the bitmap as background, picks the background tone through the
			// listener and records the page view.
			if (laydown) {
				AppUtils.log(3,"drawbasicform.setbackdrawable engaged",context);
				if(this.pageRotated) {
					AppUtils.log(3,"drawbasicform.wsvs.rotateme",context);
					// pageRotated is set when the survey has allowrotation "1", and then the page is
					// shown rotated by -90 degrees.
					Bitmap rotated = AppUtils.rotateBitmap(context, bitmap,-90);
					this.setBackgroundDrawable(new BitmapDrawable(rotated));
				} else {
					this.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
				AppUtils.log(3, "clearing MOTION_TOUCH_THROTTLER", context);
				this.touchThrottle = 0;
				
				if(this.state.questionType == 101 || this.state.questionType == 103) { //query modes are shown in green
					this.hooks.onUserAction(this, "[BITFLIPGREEN]");
				} else {
					if(this.state.overlayActive) {
						this.hooks.onUserAction(this, "[BITFLIPBLACK]");
					} else {
						this.hooks.onUserAction(this, "[BITFLIPWHITE]");
					}
				}
				
				// Page numbers are logged 1-based.
				EventLogger.logEvent(context, 1090,state, "", "Rendered page " + String.valueOf(Integer.parseInt(this.state.pageIndex)+1) + " from form " + AppUtils.getSurveyName(context,state,this.state.formId, this.state.visitSurveyId) + " for subject " + this.state.subjectId, "", "", "DrawBasicForm");
				this.state.recordedPages.add(this.state.formId + "," + this.state.pageIndex);
				AppUtils.savePageHistory(context,state);
				this.lastRenderedPage = this.state.pageIndex;
				
				// Audio restarts on middle pages; the first and last pages only stop it.
				if(doinvokeaudio && allowaudiorestart && AppUtils.isAudioEnabled(context,state) && !this.surveyStatus.equals("1") && !this.surveyStatus.equals("3")) {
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
			
			// A pending print prompt is sent once and then cleared.
			if(this.state.submitAction.length() > 0) {
				AppUtils.log(3,"X_POSTSAVE_ACTION CAUGHT",context);
				if(this.state.submitAction.equals("XWHATTODO_PRINTONSUBMIT")) {
					this.state.submitAction = "";
					AppUtils.log(3,"SEND PRINT DIALOG PROMPT",context);
					this.hooks.onUserAction(this,"[SENDPRINTDIALOGPROMPT]");
				} else { //reserve for other possible values
					AppUtils.log(3,"viewformnew.java unknown x_postsave_action: " + this.state.submitAction, context);
				}
			}
			
			if(this.state.autoSync) {
				AppUtils.log(3,"auto_sync setting to false before simulating sync button",context);
				this.state.autoSync = false; //prevent reentry
				this.hooks.onUserAction(this,"[SIMULATESYNCBUTTON]");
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
	
	/**
	 * Renders any view into a new ARGB bitmap over the palette background; returns null on error.
	 */
	public Bitmap captureView(View view) {
		try {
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
			this.hooks.onUserAction(this,"[STARTAUDIO]");
		} catch (Exception ex) {
			AppUtils.log(3,"EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

    /**
     * Shows a message dialog. Title and message may be scripts or token strings, which are
     * resolved first.
     */
    public void startAlert(String title, String msg)
    {
        AppUtils.log(3, "STARTING: StartAlert, alertmsg: " + msg, context);
        if(title.startsWith("JS#"))
            title = evalJavascript(title, false, "StartAlert");
        if(title.contains("-|-"))
        {
            title = AppUtils.translateText(context, title, state, false, form, currentPage);
        }
        if(msg.startsWith("JS#"))
            msg = evalJavascript(msg, false, "StartAlert");
        if(msg.contains("-|-"))
        {
            msg = AppUtils.translateText(context, msg, state, false, form, currentPage);
        }
        int theme = AppUtils.dialogTheme(state, 0, true, false);
        final MessageDialog dialog = new MessageDialog(context, theme, new DialogListener(this), state);
        dialog.widthPx = Math.round(viewWidth);
        dialog.title = title;
        dialog.message = msg;
        dialog.setOnCancelListener(new CancelListener3(this));
        dialog.show();
    }
    protected void sendUndim()
    {
        try
        {
            // Until a listener is set, hooks is null, so onUserAction throws and the exception is only
            // logged.
            hooks.onUserAction(this, "[UNDIM]");
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void stopAudio()
    {
        try
        {
            hooks.onUserAction(this, "[STOPAUDIO]");
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    /**
     * Switches to a form chosen from the menu; on success it sets the redraw flags and asks the
     * listener for "[FRAGACTION]".
     */
    public void switchFromFormMenu(String formId, String menuItem)
    {
        AppUtils.log(1, "STARTING: XSVSSwitchFromFormMenu", context);
        try
        {
            if(AppUtils.switchForm(state, "", formId, context, "XSVSSwitchFromFormMenu"))
            {
                AppUtils.log(3, "SWITCH GOOD!", context);
                AppUtils.readModeFlag(context, state).equals("1");
                state.menuSwitchDone = true;
                state.menuSwitchFailed = false;
                state.redrawNeeded = true;
                state.saveNeeded = false;
                sendFragmentAction();
            }
            else
            {
                AppUtils.log(3, "SWITCH BAD", context);
            }
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void startBarcodeScanner()
    {
        try
        {
            hooks.onUserAction(this, "[BARCODESCANNER]");
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION.180102: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

  /**
   * First draw of the view. It lays the page down, shows one-time instructions for drawable pages
   * and audio on the first page unless the survey is completed, then starts the worker.
   */
  public void startInitialSetup(Context context)
  {
    AppUtils.log(3, "STARTING: InitialStartup", context);
    try
    {
        drawBasicForm(context, "", "InitialStartup", true, false, false, false);
        if(surveyStatus.equals("1"))
        {}
        else
        {
            if(drawingToolsEnabled)
            {
                if(state.pageIndex.equals("0"))
                {
                    // builtinPagesShown keeps the drawing instruction to one showing per session
                    // state.
                    if(state.builtinPagesShown == false)
                    {
                        state.builtinPagesShown = true;
                        hooks.onUserAction(this, "[BUILTIN_INSTRUCT_DRAWABLEPAGES]");
                    }
                }
            }
            if(AppUtils.isAudioPromptNeeded(context, state))
            {
                if(state.pageIndex.equals("0"))
                    hooks.onUserAction(this, "[BUILTIN_INSTRUCT_AUDIORECORD]");
            }
        }
        // touchStage is set to 1 before the thread posts message 0.
        touchStage = 1;
        new Thread(this).start();
    }
    catch(Exception ex)
    {
      AppUtils.log(3, "EXCEPTION.InitialStartup: " + ex.toString(), context);
      ex.printStackTrace();
    }
  }
  /**
   * Writes documentation files for the current page: a plain screenshot, an annotated screenshot
   * and the annotation text. Pages whose annotated image already exists are skipped.
   */
  public void autoDocument(Activity activity)
  {
      AppUtils.log(3, "STARTING: AutoDocumentator", context);
      try
      {
       String stem = AppUtils.buildFileStem(context, state, state.formName, "");
       // Slashes are removed so stem stays a single file name inside folder.
       stem = stem.replace("/","");
       int pg = Integer.parseInt(state.pageIndex);
           AppUtils.log(3, "auto.now loading page: " + pg, context);
           Thread.sleep(250);
           String folder = AppUtils.storageDir(context, false);
           folder +=  "/" + state.folderName;
           AppUtils.makeDirs(context, folder);
           String unan = folder + "/" + stem + "_unannotated_pg" + AppUtils.padNumber(String.valueOf((pg+1))) + ".png";
           String ann = folder + "/" + stem + "_annotated_pg" + AppUtils.padNumber(String.valueOf((pg+1))) + ".png";
           String dmp =  folder + "/" + stem + "_strings_pg" + AppUtils.padNumber(String.valueOf((pg+1))) + ".txt";
           // File numbers are 1-based, so page pg is written as pg + 1, and the page counts as
           // done when its own annotated image exists. With pg 2 the files use number 3 and the
           // check looks for 3.
           if(AppUtils.pathExists(ann))
           {
              AppUtils.log(3, "this page is already done and okay, so skip it", context);
           }
           else
           {
               // Partial files from an earlier run are removed before regenerating.
               if(AppUtils.pathExists(unan))
                   (new File(unan)).delete();
               if(AppUtils.pathExists(ann))
                   (new File(ann)).delete();
               if(AppUtils.pathExists(dmp))
                   (new File(dmp)).delete();
               state.pageIndex = String.valueOf(pg);
               state.annotationsOn = false;
               AppUtils.log(3, "auto.bmp1 generating", context);
               // The unannotated page is drawn first, then the annotated one; the annotated draw
               // fills debugText for the text file.
               drawBasicForm(context, "", "AutoDocumentator.pg" + String.valueOf(pg), true, true, false, false);
               Thread.sleep(750);
               // The whole window is captured, not only this view.
               Bitmap unannotated = captureView(activity.getWindow().getDecorView().getRootView());
               Thread.sleep(250);
               state.annotationsOn = true;
               AppUtils.log(3, "auto.bmp2 generating", context);
               drawBasicForm(context, "", "AutoDocumentator.pg" + String.valueOf(pg), true, false, false, false);
               Thread.sleep(750);
               Bitmap annotated = captureView(activity.getWindow().getDecorView().getRootView());
               Thread.sleep(250);
               File f_unan;
               File f_ann;
               f_unan = new File(unan);
               f_ann = new File(ann);
               f_unan.createNewFile();
               f_ann.createNewFile();
               ByteArrayOutputStream blob_unan = new ByteArrayOutputStream();
               ByteArrayOutputStream blob_ann = new ByteArrayOutputStream();
               AppUtils.log(3, "auto.bmp1 compressing", context);
               // PNG is lossless, so the quality argument has no effect.
               unannotated.compress(Bitmap.CompressFormat.PNG, 0, blob_unan);
               Thread.sleep(750);
               AppUtils.log(3, "auto.bmp2 generating", context);
               annotated.compress(Bitmap.CompressFormat.PNG, 0, blob_ann);
               Thread.sleep(750);
               byte[] bitmapdata;
               byte[] bytearray;
               bitmapdata = blob_unan.toByteArray();
               bytearray = blob_ann.toByteArray();
               FileOutputStream fos_unan;
               FileOutputStream fos_ann;
               fos_unan = new FileOutputStream(f_unan);
               fos_ann = new FileOutputStream(f_ann);
               AppUtils.log(3, "auto.bmp1 writing", context);
               fos_unan.write(bitmapdata);
               Thread.sleep(500);
               fos_unan.flush();
               fos_unan.close();
               Thread.sleep(500);
               AppUtils.log(3, "auto.bmp2 writing", context);
               fos_ann.write(bytearray);
               Thread.sleep(500);
               fos_ann.flush();
               fos_ann.close();
               AppUtils.log(3, "auto.writing string dump", context);
               // debugText holds the text collected by the annotated draw.
               AppUtils.writeTextFile(context, debugText, dmp, false, false);
               AppUtils.log(3, "vfn.auto.all done", context);
               state.pendingSave = null;
           }
      }
      catch(Exception ex)
      {
        AppUtils.log(3, "EXCEPTION.AutoDocumentator: " + ex.toString(), context);
        ex.printStackTrace();
      }
  }
    public Bitmap getBitmap()
    {
         return bitmap;
    }
    //count the number of freehand strokes in the current drawing
    public int getStrokeCount()
    {
        try
        {
            if(drawing != null)
                return drawing.strokes.size();
            else
                return 0;
            }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
            return 0;
        }
    }
    /**
     * Ends the current gesture, saves the strokes as "[DRAW<pageIndex>]" and redraws.
     */
    public void undoLastStroke()
    {
       try
       {
          drawing.endGesture(false);
          AppUtils.saveAnswer("[DRAW" + state.pageIndex + "]", drawing.toDrawString(), state, context, true, "UndoLastSignatureFreehandStroke");
          drawBasicForm(context, "", "UndoLastSignatureFreehandStroke", true, false, false, false);
        }
        catch(Exception ex)
        {
           AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
           ex.printStackTrace();
        }
    }
    /**
     * Runs before a navigation redraw: completed surveys redraw directly, otherwise the listener
     * may prompt about audio first.
     */
    protected void onNavigationRedraw()
    {
        AppUtils.log(3, "STARTING: Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
        try
        {
            if(surveyStatus.equals("1"))
            {
                finishNavigationRedraw();
            }
            else if(AppUtils.isAudioPromptNeeded(context, state))
                hooks.onUserAction(this, "[FORM_ACTION_BASIC_NAVIGATION_HOOK_BEFORE_SCREEN_REDRAW]");
            else
                finishNavigationRedraw();
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void finishNavigationRedraw()
    {
        AppUtils.log(3, "STARTING: Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher", context);
        try
        {
            // The quick save runs only when saveState is 105. Audit, actions and quick save run in
            // order, each only if the previous one returned true, so check stays false from the
            // first failure.
            if(state.saveState == 105)
            {
                long now = SystemClock.uptimeMillis();
                boolean check = false;
                check = AppUtils.saveAudit(context, state);
                if(check)
                {
                      check = AppUtils.saveActions(context, state);
                      if(check)
                      {
                            check = AppUtils.quickSave(context, state);
                            if(!check)
                            {
                                AppUtils.log(3, "EXCEPTION at c.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
                            }
                      }
                      else
                      {
                          AppUtils.log(3, "EXCEPTION at b3.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
                      }
                }
                else
                {
                    AppUtils.log(3, "EXCEPTION at a.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
                }
                long diff = SystemClock.uptimeMillis() - now;
                AppUtils.log(3, "QuickSave took: " + String.valueOf(diff), context);
                if(!check)
                    AppUtils.log(3, "EXCEPTION.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher.savepassed=false", context);
            }
            // Laid down with audio restart allowed; touchStage then returns to 0 and the listener
            // is told to undim.
            drawBasicForm(context, "", "TOUCH_PROCESS_MODE==3 . form action resolve rec prev page", true, false, true, false);
            touchStage = 0;
            sendUndim();
        }
        catch(Exception ex)
        {
           AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
           ex.printStackTrace();
        }
    }
    /**
     * Sends "[SAVECLOSE]|" followed by the code, for example "[SAVECLOSE]|2".
     */
    protected void sendSaveCloseSignal(int whatToDo)
    {
        AppUtils.log(3, "STARTING: SendSignalForSaveClose, whattodo: " + whatToDo, context);
        try
        {
            hooks.onUserAction(this, "[SAVECLOSE]|" + whatToDo);
        }
        catch(Exception ex)
        {
          AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
          ex.printStackTrace();
        }
    }
    /**
     * Public entry to completeBasicResolution.
     */
    public void completeForm(boolean skipDoAfterOnTouch)
    {
        try
        {
            completeBasicResolution(skipDoAfterOnTouch);
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    /**
     * Applies a scanned barcode. [CANCEL] clears the override and redraws; any other text becomes
     * barcodeValue, and a hitCheck matches the field named barcodeKey, ness_barcode by default.
     */
    public void sendBarcodeResult(String data)
    {
        AppUtils.log(3, "STARTING: SendBarcodeResultToVFN", context);
        try
        {
            if(data.equals("[CANCEL]"))
            {
                barcodeKey = "";
                barcodeValue = "";

                drawBasicForm(context, "", "SendBarcodeResultToVFN.Canceled", true, false, false, false);
                touchStage = 0;
            }
            else
            {
                if(barcodeKey.length() == 0)
                    barcodeKey = "ness_barcode";
                barcodeValue = data;
                // The coordinates only place the touch circles; touchStage must be 0, or the
                // result is dropped.
                hitCheck(canvas, 100, 100);
            }
        }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.SendBarcodeResultToVFN: " + ex.toString(), context);
           ex.printStackTrace();
         }
    }
    /**
     * Applies a web-call result. Offline it shows an alert; two comma-separated keys get their
     * answers directly and triggers rerun without web calls; a single key goes through the barcode
     * override path.
     */
    public void webCallFinalResult(String key, String value, boolean online)
    {
        AppUtils.log(3, "STARTING: WebCallFinalResult, " + key + ", " + value, context);
        try
        {
            state.messages.add("<font color=#660000>TriggerExecuting: WebCallFinalResult: " + key + ", " + value);
        }
        catch(Exception ex)
        {
        }
        try
        {
            // Clearing the pending call lets another one start.
            state.webCallId = "";
            state.webcallCommand = "";
            state.webCallResult = "";
            // Offline, the alert is shown, touchStage advances and the thread posts message 0 to
            // uiHandler.
            if(!online)
            {
                startAlert("Internet required", "This button needs to make a request to the server, please connect to the internet and try again.");
                touchStage++;
                new Thread(this).start();
            }
            else if(key.contains(",") && !key.endsWith(","))
            {
                // -- two web calls answered at once, apply each pair
                if(value.contains(",") && !value.endsWith(","))
                {
                    // Only the first two pairs are used: keys "a,b" with values "1,2" store 1 in a
                    // and 2 in b.
                    changeAnswer(key.split(",")[0], value.split(",")[0], false, true);
                    changeAnswer(key.split(",")[1], value.split(",")[1], false, true);
                }
                else if(value.length() == 0)
                {
                    changeAnswer(key.split(",")[0], "", false, true);
                    changeAnswer(key.split(",")[1], "", false, true);
                }
                else
                {
                    AppUtils.log(3, "EXCEPTION.WebCallFinalResult.unexpected multi webcall return: " + value, context);
                }
                // false keeps these triggers from starting a new web call.
                processTriggers(false);
            }
            else
            {
                // A single result reuses the barcode fields: touchStage and queuedActions are reset and
                // the pair is stored before hitCheck runs at the fixed point (100, 100).
                touchStage = 0;
                queuedActions.clear();
                barcodeKey = key;
                barcodeValue = value;
                // Marks the answer as a web-call answer, so its triggers start no further web
                // call.
                webCallAnswer = true;
                hitCheck(canvas, 100, 100);
            }
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION.WebCallFinalResult: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void sendFragmentAction()
    {
        AppUtils.log(3, "STARTING: SendSignalForFragAction", context);
        try
        {
            hooks.onUserAction(this, "[FRAGACTION]");
        }
        catch(Exception ex)
        {
          AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
          ex.printStackTrace();
        }
    }

    /**
     * Tells whether the page has a ness_barcode element; if so, barcodeKey is cleared so
     * sendBarcodeResult falls back to that name.
     */
    public boolean isBarcodeCaptured()
    {
         AppUtils.log(3, "STARTING: StartDialogCamera", context);
         try
         {
             if(currentPage.elements.containsKey("ness_barcode"))
             {
                barcodeKey = "";
                return true;
             }
             else
                return false;
         }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.StartDialogCamera: " + ex.toString(), context);
           ex.printStackTrace();
           return false;
         }
    }
    
 @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            // Only repaints freehand strokes into the page bitmap; the page itself is the view
            // background.
            forceDraw();
        }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.onDraw: " + ex.toString(), context);
           ex.printStackTrace();
         }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
        // An accessLevel of 0 ignores every touch while still reporting it as consumed.
        if(accessLevel == 0)
        {
        }
        else
        {
            boolean freehandActive = false;
            // Freehand input needs questionType 100, drawing tools enabled, an unblocked drawing and
            // fast mode off. drawing must be non-null whenever questionType is 100 and drawing tools are
            // enabled, or the touch ends in the catch below.
            if(state.questionType == 100 && drawingToolsEnabled == true)
            {
                if(drawing.blocked)
                    freehandActive = false;
                else
                    freehandActive = true;
                if(surveyStatus.equals("1"))
                    freehandActive = false;
            }
            float formX, formY;
            // When pageRotated is set the touch is turned into form space: x is heightPx minus the
            // scaled screen Y, and y is the scaled screen X. With heightPx 1000, scale 2 and a
            // touch at (100, 50), formX is 1000 - 100 = 900 and formY is 200.
            if(pageRotated)
            {
                 formX = state.heightPx - event.getY() * state.scale;
                 formY = event.getX() * state.scale;
            }
            else
            {
                formX = event.getX() * state.scale;
                formY = event.getY() * state.scale;
            }
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The down point starts both the stroke and the tap.
                    touchX = formX;
                    touchY = formY;
                    startX = formX;
                    startY = formY;
                    if(freehandActive)
                    {
                        drawing.begin(formX, formY);
                        // A second point one pixel away means a tap that never moves still yields
                        // a two-point stroke.
                        drawing.extendStroke(formX + 1, formY + 1, true);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(freehandActive)
                    {
                        drawing.extendStroke(formX, formY, false);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    //throttle to prevent duplicate events from being processed
                    if(touchThrottle > 0)
                    {
                       AppUtils.log(3, "MOTION_TOUCH_THROTTLER decrementing: " + touchThrottle, context);
                       touchThrottle--;
                       break;
                    }
                    if(!surveyStatus.equals("1") && drawingToolsEnabled == true && AppUtils.isAudioPromptNeeded(context, state))
                    {
                        // The recording reminder appears only on middle pages, neither the first
                        // nor the last.
                        boolean nonLast = true;
                        if(state.pageIndex.equals("0"))
                            nonLast = false;
                        else if(AppUtils.isInteger(state.pageIndex))
                        {
                            if(Integer.parseInt(state.pageIndex)+1 >= state.pageCount)
                                nonLast = false;
                        }
                        if(nonLast == true)
                            promptRecordingToast();
                    }
                    boolean strokeDrawn = false;
                    // strokeDrawn ends up true only when a stroke was committed outside every
                    // active control; that case is handled as drawing, and every other release
                    // goes to hitCheck.
                    if(freehandActive)
                    {
                        drawing.commitStroke();
                        if(!isStrokeInActiveControl())
                            strokeDrawn = true;
                    }
                    //check for touch interaction
                    if(strokeDrawn == false)
                    {
                        AppUtils.log(3, "HITCHECK MARKER, MOTION_TOUCH_THROTTLER=3", context);
                        // The next three releases are ignored until drawBasicForm lays down a
                        // page.
                        touchThrottle = 3;
                        hitCheck(canvas, formX, formY);
                        // After the hit check, the freehand gesture is ended, or the view is
                        // redrawn when freehand is off.
                        if(freehandActive)
                            drawing.endGesture(false);
                        else
                            invalidate();
                    }
                    else   // -- freehand stroke drawn on the form
                    {
                        if(freehandActive)
                        {
                            // Eraser mode: after undoStroke the drawing is saved, the page redrawn
                            // and eraser mode switched off.
                            if(state.eraserActive)
                            {
                                drawing.undoStroke(state, hitZones, true, "a.VFN.onTouchEvent");  //remove last stroke
                                drawing.endGesture(true);
                                state.eraserActive = false;
                                AppUtils.saveAnswer("[DRAW" + state.pageIndex + "]", drawing.toDrawString(), state, context, true, "Erase Freehand Stroke"); //re-save
                                drawBasicForm(context, "", "Erase Freehand Stroke", true, false, false, false);
                                Toast.makeText(context, "(back to regular drawing mode)", Toast.LENGTH_SHORT).show();
                                updateEraserIcon();
                            }
                            else
                            {
                                // Otherwise, when undoStroke reports true the page is redrawn;
                                // when it reports false, the drawing is saved and the form marked
                                // dirty.
                                if(drawing.undoStroke(state, hitZones, true, "b.VFN.onTouchEvent"))  //remove last stroke
                                  drawBasicForm(context, "", "ontouchevent to undo last invalid free flow stroke on form", true, false, false, false);
                                  else
                                {
                                    AppUtils.saveAnswer("[DRAW" + state.pageIndex + "]", drawing.toDrawString(), state, context, true, "onTouchEvent"); //re-save
                                    //--quick save
                                    if(state.saveState == 110 || state.saveState == 105)
                                    {
                                        //do nothing    --only need to mark dirty
                                    }
                                    else
                                    {
                                        AppUtils.log(3, "onTouchEvent.flag set to dirty", context);
                                        state.saveState = 105;
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    AppUtils.log(1, "action_default", context);
                    // Other actions return here without updating the touch point.
                    return true;
            }
            // Handled down, move and up events store the point for sliderEngage and the stroke
            // checks.
            touchX = formX;
            touchY = formY;
        }
        }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.onTouchEvent: " + ex.toString(), context);
           ex.printStackTrace();
         }
        return true;
    }
    @Override
    public void run() {
        try
        {
            // Each worker thread does nothing but post message 0 to uiHandler, so the follow-up
            // work runs where the handler runs, not on the worker.
            uiHandler.sendEmptyMessage(0);
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    /**
     * Sets the listener used by every bracketed action; until it is set, each such call fails into
     * its catch.
     */
    public void setOnUserActionListener(FormHooks listener)
    {
        hooks = listener;
    }
}
