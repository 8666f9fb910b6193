package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * The chosen subject's visits (SurveyVisit by subjectvisitid), in visit order, and its detail values
 * (the tblsubjectdetail rows: demofield, demovalue, localonly, subjectvisitid, lastupdate) as
 * ValueMaps by a running Integer.
 */
public class Subject {
	public LinkedHashMap visits = new LinkedHashMap();
	public LinkedHashMap details = new LinkedHashMap();
}
