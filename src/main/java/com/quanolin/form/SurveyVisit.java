package com.quanolin.form;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * Raw LinkedHashMaps keep entries in insertion order, so iteration follows the order items were
 * added.
 */
public class SurveyVisit {
	
	public LinkedHashMap itemsByKey = new LinkedHashMap();
	public LinkedHashMap indexByKey = new LinkedHashMap();
	public Context context;
	
	public SurveyVisit(Context context) {
		try {
			this.context = context;
		} catch (Exception e) {
			Util.log(3, "EXCEPTION: " + e.toString(), null);
			e.printStackTrace();
		}
	}
}
