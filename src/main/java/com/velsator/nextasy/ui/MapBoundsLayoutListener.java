/*
 * Frames the map camera on the given points once the map view has been laid out, since
 * bounds-based camera moves need the view's size. One point is shown at zoom 17; two or more are
 * fitted inside their bounding box with 50 pixels of padding; a null or empty list leaves the
 * camera as it is.
 */
package com.velsator.nextasy.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Iterator;
import java.util.List;

class MapBoundsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final MapActivity activity;
	private final List points;
	
	MapBoundsLayoutListener(MapActivity activity, List points) {
		this.activity = activity;
		this.points = points;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// removeGlobalOnLayoutListener is used before Jelly Bean and removeOnGlobalLayoutListener
		// from Jelly Bean on. Removing the listener first makes this run once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			activity.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			activity.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		if (points != null && !points.isEmpty()) {
			// A single point has no area to fit, so a fixed zoom is used instead.
			if (points.size() == 1) {
				activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						(LatLng) points.get(0), 17.0F));
			} else {
				// Create a latlng bounds object
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				Iterator iterator = this.points.iterator();
				while (iterator.hasNext()) {
					LatLng pos = (LatLng) iterator.next();
					boundsBuilder.include(pos);
				}
				LatLngBounds bounds = boundsBuilder.build();
				// The 50-pixel padding applies on every side of the bounds.
				activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			}
		}		
	}
}
