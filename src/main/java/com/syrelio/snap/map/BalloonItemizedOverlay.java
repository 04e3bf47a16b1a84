/*
 * A map overlay that, on a tap, focuses the item, shows one shared balloon anchored at the item's
 * point, then notifies the click listener. The balloon is created on the first tap and reused:
 * later taps refill it and move it, and forgetSelectedItem detaches it so the next tap attaches it
 * again. A selection listener set before the balloon exists is kept and handed to it when it is
 * created.
 */
package com.syrelio.snap.map;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup.LayoutParams;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a balloon with the tapped item's title and snippet above its
 * marker. The tapped item becomes the focused one until forgetSelectedItem().
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	/**
	 * The balloon sits this many pixels above the item's point, the height of the marker.
	 */
	private int viewOffset;
	private OnItemClickedListener onItemClickedListener;
	private BalloonOverlayView.OnItemSelectedListener onItemSelectedListener;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		// The marker's bounds must already be set; a drawable with empty bounds gives an offset of
		// 0.
		viewOffset = defaultMarker.getBounds().height();
	}

	public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
		this.onItemClickedListener = onItemClickedListener;
	}

	public void setOnItemSelectedListener(BalloonOverlayView.OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
		if (balloonView != null) {
			balloonView.setOnItemSelectedListener(onItemSelectedListener);
		}
	}

	@Override
	protected boolean onTap(int index) {
		Item item = getItem(index);
		setFocus(item);
		showBalloon(item);
		if (onItemClickedListener != null) {
			onItemClickedListener.onItemClicked(item);
		}
		// Returning true marks the tap as handled.
		return true;
	}

	public Item getCurrentFocussedItem() {
		return getFocus();
	}

	public void forgetSelectedItem() {
		if (balloonView != null) {
			mapView.removeView(balloonView);
		}
		setFocus(null);
	}

	private void showBalloon(Item item) {
		MapView.LayoutParams params = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), viewOffset);
			balloonView.setOnItemSelectedListener(onItemSelectedListener);
		}
		balloonView.setData(item);
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
	}

	public interface OnItemClickedListener {
		public void onItemClicked(OverlayItem item);
	}
}
