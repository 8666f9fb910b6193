package com.quanolin.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Freehand strokes drawn on a canvas of a given size, and their text form.
 *
 * The text form is the canvas size followed by one part per stroke, all separated by ";", each
 * point as whole pixels "x,y" and the points of a stroke separated by spaces: for example
 * "400,300;10,12 11,13 15,20;40,40 41,41". A drawing without strokes is "". Loading a text made on
 * a canvas of another size scales the strokes to this canvas.
 */
public class FreehandDrawing {
	/** Finished strokes in drawing order. */
	public LinkedHashMap<Integer, Path> strokes = new LinkedHashMap<Integer, Path>();
	/** The stroke being drawn. */
	public Path currentPath = new Path();
	public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** A read-only drawing takes no strokes. */
	public boolean blocked;

	/** Points closer than this to the previous one are left out unless forced. */
	private static final float MIN_STEP = 2.0f;
	/** How near an eraser stroke must pass to a stroke to remove it. */
	private static final float ERASE_RADIUS = 12.0f;

	private final Context context;
	private final int width;
	private final int height;
	private final LinkedHashMap<Integer, ArrayList<PointF>> points = new LinkedHashMap<Integer, ArrayList<PointF>>();
	private ArrayList<PointF> current = null;
	private int nextKey = 0;

	/**
	 * The background is the picture the strokes go over; the view that shows the drawing paints it,
	 * so it is not kept here.
	 */
	public FreehandDrawing(Context context, int width, int height, String data, Bitmap background, boolean readOnly, float strokeWidth) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.blocked = readOnly;
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		load(data);
	}

	/** Replaces the strokes with those of a text form; "" or null leaves no strokes. */
	public void load(String data) {
		strokes.clear();
		points.clear();
		currentPath.reset();
		current = null;
		if (data == null || data.trim().length() == 0) {
			return;
		}
		String[] parts = data.trim().split(";");
		float scaleX = 1, scaleY = 1;
		String[] size = parts[0].split(",");
		try {
			float w = Float.parseFloat(size[0].trim());
			float h = Float.parseFloat(size[1].trim());
			if (w > 0 && h > 0 && width > 0 && height > 0) {
				scaleX = width / w;
				scaleY = height / h;
			}
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.FreehandDrawing.load: bad size " + parts[0], context);
		}
		for (int i = 1; i < parts.length; i++) {
			ArrayList<PointF> stroke = new ArrayList<PointF>();
			for (String xy : parts[i].trim().split(" ")) {
				String[] p = xy.split(",");
				if (p.length != 2) {
					continue;
				}
				try {
					stroke.add(new PointF(Float.parseFloat(p[0]) * scaleX, Float.parseFloat(p[1]) * scaleY));
				} catch (NumberFormatException e) {
					AppUtils.log(3, "EXCEPTION.FreehandDrawing.load: bad point " + xy, context);
				}
			}
			if (stroke.size() > 0) {
				addStroke(stroke);
			}
		}
	}

	/** Starts a stroke at a point. */
	public void begin(float x, float y) {
		if (blocked) {
			return;
		}
		current = new ArrayList<PointF>();
		current.add(new PointF(x, y));
		currentPath.reset();
		currentPath.moveTo(x, y);
	}

	/** Adds a point to the stroke begun last; force keeps it even when it is very near the last one. */
	public void extendStroke(float x, float y, boolean force) {
		if (blocked || current == null) {
			return;
		}
		PointF last = current.get(current.size() - 1);
		if (!force && Math.abs(x - last.x) < MIN_STEP && Math.abs(y - last.y) < MIN_STEP) {
			return;
		}
		current.add(new PointF(x, y));
		currentPath.lineTo(x, y);
	}

	/** Moves the stroke being drawn into the finished strokes. */
	public void commitStroke() {
		if (current == null) {
			return;
		}
		addStroke(current);
		current = null;
		currentPath.reset();
	}

	/**
	 * Ends the gesture just drawn: with false its stroke, the last one, is dropped (it was a tap on
	 * a control, or an undo); with true the drawing is kept as it is.
	 */
	public void endGesture(boolean keep) {
		if (!keep && !strokes.isEmpty()) {
			removeStroke(lastKey());
		}
	}

	/**
	 * Checks the last stroke. While state.eraserActive it is an eraser: it is removed together with
	 * every stroke it passes near, and true is returned. Otherwise it is removed, and true returned,
	 * only if it runs into one of the HitZones in zones, since strokes may not cover the fields.
	 */
	public boolean undoStroke(FormState state, LinkedHashMap zones, boolean verbose, String caller) {
		if (strokes.isEmpty()) {
			return false;
		}
		int key = lastKey();
		ArrayList<PointF> stroke = points.get(key);
		if (state.eraserActive) {
			removeStroke(key);
			ArrayList<Integer> erased = new ArrayList<Integer>();
			for (Map.Entry<Integer, ArrayList<PointF>> e : points.entrySet()) {
				if (passesNear(e.getValue(), stroke)) {
					erased.add(e.getKey());
				}
			}
			for (Integer k : erased) {
				removeStroke(k);
			}
			if (verbose) {
				AppUtils.log(3, caller + ": eraser removed " + erased.size() + " strokes", context);
			}
			return true;
		}
		for (Object zone : zones.values()) {
			if (!(zone instanceof HitZone)) {
				continue;
			}
			Map<String, Integer> c = ((HitZone) zone).coords;
			for (PointF p : stroke) {
				if (p.x >= c.get("x1") && p.x <= c.get("x2") && p.y >= c.get("y1") && p.y <= c.get("y2")) {
					removeStroke(key);
					if (verbose) {
						AppUtils.log(3, caller + ": stroke over " + ((HitZone) zone).name + " removed", context);
					}
					return true;
				}
			}
		}
		return false;
	}

	/** The text form of the finished strokes (see the class comment). */
	public String toDrawString() {
		if (points.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(width).append(',').append(height);
		for (ArrayList<PointF> stroke : points.values()) {
			sb.append(';');
			for (int i = 0; i < stroke.size(); i++) {
				if (i > 0) {
					sb.append(' ');
				}
				sb.append(Math.round(stroke.get(i).x)).append(',').append(Math.round(stroke.get(i).y));
			}
		}
		return sb.toString();
	}

	/** Number of points in the finished strokes. */
	public int getPointCount() {
		int count = 0;
		for (ArrayList<PointF> stroke : points.values()) {
			count += stroke.size();
		}
		return count;
	}

	private void addStroke(ArrayList<PointF> stroke) {
		Path path = new Path();
		path.moveTo(stroke.get(0).x, stroke.get(0).y);
		for (int i = 1; i < stroke.size(); i++) {
			path.lineTo(stroke.get(i).x, stroke.get(i).y);
		}
		strokes.put(nextKey, path);
		points.put(nextKey, stroke);
		nextKey++;
	}

	private void removeStroke(int key) {
		strokes.remove(key);
		points.remove(key);
	}

	private int lastKey() {
		int key = -1;
		for (Integer k : strokes.keySet()) {
			key = k;
		}
		return key;
	}

	private static boolean passesNear(ArrayList<PointF> a, ArrayList<PointF> b) {
		for (PointF p : a) {
			for (PointF q : b) {
				if (Math.abs(p.x - q.x) <= ERASE_RADIUS && Math.abs(p.y - q.y) <= ERASE_RADIUS) {
					return true;
				}
			}
		}
		return false;
	}
}
