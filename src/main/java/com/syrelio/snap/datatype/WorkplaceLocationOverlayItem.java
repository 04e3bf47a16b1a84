/*
 * Turns a WorkplaceLocation into a map overlay item whose title is the company name and whose
 * snippet is the address, and keeps the source location so it can be looked up from the item.
 */
package com.syrelio.snap.datatype;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.syrelio.snap.helper.MapHelper;

public class WorkplaceLocationOverlayItem extends OverlayItem {
	
	private WorkplaceLocation location;
	
	public WorkplaceLocationOverlayItem(GeoPoint point, String title,
			String snippet) {
		super(point, title, snippet);
	}
	
	public WorkplaceLocationOverlayItem(WorkplaceLocation location)
	{		
		// GeoPoint takes integer microdegrees, so both coordinates are converted first.
		super(new GeoPoint(MapHelper.toMicroDeg(location.getLatitude()),MapHelper.toMicroDeg(location.getLongitude())),location.getCompany_name(),location.getAddress());
		this.location = location;
	}

	public WorkplaceLocation getWorkplaceLocation() {
		return location;
	}

	public void setWorkplaceLocation(WorkplaceLocation location) {
		this.location = location;
	}

}
