/*
 * Turns a double tap into a zoom: the current scale times two goes through MapView.setScale, so
 * any limits setScale applies still hold.
 */
package com.lanvonia.nihmap;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap zooms in twofold.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final MapView mapView;
	GestureListener (MapView mapView) {
		this.mapView = mapView;
	}
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		mapView.setScale(mapView.scale * 2.0f);
		return true;
	}
}
