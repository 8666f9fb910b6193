package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * Holder of untyped value and column maps; name starts as an empty string.
 */
public class FormData {

	
	public LinkedHashMap values = new LinkedHashMap();
	public LinkedHashMap columns = new LinkedHashMap();
	public String name = "";
	
}
