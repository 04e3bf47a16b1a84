// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric. It draws no
// tiles: a plain background with the overlays on it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map with a centre and a zoom level, in a simple equirectangular projection: the world is
 * 256 * 2^zoom pixels wide for 360 degrees, on both axes. Child views placed with
 * MapView.LayoutParams stay on their GeoPoint.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND_COLOR = 0xFFF2EFE9;

	private volatile GeoPoint mCenter = new GeoPoint(0, 0);
	private volatile int mZoom = MIN_ZOOM;
	private boolean mTraffic;
	private final MapController mController = new MapController(this);
	// Pool threads add to it while the UI thread draws from it and looks it up.
	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			requestLayout();
			invalidate();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		// Fixed at 21 in this stub; in the Maps library the maximum depends on the imagery
		// available at the map's centre.
		return MAX_ZOOM;
	}

	public void setTraffic(boolean on) {
		// The flag is only stored; the Maps library shows a traffic layer when it is on.
		mTraffic = on;
	}

	/**
	 * Height of the visible map in microdegrees of latitude.
	 */
	public int getLatitudeSpan() {
		return (int) Math.min(180e6, viewHeight() * microDegreesPerPixel());
	}

	/**
	 * Width of the visible map in microdegrees of longitude.
	 */
	public int getLongitudeSpan() {
		return (int) Math.min(360e6, viewWidth() * microDegreesPerPixel());
	}

	/**
	 * The pixel, relative to this view, where the point lies. Fills and returns out, or a new
	 * Point when out is null.
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mCenter;
		double mpp = microDegreesPerPixel();
		out.x = (int) Math.round(viewWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) / mpp);
		out.y = (int) Math.round(viewHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) / mpp);
		return out;
	}

	/**
	 * The point under the pixel (x, y) of this view.
	 */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mCenter;
		double mpp = microDegreesPerPixel();
		return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - viewHeight() / 2.0) * mpp),
				(int) Math.round(center.getLongitudeE6() + (x - viewWidth() / 2.0) * mpp));
	}

	int setZoomLevel(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		refresh();
		return mZoom;
	}

	/**
	 * Moves the centre at once; latitude is held within the poles and longitude wraps round.
	 */
	void setMapCenter(GeoPoint point) {
		int lat = Math.max(-90000000, Math.min(90000000, point.getLatitudeE6()));
		long lon = ((long) point.getLongitudeE6() + 540000000L) % 360000000L;
		mCenter = new GeoPoint(lat, (int) (lon < 0 ? lon + 180000000L : lon - 180000000L));
		refresh();
	}

	// May be called from any thread; the view work runs on the main thread.
	private void refresh() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mRefresh.run();
		}
		else {
			post(mRefresh);
		}
	}

	private double microDegreesPerPixel() {
		// Latitude and longitude share one scale here, while the Maps library projects latitude
		// with Mercator, so positions away from the equator differ from a device. At zoom 1 a
		// pixel is 360e6 / 512 = 703125 microdegrees on both axes.
		return 360e6 / (256.0 * (1 << mZoom));
	}

	// Before layout the map is taken to fill the screen.
	private int viewWidth() {
		int w = getWidth();
		return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		int h = getHeight();
		return h > 0 ? h : getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * A drag pans the map; a touch that ends within the touch slop is a tap, handed to the
	 * overlays from the topmost down until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mMoved = true;
			}
			double mpp = microDegreesPerPixel();
			GeoPoint center = mCenter;
			setMapCenter(new GeoPoint((int) Math.round(center.getLatitudeE6() + (y - mLastY) * mpp),
					(int) Math.round(center.getLongitudeE6() - (x - mLastX) * mpp)));
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved) {
				GeoPoint p = fromPixels((int) x, (int) y);
				Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
				for (int i = overlays.length - 1; i >= 0; i--) {
					if (overlays[i].onTap(p, this)) {
						break;
					}
				}
			}
			mMoved = false;
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Puts each child's alignment point on the pixel of its GeoPoint. Children without a
	 * MapView.LayoutParams point sit at the top left.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0, top = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				LayoutParams lp = (LayoutParams) params;
				toPixels(lp.point, pt);
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				left = horizontal == Gravity.CENTER_HORIZONTAL ? pt.x - w / 2 : horizontal == Gravity.RIGHT ? pt.x - w : pt.x;
				top = vertical == Gravity.CENTER_VERTICAL ? pt.y - h / 2 : vertical == Gravity.BOTTOM ? pt.y - h : pt.y;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/**
	 * Places a child view on the map: the alignment (Gravity flags) tells which point of the
	 * child sits on the GeoPoint.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int CENTER = Gravity.CENTER;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
