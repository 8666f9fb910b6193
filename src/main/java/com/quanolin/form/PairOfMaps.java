package com.quanolin.form;

import java.util.LinkedHashMap;

public class PairOfMaps 
{
	/**
	 * Two raw LinkedHashMaps, each keeping its entries in insertion order: a data row's own values,
	 * and its child rows (ValueMaps) by id.
	 */
	public LinkedHashMap attributes = new LinkedHashMap();
	public LinkedHashMap children = new LinkedHashMap();
	
}
