package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * One form of a visit: subjectvisitsurveyid, visitsurveyid, surveyid, status, itr, required and what
 * else the visit keeps of it, and the form's definition once it has been opened.
 */
public class SurveyForm {
	public LinkedHashMap fields = new LinkedHashMap();
	/** The form definition (main/STUDY_x/<surveyid>.xab); null until the form is opened. */
	public SurveyLoader form = null;
}
