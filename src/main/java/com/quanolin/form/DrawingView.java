package com.quanolin.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad to draw on with a finger, as in the draw-zone dialog and the signature of ReasonDialog.
 * data is a drawing to start from, in the text form of FreehandDrawing; getDrawingData gives the
 * drawing in the same form.
 */
public class DrawingView extends View {
	private final FreehandDrawing drawing;

	public DrawingView(Context context, AttributeSet attrs, int width, int height, String data, Bitmap background, boolean readOnly, float strokeWidth) {
		super(context, attrs);
		drawing = new FreehandDrawing(context, width, height, data, background, readOnly, strokeWidth);
	}

	public int getPointCount() {
		return drawing.getPointCount();
	}

	public String getDrawingData() {
		return drawing.toDrawString();
	}

	public void undoLastStroke() {
		drawing.endGesture(false);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Path path : drawing.strokes.values()) {
			canvas.drawPath(path, drawing.strokePaint);
		}
		canvas.drawPath(drawing.currentPath, drawing.strokePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawing.blocked) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				drawing.begin(x, y);
				// a tap leaves a dot, not a stroke of one point
				drawing.extendStroke(x + 1, y + 1, true);
				break;
			case MotionEvent.ACTION_MOVE:
				drawing.extendStroke(x, y, false);
				break;
			case MotionEvent.ACTION_UP:
				drawing.extendStroke(x, y, false);
				drawing.commitStroke();
				break;
			default:
				return true;
		}
		invalidate();
		return true;
	}
}
