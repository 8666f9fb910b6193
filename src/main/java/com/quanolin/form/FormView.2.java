package com.quanolin.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Custom form drawing view.
 */
public class FormView extends View implements Runnable {
     
    private Resources resources;
    static Context context;

    private float scale;

    // Debug text listing the annotated fields
    private String debugText;

    // Horizontal text padding
    private int displayMode = 2;
    
    // Drawing resources
    private Canvas canvas;
    private NavigationState palette;
    
    // Field layout aggregators
    private LinkedHashMap hitZones = new LinkedHashMap();
    LinkedHashMap dirtyFields = new LinkedHashMap();
    private LinkedHashMap hiddenFields = new LinkedHashMap();
    public Vector allControls, activeControls;
    public int index = 0;
    
    SurveyLoader form = null;
        
    // Drawing calculation local ivars
    private String xAttr = null;
    /**
     * These fields are scratch space shared by every draw call and keep the previous element's
     * values until reassigned, so each draw method assigns them before reading.
     */
    private String yAttr = null;
    private String widthAttr = null;
    private String heightAttr = null;
    private String fontSize = null;
    private String radioValue = null;

    private String fieldType = null;
    private String entryRequired = null;
    private String textboxType = null;
    private String drawText = null;
    private String uneditable = null;
    private String defaultVal = null;
    private String alignment = null;

    private String fieldValue;
    private String placeholder;
    private boolean missingRequired = false;
    private int left = -1;
    private int top = -1;
    private int fieldWidth = -1;
    private int fieldHeight = -1;

    // Whether empty textboxes show the keypad hint
    private boolean instructionsEnabled = false;

    public boolean busy = false;
  
    FormState state;

    /**
     * Draw zone.
     */
	private void drawZone(FormElement element, String fieldName, String xmlFile) {
	    
	    // Any exception stops this zone midway. It is logged and drawing carries on with the next
	    // element.
	    try {

            xAttr = (String)element.attributes.get("x");
            yAttr = (String)element.attributes.get("y");
            widthAttr = (String)element.attributes.get("width");
            heightAttr = (String)element.attributes.get("height");
            fontSize = (String)element.attributes.get("fontsize");
            
            entryRequired = (String)element.attributes.get("entryrequired");
            // Missing flags default to "0", so only an explicit "1" turns them on.
            if (entryRequired == null) { entryRequired = "0"; }
            uneditable = (String)element.attributes.get("uneditable");
            if (uneditable == null) { uneditable = "0"; }
            
           	radioValue = (String)element.attributes.get("hidden");
            if (radioValue == null) { radioValue = "0"; }
           	// When hideNonNess is set, only fields named ness_... can stay hidden. Every other
           	// field is drawn whatever its hidden attribute says.
           	if (state.hideNonNess && !fieldName.toLowerCase().startsWith("ness_")) { radioValue = "0"; }
           	
           	// Hidden zones get no hit zone, so they cannot be tapped.
           	if (radioValue.equals("1")) {
               	hiddenFields.put(fieldName, null);
           	} else {

           	    // An override of -1 means the XML attribute is used; any other value wins. A
           	    // missing or non-numeric attribute throws, and the catch at the end skips the rest
           	    // of this element, including its hit zone.
           	    if (element.leftOverride == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = element.leftOverride;
                }
                if (element.topOverride == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = element.topOverride;
                }
                if (element.widthOverride == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = element.widthOverride;
                }
                if (element.heightOverride == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = element.heightOverride;
                }
            
                // Outline zones other than the given one
                if (xmlFile != null && xmlFile.length() > 0 && !fieldName.equals(xmlFile)) {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.highlightPaint);
                }
                
                // Resolve the stored value for this field
                fieldValue = AppUtils.resolveValue(context, state, fieldName, false);

                missingRequired = false;
                if (entryRequired.equals("1") && fieldValue.length() == 0) {
                    missingRequired = true;
                }
                
                // A stored value is drawn as a bitmap scaled into the field. The field matching
                // xmlFile gets neither its bitmap nor the highlight outline.
                if (fieldValue.length() > 0 && !fieldName.equals(xmlFile)) {
                    try {
	            		Bitmap scaledBMP = AppUtils.loadScaledBitmap(context, fieldValue, fieldWidth, fieldHeight, false, palette, 2.0F);
		            	Rect R = new Rect(left, top, left + fieldWidth, top + fieldHeight);
		            	canvas.drawBitmap(scaledBMP, null, R, null);
	            		
                    } catch (Exception e) {
                    	AppUtils.log(Log.DEBUG, "drawzone bitmap draw EXCEPTIONor", context);
                    	e.printStackTrace();
                    }
                } else if (fieldName.toLowerCase().contains("sig")) {

	            	// Draw the field name annotation
	            	int curleft = left + displayMode;
	            	int curtop = top;
	            	if (state.showAnnotations) {
	            		TextPaint textPaint = new TextPaint();
	    	            textPaint.setColor(Color.BLUE);
	    	            textPaint.setAntiAlias(true);
	    	            String annotationSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextScale(context, state, AppUtils.getFontFamily(context, state))), fieldName.toUpperCase(), fieldWidth, fieldHeight, context, false);
	    	            textPaint.setTextSize(Float.parseFloat(annotationSize));
	    	            // ssen_ and textbox fields get an empty label, but a new layout is still
	    	            // assigned to the element.
	    	            if (fieldName.toLowerCase().startsWith("ssen_") || fieldName.toLowerCase().startsWith("textbox")) {
	    		            element.layout = new StaticLayout(Html.fromHtml(""), textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            			
	    	            } else {
	    		            element.layout = new StaticLayout(Html.fromHtml(fieldName.toUpperCase()), textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            		
	    	            }
	    	            // StaticLayout draws at the canvas origin, so the canvas is moved to the
	    	            // field and moved back. Later rectangles use absolute page coordinates and
	    	            // would be offset otherwise.
	    	            canvas.translate(curleft, curtop);
	    	            element.layout.draw(canvas);
	    	            canvas.translate(-curleft, -curtop);
	            	}
                }

                element.displayText = fieldValue;

                // Zones always show the required outline when empty. Textboxes do so only when
                // showRequired is set, though both record the field in dirtyFields.
                if (missingRequired) {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.requiredPaint);
                } else {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.normalPaint);
                }

                if (missingRequired) {
                    dirtyFields.put(fieldName, fieldName);
                }
                
                // Click zone
                HitZone hitzone=new HitZone(fieldName, left, top, left+fieldWidth, top+fieldHeight, 908);
                // Hit zones are keyed by field name, so redrawing a field replaces its zone and
                // keeps its original position in the map order.
                hitZones.put(fieldName, hitzone);
                activeControls.add(element);
	                
                // Highlight the zone in query select mode
                if (state.selectMode == 101 || state.selectMode == 103) {
	                // The query highlight is drawn after the outline, so it lies on top.
	                if (state.selectedFields.contains(fieldName)) {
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
	    
	    try {
	    	
            xAttr = (String)element.attributes.get("x");
            yAttr = (String)element.attributes.get("y");
            widthAttr = (String)element.attributes.get("width");
            heightAttr = (String)element.attributes.get("height");
            entryRequired = (String)element.attributes.get("entryrequired");
            if (entryRequired == null) { entryRequired = "0"; }
                 
            radioValue = (String)element.attributes.get("hidden");
            if (radioValue == null) { radioValue = "0"; }
            if (state.hideNonNess) { if (!fieldName.toLowerCase().startsWith("ness_")) { radioValue = "0"; } }

            if (radioValue.equals("1")) {
            	
                hiddenFields.put(fieldName, null);
            
            } else {

                if (element.leftOverride == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                	left = element.leftOverride;
                }
                if (element.topOverride == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                	top = element.topOverride;
                }
                if (element.widthOverride == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                	fieldWidth = element.widthOverride;
                }
                if (element.heightOverride == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                	fieldHeight = element.heightOverride;
                }
                
                fieldValue = AppUtils.resolveValue(context, state, fieldName, false);
                missingRequired = false;
                if (entryRequired.equals("1") && fieldValue.length() == 0) {
                    missingRequired = true;
                    dirtyFields.put(fieldName, fieldName);
                }

                if (missingRequired) {
                    dirtyFields.put(fieldName, fieldName);
                }

                // Highlight the radio list in query select mode
                if (state.selectMode == 101 || state.selectMode == 103) {
	                if (state.selectedFields.contains(fieldName)) {
	                	canvas.drawRect(left , top, left + fieldWidth, top + fieldHeight, palette.queryPaint);
	                }
                }

                // Draw field annotation
                if (state.showAnnotations) {
                	
                	AppUtils.log(Log.DEBUG, "hit radiolist draw annotations", context);

                    TextPaint textPaint = new TextPaint();

                    textPaint.setColor(Color.BLUE);
    	            textPaint.setAntiAlias(true);
                    String annotationSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextScale(context, state, AppUtils.getFontFamily(context, state))), fieldName.toUpperCase(), fieldWidth * 2, fieldHeight, context, false);
                    textPaint.setTextSize(Float.parseFloat(annotationSize));
    	            element.layout = new StaticLayout(Html.fromHtml(fieldName.toUpperCase()), textPaint, fieldWidth + 25, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);	            

    	            // The annotation sits left of the list and 15 pixels up. With displayMode 2
    	            // its right edge lands at left + 77 whatever the width. For example, left 100
    	            // and width 40 give curleft 112 and a 65-pixel layout ending at 177.
    	            int curleft = left + displayMode - fieldWidth + 50;
                    int curtop = top - 15;
	    	        AppUtils.log(Log.DEBUG, "fieldname: " + fieldName + ", pretranx: " + curleft, context);

	            	canvas.translate(curleft, curtop);
	            	element.layout.draw(canvas);
	            	canvas.translate(-curleft, -curtop);

                    if (state.showAnnotations) {

                    	// Append to the debug text
                    	String text1 = "Field: " + fieldName + "\n";
                    	
                    	text1 += "Radiolist\n" + dumpRadiolistDetails(element) + "\n";
    	                // debugText must be non-null before drawing starts, or this throws and the
    	                // rest of the element is skipped. Entries end in a newline, so they are
    	                // separated by a blank line.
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
	    	
	    	// Drawing ness_noquery sets busy; nothing in this method clears it.
	    	if (fieldName.toLowerCase().equals("ness_noquery")) { busy = true; }
	    	
        	fieldType = "";
            if (element.attributes.containsKey("multiline")) {
            	fieldType = (String)element.attributes.get("multiline");
            }
            if (fieldType == null) { fieldType = ""; }
        	
            isSlider = false;
	        // A field is a slider when it is named slider_... or has multiline type 4.
	        if (fieldName.toLowerCase().startsWith("slider_") || fieldType.equals("4")) {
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
            drawText = (String)element.attributes.get("pickername");
            if (drawText == null) { drawText = ""; }
            alignment = (String)element.attributes.get("alignment");
            if (alignment == null) { alignment = ""; }
            uneditable = (String)element.attributes.get("uneditable");
            if (uneditable == null) { uneditable = "0"; }
            defaultVal = (String)element.attributes.get("defaultval");
            if (defaultVal == null) { defaultVal = ""; }
            
            // "[NULL]" marks a value not yet resolved. Only fields with a defaultval are resolved
            // here, so that an empty answer gets the default written back through changeAnswer,
            // even when the field turns out hidden below.
            fieldValue = "[NULL]";
            if (defaultVal.length() > 0) {
                fieldValue = AppUtils.resolveValue(context, state, fieldName, false);	            	
                if (fieldValue.length() == 0 && defaultVal.length() > 0) {
                	fieldValue = defaultVal;
                	changeAnswer(fieldName, fieldValue, false, true);
                }
            }
            
           	radioValue = (String)element.attributes.get("hidden");
            if (radioValue == null) { radioValue = "0"; }
           	if (state.hideNonNess && !fieldName.toLowerCase().startsWith("ness_")) { radioValue = "0"; }
           	
           	// Hidden textboxes keep a 1x1 zone in hiddenFields, while hidden zones and radio lists
           	// store null there.
           	if (radioValue.equals("1")) {
           		HitZone hitzone=new HitZone(fieldName, 1, 1, 1, 1, 901);
               	hiddenFields.put(fieldName, hitzone);
           	} else {

           	    // Resolve the value for the field if it was not resolved above
           		if (fieldValue.equals("[NULL]")) {
               		fieldValue = AppUtils.resolveValue(context, state, fieldName, false);
           		}
            
                if (element.leftOverride == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = element.leftOverride;
                }
                if (element.topOverride == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = element.topOverride;
                }
                if (element.widthOverride == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = element.widthOverride;
                }
                if (element.heightOverride == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = element.heightOverride;
                }

                try {
	                // Picker dateu formats with the flag set. If that throws, formatting is
	                // retried without it, and a second failure aborts the element through the
	                // outer catch.
	                if (drawText.toLowerCase().equals("dateu")) {
	                    fieldValue = AppUtils.formatValue(context, fieldValue, true);
	                } else {
	                    fieldValue = AppUtils.formatValue(context, fieldValue, false);
	                }
                } catch (Exception e) {
                    fieldValue = AppUtils.formatValue(context, fieldValue, false); 
                }
                
                // Multiline type 6 masks any non-empty value with eight asterisks, whatever its
                // length. Masking happens before font fitting, so the size is fitted to the mask.
                if (fieldType.equals("6")) {
                	if (fieldValue.length() > 0) {
                        fieldValue = "********";
                	}
                }
                // -- Set font size
                if (fieldValue.split(" ").length < 10) {
                    fontSize = AppUtils.fitFontSize(fontSize, fieldValue, fieldWidth, fieldHeight, context, true);
                    element.paint.setTextSize(Float.parseFloat(fontSize));
                } else {
                    element.paint.setTextSize(Float.parseFloat(fontSize));
                }
                curleft = left + displayMode;
                curtop = top;
                if (drawText.length() > 0) {
                    element.paint.setColor(Color.BLUE);
                } else {
                    element.paint.setColor(Color.BLUE);
                }

                missingRequired = false;
                if (entryRequired.equals("1") && fieldValue.length() == 0) {
                    missingRequired = true;
                }

                boolean drawBox = true;
                if (textboxType.equals("1")) {
                    drawBox = false;
                }

				// Textbox type 1 gets the read-only fill and, since drawBox is false, no outline
				// and no tick marks.
				if (textboxType.equals("1")) {
					canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.readonlyPaint);
				} else {
	                if (uneditable.equals("1")) {
	                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.readonlyPaint);
	                    element.paint.setColor(Color.RED);
	                } else {
	                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.textboxPaint);
	                    element.paint.setColor(Color.BLUE);
	                }
				}

                if (drawBox) {
                    if (isSlider) {
                        canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.sliderPaint);
                    } else {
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
                	
                	placeholder = (String)element.attributes.get("placeholder");
                    if (placeholder == null) { placeholder = ""; }
                    if (placeholder.length() > 0) {
                        fieldValue = "<i>" + placeholder + "</i>";
                        element.paint.setColor(Color.rgb(128, 128, 128));
                        String hintSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextScale(context, state, "2big")), fieldValue, fieldWidth, fieldHeight, context, true);
                        element.paint.setTextSize(Float.parseFloat(hintSize));
                    } else if (drawText.length() > 0) {
                        fieldValue = "<i>" + drawText + "</i>";
                        element.paint.setColor(Color.rgb(128, 128, 128));
                        String hintSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextScale(context, state, "2big")), fieldValue, fieldWidth, fieldHeight, context, true);
                        element.paint.setTextSize(Float.parseFloat(hintSize));
                    } else if (fieldWidth * 100 / state.pageWidth >= 25 && instructionsEnabled) {
                        fieldValue = "<i>Tap to open keypad</i>";
                        element.paint.setColor(Color.rgb(128, 128, 128));
                        String hintSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextScale(context, state, "2big")), fieldValue, fieldWidth, fieldHeight, context, true);
                        element.paint.setTextSize(Float.parseFloat(hintSize));
                    }	                	
                }

                element.displayText = fieldValue;
                element.layout = null;

                if (element.layout == null) {
    	            if (state.showAnnotations) {
	                	TextPaint textPaint = new TextPaint();
		                textPaint.setColor(Color.BLUE);
		                textPaint.setAntiAlias(true);
	                    String annotationSize = AppUtils.fitFontSize(String.valueOf(AppUtils.getTextScale(context, state, AppUtils.getFontFamily(context, state))), fieldName.toUpperCase(), fieldWidth, fieldHeight, context, false);
	                    textPaint.setTextSize(Float.parseFloat(annotationSize));
    		            if (fieldName.toLowerCase().startsWith("ssen_") || fieldName.toLowerCase().startsWith("textbox")) {
			                Spanned sp = Html.fromHtml("");
			                element.layout = new StaticLayout(sp, textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            			
    		            } else {
			                Spanned sp = Html.fromHtml(fieldName.toUpperCase());
			                element.layout = new StaticLayout(sp, textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);	            			
    		            }
    		            if (state.showAnnotations) {
		                	placeholder = (String)element.attributes.get("placeholder");
		                    if (placeholder == null) { placeholder = ""; }

		                	String text1 = "Field: " + fieldName + "\n";
	                        text1 += "Textbox\n";
	            	        if (drawText.length() > 0) {
	            	        	if (form.pickers.containsKey(drawText)) {
	            	        		FormData pickerSurrogate = (FormData)form.pickers.get(drawText);
	            	        		// Only pickers with exactly one option set list their option
	            	        		// values. A picker name not found in form.pickers is shown as
	            	        		// a plain hint.
	            	        		if (pickerSurrogate.labels.size() == 1) {
					                    OptionSet osp = (OptionSet)pickerSurrogate.labels.get(0);
					                    for (Map.Entry flxEntry : (Set<Map.Entry>) osp.entries.entrySet()) {
					                    	ValueMap vm = (ValueMap)flxEntry.getValue();
				            	            flxEntry.getKey().toString();
				            	            String optionValue = (String)vm.entries.get("optionvalue");
				            	            text1 += "  " + optionValue + "\n";	            	            	
					                    }	            	        			
	            	        		}
	            	        	} else {
	            	        		text1 += "hint = " + drawText + "\n";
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
		                    // Literal backslash-n sequences in the text become <br>, because
		                    // Html.fromHtml treats real line breaks as plain whitespace.
		                    element.layout = new StaticLayout(Html.fromHtml(fieldValue.replace("\\n", "<br>")), element.paint, fieldWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);		                	
		                } else if (alignment.equals("2"))  {
		                    element.layout = new StaticLayout(Html.fromHtml(fieldValue.replace("\\n", "<br>")), element.paint, fieldWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);		                	
		                } else {
		                    element.layout = new StaticLayout(Html.fromHtml(fieldValue.replace("\\n", "<br>")), element.paint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);		                	
		                }
    	            }	                
                }
    	        
                // Sliders draw a bar and tick marks instead of their text. With annotations on,
                // they fall through to the annotation layout like any other textbox.
                if (isSlider && !state.showAnnotations) {
		            String maxx = (String)element.attributes.get("maxval");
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

		    	    // The bar is drawn only for a numeric, non-empty value.
		    	    boolean willDraw = false;
		    	    if (AppUtils.isNumeric(fieldValue)) {
		    	    	if (fieldValue.length() != 0 && fieldValue != "0") {
		    	    	    willDraw = true;
		    			}
		    	    }
		    	    
		    	    boolean vertical = fieldHeight > top;
		            
					// Draw the field value
			        if (willDraw) {

						int tempLeft = left;
						int tempTop = top;
						int tempWidth = fieldWidth;
						int tempHeight = fieldHeight;
						
						float fieldVal = Float.parseFloat(fieldValue);
				        // The horizontal fill covers value/max of the width, because sliderEnd is
				        // the unfilled remainder. For example, max 100, value 25 and width 200
				        // give sliderEnd 150 and a 50-pixel bar from the left edge.
				        int sliderEnd =  Math.round(((fMaxx - fieldVal) / fMaxx) * tempWidth);
				        if (vertical) {
				        	// Vertical sliders measure the filled part directly and grow up from
				        	// the bottom edge. For example, value 25 of 100 in a 200-pixel-high
				        	// field fills the lowest 50 pixels.
				        	sliderEnd = Math.round((fieldVal / fMaxx) * tempHeight);				        	
				        }
						
				        if (vertical) {
					        canvas.drawRect(tempLeft, tempTop + tempHeight - sliderEnd, tempLeft + tempWidth, tempTop + tempHeight, palette.sliderBarPaint);
				        } else {
					        canvas.drawRect(tempLeft, tempTop, tempLeft + tempWidth - sliderEnd, tempTop + tempHeight, palette.sliderBarPaint);
					    }
			        }
			        
			        // Draw the tick marks  - marks are only displayed when the rectangle is drawn
				    if (drawBox) {
						int tickSize = (int)(fieldWidth * 0.05f);
			    		// This compares the attribute strings, so only a literal "0" and "100", or
			    		// missing attributes that default to these, get tick marks. "0.0" or
			    		// "100.0" do not.
			    		if (minn.equals("0") && maxx.equals("100")) {
		    				AppUtils.log(Log.DEBUG, "drawing 0 to 100 tickmarks", context);
		    				String maskParams = (String)element.attributes.get("maskparameters");
		    				if (maskParams == null) { maskParams = ""; }
		    				// A maskparameters value of exactly "0|0|0" turns the tick marks off.
		    				// A missing attribute counts as empty and keeps them.
		    				if (!maskParams.equals("0|0|0")) {
					    		if (!vertical) {
				    				int tickCount = (int)((fieldWidth) / (fMaxx - fMinn + 1));
									tickSize = fieldHeight / 5;
						            int minorTickLen = (int)((float)fieldHeight / 2);
						            // There are always 101 ticks, for 0 to 100. This branch is
						            // only reached for a 0..100 range, so the spacing is
						            // fieldWidth / 100. For example, a 300-pixel field gets a tick
						            // every 3 pixels, the last one at left + 300.
						            for (int idx = 0; idx <= 100; idx++) {
						                int tickX = left + Math.round(idx * (fieldWidth / (fMaxx - fMinn)));
						                if (idx % 10 == 0) { // longer 0/10/20/.../100 tickmarks
						                    // Every tenth tick reaches half the field height in
						                    // from both the top and bottom edges. The others use a
						                    // fifth of the height.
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
            		canvas.translate(curleft, curtop);
            		element.layout.draw(canvas);
            		canvas.translate(-curleft, -curtop);                	
                }
                
                // allControls gets every visible textbox; activeControls gets only those with a
                // tap zone.
                allControls.add(element);
                // Uneditable textboxes get a 1x1 zone in hiddenFields and no tap target. The
                // exception is query select modes 101 and 103, where they stay selectable.
                if (uneditable.equals("1") && state.selectMode != 101 && state.selectMode != 103) {
               		HitZone hitzone=new HitZone(fieldName, 1, 1, 1, 1, 901);
                   	hiddenFields.put(fieldName, hitzone);
                   	
                } else {
	                HitZone hitzone=new HitZone(fieldName, left, top, left+fieldWidth, top+fieldHeight, 901);
	                hitZones.put(fieldName, hitzone);
	                activeControls.add(element);
                }
	                
                // Highlight the textbox in query select mode
                if (state.selectMode == 101 || state.selectMode == 103) {
	                if (state.selectedFields.contains(fieldName)) {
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
}
