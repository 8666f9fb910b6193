package com.quanolin.form;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * One visit of the current subject: its tblsubjectvisit row (fields) and its forms (SurveyForm by
 * subjectvisitsurveyid). Raw LinkedHashMaps keep entries in insertion order, so iteration follows the
 * order items were added.
 */
public class SurveyVisit {
	
	public LinkedHashMap fields = new LinkedHashMap();
	public LinkedHashMap forms = new LinkedHashMap();
	public Context context;
	
	public SurveyVisit(Context context) {
		try {
			this.context = context;
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), null);
			e.printStackTrace();
		}
	}
}
