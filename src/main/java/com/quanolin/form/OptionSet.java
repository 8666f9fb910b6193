package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * One column of a picker: its options in file order, keyed by position (Integer), each a ValueMap
 * holding "optionvalue".
 */
public class OptionSet {
	public LinkedHashMap options = new LinkedHashMap();
}
