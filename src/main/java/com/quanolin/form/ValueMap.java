package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * One row of named values: a trigger condition or action, a picker option, an alias, or a row read
 * from a data file.
 */
public class ValueMap {
	public LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();
}
