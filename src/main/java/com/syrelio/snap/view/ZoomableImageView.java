/*
 * The image is driven entirely by its own Matrix. fitToView centres the bitmap at the largest
 * scale that fits, and pinches multiply that matrix around the focus point while the tracked scale
 * stays between fitScale and MAX_SCALE times it. A new bitmap or a size change resets the zoom to
 * the fitted state.
 */
package com.syrelio.snap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view; pinching zooms it between its fitted size and
 * MAX_SCALE times that, around the fingers.
 */
public class ZoomableImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private Bitmap bitmap;
	private float fitScale = 1f;
	private float scale = 1f;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Clamping first and applying only the ratio keeps the matrix and scale in
						// step. At scale 0.4, a factor of 1.5 gives 0.6 and postScale(1.5); at the
						// cap of 1.6, a further factor of 2 gives a ratio of 1 and no change.
						float new_scale = Math.max(fitScale,
								Math.min(scale * detector.getScaleFactor(), fitScale * MAX_SCALE));
						float factor = new_scale / scale;
						scale = new_scale;
						matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						setImageMatrix(matrix);
						return true;
					}
				});
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		fitToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Every touch is consumed, but only pinches act; there is no panning.
		return true;
	}

	private void fitToView() {
		// Before layout the size is 0, so fitting waits for onSizeChanged.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// A 1000 by 500 bitmap in a 400 by 400 view takes min(0.4, 0.8) = 0.4, so it shows at 400
		// by 200, shifted 100 down to centre it.
		fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		scale = fitScale;
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * fitScale) / 2,
				(getHeight() - bitmap.getHeight() * fitScale) / 2);
		setImageMatrix(matrix);
	}
}
