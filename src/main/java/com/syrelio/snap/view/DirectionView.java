/*
 * Draws a red filled arrowhead centred in the view and rotated by the stored heading; setDirection
 * stores the angle and invalidates so onDraw redraws it.
 */
package com.syrelio.snap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A compass arrow that points along the heading given to setDirection, in degrees clockwise from
 * north.
 */
public class DirectionView extends View {

	private int direction;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path arrow = new Path();

	public DirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setDirection(int degrees) {
		direction = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		arrow.reset();
		// Before rotation the arrow points up. In a 100 by 100 view r is 50, the tip is at (50,0),
		// the back corners at (75,100) and (25,100), and the notch at (50,75).
		arrow.moveTo(cx, cy - r);
		arrow.lineTo(cx + r / 2, cy + r);
		arrow.lineTo(cx, cy + r / 2);
		arrow.lineTo(cx - r / 2, cy + r);
		arrow.close();
		// save and restore keep the rotation from carrying over into later drawing on the same
		// canvas.
		canvas.save();
		canvas.rotate(direction, cx, cy);
		canvas.drawPath(arrow, paint);
		canvas.restore();
	}
}
