/*
 * Multiplies MapView.scale by each pinch step's factor through setScale. The steps compound, so
 * factors 1.5 and then 1.33 make the map about twice as large.
 */
package com.lanvonia.nihmap;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom: scales the map by the factor of each scale step.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	final MapView mapView;
	ScaleListener (MapView mapView) {
		this.mapView = mapView;
	}
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		mapView.setScale(mapView.scale * detector.getScaleFactor());
		return true;
	}
}
