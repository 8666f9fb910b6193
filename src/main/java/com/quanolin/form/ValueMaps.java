package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * One page of a form as SurveyLoader reads it: the page's attributes, its elements, their drawing
 * order and two look-ups into the elements.
 */
public class ValueMaps {
	/** Attributes of the page, such as "pageindex". */
	public LinkedHashMap attributes = new LinkedHashMap();
	/** Field name to FormElement. */
	public LinkedHashMap elements = new LinkedHashMap();
	/** Field name to nesting depth (Integer), in the order the elements are drawn. */
	public LinkedHashMap drawOrder = new LinkedHashMap();
	/** Detail alias to field name. */
	public LinkedHashMap aliasFields = new LinkedHashMap();
	/** Radio list id to the field name of the list. */
	public LinkedHashMap radioLists = new LinkedHashMap();
}
