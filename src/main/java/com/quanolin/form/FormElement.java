package com.quanolin.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * One control of a form page (types 901 to 909) as SurveyLoader reads it: its attributes, a few of
 * them copied into fields, and what FormView caches while drawing it. A cached number of -1 means
 * "not worked out yet": FormView reads the attribute instead and may store the result.
 */
public class FormElement {
	/** Attribute name to value, both Strings. */
	public LinkedHashMap attributes = new LinkedHashMap();
	/** Ids of the FIELD triggers that respond to this element. */
	public Vector<String> triggerIds = new Vector<String>();

	// copied from the attributes by SurveyLoader
	public String xPos = "";
	public String yPos = "";
	/** The hidden value handed down from the parent element. */
	public String inheritedHidden = "";
	/** The element's own hidden attribute; "1" keeps its children hidden when it is shown. */
	public String ownHidden = "";
	public String fillColor = "";
	public String foreColor = "";
	public String backColor = "";
	public String borderColor = "";
	public String uneditable = "";
	public String detailAlias = "";
	public String text = "";
	/** Nesting level in the page, 1 for top-level elements. */
	public int depth = 0;

	// position and size overrides for x, y, width and height
	public int overrideX = -1;
	public int overrideY = -1;
	public int overrideWidth = -1;
	public int overrideHeight = -1;
	public int fontSizeOverride = -1;
	public int fontColorOverride = -1;

	// drawing
	public TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	public Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public StaticLayout layout = null;
	/** The text last drawn in the element. */
	public String displayText = "";
	/** "1" while the element's value is the selected one. */
	public String selectedState = "0";
	/** Dropped whenever the element's text or answer changes. */
	public Bitmap cachedBitmap = null;
	public int backColorValue = -1;
	public int borderColorValue = -1;
	public int foreColorValue = -1;
	public int fillColorValue = -1;
	public int strokeColor = -1;
	public float strokeWidth = -1;
	public float borderWidthValue = -1;
	public float borderStrokeWidth = -1;
	public Path backPath = null;
	public Path borderPath = null;
	public Path forePath = null;
	public int lineX1 = -1;
	public int lineY1 = -1;
	public int lineX2 = -1;
	public int lineY2 = -1;

	public FormElement(Context context) {
		if (context != null) {
			textPaint.density = context.getResources().getDisplayMetrics().density;
		}
	}
}
