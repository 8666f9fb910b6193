package com.quanolin.form;

import java.util.LinkedHashMap;

/**
 * The tap rectangle of one drawn field: its field name, and in coords the corners x1, y1, x2, y2
 * (inclusive) and the element type (901 to 909) under "type".
 */
public class HitZone {
	public String name;
	public LinkedHashMap<String, Integer> coords = new LinkedHashMap<String, Integer>();

	public HitZone(String name, int x1, int y1, int x2, int y2, int type) {
		this.name = name;
		coords.put("x1", x1);
		coords.put("y1", y1);
		coords.put("x2", x2);
		coords.put("y2", y2);
		coords.put("type", type);
	}
}
