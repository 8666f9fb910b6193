package com.quanolin.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.widget.Toast;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Draws form elements onto a canvas, maps taps to editors and pickers, and runs form triggers. It
 * is also the Runnable started on a new thread after triggers run. Attribute values for each
 * element are held in shared fields that every draw call overwrites.
 */
public class FormView extends View implements Runnable {

	static Context context;
	private String debugText;
	private Canvas canvas;
	private float offset = 0.0F;
	private int mode = 2;
	/**
	 * Keyed by element name, so redrawing an element replaces its zone.
	 */
	private LinkedHashMap hitZones = new LinkedHashMap<>();
	LinkedHashMap zones = new LinkedHashMap<>();
	/**
	 * Used as a set of names; the values are always null.
	 */
	private LinkedHashMap hiddenFields = new LinkedHashMap<>();
	public int index = 0;
	private ValueMaps currentPage = null;
	FormTemplate form = null;
	private HitZone activeRegion = null;
	private String xStr = null;
	private String yStr = null;
	private String widthStr = null;
	private String heightStr = null;
	private String x_text = null;
	private String fontSize = null;
	private String fontColor = null;
	private String textFormat = null;
	private String radioButton = null;
	private String value = null;
	private String hidden = null;
	private String alignment = null;
	private String graphicType = null;
	private String penWidth = null;
	private String penColor = null;
	private String fillColor = null;
	private String x1 = null;
	private String y1 = null;
	private String x2 = null;
	private String y2 = null;
	private int lineStartX = -1;
	private int lineStartY = -1;
	private int lineEndX = -1;
	private int lineEndY = -1;
	private int left = -1;
	private int top = -1;
	private int fieldWidth = -1;
	private int fieldHeight = -1;
	private int fontSize2 = -1;
	boolean dirty = false;
	private String barcodeValue = "";
	public boolean enabled = false;
	public Vector allControls;
	public Vector activeControls;
	FormState state;
	private FontSet fonts;
	private float scale;
	private Resources resources;

		private void drawElement(Element2 inputElement, String x_elementName)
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
				        
				        if (penColor == null)
				        		penColor = "";
				        
				        if (fillColor == null)
				        		fillColor = "";
				        
				        hidden = (String) inputElement.attributes.get("hidden");
				        
				        if (hidden == null)
				        	hidden = "0";
				        
				        // In nessOnly mode, elements without the ness_ prefix are always shown,
				        // whatever their hidden attribute says.
				        if (state.nessOnly)
							{
								if (!x_elementName.toLowerCase().startsWith("ness_"))
									hidden = "0";				    		
							}
				        
				        // Hidden elements are only recorded by name, with a null value, and get
				        // neither drawing nor a hit zone.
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
			        
						        // A missing graphictype or penwidth throws, and the catch below
						        // drops the element without a hit zone.
						        if (graphicType.equals("Rectangle"))
						        	{
						        		//with a zero pen width and no fill color, the pen color is used as the fill color
						        		
						        		if (penWidth.equals("0") && fillColor.length() == 0 && penColor.length() > 0)
						        			fillColor = penColor;
						        		

						        		//fill it in - only if we're not readonly
						        		if ((fillColor.length() > 0) && (!state.readOnly))
						        			{
						        				// The element's paint is shared between fill and
						        				// border, so style, colour and width are set again
						        				// before each draw.
						        				inputElement.paint.setStyle(Paint.Style.FILL);
						        				// -1 marks a colour that has not been parsed yet;
						        				// the parsed value is then cached on the element. A
						        				// colour that parses to -1 (opaque white) looks
						        				// unset and is parsed again on each draw.
						        				if (inputElement.fillColor == -1)
						        					inputElement.fillColor = AppUtils.parseColor(context, fillColor, 0);
						        				inputElement.paint.setStrokeWidth(0);
						        				inputElement.paint.setColor(inputElement.fillColor);
						        				
						        				canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, inputElement.paint);
						        			}
						        		
						        		
						        		if ((penColor.length() > 0) && (penWidth.length() > 0) && (Integer.parseInt(penWidth) > 0))
								        	{
												inputElement.paint.setStyle(Paint.Style.STROKE);
												if (inputElement.strokeColor == -1)
													inputElement.strokeColor = AppUtils.parseColor(context, penColor, 0);
												
												if (state.readOnly)
													{
														// setColor also resets alpha, so the alpha of 100
														// must come after it. Swapping the two lines would
														// draw the border fully opaque.
														inputElement.paint.setColor(Color.LTGRAY);
														inputElement.paint.setAlpha(100);
													}
												else
													inputElement.paint.setColor(inputElement.strokeColor);
												
												if (inputElement.strokeWidth == -1)
													inputElement.strokeWidth = Float.parseFloat(penWidth);
												
												inputElement.paint.setStrokeWidth(inputElement.strokeWidth);
						
												canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, inputElement.paint);	
								        	}
						        		
						        		// The hit zone is registered even when neither a fill nor
						        		// a border was drawn. Lines never get one.
						        		HitZone zoneRectangle = new HitZone(x_elementName, left, top, left + fieldWidth, top + fieldHeight, 906);
						        		hitZones.put(x_elementName, zoneRectangle);
						        		
						        	}
						        else if (graphicType.equals("Line"))
						        	{

										inputElement.paint.setStyle(Paint.Style.STROKE);
										if (inputElement.strokeColor == -1)
											inputElement.strokeColor = AppUtils.parseColor(context, penColor, 0);				
										
										if (state.readOnly)
											{
												inputElement.paint.setColor(Color.LTGRAY);
												inputElement.paint.setAlpha(100);
											}
										else
											inputElement.paint.setColor(inputElement.strokeColor);
										
										if (inputElement.strokeWidth == -1)
											inputElement.strokeWidth = Float.parseFloat(penWidth);
										
										inputElement.paint.setStrokeWidth(inputElement.strokeWidth);
								        
								        // Line coordinates are parsed once and cached on the
								        // element; -1 means not parsed yet.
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
								        	
								        	// Only the end point is clamped, and only from above,
								        	// with offsets relative to the field origin. For
								        	// example, with width 100 and x2 150 the line ends at
								        	// left + 100.
								        	if (lineEndX > fieldWidth)
								        		lineEndX = fieldWidth;
								        	
								        	if (lineEndY > fieldHeight)
								        		lineEndY = fieldHeight;
								        }
								        
							        	canvas.drawLine(left + lineStartX, top + lineStartY, left + lineEndX, top + lineEndY, inputElement.paint);	
							        
						        	}
						        else if (graphicType.equals("Ellipse"))
						        	{
						        		// Ellipses ignore readOnly, so fill and border are drawn
						        		// in full colour. The pen width is parsed on every draw.
						        		if (fillColor.length() > 0)
						        			{
						        				inputElement.paint.setStyle(Paint.Style.FILL);
						        				if (inputElement.fillColor == -1)
						        					inputElement.fillColor = AppUtils.parseColor(context, fillColor, 0);
						        				inputElement.paint.setColor(inputElement.fillColor);
						        				inputElement.paint.setStrokeWidth(0);	
						        				RectF oval = new RectF(left, top, left + fieldWidth, top + fieldHeight);
						        				canvas.drawOval(oval, inputElement.paint);
						        			}
						        		if ((penColor.length() > 0) && (penWidth.length() > 0) && (Integer.parseInt(penWidth) > 0))
						        			{
						        				inputElement.paint.setStyle(Paint.Style.STROKE);
								        		if (inputElement.strokeColor == -1)
								        			inputElement.strokeColor = AppUtils.parseColor(context, penColor, 0);	
								        		inputElement.paint.setColor(inputElement.strokeColor);
								        		float sw = Float.parseFloat(penWidth);
								        		inputElement.paint.setStrokeWidth(sw);

							        		RectF oval = new RectF(left, top, left + fieldWidth, top + fieldHeight);
							        		canvas.drawOval(oval, inputElement.paint);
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
	    
		private void handleTap(String tag)
	    	{

	    		try	
	    			{
					// Mode 101 toggles the tapped tag in queryValues and then cancels, so no
					// editor opens.
					if (state.queryMode == 101)
						{
							if (state.queryValues.contains(tag))
								{
									AppUtils.log(3, "query action removing: " + tag, context);
									state.queryValues.remove(tag);
								}
							else
								{
									AppUtils.log(3, "query action adding: " + tag, context);
									state.queryValues.add(tag);
								}
								advanceNavigation("[CANCEL]");
					
						}
					else if (state.queryMode == 103 && !state.queryValues.contains(tag))
						{
							// In mode 103 only fields already in queryValues can be edited; any
							// other tap shows this hint and cancels.
							Toast.makeText(context, "Query fields are highlighted in green", Toast.LENGTH_SHORT).show();
							advanceNavigation("[CANCEL]");
						}
					else				
						{
							// Any exception, such as a tag with no entry on the current page, is
							// caught below; it is logged and the tap is ignored.
							Element2 ei = (Element2) currentPage.entriesB.get(tag);							
							String localReadOnly = (String) ei.attributes.get("uneditable");
							
							// A missing or empty uneditable attribute both count as 0.
							if (localReadOnly == null)
								localReadOnly = "0";
							
							if (localReadOnly.equals(""))
								localReadOnly = "0";
							
							String maskParameters = (String) ei.attributes.get("maskparameters");
							
							if (maskParameters == null)
								maskParameters = "";
							
							
							boolean suppressNext = false;
							
							// Uneditable 0 opens the editor only when editFlag is not "1", and 3
							// only when it is. 1, 2 and unknown values always open it. In query
							// mode 103 the suppression is ignored.
							if (localReadOnly.equals("0"))
								{
									if (state.editFlag.equals("1"))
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
									if (!state.editFlag.equals("1"))
										suppressNext = true;
								}
							
							if (suppressNext && state.queryMode != 103)
								{
									advanceNavigation("[CANCEL]");
								}
							else
								{
						    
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
									
									// Checks run in this order: slider, hash, numeric range, free
									// text, then pickers. A name prefix wins over the attributes
									// tested after it.
									if (tag.toLowerCase().startsWith("slider_") || multiline.equals("4"))
										{
											applySlider(tag, ei);
										}
									else if (tag.toLowerCase().startsWith("hash_") || multiline.equals("6"))
										{
											startNoteEditor(tag, localDescription, "", "6", maxlen, maskParameters, "hash1");
										}
									else if ((keyboardType.equals("2") || keyboardType.equals("3")) && (maskParameters.length() == 0) && (pickerName.length() == 0))
										{
											String startValue = AppUtils.resolveValue(context, state, tag, false);
											startRangeDialog(tag, localDescription, startValue, minval, maxval, maskParameters, maxlen, keyboardType.equals("2"));
										}
									else if (pickerName.length() == 0)
										{
											// A pending scanned value is used once. It is cleared
											// before being submitted, so the next tap opens the
											// editor.
											if (this.barcodeValue.length() > 0)
												{
													String localValue = this.barcodeValue;
													this.barcodeValue = "";
													AppUtils.log(3, "abc.1", context);
													if (tag.toLowerCase().startsWith("ness_"))
														{
														}
													advanceNavigation(localValue);
													AppUtils.log(3, "abc.2", context);
												}	
											else
												{
										
													startNoteEditor(tag, localDescription, AppUtils.resolveValue(context, state, tag, false), multiline, maxlen, maskParameters, "a1");
												}
										}
									else
										{
											if (pickerName.toLowerCase().equals("date"))
												{
													startKeyboardDateDialog(tag, localDescription, minval, maxval, AppUtils.resolveValue(context, state, tag, false), false, false, false);
												}	
											else if (pickerName.toLowerCase().equals("dateu"))
												{
													startKeyboardDateDialog(tag, localDescription, minval, maxval, AppUtils.resolveValue(context, state, tag, false), false, false, false);
												}	
											else if (pickerName.toLowerCase().equals("dateunk") || pickerName.toLowerCase().equals("datee") || pickerName.toLowerCase().equals("dateunkvar") || pickerName.toLowerCase().equals("dateunkday") )
												{
													// dateunk and datee open with unknown enabled but
													// with neither extra option.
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
													startKeyboardDateDialog(tag, localDescription, minval, maxval, AppUtils.resolveValue(context, state, tag, false), true, enableunknownvariable, enableunknownday);
												}
											else if (pickerName.toLowerCase().contains("time"))
												{
													// Any picker name containing "time" lands here,
													// after the exact date names are checked. A name
													// containing "timer" also sets timerRequired.
													boolean timerRequired = false;	
													
													if (pickerName.toLowerCase().contains("timer"))
														timerRequired = true;
													
													startKeyboardTimeDialog(tag, localDescription, minval, maxval, AppUtils.resolveValue(context, state, tag, false), timerRequired);
												}
											else
												{
		
													if (form.pickers.containsKey(pickerName))
														{
															FormData ftPickerList = (FormData) form.pickers.get(pickerName);
		
															String usePicker = null;
															
															// A non-empty name on the picker entry redirects to
															// another picker. That name must itself exist in
															// form.pickers, or nothing opens.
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
										
																	int columnCount = ((FormData) form.pickers.get(usePicker)).labels.size();
																	// Only single-column pickers open a picker dialog;
																	// wider ones fall back to plain text entry.
																	if (columnCount == 1)
																		{
																			startBasicPicker(tag, localDescription, usePicker, "");
																		}
																	else
																		{
																			AppUtils.log(3, "y.exception with picker: " + pickerName + ", pickercolumncount: " + columnCount, context);
																			startNoteEditor(tag, localDescription, AppUtils.resolveValue(context, state, tag, false), "", "", "", "b");
																		}
																}
															
														}
													else
														{
															
															String customPickerList = null;
										
															// Names containing "-|-" are resolved into a list;
															// any other unknown name is passed on as the list
															// itself.
															if (pickerName.contains("-|-"))
																{
																	AppUtils.log(3, "custompickerlist a", context);
																	customPickerList = AppUtils.resolvePickerList(context, pickerName, state, false, form, currentPage);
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
																	// After the toast, an empty list still opens a
																	// picker, using the literal list "null".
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
				    	// The form is redrawn with the signature hidden before the draw dialog
				    	// opens.
				    	drawBasicForm(context, description, "StartDrawZoneOverlay", true, signatureVisible, false, false);
				    	
		    			KeyboardDrawDialog ndd = new KeyboardDrawDialog(context, localDescription, new DrawZoneListener(this), state, state.multiEntry, 1, 1, null, false, true);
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
		 * Returns null when evaluation throws or when jsStr is shorter than three characters.
		 */
		private String executeRawJs(String jsStr, String id)
			{
			
	    			String jsr = null;
			
	    			try
		    			{
			                
			                // Drops the three-character prefix and turns &#34; and &#39; back into
			                // quotes; other entities are left as they are. For example,
			                // XXXf(&#34;a&#34;) evaluates f("a").
			                String adjusted = jsStr.substring(3).replace("&#34;", "\"").replace("&#39;", "'");
			                
			                
			                jsr = JsEvaluator.evaluate(adjusted);
		                
		    			} catch (Exception e)
		    				{
		    					AppUtils.log(3, "EXCEPTION.executerawjs: " + e.toString(), context);
		    					AppUtils.log(3, "EXCEPTION.jsstr: " + jsStr, context);
		    					e.printStackTrace();
		    				}

		    			return jsr;
			}

		private void processTriggers(boolean thoroughExecution)
	    	{

    			AppUtils.log(3, "STARTING: FullyEncapsulatedTriggerProcessor", context);

    			try
    				{
		    			boolean needToContinue = true;
		    		
		    			AppUtils.log(3, "XTRIGGER_START: " + state.startTrigger, context);
		    			AppUtils.log(3, "XTRIGGER_FIELD: "+ state.fieldTrigger, context);
		    			AppUtils.log(3, "XTRIGGER_PAGE: "+ state.pageTrigger, context);
		    			AppUtils.log(3, "XTRIGGER_COMPLETE: "+ state.completeTrigger, context);
		    	
		    	        // Relevance is recalculated before iterating, so the loop sees the current
		    	        // trigger set.
		    	        form.calculateRelevantTriggers();   
		    	        
		    	        long startTime = SystemClock.uptimeMillis();
		    		
			    	// Triggers run in map order, and the loop stops after the first processTrigger
			    	// that returns false. Types other than START, FIELD, PAGE and COMPLETE are
			    	// passed over.
			    	for(Iterator triggerIterator = form.triggers.entrySet().iterator(); triggerIterator.hasNext() && (needToContinue);) {
			            Map.Entry e = (Map.Entry)triggerIterator.next();
			            Trigger trigger = (Trigger) e.getValue();
			                           
			            Element2 element = null;
			            
			            boolean zzzddf7Mode = false;			            
			            String triggerId = e.getKey().toString();
			            
			            if (state.formName.toLowerCase().startsWith("zzzddf7"))
			            	{
			            		zzzddf7Mode = true;
			            	}
			            
			            boolean triggerAllowed = true;

			            if (zzzddf7Mode)
			            	{
			            	
			            		triggerAllowed = false;			
			            		
			            		String testStr = "||";
			            		
			            		// The allow list is pipe-delimited, and an id passes only when
			            		// "|id|" occurs in it, so a prefix of an id does not match.
			            		if (testStr.contains("|" + triggerId + "|"))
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
					            
					            if (triggerType.equals("START")) 
					            	{
			            
						            	if (state.startTrigger)
						            		{        		
									            // State is reset before each START, PAGE and
									            // COMPLETE trigger, but not before FIELD triggers.
									            resetState();
									            
									        	needToContinue = processTrigger(trigger, triggerId, false, thoroughExecution);
						            		}
					            		
									    
					            	} 
					            else if (triggerType.equals("FIELD")) 
					            	{
					            
						            	//check to see if it's the field we are navigating FROM
						        	    if (activeRegion != null)
						        	    	{
						        	    		
							            	if (state.fieldTrigger)
							            		{
										    		    // The element looked up is the one for activeRegion,
										    		    // so FIELD triggers fire for the field being
										    		    // navigated from.
										    		    element = (Element2) currentPage.entriesB.get(activeRegion.id);
										    		    
										    			if (element != null)
										    			{
										    			    String radioButton = (String) element.attributes.get("radiobutton");
										    			    
										    			    if (radioButton == null)
										    			    	radioButton = "";
										    		    
									    					long fieldStartTime = SystemClock.uptimeMillis();
									    					
									    					if (element.triggerIds.contains(triggerId))
											    			{        
									    					
									    					  needToContinue = processTrigger(trigger, triggerId, false, thoroughExecution);
									    					  
											    			}
											    			else if (radioButton.length() > 0)
											    			{
													            //this field doesn't know if it is related to the trigger,
													    		//but maybe the radiobutton connection does
													    		
													    		if (currentPage.entriesB.get(radioButton) == null)
													    			{
													    			boolean foundValue = false;
													    			
													    			//try other pages also
												    	        	  	int pageCount = 0;
	
												    		            // When the group element is not on this page, every
												    		            // page holding it is searched, so the trigger can
												    		            // run once for each such page.
												    		            for (Iterator pageIterator = form.pages.entrySet().iterator(); pageIterator.hasNext();)
												    		            	{
												    		            		pageCount++;
												    		            		  Map.Entry me = (Map.Entry)pageIterator.next();
													    		  							
												    		            		ValueMaps altFt = (ValueMaps) me.getValue();
												    		            	
												    		            		if (altFt.entriesB.containsKey(radioButton))
													            					{
												    		            				foundValue = true;
												    		            				Element2 altElement = (Element2) altFt.entriesB.get(radioButton);
												    		            				
												    		            				if (altElement.triggerIds.contains(triggerId))
												    		            					needToContinue = processTrigger(trigger, triggerId, false, thoroughExecution);
													            					}
												    		            	}
													    			}
													    		    else
													    		    	{
													    		    		Element2 element2 = (Element2) currentPage.entriesB.get(radioButton);
													    		    		
																			if (element2.triggerIds.contains(triggerId))
																    			{       
																				needToContinue = processTrigger(trigger, triggerId, false, thoroughExecution);
																    			}	
													    		    	}
								    		    			}//radiobutton.length check
												    				
									    				long fieldEndTime = SystemClock.uptimeMillis();
									    				long diffValue = fieldEndTime - fieldStartTime;
									    				// Only field triggers taking over 100 ms are logged.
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
									            
														needToContinue = processTrigger(trigger, triggerId, false, thoroughExecution);
						            		}
					            		
									    
					            	} 
					            else if (triggerType.equals("COMPLETE")) 
					            	{
					            
						            	if (state.completeTrigger)
						            		{        		
									            resetState();
									            
													needToContinue = processTrigger(trigger, triggerId, false, thoroughExecution);
						            		}
					            		
									    
					            	} 
			            	}//allowed to continue

			        }
			    	
	    			AppUtils.log(3, "ALL TRIGGER TIME: " + (SystemClock.uptimeMillis() - startTime), context);
		    			
		    			//start the background work only if no survey is pending
		    			if (state.pendingSurvey.length() <= 0)
		    			{
			    				index++;
			    				
			    				(new Thread(this)).start();
		    			}
	    			} catch (Exception e)
    				{
    					AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
    					e.printStackTrace();
    				}	
		    	    } 
	    
	
		private void drawLabel(Element2 inputElement, String x_elementName)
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
					
					// Same nessOnly rule as for graphics.
					if (state.nessOnly)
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
							// Any geometry or font size read from the attributes instead of an
							// override drops the cached layout, so the layout is rebuilt on every
							// draw. The layout is reused only when x, y, width, height and font
							// size are all overridden.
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
									// Attribute widths get 4 extra pixels for both the layout and
									// the hit zone, while an override width is used as given. For
									// example, a width of 120 gives a 124-pixel layout.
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
									inputElement.fontColorOverride = AppUtils.parseColor(context, fontColor, Color.BLACK);
									
									if (inputElement.layout != null)
				        				inputElement.layout = null;									
								}
						
							x_text = AppUtils.processText(context, x_text, false);
							x_text = AppUtils.applyFormat(context, x_text, textFormat);
							
						    // These patterns are literal backslash escapes, not control
						    // characters. "\r\n" is replaced first so that a pair becomes one <br>
						    // rather than two. For example, the text a\r\nb becomes a<br>b.
						    x_text = x_text.replace("\\r\\n", "<br>");							
						    x_text = x_text.replace("\\n", "<br>");
						    x_text = x_text.replace("\\r", "<br>");							    
		
							if (inputElement.layout == null)
								{ 
				
									// Text starting with "<Last" is escaped so fromHtml shows it
									// as text rather than a tag. This happens only when a layout
									// is built.
									if (x_text.startsWith("<Last"))
										x_text = x_text.replace("<", "&lt;");
									
									inputElement.textPaint.setColor(inputElement.fontColorOverride);
									inputElement.textPaint.setTypeface(fonts.typeface);		
									inputElement.textPaint.setTextSize(Float.parseFloat(fontSize));
									
									
									if (alignment.equals("1"))
										inputElement.layout = new StaticLayout(Html.fromHtml(x_text), inputElement.textPaint, fieldWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0, false);
									else if (alignment.equals("2"))
										inputElement.layout = new StaticLayout(Html.fromHtml(x_text), inputElement.textPaint, fieldWidth, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0, false);
									else
										inputElement.layout = new StaticLayout(Html.fromHtml(x_text), inputElement.textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
								}
		
							// In readOnly mode, the text of labels outside radio groups is
							// appended to debugText with bold, underline and italic tags removed.
							// debugText must be non-null here, or the catch skips drawing the
							// label.
							if (state.readOnly && radioButton.length() == 0)
								{
									String shieldedText = x_text.replace("<b>",  "").replace("</b>", "").replace("<u>", "").replace("</u>", "").replace("<i>", "").replace("</i>", "");
									String addedLabel = "Label: " + shieldedText;
									
									if (debugText.length() == 0)
										debugText = addedLabel + "\n";
									else
										debugText = debugText + "\n" + addedLabel + "\n";
								}		
							
		
							// The canvas is moved to the field origin for the layout and moved
							// back so that later elements draw at their own coordinates.
							canvas.translate(left, top);
							inputElement.layout.draw(canvas);
							canvas.translate(-left, -top);
		
							// Every drawn label goes into allControls; only radio group members
							// also go into activeControls.
							allControls.add(inputElement);
		
							if (x_elementName.toLowerCase().equals("textlabel_4"))
								{
									AppUtils.log(3, "reltrig size: " + inputElement.triggerIds.size() + ", raidubutton: " + radioButton, context);
								}							
							
							// Labels get a hit zone only when they carry triggers or a radiobutton
							// attribute. They use kind 902, whereas graphics use 906.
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

}
