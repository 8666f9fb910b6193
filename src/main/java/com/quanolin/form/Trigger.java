package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * A form trigger: its attributes (triggerid, triggername, triggertype START, FIELD, PAGE or
 * COMPLETE), the conditions that must pass and the results run when they do. Conditions and results
 * are ValueMaps keyed by their position (Integer).
 */
public class Trigger {
	public LinkedHashMap attributes = new LinkedHashMap();
	/**
	 * Conditions, each with a "groupid" (none means "0"). Within a group one passing condition is
	 * enough; every group from firstGroup to lastGroup that has conditions must pass.
	 */
	public LinkedHashMap prereqs = new LinkedHashMap();
	public LinkedHashMap results = new LinkedHashMap();
	/** Lowest and highest condition group number; both stay 0 until the loader sets them. */
	public int firstGroup = 0;
	public int lastGroup = 0;
	/** Text summaries of the conditions, for the trigger report. */
	public String prereqSummary = "";
	public String prereqDetail = "";
}
