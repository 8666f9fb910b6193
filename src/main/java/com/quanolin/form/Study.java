package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * The chosen study's definition: its settings, its base visit, its visits (tblstudyvisit rows by
 * studyvisitid) and the forms of each visit (tblvisitsurvey rows by visitsurveyid).
 */
public class Study {
	public LinkedHashMap settings = new LinkedHashMap();
	public String baseVisitId = "";
	public LinkedHashMap<String, ValueMap> visits = new LinkedHashMap<String, ValueMap>();
	public LinkedHashMap<String, ValueMap> visitSurveys = new LinkedHashMap<String, ValueMap>();
}
