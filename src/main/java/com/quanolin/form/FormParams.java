/*
 * Holds a label and a raw-typed, insertion-ordered map of values.
 */
package com.quanolin.form;

import java.util.LinkedHashMap;

public class FormParams {
	public String label;
	public LinkedHashMap values = new LinkedHashMap();
	public FormParams() {
	}
}
