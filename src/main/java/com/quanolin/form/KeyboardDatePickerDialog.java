/*
 * Builds a date-entry dialog entirely in code and reports the result through listeners that get
 * the dialog. In one mode it has a plain date picker limited by resolved min and max bounds, and
 * it restores a year-month-day initial date. In the other mode (allowUnknowns) the picker has no
 * limits and gets a change listener. Checkboxes can then mark the month, day or year unknown, and
 * a result line shows MM/DD/YYYY with underscores in place of unknown parts. The constructor trims
 * the value and bounds. onCreate reads the public fields (title, description, initialDate,
 * dialogWidth), so they must be set before the dialog is shown. onAttachedToWindow turns on the
 * result refresh that the checkbox listeners trigger. isDateValid and isSmartUnknownValid check a
 * MM/DD/YYYY string against the bounds and the current date from settings.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

public class KeyboardDatePickerDialog extends Dialog implements Runnable {
	/**
	 * Holds the constructor's value cut at the first space, e.g. "2020-01-05 10:00" becomes
	 * "2020-01-05"; a value without a space is kept whole.
	 */
	private String dateValue="null";
	/**
	 * Base width in pixels for the panel, the button row and the unknowns and result blocks; each
	 * uses dialogWidth*widthPercent/100.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;

	public String title = "dialog title";
	public String description = "dialog desc";
	private int reservedJ = 0;
	private int reservedK = 0;
	private int reservedL = 0;
	private int reservedM = 0;
	public boolean showClearButton = false;
	/**
	 * Bound expressions for AppUtils.resolveDateExpression, whose result is split on '-' as year,
	 * month, day; empty means no bound on that side.
	 */
	private String minDate="";
	private String maxDate="";
	/**
	 * Read in two formats: MM/DD/YYYY with possible non-numeric parts when allowUnknowns is set,
	 * otherwise year-month-day split on '-'.
	 */
	public String initialDate="";
	private String referenceFieldName="";
	boolean allowUnknowns=false;
	
	/**
	 * Stays false until onAttachedToWindow, so updateUnknownDisplay does nothing before the picker
	 * and checkbox views are in the window.
	 */
	private boolean unknownsShown=false;
	
	boolean hideUnknownsOption=false;
	private boolean hideUnknownBoxes=false;
	
		
	Context context;
	TextResultListener2 callback;
	/**
	 * Supplies wideLayout, colors, questionType and, through AppUtils.getDateString, the current
	 * date used by isSmartUnknownValid.
	 */
	private FormState settings;
	
		
	@Override
	public void run() {
	
	}
	
	/**
	 * Only stores and normalizes arguments; no views exist until onCreate.
	 */
	public KeyboardDatePickerDialog(Context context, String value,
			TextResultListener2 textResultListener, boolean clearable,
			FormState settings, String minval, String maxval, 
			String referenceField, boolean unknownsAllowed, boolean hideUnknownsOption, boolean hideUnknownBoxes) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		dateValue = value;
		
		// Without this cut, a value carrying a time part would keep it.
		if (dateValue.contains(" "))
		{
			dateValue = dateValue.substring(0,dateValue.indexOf(" ")).trim();			
		}
		
		showClearButton = clearable;
		callback = textResultListener;
		minDate=minval;
		maxDate=maxval;
		
		//unknown year drops the limit, unknown month or day becomes "01":
		if (minDate.contains("____"))
		{
			minDate="";
		}
		else if (minDate.contains("__"))
		{			
			minDate=minDate.replace("__", "01");
		}
		
		if (maxDate.contains("____"))
		{
			maxDate="";
		}
		else if (maxDate.contains("__"))
		{
			maxDate=maxDate.replace("__", "01");
		}
		
		referenceFieldName=referenceField;
		this.settings = settings;
		
		// Chooses between the unknowns layout and the limited picker in onCreate, and enables the
		// result refresh in onAttachedToWindow.
		allowUnknowns = unknownsAllowed;
		
		this.hideUnknownsOption=hideUnknownsOption;
		this.hideUnknownBoxes=hideUnknownBoxes;
	}

	/**
	 * Rebuilds the result text from the picker and the three checkboxes, putting "__" for an
	 * unknown month or day and "____" for an unknown year. For example, picker 11/25/2021 with
	 * only the day box checked gives "11/__/2021". Month and day go through AppUtils.padTwoDigits.
	 * Called on attach and by the checkbox click listeners.
	 */
	final void updateUnknownDisplay()
	{
		AppUtils.log(3,  "STARTING: UpdateUIForUnknownBranch", context);
	
		try
		{
			if (!unknownsShown)
			{
				//do nothing
			}
			else
			{
				//get state of ui:
				DatePicker picker = findViewById(999);
				// DatePicker months are zero-based, so 0 (January) becomes 1.
				int month=picker.getMonth() + 1;
				int day=picker.getDayOfMonth();
				int year=picker.getYear();
				
				// IDs 4441-4443 and 4444 must match the ones set in onCreate; a mismatch returns
				// null and the cast or call throws into the catch below.
				boolean monthUnknown=((CheckBox)findViewById(4441)).isChecked();
				boolean dayUnknown=((CheckBox)findViewById(4442)).isChecked();
				boolean yearUnknown=((CheckBox)findViewById(4443)).isChecked();
			
				String withMonth = "";
				String withDay = "";
				String result = "";
				if (monthUnknown){
					withMonth="__/";
				}else{
					withMonth=AppUtils.padTwoDigits(String.valueOf(month)) + "/";
				}
				
				if (dayUnknown){
					withDay=withMonth + "__/";
				}else{
					withDay=withMonth + AppUtils.padTwoDigits(String.valueOf(day)) + "/";
				}
				
				if (yearUnknown){
					result=withDay + "____";
				}else{
					result=withDay + String.valueOf(year);
				}
				
							
				TextView resultView = findViewById(4444);
				
				resultView.setText(Html.fromHtml("<big><b>" + result + "</b></big>"));
			}
		}
		catch (Exception e3)
		{
			AppUtils.log(3, "EXCEPTION.UpdateUIForUnknownBranch: " + e3.toString(), context);
			e3.printStackTrace();
		}
	}
	
	/**
	 * value is MM/DD/YYYY and any part may be underscores. A bound of 0 means no limit. Each
	 * unknown part passes without checking the smaller parts: an unknown year skips every check,
	 * and an unknown month passes once the year is in range.
	 */
	public boolean isDateValid(String value)
	{
		AppUtils.log(3, "STARTING: DateWithPossibleUnknownsIsStillValid, testval: " + value, context);
		
		try
		{
			//parse value:
			String monthText=value.split("/")[0];
			String dayText=value.split("/")[1];
			String yearText=value.split("/")[2];
			
			AppUtils.log(3, "testm: " + monthText + ", testd: " + dayText + ", testy: " + yearText, context);
			
			int minYear=0;
			int minMonth=0;
			int minDay=0;
			int maxYear=0;
			int maxMonth=0;
			int maxDay=0;
			String resolvedMin="";
			String resolvedMax="";
			try
			{
			
				// Each bound is parsed only when present, so a missing side keeps its zeros and is
				// not checked.
				if (minDate.length()>0)
				{
					resolvedMin = AppUtils.resolveDateExpression(context, minDate, "keyboarddatepicker.minval");
					String minYearText=resolvedMin.split("-")[0].trim();					
					String minMonthText=resolvedMin.split("-")[1].trim();
					String minDayText=resolvedMin.split("-")[2].trim();
					
					minYear=Integer.parseInt(minYearText);
					minMonth=Integer.parseInt(minMonthText);
					minDay=Integer.parseInt(minDayText);						
				}
				
				if (maxDate.length()>0)
				{
					resolvedMax = AppUtils.resolveDateExpression(context, maxDate, "keyboarddatepicker.maxval");
					String maxYearText=resolvedMax.split("-")[0].trim();					
					String maxMonthText=resolvedMax.split("-")[1].trim();
					String maxDayText=resolvedMax.split("-")[2].trim();
					
					maxYear=Integer.parseInt(maxYearText);
					maxMonth=Integer.parseInt(maxMonthText);
					maxDay=Integer.parseInt(maxDayText);										
				}						
			}
			catch (Exception eminmax)
			{
				AppUtils.log(3, "EXCEPTION.DATEUNK min/max check branch error, allowing passthru, minval: " + minDate + ", maxval: " + maxDate, context);
				minYear=0;
				minMonth=0;
				minDay=0;
				maxYear=0;
				maxMonth=0;
				maxDay=0;						
			}
			
			AppUtils.log(3, "testyear: " + yearText + ", minyear: " + minYear + ", maxyear: " + maxYear, context);
			AppUtils.log(3, "testmon: " + monthText + ", minmon: " + minMonth + ", maxmon: " + maxMonth, context);
					
				if (yearText.startsWith("_"))
				{
					//year is totally unknown, passthru
					AppUtils.log(3, "return A", context);
					return true;
				}
				else if (minYear>0)
				{
					//year is earlier than minimum year, return false
					if (Integer.parseInt(yearText) < minYear)
					{
						AppUtils.log(3, "return B", context);
						return false;
					}
	
				}
				
				if (maxYear>0)
				{
					//year is later than maximum year, return false
					if (Integer.parseInt(yearText) > maxYear)
					{
						AppUtils.log(3, "return C", context);
						return false;	
					}
				}
			

				if (monthText.startsWith("_"))
				{
					//month is totally unknown and year is fully represented, passthru
					AppUtils.log(3, "return D", context);
					return true;
				}
				else if (minMonth>0)
				{
					//testmonth is known, compared with min month:
					if (Integer.parseInt(monthText)+(Integer.parseInt(yearText)*12) < minMonth+(minYear*12))
					{
						AppUtils.log(3, "return E", context);
						return false;
					}
				}
				
				if (maxMonth>0)
				{
					//testmonth is known, compared with max month:
					int monthTick=Integer.parseInt(monthText)+(Integer.parseInt(yearText)*12);
					int maxMonthTick=maxMonth+(maxYear*12);
					
					AppUtils.log(3, "testmonthtick: " + monthTick + ", maxmonthtick: " + maxMonthTick, context);
					
					if (monthTick > maxMonthTick)
					{
						AppUtils.log(3, "return F", context);
						return false;
					}
				}
				
				// Day checks are reached only when year and month are both known.
				if (dayText.startsWith("_"))
				{
					//day is totally unknown and month/year is fully represented, passthru
					AppUtils.log(3, "return G", context);
					return true;
				}
				else if (minDay>0)
				{
					//test day is known, compare the full dates:
					String fullDate=yearText + "-" + monthText + "-" + dayText;
					
					
					// Compares whole dates as text from AppUtils.normalizeDate, so the order
					// relies on that method producing strings whose text order matches date order.
					if (AppUtils.normalizeDate(context, fullDate).compareTo(AppUtils.normalizeDate(context, resolvedMin)) < 0)
					{
						AppUtils.log(3, "return H", context);
						return false;
					}
					
				}
				
				if (maxDay>0)
				{
					//test day is known, compare the full dates:
					String fullDate=yearText + "-" + monthText + "-" + dayText;
					
					
					if (AppUtils.normalizeDate(context, fullDate).compareTo(AppUtils.normalizeDate(context, resolvedMax)) > 0)
					{
						AppUtils.log(3, "return I, test: " + yearText + "-" + monthText + "-" + dayText + ", max: " + resolvedMax, context);
						return false;
					}					
				}
				
				return true;
		}
		catch (Exception e3)
		{
			AppUtils.log(3, "EXCEPTION.DateWithPossibleUnknownsIsStillValid: " + e3.toString(), context);
			e3.printStackTrace();
			
			// Every failure, including a malformed value, accepts the value.
			return true; //on error, allow the date change
		}
	}
	
	
	/**
	 * Returns false with a Toast when the year equals the current year but the month is unknown,
	 * or when year and month both equal the current ones but the day is unknown. Every other case,
	 * including errors, returns true. The comparisons are exact string matches, so "3" and "03"
	 * count as different months.
	 */
	public boolean isSmartUnknownValid(String value)
	{
		AppUtils.log(3, "STARTING: SmartUnknownValidCheck, testval: " + value, context);
	
		try
		{
			//parse value:
			String monthText=value.split("/")[0];
			String dayText=value.split("/")[1];
			String yearText=value.split("/")[2];
			
			AppUtils.log(3, "testm: " + monthText + ", testd: " + dayText + ", testy: " + yearText, context);
			
			//get current year and month from the settings' current date:
			String currentDate=AppUtils.getDateString(settings, 0, false, false);			
			String currentYear=currentDate.split("-")[0];
			String currentMonth=currentDate.split("-")[1];
			
			if (yearText.equals(currentYear))
			{
				if (monthText.contains("_"))
				{
					Toast.makeText(context, "Current year requires a specific month", Toast.LENGTH_LONG).show();
					return false;
				}
				else
				{
					if (monthText.equals(currentMonth))
					{
						if (dayText.contains("_"))
						{
							Toast.makeText(context, "Current year and current month requires a specific day", Toast.LENGTH_LONG).show();
							return false;
						}
					}
				}
			}
		}
		catch (Exception e3)
		{
			AppUtils.log(3, "EXCEPTION.SmartUnknownValidCheck: " + e3.toString(), context);
			e3.printStackTrace();
		}	
		
		return true;
	}
	
	/**
	 * Turns on the result refresh once the dialog is attached. The first call replaces the
	 * "01/01/2000" placeholder set in onCreate with the picker and checkbox state.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		AppUtils.log(3, "STARTING: onAttachedToWindow", context);
		
		try
		{
			if (allowUnknowns)
			{
				unknownsShown=true;
				updateUnknownDisplay();
			}
		}
		catch (Exception e2)
		{
			AppUtils.log(3, "EXCEPTION.onAttachedToWindow: " + e2.toString(), context);
			e2.printStackTrace();		
		}
	}
	
	/**
	 * Builds the view tree inside a ScrollView: title bar, optional description, picker, optional
	 * unknown checkboxes with a result line, and the button row.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int widthPercent=50;
		// widthPercent is a percentage of dialogWidth. With 400, a wide layout gives 400*95/100 = 380
		// and a normal layout gives 200.
		if (settings.wideLayout)
		{
			widthPercent=(int) (50*1.9);
		}
		else
		{
			widthPercent=50;
		}
		
		LinearLayout panel=new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*widthPercent/100,LayoutParams.WRAP_CONTENT));
		panel.setBackgroundColor(settings.backgroundColor);
				
		try{
			// Must come before setContentView, which Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			panel.addView(AppUtils.createTitleBar(context, settings, title, dialogWidth, widthPercent, false,false));
									
			//empty row:
			panel.addView(AppUtils.createSpacer(context, 10, 10));

			if (description.length()>0)
			{
				//description row:
				LinearLayout descriptionRow = new LinearLayout(context);
				descriptionRow.setPadding(10, 5, 10, 5);
				descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
				descriptionRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));       
				TextView descriptionText = new TextView(context);
				descriptionText.setGravity(Gravity.LEFT);
				descriptionText.setTextColor(settings.textColor);
				
				// The description is inserted as HTML, so markup in it is rendered.
				descriptionText.setText(Html.fromHtml("<big>" + description + "</big>"));
						       
				descriptionRow.addView(descriptionText);
				panel.addView(descriptionRow);

				//empty row:
				panel.addView(AppUtils.createSpacer(context, 10, 10));
			
				//empty row:
				panel.addView(AppUtils.createSpacer(context, 10, 10));
			}
				
			LinearLayout pickerRow;
				
				DatePicker picker;
				// Set to 1 when the matching part of initialDate is not numeric; they only
				// pre-check the checkboxes below.
				int monthUnknown=0;
				int dayUnknown=0;
				int yearUnknown=0;
				
				pickerRow = new LinearLayout(context);
				pickerRow.setGravity(Gravity.CENTER);
				
				picker = new DatePicker(context);
				picker.setId(999);
				
				if (allowUnknowns)
				{				
					//initial date is MM/DD/YYYY, any part may be unknown:
					Calendar cal = Calendar.getInstance(TimeZone.getDefault());
					int currYear = cal.get(Calendar.YEAR);
					int currMonth = cal.get(Calendar.MONTH);
					int currDay = cal.get(Calendar.DAY_OF_MONTH);
					
					// A value containing '/' but with fewer than three parts throws on the index
					// and ends in the outer catch, so the dialog gets no content.
					if (initialDate.length()>0 && initialDate.contains("/"))
					{
						String initialm=initialDate.split("/")[0];
						String initiald=initialDate.split("/")[1];
						String initialy=initialDate.split("/")[2];
						
						if (AppUtils.isNumeric(initialm))
						{
							monthUnknown=0;
							// Converts from 1-based text to the zero-based Calendar month.
							currMonth=Integer.parseInt(initialm)-1; //month needs to be reduced for calendar object
						}
						else
						{
							monthUnknown=1;						
						}
						
						if (AppUtils.isNumeric(initiald))
						{
							dayUnknown=0;
							currDay=Integer.parseInt(initiald);
						}
						else
						{
							dayUnknown=1;						
						}
						
						if (AppUtils.isNumeric(initialy))
						{
							yearUnknown=0;
							currYear=Integer.parseInt(initialy);
						}
						else
						{
							yearUnknown=1;						
						}					
					}												
						
					// Only this branch registers a date-change listener.
					picker.init(currYear, currMonth, currDay, new DateChangeListener(this));
					
				}
				
				if (!allowUnknowns)
				{
					try
					{
						if (minDate.length()>0)
						{
							String resolvedMin = AppUtils.resolveDateExpression(context, minDate, "keyboarddatepicker.minval");
							String minYearText=resolvedMin.split("-")[0].trim();					
							String minMonthText=resolvedMin.split("-")[1].trim();
							String minDayText=resolvedMin.split("-")[2].trim();
							
							int minYear=Integer.parseInt(minYearText);
							int minMonth=Integer.parseInt(minMonthText) - 1; //reduce month number by 1 because calendar is zero based
							int minDay=Integer.parseInt(minDayText);
							
							Calendar cal = Calendar.getInstance();
							// The min is set to 00:01 and the max (below) to 23:59, so both
							// boundary days stay selectable.
							cal.set(minYear, minMonth, minDay, 0, 1);
							
							if (settings.questionType == 103 || settings.questionType == 101 )
							{
								//types 103 and 101 get no minimum date
							}
							else
							{
								picker.setMinDate(cal.getTimeInMillis());
							}
							
						}
						
						if (maxDate.length()>0)
						{
							String resolvedMax = AppUtils.resolveDateExpression(context, maxDate, "keyboarddatepicker.maxval");
							String maxYearText=resolvedMax.split("-")[0].trim();					
							String maxMonthText=resolvedMax.split("-")[1].trim();
							String maxDayText=resolvedMax.split("-")[2].trim();
							
							int maxYear=Integer.parseInt(maxYearText);
							int maxMonth=Integer.parseInt(maxMonthText) - 1; //reduce month number by 1 because calendar is zero based
							int maxDay=Integer.parseInt(maxDayText);
							
							Calendar cal = Calendar.getInstance();
							cal.set(maxYear, maxMonth, maxDay, 23, 59);
							
							if (settings.questionType == 103 || settings.questionType == 101 )
							{
								//types 103 and 101 get no maximum date
							}
							else
							{
								picker.setMaxDate(cal.getTimeInMillis());
							}
						}
					}
					catch (Exception emaxmin)
					{
						AppUtils.log(3, "EXCEPTION IN datepicker loader, minval: " + minDate + ", maxval: " + maxDate + ", reference_fieldname: " + referenceFieldName, context);
				
					}
					
					try
					{
						//restore answer
						
						if (initialDate.length()<10)
						{
							//do nothing, not a valid date format
						}
						else if (initialDate.split("-").length < 3)
						{
							//do nothing, not a valid date format
						}
						else
						{
							String initialy=initialDate.split("-")[0];
							String initialm=initialDate.split("-")[1];
							String initiald=initialDate.split("-")[2];
							
							if (!AppUtils.isNumeric(initialy) || !AppUtils.isNumeric(initialm) || !AppUtils.isNumeric(initiald))
							{
								//do nothing, not a valid date format
							}
							else
							{
								picker.updateDate(Integer.parseInt(initialy), Integer.parseInt(initialm) - 1, Integer.parseInt(initiald));
							}					
						}
					}
					catch (Exception readYMD)
					{
						AppUtils.log(3, "EXCEPTION IN datepicker restore ans", context);
					}
				}
				
				// The picker is added directly to the panel with ID 999, which
				// updateUnknownDisplay reads.
				panel.addView(picker);
				
				panel.addView(pickerRow);

				//empty row:
				panel.addView(AppUtils.createSpacer(context, 20, 20));
				
				if (allowUnknowns)
				{
					//add checkbox rows for marking unknown parts:
					LinearLayout unknownsBlock=AppUtils.createLayout(context, "vert", dialogWidth*widthPercent/100, 0, Gravity.CENTER, 0, 0);
					
					LinearLayout unknownsRow=AppUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
					
					LinearLayout boxColumn=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);					
					LinearLayout checkBoxCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					
					CheckBox checkBox;
					checkBox=new CheckBox(context);
					// Pre-checks the box when the matching part of initialDate was non-numeric.
					if (monthUnknown!=0){checkBox.setChecked(true);}
					checkBox.setGravity(Gravity.CENTER);
					checkBox.setText("");
					checkBox.setOnClickListener(new UnknownMonthClickListener(this));
					// Changing this ID requires the same change in updateUnknownDisplay.
					checkBox.setId(4441);
					checkBoxCell.addView(checkBox);				
					boxColumn.addView(checkBoxCell);
					
					LinearLayout labelCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					TextView label = new TextView(context);
					
					label.setGravity(Gravity.CENTER);
					
					label.setText(Html.fromHtml("<b>Unknown<br>Month</b>"));
					labelCell.addView(label);
					
					boxColumn.addView(labelCell);
					// INVISIBLE hides the month column but keeps its space, so the day column
					// stays centered.
					if (hideUnknownBoxes){boxColumn.setVisibility(View.INVISIBLE);}
					unknownsRow.addView(boxColumn);
												
					unknownsRow.addView(AppUtils.createSpacer(context, 25, 25));
					
					boxColumn=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);					
					checkBoxCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					
					checkBox=new CheckBox(context);
					if (dayUnknown!=0){checkBox.setChecked(true);}
					checkBox.setGravity(Gravity.CENTER);
					checkBox.setText("");
					checkBox.setOnClickListener(new UnknownDayClickListener(this));
					checkBox.setId(4442);
					checkBoxCell.addView(checkBox);				
					boxColumn.addView(checkBoxCell);
					
					labelCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					label = new TextView(context);
					
					label.setGravity(Gravity.CENTER);
					
					label.setText(Html.fromHtml("<b>Unknown<br>Day</b>"));
					labelCell.addView(label);
					
					boxColumn.addView(labelCell);
					
					// The day column is added without the hideUnknownBoxes check, so it always
					// stays visible.
					unknownsRow.addView(boxColumn);
					
					unknownsRow.addView(AppUtils.createSpacer(context, 25, 25));
										
					boxColumn=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);					
					checkBoxCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					
					checkBox=new CheckBox(context);
					if (yearUnknown!=0){checkBox.setChecked(true);}
					checkBox.setGravity(Gravity.CENTER);
					checkBox.setText("");
					checkBox.setOnClickListener(new UnknownYearClickListener(this));
					checkBox.setId(4443);
					checkBoxCell.addView(checkBox);				
					boxColumn.addView(checkBoxCell);
					
					labelCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					label = new TextView(context);
					
					label.setGravity(Gravity.CENTER);
					
					label.setText(Html.fromHtml("<b>Unknown<br>Year</b>"));
					labelCell.addView(label);
					
					boxColumn.addView(labelCell);
					// Same hiding as the month column.
					if (hideUnknownBoxes){boxColumn.setVisibility(View.INVISIBLE);}
					unknownsRow.addView(boxColumn);
					
					unknownsBlock.addView(unknownsRow);
													
					panel.addView(unknownsBlock);
			
					//empty row:
					panel.addView(AppUtils.createSpacer(context, 60, 60));
					
					//add result row:
					LinearLayout resultBlock=AppUtils.createLayout(context, "vert", dialogWidth*widthPercent/100, 0, Gravity.CENTER, 0, 0);
					
					LinearLayout resultColumn=AppUtils.createLayout(context, "vert", 0, 0, Gravity.LEFT, 0, 0);
					
					LinearLayout resultLabelCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.LEFT, 0, 0);
					
					TextView resultLabel = new TextView(context);
					
					resultLabel.setText(Html.fromHtml("<big>Result:</big>"));
					resultLabelCell.addView(resultLabel);
					resultColumn.addView(resultLabelCell);
									
					LinearLayout resultValueCell=AppUtils.createLayout(context, "vert", 0, 0, Gravity.LEFT, 0, 0);
										
					TextView resultValue = new TextView(context);
					resultValue.setTextColor(Color.BLUE);
					
					// Placeholder only; onAttachedToWindow replaces it through
					// updateUnknownDisplay.
					resultValue.setText(Html.fromHtml("<big><b>01/01/2000</b></big>"));
					
					// Enlarges the result text by 2 pixels over its current size.
					resultValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultValue.getTextSize() + 2);
					
					resultValue.setId(4444);
					resultValueCell.addView(resultValue);												
					resultColumn.addView(resultValueCell);					
					
					resultBlock.addView(resultColumn);
					panel.addView(resultBlock);

					//empty row:
					panel.addView(AppUtils.createSpacer(context, 40, 40));
				}
				
				// With buttonCount at 1 the loop builds a single row.
				int buttonCount = 1;
							
				for (int i = 0; i < buttonCount; i++)
				{
					LinearLayout buttonRow = new LinearLayout(context);
					
					buttonRow.setPadding(0, 15, 0, 15);
					buttonRow.setOrientation(LinearLayout.HORIZONTAL);
					
					buttonRow.setGravity(Gravity.CENTER);
					buttonRow.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*widthPercent/100, LayoutParams.WRAP_CONTENT));       
					
					Button okButton = new Button(context);
					okButton.setGravity(Gravity.CENTER);
					okButton.setText(AppUtils.formatButtonText("OK", AppUtils.okLarge, AppUtils.okBold, true));
					okButton.setTextColor(Color.BLUE);
					// The OK, Cancel and Clear listeners each get this dialog.
					okButton.setOnClickListener(new OkClickListener2(this));
					
					buttonRow.addView(okButton);			
						
					LinearLayout okGap = new LinearLayout(context);
					okGap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));       						
					buttonRow.addView(okGap);				
					
					Button cancelButton = new Button(context);

					cancelButton.setText(AppUtils.formatButtonText("Cancel", AppUtils.cancelLarge, AppUtils.cancelBold, true));
					cancelButton.setGravity(Gravity.CENTER);
					cancelButton.setTextColor(Color.BLUE);
					
					cancelButton.setOnClickListener(new CancelClickListener2(this));
					buttonRow.addView(cancelButton);
					
					// The Clear button appears only when the constructor's clearable flag was
					// true.
					if (showClearButton)
					{
						//add clear button
						LinearLayout clearGap = new LinearLayout(context);
						clearGap.setLayoutParams(new LinearLayout.LayoutParams(10, 10));       						
						buttonRow.addView(clearGap);				
						
						Button clearButton = new Button(context);
	
						clearButton.setText(AppUtils.formatButtonText("Clear", AppUtils.clearLarge, AppUtils.clearBold, true));
						clearButton.setGravity(Gravity.CENTER);
						clearButton.setTextColor(Color.BLUE);
						
						clearButton.setOnClickListener(new ClearClickListener(this));
						buttonRow.addView(clearButton);
					}
					
					panel.addView(buttonRow);
	
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(context, "err000.keyboarddatepicker: " + e.toString(), Toast.LENGTH_LONG).show();
			Toast.makeText(context, "err000.keyboarddatepicker: " + e.toString(), Toast.LENGTH_LONG).show();
			Toast.makeText(context, "err000.keyboarddatepicker: " + e.toString(), Toast.LENGTH_LONG).show();
			Toast.makeText(context, "err000.keyboarddatepicker: " + e.toString(), Toast.LENGTH_LONG).show();
			Toast.makeText(context, "err000.keyboarddatepicker: " + e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		// The ScrollView lets the tall unknowns layout fit on short screens.
		ScrollView scrollView=new ScrollView(context);
		scrollView.addView(panel);
		
		setContentView(scrollView);
		
		setTitle(title);

}



/**
 * Back, Home and Call return false without calling super. Every other key returns true and is
 * reported as handled.
 */
@Override
public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    switch(keyCode) {
    case KeyEvent.KEYCODE_BACK:

    	return false;
    case KeyEvent.KEYCODE_HOME:
    	
    	return false;
    case KeyEvent.KEYCODE_CALL:
    	
    	return false;
    
    }
    return true;
}

}
