// Stand-in for Google Maps v1 (com.google.android.maps), kept in stubs/: no registry serves the
// device library, so this plain version lets the app's code run under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay of markers. Subclasses hold the items; populate() takes a snapshot of them through
 * size() and createItem(), which draw() and onTap() then use.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private volatile List<Item> mItems = Collections.emptyList();
	private volatile Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that its bottom centre is at 0,0, and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again. Called from any thread; it holds this overlay's lock, as the
	 * subclasses' synchronized size() and createItem() do.
	 */
	protected final void populate() {
		synchronized (this) {
			int n = size();
			List<Item> items = new ArrayList<Item>(n);
			for (int i = 0; i < n; i++) {
				items.add(createItem(i));
			}
			mItems = Collections.unmodifiableList(items);
		}
	}

	/**
	 * Tells the overlay that the items changed (-1). A plain map keeps the focused item, so
	 * there is nothing to do.
	 */
	protected void setLastFocusedIndex(int lastFocusedIndex) {
	}

	public Item getFocus() {
		return mFocus;
	}

	/**
	 * Focuses the item, or clears the focus when it is null.
	 */
	public void setFocus(Item item) {
		mFocus = item;
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Called with the index of a tapped item.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Finds the item whose marker, placed at the item's point, covers the tapped pixel; the last
	 * drawn, which lies on top, comes first.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p, null);
		Point pt = new Point();
		List<Item> items = mItems;
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.toPixels(items.get(i).getPoint(), pt);
			// Every item is hit-tested against the default marker's bounds; the Maps library tests
			// each item's own marker when it has one.
			if (mDefaultMarker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, whereas the Maps library draws each marker's shadow
		// in it.
		if (shadow) {
			return;
		}
		Point pt = new Point();
		for (Item item : mItems) {
			mapView.toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
