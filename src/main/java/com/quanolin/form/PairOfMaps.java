package com.quanolin.form;

import java.util.LinkedHashMap;

public class PairOfMaps 
{
	/**
	 * Two raw LinkedHashMaps, each keeping its entries in insertion order.
	 */
	public LinkedHashMap first = new LinkedHashMap();
	public LinkedHashMap second = new LinkedHashMap();
	
}
