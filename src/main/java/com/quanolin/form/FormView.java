package com.quanolin.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Custom form page view. Runnable so that hitCheck can hand the matched touch zones to a worker
 * thread.
 */
public class FormView extends View implements Runnable {
	int hookResult = 100;
	private FormHooks hooks;
	
	boolean drawingEnabled = false;
	
	private boolean instructionsEnabled = false;
	private String fastMode = "";
	
	private boolean aliasFound;
	
	private String demoField;
	private String demoSubjectVisitId;
	private String lastValue;
	private FreehandDrawing drawing;
	
	/**
	 * Static, so every instance shares the context of the most recently constructed view.
	 */
	static Context context;
	FormState state;
	private NavigationState palette;
	private Canvas canvas;
	private BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
	private float anchorX;
	private float anchorY;
	private Paint defaultPaint;
	boolean dirty = false;
	private Path clipPath = new Path();
	private int pageHeight;
	private String currentPageId;
	private int currentKey;
	private int maxKey;
	private int touchThrottle = 0;
	private int targetSubjectId = 0;
	private int rowIndex;
	private String lastTouchId;
	private String barcodeKey = "";
	private String barcodeValue = "";
	private String subjectVisitId;
	public boolean busy = false;
	private float touchX;
	private float touchY;	
	private final RectF bounds = new RectF();
	private float startX = 0.0F;

	private float scrollOffset = 0.0F;
	private int displayMode = 2;
	private Bitmap bitmap = null;
	private ValueMaps currentPage = null;
	SurveyLoader form = null;

	private LinkedHashMap hitZones = new LinkedHashMap(),
			hitMatches = new LinkedHashMap();
	/**
	 * Cleared at the start of every hitCheck.
	 */
	LinkedHashMap drawnZones = new LinkedHashMap();
	LinkedHashMap dirtyFields = new LinkedHashMap();
	private HitZone activeRegion = null;
	private PageController pageController = null;
	/**
	 * Keys of hidden overlay fields, each stored with a null zone. A barcode override can still
	 * match them by id even though they are never drawn or tapped.
	 */
	private LinkedHashMap hiddenFields = new LinkedHashMap();

	private String xAttr = null, yAttr = null, widthAttr = null,
			heightAttr = null;
	private String radioValue = null, fontSize = null, fontColorAttr = null,
			checkboxState = null, radioButton = null, ownerId = null,
			hiddenAttr = null, fieldType = null, entryRequired = null,
			textboxType = null, drawText = null, uneditable = null,
			defaultVal = null, fieldName2 = null, groupName = null,
			queryResult = null, alignment = null, displayId = null,
			ownerId2 = null, ownerType = null, pointMap = null,
			borderWidth = null, borderColor = null, backColor = null,
			backImageId = null, foreColor = null, forePointMap = null,
			foreImageId = null, imageFileName = null, graphicTypeAttr = null,
			penWidthAttr = null, penColorAttr = null, fillColorAttr = null,
			queryRequired = null, queryPattern = null, queryMessage = null,
			queryError = null;
	private int imageX = -1, imageY = -1, imageWidth = -1, imageHeight = -1;
	private String pointMapName = null;
	private boolean missingRequired = false;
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

	public Vector allControls;
	public Vector activeControls;

	private String radioButton2 = null;
	private String ownerId3 = null;
	private String ownerType2 = null;
	private String radioListId = null;
	private String fieldName3 = null;

	private String resolvedValue = null;
	private int drawSerial = 0;
	private String defaultZoom = "0";

	private Resources resources;
	public int index = 0;

	private Handler uiHandler;

	/**
	 * Constructor
	 * 
	 * Just copies global data from activity to viewgroup
	 * 
	 */
	public FormView(Context context, NavigationState palette,
			FormState state, float cx, float cy, float anchorZ) {
		super(context, null);
		this.uiHandler = new UiHandler(this);
		try {
			this.allControls = new Vector<>();
			this.activeControls = new Vector<>();
			FormView.context = context;
			this.state = state;
			this.palette = palette;
			this.anchorX = cx;
			this.anchorY = cy;
			if (this.bitmap != null) {
				this.bitmap.recycle();
			}

			this.resources = this.getResources();

			// Ok, here: setup the bitmapfactory options
			this.bmpOptions.inPreferredConfig = AppUtils.bitmapConfig;
			// inScaled false decodes drawable resources at their stored pixel size rather than
			// rescaling them for screen density. The destination rectangles decide the final size.
			this.bmpOptions.inDither = true;
			this.bmpOptions.inScaled = false;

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
		AppUtils.log(3, "STARTING: XSeekOverlayBitmap", FormView.context);
			
		try {			
	    	// Takes the first type-907 element whose x, y, width and height strings equal the
	    	// given field's exactly and whose image is loaded. A matching overlay with no loaded
	    	// image does not stop the scan. Returns null if nothing matches.
	    	for (Map.Entry pageElement : (Set<Map.Entry>) (this.currentPage.elements).entrySet()) {
				final FormElement formElement = (FormElement) pageElement.getValue();
		    	
				int type = Integer.parseInt((String) formElement.attributes.get("type"));
	            
	            // A missing position or size attribute on the given field ends up in the catch
	            // below, so the method returns null.
	            if (type == 907 && ((String) field.attributes.get("width")).equals(formElement.attributes.get("width")) && 
	            										((String) field.attributes.get("height")).equals(formElement.attributes.get("height")) && 
	            										((String) field.attributes.get("x")).equals(formElement.attributes.get("x"))  &&
	            										((String) field.attributes.get("y")).equals(formElement.attributes.get("y"))) {
					//ok, this should be it. Get bitmap and return it
	            	AppUtils.log(3, "OK, seeking image", FormView.context);
	            	
	            	this.imageFileName = (String) formElement.attributes.get("imagefilename");
	            	
	            	if (this.imageFileName == null) {
	            		this.imageFileName = "";
	            	}
	            	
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
		
		return null;
	}
	
	/**
	  * @name GetJavascriptResult
	  * @see: This function is the initiator proxy for our js engine. Search tokens
	  * are replaced first, then the script is evaluated.
	  * @ret: return the evaluated value
	  */
	private String evalJavascript(String js, boolean debug, String triggerId) {
		String outputVal = null;
	    long t0, t1;
	    
		try {
			t0 = SystemClock.uptimeMillis();
			
			// Token substitution runs only on scripts that contain the "-|-" marker. Other scripts
			// go to the engine unchanged.
			if (js.contains("-|-")) {
				//call token search-replace.
				js = AppUtils.processJavascriptTokens(FormView.context, js, this.state, debug, this.form, this.currentPage);
			}
			
			outputVal = executeRawJs(js, triggerId);
			
			// A null engine result becomes an empty string, so the checks below never see null. A
			// null return from this method therefore means an exception was thrown.
			if (outputVal == null) {
				outputVal = "";
			}
			
			outputVal = AppUtils.evaluateJavascript(FormView.context, outputVal, "GetJavaScriptResult");
	
			t1 = SystemClock.uptimeMillis();
	        
	        // Only calls slower than 50 ms are logged.
	        if ((t1 - t0) > 50) {
	        	AppUtils.log(3, "GetJavascriptResult took time: " + String.valueOf((t1 - t0)), FormView.context);
	        }
	        
	        if (debug) {
	        	AppUtils.log(3, "JS: GetJavascriptResult, returning " + outputVal, FormView.context);
	        }
	        
	        if (outputVal.contains("Invalid Date")) {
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
		RectF r;
		String excludeFlag;
		
		try {
			// A setting of "1" suppresses every navigation button. A missing setting counts as
			// "0".
			excludeFlag = (String) this.form.settings.get("excludenextlast");
	
			if (excludeFlag == null) {
				excludeFlag = "0";
			}
			
			// Button size is recomputed on every draw, so changes to screen width or dirty state
			// take effect on the next pass.
			this.state.navButtonWidth = AppUtils.getNavButtonSize(FormView.context, this.state.screenWidth, false, this.dirty, this.state);
			this.state.navButtonHeight = AppUtils.getNavButtonSize(FormView.context, this.state.screenWidth, true, this.dirty, this.state);
			
			if (!excludeFlag.equals("1")) {
				// pageIndex is a zero-based string. Previous is shown on every page but the first.
				if (Integer.parseInt(this.state.pageIndex) > 0) {
					r = new RectF(0.0F, this.state.screenHeight - this.state.navButtonHeight, this.state.navButtonWidth, this.state.screenHeight);
					
					// Decoded button bitmaps are cached on the form, so later pages and redraws
					// reuse them.
					if (this.form.prevButtonBitmap == null) {
						this.form.prevButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonprev2", null, null), this.bmpOptions);
					}
					
					canvas.drawBitmap(this.form.prevButtonBitmap, null, r, this.defaultPaint);
				}
		
				// Next is shown while pages remain. With pageCount 3, indices 0 and 1 show Next
				// and index 2 is the last page.
				if (Integer.parseInt(this.state.pageIndex) + 1 < this.state.pageCount) {
					r = new RectF(this.state.screenWidth - this.state.navButtonWidth, this.state.screenHeight - this.state.navButtonHeight, this.state.screenWidth, this.state.screenHeight);
					
					if (this.form.nextButtonBitmap == null) {
						this.form.nextButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonnext2", null, null), this.bmpOptions);
					}
					
					canvas.drawBitmap(this.form.nextButtonBitmap, null, r, this.defaultPaint);
				} else if (Integer.parseInt(this.state.pageIndex) + 1 == this.state.pageCount) {
					// On the last page, action modes 101 and 103 get neither a submit nor a next
					// button.
					if (this.state.actionMode != 103 && this.state.actionMode != 101) {
						// Submit is drawn unless fastMode is "1". In fast mode a Next button
						// appears only when getNextOnLastPage returns "1".
						if (! this.fastMode.equals("1")) {
							r = new RectF(this.state.screenWidth - this.state.navButtonWidth, this.state.screenHeight - this.state.navButtonHeight, this.state.screenWidth, this.state.screenHeight);
		
							if (this.form.submitButtonBitmap == null) {
								this.form.submitButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonsubmit5", null, null), this.bmpOptions);
							}
							
							canvas.drawBitmap(this.form.submitButtonBitmap, null, r, this.defaultPaint);
						} else if (AppUtils.getNextOnLastPage(FormView.context, this.state).equals("1")) {
								r = new RectF(this.state.screenWidth - this.state.navButtonWidth, this.state.screenHeight - this.state.navButtonHeight, this.state.screenWidth, this.state.screenHeight);
			
								if (this.form.nextButtonBitmap == null) {
									this.form.nextButtonBitmap = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonnext2", null, null), this.bmpOptions);
								}
								
								canvas.drawBitmap(this.form.nextButtonBitmap, null, r, this.defaultPaint);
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
		int x, y, x2, y2, type, padding = 15;
		HitZone hitZone;
		boolean hit;
		
		AppUtils.log(3, "STARTING: HitCheck", FormView.context);
		try {
			// A non-zero index means an earlier touch is still being handled, so this touch is
			// dropped. Setting it to 1 below blocks later calls until something resets it.
			if (this.index != 0) {
				AppUtils.log(2, "exiting hitcheck because operation in progress", FormView.context);
				
				return;
			}
	
			this.index = 1;
			
			SystemClock.uptimeMillis();
			
			//show touch point circles
			if (! this.dirty) {
				// Large screens get a 54 px outer and 9 px inner circle. Other screens get 18 px
				// and 3 px.
				if (this.state.largeScreen) {
					canvas.drawCircle(lx, ly, 54.0f, this.palette.touchOuterPaint);
					canvas.drawCircle(lx, ly, (54.0f/6), this.palette.touchInnerPaint);
				} else {
					canvas.drawCircle(lx, ly, 54.0f/3, this.palette.touchOuterPaint);
					canvas.drawCircle(lx, ly, (54.0f/18), this.palette.touchInnerPaint);
				}
			}
	
			this.hitMatches.clear();
			this.drawnZones.clear();
			this.activeRegion = null;
			
			// With a barcode override pending, the navigation buttons are not checked and zones
			// are matched by id rather than by position. A false return from handleNavTap ends the
			// touch here.
			if (this.barcodeValue.length() == 0) { //navigation taps are only checked without a barcode override
				if (!(this.handleNavTap(canvas, lx, ly))) {
					return;
				}
			}
			
			AppUtils.log(3, "hitcheck main loop", FormView.context);
			
	        for (Map.Entry zoneKeyVal : (Set<Map.Entry>) this.hitZones.entrySet()) {
	        	hit = false;
	        	
	        	hitZone = (HitZone) zoneKeyVal.getValue();
	        	
	        	id = zoneKeyVal.getKey().toString();
	        	
	        	x = (Integer) hitZone.coords.get("x1");
	        	y = (Integer) hitZone.coords.get("y1");
	        	x2 = (Integer) hitZone.coords.get("x2");
	        	y2 = (Integer) hitZone.coords.get("y2");
	        	type = (Integer) hitZone.coords.get("type");
				
	        	if (this.barcodeValue.length() > 0) {//we are running a direct object barcode override
	        		AppUtils.log(3, "HC.override field direct set compare: " + this.barcodeValue + ", " + id, FormView.context);
	        		
	        		if (id.equals(this.barcodeValue)) {
	        			hit = true;
	        		}
	        	} else {
	        		
	        		// The zone rectangle is inclusive on all four edges. It is only a coarse test
	        		// when the element has a point map.
	        		if (lx >= x && lx <= x2 && ly >= y && ly <= y2) {
						
						AppUtils.log(3, "ok, this might be a hit", FormView.context);
						//check if the rectangle is enough or the pointmap has been hit (non-rect)
						final FormElement formElement = (FormElement) this.currentPage.elements.get(id);	

						String pointMapAttr = (String) formElement.attributes.get("pointmap");
						
						if (pointMapAttr == null) {
							pointMapAttr = "";
						}
						
						if (pointMapAttr.length() == 0) { //rectangle, we already matched
							hit = true;							
						} else {//non-rectanglular type, get the path
							AppUtils.log(3, "HC: ADVANCED POINTMAP HITCHECK: " + pointMapAttr, FormView.context);							
							Path p = AppUtils.parsePointMap(FormView.context, pointMapAttr, false, true);
														
							if (p == null) {
								AppUtils.log(3, "HC.tmppm.null pointmap", FormView.context);
							} else {
							
								AppUtils.log(3, "HC.ok, i've got a path", FormView.context);
								String xVal = (String) formElement.attributes.get("x");
								String yVal = (String) formElement.attributes.get("y");
								String wVal = (String) formElement.attributes.get("width");
								String hVal = (String) formElement.attributes.get("height");
								
								int parsed_x = Integer.parseInt(xVal);
								int parsed_y = Integer.parseInt(yVal);
								
								int parsed_width = Integer.parseInt(wVal);
								int parsed_height = Integer.parseInt(hVal);
								
								//transform coordinates to resolution
								Matrix pm = new Matrix();
								// Point-map paths are in unit coordinates and are scaled to the
								// field size. For a 200 by 100 field, the point (0.5, 0.5) becomes
								// (100, 50).
								pm.postScale(parsed_width, parsed_height);
								p.transform(pm);
								
								RectF pr = new RectF();
								p.computeBounds(pr, true);	
								
								Region pathRegion = new Region();
								// setPath needs a clip region. The path's own bounds are used so
								// that no part of the shape is cut off.
								Region clipRegion = new Region(Math.round(pr.left), Math.round(pr.top), Math.round(pr.right), Math.round(pr.bottom));
								
								pathRegion.setPath(p, clipRegion);
								
								// The touch point is shifted by the field's x and y so it shares
								// the path's origin. A touch at (150, 80) on a field at (100, 40)
								// is tested at (50, 40).
								if (pathRegion.contains(Math.round(lx - parsed_x), Math.round(ly - parsed_y))) {
									hit = true;
								}
							}
						}	
					}
				}

				if (hit) {
					if (this.barcodeValue.length() == 0) {
						// The highlight extends 15 px beyond the zone on every side.
						canvas.drawRoundRect(new RectF(x-padding, y-padding, x2+padding, y2+padding), 4.0f, 4.0f, this.palette.highlightPaint);
					} else { //barcode hit
						// Clearing the barcode value here turns later zones in this loop back to
						// position matching.
						this.barcodeValue = "";
					}

					this.hitMatches.put(zoneKeyVal.getKey().toString(), (HitZone) zoneKeyVal.getValue());						
				}
	        }
	        
	        if (this.barcodeValue.length() > 0) {//we are running a direct object barcode override, now parse hidden overlay objects
                for (Map.Entry zoneKeyVal : (Set<Map.Entry>) this.hiddenFields.entrySet()) {
                    hitZone = (HitZone) zoneKeyVal.getValue();

                    id = zoneKeyVal.getKey().toString();

                    if (this.barcodeValue.length() > 0 && id.equals(this.barcodeValue)) {//match, register it
                        this.barcodeValue = "";

                        this.hitMatches.put(zoneKeyVal.getKey().toString(), hitZone);
                    }
                }
            }
			
			// An override that matched nothing is dropped so it does not carry over to the next
			// touch.
			if (this.barcodeValue.length() > 0) {
				//should have been cleared by now - reset
				this.barcodeValue = "";
			}
			
			//reset the trigger flags before handling the touch
			this.state.onEntryAction = false;
			this.state.lastFieldAction = true;
			this.state.pendingExitAction = false;
			this.state.pendingChangeAction = false;
			
			// The matched zones in hitMatches are processed by run() on this new thread, off the
			// UI thread.
			Thread g = new Thread(this);
			g.start();
			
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
	private void drawPageObjects(Canvas canvas, String p, boolean redraw, boolean firstPass) {
		int type;
		long t0, t1, t2;
		FormElement formElement;
		String name;

		try {
			t0 = SystemClock.uptimeMillis();

			// Elements are drawn in drawOrder, so later entries paint over earlier ones. Each
			// element's type attribute must parse as an integer, or the rest of the page is
			// skipped.
			for (Map.Entry pageElement : (Set<Map.Entry>) (this.currentPage.drawOrder).entrySet()) {

				name = pageElement.getKey().toString();

				formElement = (FormElement) (this.currentPage.elements).get(name);

				type = Integer.parseInt((String) formElement.attributes.get("type"));

				t1 = SystemClock.uptimeMillis();

				if (type == 902) {
					this.drawLabel(formElement, name);
				} else if (type == 908) {
					this.drawZone(formElement, name, p);
				} else if (type == 906) {
					this.drawElement(formElement, name);
				} else if (type == 907) {
					this.drawFieldObject(formElement, name);
				} else if (type == 904) { // TextButton
					this.drawFormField(formElement, name, redraw, firstPass);
				} else if (type == 905) {
					this.drawRadioList(formElement, name, firstPass);
				} else if (type == 901) {
					this.drawTextbox(formElement, name, redraw, firstPass);
				} else if (type == 909) {
					this.drawImageField(formElement, name);
				} else {//failover, only to catch if functions misbehave
					AppUtils.log(3, "EXCEPTION.NEW DRAWPAGEOBJECTS TYPE: " + type, FormView.context);
				}

				t2 = SystemClock.uptimeMillis();

				// Only elements that take longer than 100 ms to draw are logged individually.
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
		String r = "";
		String listId, ownerType, parentName = "";
		FormElement parentField = null;
		
		AppUtils.log(3, "STARTING: Sub_Handle_Radio_For_Query_Field_Select", FormView.context);
		
		try {
			listId = (String) radioOption.attributes.get("ownerid");
				
			if (listId == null) {
				listId = "";
			}
			
			ownerType = (String) radioOption.attributes.get("ownertype");
			if (ownerType == null) {
				ownerType = "";
			}
			
			// An owner type of "6" skips the parent lookup. parentName stays empty and only the
			// log line below runs.
			if (!ownerType.equals("6")) {
				//fetch parent item (radiolist)
				boolean found = false;
				
				// The parent is the first element on the page whose radiolistid equals this
				// option's ownerid. A missing radiolistid compares as an empty string.
				for (Map.Entry pageObjects : (Set<Map.Entry>) (this.currentPage.elements).entrySet()) {
					parentField = (FormElement) pageObjects.getValue();
					
					r = (String) parentField.attributes.get("radiolistid");
		                       
					if (r == null) {
						r = "";
					}
					
		            if (r.equals(listId)) {
		            	found = true;
		            				
		            	break;
		            }
				}			
				
				// After a full loop without a match, parentField still holds the last element, so
				// it is cleared here.
				if (!found) {
					parentField = null;
				}
				
				if (parentField == null) {
					// If the current page has no owner, the whole form is searched.
					parentField = AppUtils.findRadioListOwner(FormView.context, this.form, listId);
					
					AppUtils.log(3, "parent sought on 2nd pass", FormView.context);
				}
				
				if (parentField != null) {
					parentName = (String) parentField.attributes.get("fieldname");
				}
			}
			
			if (parentName.length() == 0) {
				AppUtils.log(3, "EXCEPTION, could not get parentfieldname", FormView.context);
			} else {
				if (this.state.actionMode == 101) {
					//this is query mode, so store it into the screen global variable
					if (this.state.queryFields.contains(parentName)) {
						AppUtils.log(3, "query action removing: " + parentName, FormView.context);
						this.state.queryFields.remove(parentName);
					} else {
						AppUtils.log(3, "query action adding: " + parentName, FormView.context);
						this.state.queryFields.add(parentName);
					}	
					
					//draw new page
					this.advanceNavigation("[CANCEL]");
				}
			}
		} catch (Exception ex) {
	        AppUtils.log(3, "EXCEPTION: " + ex.toString(), FormView.context);
	        ex.printStackTrace();
		}
	}

	private void drawFieldObject(FormElement field, String key) {
		try {
			this.xAttr = (String) field.attributes.get("x");
		
			if (this.xAttr == null) {
				// x and y default to "0". Width and height have no default, so a missing one
				// throws NumberFormatException unless a scaled value is present.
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
			
			// In admin mode hidden objects are shown, except those whose name starts with "ness_".
			if (this.state.adminMode && ! key.toLowerCase().startsWith("ness_")) { //admin mode shows hidden objects
				this.hiddenAttr = "0";
			}
		
			if (this.hiddenAttr.equals("1")) {
				this.hiddenFields.put(key, null);
			} else {
				
				// A scaled value of -1 means none has been computed, so the raw attribute is used.
				if (field.scaledX == -1) {
					this.left = Integer.parseInt(this.xAttr);
				} else {
					this.left = field.scaledX;
				}
				
				if (field.scaledY == -1) {
					this.top = Integer.parseInt(this.yAttr);
				} else {
					this.top = field.scaledY;
				}
				
				if (field.scaledWidth == -1) {
					this.fieldWidth = Integer.parseInt(this.widthAttr);
				} else {
					this.fieldWidth = field.scaledWidth;
				}
				
				if (field.scaledHeight == -1) {
					this.fieldHeight = Integer.parseInt(this.heightAttr);
				} else {
					this.fieldHeight = field.scaledHeight;
				}			
			
				this.imageFileName = (String) field.attributes.get("imagefilename");
				
				if (this.imageFileName == null) {
					this.imageFileName = "";
				}
				
				final Rect destRect = new Rect(this.left, this.top, this.left + this.fieldWidth, this.top + this.fieldHeight);
			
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
					Bitmap bt = null;
					
					if (key.toLowerCase().endsWith("lastbutton")) {
						bt = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonprev2", null, null), this.bmpOptions);	
					} else if (key.toLowerCase().endsWith("nextbutton")) {
						bt = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonnext2", null, null), this.bmpOptions);
					} else if (key.toLowerCase().endsWith("submitbutton")) {
						bt = BitmapFactory.decodeResource(resources, getResources().getIdentifier("com.quanolin.ne4mgp:drawable/buttonsubmit5", null, null), this.bmpOptions);
					}
					
					if (bt != null) {
						this.canvas.drawBitmap(bt, null, destRect, this.defaultPaint);
						// Caching the decoded button under the field key sends later draws through
						// the images lookup above instead of decoding again.
						this.form.images.put(key, bt);
					}
				} else {
					//did not find bitmap in named index
					AppUtils.log(3, "image file name not found in hash index nor looks like a nav button, fieldname: " + key, FormView.context);
				}
			
				HitZone hitZone;
				
				// A hit zone is registered only for fields with triggers or a radiobutton
				// attribute. The attribute is tested directly, because radioButton above is never
				// null.
				if (field.triggers.size() > 0) {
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

}
