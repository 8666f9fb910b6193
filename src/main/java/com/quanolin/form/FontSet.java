package com.quanolin.form;

import android.graphics.Typeface;

/**
 * The typeface labels are drawn in.
 */
public class FontSet {
	public Typeface typeface = Typeface.DEFAULT;
}
