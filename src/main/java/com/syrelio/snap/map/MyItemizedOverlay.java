/*
 * Map overlay that keeps its OverlayItems in its own list. Every add or removal resets the focused
 * index to -1 and calls populate, which rebuilds the overlay's items by reading size and
 * createItem from that list. The methods synchronize on the instance, so populate reads a list
 * that no other call is changing.
 */
package com.syrelio.snap.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> myOverlays = new ArrayList<OverlayItem>();

        public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
                // boundCenterBottom sets the marker's bounds so its bottom centre sits on the
                // item's point.
                super(boundCenterBottom(defaultMarker), mapView);

                setLastFocusedIndex(-1);
                populate();
        }

        public synchronized void addOverlay(OverlayItem overlay) {
                myOverlays.add(overlay);
                setLastFocusedIndex(-1);
                populate();
        }

        @Override
        protected synchronized OverlayItem createItem(int i) {
                return myOverlays.get(i);
        }

        public synchronized void removeItem(int location) {
        	// An index out of range throws IndexOutOfBoundsException here, before populate runs.
        	myOverlays.remove(location);
        	setLastFocusedIndex(-1);
            populate();
        }

        @Override
        public synchronized int size() {
                return myOverlays.size();
        }
        
}
