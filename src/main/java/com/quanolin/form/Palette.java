/*
 * Builds each paint once per instance through one helper that pairs a colour, a stroke or fill
 * style and a stroke width, all anti-aliased.
 */
package com.quanolin.form;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * The paints FormView draws a page with; the activity creates one and hands it to every FormView.
 */
public class Palette {
	public Paint touchOuterPaint = paint(Color.rgb(255, 200, 0), Paint.Style.STROKE, 6);
	public Paint touchInnerPaint = paint(Color.rgb(255, 240, 180), Paint.Style.FILL, 0);
	public Paint highlightPaint = paint(Color.rgb(0, 120, 255), Paint.Style.STROKE, 4);
	public Paint normalPaint = paint(Color.BLACK, Paint.Style.STROKE, 2);
	public Paint requiredPaint = paint(Color.RED, Paint.Style.STROKE, 4);
	public Paint queryPaint = paint(Color.rgb(255, 140, 0), Paint.Style.STROKE, 4);
	public Paint readonlyPaint = paint(Color.GRAY, Paint.Style.STROKE, 2);
	public Paint textboxPaint = paint(Color.DKGRAY, Paint.Style.STROKE, 2);
	public Paint sliderPaint = paint(Color.rgb(0, 90, 200), Paint.Style.FILL, 0);
	public Paint sliderBarPaint = paint(Color.LTGRAY, Paint.Style.FILL, 0);
	public Paint tickPaint = paint(Color.BLACK, Paint.Style.STROKE, 2);
	/**
	 * These fills are partly transparent (alpha 90, 60 and 120 of 255), so they tint what is
	 * already drawn beneath them instead of hiding it.
	 */
	public Paint restrictedPaint = paint(Color.argb(90, 120, 120, 120), Paint.Style.FILL, 0);
	public Paint practicePaint = paint(Color.argb(60, 0, 160, 0), Paint.Style.FILL, 0);
	public Paint backgroundPaint = paint(Color.WHITE, Paint.Style.FILL, 0);
	public Paint overlayPaint = paint(Color.argb(120, 255, 255, 255), Paint.Style.FILL, 0);
	public Paint textPaint = paint(Color.BLACK, Paint.Style.FILL, 0);

	/**
	 * Fill paints pass width 0, which a fill ignores; the width only matters for the STROKE
	 * paints, from 2 up to 6 for the touch outline.
	 */
	private static Paint paint(int color, Paint.Style style, float stroke) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(style);
		p.setStrokeWidth(stroke);
		return p;
	}
}
